// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    private ParticleTypes() {}

    public static final ParticleType<BlockParticleOption> BLOCK = reg("block", new ParticleType<>());
    public static final ParticleType<DustParticleOptions> DUST = reg("dust", new ParticleType<>());

    /** Called by BuiltInRegistries so that the types exist before the first lookup. */
    public static void bootstrap() {}

    private static <T extends ParticleOptions> ParticleType<T> reg(String name, ParticleType<T> t) {
        return BuiltInRegistries.PARTICLE_TYPE.register(Identifier.withDefaultNamespace(name), t);
    }
}
