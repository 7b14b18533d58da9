// Stand-in for the host (DataFixerUpper): not the real library; only what CryoCore calls.
package com.mojang.serialization;

/** A codec stored under one field name of a map. */
public record MapCodec<A>(String name, Codec<A> codec) {
}
