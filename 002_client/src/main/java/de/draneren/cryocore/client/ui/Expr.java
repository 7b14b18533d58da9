/*
 * Compiles a string into a tree of Expr nodes by recursive descent, then evaluates that tree as
 * often as needed against a variable lookup supplied by the caller. Parser moves a single cursor i
 * through the string, with one method per precedence level from or down to atom, plus func for
 * calls; each binary level loops, which makes its operators left-associative. Every node is an
 * anonymous subclass that captures its operands, so evaluation never reparses. names() runs the
 * same parser with a list attached to collect variable references.
 */
package de.draneren.cryocore.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * Small expression language: operators + - * / % < <= > >= == != && || !, unary -, parentheses,
 * numbers, {@code true}/{@code false}, variable names and the functions min, max, clamp, abs,
 * floor, ceil, round, sqrt. Division and modulo by zero yield 0; comparisons and logic yield 1 or 0.
 */
public abstract class Expr {
    /**
     * vars is asked for a variable's value on every evaluation, so results follow the lookup's
     * current values.
     */
    public abstract double eval(ToDoubleFunction<String> vars);

    /**
     * Any nonzero result counts as true, NaN included.
     */
    public boolean truthy(ToDoubleFunction<String> vars) {
        return eval(vars) != 0;
    }

    /**
     * Unchecked, so callers of compile are not forced to catch it.
     */
    public static final class ParseException extends RuntimeException {
        public ParseException(String m) {
            super(m);
        }
    }

    /** Parses an expression; throws {@link ParseException} on syntax errors. */
    public static Expr compile(String src) {
        // Fails on leftover input as well as on malformed syntax, because parse requires the whole
        // string to be consumed.
        return new Parser(src).parse();
    }

    /** All variable names referenced in the expression. */
    public static List<String> names(String src) {
        // Builds and discards the tree, so it throws on the same inputs as compile. true, false
        // and function names are not collected, and a variable appears once per occurrence.
        List<String> out = new ArrayList<>();
        Parser p = new Parser(src);
        p.names = out;
        p.parse();
        return out;
    }

    // ---- parser ----
    private static final class Parser {
        final String s;
        /**
         * Cursor into s, advanced by every parsing method.
         */
        int i;
        /**
         * Null unless set by names(); atom records a name only when it is set.
         */
        List<String> names;

        Parser(String s) {
            this.s = s;
        }

