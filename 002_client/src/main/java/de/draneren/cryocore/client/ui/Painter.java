/*
 * Paints a tree of UI nodes recursively, choosing a drawing routine from each node's type string;
 * any unmatched type is treated as a container that draws an optional panel and then its children.
 * Each node is wrapped in Theme.push/pop, so a node's theme changes the shared Draw colours and
 * Theme geometry only while its own subtree is painted. The public hover, pressed and dragging
 * fields are set from outside and only read here to pick highlight colours. Bars and dials keep
 * smoothing state in the node's anim/animInit fields, which advance once per paint call, so their
 * easing speed follows the frame rate.
 */
package de.draneren.cryocore.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * Zeichnet einen Node-Baum.
 */
public final class Painter {

    private final Font font;
    /** Wer gerade unter der Maus sitzt (für Hover-Farben). */
    public Node hover;
    /**
     * A button is drawn pressed only while it is also hovered, so moving the mouse off a held
     * button shows it released.
     */
    public Node pressed;
    /**
     * While a slider is dragged, only that slider's knob is highlighted; hover highlighting
     * applies only when nothing is being dragged.
     */
    public Node dragging;
    public Node focus;
    public Node open;

    public double mx = -1, my = -1;

    public Painter(Font font) {
        this.font = font;
    }

    /** Delegiert an Anim.begin, ohne Standard-Animation ("none"). */
    public static boolean animate(GuiGraphicsExtractor g, Node root, long shownAt) {
        return Anim.begin(g, root, shownAt, "none");
    }

    public void paint(GuiGraphicsExtractor g, Node n, boolean isRoot) {
        // Ein "theme" am Knoten gilt nur, solange sein Teilbaum gezeichnet wird.
        Theme.State vorher = Theme.push(n);
        // The finally block restores the previous palette even if drawing throws; push returns
        // null for nodes without a theme, and pop ignores null.
        try { paint0(g, n, isRoot); } finally { Theme.pop(vorher); }
    }

    private void paint0(GuiGraphicsExtractor g, Node n, boolean isRoot) {
        if (!n.visible) return;
        switch (n.type) {
            case "text" -> {
                double s = n.dbl("scale", 1.0);
                int color = n.color("color", n.bool("muted", false) ? Draw.MUTED : Draw.TEXT);
                String al = n.str("align", "start");
                // lineGap (Default 1): Zeilenhöhe = 9*scale + Gap*scale
                int lineH = (int) Math.round(9 * s + n.dbl("lineGap", 1.0) * s);
                int y = n.y;
                // A text node whose lines are null draws nothing.
                if (n.lines == null) return;
                for (String line : n.lines) {
                    Component c = Draw.text(n, line);
                    int tw = (int) Math.ceil(font.width(c) * s);
                    // With w=100 and tw=40, "center" starts at x+30 and "end" or "right" at x+60;
                    // any other align value starts at n.x.
                    int x = switch (al) {
                        case "center" -> n.x + (n.w - tw) / 2;
                        case "end", "right" -> n.x + n.w - tw;
                        default -> n.x;
                    };
                    Draw.text(g, font, c, x, y, color, s, n.bool("shadow", Theme.shadow()));
                    y += lineH;
                }
            }
            case "button" -> paintButton(g, n);
            case "toggle" -> paintToggle(g, n);
            case "slider" -> paintSlider(g, n);
            case "bar" -> paintBar(g, n);
            case "dial" -> paintDial(g, n);
            case "space" -> {
                /* Platzhalter, zeichnet nichts */
            }
            case "divider" -> {
                int c = n.color("color", Draw.PANEL_EDGE);
                // A node at least as wide as it is tall gets a horizontal 1 px line through its
                // vertical middle; otherwise it gets a vertical line through its horizontal
                // middle.
                if (n.w >= n.h) g.fill(n.x, n.y + n.h / 2, n.x + n.w, n.y + n.h / 2 + 1, c);
                else g.fill(n.x + n.w / 2, n.y, n.x + n.w / 2 + 1, n.y + n.h, c);
            }
            case "item" -> Icons.item(g, font, n.str("item", "minecraft:barrier"),
                    n.num("count", 1), n.x, n.y, n.w, n.bool("showCount", true));
            case "img" -> Icons.image(g, n);
            case "scroll" -> Widgets.scroll(this, g, font, n);
            case "list" -> Widgets.list(this, g, font, n);
            case "input" -> Widgets.input(this, g, font, n);
            case "select" -> Widgets.select(this, g, font, n);
            case "drawpad" -> Drawpad.paint(g, font, n, n == hover);
            case "canvas" -> {
                // freie Zeichenfläche: optionaler Rand/Fond (bg/border), dann das Zeichenprogramm
                int bg = n.color("bg", 0), border = n.color("border", 0);
                // A colour of 0 means "none", so the frame is drawn only if bg or border is set.
                if (bg != 0 || border != 0) Draw.panel(g, n.x, n.y, n.w, n.h, n.num("radius", 0), bg, border, n.num("borderW", 1));
                Canvas.draw(g, font, n);
            }
            default -> {
                // Container: optional Tafel + Kinder
                boolean panel = n.bool("panel", isRoot);
                int bg = n.color("bg", panel ? Draw.PANEL : 0);
                int border = n.color("border", panel ? Draw.PANEL_EDGE : 0);
                int r = n.num("radius", panel ? Theme.panelRadius : 0);
                if (bg != 0 || border != 0) Draw.panel(g, n.x, n.y, n.w, n.h, r, bg, border, n.num("borderW", 1));
                // Decoration (frame, stripe) is added only to panels that are the root or carry
                // their own theme.
                if (panel && (isRoot || n.has("theme"))) decorate(g, n);
                for (Node k : n.kids) paint(g, k, false);
            }
        }
    }

