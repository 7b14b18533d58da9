package de.draneren.cryocore.client.shadow.mozilla.javascript;

/**
 * An object that wraps a Java object.
 *
 */

public interface Wrapper {

    /**
     * Return the wrapped Java object.
     */
    Object unwrap();

}
