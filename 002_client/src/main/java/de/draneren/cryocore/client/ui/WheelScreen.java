/*
 * Shows a radial menu of entries around the screen centre without pausing the game, with an outer
 * ring of sub-entries for the hovered entry, and reports the chosen id path to a callback. Each
 * frame, extractRenderState calls hover, which turns the mouse position into the pair
 * hoverRoot/hoverSub. Drawing, the centre label, right-click and release of the bound key all read
 * that pair. waehle builds the path "root" or "root/sub" from it, closes the screen and only then
 * passes the path to the consumer. The flag fertig stops a second selection from firing after the
 * first.
 */
package de.draneren.cryocore.client.ui;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Das Radialmenü. Dieses Screen pausiert das Spiel nicht. Rechtsklick oder Loslassen der
 * gebundenen Taste wählt das Segment unter dem Mauszeiger; in der Mitte wird abgebrochen.
 * Segmente mit Unterring öffnen beim Überfahren einen äußeren Ring mit Sub-Segmenten.
 */
public final class WheelScreen extends Screen {

    /**
     * Ein Segment: id, Anzeigename, optionales Icon-Item, optionale kurze Beschriftung,
     * Farbe, optionale Sub-Segmente.
     */
    public record Entry(String id, String label, String icon, String text, int color,
            List<Entry> sub) {}

    /**
     * Only returned by wheelId(); drawing and selection never read it.
     */
    private final String wheelId;
    private final String titel;
    private final List<Entry> items;
    /**
     * Key code whose release selects; when null, only right-click can pick an entry.
     */
    private final Integer bindKey;
    /**
     * Receives either a root id or rootId/subId; it is not called when the menu is cancelled or
     * closed without a path.
     */
    private final Consumer<String> auswahl;

    /** Hover-Pfad: root = Index in items, sub = Index im Unterring, jeweils -1 wenn keiner. */
    private int hoverRoot = -1;
    private int hoverSub = -1;
    /**
     * Set by schliessen; once it is true, waehle returns at once, so a click followed by a key
     * release cannot select twice.
     */
    private boolean fertig;

    public WheelScreen(String wheelId, String titel, List<Entry> items, Integer bindKey,
            Consumer<String> auswahl) {
        super(Component.literal(titel));
        this.wheelId = wheelId;
        this.titel = titel;
        this.items = items;
        this.bindKey = bindKey;
        this.auswahl = auswahl;
    }

    public String wheelId() {
        return wheelId;
    }

    @Override
    public boolean isPauseScreen() {
        return false; // das Spiel tickt weiter
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float a) {
        g.fill(0, 0, width, height, 0x66000000); // nur abdunkeln, nicht unscharf
    }

    /**
     * Middle radius of the inner ring, and every zone is a multiple of it. At 480x270 it is 54, so
     * the cancel zone ends at 24.3 and the sub ring takes over past 78.3, centred at 105.3.
     */
    private double radius() {
        return Math.min(width, height) * 0.2;
    }

    /** Winkel des Mauszeigers in Grad (0 = oben, im Uhrzeigersinn, 0..360). */
    private static double angle(double dx, double dy) {
        // Screen y grows downwards, so atan2(dx, -dy) gives 0 for a pointer straight above the
        // centre and 90 for one to the right; negative results are shifted into 0..360.
        double a = Math.toDegrees(Math.atan2(dx, -dy));
        return a < 0 ? a + 360 : a;
    }

