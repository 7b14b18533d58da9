// Stand-in for the host (DataFixerUpper): not the real library; only what CryoCore calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/**
 * Implements no operations, unlike DataFixerUpper's JsonOps.
 */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}
}
