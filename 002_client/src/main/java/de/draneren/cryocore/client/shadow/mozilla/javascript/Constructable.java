package de.draneren.cryocore.client.shadow.mozilla.javascript;

/**
 * The interface of operations that an object must implement
 * to be used with the JavaScript <code>new</code> operator.
 */
public interface Constructable {
    /**
     * Creates new instance of the object.
     *
     * @param cx the Context under which the constructor is called
     * @param scope the scope of the constructor
     * @param args the arguments to pass to the constructor
     * @return a new object
     */
    Scriptable construct(Context cx, Scriptable scope, Object[] args);
}
