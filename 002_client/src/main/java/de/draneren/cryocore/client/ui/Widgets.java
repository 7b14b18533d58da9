/*
 * Static paint and hit-test helpers for scroll areas, lists, text inputs and select fields with
 * their popup. They work on Node fields and read the shared Painter state for hover, focus, open
 * popup, drag target and mouse position. Painters and hit tests recompute the same geometry: list
 * rows and rowAt share the offset n.y + 1 - scrollY, and popup and popupRow both go through
 * popupRect. Vertical scroll lives in n.scrollY and is kept in range by clamp. The text input's
 * n.textScroll is updated by input before drawing, and cursorAt reads it to map clicks.
 */
package de.draneren.cryocore.client.ui;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Die komplexeren Widgets: Scrollbereich, Liste, Texteingabe, Auswahl, Popup. */
final class Widgets {

    private Widgets() {}

    static final int SB = 6; // Scrollleisten-Breite
    /**
     * Default row height for list nodes without a rowH value, and the fixed row height of the
     * select popup.
     */
    static final int ROW_H = 14;

    // ---- Scrollbereich -------------------------------------------------------------------

    static int contentH(Node n) {
        // A list measures its content from its rows; other types use n.contentH.
        return n.type.equals("list") ? n.rows().size() * n.num("rowH", ROW_H) : n.contentH;
    }

    static boolean scrollable(Node n) {
        // Only scroll and list nodes scroll, and only when their content is taller than the node.
        return (n.type.equals("scroll") || n.type.equals("list")) && contentH(n) > n.h;
    }

    static void clamp(Node n) {
        // Keeps scrollY within 0..contentH - h: content of 100 in a node of 40 allows 0..60, and
        // content shorter than the node pins it to 0.
        n.scrollY = Math.max(0, Math.min(Math.max(0, contentH(n) - n.h), n.scrollY));
    }

    /** Daumen-Rechteck {x,y,w,h} der Leiste, oder null wenn nichts zu scrollen ist. */
    static int[] thumb(Node n) {
        // The thumb's share of a track 4 px shorter than the node equals the visible share, with a
        // minimum of 12 px. For h = 50 and content 200, the track is 46 and 46*50/200 = 11 becomes
        // 12; scrollY 75 of 150 puts the thumb round(34 * 0.5) = 17 px down.
        int ch = contentH(n);
        if (ch <= n.h) return null;
        int track = n.h - 4;
        int th = Math.max(12, track * n.h / ch);
        double f = n.scrollY / Math.max(1, ch - n.h);
        return new int[] { n.x + n.w - SB + 2 - 1, n.y + 2 + (int) Math.round((track - th) * f),
                SB - 3, th };
    }

    private static void scrollbar(GuiGraphicsExtractor g, Painter p, Node n) {
        int[] t = thumb(n);
        if (t == null) return;
        // Highlighted while this node is dragged, or while the mouse is over the rightmost SB + 2
        // px strip inside the node.
        boolean act = n == p.dragging || (p.mx >= n.x + n.w - SB - 2 && p.mx < n.x + n.w && n.contains(p.mx, p.my));
        Draw.rrect(g, t[0] - 1, n.y + 2, SB - 1, n.h - 4, 2, 0x40000000); // Schiene
        Draw.rrect(g, t[0], t[1], t[2], t[3], 1, act ? 0xFFB8C2DA : 0xFF7C88A6);
    }

    static void scroll(Painter p, GuiGraphicsExtractor g, Font font, Node n) {
        int bg = n.color("bg", 0), border = n.color("border", 0);
        if (bg != 0 || border != 0) Draw.panel(g, n.x, n.y, n.w, n.h, n.num("radius", 0), bg, border, n.num("borderW", 1));
        // Children are clipped to the node; the scrollbar is drawn after the scissor ends, so it
        // stays outside the clip.
        g.enableScissor(n.x, n.y, n.x + n.w, n.y + n.h);
        for (Node k : n.kids) p.paint(g, k, false);
        g.disableScissor();
        scrollbar(g, p, n);
    }

    // ---- Liste ---------------------------------------------------------------------------

