package de.draneren.cryocore.client.shadow.mozilla.javascript;

/**
 * Version of Scriptable for handling symbols.
 * <p></p>
 * <strong>Important</strong>: <code>SymbolScriptable</code> is not a subinterface of {@link Scriptable}.
 */

public interface SymbolScriptable
{

    /**
     * Retrieve property with Symbol key
     * @param key Symbol object
     * @param start The object where the lookup began
     * @return The property mapped to key, or Scriptable.NOT_FOUND.
     */
    Object get(final Symbol key, final Scriptable start);

    /**
     * Determine if an object has a property with Symbol key
     * @param key Symbol
     * @param start The object where the lookup began
     * @return true if property exists on the object
     */
    boolean has(final Symbol key,final Scriptable start);

    /**
     * Set property value with Symbol key
     * @param key Symbol
     * @param start The object where the lookup began
     * @param value The value to set
     */
    void put(final Symbol key, final Scriptable start, final Object value);

    /**
     * Delete a property with Symbol key
     * @param key Symbol
     */
    void delete(final Symbol key);

}
