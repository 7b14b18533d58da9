/*
 * Represents one parsed UI element, its layout results and its runtime state. parse() builds the
 * tree recursively, rewrites row/col to box and tabs/choice through Desugar, turns unknown types
 * into space and seeds value, on, items and the input buffer from "value". Attributes stay as the
 * raw JsonObject, and the typed accessors convert on each read, falling back to their defaults.
 * resolve() re-renders templates and show/bind expressions against a Scope and reports when Layout
 * must run again. Layout then writes pw/ph and x/y/w/h, and the static scope serves eval() and
 * rows().
 */
package de.draneren.cryocore.client.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.draneren.cryocore.client.CryoClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Geparster Dokumentenknoten. Typfelder sind rohe JSON-Werte — getypt wird
 * beim Zugriff, damit fehlerhafte Felder nur den Knoten degradieren.
 */
public final class Node {

    /** Eine Auswahlzeile (list/select). {@code lower} vorberechnet für Filter. */
    public record Item(String id, String text, String sub, String lower, String icon) {
    }

    /**
     * Types accepted after parsing; any other type name becomes space.
     */
    public static final Set<String> KNOWN = Set.of(
            "box", "text", "button", "toggle", "slider", "bar", "dial", "divider", "space",
            "canvas", "group", "rect", "line", "circle", "arc", "poly", "polyline", "ticks",
            "scroll", "list", "input", "select", "tabs", "choice", "item", "img", "drawpad");

    /**
     * Type names already logged, so each unknown type is warned about only once while the class
     * stays loaded.
     */
    private static final Set<String> WARNED = new HashSet<>();
    /** Cache kompilierter Ausdrücke für bool/f/colorOf. */
    private static final Map<String, Expr> EXPRS = new ConcurrentHashMap<>();

    /** Globaler Variablen-Lookup für Ausdrücke und Filter; Standard liefert 0 bzw. null. */
    public static Scope scope = new Scope() {
        @Override
        public double num(String n) { return 0.0; }

        @Override
        public String text(String n) { return null; }
    };

    /**
     * The normalized type name: row/col become box and unknown names become space.
     */
    public final String type;
    /**
     * Raw attributes; parse() writes "dir" into this object for row/col.
     */
    public final JsonObject p;
    public final List<Node> kids = new ArrayList<>();
    public final String id;

    // Layout-Resultate. x/y/w/h sind die Slot-Boxen.
    public int x, y, w, h;
    /**
     * Written by Layout.measure and already include explicit w/h and minW/minH.
     */
    public int pw, ph;          // gemessene Präferenz
    public List<String> lines;  // Textzeilen nach Umbruch
    public Drawpad.State pad;   // drawpad-Zustand

    // Reaktive Runtime-Werte
    public double value;        // numerischer Wert
    /**
     * Boolean reading of "value"; for toggles, value mirrors it as 1 or 0.
     */
    public boolean on;
    /**
     * Literal "text" or the rendered template; it holds a warning message when compilation failed.
     */
    public String text = "";    // reaktiv {var}-aufgelöst
    private Template tpl;
    private Expr showExpr;      // show:"<expr>" — truthy ⇒ sichtbar
    private Expr bindExpr;      // bind:"<expr>" ⇒ Anzeigewert
    public boolean visible = true;
    /**
     * shown holds the last bind result and is returned by display().
     */
    public double shown, anim;
    public boolean animInit;

    // scroll
    public double scrollY;
    /**
     * Full unclipped child height, set by measure for scroll nodes.
     */
    public int contentH;

    // list/select
    public List<Item> items = List.of();
    /**
     * Id of the selected item; select falls back to its first option, and list stays "".
     */
    public String selId = "";

    // input
    public final StringBuilder buf = new StringBuilder();
    public int cursor;
    public int anchor;          // Selektionsanker (== cursor ⇒ keine Selektion)
    public int textScroll;      // horizontaler Scrollversatz
    public boolean dirtyText;   // Text kam von außen — vor nächstem Render anwenden

    /**
     * rowCache is the last rows() result and filterCache the normalized filter it was built for;
     * both are null before the first call.
     */
    private String filterCache;
    private List<Item> rowCache;

