// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** SNBT reader: compounds, lists (also [I;..] arrays), quoted/unquoted strings, numbers with b/s/L/f/d suffix, booleans. */
public final class TagParser {
    private final String s;
    private int i;

    private TagParser(String s) { this.s = s; }

    public static CompoundTag parseCompoundFully(String snbt) throws CommandSyntaxException {
        TagParser p = new TagParser(snbt);
        CompoundTag t = p.compound();
        p.ws();
        if (p.i < snbt.length()) throw p.err("Unexpected trailing data");
        return t;
    }

    private CommandSyntaxException err(String msg) { return new CommandSyntaxException(msg + " at: " + s.substring(0, Math.min(i, s.length())) + "<--[HERE]"); }
    private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    private boolean next(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
    private void expect(char c) throws CommandSyntaxException { if (!next(c)) throw err("Expected '" + c + "'"); }

    private Tag value() throws CommandSyntaxException {
        ws();
        if (i >= s.length()) throw err("Expected value");
        char c = s.charAt(i);
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return new StringTag(quoted());
        String w = unquoted();
        if (w.isEmpty()) throw err("Expected value");
        if (w.equals("true") || w.equals("false")) return new NumericTag((byte) (w.equals("true") ? 1 : 0));
        try {
            char last = Character.toLowerCase(w.charAt(w.length() - 1));
            String n = w.substring(0, w.length() - 1);
            switch (last) {
                case 'b': return new NumericTag(Byte.parseByte(n));
                case 's': return new NumericTag(Short.parseShort(n));
                case 'l': return new NumericTag(Long.parseLong(n));
                case 'f': return new NumericTag(Float.parseFloat(n));
                case 'd': return new NumericTag(Double.parseDouble(n));
                default: return w.matches("[-+]?\\d+") ? new NumericTag(Integer.parseInt(w))
                        : w.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)(e[-+]?\\d+)?") ? new NumericTag(Double.parseDouble(w)) : new StringTag(w);
            }
        } catch (NumberFormatException e) {
            return new StringTag(w);
        }
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag t = new CompoundTag();
        if (next('}')) return t;
        do {
            ws();
            String key = i < s.length() && (s.charAt(i) == '"' || s.charAt(i) == '\'') ? quoted() : unquoted();
            if (key.isEmpty()) throw err("Expected key");
            expect(':');
            t.put(key, value());
        } while (next(','));
        expect('}');
        return t;
    }

    private ListTag list() throws CommandSyntaxException {
        expect('[');
        // A [B;, [I; or [L; prefix is skipped, and the numbers come back as a plain ListTag of
        // NumericTag values, whereas the game builds a ByteArrayTag, IntArrayTag or LongArrayTag.
        if (s.startsWith(";", i + 1) && "BIL".indexOf(s.charAt(i)) >= 0) i += 2;
        ListTag l = new ListTag();
        if (next(']')) return l;
        do l.add(value()); while (next(','));
        expect(']');
        return l;
    }

    private String quoted() throws CommandSyntaxException {
        char q = s.charAt(i++);
        StringBuilder b = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '\\' && i < s.length()) b.append(s.charAt(i++));
            else if (c == q) return b.toString();
            else b.append(c);
        }
        throw err("Unclosed string");
    }

    private String unquoted() {
        int start = i;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "._+-".indexOf(s.charAt(i)) >= 0)) i++;
        return s.substring(start, i);
    }
}
