/*
 * Keeps a drawing state on each node, draws its strokes and an optional toolbar, turns mouse input
 * into strokes, and encodes each finished stroke as one or more "stroke" event slots. state()
 * creates the State on first use, taking the brush step from the "brush" property and the strokes
 * from "value"; every entry point goes through it. Points are stored in content coordinates (vw by
 * vh, default 240 by 180) and are scaled to the node's pixel box only for drawing. down starts
 * st.cur, drag adds points to it, and up moves it into the stroke list and returns its events, so
 * a stroke produces events only when up follows down.
 */
package de.draneren.cryocore.client.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Zeichenfläche mit optionaler Leiste (Farben, Pinselstufen, Zurück, Leeren).
 *
 * Jeder Strich wird als Ereignis "stroke" gemeldet, Slot "<seq>.<k>/<n>:<inhalt>". Inhalt:
 *   #rrggbb;breite;x1,y1,x2,y2,...   Koordinaten in Inhaltspixeln, RDP-ausgedünnt.
 *   Überschreitet ein Ereignis 440 Zeichen, verteilt sich der Inhalt auf mehrere Ereignisse.
 */
public final class Drawpad {
    /**
     * Static helpers only; never instantiated.
     */
    private Drawpad() {}

    /** Höhe der Leiste unter der Zeichenfläche in Pixeln. */
    public static final int BAR = 16;

    /** Standard-Farbpalette. */
    static final String[] PALETTE = {
            "#111111", "#e03131", "#f08c00", "#2f9e44", "#1c7ed6", "#9c36b5"
    };
    /** Pinsel-Stufen in px (klein/mittel/grob). */
    static final double[] BRUSH = {2, 4, 8};
    /** Höchstlänge eines Slots inklusive Kopfteil. */
    public static final int MAX_VALUE = 440;
    /** RDP-Toleranz in px bei der Ausdünnung. */
    static final double RDP_EPS = 0.8;

    /** Ein Strich: Farbe, Pinselbreite und Punkte in Inhaltskoordinaten. */
    static final class Stroke {
        int color;
        double width;
        /**
         * Raw points in content coordinates; smooth() reads them for display and strichText
         * serializes them.
         */
        final List<double[]> pts = new ArrayList<>();
        /** Anzeige-Punkte: 2× Chaikin-geglättet, zwischengespeichert für smN Punkte. */
        List<double[]> sm;
        /**
         * -1 means the cache was never built; smooth() checks only the point count, so appending a
         * point is enough to force a rebuild.
         */
        int smN = -1;
    }

    /** Zustand der Zeichenfläche pro Knoten. */
    public static final class State {
        final List<Stroke> strokes = new ArrayList<>();
        /**
         * Stroke between down and up; while it is null, drag and up do nothing.
         */
        Stroke cur;
        /**
         * Index into palette(n); down and simulateStroke cap it at the palette length, because the
         * palette size depends on the node.
         */
        int colorIdx;
        int brushIdx = -1; // -1 = mittlere Stufe
        String preset = "";
        /** Laufende Strichnummer für die Ereignisse. */
        int seq;
    }

    /**
     * The brush step and the strokes from "value" are read only here, when the State is first
     * created.
     */
    static State state(Node n) {
        if (n.pad == null) {
            n.pad = new State();
            n.pad.brushIdx = brushIndex(n);
            applyValue(n);
        }
        return n.pad;
    }

    /**
     * Picks the BRUSH step closest to the "brush" property (default 3); the strict less-than keeps
     * the lower index on ties. For example, 3 is 1 away from both 2 and 4, so it gives index 0,
     * and 6 is 2 away from both 4 and 8, so it gives index 1.
     */
    private static int brushIndex(Node n) {
        double b = n.dbl("brush", 3);
        int best = 0;
        for (int i = 1; i < BRUSH.length; i++) {
            if (Math.abs(BRUSH[i] - b) < Math.abs(BRUSH[best] - b)) best = i;
        }
        return best;
    }

    /**
     * Content width, at least 1, so the scale and mapping divisions in paint and add never divide
     * by zero.
     */
    static double vw(Node n) {
        return Math.max(1, n.dbl("vw", 240));
    }

    static double vh(Node n) {
        return Math.max(1, n.dbl("vh", 180));
    }

    /** Leiste sichtbar. */
    static boolean bar(Node n) {
        return n.bool("toolbar", true);
    }

