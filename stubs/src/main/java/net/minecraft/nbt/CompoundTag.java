// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

public class CompoundTag implements Tag {
    /**
     * Keys keep their insertion order here, so keySet and toString list them as they were added;
     * the game's CompoundTag keeps its tags in a HashMap, whose order is not insertion order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Set<String> keySet() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public Tag get(String key) { return tags.get(key); }
    public Tag put(String key, Tag value) { return tags.put(key, value); }
    public void putString(String key, String value) { tags.put(key, new StringTag(value)); }
    public void putBoolean(String key, boolean value) { tags.put(key, new NumericTag((byte) (value ? 1 : 0))); }
    public void putInt(String key, int value) { tags.put(key, new NumericTag(value)); }
    public void putFloat(String key, float value) { tags.put(key, new NumericTag(value)); }
    public boolean getBooleanOr(String key, boolean def) { return tags.get(key) instanceof NumericTag n ? n.value().intValue() != 0 : def; }
    public void remove(String key) { tags.remove(key); }

    @Override public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        StringJoiner j = new StringJoiner(",", "{", "}");
        tags.forEach((k, v) -> j.add((k.matches("[A-Za-z0-9._+-]+") ? k : new StringTag(k).toString()) + ":" + v));
        return j.toString();
    }
}