    /** Konstruktion aus JSON. Unbekannte Typen werden zu {@code space} (Vorwärtskompatibilität). */
    public static Node parse(JsonElement e) {
        // A null or non-object entry becomes an empty space node, so one bad child does not break
        // its parent.
        if (e == null || !e.isJsonObject()) return new Node("space", new JsonObject());
        JsonObject o = e.getAsJsonObject();
        // A missing type means box.
        String t = o.has("type") ? o.get("type").getAsString() : "box";
        // row/col sind Sugar für box mit fixiertem Layoutattribut
        if (t.equals("row") || t.equals("col")) {
            // The direction is stored on the JSON object itself, where Layout.row() later reads
            // it.
            o.addProperty("dir", t);
            t = "box";
        }
        // tabs/choice werden in gewöhnliche Knotenbäume umgeschrieben
        if (t.equals("tabs")) return parse(Desugar.tabs(o));
        if (t.equals("choice")) return parse(Desugar.choice(o));
        if (!KNOWN.contains(t)) {
            // WARNED.add returns false for repeats, which suppresses further warnings for the same
            // type.
            if (WARNED.add(t)) CryoClient.LOG.warn("CryoCore: unbekanntes Element '{}' übersprungen (Client zu alt?)", t);
            t = "space";
        }
        Node n = new Node(t, o);
        if (o.has("children") && o.get("children").isJsonArray()) {
            for (JsonElement c : o.getAsJsonArray("children")) {
                // JSON null children are skipped; other non-object entries become space through
                // parse.
                if (!c.isJsonNull()) n.kids.add(parse(c));
            }
        }
        // reaktive Felder initialisieren
        n.value = n.dbl("value", 0.0);
        n.on = n.bool("value", false);
        if (t.equals("toggle")) n.value = n.on ? 1.0 : 0.0;
        if (t.equals("list") || t.equals("select")) {
            // list reads "items" and select reads "options".
            n.items = items(o.get(t.equals("select") ? "options" : "items"));
            n.selId = n.str("value", "");
            if (t.equals("select") && n.selId.isEmpty() && !n.items.isEmpty()) {
                n.selId = n.items.get(0).id();
            }
        }
        if (t.equals("input")) {
            n.buf.append(n.str("value", ""));
            // Cursor and anchor both sit at the end, so the caret follows the preset text and
            // nothing is selected.
            n.cursor = n.anchor = n.buf.length();
        }
        return n;
    }

    /** Reaktive Variablen auflösen; true ⇒ Layout neu rechnen (Text/Sichtbarkeit). */
    public boolean resolve(Scope sc) {
        boolean relayout = false;
        if (tpl != null) {
            String t = tpl.render(sc);
            // Only a changed string requests relayout.
            if (!t.equals(text)) { text = t; relayout = true; }
        }
        if (showExpr != null) {
            boolean v = showExpr.truthy(sc::num);
            if (v != visible) { visible = v; relayout = true; }
        }
        // bind updates the displayed value without requesting relayout.
        if (bindExpr != null) shown = bindExpr.eval(sc::num);
        for (Node k : kids) relayout |= k.resolve(sc);
        return relayout;
    }

    /** Anzeigewert eines bind:-Knotens, sonst {@code value}. */
    public double display() {
        return bindExpr != null ? shown : value;
    }

    private Node(String type, JsonObject p) {
        this.type = type;
        this.p = p;
        this.id = str("id", "");
        this.text = str("text", "");
        // Text-Template und show/bind kompilieren; fehlerhafte Ausdrücke degradieren
        // nur den Knoten (Panels bleiben nutzbar).
        try {
            // A template is compiled only when text contains '{'.
            if (text.indexOf('{') >= 0) tpl = Template.compile(text);
            // Only a string "show" becomes an expression; booleans and numbers are read once
            // through bool(), e.g. "show": 0 hides the node permanently.
            if (has("show") && p.get("show").isJsonPrimitive() && p.get("show").getAsJsonPrimitive().isString()) {
                showExpr = Expr.compile(str("show", "1"));
            } else {
                visible = bool("show", true); // nicht-String-Werte direkt als Wahrheitswert
            }
            if (has("bind")) bindExpr = Expr.compile(str("bind", "0"));
        } catch (RuntimeException ex) {
            tpl = null;
            text = "⚠ " + ex.getMessage();
        }
    }

    // ---- untypisierte Feld-Zugriffe ------------------------------------

