// Stand-in for the host (DataFixerUpper): not the real library; only what CryoCore calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** Decodes a value from the input of any DynamicOps (the stand-in reads Gson JSON elements). */
@FunctionalInterface
public interface Codec<A> {
    Codec<String> STRING = in -> in instanceof JsonElement j && j.isJsonPrimitive()
            ? DataResult.success(j.getAsString()) : DataResult.error("Not a string: " + in);

    DataResult<A> decode(Object input);

    /**
     * Ignores ops, unlike DataFixerUpper, which decodes through them.
     */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode(input); }

    default MapCodec<A> fieldOf(String name) { return new MapCodec<>(name, this); }
}
