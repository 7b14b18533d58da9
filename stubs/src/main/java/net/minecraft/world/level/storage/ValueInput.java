// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

/** Where an entity reads its saved values from. */
public class ValueInput {
    private final CompoundTag tag;

    public ValueInput(CompoundTag tag) { this.tag = tag; }

    public CompoundTag tag() { return tag; }
}