    static void list(Painter p, GuiGraphicsExtractor g, Font font, Node n) {
        int rowH = n.num("rowH", ROW_H);
        java.util.List<Node.Item> rows = n.rows();
        // Clamping first keeps scrollY within range when the row list has shrunk.
        clamp(n);
        Draw.panel(g, n.x, n.y, n.w, n.h, n.num("radius", 2), n.color("bg", Draw.TRACK),
                n.color("border", Draw.PANEL_EDGE), 1);
        g.enableScissor(n.x + 1, n.y + 1, n.x + n.w - 1, n.y + n.h - 1);
        int off = (int) Math.round(n.scrollY);
        // Only rows that can be visible are drawn. With rowH 14, scrollY 30 and h 60, that is rows
        // 2 up to 8 exclusive, and the extra two cover partly visible rows at both edges.
        int first = Math.max(0, off / rowH);
        int last = Math.min(rows.size(), first + n.h / rowH + 2);
        int hoverRow = n == p.hover ? rowAt(n, p.my) : -1;
        boolean thumb = thumb(n) != null;
        // Row fills stop short of the scrollbar while a thumb is shown.
        int right = n.x + n.w - (thumb ? SB : 1);
        for (int i = first; i < last; i++) {
            Node.Item it = rows.get(i);
            // Same offset that rowAt inverts, so the highlighted row is the one rowAt returns.
            int ry = n.y + 1 + i * rowH - off;
            boolean sel = it.id().equals(n.selId);
            if (sel) g.fill(n.x + 1, ry, right, ry + rowH, Draw.alpha(Draw.ACCENT, 0.55));
            else if (i == hoverRow) g.fill(n.x + 1, ry, right, ry + rowH, 0x30FFFFFF);
            int tx = n.x + 5;
            if (!it.icon().isEmpty()) {
                Icons.item(g, font, it.icon(), 1, n.x + 3, ry + (rowH - 12) / 2, 12, false);
                tx += 15;
            }
            Draw.text(g, font, Component.literal(it.text()), tx,
                    ry + (rowH - 8) / 2, sel ? Draw.TEXT : 0xFFD0D7E6, 1, false);
            if (!it.sub().isEmpty()) {
                int sw = font.width(it.sub());
                Draw.text(g, font, Component.literal(it.sub()), right - sw - 4,
                        ry + (rowH - 8) / 2, Draw.MUTED, 1, false);
            }
        }
        if (rows.isEmpty()) {
            Draw.text(g, font, Component.literal(n.str("empty", "keine Einträge")), n.x + 5,
                    n.y + 5, Draw.MUTED, 1, false);
        }
        g.disableScissor();
        scrollbar(g, p, n);
    }

    /** Index der Zeile unter der y-Koordinate, -1 wenn keine. */
    static int rowAt(Node n, double my) {
        int rowH = n.num("rowH", ROW_H);
        // Inverts the row position in list: my = n.y + 1 + 3*14 - scrollY gives row 3 for rowH 14.
        int i = (int) Math.floor((my - n.y - 1 + n.scrollY) / rowH);
        return i >= 0 && i < n.rows().size() ? i : -1;
    }

    // ---- Texteingabe ---------------------------------------------------------------------

    static void input(Painter p, GuiGraphicsExtractor g, Font font, Node n) {
        boolean focus = n == p.focus;
        boolean off = n.bool("disabled", false);
        Draw.panel(g, n.x, n.y, n.w, n.h, 2, n.color("bg", Draw.TRACK),
                focus ? Draw.ACCENT : (n == p.hover ? Draw.ACCENT_HOVER : Draw.PANEL_EDGE), 1);
        int pad = 4;
        int vw = n.w - 2 * pad;
        String s = n.buf.toString();
        // Scrollstand an die Cursorposition koppeln, damit der Cursor sichtbar bleibt
        int cx = font.width(s.substring(0, Math.min(n.cursor, s.length())));
        // Keeps the cursor pixel within textScroll..textScroll + vw - 1: with vw 92, the cursor at
        // 120 px and textScroll 0, textScroll becomes 29.
        if (cx - n.textScroll > vw - 1) n.textScroll = cx - vw + 1;
        if (cx < n.textScroll) n.textScroll = cx;
        if (font.width(s) <= vw) n.textScroll = 0; // passt alles: nach links ausrichten
        int ty = n.y + (n.h - 8) / 2;
        g.enableScissor(n.x + pad, n.y + 1, n.x + n.w - pad, n.y + n.h - 1);
        // The placeholder shows only when the field is empty and unfocused; a focused empty field
        // shows the cursor instead.
        if (s.isEmpty() && !focus) {
            Draw.text(g, font, Component.literal(n.str("placeholder", "")), n.x + pad, ty, Draw.DISABLED, 1, false);
        } else {
            // Anchor and cursor can be in either order; the selection spans between them.
            int a = Math.min(n.anchor, n.cursor), b = Math.max(n.anchor, n.cursor);
            if (focus && a != b) { // Auswahl hinterlegen
                int x0 = n.x + pad - n.textScroll + font.width(s.substring(0, a));
                int x1 = n.x + pad - n.textScroll + font.width(s.substring(0, b));
                g.fill(x0, n.y + 2, x1, n.y + n.h - 2, Draw.alpha(Draw.ACCENT, 0.6));
            }
            Draw.text(g, font, Component.literal(s), n.x + pad - n.textScroll, ty,
                    off ? Draw.DISABLED : n.color("color", Draw.TEXT), 1, false);
            if (focus && (System.currentTimeMillis() / 500) % 2 == 0) { // Cursor, blinkt
                int x = n.x + pad - n.textScroll + cx;
                g.fill(x, n.y + 3, x + 1, n.y + n.h - 3, Draw.TEXT);
            }
        }
        g.disableScissor();
    }

