/*
 * Resolves a sound id to a registered sound event and plays it only on this client at the given
 * point, with source name, volume and pitch normalized first.
 */
package de.draneren.cryocore.client;

import java.util.Locale;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Spielt einen Klang lokal an einer Position. Unbekannte Klänge werden ignoriert, unbekannte
 * Quellen fallen auf {@code BLOCKS} zurück; Lautstärke auf 0..4, Tonhöhe auf 0.5..2 begrenzt.
 */
final class Ton {
    private Ton() {}

    static void spielen(ClientLevel lv, String id, double x, double y, double z,
                        double vol, double pitch, String quelle) {
        // Ids without a namespace get "minecraft:" prepended; an unparseable id yields null and
        // ends the call silently.
        Identifier key = Identifier.tryParse(id.contains(":") ? id : "minecraft:" + id);
        SoundEvent ev = key == null ? null : BuiltInRegistries.SOUND_EVENT.getValue(key);
        if (ev == null) return;
        SoundSource src = SoundSource.BLOCKS;
        // The source name is matched case-insensitively; null or no match keeps BLOCKS.
        if (quelle != null) for (SoundSource s : SoundSource.values())
            if (s.getName().equals(quelle.toLowerCase(java.util.Locale.ROOT))) { src = s; break; }
        // Clamping example: volume 7 becomes 4, pitch 0.1 becomes 0.5.
        lv.playLocalSound(x, y, z, ev, src,
            (float) Math.max(0, Math.min(4, vol)),
            (float) Math.max(0.5, Math.min(2.0, pitch)), false);
    }
}
