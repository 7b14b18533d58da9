/*
 * Lays out a Node tree in two passes. run() first measures preferred sizes top-down under a width
 * cap, filling pw/ph, wrapped lines and the full content height of scroll nodes. It then clamps
 * the root to the screen minus margins, places it by anchor and offset, and arrange() writes
 * x/y/w/h slot boxes recursively from those measured values. measure must therefore run before
 * arrange on the same tree. Only box and scroll nodes place their children.
 */
package de.draneren.cryocore.client.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;

/**
 * Zweistufiges Flex-Layout. Measure liefert bevorzugte Größen (scroll merkt sich
 * die volle Inhaltshöhe), arrange verteilt Freiraum nach grow — bei fehlendem
 * grow im Hauptachsen-justify-Stil.
 */
public final class Layout {

    /**
     * BTN_H is the fixed button height and LINE the unscaled height of one text line, both in GUI
     * pixels.
     */
    public static final int BTN_H = 20;
    public static final int LINE = 9;

    private final Font font;

    public Layout(Font font) {
        this.font = font;
    }

    public void run(Node root, int screenW, int screenH) {
        int margin = root.num("margin", 8);
        // The width cap never drops below 40, even when the margins leave less room.
        measure(root, Math.max(40, screenW - 2 * margin));

        // The root gets its preferred size but never more than the screen minus both margins;
        // "fill" then overrides this with the full available size.
        int w = Math.min(root.pw, screenW - 2 * margin);
        int h = Math.min(root.ph, screenH - 2 * margin);
        if (root.has("w") && "fill".equals(root.str("w", ""))) w = screenW - 2 * margin;
        if (root.has("h") && "fill".equals(root.str("h", ""))) h = screenH - 2 * margin;

        String anchor = root.str("anchor", "center");
        // Starts centered. Combined anchors such as "top left" set each axis on its own, while a
        // single side name pins one axis and centers the other, e.g. screenW 400, w 200, margin 8,
        // "right" gives x 192.
        int x = (screenW - w) / 2, y = (screenH - h) / 2;
        if (anchor.contains("left")) x = margin;
        if (anchor.contains("right")) x = screenW - w - margin;
        if (anchor.contains("top")) y = margin;
        if (anchor.contains("bottom")) y = screenH - h - margin;
        if (anchor.equals("left")) { x = margin; y = (screenH - h) / 2; }
        if (anchor.equals("right")) { x = screenW - w - margin; y = (screenH - h) / 2; }
        if (anchor.equals("top")) { y = margin; x = (screenW - w) / 2; }
        if (anchor.equals("bottom")) { y = screenH - h - margin; x = (screenW - w) / 2; }
        // dx/dy are applied after anchoring, so they can shift the root past the margin.
        x += root.num("dx", 0);
        y += root.num("dy", 0);

        arrange(root, x, y, w, h);
    }

    // ---- measure --------------------------------------------------------

