// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/** A typed id inside a registry: the registry's id and the element's id. */
public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return new ResourceKey<>(registry.identifier(), id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return new ResourceKey<>(Identifier.withDefaultNamespace("root"), id);
    }
}
