// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

public record CustomData(CompoundTag tag) {
    public CompoundTag copyTag() { return tag.copy(); }
}
