package de.draneren.cryocore.client.shadow.mozilla.javascript;

/**
 * Used for defining and linking generated classes.
 *
 */
public interface GeneratedClassLoader {

    /**
     * Defines a class from class file data.
     *
     * @param name the name of the class to define
     * @param data the class file data
     * @return the {@code Class} object
     */
    Class<?> defineClass(String name, byte[] data);

    /**
     * Links a class using this class loader.
     *
     * @param cl the {@code Class} as defined via {@link GeneratedClassLoader#defineClass(String, byte[])}
     */
    void linkClass(Class<?> cl);
}
