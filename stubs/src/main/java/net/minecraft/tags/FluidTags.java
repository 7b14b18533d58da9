// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    private FluidTags() {}

    public static final TagKey<Fluid> WATER = TagKey.bind(TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace("water")), Fluid.WATER);
    public static final TagKey<Fluid> LAVA = TagKey.bind(TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace("lava")), Fluid.LAVA);
}