    /**
     * Called every frame and again on right-click, so the hover pair always follows the pointer.
     */
    private void hover(double mx, double my) {
        double cx = width / 2.0, cy = height / 2.0;
        double dx = mx - cx, dy = my - cy;
        double d = Math.sqrt(dx * dx + dy * dy);
        double r = radius();
        int n = items.size();
        if (n == 0) return;
        // Unterring offen und Maus außerhalb des inneren Rings: Sub-Segment bestimmen,
        // das Root-Segment bleibt dabei erhalten
        if (hoverRoot >= 0 && !items.get(hoverRoot).sub().isEmpty() && d > r * 1.45) {
            java.util.List<Entry> sub = items.get(hoverRoot).sub();
            // Past 1.45 r the root stays fixed even when the pointer angle now points at a
            // different root, so the pointer can travel outward to the sub ring.
            double base = hoverRoot * 360.0 / n;
            // Sub segments are at most 30 degrees wide within a 150 degree fan: 3 subs get 30
            // degrees each, 10 subs get 15.
            double step = Math.min(30, 150.0 / sub.size());
            // Signed offset from the root's centre angle, folded into -180..180, so a root at 0
            // and a pointer at 350 give -10 rather than 350.
            double rel = (angle(dx, dy) - base + 540) % 360 - 180;
            // Centres the fan on the root. With 4 roots, root 1 (base 90), 3 subs (step 30) and
            // the pointer at 120, rel is 30 and idx is round(1 + 1) = 2; the range check accepts
            // it because 30 <= 47.
            int idx = (int) Math.round(rel / step + (sub.size() - 1) / 2.0);
            hoverSub = (idx >= 0 && idx < sub.size() && Math.abs(rel) <= step * sub.size() / 2 + 2)
                    ? idx : -1;
            return;
        }
        // Inside the ring zone the sub choice is reset before the root is recomputed.
        hoverSub = -1;
        // Within 0.45 r of the centre there is no root, so right-click or key release just closes
        // the menu.
        if (d < r * 0.45) {
            hoverRoot = -1;
            return;
        }
        double step = 360.0 / n;
        // Rounding centres each segment on its angle, and % n folds the last half-segment back to
        // 0. With 4 entries, 350 degrees gives round(3.89) = 4, then 0; 50 degrees gives 1.
        hoverRoot = (int) Math.round(angle(dx, dy) / step) % n;
    }

    /** Öffnungsanimation: 160 ms scale-pop von innen (Ease-out). */
    private final long geoeffnet = System.nanoTime();
    /** Hover-Animationsstand je Segment. */
    private float[] hoverAnim = new float[13];
    private float[] subAnim = new float[13];

    private static int mix(int a, int b, float t) {
        return UiGfx.Mesh.mix(a, b, t);
    }

