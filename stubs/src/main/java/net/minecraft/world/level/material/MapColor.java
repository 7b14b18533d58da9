// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.level.material;

public class MapColor {
    public final int col;

    public MapColor(int col) { this.col = col; }
}
