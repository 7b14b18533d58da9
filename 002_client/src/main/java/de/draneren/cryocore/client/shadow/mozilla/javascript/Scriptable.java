package de.draneren.cryocore.client.shadow.mozilla.javascript;

/**
 * Interface that must be supported by all JavaScript objects.
 *
 */
public interface Scriptable {
    /**
     * Marker value indicating that a property has not been found.
     */
    Object NOT_FOUND = UniqueTag.NOT_FOUND;

    /**
     * @return Name of the object's class.
     */
    String getClassName();

    /**
     * Get a named property from the object.
     *
     * @param name the identifying String key
     * @param start the object that queried this object for the name
     * @return the current value maybe {@code NOT_FOUND}
     */
    Object get(String name, Scriptable start);

    /**
     * Get an indexed property from the object.
     *
     * @param index the numeric index for the property
     * @param start the object that queried this object for the name
     * @return the current value maybe {@code NOT_FOUND}
     */
    Object get(int index, Scriptable start);

    /**
     * Returns true if the object has a named property defined.
     *
     * @param name the identifying String key
     * @param start the object that queried this object for the name
     * @return true if the property exists
     */
    boolean has(String name, Scriptable start);

    /**
     * Returns true if the object has an index property defined.
     *
     * @param index the numeric index for the property
     * @param start the object that queried this object for the name
     * @return true if the property exists
     */
    boolean has(int index, Scriptable start);

    /**
     * Sets a named property on this object.
     *
     * @param name the identifying String key
     * @param start the object whose property is being set
     * @param value value to set the property to
     */
    void put(String name, Scriptable start, Object value);

    /**
     * Sets an indexed property on this object.
     *
     * @param index the numeric index for the property
     * @param start the object whose property is being set
     * @param value value to set the property to
     */
    void put(int index, Scriptable start, Object value);

    /**
     * Removes a named property from this object.
     *
     * @param name the identifier of the property
     */
    void delete(String name);

    /**
     * Removes an indexed property from this object.
     *
     * @param index the numeric index for the property
     */
    void delete(int index);

    /**
     * Get a reference to this object's prototype.
     *
     * @see Scriptable#setPrototype(Scriptable)
     */
    Scriptable getPrototype();

    /**
     * Set a reference to this object's prototype
     *
     * @param prototype the prototype that provides properties missing
     *        from this object
     * @see Scriptable#getPrototype()
     */
    void setPrototype(Scriptable prototype);

    /**
     * Get a reference to this object's parent scope.
     */
    Scriptable getParentScope();

    /**
     * Set a reference to this object's parent scope.
     *
     * @param parent the scope object to use as a parent when searching for
     * named properties.
     */
    void setParentScope(Scriptable parent);

    /**
     * Get an array of property ids.
     *
     * @return an array of property ids
     */
    Object[] getIds();

    /**
     * Get the default value of the object with a given hint.
     * A <code>hint</code> of null means "no hint".
     *
     * @param typeHint the type hint
     * @return the default value for the object
     */
    Object getDefaultValue(Class<?> typeHint);

    /**
     * The instanceof operator.
     *
     * @param instance The value that appeared on the LHS of the instanceof
     *              operator
     * @return an implementation-defined boolean
     */
    boolean hasInstance(Scriptable instance);
}
