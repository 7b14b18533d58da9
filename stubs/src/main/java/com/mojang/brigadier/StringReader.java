// Stand-in for the host (Brigadier): not the real library; a small working dispatcher for what CryoCore calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    /**
     * Reads every character up to a space, whereas Brigadier stops at the first character outside
     * letters, digits, _, -, . and +.
     */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead() || (peek() != '"' && peek() != '\'')) return readUnquotedString();
        char q = string.charAt(cursor++);
        StringBuilder sb = new StringBuilder();
        while (canRead()) {
            char c = string.charAt(cursor++);
            if (c == '\\' && canRead()) sb.append(string.charAt(cursor++));
            else if (c == q) return sb.toString();
            else sb.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string at position " + cursor);
    }

    public int readInt() throws CommandSyntaxException {
        String s = readUnquotedString();
        try { return Integer.parseInt(s); }
        catch (NumberFormatException e) { throw new CommandSyntaxException("Invalid integer '" + s + "'"); }
    }

    public double readDouble() throws CommandSyntaxException {
        String s = readUnquotedString();
        try { return Double.parseDouble(s); }
        catch (NumberFormatException e) { throw new CommandSyntaxException("Invalid double '" + s + "'"); }
    }
}
