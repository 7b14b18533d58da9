// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The client's copy of a level: block states and entities like the server level, plus time and weather the host sets. */
public class ClientLevel extends Level {
    private long gameTime, dayTime;
    private float rainLevel, thunderLevel;
    private long particles;

    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

    /** Adds a client-side entity (fires the join event like any level). */
    public void addEntity(Entity e) { addFreshEntity(e); }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity e = getEntity(id);
        if (e != null) e.remove(reason);
    }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    public int getEntityCount() {
        int n = 0;
        for (Entity ignored : getAllEntities()) n++;
        return n;
    }

    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> l = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof AbstractClientPlayer p) l.add(p);
        return l;
    }

    /** Particles are not drawn; they are only counted. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { particles++; }
    public long particleCount() { return particles; }

    /** Plays a sound at a position through the client's sound manager. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        // distanceDelay is ignored here; Minecraft delays a far sound by its distance when it is
        // set.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, x, y, z));
    }

    public long getGameTime() { return gameTime; }
    public long getDefaultClockTime() { return dayTime; }
    public void setTimes(long gameTime, long dayTime) { this.gameTime = gameTime; this.dayTime = dayTime; }
    /**
     * partialTick is ignored, so rain and thunder are not interpolated between ticks as in
     * Minecraft.
     */
    public float getRainLevel(float partialTick) { return rainLevel; }
    public float getThunderLevel(float partialTick) { return thunderLevel; }
    public void setWeather(float rain, float thunder) { rainLevel = rain; thunderLevel = thunder; }
}
