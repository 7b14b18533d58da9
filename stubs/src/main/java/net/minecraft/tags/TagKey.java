// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.tags;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A named tag of a registry; its members are kept in one table for all tags. */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    private static final Map<TagKey<?>, Set<Object>> MEMBERS = new HashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    @SafeVarargs
    public static <T> TagKey<T> bind(TagKey<T> tag, T... members) {
        Set<Object> s = MEMBERS.computeIfAbsent(tag, k -> new HashSet<>());
        for (T m : members) if (m != null) s.add(m);
        return tag;
    }

    public boolean contains(Object value) { return MEMBERS.getOrDefault(this, Set.of()).contains(value); }
}
