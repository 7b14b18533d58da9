// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** A component that can be styled and extended in place. */
public class MutableComponent extends Component {
    MutableComponent(String text) { super(text); }

    @Override public MutableComponent withStyle(Style style) { super.withStyle(style); return this; }
    @Override public MutableComponent append(Component sibling) { super.append(sibling); return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent withColor(int rgb) { return withStyle(getStyle().withColor(new TextColor(rgb & 0xFFFFFF))); }

    public MutableComponent withStyle(ChatFormatting f) {
        Style s = getStyle();
        return withStyle(switch (f) {
            case BOLD -> s.withBold(true);
            case ITALIC -> s.withItalic(true);
            case UNDERLINE -> s.withUnderlined(true);
        });
    }
}
