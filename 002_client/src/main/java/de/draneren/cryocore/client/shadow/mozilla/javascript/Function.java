package de.draneren.cryocore.client.shadow.mozilla.javascript;

/**
 * The interface implemented by JavaScript functions.
 *
 * @see Scriptable
 */
public interface Function extends Scriptable, Callable, Constructable {
    /**
     * Call the function.
     *
     * @param cx the current Context for this thread
     * @param scope the scope to use to resolve properties.
     * @param thisObj The JavaScript <code>this</code> object.
     * @param args the array of arguments
     * @return the result of the call
     *
     * @see Callable
     */
    @Override
    Object call(Context cx, Scriptable scope, Scriptable thisObj,
                      Object[] args);

    /**
     * Call the function as a constructor.
     *
     * @param cx the current Context for this thread
     * @param scope the scope of the constructor
     * @param args the array of arguments
     * @return the allocated object
     * @see Constructable
     */
    @Override
    Scriptable construct(Context cx, Scriptable scope, Object[] args);
}
