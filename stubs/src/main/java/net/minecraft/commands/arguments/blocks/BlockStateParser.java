// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** "ns:block[prop=value,...]": the block must be known; properties are checked for form only. */
public final class BlockStateParser {
    private BlockStateParser() {}

    public record BlockResult(BlockState blockState) {
    }

    public static BlockResult parseForBlock(Registry<Block> blocks, String input, boolean allowNbt) throws CommandSyntaxException {
        String s = input.trim();
        int br = s.indexOf('[');
        String id = br < 0 ? s : s.substring(0, br);
        if (br >= 0 && !s.substring(br).matches("\\[([a-z0-9_]+=[a-z0-9_]+(,[a-z0-9_]+=[a-z0-9_]+)*)?]"))
            throw new CommandSyntaxException("Malformed block properties: " + input);
        Identifier key;
        try { key = Identifier.parse(id); }
        catch (IllegalArgumentException e) { throw new CommandSyntaxException("Invalid block id: " + input); }
        if (!blocks.containsKey(key)) throw new CommandSyntaxException("Unknown block type '" + key + "'");
        // Any bracketed properties are dropped and the default state comes back, where Minecraft
        // applies each property and rejects unknown names or values.
        return new BlockResult(blocks.getValue(key).defaultBlockState());
    }
}
