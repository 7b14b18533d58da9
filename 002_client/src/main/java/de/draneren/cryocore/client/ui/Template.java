package de.draneren.cryocore.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Vorkompilierte Vorlagen: Zeichenketten wie "Empfang: {rx}" werden hier einmal in Teile
 * (Klartext / {Ausdruck}) zerlegt, und {@code render} setzt sie nur noch zusammen.
 * Ohne '{' bleibt ein einziges Klartext-Stück, fast kostenlos.
 */
public final class Template {

    private record Part(String literal, Expr expr, String id, String fmt) {}

    private final List<Part> parts = new ArrayList<>();
    /** true, wenn mindestens ein {...}-Teil drin ist, sonst lohnt Neuberechnen nicht. */
    private final boolean dynamic;

    private Template(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public boolean dynamic() {
        return dynamic;
    }

    /** Zerlegt src in Klartext- und Ausdrucksteile; wirft bei fehlender '}'. */
    public static Template compile(String src) {
        // No brace means a single literal part, and render returns it without building a string.
        if (src.indexOf('{') < 0) {
            Template t = new Template(false);
            t.parts.add(new Part(src, null, null, null));
            return t;
        }
        Template t = new Template(true);
        int i = 0;
        while (i < src.length()) {
            int a = src.indexOf('{', i);
            if (a < 0) {
                t.parts.add(new Part(src.substring(i), null, null, null));
                break;
            }
            if (a > i) t.parts.add(new Part(src.substring(i, a), null, null, null));
            int b = src.indexOf('}', a);
            // Braces do not nest: the first closing brace after an opening one ends the
            // expression.
            if (b < 0) throw new Expr.ParseException("'}' fehlt in \"" + src + "\"");
            String inner = src.substring(a + 1, b);
            // {id.pfad} (nur Bezeichner und Punkte) wird beim Zeichnen zuerst als Text im Scope gesucht;
            // sonst wird der Ausdruck als Zahl ausgewertet.
            // Optional nach | ein Format (|1, |pct, |mmss).
            String fmt = null;
            // The last bar splits off the format, so an expression may itself contain a bar.
            int bar = inner.lastIndexOf('|');
            if (bar >= 0) {
                fmt = inner.substring(bar + 1).trim();
                inner = inner.substring(0, bar);
            }
            // Only plain identifiers and dotted paths get a text lookup; anything else is always
            // evaluated as a number.
            String id = inner.trim().matches("[A-Za-z_][A-Za-z0-9_.]*") ? inner.trim() : null;
            t.parts.add(new Part(null, Expr.compile(inner), id, fmt));
            i = b + 1;
        }
        return t;
    }

    /** Setzt die Vorlage mit den aktuellen Werten aus dem Scope zusammen. */
    public String render(Scope sc) {
        if (!dynamic) return parts.get(0).literal;
        StringBuilder sb = new StringBuilder();
        for (Part p : parts) {
            if (p.literal != null) { sb.append(p.literal); continue; }
            if (p.id != null) {
                String s = sc.text(p.id);
                if (s != null) { sb.append(s); continue; }
            }
            sb.append(format(p.expr.eval(sc::num), p.fmt));
        }
        return sb.toString();
    }

    /**
     * Formatiert einen Wert: "pct" (0.5 wird 50%), "mmss" (Sekunden als m:ss) oder eine Anzahl
     * Nachkommastellen (0 bis 6). Ohne fmt: ganze Zahlen ohne Kommastellen, sonst eine.
     */
    static String format(double v, String fmt) {
        if (fmt == null || fmt.isEmpty()) {
            // Near-integers within 0.0005 print without decimals, so 2.9997 becomes "3" but 2.5
            // becomes "2.5".
            return Math.abs(v - Math.rint(v)) < 0.0005 ? Long.toString(Math.round(v))
                    : String.format(Locale.ROOT, "%.1f", v);
        }
        if (fmt.equals("mmss")) { // Sekunden als m:ss
            // Negative seconds clamp to zero; example: 125 becomes "2:05".
            long s = Math.max(0, Math.round(v));
            return (s / 60) + ":" + String.format(Locale.ROOT, "%02d", s % 60);
        }
        // Example: 0.456 becomes "46%".
        if (fmt.equals("pct")) return Math.round(v * 100) + "%";
        try {
            int d = Integer.parseInt(fmt);
            // Decimal places are clamped to 0..6; Locale.ROOT always gives a dot as separator.
            return String.format(Locale.ROOT, "%." + Math.max(0, Math.min(6, d)) + "f", v);
        } catch (NumberFormatException e) {
            // An unknown format falls back to Java's full double text.
            return Double.toString(v);
        }
    }
}
