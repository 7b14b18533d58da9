// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.core.particles;

/** Coloured dust: rgb colour and size. */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {}