        Expr parse() {
            Expr e = or();
            ws();
            // Anything other than whitespace left after the top level is an error; "1 2", for
            // example, stops at the '2'.
            if (i < s.length()) throw new ParseException("Unerwartetes Zeichen '" + s.charAt(i) + "' bei " + i + " in \"" + s + "\"");
            return e;
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        /**
         * Skips whitespace, then consumes t only if it matches at the cursor; no token boundary is
         * checked.
         */
        boolean eat(String t) {
            ws();
            if (s.startsWith(t, i)) {
                i += t.length();
                return true;
            }
            return false;
        }

        Expr or() {
            Expr a = and();
            // Short-circuits like Java: the right operand is evaluated only when the left is 0,
            // and the result is 1 or 0.
            while (eat("||")) { final Expr l = a, r = and(); a = new Expr() { public double eval(ToDoubleFunction<String> v) { return l.eval(v) != 0 || r.eval(v) != 0 ? 1 : 0; } }; }
            return a;
        }

        Expr and() {
            Expr a = cmp();
            // The right operand is evaluated only when the left is nonzero.
            while (eat("&&")) { final Expr l = a, r = cmp(); a = new Expr() { public double eval(ToDoubleFunction<String> v) { return l.eval(v) != 0 && r.eval(v) != 0 ? 1 : 0; } }; }
            return a;
        }

        Expr cmp() {
            Expr a = add();
            for (;;) {
                // Two-character operators are tried before their one-character prefixes, so "<="
                // is not read as "<" followed by "=". Comparisons chain left to right: 1 < 2 < 3
                // compares (1 < 2) = 1 with 3.
                String op = eat("<=") ? "<=" : eat(">=") ? ">=" : eat("==") ? "==" : eat("!=") ? "!=" : eat("<") ? "<" : eat(">") ? ">" : null;
                if (op == null) return a;
                final Expr l = a, r = add();
                final String o = op;
                a = new Expr() {
                    public double eval(ToDoubleFunction<String> v) {
                        double x = l.eval(v), y = r.eval(v);
                        boolean b = switch (o) {
                            case "<" -> x < y;
                            case "<=" -> x <= y;
                            case ">" -> x > y;
                            case ">=" -> x >= y;
                            // Exact double equality, with no tolerance.
                            case "==" -> x == y;
                            default -> x != y;
                        };
                        return b ? 1 : 0;
                    }
                };
            }
        }

        Expr add() {
            Expr a = mul();
            for (;;) {
                ws();
                // 0 stands for end of input and matches no operator.
                char c = i < s.length() ? s.charAt(i) : 0;
                if (c != '+' && c != '-') return a;
                i++;
                final Expr l = a, r = mul();
                final boolean plus = c == '+';
                a = plus ? new Expr() { public double eval(ToDoubleFunction<String> v) { return l.eval(v) + r.eval(v); } } : new Expr() { public double eval(ToDoubleFunction<String> v) { return l.eval(v) - r.eval(v); } };
            }
        }

        Expr mul() {
            Expr a = unary();
            for (;;) {
                ws();
                char c = i < s.length() ? s.charAt(i) : 0;
                if (c != '*' && c != '/' && c != '%') return a;
                i++;
                final Expr l = a, r = unary();
                a = switch (c) {
                    case '*' -> new Expr() { public double eval(ToDoubleFunction<String> v) { return l.eval(v) * r.eval(v); } };
                    // The divisor is evaluated first; if it is zero, the result is 0 and the
                    // dividend is never evaluated.
                    case '/' -> new Expr() { public double eval(ToDoubleFunction<String> v) { double d = r.eval(v); return d == 0 ? 0 : l.eval(v) / d; } };
                    default -> new Expr() { public double eval(ToDoubleFunction<String> v) { double d = r.eval(v); return d == 0 ? 0 : l.eval(v) % d; } };
                };
            }
        }

        Expr unary() {
            ws();
            // Unary operators bind tighter than * and / and can nest; "--x" is x.
            if (i < s.length() && s.charAt(i) == '-') { i++; final Expr e = unary(); return new Expr() { public double eval(ToDoubleFunction<String> v) { return -e.eval(v); } }; }
            // The startsWith check keeps "!=" from being read as negation, so here it falls
            // through to atom and is rejected.
            if (i < s.length() && s.charAt(i) == '!' && !s.startsWith("!=", i)) { i++; final Expr e = unary(); return new Expr() { public double eval(ToDoubleFunction<String> v) { return e.eval(v) == 0 ? 1 : 0; } }; }
            return atom();
        }

        Expr atom() {
            ws();
            if (i >= s.length()) throw new ParseException("Ausdruck endet zu früh: \"" + s + "\"");
            char c = s.charAt(i);
            if (c == '(') {
                i++;
                Expr e = or();
                if (!eat(")")) throw new ParseException("')' fehlt in \"" + s + "\"");
                return e;
            }
            if (Character.isDigit(c) || c == '.') {
                int st = i;
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
                double d = Double.parseDouble(s.substring(st, i));
                // The literal is parsed once at compile time and captured.
                return new Expr() { public double eval(ToDoubleFunction<String> v) { return d; } };
            }
            if (Character.isLetter(c) || c == '_') {
                int st = i;
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) i++;
                String name = s.substring(st, i);
                ws();
                // Whitespace is allowed between a name and '(', so "max (a, b)" is a call.
                if (i < s.length() && s.charAt(i) == '(') {
                    i++;
                    List<Expr> args = new ArrayList<>();
                    // An empty argument list is accepted here and then checked by func's arity
                    // rule.
                    if (!eat(")")) {
                        do { args.add(or()); } while (eat(","));
                        if (!eat(")")) throw new ParseException("')' fehlt nach " + name + "(");
                    }
                    return func(name, args);
                }
                // true and false act as constants only when no '(' follows.
                if (name.equals("true")) return new Expr() { public double eval(ToDoubleFunction<String> v) { return 1; } };
                if (name.equals("false")) return new Expr() { public double eval(ToDoubleFunction<String> v) { return 0; } };
                if (names != null) names.add(name);
                // Unknown names are not checked at compile time; the lookup handles them on each
                // eval.
                return new Expr() { public double eval(ToDoubleFunction<String> v) { return v.applyAsDouble(name); } };
            }
            throw new ParseException("Unerwartetes Zeichen '" + c + "' in \"" + s + "\"");
        }

        Expr func(String n, List<Expr> a) {
            // The function name and argument count are checked at compile time, so eval always
            // finds the expected arguments.
            int need = switch (n) { case "min", "max" -> 2; case "clamp" -> 3; case "floor", "ceil", "round", "sqrt", "abs" -> 1; default -> throw new ParseException("Unbekannte Funktion " + n + "()"); };
            if (a.size() != need) throw new ParseException(n + "() braucht " + need + " Argumente");
            return new Expr() {
                public double eval(ToDoubleFunction<String> v) {
                    return switch (n) {
                        case "min" -> Math.min(a.get(0).eval(v), a.get(1).eval(v));
                        case "max" -> Math.max(a.get(0).eval(v), a.get(1).eval(v));
                        // clamp(x, lo, hi) caps x at hi first, then raises it to lo, so lo wins
                        // when lo > hi: clamp(5, 10, 0) gives 10.
                        case "clamp" -> Math.max(a.get(1).eval(v), Math.min(a.get(2).eval(v), a.get(0).eval(v)));
                        case "floor" -> Math.floor(a.get(0).eval(v));
                        case "ceil" -> Math.ceil(a.get(0).eval(v));
                        // Math.rint rounds halves to the even neighbor: round(2.5) is 2 and
                        // round(3.5) is 4.
                        case "round" -> Math.rint(a.get(0).eval(v));
                        // Negative arguments are raised to 0, so sqrt(-4) is 0.
                        case "sqrt" -> Math.sqrt(Math.max(0, a.get(0).eval(v)));
                        default -> Math.abs(a.get(0).eval(v));
                    };
                }
            };
        }
    }
}
