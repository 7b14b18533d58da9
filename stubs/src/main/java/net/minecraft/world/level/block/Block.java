// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    public static final int UPDATE_ALL = 3;
    private final VoxelShape shape;
    private final int mapColor;
    private final Fluid fluid;
    private final BlockState defaultState;

    /**
     * Each block here has one shape, colour and fluid for all its states, unlike Minecraft.
     */
    public Block(VoxelShape shape, int mapColor, Fluid fluid) {
        this.shape = shape; this.mapColor = mapColor; this.fluid = fluid;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() { return defaultState; }
    public VoxelShape collisionShape() { return shape; }
    public int mapColor() { return mapColor; }
    public Fluid fluid() { return fluid; }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
