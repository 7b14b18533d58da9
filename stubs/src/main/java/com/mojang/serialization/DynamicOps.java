// Stand-in for the host (DataFixerUpper): not the real library; only what CryoCore calls.
package com.mojang.serialization;

/** A data format (JSON, NBT, ...) a codec reads from. */
public interface DynamicOps<T> {
}
