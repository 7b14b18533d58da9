// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The stand-in's blocks: a common set, each registered with its item. Shapes are one box: full, partial height or none. */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = reg("air", 0, 0, Fluid.EMPTY);
    public static final Block STONE = reg("stone", 1, 0x707070, Fluid.EMPTY);
    public static final Block DIRT = reg("dirt", 1, 0x976D4D, Fluid.EMPTY);
    public static final Block GRASS_BLOCK = reg("grass_block", 1, 0x7FB238, Fluid.EMPTY);
    public static final Block BEDROCK = reg("bedrock", 1, 0x707070, Fluid.EMPTY);
    public static final Block WATER = reg("water", 0, 0x4040FF, Fluid.WATER);
    public static final Block LAVA = reg("lava", 0, 0xFF0000, Fluid.LAVA);
    /**
     * The cactus is a full cube here; in Minecraft its collision box is narrower and lower.
     */
    public static final Block CACTUS = reg("cactus", 1, 0x007C00, Fluid.EMPTY);
    public static final Block MAGMA_BLOCK = reg("magma_block", 1, 0x700200, Fluid.EMPTY);
    public static final Block SWEET_BERRY_BUSH = reg("sweet_berry_bush", 0, 0x007C00, Fluid.EMPTY);
    public static final Block WITHER_ROSE = reg("wither_rose", 0, 0x007C00, Fluid.EMPTY);
    public static final Block POWDER_SNOW = reg("powder_snow", 0, 0xFFFFFF, Fluid.EMPTY);
    public static final Block CAMPFIRE = reg("campfire", 0.4375, 0x815631, Fluid.EMPTY);
    public static final Block SOUL_CAMPFIRE = reg("soul_campfire", 0.4375, 0x815631, Fluid.EMPTY);
    public static final Block COBWEB = reg("cobweb", 0, 0xC7C7C7, Fluid.EMPTY);

    static {
        // All these blocks share one map colour here, unlike Minecraft, where each block has its
        // own.
        for (String n : ("granite diorite andesite cobblestone mossy_cobblestone stone_bricks bricks smooth_stone sand "
                + "red_sand gravel clay oak_planks spruce_planks birch_planks jungle_planks acacia_planks dark_oak_planks "
                + "oak_log spruce_log birch_log glass white_stained_glass iron_block gold_block diamond_block emerald_block "
                + "quartz_block obsidian netherrack glowstone sea_lantern barrier deepslate tuff calcite snow_block ice "
                + "white_wool black_wool gray_wool red_wool orange_wool yellow_wool lime_wool green_wool blue_wool "
                + "light_blue_wool purple_wool brown_wool white_concrete black_concrete gray_concrete red_concrete "
                + "orange_concrete yellow_concrete green_concrete blue_concrete crafting_table chest furnace bookshelf "
                + "oak_leaves hay_block terracotta").split(" ")) reg(n, 1, 0x8F7748, Fluid.EMPTY);
        for (String n : "oak_slab stone_slab spruce_slab smooth_stone_slab".split(" ")) reg(n, 0.5, 0x8F7748, Fluid.EMPTY);
        // Doors and trapdoors collide as full cubes here, open or closed, unlike Minecraft's thin
        // panels.
        for (String n : "oak_door spruce_door iron_door oak_trapdoor".split(" ")) reg(n, 1, 0x8F7748, Fluid.EMPTY);
        // Fences, gates and walls are full-width boxes 1.5 high here; in Minecraft they are narrow
        // posts and gates can open.
        for (String n : "oak_fence oak_fence_gate spruce_fence_gate cobblestone_wall".split(" ")) reg(n, 1.5, 0x8F7748, Fluid.EMPTY);
        for (String n : ("light fire soul_fire torch lantern short_grass tall_grass poppy dandelion rail lever "
                + "redstone_wire structure_void cave_air").split(" ")) reg(n, 0, 0x707070, Fluid.EMPTY);
    }

    /** Called by BuiltInRegistries so that the blocks exist before the first lookup. */
    public static void bootstrap() {}

    private static Block reg(String name, double height, int color, Fluid fluid) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Block b = BuiltInRegistries.BLOCK.register(id, fluid == Fluid.EMPTY ? new Block(VoxelShape.box(height), color, fluid)
                : new LiquidBlock(VoxelShape.box(height), color, fluid));
        // Every block also gets an item of the same name here, unlike Minecraft, where water, lava
        // and fire have none.
        BuiltInRegistries.ITEM.register(id, new BlockItem(b));
        return b;
    }
}
