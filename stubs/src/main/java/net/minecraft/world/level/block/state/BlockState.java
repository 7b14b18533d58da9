// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
    public boolean isAir() { return block == Blocks.AIR; }
    public boolean is(Block b) { return block == b; }
    public boolean is(TagKey<Block> tag) { return tag.contains(block); }
    /**
     * The level and position are ignored here, so every state of a block has one shape, unlike
     * Minecraft.
     */
    public VoxelShape getCollisionShape(Level level, BlockPos pos) { return block.collisionShape(); }
    public boolean isCollisionShapeFullBlock(Level level, BlockPos pos) { return getCollisionShape(level, pos).isFullBlock(); }
    public FluidState getFluidState() { return new FluidState(block.fluid()); }
    public MapColor getMapColor(Level level, BlockPos pos) { return new MapColor(block.mapColor()); }

    @Override public String toString() { return block.toString(); }
}
