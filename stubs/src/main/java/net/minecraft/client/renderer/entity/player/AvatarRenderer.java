// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

/** Turns a player-shaped entity into its render state each frame; draws nothing. */
public class AvatarRenderer {
    public AvatarRenderState createRenderState() { return new AvatarRenderState(); }

    public void extractRenderState(Avatar entity, AvatarRenderState state, float partialTicks) {
        // No interpolation by partialTicks here, unlike Minecraft.
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.bodyRot = entity.getYRot();
        state.isPassenger = entity.isPassenger();
    }
}
