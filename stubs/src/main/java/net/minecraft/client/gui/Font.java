// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Plain metrics: every glyph 6 px wide, lines 9 px; formatting codes (§x) take no width. */
public class Font {
    public final int lineHeight = 9;

    public int width(String s) {
        if (s == null) return 0;
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\u00a7' && i + 1 < s.length()) { i++; continue; }
            n++;
        }
        return n * 6;
    }

    public int width(Component c) { return c == null ? 0 : width(c.getString()); }
}
