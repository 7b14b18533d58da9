package de.draneren.cryocore.client.shadow.mozilla.javascript;

/**
 * Instances of this enum select the style of visualization to use when converting an error into a string.
 *
 */
public enum StackStyle {

    /**
     * Besides V8, these name the other error trace formats.
     */
    RHINO,

    MOZILLA,

    MOZILLA_LF,

    /**
     * Produce a trace that looks like V8 stack trace.
     */
    V8;

}
