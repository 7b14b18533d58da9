package de.draneren.cryocore.client.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Farb-Presets. Ein Knoten trägt seinen Stil als "theme":"name" oder als Objekt
 * ("theme": {"base": …, einzelne Farben …}); solange sein Teilbaum gezeichnet wird, gelten diese
 * Palette und Geometrie. Ohne "theme" bleibt der bisherige Stil. Farben als 0xAARRGGBB.
 */
public final class Theme {

    /** Ein Preset: Grundfarben plus Rundungen und Tafel-Deko. */
    private record Preset(
            int text, int muted, int panel, int edge, int btn,
            int accent, int track, int disabled,
            int radius, int btnRadius,
            // Tafel-Deko: Akzentstreifen oben / innerer Rahmen
            boolean stripe, boolean frame) {}

    /**
     * Insertion order is kept; names are matched after lower-casing.
     */
    static final Map<String, Preset> PRESETS = new LinkedHashMap<>();
    // aktuelle Geometrie aus dem jeweiligen "theme"-Knoten, gelesen vom Painter.
    public static int panelRadius, btnRadius;
    /** Akzentstreifen oben an jeder Tafel und innerer Rahmen. */
    public static boolean stripe, frame;

    static {
        PRESETS.put("dunkel", new Preset(
                0xFFE8ECF4, 0xFF9AA6C0, 0xF0161B29, 0xFF2E3850, 0xFF2A3350,
                0xFF3B7DFF, 0xFF0E121C, 0xFF5A6478, 4, 3, false, false));
        PRESETS.put("cockpit", new Preset(
                0xFFFFC040, 0xFFB08A30, 0xF00A0A08, 0xFF6B5512, 0xFF2A2410,
                0xFFFFB000, 0xFF050504, 0xFF6A5A30, 0, 0, true, false));
        PRESETS.put("werkstatt", new Preset(
                0xFFEDEDED, 0xFFA8A8A8, 0xF02B2B2B, 0xFF6B6B6B, 0xFF3A3A3A,
                0xFFFF8A1F, 0xFF161616, 0xFF666666, 1, 1, false, true));
        PRESETS.put("flughafen", new Preset(
                0xFFFFFFFF, 0xFFB5C6E6, 0xF0102A54, 0xFFFFD21F, 0xFF1D3F7A,
                0xFFFFD21F, 0xFF081832, 0xFF6F82A8, 2, 2, true, false));
        PRESETS.put("terminal", new Preset(
                0xFF4DFF6A, 0xFF2FAF47, 0xF0020A02, 0xFF1E7A2E, 0xFF0A2A10,
                0xFF2BE04C, 0xFF010601, 0xFF1F5A2A, 0, 0, false, true));
        PRESETS.put("hell", new Preset(
                0xFF1A2030, 0xFF5A6478, 0xF2F2F4F8, 0xFFB8C0D0, 0xFFDCE2EE,
                0xFF2F6BFF, 0xFFC8D0E0, 0xFF9AA2B4,
                4, 3, false, false));
        PRESETS.put("glas", new Preset(
                0xFFFFFFFF, 0xFFC8D4E8, 0x90101828, 0x60FFFFFF, 0x60203050,
                0xFF4DA3FF, 0x50000000, 0xFF7A869C,
                6, 5, false, false));
        PRESETS.put("holz", new Preset(
                0xFFF0E2C8, 0xFFBFA980, 0xF02A1E14, 0xFF7A5A34, 0xFF4A3622,
                0xFFC8872E, 0xFF140E08, 0xFF7A6A52, 2, 2, false, true));
        PRESETS.put("neon", new Preset(
                0xFFEAFBFF, 0xFF8AB4C8, 0xF0080810, 0xFFB000FF, 0xFF1A1030,
                0xFF00E5FF, 0xFF04040A, 0xFF4A4A66, 3, 3, true, false));
        // Startwerte ohne Theme
        panelRadius = 4; btnRadius = 3;
    }

    private Theme() {}

    /** Zustand vor dem Umschalten, damit pop ihn wiederherstellen kann. */
    record State(int[] c, int pr, int br, boolean stripe, boolean frame) {}

    private static State save() {
        // Hover and down shades are saved too, since push recomputes them and pop must restore
        // them exactly.
        return new State(new int[]{Draw.TEXT, Draw.MUTED, Draw.PANEL, Draw.PANEL_EDGE, Draw.BTN, Draw.BTN_HOVER,
                Draw.BTN_DOWN, Draw.ACCENT, Draw.ACCENT_HOVER, Draw.ACCENT_DOWN, Draw.TRACK, Draw.DISABLED},
                panelRadius, btnRadius, stripe, frame);
    }