    private void measure(Node n, int maxW) {
        int[] pad = n.pad();
        switch (n.type) {
            case "text" -> {
                double s = n.dbl("scale", 1.0);
                // Wrapping runs in unscaled font pixels, so the available width is divided by
                // scale, e.g. maxW 200 at scale 2 wraps at 100.
                int avail = (int) (((n.has("w") && !"fill".equals(n.str("w", ""))) ? n.num("w", maxW) : maxW) / s);
                n.lines = lines(n, avail);
                int mw = 0;
                for (String l : n.lines) mw = Math.max(mw, font.width(Draw.text(n, l)));
                n.pw = (int) Math.ceil(mw * s);
                // Height is lines·9·s plus lineGap·s between lines, e.g. 3 lines at scale 1 with
                // gap 1 gives 27 + 2 = 29.
                n.ph = (int) Math.ceil(n.lines.size() * LINE * s + Math.max(0, n.lines.size() - 1) * n.dbl("lineGap", 1.0) * s);
            }
            case "button" -> {
                double s = n.dbl("scale", 1.0);
                int tw = (int) Math.ceil(font.width(Draw.text(n, n.text)) * s);
                // Text width plus padX on both sides, e.g. a 40 px label with default padX 10
                // gives 60.
                n.pw = tw + n.num("padX", 10) * 2;
                n.ph = BTN_H;
            }
            case "toggle" -> {
                int tw = font.width(Draw.text(n, n.text));
                // A 12 px box, plus a 6 px gap and the label only when the label has width.
                n.pw = 12 + (tw > 0 ? 6 + tw : 0);
                n.ph = 12;
            }
            case "slider" -> { n.pw = 100; n.ph = 12; }
            case "canvas" -> { n.pw = 100; n.ph = 100; }
            case "drawpad" -> {
                n.pw = 200;
                // Height follows the ratio of Drawpad.vh to Drawpad.vw at 200 px width, plus 16
                // when Drawpad.bar is true.
                n.ph = (int) Math.round(200.0 * Drawpad.vh(n) / Drawpad.vw(n)) + (Drawpad.bar(n) ? 16 : 0);
            }
            case "scroll" -> {
                // Kinder intrinsisch vermessen, volle Höhe merken, dann auf maxH begrenzen
                measureBox(n, maxW, pad);
                // contentH keeps the unclipped height before maxH applies; arrange uses it for the
                // scroll range.
                n.contentH = n.ph;
                if (n.has("maxH")) n.ph = Math.min(n.ph, n.num("maxH", n.ph));
            }
            case "item" -> { n.pw = n.ph = n.num("size", 16); }
            case "img" -> { n.ph = 16; n.pw = 16; }
            case "list" -> { n.pw = 140; n.ph = 100; }
            case "input" -> { n.pw = 120; n.ph = 16; }
            case "select" -> {
                int mw = 0;
                for (Node.Item i : n.items) mw = Math.max(mw, font.width(i.text()));
                // Widest option text plus 28 px of extra width.
                n.pw = mw + 16 + 12; n.ph = 18;
            }
            case "dial" -> { n.pw = 80; n.ph = 80; }
            case "bar" -> { n.pw = 100; n.ph = 8; }
            case "divider" -> { n.pw = 1; n.ph = 1; }
            case "space" -> { n.pw = 0; n.ph = 0; }
            // Every other type is sized from its visible children and padding, so a type without
            // children measures as its padding alone.
            default -> measureBox(n, maxW, pad); // box, group, rect, line, …
        }
        // fixe Größen & clamps
        if (n.has("w") && !"fill".equals(n.str("w", ""))) n.pw = n.num("w", n.pw);
        if (n.has("h") && !"fill".equals(n.str("h", ""))) n.ph = n.num("h", n.ph);
        if (n.has("minW")) n.pw = Math.max(n.pw, n.num("minW", 0));
        if (n.has("minH")) n.ph = Math.max(n.ph, n.num("minH", 0));
    }

    /**
     * Sums visible children along the main axis and takes their maximum across it, then adds gaps
     * and padding; pad is [top,right,bottom,left], so pad[1] and pad[3] are horizontal.
     */
    private void measureBox(Node n, int maxW, int[] pad) {
        boolean row = row(n);
        int gap = n.num("gap", 0);
        int cap = (n.has("w") && !"fill".equals(n.str("w", ""))) ? Math.min(maxW, n.num("w", maxW)) : maxW;
        // Each child receives the whole inner width as its cap, not a remaining share, and never
        // less than 10.
        int inner = Math.max(10, cap - pad[1] - pad[3]);
        int main = 0, cross = 0, count = 0;
        for (Node c : n.kids) {
            // Hidden children take neither space nor a gap.
            if (!c.visible) continue;
            measure(c, inner);
            int m = row ? c.pw : c.ph;
            int x = row ? c.ph : c.pw;
            main += m;
            cross = Math.max(cross, x);
            count++;
        }
        // Gaps sit only between counted children, e.g. 3 children with gap 4 add 8.
        if (count > 1) main += gap * (count - 1);
        int w = (row ? main : cross) + pad[1] + pad[3];
        int h = (row ? cross : main) + pad[0] + pad[2];
        n.pw = w;
        n.ph = h;
    }

