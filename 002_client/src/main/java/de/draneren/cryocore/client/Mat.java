/*
 * Holds a fixed table of seven materials keyed by lowercase name, maps block types to driving
 * surfaces through substring patterns on their registry path, and turns collisions into local
 * sound, block particles and an optional script event. flaeche answers air and liquids directly
 * and caches every other block type by identity after one pass through berechne, so the pattern
 * list runs once per block type. impact reads a body's material and stamps its last impact tick,
 * so its debounce advances only as often as tick() is called.
 */
package de.draneren.cryocore.client;

import com.google.gson.JsonObject;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Materialien: Kennzahlen für Fahrzeuge/Karten, plus Block-Stoff-Erkennung, plus Aufprall-Feedback.
 *
 * Materialwerte: restitution (Rückprall 0..1), friction (Oberflächenreibung),
 * block (Standard-Block), sound (Aufprall-Klang), particle (Staub/Splitter-Block), Dichte.
 *
 * Block → Stoff: über Namensmuster des Block-Typs, gecacht in einer IdentityHashMap.
 */
final class Mat {
    private Mat() {}

    record M(String name, double rest, double fric, String block, String sound, String partikel, double dichte) {}

    /**
     * Insertion order is kept, so iteration follows the static block; keys are the lowercase names
     * that get matches after lowercasing.
     */
    static final Map<String, M> ALLE = new LinkedHashMap<>();

    /**
     * A second entry with the same name would replace the first.
     */
    private static void put(M m) { ALLE.put(m.name(), m); }

    static {
        put(new M("holz",    0.15, 0.55, "minecraft:oak_planks",   "minecraft:block.wood.hit",       "minecraft:oak_planks", 0.6));
        put(new M("stein",   0.20, 0.60, "minecraft:stone",        "minecraft:block.stone.hit",      "minecraft:stone",      2.6));
        put(new M("gummi",   0.85, 0.30, "minecraft:honey_block",  "minecraft:block.slime_block.hit","minecraft:honey_block", 0.5));
        put(new M("schleim", 0.90, 0.15, "minecraft:slime_block",  "minecraft:block.slime_block.hit","minecraft:slime_block", 1.05));
        put(new M("eis",     0.10, 0.03, "minecraft:packed_ice",   "minecraft:block.glass.hit",      "minecraft:packed_ice", 0.92));
        put(new M("metall",  0.30, 0.35, "minecraft:iron_block",   "minecraft:block.copper.hit",     "minecraft:iron_block", 7.8));
        put(new M("wolle",   0.05, 0.90, "minecraft:white_wool",   "minecraft:block.wool.hit",       "minecraft:white_wool", 0.5));
    }

    /**
     * Example: get("Eis") lowercases to "eis" and returns the ice entry; null or unknown names
     * give null.
     */
    static M get(String name) { return name == null ? null : ALLE.get(name.toLowerCase()); }

    // ---------------- Block → Stoff (gecacht) ----------------

    /** Fahrbahn-Eigenschaften eines Blocks: Grip, Rollwiderstand
     *  und der Stoff für Rückprall/Klang/Staub. */
    record Flaeche(String name, double grip, double rollw, M mat) {}

    /** Cache Block-Typ → Fläche. */
    private static final Map<Block, Flaeche> FLAECHEN = new IdentityHashMap<>();

    /** Luft (oder null) ergibt die Fläche "luft", Flüssigkeiten "wasser", sonst über Namensmuster. */
    static Flaeche flaeche(BlockState bs) {
        // Air and liquid surfaces are built anew on each call, are never cached, and carry no
        // material.
        if (bs == null || bs.isAir()) return fl("luft", 0.0, 0.0, null);
        // Flüssigkeiten sind keine Fahrbahn:
        if (!bs.getFluidState().isEmpty() && bs.getBlock() instanceof LiquidBlock)
            return fl("wasser", 0.30, 0.90, null);
        // Keyed by Block identity, so all states of one block share one Flaeche; getPath drops the
        // namespace, giving "packed_ice" for minecraft:packed_ice.
        return FLAECHEN.computeIfAbsent(bs.getBlock(), b -> berechne(BuiltInRegistries.BLOCK.getKey(b).getPath()));
    }

    static Flaeche flaeche(ClientLevel lv, BlockPos p) { return flaeche(lv.getBlockState(p)); }

    private static Flaeche fl(String n, double grip, double rollw, String mat) {
        // The material name is looked up in ALLE; a name missing there yields a null material.
        return new Flaeche(n, grip, rollw, mat == null ? null : get(mat));
    }

    private static boolean hat(String id, String... teile) {
        // Plain substring test, so any id containing one of the parts matches, wherever the part
        // sits.
        for (String t : teile) if (id.contains(t)) return true;
        return false;
    }

