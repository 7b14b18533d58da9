package de.draneren.cryocore.client.shadow.mozilla.javascript;

/**
 * An action that runs with a {@link Context}.
 */
public interface ContextAction<T> {
    /**
     * Perform the action.
     *
     * @param cx {@link Context} instance associated with the current thread.
     */
    T run(Context cx);
}
