// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.util;

public final class LightCoordsUtil {
    private LightCoordsUtil() {}

    /** Block and sky light (0..15) packed as the renderer expects. */
    public static int pack(int block, int sky) { return block << 4 | sky << 20; }
}
