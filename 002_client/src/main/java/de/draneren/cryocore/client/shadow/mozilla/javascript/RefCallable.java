package de.draneren.cryocore.client.shadow.mozilla.javascript;

/**
 * A {@link Callable} whose call can also produce a {@link Ref}.
 *
 */
public interface RefCallable extends Callable {
    /**
     * Unlike call, it takes no scope and yields a Ref.
     */
    Ref refCall(Context cx, Scriptable thisObj, Object[] args);
}
