// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.core.particles;

/** A particle that needs no extra data, so the type is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
}