    /** Namensmuster → Fahrbahnwerte. Reihenfolge = Priorität (spezifisch vor allgemein). */
    private static Flaeche berechne(String id) {
        // The first matching rule wins: "blue_ice" stops here, and "sandstone" reaches the sand
        // rule before the stone rule.
        if (hat(id, "ice"))                                         return fl("eis",     0.15, 0.02, "eis");
        if (hat(id, "slime"))                                       return fl("schleim", 0.60, 0.30, "schleim");
        if (hat(id, "honey"))                                       return fl("honig",   0.40, 0.80, "gummi");
        if (hat(id, "powder_snow", "snow"))                         return fl("schnee",  0.45, 0.35, "wolle");
        if (hat(id, "wool", "carpet", "moss", "azalea"))            return fl("wolle",   0.80, 0.40, "wolle");
        if (hat(id, "soul_sand", "soul_soil", "sand"))              return fl("sand",    0.65, 0.50, "stein");
        if (hat(id, "gravel"))                                      return fl("kies",    0.70, 0.30, "stein");
        // "grass_block" matches "grass" here; "dirt_path" falls through to the next rule via
        // "dirt".
        if (hat(id, "grass", "podzol", "mycelium", "leaves", "fern", "vine")) return fl("gras", 0.75, 0.25, "wolle");
        if (hat(id, "dirt", "mud", "clay", "farmland", "path", "rooted"))     return fl("erde", 0.70, 0.20, "stein");
        // Placed before the wood rule, so "iron_door" ends up as metall rather than holz.
        if (hat(id, "iron", "copper", "gold", "netherite", "chain", "anvil", "lantern", "bell", "diamond", "emerald")) return fl("metall", 0.90, 0.02, "metall");
        if (hat(id, "planks", "log", "wood", "stem", "hyphae", "bamboo", "crafting", "barrel", "chest", "bookshelf", "door")) return fl("holz", 0.85, 0.03, "holz");
        // "polished_andesite" and "smooth_stone" land here with grip 1.00 before the general stone
        // rule can see them.
        if (hat(id, "concrete", "polished", "smooth", "blackstone", "deepslate_tiles", "quartz", "terracotta")) return fl("asphalt", 1.00, 0.02, "stein");
        if (hat(id, "stone", "brick", "andesite", "diorite", "granite", "tuff", "basalt", "netherrack", "end_stone", "obsidian", "cobble", "deepslate", "prismarine", "calcite", "dripstone")) return fl("stein", 0.95, 0.02, "stein");
        // Ids matching no rule, such as "glass", get grip 0.85 with stone as their material.
        return fl("sonst", 0.85, 0.05, "stein");
    }

    // ---------------- Aufprall-Feedback ----------------

    /** Tick zählen — die Aufprall-Entprellung misst in Ticks. */
    private static int tickNo;
    static void tick() { tickNo++; }

    /**
     * Aufprall-Feedback mit Systemsounds und Block-Partikeln: erst ab Tempo 2, Partikel ab Tempo 4,
     * je Körper höchstens einmal alle 6 Ticks. Bei aktivem Skript wird "aufprall" gemeldet.
     */
    static void impact(ClientLevel lv, Rigid.Box b, double x, double y, double z, double speed) {
        // Below speed 2 nothing happens: no debounce stamp, no sound, no script event.
        if (speed < 2.0) return;
        // Example: a hit stamped at tick 100 blocks hits at ticks 101 to 105; tick 106 plays
        // again.
        if (tickNo - b.letzterAufprall < 6) return; // ein Schlag pro Kontaktmoment reicht
        b.letzterAufprall = tickNo;
        M m = b.mat;
        // A body without material falls back to the wood hit sound, gets no particles and reports
        // an empty material name.
        String sound = m == null ? "minecraft:block.wood.hit" : m.sound();
        Identifier id = Identifier.tryParse(sound);
        @SuppressWarnings("deprecation")
        SoundEvent ev = id == null ? null : BuiltInRegistries.SOUND_EVENT.getValue(id);
        // st maps speed 0..8 onto 0..1: speed 4 gives st 0.5, volume 0.625 and pitch 1.025, plus
        // 0.2 when |hx+hy+hz| is below 0.9.
        double st = Math.min(1.0, speed / 8.0);
        if (ev != null)
            lv.playLocalSound(x, y, z, ev, SoundSource.BLOCKS,
                (float) (0.25 + 0.75 * st), (float) (1.25 - 0.45 * st + (Math.abs(b.hx + b.hy + b.hz) < 0.9 ? 0.2 : 0.0)), false);
        // Particles need speed above 4, a material, and a particle id that resolves to a block.
        if (speed > 4.0 && m != null) {
            Identifier pid = Identifier.tryParse(m.partikel());
            @SuppressWarnings("deprecation")
            Block bl = pid == null ? null : BuiltInRegistries.BLOCK.getValue(pid);
            if (bl != null) {
                BlockState bs = bl.defaultBlockState();
                // The count is speed/2 truncated and capped at 6: speed 5 gives 2, speed 20 gives
                // 6.
                int n = Math.min(6, (int) (speed / 2.0));
                for (int i = 0; i < n; i++)
                    lv.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, bs, BlockPos.containing(x, y, z)),
                        x, y, z, (Math.random() - 0.5) * 0.4, 0.15 + Math.random() * 0.2, (Math.random() - 0.5) * 0.4);
            }
        }
        if (ScriptHost.aktiv()) {
            JsonObject o = new JsonObject();
            o.addProperty("material", m == null ? "" : m.name());
            o.addProperty("x", x); o.addProperty("y", y); o.addProperty("z", z);
            // Rounded to one decimal: 5.26 becomes round(52.6) = 53, then 5.3.
            o.addProperty("staerke", Math.round(speed * 10) / 10.0);
            ScriptHost.fire("aufprall", o.toString());
        }
    }
}
