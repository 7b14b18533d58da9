// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.damagesource;

/** What hurt an entity, by its message id (e.g. "fall", "player"). */
public record DamageSource(String msgId) {
}
