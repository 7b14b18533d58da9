// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Id <-> value table; unknown ids give the default value (null if none). */
public class Registry<T> {
    private static final Map<Identifier, Registry<?>> ALL = new HashMap<>();
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final Identifier defaultId;

    public Registry(ResourceKey<? extends Registry<T>> key, String defaultId) {
        this.defaultId = defaultId == null ? null : Identifier.withDefaultNamespace(defaultId);
        ALL.put(key.identifier(), this);
    }

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) { return (Registry<T>) ALL.get(key.identifier()); }

    /**
     * A repeated id or value silently overwrites the earlier entry here, where Minecraft throws on
     * a duplicate key.
     */
    public <V extends T> V register(Identifier id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public Identifier getKey(T value) { return byValue.get(value); }
    public T getValue(Identifier id) { T v = byId.get(id); return v != null || defaultId == null ? v : byId.get(defaultId); }
    public boolean containsKey(Identifier id) { return byId.containsKey(id); }
}
