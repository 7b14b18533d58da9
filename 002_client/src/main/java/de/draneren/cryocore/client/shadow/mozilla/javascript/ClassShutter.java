package de.draneren.cryocore.client.shadow.mozilla.javascript;

/**
 * Controls which Java classes are visible to scripts.
 */
public interface ClassShutter {
    /**
     * Determine whether a Java class is visible to JavaScript.
     *
     * @param fullClassName the full name of the Java class
     * @return {@code true} if this class should be visible to scripts, and
     *         {@code false} otherwise.
     */
    boolean visibleToScripts(String fullClassName);
}
