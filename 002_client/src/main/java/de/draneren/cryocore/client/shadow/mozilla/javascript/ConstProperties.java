/*
 * Declares how a script object defines, assigns and checks constant named properties.
 */
package de.draneren.cryocore.client.shadow.mozilla.javascript;

/**
 * Objects that support constant properties.
 *
 */
public interface ConstProperties
{
    void putConst(String name, Scriptable start,  Object value);

    void defineConst(String name, Scriptable start);

    boolean isConst(String name);
}
