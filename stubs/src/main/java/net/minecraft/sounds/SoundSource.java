// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE, UI;

    /**
     * Minecraft says "block", not "blocks".
     */
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
