// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.server.level;

/** Tracks entities for players; CryoCore only times its tick(). */
public class ChunkMap {
    /**
     * Empty here, unlike Minecraft's.
     */
    protected void tick() {
    }
}