    /**
     * Schaltet auf den "theme"-Stil des Knotens um (Preset plus evtl. einzelne Overrides) und
     * liefert den vorherigen Zustand. {@code null}, wenn der Knoten gar kein "theme" hat.
     */
    static State push(Node root) {
        JsonElement t = root.has("theme") ? root.p.get("theme") : null;
        // Null means nothing was switched, and pop ignores it.
        if (t == null) return null;
        State vorher = save();
        String base = "dunkel";
        JsonObject o = null;
        if (t.isJsonPrimitive()) base = t.getAsString();
        else if (t.isJsonObject()) {
            o = t.getAsJsonObject();
            if (o.has("base") && o.get("base").isJsonPrimitive()) base = o.get("base").getAsString();
        }
        // An unknown preset name falls back to "dunkel".
        Preset p = PRESETS.getOrDefault(base.toLowerCase(), PRESETS.get("dunkel"));
        // Palette aus dem Preset, einzeln überschreibbar
        int text = col(o, "text", p.text), muted = col(o, "muted", p.muted);
        int panel = col(o, "panel", p.panel), edge = col(o, "edge", p.edge), btn = col(o, "btn", p.btn);
        int accent = col(o, "accent", p.accent), track = col(o, "track", p.track), dis = col(o, "disabled", p.disabled);
        Draw.TEXT = text;       Draw.MUTED = muted;
        Draw.PANEL = panel;     Draw.PANEL_EDGE = edge;
        Draw.BTN = btn;
        // Hover and down colours always follow from the final base colours, so they cannot be
        // overridden separately.
        Draw.BTN_HOVER = shade(btn, 1.35); Draw.BTN_DOWN = shade(btn, 0.80);
        Draw.ACCENT = accent;
        Draw.ACCENT_HOVER = shade(accent, 1.22); Draw.ACCENT_DOWN = shade(accent, 0.82);
        Draw.TRACK = track;     Draw.DISABLED = dis;
        panelRadius = num(o, "radius", p.radius);
        // A general "radius" override also sets the button radius unless "btnRadius" is given.
        btnRadius = num(o, "btnRadius", o != null && o.has("radius") ? num(o, "radius", p.radius) : p.btnRadius);
        stripe = flag(o, "stripe", p.stripe);
        frame = flag(o, "frame", p.frame);
        return vorher;
    }

    static void pop(State s) {
        if (s == null) return;
        int[] c = s.c();
        Draw.TEXT = c[0]; Draw.MUTED = c[1]; Draw.PANEL = c[2]; Draw.PANEL_EDGE = c[3]; Draw.BTN = c[4];
        Draw.BTN_HOVER = c[5]; Draw.BTN_DOWN = c[6]; Draw.ACCENT = c[7]; Draw.ACCENT_HOVER = c[8];
        Draw.ACCENT_DOWN = c[9]; Draw.TRACK = c[10]; Draw.DISABLED = c[11];
        panelRadius = s.pr(); btnRadius = s.br(); stripe = s.stripe(); frame = s.frame();
    }

    private static int col(JsonObject o, String k, int def) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? Node.parseColor(o.get(k).getAsString(), def) : def;
    }

    private static int num(JsonObject o, String k, int def) {
        // Fractional values are rounded; an entry that is not a number falls back to the default.
        try { return o != null && o.has(k) ? (int) Math.round(o.get(k).getAsDouble()) : def; }
        catch (RuntimeException e) { return def; } // nicht lesbarer Eintrag: Default
    }

    private static boolean flag(JsonObject o, String k, boolean def) {
        try { return o != null && o.has(k) ? o.get(k).getAsBoolean() : def; }
        catch (RuntimeException e) { return def; } // nicht lesbarer Eintrag: Default
    }

    /** Helligkeit einer ARGB-Farbe (0..1, Luma-Gewichte). */
    private static double lum(int c) {
        return (0.299 * ((c >> 16) & 0xFF) + 0.587 * ((c >> 8) & 0xFF) + 0.114 * (c & 0xFF)) / 255.0;
    }

    /** Textfarbe auf Akzent-Tafeln: dunkel bei hellem Akzent, sonst Draw.TEXT. */
    static int onAccent() {
        // Example: a pure white accent has luma 1.0, above 0.55, so text turns dark.
        return lum(Draw.ACCENT) > 0.55 ? 0xFF10141C : Draw.TEXT;
    }

    /** Textschatten nur bei hellem Text. */
    static boolean shadow() {
        return lum(Draw.TEXT) > 0.5;
    }

    /** Skaliert die RGB-Kanäle von c um f (Alpha bleibt), gekappt auf 255. */
    static int shade(int c, double f) {
        int a = c >>> 24;
        int r = Math.min(255, (int) (((c >> 16) & 0xFF) * f));
        int g = Math.min(255, (int) (((c >> 8) & 0xFF) * f));
        int b = Math.min(255, (int) ((c & 0xFF) * f));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
