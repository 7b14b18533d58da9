// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

/** Text with a style and appended siblings; getString() is the plain text of all of them. */
public class Component {
    private final String text;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    protected Component(String text) { this.text = text; }

    public static MutableComponent literal(String text) { return new MutableComponent(text); }
    public static MutableComponent empty() { return new MutableComponent(""); }

    public Component withStyle(Style style) { this.style = style; return this; }
    public Component append(Component sibling) { siblings.add(sibling); return this; }
    public Style getStyle() { return style; }
    public List<Component> getSiblings() { return siblings; }

    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override public String toString() { return getString(); }
}
