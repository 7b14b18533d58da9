// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.network.chat;

public record Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined) {
    public static final Style EMPTY = new Style(null, null, null, null);

    public Style withColor(TextColor color) { return new Style(color, bold, italic, underlined); }
    public Style withBold(Boolean bold) { return new Style(color, bold, italic, underlined); }
    public Style withItalic(Boolean italic) { return new Style(color, bold, italic, underlined); }
    public Style withUnderlined(Boolean underlined) { return new Style(color, bold, italic, underlined); }
}