    // ---- Button: Tafel + Text, Rand wenn gesetzt, Hover/Down-Stufen ----
    private void paintButton(GuiGraphicsExtractor g, Node n) {
        boolean off = n.bool("disabled", false);
        boolean hov = (n == hover) && !off;
        boolean down = (n == pressed) && hov;
        boolean primary = n.bool("primary", false);
        int base = n.color("bg", primary ? Draw.ACCENT : Draw.BTN);
        // Disabled buttons get half alpha, pressed ones are darkened to 82% and hovered ones
        // brightened to 122%; a channel of 80 becomes 65 when pressed and 97 when hovered.
        int bg = off ? Draw.alpha(base, 0.5)
                : down ? shade(base, 0.82)
                : hov ? shade(base, 1.22) : base;
        int r = n.num("radius", Theme.btnRadius);
        Draw.panel(g, n.x, n.y, n.w, n.h, r, bg, n.color("border", 0), n.num("borderW", 1));
        double s = n.dbl("scale", 1.0);
        Component c = Draw.text(n, n.text);
        int tw = (int) Math.ceil(font.width(c) * s);
        // Centres the 8 px glyph height scaled by s inside the button, then shifts the text down 1
        // px while pressed.
        int ty = n.y + (int) Math.round((n.h - 8 * s) / 2.0) + (down ? 1 : 0);
        // auf Akzent-Tafel sorgt Theme.onAccent für lesbaren Text; explizites color gewinnt
        Draw.text(g, font, c, n.x + (n.w - tw) / 2, ty,
                off ? Draw.DISABLED : n.color("color", primary && !n.has("bg") ? Theme.onAccent() : Draw.TEXT), s,
                Theme.shadow() && (!primary || Theme.onAccent() == Draw.TEXT));
    }

    private void paintToggle(GuiGraphicsExtractor g, Node n) {
        boolean off = n.bool("disabled", false);
        // The check box is a fixed 12 px square centred vertically; with h=20 it starts at y+4.
        int by = n.y + (n.h - 12) / 2;
        int border = (n == hover && !off) ? Draw.ACCENT_HOVER : Draw.PANEL_EDGE;
        Draw.panel(g, n.x, by, 12, 12, 2, n.on ? n.color("color", Draw.ACCENT) : Draw.TRACK, border, 1);
        if (n.on) { // Haken aus vier Rechtecken
            g.fill(n.x + 3, by + 6, n.x + 5, by + 9, Draw.TEXT);
            g.fill(n.x + 5, by + 7, n.x + 7, by + 9, Draw.TEXT);
            g.fill(n.x + 6, by + 5, n.x + 8, by + 7, Draw.TEXT);
            g.fill(n.x + 7, by + 3, n.x + 9, by + 5, Draw.TEXT);
        }
        if (!n.text.isEmpty()) {
            // The label starts at x+18, leaving a 6 px gap after the 12 px box.
            Draw.text(g, font, Draw.text(n, n.text), n.x + 18, n.y + (n.h - 8) / 2,
                    off ? Draw.DISABLED : Draw.TEXT, 1.0, Theme.shadow());
        }
    }

