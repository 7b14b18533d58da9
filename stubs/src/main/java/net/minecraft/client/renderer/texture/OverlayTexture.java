// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    private OverlayTexture() {}
    public static final int NO_OVERLAY = 655360;
}
