// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block that is a fluid source (water, lava). */
public class LiquidBlock extends Block {
    public LiquidBlock(VoxelShape shape, int mapColor, Fluid fluid) { super(shape, mapColor, fluid); }
}
