/*
 * Builds physics objects from prefab descriptions in JSON and keeps the parsed JSON in a static
 * cache for ten seconds. laden reads the prefab from the local config folder if the file exists,
 * otherwise from the cryo resources, and caches the result even when nothing was found. spawn
 * first creates the bodies from "koerper" in list order, then registers subscriptions and zones
 * for the group, and finally creates joints from "gelenke". Joints refer to bodies by their
 * position in that list. reset clears the cache so the next load reads the prefab again.
 */
package de.draneren.cryocore.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Prefab-Katalog: Bauteil-Anordnungen, deklarativ als JSON beschrieben.
 *
 * <p>Die Prefabs liegen als Ressourcen unter {@code assets/cryo/prefabs/*.json} und sind in
 * {@code config/cryoclient-prefabs/*.json} überschreibbar (Vorrang). Geladene Prefabs werden
 * 10 Sekunden zwischengespeichert, Änderungen greifen also ohne Neustart.</p>
 */
final class Prefabs {
    private Prefabs() {}

    /**
     * Cache entry: json is null when the prefab was missing or unreadable, so a failed load is
     * also remembered. The next attempt happens only after the entry is 10 seconds old.
     */
    private static final class Eintrag {
        final JsonObject json;
        final long zeit;
        Eintrag(JsonObject j, long z) {
            json = j;
            zeit = z;
        }
    }

    /** Geparste Prefabs samt Ladezeit; ein Eintrag gilt 10 Sekunden. */
    private static final Map<String, Eintrag> CACHE = new HashMap<>();

    /** Obergrenze der Körper pro Prefab. */
    private static final int MAX_KOERPER = 40;

    /**
     * Clearing the cache makes the next laden call reread every prefab, however young its entry
     * is.
     */
    static void reset() { CACHE.clear(); }

    /** Ladekette: config/cryoclient-prefabs/X.json, sonst Ressource cryo:prefabs/X.json. */
    private static JsonObject laden(String name) {
        // Rejects any name that is not 1 to 64 characters from lowercase letters, digits, _ . /
        // and -, and any name containing "..". A rejected name returns null and is not cached;
        // slashes still allow subfolders.
        if (!name.matches("[a-z0-9_./-]{1,64}") || name.contains("..")) return null;
        long jetzt = System.currentTimeMillis();
        Eintrag e = CACHE.get(name);
        // An entry counts as fresh below 10000 ms, including cached nulls. For an entry loaded at
        // t=1000, a call at t=10999 gets the cached value, while a call at t=11000 reloads.
        if (e != null && jetzt - e.zeit < 10_000) return e.json;
        JsonObject o = null;
        try {
            Path lokal = Path.of("config", "cryoclient-prefabs", name + ".json");
            // An existing local file takes precedence. If it fails to parse, the exception skips
            // the resource fallback, so o stays null.
            if (Files.exists(lokal)) {
                // getAsJsonObject throws if the top level is not an object; the catch below turns
                // that into a warning and a null result.
                o = JsonParser.parseString(Files.readString(lokal)).getAsJsonObject();
            } else {
                ResourceManager rm = Minecraft.getInstance().getResourceManager();
                Optional<Resource> res = rm.getResource(Identifier.fromNamespaceAndPath("cryo", "prefabs/" + name + ".json"));
                // try-with-resources closes the resource stream after parsing.
                if (res.isPresent()) try (InputStream in = res.get().open()) {
                    o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                }
            }
        } catch (Exception ex) {
            CryoClient.LOG.warn("Prefab {} unlesbar: {}", name, ex.toString());
        }
        // The result is stored with the time of this attempt, whether or not it succeeded.
        CACHE.put(name, new Eintrag(o, jetzt));
        return o;
    }

    /**
     * d and s fall back to def only when the key is absent or not a primitive; other values are
     * converted by Gson.
     */
    private static double d(JsonObject o, String k, double def) { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : def; }
    private static String s(JsonObject o, String k, String def) { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : def; }
    /**
     * Needs an array of at least three elements; further elements are ignored.
     */
    private static double[] v3(JsonObject o, String k, double[] def) {
        if (!o.has(k) || !o.get(k).isJsonArray() || o.getAsJsonArray(k).size() < 3) return def;
        JsonArray a = o.getAsJsonArray(k);
        return new double[] { a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble() };
    }

    /**
     * Setzt das Prefab {@code name} bei {@code (x,y,z)} in die Welt, legt seine Gelenke an und meldet
     * Abos und Zonen für {@code gruppe} an. Optionale {@code over}-Overrides: skala, yaw, material,
     * geschw, ttl, ebene, maske. Gibt die angelegten Objekte zurück (leer, wenn das Prefab fehlt).
     */
    static List<Phys.Obj> spawn(ClientLevel lv, String name, double x, double y, double z,
                                double gx, double gy, double gz, JsonObject over, String gruppe) {
        List<Phys.Obj> out = new ArrayList<>();
        JsonObject p = laden(name);
        if (p == null) {
            CryoClient.LOG.warn("Prefab {} nicht gefunden", name);
            return out;
        }
        // The scale is clamped to [0.1, 8], so 20 becomes 8 and 0.01 becomes 0.1. Without
        // overrides it is 1.
        double skala = over == null ? 1.0 : Math.max(0.1, Math.min(8.0, d(over, "skala", 1.0)));
        double yaw = Math.toRadians(over == null ? 0.0 : d(over, "yaw", 0.0));
        double cs = Math.cos(yaw), sn = Math.sin(yaw);
        // A material override replaces the material of every body in the prefab.
        String matUeber = over == null ? null : s(over, "material", null);
        // Zusatzgeschwindigkeit aus den Overrides, wird jedem Körper addiert.
        double[] extraV = over == null ? new double[] { 0, 0, 0 } : v3(over, "geschw", new double[] { 0, 0, 0 });
        List<Rigid.Box> boxen = new ArrayList<>();

        // Without a "koerper" array, no bodies are created, and every joint is then skipped by the
        // index check.
        JsonArray ks = p.has("koerper") && p.get("koerper").isJsonArray() ? p.getAsJsonArray("koerper") : new JsonArray();
        for (JsonElement el : ks) {
            // Using break instead of continue means no entry is ever skipped. Each list position
            // in boxen therefore matches its JSON position, which joint indices rely on. The list
            // also ends at 40 bodies.
            if (boxen.size() >= MAX_KOERPER || !el.isJsonObject()) break;
            JsonObject k = el.getAsJsonObject();
            double[] pos = v3(k, "pos", new double[] { 0, 0, 0 });
            // Lokale Position (x,z) um den Prefab-Yaw gedreht und skaliert.
            double px = (pos[0] * cs + pos[2] * sn) * skala;
            // For a yaw of 90°, cs=0 and sn=1, so a local pos of (1,0,0) becomes px=0, pz=-1,
            // before scaling.
            double pz = (-pos[0] * sn + pos[2] * cs) * skala;
            double py = pos[1] * skala;
            String mname = matUeber != null ? matUeber : s(k, "material", "holz");
            Mat.M mat = Mat.get(mname);
            // The block comes from the body, else from the material, else oak planks when Mat.get
            // returned null.
            String block = s(k, "block", mat != null ? mat.block() : "minecraft:oak_planks");
            double rest = mat != null ? mat.rest() : 0.2, fric = mat != null ? mat.fric() : 0.5;
            String form = s(k, "form", "quader");
            boolean kugel = "kugel".equals(form), zyl = "zylinder".equals(form);
            Rigid.Box b;
            if (zyl) {
                // laenge is halved to a half length with a minimum of 0.1, and the radius has a
                // minimum of 0.05, both after scaling.
                b = Rigid.neuZylinder(lv, block, x + px, y + py, z + pz,
                        Math.max(0.1, d(k, "laenge", 1.0) * 0.5 * skala), Math.max(0.05, d(k, "radius", 0.30) * skala),
                        rest, fric);
            } else if (kugel) {
                b = Rigid.neuKugel(lv, block, x + px, y + py, z + pz, Math.max(0.05, d(k, "radius", 0.30) * skala), rest, fric);
            } else {
                double[] g = v3(k, "groesse", new double[] { 0.4, 0.4, 0.4 });
                // A positive masse is scaled with the cube of skala, so masse 2 at skala 2 gives
                // 16. A missing or non-positive masse passes -1.
                b = Rigid.neuMasse(lv, block, x + px, y + py, z + pz, g[0] * skala, g[1] * skala, g[2] * skala,
                        rest, fric, d(k, "masse", -1) > 0 ? d(k, "masse", -1) * skala * skala * skala : -1);
            }
            // A failed body creation ends the whole loop, again keeping joint indices aligned.
            if (b == null) break;
            b.mat = mat;
            // Kugeln bleiben ungedreht; Zylinder lassen sich zusätzlich per 'kippen' um Z neigen.
            if (!kugel) b.q.rotationY(-yaw - Math.toRadians(d(k, "yaw", 0.0)));
            // The tilt is applied after the yaw rotation, and only to cylinders that have
            // "kippen".
            if (zyl && k.has("kippen")) b.q.rotateZ(Math.toRadians(d(k, "kippen", 0.0)));
            double[] gv = v3(k, "geschw", new double[] { 0, 0, 0 });
            // The body velocity is rotated like the position but not scaled. The override velocity
            // is added unrotated in world axes.
            b.v.set(gv[0] * cs + gv[2] * sn + extraV[0], gv[1] + extraV[1], -gv[0] * sn + gv[2] * cs + extraV[2]);
            if (k.has("ebene")) b.ebene = (int) d(k, "ebene", 1);
            if (k.has("maske")) b.maske = (int) d(k, "maske", -1);
            // Being set after the body values, the override ebene and maske win.
            if (over != null && over.has("ebene")) b.ebene = (int) d(over, "ebene", 1);
            if (over != null && over.has("maske")) b.maske = (int) d(over, "maske", -1);
            double ttl = over != null && over.has("ttl") ? d(over, "ttl", 0) : d(k, "ttl", 0);
            // ttl is in seconds, capped at 600, and converted to ticks. The cast comes before the
            // factor, so 2.7 becomes 2 and then 40 ticks. An override ttl of 0 suppresses the
            // body's ttl.
            if (ttl > 0) b.ttl = (int) Math.min(600, ttl) * 20;
            if (k.has("dauer") && k.get("dauer").getAsBoolean()) b.dauer = true;
            if (k.has("fest") && k.get("fest").getAsBoolean()) { b.fest = true; b.festUrspr = true; }
            // Each body goes into the global physics list, the result list and boxen, which serves
            // for joint index lookup.
            Phys.objs().add(b);
            out.add(b);
            boxen.add(b);
        }
        // Abos ("e") und Zonen ("z") werden nur mit einer Gruppe angemeldet.
        if (p.has("abos") && p.get("abos").isJsonArray())
            for (JsonElement el : p.getAsJsonArray("abos")) {
                // Each subscription is copied behind a leading "e" marker; without a group it is
                // built but discarded.
                JsonArray a = new JsonArray();
                a.add("e");
                for (JsonElement x2 : el.getAsJsonArray()) a.add(x2);
                if (gruppe != null) PhysEvents.abo(gruppe, a);
            }
        if (p.has("zonen") && p.get("zonen").isJsonArray())
            for (JsonElement el : p.getAsJsonArray("zonen")) {
                JsonArray zz = el.getAsJsonArray();
                JsonArray a = new JsonArray();
                a.add("z");
                // All zone elements are copied unchanged behind the "z" marker.
                for (int i = 0; i < zz.size(); i++) a.add(zz.get(i));
                // The zone origin is the spawn point, like the group origin that Overlay passes.
                if (gruppe != null) PhysEvents.zone(gruppe, x, y, z, a);
            }
        // Gelenke: [art, i, j, ax,ay,az, bx,by,bz, weitere Parameter, untere/obere Grenze, ...].
        //  • Anker a gehört zu Körper i, Anker b zu Körper j (skaliert).
        //  • j < 0 → Anker b wird ein Weltpunkt relativ zum Spawnpunkt.
        if (p.has("gelenke") && p.get("gelenke").isJsonArray())
            for (JsonElement el : p.getAsJsonArray("gelenke")) try {
                // Each joint has its own try block, so a malformed joint is logged and the
                // remaining joints are still created.
                JsonArray a = el.getAsJsonArray();
                int ia = a.get(1).getAsInt(), ib = a.get(2).getAsInt();
                // ia must name an existing body. ib may be negative for a world anchor but not
                // past the body count; invalid joints are skipped silently.
                if (ia < 0 || ia >= boxen.size() || ib >= boxen.size()) continue;
                double[] la = { a.get(3).getAsDouble() * skala, a.get(4).getAsDouble() * skala, a.get(5).getAsDouble() * skala };
                double[] lb = { a.get(6).getAsDouble() * skala, a.get(7).getAsDouble() * skala, a.get(8).getAsDouble() * skala };
                // The world anchor is the spawn point plus the scaled offset, without the prefab
                // yaw.
                if (ib < 0) { lb[0] += x; lb[1] += y; lb[2] += z; }
                // Parameter 9 is scaled like a length, while 10 to 12 are passed unscaled; missing
                // values become 0.
                Phys.Obj j = Rigid.verbinde(lv, a.get(0).getAsString(), boxen.get(ia), la,
                        ib < 0 ? null : boxen.get(ib), lb,
                        a.size() > 9 ? a.get(9).getAsDouble() * skala : 0, a.size() > 10 ? a.get(10).getAsDouble() : 0,
                        a.size() > 11 ? a.get(11).getAsDouble() : 0, a.size() > 12 ? a.get(12).getAsDouble() : 0);
                // Limits are set only from 15 elements on. A JSON null at 13 or 14 is passed as
                // NaN.
                if (j instanceof Rigid.JointObj jo && a.size() > 14)
                    jo.grenzen(a.get(13).isJsonNull() ? Double.NaN : a.get(13).getAsDouble(),
                            a.get(14).isJsonNull() ? Double.NaN : a.get(14).getAsDouble(),
                            a.size() > 15 ? a.get(15).getAsDouble() : 0, a.size() > 16 ? a.get(16).getAsDouble() : 0);
                // A null joint is dropped, so out may hold fewer joints than listed.
                if (j != null) { Phys.objs().add(j); out.add(j); }
            } catch (RuntimeException ex) {
                CryoClient.LOG.warn("Prefab {}: Gelenk unlesbar: {}", name, ex.toString());
            }
        // out lists the created bodies first, then the joints, each in JSON order.
        return out;
    }
}
