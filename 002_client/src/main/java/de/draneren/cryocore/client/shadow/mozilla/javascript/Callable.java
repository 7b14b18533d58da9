package de.draneren.cryocore.client.shadow.mozilla.javascript;

/**
 * The interface that should be implemented by any JavaScript objects
 * that can be called as functions.
 *
 */
public interface Callable {
    /**
     * Call the function.
     *
     * @param cx the current Context for this thread
     * @param scope an object to use for the scope of the called Function
     * @param thisObj The JavaScript <code>this</code> object
     * @param args the array of arguments
     * @return the result of the call
     */
    Object call(Context cx, Scriptable scope, Scriptable thisObj,
            Object[] args);
}
