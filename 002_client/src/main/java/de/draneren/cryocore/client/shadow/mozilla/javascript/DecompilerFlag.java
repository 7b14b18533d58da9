package de.draneren.cryocore.client.shadow.mozilla.javascript;

/**
 * Instances of this enum select the type of decompilation.
 *
 */
public enum DecompilerFlag {

    /**
     * Decompile only the body of a function.
     */
    ONLY_BODY,

    /**
     * Decompile to source.
     */
    TO_SOURCE
}
