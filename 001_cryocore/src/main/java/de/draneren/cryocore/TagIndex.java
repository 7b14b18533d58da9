package de.draneren.cryocore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.Entity;

/**
 * Index from entity tag to loaded entities, so that byTag(String) is a direct
 * HashMap lookup instead of a search over all loaded entities.
 * join/leave register and drop loaded entities; added/removed keep the index
 * in sync when tags change.
 */
public final class TagIndex {

    private static final Map<String, Set<Entity>> INDEX = new HashMap<>();
    /**
     * Identity semantics key on the entity object itself, whatever its equals does.
     */
    private static final Set<Entity> LOADED =
            Collections.newSetFromMap(new IdentityHashMap<>());

    private TagIndex() {}

    /** Idempotent via set membership. */
    static void join(Entity e) {
        // Only the first join indexes tags; repeated joins add no duplicates.
        if (!LOADED.add(e)) return;
        for (String tag : e.entityTags())
            INDEX.computeIfAbsent(tag, unused -> new LinkedHashSet<>()).add(e);
    }

    static void leave(Entity e) {
        // Entities that were never joined are ignored, so leave is safe to repeat.
        if (!LOADED.remove(e)) return;
        for (String tag : e.entityTags()) {
            Set<Entity> s = INDEX.get(tag);
            // Empty sets are removed so that byTag, first and count see no tag without entities.
            if (s != null && s.remove(e) && s.isEmpty()) INDEX.remove(tag);
        }
    }

    public static void added(Entity e, String tag) {
        // Tags added to an entity that is not loaded are skipped; join indexes them later.
        if (LOADED.contains(e)) INDEX.computeIfAbsent(tag, unused -> new LinkedHashSet<>()).add(e);
    }

    public static void removed(Entity e, String tag) {
        Set<Entity> s = INDEX.get(tag);
        if (s != null && s.remove(e) && s.isEmpty()) INDEX.remove(tag);
    }

    public static Entity[] byTag(String tag) {
        Set<Entity> s = INDEX.get(tag);
        // A copy is returned so callers may change tags while iterating over the result.
        return s == null ? new Entity[0] : s.toArray(new Entity[0]);
    }

    /** First entity carrying the tag, without an array copy. */
    public static Entity first(String tag) {
        Set<Entity> s = INDEX.get(tag);
        // The linked set keeps insertion order, so this is the entity indexed earliest under the
        // tag.
        return s == null || s.isEmpty() ? null : s.iterator().next();
    }

    public static int count(String tag) {
        Set<Entity> s = INDEX.get(tag);
        return s == null ? 0 : s.size();
    }

    /** entities carrying at least one tag with this prefix */
    static int countPrefix(String prefix) {
        int n = 0;
        for (var e : LOADED)
            for (String t : e.entityTags()) if (t.startsWith(prefix)) { n++; break; }
        return n;
    }

    static List<String> stats(int n) {
        var list = new ArrayList<>(INDEX.entrySet());
        // Sorted by set size, largest first.
        list.sort((x, y) -> y.getValue().size() - x.getValue().size());
        var out = new ArrayList<String>();
        for (int i = 0; i < Math.min(n, list.size()); i++)
            out.add(list.get(i).getKey() + "=" + list.get(i).getValue().size());
        return out;
    }

    static void clear() { INDEX.clear(); LOADED.clear(); }
}
