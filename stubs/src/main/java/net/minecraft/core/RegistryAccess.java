// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public class RegistryAccess {
    /** The stand-in needs no registry context: the ops are used as they are. */
    public <T> DynamicOps<T> createSerializationContext(DynamicOps<T> ops) { return ops; }
}
