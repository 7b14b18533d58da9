// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.tags;

import java.util.Arrays;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() {}

    public static final TagKey<Block> FIRE = tag("fire", "fire soul_fire");
    /**
     * Only two members per tag here, fixed in code; Minecraft fills these tags from data packs
     * with every wooden door and fence gate.
     */
    public static final TagKey<Block> WOODEN_DOORS = tag("wooden_doors", "oak_door spruce_door");
    public static final TagKey<Block> FENCE_GATES = tag("fence_gates", "oak_fence_gate spruce_fence_gate");

    private static TagKey<Block> tag(String name, String members) {
        return TagKey.bind(TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)), Arrays.stream(members.split(" "))
                .map(m -> BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(m))).toArray(Block[]::new));
    }
}
