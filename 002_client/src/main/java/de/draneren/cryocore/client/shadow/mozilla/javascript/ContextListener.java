package de.draneren.cryocore.client.shadow.mozilla.javascript;

/**
 * Listener of {@link Context} enter/exit events.
 *
 */
@Deprecated
public interface ContextListener extends ContextFactory.Listener {

    /**
     * Notify about entering a {@link Context}.
     */
    @Deprecated
    void contextEntered(Context cx);

    /**
     * Notify about exiting a {@link Context}.
     */
    @Deprecated
    void contextExited(Context cx);

}
