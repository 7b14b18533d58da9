// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.renderer.entity.state;

/** What a renderer draws for one entity in one frame. */
public class EntityRenderState {
    public double x, y, z;
    public boolean isPassenger;
}
