// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** The item that places a block. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) { this.block = block; }

    public Block getBlock() { return block; }
}
