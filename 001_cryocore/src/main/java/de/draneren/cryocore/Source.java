package de.draneren.cryocore;

import java.util.ArrayDeque;
import java.util.Set;

/**
 * Quelltext vor Rhino: {@code const} wird zu {@code let}. Rhinos const gilt für die ganze
 * Funktion statt für den Block: {@code for (const x of ...)} ist ein Syntaxfehler, zwei const
 * gleichen Namens in getrennten Blöcken gelten als Neudeklaration, und ein const im
 * Schleifenrumpf behält den Wert des ersten Durchlaufs. let verhält sich wie ES6-const ohne die
 * Schreibsperre. Zeichenketten, Vorlagen, reguläre Ausdrücke und Kommentare bleiben unberührt.
 */
final class Source {
    private Source() {}

    /** Nach diesen Zeichen beginnt mit '/' ein regulärer Ausdruck, keine Division. */
    private static final String VOR_REGEX = "(,=:[!&|?{};+-*%<>~^";
    private static final Set<String> WORT_REGEX = Set.of("return", "typeof", "case", "do", "else",
        "in", "of", "new", "delete", "void", "throw", "instanceof", "yield");

    /**
     * The output always has the input's length and line breaks, because each replaced "const"
     * becomes exactly five characters, so positions in Rhino's messages still point into the file.
     */
    static String fix(String src) {
        // Without the substring nothing can change, so the same string is returned; null passes
        // through.
        if (src == null || !src.contains("const")) return src;
        StringBuilder out = new StringBuilder(src.length());
        // Brace depth at each open ${ of a template literal; its matching } resumes the template.
        ArrayDeque<Integer> vorlagen = new ArrayDeque<>();
        // tiefe counts { minus } in code only; braces inside strings, regexes and template text
        // never reach it.
        int n = src.length(), tiefe = 0;
        char vor = 0;       // letztes bedeutsames Zeichen im Code
        String wort = null; // letztes Wort, falls das letzte Token eines war
        for (int i = 0; i < n; ) {
            char c = src.charAt(i), d = i + 1 < n ? src.charAt(i + 1) : 0;
            int j;
            if (c == '/' && d == '/') j = bis(src, i + 2, "\n");
            else if (c == '/' && d == '*') j = bis(src, i + 2, "*/");
            else if (c == '"' || c == '\'') { j = literal(src, i + 1, c); vor = c; wort = null; }
            else if (c == '`' || c == '}' && !vorlagen.isEmpty() && vorlagen.peek() == tiefe) {
                // && binds tighter than ||: a backtick always opens a template, but a } resumes
                // one only at the depth saved for the innermost open ${.
                if (c == '}') vorlagen.pop();
                j = vorlage(src, i + 1);
                // j - 1 is the closing backtick or the { of a ${. After a backtick a / divides;
                // after { it starts a regex.
                vor = src.charAt(j - 1);
                wort = null;
                if (vor == '{') vorlagen.push(tiefe); // stopped at ${
            } else if (c == '/' && (vor == 0 || VOR_REGEX.indexOf(vor) >= 0 || wort != null && WORT_REGEX.contains(wort))) {
                // A / starts a regex only at the very start, after an operator or opening bracket,
                // or after a keyword in WORT_REGEX. After ), ], a name or a number it divides, as
                // in "werte[1] / 4".
                j = regex(src, i + 1);
                vor = '/';
                wort = null;
            } else if (Character.isJavaIdentifierPart(c)) {
                // Digits count as identifier parts, so a number is also read as a word and a /
                // after it divides.
                j = i + 1;
                while (j < n && Character.isJavaIdentifierPart(src.charAt(j))) j++;
                wort = src.substring(i, j);
                // "x.const" and "{const: 1}" are property names, not the keyword. "let  " keeps the
                // five columns of "const" and a gap before a following [ or {.
                if (wort.equals("const") && vor != '.' && naechstes(src, j) != ':') {
                    // The whole word is compared, so names such as "constant" are never touched.
                    out.append("let  ");
                    wort = "let";
                    // The token then counts as the word "let", so a following / divides.
                    vor = 't';
                    i = j;
                    continue;
                }
                vor = src.charAt(j - 1);
            } else {
                j = i + 1;
                if (c == '{') tiefe++;
                else if (c == '}') tiefe--;
                // Whitespace keeps the previous token, so "return   /x/" is still a regex.
                if (!Character.isWhitespace(c)) { vor = c; wort = null; }
            }
            // The helpers can return one past the end when a backslash is the last character;
            // clamp before copying.
            j = Math.min(j, n);
            out.append(src, i, j);
            i = j;
        }
        return out.toString();
    }

    /** Index hinter {@code ende} ab {@code i}, sonst das Textende. */
    private static int bis(String s, int i, String ende) {
        int k = s.indexOf(ende, i);
        return k < 0 ? s.length() : k + ende.length();
    }

    /** Zeichenkette bis zum Anführungszeichen q; ein Zeilenende beendet sie ebenfalls. */
    private static int literal(String s, int i, char q) {
        // A backslash skips the next character, so an escaped quote does not end the string. A
        // newline ends it without being consumed, so a stray quote cannot swallow the rest of the
        // file.
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') i++;
            else if (c == q) return i + 1;
            else if (c == '\n') return i;
        }
        return i;
    }

    /** Vorlagentext bis zum schließenden ` (Index dahinter) oder bis hinter ein ${. */
    private static int vorlage(String s, int i) {
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') i++;
            else if (c == '`') return i + 1;
            else if (c == '$' && i + 1 < s.length() && s.charAt(i + 1) == '{') return i + 2;
        }
        // A trailing backslash can push i past the end.
        return Math.min(i, s.length());
    }

    /** Regulärer Ausdruck bis zum schließenden '/', das in [...] nicht zählt. */
    private static int regex(String s, int i) {
        // Inside [...] a / is an ordinary character: /[/]/ closes only at the third slash.
        boolean klasse = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') i++;
            else if (c == '\n') return i;
            else if (c == '[') klasse = true;
            else if (c == ']') klasse = false;
            else if (c == '/' && !klasse) return i + 1;
        }
        return i;
    }

    /** Nächstes Zeichen, das kein Leerraum ist (0 am Ende). */
    private static char naechstes(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        // Returns 0 when only whitespace follows, so a "const" at the very end is still replaced.
        return i < s.length() ? s.charAt(i) : 0;
    }
}
