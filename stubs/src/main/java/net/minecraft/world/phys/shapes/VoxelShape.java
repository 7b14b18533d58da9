// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** One box in block-local coordinates, or empty. */
public class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(0, 0, 0, 0, 0, 0);
    public static final VoxelShape BLOCK = box(1);
    /**
     * Only one box is stored. Minecraft's shapes can be unions of many boxes.
     */
    private final double x0, y0, z0, x1, y1, z1;

    public VoxelShape(double x0, double y0, double z0, double x1, double y1, double z1) {
        this.x0 = x0; this.y0 = y0; this.z0 = z0; this.x1 = x1; this.y1 = y1; this.z1 = z1;
    }

    /** Full footprint up to the given height; 0 gives the empty shape. */
    public static VoxelShape box(double height) { return height <= 0 ? EMPTY : new VoxelShape(0, 0, 0, 1, height, 1); }

    public boolean isEmpty() { return x1 <= x0 || y1 <= y0 || z1 <= z0; }

    public double max(Direction.Axis axis) { return axis == Direction.Axis.X ? x1 : axis == Direction.Axis.Y ? y1 : z1; }
    public double min(Direction.Axis axis) { return axis == Direction.Axis.X ? x0 : axis == Direction.Axis.Y ? y0 : z0; }

    /** The boxes of this shape (block-local). */
    public List<AABB> toAabbs() { return isEmpty() ? List.of() : List.of(new AABB(x0, y0, z0, x1, y1, z1)); }

    public boolean isFullBlock() { return x0 <= 0 && y0 <= 0 && z0 <= 0 && x1 >= 1 && y1 >= 1 && z1 >= 1; }

    /** Is the block-local point inside? */
    public boolean contains(double x, double y, double z) {
        return !isEmpty() && x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1;
    }
}
