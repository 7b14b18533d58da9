package de.draneren.cryocore.client.shadow.mozilla.javascript;

/**
 * A Map-like object for storage of {@link Slot} objects.
 *
 */
public interface SlotMap extends Iterable<Slot>
{

    /** Return the number of slots currently in the map. */
    int size();

    /** Return true if this map is empty. */
    boolean isEmpty();

    /**
     * Look for a modifiable Slot for the given key or index.
     *
     * @param key the property name
     * @param index the property index
     * @param accessType kind of access to the slot
     * @return modifiable slot, or possibly null
     */
    Slot modify(Object key, int index, int accessType);

    /**
     * Look for {@link Slot} object in the slot map according to given
     * parameters and return it. If such object is not found, just return
     * null.
     *
     * @param key the property name
     * @param index the property index
     * @return slot, or null if not found
     */
    Slot query(Object key, int index);

    /**
     * Computes a slot from the key, the index and the current slot.
     */
    @FunctionalInterface
    interface SlotComputer<S extends Slot> {
        /**
         * Receives the key or index being looked up and the slot currently held for it. It returns
         * either that slot or a new one, and SlotMap.compute hands that returned slot back to its
         * caller.
         */
        S compute(Object key, int index, Slot cur);
    }

    /**
     * Find or place a slot using the given computer.
     *
     * @param key to find or place the slot into
     * @param index in case the key is null
     * @param sc either return the slot or create a new one
     * @return the slot
     */
    <S extends Slot> S compute(Object key, int index, SlotComputer<S> sc);

    /**
     * Add slot to map.
     *
     * @param slot to add
     */
    void add(Slot slot);
}