    private void paintSlider(GuiGraphicsExtractor g, Node n) {
        double min = n.dbl("min", 0), max = n.dbl("max", 1), v = n.display();
        // Clamps the value to a 0..1 fraction; if max is not greater than min the fraction is 0.
        // For example, min 0, max 10 and value 2.5 give 0.25.
        double frac = max > min ? Math.max(0, Math.min(1, (v - min) / (max - min))) : 0;
        int ty = n.y + n.h / 2 - 2;
        Draw.rrect(g, n.x, ty, n.w, 4, 2, Draw.TRACK);
        // The knob travels over w-8 px; with w=108 and frac 0.25 the knob sits at x+25 and the
        // fill is 29 px wide, ending at the knob's centre.
        int fw = (int) Math.round((n.w - 8) * frac) + 4;
        Draw.rrect(g, n.x, ty, fw, 4, 2, n.color("color", Draw.ACCENT));
        int kx = n.x + (int) Math.round((n.w - 8) * frac);
        boolean act = (n == dragging) || (n == hover && dragging == null);
        Draw.panel(g, kx, n.y, 8, n.h, 2, act ? Draw.TEXT : 0xFFC4CCDD, 0xFF0E121C, 1);
    }

    // ---- bar: Füllstandsbalken (min..max, color, bg, radius). Mit "smooth" läuft die Anzeige
    // dem Wert nach (smooth:0.2 = je Frame 20% der Lücke).
    private void paintBar(GuiGraphicsExtractor g, Node n) {
        double min = n.dbl("min", 0), max = n.dbl("max", 1);
        double v = n.display();
        if (n.has("smooth")) {
            // The first frame jumps straight to the value, so a new bar does not sweep up from
            // zero.
            if (!n.animInit) { n.anim = v; n.animInit = true; }
            // The factor is clamped to 0.01..1; with smooth 0.2, going from 0 toward 1 the shown
            // value is 0.2, then 0.36, then 0.488.
            n.anim += (v - n.anim) * Math.max(0.01, Math.min(1.0, n.dbl("smooth", 0.2)));
            v = n.anim;
        }
        double frac = max > min ? Math.max(0, Math.min(1, (v - min) / (max - min))) : 0;
        int r = n.num("radius", 2);
        Draw.rrect(g, n.x, n.y, n.w, n.h, r, n.color("bg", Draw.TRACK));
        int fw = (int) Math.round(n.w * frac);
        // Any non-zero fill is drawn at least min(2r, w) wide so that the rounded ends stay
        // intact.
        if (fw > 0) Draw.rrect(g, n.x, n.y, Math.max(fw, Math.min(2 * r, n.w)), n.h, r, n.color("color", Draw.ACCENT));
    }