    /**
     * Draws one frame. All ring geometry goes into one mesh, which is submitted before icons and
     * text so that labels land on top of the sectors.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
        extractBackground(g, mx, my, a);
        hover(mx, my);
        Font font = Minecraft.getInstance().font;
        double cx = width / 2.0, cy = height / 2.0;
        double r = radius(), th = r * 0.62;
        int n = items.size();
        if (n == 0) return;
        // Progress from 0 to 1 over 160 ms with cubic ease-out: at t = 0.5, e is 0.875 and the
        // scale is 0.9775.
        float t = Math.min(1f, (System.nanoTime() - geoeffnet) / 160_000_000f);
        float e = 1 - (1 - t) * (1 - t) * (1 - t);
        float sc = 0.82f + 0.18f * e;      // 160 ms scale-pop von innen
        float al = e;                      // Blenden gleich mit
        // The ring is 0.62 r thick, centred on r, and both edges are scaled by the opening pop.
        float r0 = (float) (r - th / 2) * sc, r1 = (float) (r + th / 2) * sc;
        double step = 360.0 / n, gap = Math.min(2.6, step * 0.12); // schmale Trennstege
        // Hover-Interpolation je Segment (35 % je Frame)
        for (int i = 0; i < n; i++)
            hoverAnim[i] += ((i == hoverRoot ? 1f : 0f) - hoverAnim[i]) * 0.35f;
        // 1 when the hovered root has sub entries; then the outer ring is drawn, matching the
        // fixed-root zone in hover.
        float subOn = hoverRoot >= 0 && !items.get(hoverRoot).sub().isEmpty() ? 1f : 0f;
        UiGfx.Mesh m = UiGfx.mesh(g);
        // disc = Schatten, glow = Randschein, sector = Ring
        m.disc((float) cx, (float) cy, (float) (r1 * 2.6), mix(0, 0x70000000, al), 0);
        m.glow((float) cx, (float) cy, r1 - 2, r1 + 16, mix(0, 0x66000000, al));
        for (int i = 0; i < n; i++) {
            Entry en = items.get(i);
            double ang = i * step;
            // Eased hover weight: starting from 0 it is 0.35 after one frame and 0.5775 after two,
            // so growth, colour lift and the edge highlight fade in.
            double h = hoverAnim[i];
            float grow = 6f * (float) h;
            int base = en.color();
            // The inner edge is the base colour darkened and the outer edge lightened; both
            // brighten as h rises, and mul scales their alpha by the fade-in al.
            int cIn = mul(mix(base, 0xFF000000, 0.42f - 0.12f * (float) h), 0.8f + 0.18f * (float) h, al);
            int cOut = mul(mix(base, 0xFFFFFFFF, 0.10f + 0.18f * (float) h), 0.9f + 0.10f * (float) h, al);
            m.sector((float) cx, (float) cy, r0 - 1.5f * (float) h, r1 + grow,
                    ang - step / 2 + gap, ang + step / 2 - gap, cIn, cOut);
            if (h > 0.02) // feiner heller Rand am gehobenen Segment
                m.sector((float) cx, (float) cy, r1 + grow - 1.6f, r1 + grow, ang - step / 2 + gap,
                        ang + step / 2 - gap, mul(0xFFFFFFFF, 0f, al), mul(0xFFFFFFFF, 0.55f * (float) h, al));
        }
        m.disc((float) cx, (float) cy, r0 - 5, mul(0xFF10131C, 0.92f, al), mul(0xFF1B2030, 0.92f, al));
        // Akzentring um die Mitte in der Farbe des gehoverten Segments
        int accent = hoverRoot >= 0 ? items.get(hoverRoot).color() : 0xFF8899BB;
        m.sector((float) cx, (float) cy, r0 - 5, r0 - 3, 0, 360,
                mul(accent, 0.55f, al), mul(accent, 0.55f, al));
        if (subOn > 0) {
            java.util.List<Entry> sub = items.get(hoverRoot).sub();
            double base = hoverRoot * step;
            double ss = Math.min(30, 150.0 / sub.size());
            // The sub ring spans 1.7 r to 2.2 r, and the segment angles use the same base and
            // offset formula as hover, so the drawn and hit-tested sub segments coincide.
            double rr = r * 1.95 * sc, tt = r * 0.50 * sc;
            m.glow((float) cx, (float) cy, (float) (rr + tt / 2) - 2, (float) (rr + tt / 2) + 12,
                    mix(0, 0x55000000, al));
            for (int j = 0; j < sub.size(); j++) {
                Entry en = sub.get(j);
                double ang = base + (j - (sub.size() - 1) / 2.0) * ss;
                boolean hv = j == hoverSub;
                float grow = hv ? 5f : 0f;
                int cIn = mul(mix(en.color(), 0xFF000000, hv ? 0.28f : 0.42f), hv ? 0.95f : 0.82f, al);
                int cOut = mul(mix(en.color(), 0xFFFFFFFF, hv ? 0.28f : 0.10f), hv ? 1.0f : 0.92f, al);
                m.sector((float) cx, (float) cy, (float) (rr - tt / 2), (float) (rr + tt / 2) + grow,
                        ang - ss / 2 + 0.9, ang + ss / 2 - 0.9, cIn, cOut);
            }
        }
        m.draw(g);
        // Icons der Segmente
        for (int i = 0; i < n; i++) {
            Entry en = items.get(i);
            double ang = i * step;
            float rad = (float) (r * sc) + 3f * hoverAnim[i]; // Icon wandert mit dem Hover mit
            icon(g, font, en, cx + Math.sin(Math.toRadians(ang)) * rad, cy - Math.cos(Math.toRadians(ang)) * rad, i == hoverRoot);
        }
        if (subOn > 0) {
            java.util.List<Entry> sub = items.get(hoverRoot).sub();
            double base = hoverRoot * step;
            double ss = Math.min(30, 150.0 / sub.size());
            double rr = r * 1.95 * sc;
            for (int j = 0; j < sub.size(); j++) {
                double ang = base + (j - (sub.size() - 1) / 2.0) * ss;
                icon(g, font, sub.get(j), cx + Math.sin(Math.toRadians(ang)) * rr,
                        cy - Math.cos(Math.toRadians(ang)) * rr, j == hoverSub);
            }
        }
        // Centre text shows the hovered sub entry, else the hovered root, else the screen title.
        String mid;
        if (hoverSub >= 0) mid = items.get(hoverRoot).sub().get(hoverSub).label();
        else if (hoverRoot >= 0) mid = items.get(hoverRoot).label();
        else mid = titel;
        Component c = Component.literal(mid);
        g.text(font, c, (int) (cx - font.width(c) / 2.0), (int) (cy - font.lineHeight / 2.0), 0xFFFFFFFF, true);
    }

    /**
     * Scales only the alpha byte by a and b, each clamped to 0..1, and keeps RGB: alpha 0xFF with
     * a = 0.55 and b = 1 becomes round(140.25) = 140.
     */
    private static int mul(int c, float a, float b) {
        int al = Math.round(((c >>> 24) & 0xFF) * Math.max(0, Math.min(1, a)) * Math.max(0, Math.min(1, b)));
        return (al << 24) | (c & 0xFFFFFF);
    }

