// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Where an entity writes its saved values. */
public class ValueOutput {
    private final CompoundTag tag;

    public ValueOutput(CompoundTag tag) { this.tag = tag; }

    public CompoundTag tag() { return tag; }
    public void putString(String key, String value) { tag.putString(key, value); }
    public void store(String key, Tag value) { tag.put(key, value); }
}
