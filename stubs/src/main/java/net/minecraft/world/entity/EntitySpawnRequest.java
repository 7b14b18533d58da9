// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.entity;

/** How an entity is being spawned: the reason and one flag the caller passes along. */
public record EntitySpawnRequest(EntitySpawnReason reason, boolean flag) {
}