    /** Cursorposition für eine Maus-x-Koordinate (Klick-Positionierung). */
    static int cursorAt(Font font, Node n, double mx) {
        String s = n.buf.toString();
        // Converts mouse x into text pixels by undoing the 4 px padding and the horizontal scroll.
        double rel = mx - (n.x + 4) + n.textScroll;
        int best = 0;
        double bestD = Double.MAX_VALUE;
        // Tries every boundary from 0 to length and keeps the nearest; strict < keeps the earlier
        // index on ties.
        for (int i = 0; i <= s.length(); i++) {
            double d = Math.abs(font.width(s.substring(0, i)) - rel);
            if (d < bestD) { bestD = d; best = i; }
        }
        return best;
    }

    // ---- Auswahlfeld + Popup -------------------------------------------------------------

    static void select(Painter p, GuiGraphicsExtractor g, Font font, Node n) {
        boolean off = n.bool("disabled", false);
        // A disabled field never shows hover.
        boolean hov = n == p.hover && !off;
        boolean open = n == p.open;
        int base = n.color("bg", Draw.BTN);
        Draw.panel(g, n.x, n.y, n.w, n.h, 3, off ? Draw.alpha(base, 0.5) : (open || hov ? Draw.BTN_HOVER : base),
                n.color("border", open ? Draw.ACCENT : 0), 1);
        Node.Item it = n.selectedItem();
        String label = it == null ? n.str("placeholder", "…") : it.text();
        Draw.text(g, font, Component.literal(label), n.x + 6, n.y + (n.h - 8) / 2,
                off ? Draw.DISABLED : Draw.TEXT, 1, Theme.shadow());
        int ax = n.x + n.w - 12, ay = n.y + n.h / 2 - 1; // Chevron
        // Four rows 7, 5, 3 and 1 px wide form a down-pointing triangle.
        g.fill(ax, ay, ax + 7, ay + 1, Draw.MUTED);
        g.fill(ax + 1, ay + 1, ax + 6, ay + 2, Draw.MUTED);
        g.fill(ax + 2, ay + 2, ax + 5, ay + 3, Draw.MUTED);
        g.fill(ax + 3, ay + 3, ax + 4, ay + 4, Draw.MUTED);
    }

    /** Rechteck {x,y,w,h} des Popups – unter dem Feld, nach oben ausweichend wenn kein Platz. */
    static int[] popupRect(Node n, int viewH) {
        // Shows at most 10 rows, so 4 items give 4*14 + 2 = 58 px.
        int rows = Math.min(n.items.size(), 10);
        int lh = rows * ROW_H + 2;
        int y = n.y + n.h + 1;
        // If the popup would end within 2 px of the view bottom, it opens above the field, but
        // never above y = 2.
        if (y + lh > viewH - 2) y = Math.max(2, n.y - lh - 1);
        return new int[] { n.x, y, Math.max(n.w, 60), lh };
    }

    static void popup(Painter p, GuiGraphicsExtractor g, Font font, Node n, int viewH) {
        int[] r = popupRect(n, viewH);
        Draw.panel(g, r[0], r[1], r[2], r[3], 3, Draw.PANEL, Draw.PANEL_EDGE, 1);
        // Uses popupRect again, so the hover row lines up with the drawn rows.
        int hover = popupRow(n, p.mx, p.my, viewH);
        // Draws only the first 10 items, matching the height from popupRect and the range accepted
        // by popupRow.
        for (int i = 0; i < Math.min(n.items.size(), 10); i++) {
            Node.Item it = n.items.get(i);
            int ry = r[1] + 1 + i * ROW_H;
            if (it.id().equals(n.selId)) g.fill(r[0] + 1, ry, r[0] + r[2] - 1, ry + ROW_H, Draw.alpha(Draw.ACCENT, 0.55));
            else if (i == hover) g.fill(r[0] + 1, ry, r[0] + r[2] - 1, ry + ROW_H, 0x30FFFFFF);
            Draw.text(g, font, Component.literal(it.text()), r[0] + 6, ry + 3,
                    Draw.TEXT, 1, false);
        }
    }

    /** Popup-Zeile unter der Maus, -1 wenn keine/draußen. */
    static int popupRow(Node n, double mx, double my, int viewH) {
        int[] r = popupRect(n, viewH);
        if (mx < r[0] || mx >= r[0] + r[2] || my < r[1] || my >= r[1] + r[3]) return -1;
        // Row index from the 1 px inset top, with the same spacing popup uses.
        int i = (int) Math.floor((my - r[1] - 1) / (double) ROW_H);
        return i >= 0 && i < Math.min(n.items.size(), 10) ? i : -1;
    }
}
