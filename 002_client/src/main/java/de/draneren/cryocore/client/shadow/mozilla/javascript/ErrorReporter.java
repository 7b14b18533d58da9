package de.draneren.cryocore.client.shadow.mozilla.javascript;

/**
 * This interface provides error reporting services for the interpreter.
 */
public interface ErrorReporter {
    /**
     * Report a warning.
     *
     * @param message a String describing the warning
     * @param sourceName a String describing the JavaScript source
     * where the warning occurred
     * @param line the line number associated with the warning
     * @param lineSource the text of the line (may be null)
     * @param lineOffset the offset into lineSource where problem was detected
     */
    void warning(String message, String sourceName, int line,
                 String lineSource, int lineOffset);

    /**
     * Report an error.
     *
     * @param message a String describing the error
     * @param sourceName  a String describing the JavaScript source
     * where the error occurred
     * @param line the line number associated with the error
     * @param lineSource the text of the line (may be null)
     * @param lineOffset the offset into lineSource where problem was detected
     */
    void error(String message, String sourceName, int line,
               String lineSource, int lineOffset);

    /**
     * Creates an EvaluatorException that may be thrown.
     *
     * @param message a String describing the error
     * @param sourceName  a String describing the JavaScript source
     * where the error occurred
     * @param line the line number associated with the error
     * @param lineSource the text of the line (may be null)
     * @param lineOffset the offset into lineSource where problem was detected
     */
    EvaluatorException
    runtimeError(String message, String sourceName, int line,
                 String lineSource, int lineOffset);
}
