// Stand-in for the host (Minecraft): not the real class; only what CryoClient's mixin targets.
package net.minecraft.client.renderer.entity;

import com.mojang.math.Transformation;
import net.minecraft.client.renderer.entity.state.DisplayEntityRenderState;
import net.minecraft.world.entity.Display;

/** Turns a display entity into its render state each frame; draws nothing. */
public class DisplayRenderer {
    public void extractRenderState(Display entity, DisplayEntityRenderState state, float partialTicks) {
        state.transformation = entity.getTransformation();
    }

    /** The transformation the display is drawn with. */
    protected Transformation transformation(DisplayEntityRenderState state) { return state.transformation; }
}