    private List<String> lines(Node n, int avail) {
        List<String> out = new ArrayList<>();
        String text = n.text;
        boolean wrap = n.bool("wrap", false);
        // The -1 limit keeps trailing empty paragraphs, and without wrap each paragraph is one
        // line as is.
        for (String para : text.split("\n", -1)) {
            if (!wrap) {
                out.add(para);
                continue;
            }
            StringBuilder cur = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                // Greedy wrap: a word joins the current line while the result fits. The first word
                // of a line is always accepted, so a word wider than avail gets a line of its own.
                String cand = cur.length() == 0 ? word : cur + " " + word;
                // Measured through Draw.text so that wrapping agrees with the text as drawn.
                if (cur.length() > 0 && font.width(Draw.text(n, cand)) > avail) {
                    out.add(cur.toString());
                    cur = new StringBuilder(word);
                } else {
                    cur = new StringBuilder(cand);
                }
            }
            // Flushes the last line; an empty paragraph contributes one empty line.
            out.add(cur.toString());
        }
        return out;
    }

    // ---- arrange --------------------------------------------------------

    private void arrange(Node n, int x, int y, int w, int h) {
        // Every node gets its slot box, whatever its type.
        n.x = x; n.y = y; n.w = w; n.h = h;
        if (n.type.equals("scroll")) {
            // The scroll offset is clamped to [0, contentH − h], e.g. contentH 300 and h 100 allow
            // 0 to 200.
            double max = Math.max(0, n.contentH - h);
            n.scrollY = Math.max(0, Math.min(max, n.scrollY));
            // Children are laid out at full content height, shifted up by the offset; 6 px of
            // width are withheld only when content overflows.
            arrangeKids(n, x, y - (int) Math.round(n.scrollY), w - (n.contentH > h ? 6 : 0), Math.max(h, n.contentH));
            return;
        }
        // Only box places children; scroll returned above, and other types keep just their own
        // slot.
        if (!n.type.equals("box")) return;
        arrangeKids(n, x, y, w, h);
    }

    private void arrangeKids(Node n, int x, int y, int w, int h) {
        if (n.kids.isEmpty()) return;
        int[] pad = n.pad();
        boolean row = row(n);
        int gap = n.num("gap", 0);
        int ix = x + pad[3], iy = y + pad[0];
        int iw = w - pad[1] - pad[3], ih = h - pad[0] - pad[2];
        int mainSize = row ? iw : ih;
        int crossSize = row ? ih : iw;

        List<Node> kids = new ArrayList<>();
        for (Node c : n.kids) if (c.visible) kids.add(c);
        if (kids.isEmpty()) return;

        int used = 0;
        double grow = 0;
        for (Node c : kids) {
            used += row ? c.pw : c.ph;
            grow += growOf(c);
        }
        // free is the main-axis room left after preferred sizes and gaps; it is negative on
        // overflow.
        used += gap * (kids.size() - 1);
        int free = mainSize - used;

        // justify: nur wenn kein Kind wächst
        String just = n.str("justify", "start");
        int off = 0;
        double between = 0;
        // Justify applies only when no child grows and room is left, e.g. "between" with free 30
        // and 4 children puts 10 between each.
        if (grow == 0.0 && free > 0) {
            switch (just) {
                case "center" -> off = free / 2;
                case "end" -> off = free;
                case "between" -> between = kids.size() > 1 ? (double) free / (kids.size() - 1) : 0;
                default -> { }
            }
        }

        String align = n.str("align", "stretch");
        double pos = off;
        double carry = 0;
        for (Node c : kids) {
            int base = row ? c.pw : c.ph;
            int size = base;
            if (grow > 0 && free > 0 && growOf(c) > 0.0) {
                // Free room is split by grow weight, and carry passes fractional remainders on,
                // e.g. free 10 over three weight-1 children gives 3, 3 and 4 instead of losing a
                // pixel.
                double share = free * growOf(c) / grow + carry;
                int add = (int) Math.floor(share);
                carry = share - add;
                size += add;
            } else if (free < 0 && grow > 0 && growOf(c) > 0.0) {
                // On overflow, growing children shrink in proportion to their weight, but not
                // below 4.
                size = Math.max(4, base + (int) Math.floor(free * growOf(c) / grow));
            } else if (free < 0 && grow == 0 && (row ? c.pw : c.ph) > 0 && !c.type.equals("space")) {
                // Without growers, overflow is divided by the number of all visible children; only
                // non-space children with a main size shrink, not below 4, e.g. free −30 over 3
                // children takes 10 from each.
                size = Math.max(4, base + free / kids.size());
            }
            // Querachse
            String ca = c.str("self", align);
            // self overrides the container's align. A stretched child fills the cross axis unless
            // it has a fixed cross size, a divider always fills it, and others keep their
            // preferred size capped to the cross axis.
            boolean fixedCross = c.has(row ? "h" : "w") && !"fill".equals(c.str(row ? "h" : "w", ""));
            int crossPref = row ? c.ph : c.pw;
            int cross = (ca.equals("stretch") && !fixedCross) || c.type.equals("divider") ? crossSize : Math.min(crossPref, crossSize);
            int coff = switch (ca) {
                case "center" -> (crossSize - cross) / 2;
                case "end" -> crossSize - cross;
                default -> 0;
            };
            // pos stays a double and is rounded per child, so fractional spacing from "between"
            // does not accumulate error.
            int cx = row ? ix + (int) Math.round(pos) : ix + coff;
            int cy = row ? iy + coff : iy + (int) Math.round(pos);
            arrange(c, cx, cy, row ? size : cross, row ? cross : size);
            pos += size + gap + between;
        }
    }

    private static double growOf(Node c) {
        // A space without its own grow acts as a flexible spacer with weight 1.
        if (c.type.equals("space") && !c.has("grow")) return 1.0;
        return c.dbl("grow", 0);
    }

    private static boolean row(Node n) {
        // Only dir "row" lays out horizontally; a missing or other value means column.
        return "row".equals(n.str("dir", "col"));
    }
}
