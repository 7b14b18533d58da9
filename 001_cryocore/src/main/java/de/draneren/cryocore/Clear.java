package de.draneren.cryocore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Aufräumen: entfernt geladene Rigs und cryo-getaggte Entities eines Moduls (oder aller)
 *  samt der Blöcke, die die Rigs aufgestellt haben. */
final class Clear {

    private Clear() {
    }

    static Set<String> names() {
        Set<String> s = new LinkedHashSet<>(Modules.MODULES.keySet());
        for (Rig r : Rig.ALL.values())
            s.add(r.module); // auch Module, deren JS gerade nicht geladen ist
        s.add("alle");
        return s;
    }

    /** Räumt modul (oder "alle"); radius < 0 = überall, sonst nur im Umkreis um die Quelle. */
    static String run(CommandSourceStack src, String module, double radius) {
        boolean all = module.equals("alle");
        if (!all && !names().contains(module))
            return "Unbekanntes Modul '" + module + "'. Bekannt: " + String.join(", ", names());

        ServerLevel lvl = src.getLevel();
        Vec3 pos = src.getPosition();
        boolean limited = radius >= 0;
        int rigs = 0, loose = 0, blocks = 0, skipped = 0;
        Set<String> mods = new LinkedHashSet<>();

        // Rigs: geladene werden entfernt, ungeladene bleiben unberührt
        for (Rig r : new ArrayList<>(Rig.ALL.values())) {
            if (!all && !r.module.equals(module))
                continue;
            if (!r.isLoaded()) {
                skipped++;
                continue;
            }
            // With a radius, rigs in other dimensions or outside the radius (measured from the
            // root) are kept.
            if (limited && (r.getRoot().level() != lvl || dist(r.getRoot(), pos) > radius))
                continue;
            // Erst die vom Rig aufgestellten Blöcke entfernen, dann Teile + Wurzel
            blocks += clearBlocks(r);
            // lose Entities des Rigs über den Tag cryo.o.<rigId>
            for (Entity e : TagIndex.byTag("cryo.o." + r.getId())) {
                e.discard();
                loose++;
            }
            mods.add(r.module);
            r.remove();
            rigs++;
        }
        // übrige Entities mit dem Modul-Tag cryo.<modul>
        Set<String> tagsOf = new LinkedHashSet<>();
        if (all)
            tagsOf.addAll(Modules.MODULES.keySet());
        else
            tagsOf.add(module);
        for (String m : tagsOf) {
            for (Entity e : TagIndex.byTag("cryo." + m)) {
                if (e.isRemoved())
                    continue; // schon mit einem Rig oben entfernt
                if (limited && e.level() != lvl)
                    continue;
                if (limited && dist(e, pos) > radius)
                    continue;
                // Players are never removed, even when they carry a module tag.
                if (e instanceof Player)
                    continue;
                e.discard();
                loose++;
            }
        }
        String was = all ? "alle Module" : "Modul '" + module + "'";
        String where = limited
                ? " im Umkreis von " + (radius == Math.rint(radius) ? String.valueOf((long) radius) : String.valueOf(radius)) + " Blöcken"
                : "";
        String out = "CryoCore clear: " + was + where + " – " + rigs + " Rigs, " + loose + " weitere Entities, " + blocks + " Blöcke entfernt.";
        // The note on skipped rigs only appears with no radius, because ones counted as skipped
        // here could be outside the radius anyway.
        if (skipped > 0 && !limited)
            out += " " + skipped + " Rigs sind nicht geladen und blieben unberührt.";
        CryoCore.LOG.info(out);
        return out;
    }

    private static double dist(Entity e, Vec3 p) {
        return e.position().distanceTo(p);
    }

    /** Setzt die aufgestellten Blöcke des Rigs zurück auf Luft. */
    private static int clearBlocks(Rig r) {
        return clearBlocks((ServerLevel) r.getRoot().level(), r.getData(), r.getId());
    }

    /** Entfernt die Blöcke, die in den Rig-Daten unter "blocks" (Barriere) und "lights" (Licht)
     *  stehen. Zurück: wie viele Blöcke entfernt wurden. */
    static int clearBlocks(ServerLevel lvl, String data, String id) {
        int n = 0;
        try {
            // Null or empty data is read as an empty object, so 0 blocks are cleared; data that
            // cannot be parsed is logged and what has been counted so far is returned.
            JsonElement je = JsonParser.parseString(data == null || data.isEmpty() ? "{}" : data);
            if (!je.isJsonObject())
                return 0;
            JsonObject d = je.getAsJsonObject();
            n += clearList(lvl, d.get("blocks"), "minecraft:barrier");
            n += clearList(lvl, d.get("lights"), "minecraft:light");
        } catch (RuntimeException e) {
            CryoCore.LOG.warn("clear: rig.data von {} nicht lesbar: {}", id, e.getMessage());
        }
        return n;
    }

    /** Entfernt die gelisteten Positionen, soweit dort noch ein Block vom richtigen Typ steht. */
    private static int clearList(ServerLevel lvl, JsonElement list, String block) {
        if (list == null || !list.isJsonArray())
            return 0;
        int n = 0;
        for (JsonElement p : list.getAsJsonArray()) {
            // Entries that are not arrays, or have fewer than 3 coordinates, are skipped; more
            // elements than 3 are ignored.
            if (!p.isJsonArray() || p.getAsJsonArray().size() < 3)
                continue;
            JsonArray a = p.getAsJsonArray();
            // A position only counts if the expected block still stands there, so blocks that
            // players replaced are left alone.
            if (Api.INSTANCE.clearBlock(lvl, a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble(), block))
                n++;
        }
        return n;
    }
}