    public boolean has(String k) {
        // An explicit JSON null counts as absent, so defaults apply.
        return p.has(k) && !p.get(k).isJsonNull();
    }

    public String str(String k, String def) {
        if (!has(k)) return def;
        JsonElement e = p.get(k);
        // Arrays and objects give the default; numbers and booleans come back in their string
        // form.
        return e.isJsonPrimitive() ? e.getAsString() : def;
    }

    public int num(String k, int def) {
        if (!has(k)) return def;
        try {
            // Rounds to nearest with halves up, e.g. 2.5 gives 3 and −2.5 gives −2; numeric
            // strings parse, and anything unparsable gives def.
            return (int) Math.round(p.get(k).getAsDouble());
        } catch (Exception ignored) {
            return def;
        }
    }

    public double dbl(String k, double def) {
        if (!has(k)) return def;
        try {
            return p.get(k).getAsDouble();
        } catch (Exception ignored) {
            return def;
        }
    }

    /**
     * Checks booleans first, then numbers (non-zero is true), then the literal words true/false.
     * Any other string is evaluated as an expression against the global scope, with def as the
     * fallback result.
     */
    public boolean bool(String k, boolean def) {
        if (!has(k)) return def;
        JsonElement e = p.get(k);
        if (!e.isJsonPrimitive()) return def;
        JsonPrimitive pr = e.getAsJsonPrimitive();
        if (pr.isBoolean()) return pr.getAsBoolean();
        if (pr.isNumber()) return pr.getAsDouble() != 0;
        String s = pr.getAsString().trim();
        if (s.equals("true")) return true;
        if (s.equals("false")) return false;
        return eval(s, def ? 1.0 : 0) != 0;
    }

    /** Zahlenwert, Boolean (0/1) oder Ausdruck über Variablen. */
    public double f(String k, double def) {
        if (!has(k)) return def;
        JsonElement e = p.get(k);
        if (!e.isJsonPrimitive()) return def;
        JsonPrimitive pr = e.getAsJsonPrimitive();
        if (pr.isNumber()) return pr.getAsDouble();
        if (pr.isBoolean()) return pr.getAsBoolean() ? 1 : 0;
        return eval(pr.getAsString(), def);
    }

    /** Ausdruck kompiliert gecacht gegen den globalen {@code scope} auswerten; bei Fehler def. */
    static double eval(String src, double def) {
        try {
            // computeIfAbsent records nothing when compile throws, so a bad source is recompiled
            // on each call. Evaluation uses the scope current at call time, so the same source can
            // yield different values.
            return EXPRS.computeIfAbsent(src, Expr::compile).eval(scope::num);
        } catch (RuntimeException ex) {
            return def;
        }
    }

    /** #RRGGBB / #RGB / #RRGGBBAA oder Ternärausdruck → ARGB; bei abweichendem Format def. */
    public int color(String k, int def) {
        return has(k) ? colorOf(str(k, ""), def) : def;
    }

    /** Farbliteral oder Ternärausdruck {@code "?cond?#aa0000:#00aa00"}. */
    static int colorOf(String s, int def) {
        // In "?cond?a:b", cond runs from index 1 to the second '?', a runs to the first ':' after
        // it, and b is the rest. Both branches recurse, but only b can contain a further ternary,
        // because a ends at the first ':'.
        s = s.trim();
        if (!s.startsWith("?")) return parseColor(s, def);
        int q = s.indexOf('?', 1);
        int c = q < 0 ? -1 : s.indexOf(':', q);
        if (q < 0 || c < 0) return def;
        return eval(s.substring(1, q), 0) != 0 ? colorOf(s.substring(q + 1, c), def) : colorOf(s.substring(c + 1), def);
    }

    public static int parseColor(String s, int def) {
        if (s == null) return def;
        s = s.trim();
        if (s.startsWith("#")) s = s.substring(1);
        try {
            // Six digits get full alpha, e.g. "#336699" gives 0xff336699.
            if (s.length() == 6) return 0xff000000 | (int) Long.parseLong(s, 16);
            if (s.length() == 8) {
                long v = Long.parseLong(s, 16);
                // The low alpha byte moves to the top, e.g. "11223344" gives 0x44112233.
                return (int) ((v & 0xff) << 24 | (v >> 8)); // RRGGBBAA → ARGB
            }
            if (s.length() == 3) {
                // Each digit times 17 doubles it, e.g. "#abc" gives 0xffaabbcc.
                int r = Integer.parseInt(s.substring(0, 1), 16) * 17;
                int g = Integer.parseInt(s.substring(1, 2), 16) * 17;
                int b = Integer.parseInt(s.substring(2, 3), 16) * 17;
                return 0xff000000 | (r << 16) | (g << 8) | b;
            }
        } catch (NumberFormatException ignored) {
        }
        // Other lengths or invalid hex give def.
        return def;
    }

