package de.draneren.cryocore.client.ui;

/** Liefert Zahlen- und Textwerte für Ausdrücke und Vorlagen. */
public interface Scope {
    /**
     * Numeric value of an identifier used in template expressions.
     */
    double num(String id);

    /**
     * Text value of an identifier; a null return makes templates fall back to evaluating it as a
     * number.
     */
    String text(String id);
}
