// Stand-in for the host (Brigadier): not the real library; a small working dispatcher for what CryoCore calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final int kind; // 0 word, 1 quotable string, 2 greedy rest

    private StringArgumentType(int kind) { this.kind = kind; }

    public static StringArgumentType word() { return new StringArgumentType(0); }
    public static StringArgumentType string() { return new StringArgumentType(1); }
    public static StringArgumentType greedyString() { return new StringArgumentType(2); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (kind == 2) { String s = reader.getRemaining(); reader.setCursor(reader.getString().length()); return s; }
        String s = kind == 1 ? reader.readString() : reader.readUnquotedString();
        // Brigadier returns an empty word here without error; this stub throws instead.
        if (s.isEmpty() && kind == 0) throw new CommandSyntaxException("Expected a word at position " + reader.getCursor());
        return s;
    }
}