    // ---- dial: Zeiger-Instrument. Zeigt display() zwischen min..max über [from°..to°]
    // (0°=oben, im Uhrzeigersinn). Skala mit ticks Strichen, Werte ab warnFrom rot. ----
    private void paintDial(GuiGraphicsExtractor g, Node n) {
        // The dial is a circle of the smaller side, centred in the node's box.
        int size = Math.min(n.w, n.h);
        int cx = n.x + n.w / 2, cy = n.y + n.h / 2;
        double R = size / 2.0;
        double min = n.dbl("min", 0), max = n.dbl("max", 1);
        double from = n.dbl("from", -135), to = n.dbl("to", 135);
        // At least one tick avoids division by zero; the loop draws ticks+1 marks, including both
        // ends of the arc.
        int ticks = Math.max(1, n.num("ticks", 10));
        boolean hasWarn = n.has("warnFrom");
        double warn = n.dbl("warnFrom", max);

        Draw.panel(g, cx - size / 2, cy - size / 2, size, size, size / 2, n.color("bg", 0xE00E121C), n.color("border", Draw.PANEL_EDGE), 2);
        Matrix3x2fStack pose = g.pose();

        // Skala: major Ticks länger, radiale Linien + Zahlenlabel; Bereich ab warnFrom rot.
        for (int i = 0; i <= ticks; i++) {
            double v = min + (max - min) * i / ticks;
            double ang = Math.toRadians(from + (to - from) * i / ticks);
            // Even indices are major, so the default 10 ticks give 6 major marks.
            boolean major = i % 2 == 0;
            int col = (hasWarn && v >= warn) ? 0xFFFF5555 : Draw.TEXT;
            pose.pushMatrix();
            pose.translate(cx, cy);
            pose.rotate((float) ang);
            // After rotating, negative y points toward the rim: a major tick spans from R-4 to
            // R-10, a minor one from R-4 to R-7.
            g.fill(-1, (int) -R + 4, 1, (int) -R + (major ? 10 : 7), col);
            pose.popMatrix();
            // Labels appear only on dials at least 60 px across, and they are drawn smaller below
            // R 45.
            if (major && R >= 30) {
                double lr = R - 17;
                String label = Template.format(v, "0");
                Component c = Component.literal(label);
                double sc = R >= 45 ? 0.75 : 0.6;
                int lw = (int) (font.width(c) * sc);
                // 0° is up and angles run clockwise, so x uses sin and y uses minus cos, because
                // screen y grows downward.
                int lx = (int) Math.round(cx + Math.sin(ang) * lr - lw / 2.0);
                int ly = (int) Math.round(cy - Math.cos(ang) * lr - 4 * sc);
                Draw.text(g, font, c, lx, ly, col, sc, false);
            }
        }

        // Zeiger: folgt dem Wert mit sanfter Dämpfung.
        double target = max > min ? Math.max(0, Math.min(1, (n.display() - min) / (max - min))) : 0;
        if (!n.animInit) { n.anim = target; n.animInit = true; }
        n.anim += (target - n.anim) * 0.2;
        double ang = Math.toRadians(from + (to - from) * n.anim);
        pose.pushMatrix();
        pose.translate(cx, cy);
        pose.rotate((float) ang);
        // The needle runs from 3 px below the pivot out to R-12 from the centre.
        g.fill(-1, (int) -R + 12, 1, 3, n.color("color", 0xFFFF5555));
        pose.popMatrix();
        Draw.rrect(g, cx - 3, cy - 3, 6, 6, 3, 0xFFCCD3E3); // Drehpunkt

        // optionaler Titel unten in der Mitte (z.B. "PSI").
        if (!n.text.isEmpty()) {
            Component c = Draw.text(n, n.text);
            int tw = font.width(c);
            // The title sits 0.6 R below the centre, under the pivot.
            Draw.text(g, font, c, cx - tw / 2, cy + (int) (R * 0.6), n.color("textColor", Draw.TEXT), 1.0, false);
        }
    }

    // Tafel-Deko je nach Theme: innerer Rahmen (frame) und Akzentstreifen oben (stripe).
    private void decorate(GuiGraphicsExtractor g, Node n) {
        // The inner frame is inset 3 px and is skipped on panels of 8 px or less in either
        // direction.
        if (Theme.frame && n.w > 8 && n.h > 8) {
            int x0 = n.x + 3, y0 = n.y + 3, x1 = n.x + n.w - 3, y1 = n.y + n.h - 3;
            int c = Draw.PANEL_EDGE;
            g.fill(x0, y0, x1, y0 + 1, c); g.fill(x0, y1 - 1, x1, y1, c);
            g.fill(x0, y0, x0 + 1, y1, c); g.fill(x1 - 1, y0, x1, y1, c);
        }
        if (Theme.stripe) {
            // The radius is capped at 2 to match the 2 px stripe height.
            Draw.rrect(g, n.x, n.y, n.w, 2, Math.min(Theme.panelRadius, 2), Draw.ACCENT);
        }
    }

    /**
     * Scales each RGB channel by f and caps it at 255; alpha is read with >>> so it stays
     * unsigned. For example, 0x80 times 1.22 becomes 0x9C.
     */
    private static int shade(int c, double f) {
        int a = c >>> 24;
        int r = Math.min(255, (int) (((c >> 16) & 0xFF) * f));
        int gr = Math.min(255, (int) (((c >> 8) & 0xFF) * f));
        int b = Math.min(255, (int) ((c & 0xFF) * f));
        return (a << 24) | (r << 16) | (gr << 8) | b;
    }
}
