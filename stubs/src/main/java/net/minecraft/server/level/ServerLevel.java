// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.server.level;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }

    /** Adds the entity and then its passengers, depth first. */
    public boolean tryAddFreshEntityWithPassengers(Entity e) {
        if (!addFreshEntity(e)) return false;
        // A failing passenger leaves the rest added; Minecraft refuses the whole stack on a taken
        // UUID.
        for (Entity p : e.getPassengers()) tryAddFreshEntityWithPassengers(p);
        return true;
    }

    /** Particles are drawn by clients only; the stand-in sends none. */
    public int sendParticles(ParticleOptions particle, boolean force, boolean alwaysShow, double x, double y, double z,
                             int count, double dx, double dy, double dz, double speed,
                             ClientboundLevelParticlesPacket.RandomizationType randomization) {
        return 0;
    }
}
