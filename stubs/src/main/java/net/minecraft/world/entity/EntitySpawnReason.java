// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason { NATURAL, CHUNK_GENERATION, SPAWNER, STRUCTURE, BREEDING, MOB_SUMMONED, COMMAND, EVENT, LOAD }
