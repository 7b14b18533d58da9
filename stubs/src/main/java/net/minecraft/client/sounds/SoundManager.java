// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays nothing: keeps the playing sounds, ticks tickable ones, drops finished ones. */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    /** One-shot sounds end at once; tickable ones stay until they stop. */
    public void play(SoundInstance s) {
        if (s instanceof AbstractTickableSoundInstance) playing.add(s);
    }

    public void tick() {
        for (SoundInstance s : new ArrayList<>(playing)) {
            if (s instanceof AbstractTickableSoundInstance t) {
                if (!t.isStopped()) t.tick();
                if (t.isStopped()) playing.remove(s);
            }
        }
    }

    public boolean isActive(SoundInstance s) { return playing.contains(s); }
}
