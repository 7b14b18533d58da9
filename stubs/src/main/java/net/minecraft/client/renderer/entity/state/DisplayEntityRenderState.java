// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.renderer.entity.state;

import com.mojang.math.Transformation;

public class DisplayEntityRenderState extends EntityRenderState {
    public Transformation transformation;
}
