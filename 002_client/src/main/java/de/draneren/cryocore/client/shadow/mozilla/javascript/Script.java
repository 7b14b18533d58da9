package de.draneren.cryocore.client.shadow.mozilla.javascript;

/**
 * This is the interface that all compiled scripts will implement.
 */

public interface Script {
    /**
     * Execute the script in the given scope.
     */
    Object exec(Context cx, Scriptable scope);
}
