package de.draneren.cryocore.client.shadow.mozilla.javascript;

/**
 * Interface for invoking functions using
 * {@link IdFunctionObject IdFunctionObject}.
 *
 * @see IdFunctionObject
 *
 */
public interface IdFunctionCall {
    /**
     * Function call that implements builtin script function.
     *
     * @param f the function object that represents the function being called.
     * @param cx the current Context of this thread
     * @param scope the scope of the caller of this method
     * @param thisObj the <code>this</code> object
     * @param args the arguments for the method
     * @return the result of this function call
     */
    Object execIdCall(IdFunctionObject f, Context cx, Scriptable scope,
                            Scriptable thisObj, Object[] args);
}