    /** Padding als [top,right,bottom,left]; Zahl, [n], [y,x] oder [t,r,b,l]. */
    public int[] pad() {
        return sides("pad");
    }

    /** Wie {@link #pad}, aber für einen beliebigen Seiten-Key. */
    public int[] sides(String k) {
        // Order is [top,right,bottom,left]; a two-element array is [vertical, horizontal], e.g.
        // [4,8] gives 4,8,4,8, and other array sizes leave all four sides at 0.
        int[] r = new int[4];
        if (!has(k)) return r;
        JsonElement e = p.get(k);
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            if (a.size() == 2) {
                r[0] = r[2] = a.get(0).getAsInt();
                r[1] = r[3] = a.get(1).getAsInt();
            } else if (a.size() == 4) {
                for (int i = 0; i < 4; i++) r[i] = a.get(i).getAsInt();
            } else if (a.size() == 1) {
                r[0] = r[1] = r[2] = r[3] = a.get(0).getAsInt();
            }
        } else {
            r[0] = r[1] = r[2] = r[3] = e.getAsInt();
        }
        return r;
    }

    /** Nimmt dieser Knoten Eingaben an (nur bedienbare Typen, sofern nicht disabled)? */
    public boolean interactive() {
        return switch (type) {
            // "disabled" goes through bool(), so it can also be an expression.
            case "button", "toggle", "slider", "input", "list", "select", "drawpad" -> !bool("disabled", false);
            default -> false;
        };
    }

    // ---- Items ----------------------------------------------------------

    /** Items parsen; fehlende IDs fallen auf den Text zurück, andere Elemente als Objekte und Primitive werden übersprungen. */
    static List<Item> items(JsonElement e) {
        // sub and icon default to ""; primitive entries use their value as both id and text, and
        // lower is computed once here for rows().
        List<Item> out = new ArrayList<>();
        if (e == null || !e.isJsonArray()) return out;
        for (JsonElement it : e.getAsJsonArray()) {
            String text, id;
            String sub = "";
            String icon = "";
            if (it.isJsonObject()) {
                JsonObject o = it.getAsJsonObject();
                text = o.has("text") ? o.get("text").getAsString() : (o.has("id") ? o.get("id").getAsString() : "");
                id = o.has("id") ? o.get("id").getAsString() : text;
                if (o.has("sub")) sub = o.get("sub").getAsString();
                if (o.has("icon")) icon = o.get("icon").getAsString();
            } else if (it.isJsonPrimitive()) {
                text = id = it.getAsString();
            } else continue;
            out.add(new Item(id, text, sub, text.toLowerCase(), icon));
        }
        return out;
    }

    /** Case-insensitive Substring-Filter; {@code filterBy} liest den Filter aus {@code ui.<name>}, sonst {@code filter}. Ergebnis wird je Filterwert gecacht. */
    public List<Item> rows() {
        // The filter is lowercased and trimmed, and null, as from the default scope, counts as
        // empty. Filtering reruns only when this normalized value changes, and an empty filter
        // returns items itself.
        String f = has("filterBy") ? scope.text("ui." + str("filterBy", "")) : str("filter", "");
        f = f == null ? "" : f.toLowerCase().trim();
        if (rowCache != null && f.equals(filterCache)) return rowCache;
        if (f.isEmpty()) {
            rowCache = items;
        } else {
            List<Item> r = new ArrayList<>();
            for (Item i : items) if (i.lower().contains(f)) r.add(i);
            rowCache = r;
        }
        filterCache = f;
        return rowCache;
    }

    public Item selectedItem() {
        // Linear search by id; null when selId matches no item, e.g. an unselected list.
        for (Item i : items) if (i.id().equals(selId)) return i;
        return null;
    }

    public boolean contains(double mx, double my) {
        // Half-open on the right and bottom, e.g. x 10 and w 20 accept 10 ≤ mx < 30.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
