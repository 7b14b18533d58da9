// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.core;

public enum Direction {
    DOWN(Axis.Y, 0, -1, 0), UP(Axis.Y, 0, 1, 0), NORTH(Axis.Z, 0, 0, -1), SOUTH(Axis.Z, 0, 0, 1), WEST(Axis.X, -1, 0, 0), EAST(Axis.X, 1, 0, 0);

    private final Axis axis;
    private final int sx, sy, sz;

    Direction(Axis axis, int sx, int sy, int sz) { this.axis = axis; this.sx = sx; this.sy = sy; this.sz = sz; }

    public Axis getAxis() { return axis; }
    public int getStepX() { return sx; }
    public int getStepY() { return sy; }
    public int getStepZ() { return sz; }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }

    public enum Axis { X, Y, Z }
}
