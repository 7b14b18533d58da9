// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public record FluidState(Fluid fluid) {
    public boolean isEmpty() { return fluid == Fluid.EMPTY; }
    public boolean is(TagKey<Fluid> tag) { return tag.contains(fluid); }
}