    /** Zeichenfläche ohne Leiste. */
    static int padH(Node n) {
        // Node height minus BAR when the toolbar is shown, at least 1; for example, a 120 px node
        // with the toolbar leaves 104 px for drawing.
        return Math.max(1, n.h - (bar(n) ? BAR : 0));
    }

    /** Palette aus {@code palette} (optional, höchstens 10 Farben), sonst Standard. */
    static String[] palette(Node n) {
        // A missing or non-array value falls back to PALETTE. An empty array still yields one
        // entry, set to PALETTE[0], and only the first 10 entries of a longer array are used.
        if (n.has("palette") && n.p.get("palette").isJsonArray()) {
            JsonArray a = n.p.getAsJsonArray("palette");
            String[] r = new String[Math.max(1, Math.min(10, a.size()))];
            for (int i = 0; i < r.length; i++) r[i] = i < a.size() ? a.get(i).getAsString() : PALETTE[0];
            return r;
        }
        return PALETTE;
    }

    /**
     * Accepts "rgb" or "rrggbb", with or without '#', and doubles each digit of the short form
     * ("f80" becomes "ff8800"). It keeps the low 24 bits and forces full alpha; any runtime
     * failure, a null string included, returns 0xFF111111.
     */
    static int argb(String s) {
        try {
            String h = s.startsWith("#") ? s.substring(1) : s;
            if (h.length() == 3)
                h = "" + h.charAt(0) + h.charAt(0) + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2);
            long v = Long.parseLong(h, 16);
            return (int) (0xFF000000L | (v & 0xFFFFFFL));
        } catch (RuntimeException e) {
            return 0xFF111111;
        }
    }

    /** Lädt Strichliste aus {@code value} ({s:[{c:"#ff0000",w:4,p:[[x,y],…]},…]}). */
    private static void applyValue(Node n) {
        if (!n.has("value")) return;
        // value may be a JSON object or a string holding JSON. Any missing "s", "c", "w" or "p",
        // or a point with fewer than two numbers, throws, and the list is then emptied instead of
        // left partly loaded.
        try {
            JsonElement e = n.p.get("value");
            JsonObject o = e.isJsonObject() ? e.getAsJsonObject()
                    : JsonParser.parseString(e.getAsString()).getAsJsonObject();
            n.pad.strokes.clear();
            for (JsonElement se : o.getAsJsonArray("s")) {
                JsonObject so = se.getAsJsonObject();
                Stroke s = new Stroke();
                s.color = argb(so.get("c").getAsString());
                s.width = so.get("w").getAsDouble();
                for (JsonElement pe : so.getAsJsonArray("p")) {
                    JsonArray pa = pe.getAsJsonArray();
                    s.pts.add(new double[]{pa.get(0).getAsDouble(), pa.get(1).getAsDouble()});
                }
                n.pad.strokes.add(s);
            }
        } catch (RuntimeException ignored) {
            n.pad.strokes.clear();
        }
    }

    // ===== Zeichnen =====

    static void paint(GuiGraphicsExtractor g, Font font, Node n, boolean hover) {
        // Draws in order: background panel, finished strokes, the in-progress stroke on top, then
        // the toolbar.
        State st = state(n);
        int ph = padH(n);
        int bg = n.color("bg", 0xFFFBFBF6);
        Draw.panel(g, n.x, n.y, n.w, ph, n.num("radius", 4), bg,
                n.color("border", 0xFF2A3350), 1);
        // Content-to-screen scale, with x and y independent; for example, a node 480 wide with vw
        // 240 gives sx 2.
        double sx = n.w / vw(n), sy = ph / vh(n);
        for (Stroke s : st.strokes) paintStroke(g, n, s, sx, sy);
        if (st.cur != null) paintStroke(g, n, st.cur, sx, sy);
        if (!bar(n)) return; // ohne Leiste fertig
        // The bar row starts 2 px below the drawing area, inside the BAR height that padH
        // reserves.
        int by = n.y + ph + 2;
        String[] pal = palette(n);
        int x = n.x;
        // Swatches are 12 px wide on a 15 px pitch; barClick walks the same pitch, so the two
        // layouts must change together.
        for (int i = 0; i < pal.length; i++) {
            int c = argb(pal[i]);
            Draw.panel(g, x, by, 12, 12, 2, c, i == st.colorIdx ? 0xFFFFFFFF : 0xFF0E121C, i == st.colorIdx ? 2 : 1);
            x += 15;
        }
        x += 4;
        for (int i = 0; i < BRUSH.length; i++) { // Pinsel-Stufen: Punkt wachsender Größe
            // Dot diameters are 4, 7 and 10 for the three steps.
            int d = 4 + i * 3;
            Draw.panel(g, x, by, 12, 12, 2, i == st.brushIdx ? 0xFF2A3350 : 0xFF161C2B, 0xFF0E121C, 1);
            Draw.rrect(g, x + 6 - d / 2, by + 6 - d / 2, d, d, d / 2, 0xFFE8ECF5);
            x += 15;
        }
        // Zurück + Leeren rechtsbündig; entfallen bei zu wenig Platz.
        int bw = font.width("Zur\u00fcck") + 8, cw = font.width("Leeren") + 8;
        int cx = n.x + n.w - cw;
        // x here lies one pitch past the last brush button, so the buttons appear only if Clear's
        // left edge is more than Undo's width plus 2 px beyond it.
        if (cx > x + bw + 2) {
            Draw.panel(g, cx, by, cw, 12, 2, 0xFF161C2B, 0xFF0E121C, 1);
            Draw.text(g, font, Component.literal("Leeren"), cx + 4, by + 2, Draw.TEXT, 1, false);
            int ux = cx - bw - 3;
            Draw.panel(g, ux, by, bw, 12, 2, 0xFF161C2B, 0xFF0E121C, 1);
            Draw.text(g, font, Component.literal("Zur\u00fcck"), ux + 4, by + 2, Draw.TEXT, 1, false);
        }
    }

    /** Chaikin ×2 — der Anzeige-Strich wird weich, die gespeicherten Punkte bleiben exakt. */
    static List<double[]> smooth(Stroke s) {
        // Returns the cache while the point count is unchanged. Each Chaikin pass keeps both
        // endpoints and replaces every segment with its 1/4 and 3/4 points, so n points become 2n:
        // 3 become 6, then 12. Strokes with one or two points skip both passes and are returned as
        // pts itself.
        if (s.sm != null && s.smN == s.pts.size()) return s.sm;
        List<double[]> p = s.pts;
        for (int it = 0; it < 2 && p.size() > 2; it++) {
            List<double[]> q = new ArrayList<>(p.size() * 2);
            q.add(p.get(0));
            for (int i = 0; i + 1 < p.size(); i++) {
                double[] a = p.get(i), b = p.get(i + 1);
                q.add(new double[]{0.75 * a[0] + 0.25 * b[0], 0.75 * a[1] + 0.25 * b[1]});
                q.add(new double[]{0.25 * a[0] + 0.75 * b[0], 0.25 * a[1] + 0.75 * b[1]});
            }
            q.add(p.get(p.size() - 1));
            p = q;
        }
        s.sm = p;
        s.smN = s.pts.size();
        return p;
    }

    private static void dot(GuiGraphicsExtractor g, double x, double y, double w, int color) {
        // Diameter rounded to whole pixels and at least 1, drawn as a rounded square with radius
        // d/2 centered on (x, y).
        int d = Math.max(1, (int) Math.round(w));
        Draw.rrect(g, (int) Math.round(x - d / 2.0), (int) Math.round(y - d / 2.0), d, d, d / 2, color);
    }

    private static void paintStroke(GuiGraphicsExtractor g, Node n, Stroke s, double sx, double sy) {
        double w = Math.max(1, Math.round(s.width * sx)); // Pinselbreite auf Bildschirmmaß skaliert
        List<double[]> p = smooth(s);
        if (p.size() == 1) { // Tupfer
            dot(g, n.x + p.get(0)[0] * sx, n.y + p.get(0)[1] * sy, w, s.color);
            return;
        }
        boolean round = w >= 2.5; // runde Kappen/Gelenke ab großem Pinsel, sonst schnell
        for (int i = 1; i < p.size(); i++) {
            double[] a = p.get(i - 1), b = p.get(i);
            double x1 = n.x + a[0] * sx, y1 = n.y + a[1] * sy, x2 = n.x + b[0] * sx, y2 = n.y + b[1] * sy;
            Canvas.line(g, x1, y1, x2, y2, w, s.color);
            // With w of 5 or more, every joint gets a dot; from 2.5 up to 5, only the last point
            // does.
            if (round && (w >= 5 || i == p.size() - 1)) dot(g, x2, y2, w, s.color);
        }
        // The start cap is added once, after all segments.
        if (round) dot(g, n.x + p.get(0)[0] * sx, n.y + p.get(0)[1] * sy, w, s.color);
    }

    // ===== Eingabe (liefert Ereignisse) =====

    private static final List<String[]> KEINE = List.of();

    /**
     * A press at or below the bottom of the drawing area goes to the toolbar and never starts a
     * stroke. Otherwise a new stroke replaces any unfinished cur and takes the current color and
     * brush (the middle step while brushIdx is -1). Its first point is forced, so a click without
     * a drag still leaves a one-point dot.
     */
    public static List<String[]> down(Node n, Font font, double mx, double my) {
        State st = state(n);
        int ph = padH(n);
        if (my >= n.y + ph) return barClick(n, font, st, mx); // unterhalb der Zeichenfläche: Leiste
        st.cur = new Stroke();
        String[] pal = palette(n);
        st.cur.color = argb(pal[Math.min(st.colorIdx, pal.length - 1)]);
        st.cur.width = BRUSH[st.brushIdx < 0 ? 1 : st.brushIdx];
        add(n, st.cur, mx, my, true);
        return KEINE;
    }

    public static void drag(Node n, double mx, double my) {
        State st = state(n);
        // Ignored when no stroke was started by down.
        if (st.cur != null) add(n, st.cur, mx, my, false);
    }

    /** Strich abgeschlossen — liefert die Slot-Zeilen, bei zu langem Inhalt mehrere. */
    public static List<String[]> up(Node n) {
        State st = state(n);
        if (st.cur == null) return KEINE;
        Stroke s = st.cur;
        // The stroke is committed and cur cleared before encoding, so a second up without a new
        // down returns no events.
        st.strokes.add(s);
        st.cur = null;
        return strichEreignisse(st, s);
    }

    private static void add(Node n, Stroke s, double mx, double my, boolean force) {
        // Maps screen position to content space and clamps it to [0, vw] by [0, vh], so dragging
        // outside pins points to the edge; for example, n.x 100, w 480, vw 240 and mx 340 give x
        // 120.
        double x = clamp((mx - n.x) / n.w * vw(n), 0, vw(n));
        double y = clamp((my - n.y) / padH(n) * vh(n), 0, vh(n));
        if (!force && !s.pts.isEmpty()) {
            // Mindestabstand 0,7 zwischen aufeinanderfolgenden Punkten.
            double[] l = s.pts.get(s.pts.size() - 1);
            if (Math.hypot(x - l[0], y - l[1]) < 0.7) return;
        }
        s.pts.add(new double[]{x, y});
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : Math.min(v, hi);
    }

    /** Leiste: Farbe, Pinselstärke, Leeren, Zurück. */
    private static List<String[]> barClick(Node n, Font font, State st, double mx) {
        // Hit tests follow paint's layout: swatches, a 4 px gap, then brush steps, all on a 15 px
        // pitch with 13 px hit boxes. Choosing a color or brush emits nothing. Clear and Undo
        // change the local list and emit "clear" or "undo" with an empty slot, and Undo emits even
        // when the list is already empty.
        String[] pal = palette(n);
        double x = n.x;
        for (int i = 0; i < pal.length; i++, x += 15) {
            if (mx >= x && mx < x + 13) {
                st.colorIdx = i;
                return KEINE;
            }
        }
        x += 4;
        for (int i = 0; i < BRUSH.length; i++, x += 15) {
            if (mx >= x && mx < x + 13) {
                st.brushIdx = i;
                return KEINE;
            }
        }
        int bw = font.width("Zur\u00fcck") + 8, cw = font.width("Leeren") + 8;
        int cx = n.x + n.w - cw, ux = cx - bw - 3;
        if (cx > x + bw + 2) { // Knöpfe nur vorhanden, wenn paint sie zeichnet
        if (mx >= cx && mx < cx + cw) {
            st.strokes.clear();
            return List.<String[]>of(new String[]{"clear", ""});
        }
        if (mx >= ux && mx < ux + bw) {
            if (!st.strokes.isEmpty()) st.strokes.remove(st.strokes.size() - 1);
            return List.<String[]>of(new String[]{"undo", ""});
        }
        }
        return KEINE;
    }

    /** Fügt einen Strich ohne Maus hinzu; Punkte als "x,y|x,y|…" in Inhaltskoordinaten. */
    public static List<String[]> simulateStroke(Node n, String points) {
        // Uses down's color and brush choice but takes the points as given, with no clamping and
        // no minimum spacing. Entries without exactly one comma are skipped, so "10,10|abc|20,15"
        // yields two points; if none remain, nothing is added and no events are returned.
        State st = state(n);
        Stroke s = new Stroke();
        String[] pal = palette(n);
        s.color = argb(pal[Math.min(st.colorIdx, pal.length - 1)]);
        s.width = BRUSH[st.brushIdx < 0 ? 1 : st.brushIdx];
        for (String pt : points.split("\\|")) {
            String[] xy = pt.split(",");
            if (xy.length == 2) s.pts.add(new double[]{Double.parseDouble(xy[0]), Double.parseDouble(xy[1])});
        }
        if (s.pts.isEmpty()) return KEINE;
        st.strokes.add(s);
        return strichEreignisse(st, s);
    }

    // ===== Transport =====

    /** RDP-Ausdünnung; Endpunkte bleiben. */
    static List<double[]> ausduennen(List<double[]> p, double eps) {
        // Iterative Ramer-Douglas-Peucker with an explicit stack. For each range it finds the
        // interior point farthest from the chord a-b (or from a, if a and b coincide); if that
        // distance is greater than eps, it keeps the point and splits the range in two. Lists
        // shorter than 3 are copied unchanged, and the output keeps the input order and shares its
        // point arrays.
        if (p.size() < 3) return new ArrayList<>(p);
        boolean[] keep = new boolean[p.size()];
        keep[keep.length - 1] = true;
        keep[0] = true;
        ArrayDeque<int[]> todo = new ArrayDeque<>();
        todo.push(new int[]{0, p.size() - 1});
        while (!todo.isEmpty()) {
            int[] r = todo.pop();
            double[] a = p.get(r[0]), b = p.get(r[1]);
            double dx = b[0] - a[0], dy = b[1] - a[1], len = Math.hypot(dx, dy);
            double best = -1;
            int bi = -1;
            for (int i = r[0] + 1; i < r[1]; i++) {
                double[] q = p.get(i);
                double d = len < 1e-9 ? Math.hypot(q[0] - a[0], q[1] - a[1])
                        : Math.abs(dy * q[0] - dx * q[1] + b[0] * a[1] - b[1] * a[0]) / len;
                if (d > best) {
                    best = d;
                    bi = i;
                }
            }
            // A range with no interior point leaves bi at -1 and is dropped, as is a farthest
            // point exactly eps away.
            if (best > eps && bi >= 0) {
                keep[bi] = true;
                todo.push(new int[]{r[0], bi});
                todo.push(new int[]{bi, r[1]});
            }
        }
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) if (keep[i]) out.add(p.get(i));
        return out;
    }

    /** Strich → Slot-Text ("#rrggbb;breite;x,y,…", RDP-ausgedünnt). */
    static String strichText(Stroke s) {
        StringBuilder sb = new StringBuilder();
        // Width and coordinates are rounded to integers after thinning; for example, color
        // 0xFFE03131, width 4 and points (10.2,5.7),(20.6,5.4) give "#e03131;4;10,6,21,5".
        sb.append(String.format("#%06x", s.color & 0xFFFFFF)).append(';').append(Math.round(s.width)).append(';');
        boolean erst = true;
        for (double[] q : ausduennen(s.pts, RDP_EPS)) {
            if (!erst) sb.append(',');
            erst = false;
            sb.append(Math.round(q[0])).append(',').append(Math.round(q[1]));
        }
        return sb.toString();
    }

    /** Ein Strich → 1+ "stroke"-Ereignisse, Kopfteil <seq>.<k>/<n> im Slot. */
    static List<String[]> strichEreignisse(State st, Stroke s) {
        String text = strichText(s);
        int seq = ++st.seq;
        // With seq 12, kopf is 2+2+6+1 = 11, so each chunk holds 429 characters and a
        // 1000-character text splits into 3 parts, "12.1/3:…" through "12.3/3:…". The chunk size
        // never drops below 40.
        int kopf = String.valueOf(seq).length() + 2 + 6 + 1; // Platz für ".<k>/<n>:"
        int stueck = Math.max(40, MAX_VALUE - kopf);
        int teile = Math.max(1, (text.length() + stueck - 1) / stueck);
        List<String[]> out = new ArrayList<>();
        for (int i = 0; i < teile; i++) {
            // Cuts at fixed character offsets, so a coordinate can span two parts; only joining
            // the parts in k order rebuilds the text.
            String chunk = text.substring(i * stueck, Math.min(text.length(), (i + 1) * stueck));
            out.add(new String[]{"stroke", seq + "." + (i + 1) + "/" + teile + ":" + chunk});
        }
        return out;
    }

}