    /**
     * Centres a 16 px item icon or short text on x,y, and when hovered adds the full label 11 px
     * below.
     */
    private void icon(GuiGraphicsExtractor g, Font font, Entry e, double x, double y, boolean hv) {
        if (e.icon() != null && !e.icon().isEmpty()) {
            // Item-Icon
            Icons.item(g, font, e.icon(), 1, (int) Math.round(x - 8), (int) Math.round(y - 8), 16, false);
        } else {
            // ohne Icon: die kurze Beschriftung, sonst die ersten zwei Zeichen des Labels
            String t = e.text() != null && !e.text().isEmpty() ? e.text()
                    : e.label().substring(0, Math.min(2, e.label().length()));
            Component c = Component.literal(t);
            g.text(font, c, (int) Math.round(x - font.width(c) / 2.0), (int) Math.round(y - font.lineHeight / 2.0), 0xFFFFFFFF, true);
        }
        if (hv) {
            Component l = Component.literal(e.label());
            g.text(font, l, (int) Math.round(x - font.width(l) / 2.0), (int) Math.round(y + 11), 0xFFFFFFFF, true);
        }
    }

    private void schliessen() {
        fertig = true;
        Minecraft.getInstance().gui.setScreen(null);
    }

    /**
     * A root with sub entries but no hovered sub yields no path, so the menu closes without
     * calling auswahl; when there is a path, the callback runs after the screen is closed.
     */
    private void waehle() {
        if (fertig) return;
        String pfad = null;
        if (hoverRoot >= 0) {
            Entry e = items.get(hoverRoot);
            if (hoverSub >= 0) pfad = e.id() + "/" + e.sub().get(hoverSub).id();
            else if (e.sub().isEmpty()) pfad = e.id();
        }
        schliessen();
        if (pfad != null) auswahl.accept(pfad);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        if (e.button() == 1) { // Rechtsklick: Segment wählen, Mitte: Abbruch
            // Recomputes hover from the click position rather than relying on the last frame.
            hover(e.x(), e.y());
            if (hoverRoot < 0) schliessen();
            else if (hoverSub < 0 && !items.get(hoverRoot).sub().isEmpty()) return true; // Unterring offen
            else waehle();
            return true;
        }
        return super.mouseClicked(e, dbl);
    }

    @Override
    public boolean keyReleased(KeyEvent e) {
        // gebundene Taste loslassen = wählen (markiert wird per Mauszeiger)
        if (bindKey != null && (e.keycode() == bindKey || keyMatchesScan(e))) {
            if (hoverRoot >= 0 && hoverSub < 0 && !items.get(hoverRoot).sub().isEmpty())
                return true; // Segment mit Unterring, aber kein Sub-Segment gewählt: offen lassen
            if (hoverRoot < 0) schliessen();
            else waehle();
            return true;
        }
        return super.keyReleased(e);
    }

    /** Prüft die gebundene Buchstaben- oder Zifferntaste gegen ihren HID-Tastencode. */
    private boolean keyMatchesScan(KeyEvent e) {
        // Uses USB HID keyboard usage IDs: 'a'..'z' map to 4..29, '1'..'9' to 30..38 and '0' to
        // 39, so 'c' is 4 + 2 = 6; any other bound key matches only by key code.
        int k = bindKey;
        if (k >= 'a' && k <= 'z') return e.key() == 4 + (k - 'a');
        if (k >= '1' && k <= '9') return e.key() == 30 + (k - '1');
        if (k == '0') return e.key() == 39;
        return false;
    }
}
