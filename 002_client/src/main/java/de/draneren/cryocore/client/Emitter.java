/*
 * Keeps a static list of client-side particle emitters and spawns their particles. element() turns
 * a JSON object into an entry, or hands it to steuerung() when it carries an "op". Each frame()
 * call advances every entry's clock by the real time since the previous call. It then places the
 * entry at its group origin or on a synced rigid body, skips it if it is out of range, and calls
 * erzeuge() once per allowed particle. One shared token bucket, refilled from
 * Cfg.emitterMaxRate(), limits the total across all entries, and the per-period counts and CPU
 * time feed messung().
 */
package de.draneren.cryocore.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/**
 * Ein konfigurierbarer Partikelerzeuger. Ein Emitter haengt an einer Gruppe
 * oder, mit ziel = koerper:GRUPPE/INDEX, an einem Rigid-Body und wird lokal
 * gesprueht.
 *
 * <p>Ein globaler Partikel-Bucket dosiert die tatsaechliche Erzeugung nach
 * {@link Cfg#emitterMaxRate()}; was darueber hinausgeht, wird gedrosselt.
 * Emitter ausserhalb der Reichweite erzeugen nichts. {@link #messung()} meldet
 * gemessene Partikel/s und CPU-ms.
 */
final class Emitter {
    private Emitter() {}

    /**
     * Once 24 entries exist, element() rejects new definitions.
     */
    private static final int MAX = 24;
    private static final int MAX_RATE = 300;
    /**
     * The cap applies after bursts and rate are summed, and the burst counter is cleared first. So
     * a burst of 200 yields at most 40 particles and the rest is lost rather than carried over.
     */
    private static final int MAX_PRO_BILD = 40; // Obergrenze je Emitter und Bild
    /**
     * The check compares the squared distance with 64*64 = 4096 and also clears the rate
     * accumulator, so returning into range does not release a backlog.
     */
    private static final double REICHWEITE = 64.0; // ausserhalb: kein Spawn (Budget-Schutz)

    /**
     * Timestamp of the previous frame() call, from which dt is derived.
     */
    private static long letzte = System.nanoTime();
    /** Globaler Bucket (Tokens) — dosiert die tatsaechlich erzeugten Partikel. */
    private static double bucket = -1;  // -1 = noch nicht gefuellt -> halbe Sekunde Startguthaben
    /**
     * Nanoseconds spent inside frame() during the current measurement period.
     */
    private static long msNs;
    private static long nutzSek;        // Beginn der Messperiode
    private static int erzeugt, verworfen; // Periode laufend
    private static int proSek, verworfenSek;
    private static double ms;           // letzte Messperiode: Millisekunden CPU je Sekunde

    /**
     * t counts seconds since creation, kIdx -1 means no body target, erbe is the share of body
     * velocity passed on, and burst holds pending one-off particles.
     */
    private static final class Eintrag {
        String id, gruppe, kGruppe;
        int kIdx = -1;
        double rx, ry, rz;      // lokaler Offset zum Body-Ursprung
        Teil[] teile;
        double rate = 20;       // Partikel/s (0 = nur Bursts)
        double dauer, verz, t;  // verz: Start nach Verzoegerung; dauer: >0 Lebenszeit
        /**
         * acc carries the fractional part of rate*dt between frames. At rate 20 and 60 frames/s it
         * gains 0.333 per frame and releases one particle every third frame.
         */
        double acc, erbe;
        double vmin = 0.5, vmax = 1.5; // Bloecke/s
        /**
         * Cosine of the spread half-angle, so kegel() can sample the cone without converting
         * angles.
         */
        double cos = Math.cos(Math.toRadians(15));
        int burst, form;   // 0 punkt 1 kugel 2 box 3 scheibe 4 ring
        double[] groesse = {0.3, 0.3, 0.3};
        final Vector3d dir = new Vector3d(0, 1, 0);
        boolean pause;
        /**
         * Replaced in element() by a generator seeded from "seed" or the id hash, so the same id
         * and settings replay the same random sequence.
         */
        Random rnd = new Random(1);
    }

    private static final List<Eintrag> LISTE = new ArrayList<>();
    private static int naechsteId;      // laufender Zaehler fuer erzeugte Ids

    /**
     * Falls back to the default when the key is missing, not a primitive, or not convertible to a
     * number, since getAsDouble throws a RuntimeException.
     */
    private static double num(JsonObject o, String k, double def) {
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : def; }
        catch (RuntimeException e) { return def; }
    }

    /**
     * Accepts a single string or an array of strings and skips entries that do not resolve. An
     * empty result makes element() discard the emitter.
     */
    private static Teil[] teile(JsonElement je) {
        List<Teil> l = new ArrayList<>();
        if (je != null && je.isJsonArray()) {
            for (JsonElement x : je.getAsJsonArray()) {
                Teil t = teil(x.getAsString());
                if (t != null) l.add(t);
            }
        } else if (je != null && je.isJsonPrimitive()) {
            Teil t = teil(je.getAsString());
            if (t != null) l.add(t);
        }
        return l.toArray(new Teil[0]);
    }

    private record Teil(ParticleOptions opt, BlockState block) {}

    /**
     * Three forms are recognised: "dust:#RRGGBB:size" with size clamped to 0.3..4, "block:id" for
     * block particles, and otherwise a particle type id. Ids without a namespace get "minecraft:".
     * Example: "dust:#ff8000:2" gives colour 0xFF8000 at scale 2. Parse errors return null.
     */
    private static Teil teil(String s) {
        try {
            if (s.startsWith("dust:")) { // dust:#RRGGBB:groesse
                String[] p = s.split(":");
                // The mask keeps only the 24 colour bits.
                int c = Integer.parseInt(p[1].startsWith("#") ? p[1].substring(1) : p[1], 16) & 0xFFFFFF;
                float sc = p.length > 2 ? Math.max(0.3f, Math.min(4, Float.parseFloat(p[2]))) : 1;
                return new Teil(new DustParticleOptions(c, sc), null);
            }
            if (s.startsWith("block:")) {
                String bid = s.substring(6);
                Identifier key = Identifier.tryParse(bid.contains(":") ? bid : "minecraft:" + bid);
                Block b = key == null ? null : BuiltInRegistries.BLOCK.getValue(key);
                return b == null ? null : new Teil(null, b.defaultBlockState());
            }
            Identifier key = Identifier.tryParse(s.contains(":") ? s : "minecraft:" + s);
            Object type = key == null ? null : BuiltInRegistries.PARTICLE_TYPE.getValue(key);
            // Only particle types that are themselves ParticleOptions, that is types needing no
            // parameters, are accepted.
            if (type instanceof ParticleOptions opt) return new Teil(opt, null);
            return null;
        } catch (RuntimeException e) { return null; }
    }

    /**
     * Any entry with the same id is removed before the new one is built. If the new definition is
     * then rejected for the limit, a null group or no usable particles, the id ends up with no
     * entry.
     */
    static void element(String gruppe, JsonObject o) {
        String id = o.has("id") ? o.get("id").getAsString() : gruppe + "#em" + naechsteId++;
        if (o.has("op")) { steuerung(id, o); return; }
        for (int i = LISTE.size() - 1; i >= 0; i--) if (LISTE.get(i).id.equals(id)) LISTE.remove(i);
        if (LISTE.size() >= MAX || gruppe == null) return;
        Eintrag e = new Eintrag();
        e.id = id; e.gruppe = gruppe;
        e.teile = teile(o.get("partikel"));
        if (e.teile.length == 0) return;
        Overlay.origin(gruppe);
        JsonArray pos = o.has("pos") && o.get("pos").isJsonArray() ? o.getAsJsonArray("pos") : null;
        if (pos != null && pos.size() >= 3) { e.rx = pos.get(0).getAsDouble(); e.ry = pos.get(1).getAsDouble(); e.rz = pos.get(2).getAsDouble(); }
        String z = o.has("ziel") ? o.get("ziel").getAsString() : "";
        // For "koerper:kran/2" this yields kGruppe "kran" and kIdx 2. The check sl > 8 requires a
        // non-empty group name, and a non-numeric index leaves kGruppe null, so the group origin
        // is used.
        if (z.startsWith("koerper:")) {
            int sl = z.lastIndexOf('/');
            if (sl > 8) {
                try {
                    e.kGruppe = z.substring(8, sl);
                    e.kIdx = Integer.parseInt(z.substring(sl + 1));
                } catch (NumberFormatException ignored) { e.kGruppe = null; }
            }
        }
        // erbe is clamped to 0..1, rate to 0..300, burst to 0..200, and dauer and delay to zero or
        // more.
        e.erbe = Math.max(0, Math.min(1, num(o, "erbe", 0)));
        e.rate = Math.max(0, Math.min(MAX_RATE, num(o, "rate", 20)));
        e.burst = (int) Math.max(0, Math.min(200, num(o, "burst", 0)));
        e.dauer = Math.max(0, num(o, "dauer", 0));
        e.verz = Math.max(0, num(o, "verzoegerung", 0));
        e.form = switch (o.has("form") ? o.get("form").getAsString() : "punkt") {
            case "kugel" -> 1; case "box" -> 2; case "scheibe" -> 3; case "ring" -> 4; default -> 0;
        };
        if (o.has("groesse")) {
            JsonElement g = o.get("groesse");
            if (g.isJsonArray() && g.getAsJsonArray().size() >= 3) {
                JsonArray ga = g.getAsJsonArray();
                e.groesse = new double[]{ga.get(0).getAsDouble(), ga.get(1).getAsDouble(), ga.get(2).getAsDouble()};
            } else if (g.isJsonPrimitive()) {
                double r = g.getAsDouble(); e.groesse = new double[]{r, r, r};
            }
        }
        if (o.has("richtung") && o.get("richtung").isJsonArray() && o.getAsJsonArray("richtung").size() >= 3) {
            JsonArray d = o.getAsJsonArray("richtung");
            e.dir.set(d.get(0).getAsDouble(), d.get(1).getAsDouble(), d.get(2).getAsDouble());
            // A zero vector would not normalize, so it falls back to straight up.
            if (e.dir.lengthSquared() < 1e-9) e.dir.set(0, 1, 0);
            e.dir.normalize();
        }
        if (o.has("tempo")) {
            JsonElement t = o.get("tempo");
            if (t.isJsonArray() && t.getAsJsonArray().size() >= 2) {
                // Neither clamped nor ordered. erzeuge() interpolates linearly between the two
                // values.
                e.vmin = t.getAsJsonArray().get(0).getAsDouble(); e.vmax = t.getAsJsonArray().get(1).getAsDouble();
            } else if (t.isJsonPrimitive()) e.vmin = e.vmax = t.getAsDouble();
        }
        // Spread is in degrees, clamped to 0..180. At 180 the cosine is -1, which kegel() treats
        // as a full sphere.
        e.cos = Math.cos(Math.toRadians(Math.max(0, Math.min(180, num(o, "streuung", 15)))));
        e.rnd = new Random((long) num(o, "seed", id.hashCode()));
        LISTE.add(e);
    }

    private static void steuerung(String id, JsonObject o) {
        String op = o.get("op").getAsString();
        // Applies to every entry with the id. Iterating backwards keeps the indices valid when
        // "stop" removes one, and unknown ops do nothing.
        for (int i = LISTE.size() - 1; i >= 0; i--) {
            Eintrag e = LISTE.get(i);
            if (!e.id.equals(id)) continue;
            switch (op) {
                case "stop" -> LISTE.remove(i);
                case "pause" -> e.pause = true;
                case "weiter" -> e.pause = false;
                // Adds 1..200 particles, default 20. Because frame() lets paused entries run while
                // a burst is pending, a burst also fires during a pause.
                case "burst" -> e.burst += (int) Math.max(1, Math.min(200, num(o, "n", 20)));
                default -> { }
            }
        }
    }

    static void frame() {
        long jetzt = System.nanoTime();
        // Clamped to 0.1 s, so a stall does not release a large batch through the bucket or the
        // rate accumulator.
        double dt = Math.min(0.1, (jetzt - letzte) / 1e9);
        letzte = jetzt;
        // Resetting to -1 gives the next emitter a fresh half-second credit.
        if (LISTE.isEmpty()) { bucket = -1; return; }
        // Bucket mit der aktuellen Grenze auffuellen; geleert wird er nur
        // bei tatsaechlicher Erzeugung.
        double maxRate = Cfg.emitterMaxRate();
        // With a limit of 1000/s the bucket starts at 500 tokens, gains 1000*dt per call and never
        // exceeds 500.
        bucket = bucket < 0 ? maxRate * 0.5 : Math.min(maxRate * 0.5, bucket + maxRate * dt);
        Minecraft mc = Minecraft.getInstance();
        ClientLevel lv = mc.level;
        // The bucket is refilled even when nothing spawns, but this early return also skips the
        // measurement update.
        if (lv == null || mc.player == null || mc.isPaused()) return;
        for (int i = LISTE.size() - 1; i >= 0; i--) {
            Eintrag e = LISTE.get(i);
            double[] ur = Overlay.origin(e.gruppe);
            // An entry is dropped as soon as its group has no origin.
            if (ur == null) { LISTE.remove(i); continue; }
            e.t += dt;
            if (e.t < e.verz) continue;
            // Example: verz 1 and dauer 2 remove the entry once t exceeds 3 s.
            if (e.dauer > 0 && e.t > e.verz + e.dauer) { LISTE.remove(i); continue; }
            if (e.pause && e.burst == 0) continue;
            double bx = ur[0] + e.rx, by = ur[1] + e.ry, bz = ur[2] + e.rz;
            Vector3d vk = null;
            if (e.kGruppe != null) {
                Rigid.Box k = Sync.box(e.kGruppe, e.kIdx);
                // t has already advanced, so delay and lifetime keep running while the body is
                // missing.
                if (k == null) continue;          // Koerper (noch) nicht da
                // The offset is read in the body's frame: it is rotated by the body orientation q
                // and added to its position p.
                Vector3d r = k.q.transform(new Vector3d(e.rx, e.ry, e.rz));
                bx = k.p.x + r.x; by = k.p.y + r.y; bz = k.p.z + r.z;
                // Divided by 20 like the speeds in erzeuge(), which converts blocks per second to
                // per tick.
                if (e.erbe > 0) vk = new Vector3d(k.v).mul(e.erbe / 20.0);
            }
            double dx = bx - mc.player.getX(), dy = by - mc.player.getY(), dz = bz - mc.player.getZ();
            // A pending burst survives being out of range, because it is only cleared below.
            if (dx * dx + dy * dy + dz * dz > REICHWEITE * REICHWEITE) { e.acc = 0; continue; }
            int n = e.burst;
            e.burst = 0;
            if (!e.pause) {
                e.acc += e.rate * dt;
                int w = (int) e.acc; e.acc -= w; n += w;
            }
            n = Math.min(n, MAX_PRO_BILD);
            // Tokens are handed out in list order from the end, so later entries are served first.
            // With 12.7 tokens and n = 30, 12 are spawned, 18 are counted as throttled and 0.7
            // remains.
            int erlaubt = (int) Math.min(n, Math.max(0, bucket));
            bucket -= erlaubt;
            verworfen += n - erlaubt;
            erzeugt += erlaubt;
            for (int j = 0; j < erlaubt; j++) erzeuge(lv, e, bx, by, bz, vk);
        }
        msNs += System.nanoTime() - jetzt;
        // After more than a second the totals are published and the period restarts. ms is
        // normalised to milliseconds per second of wall time.
        if (jetzt - nutzSek > 1_000_000_000L) {
            ms = msNs / 1e6 / Math.max(1, (jetzt - nutzSek) / 1e9);
            proSek = erzeugt; verworfenSek = verworfen;
            msNs = 0; erzeugt = 0; verworfen = 0; nutzSek = jetzt;
        }
    }

    /** Tatsaechliche Partikel/s (nach Drosselung) + CPU je Sekunde. */
    static String messung() {
        // Reports the last completed period, not the running one.
        return String.format("Emitter %d: %d Partikel/s (%d gedrosselt, Grenze %d), %.2f ms/s",
                LISTE.size(), proSek, verworfenSek, Cfg.emitterMaxRate(), ms);
    }

    /**
     * Picks a start offset from the shape, a direction from kegel() and a speed, then optionally
     * adds the inherited body velocity.
     */
    private static void erzeuge(ClientLevel lv, Eintrag e, double bx, double by, double bz, Vector3d vk) {
        Random r = e.rnd;
        double ox = 0, oy = 0, oz = 0;
        switch (e.form) {
            case 1 -> { // kugel, gleichverteilt
                // Scaling a uniform direction by the cube root of a uniform value spreads points
                // evenly through the volume. Per-axis sizes stretch the sphere into an ellipsoid.
                Vector3d v = zufallRichtung(r).mul(Math.cbrt(r.nextDouble()));
                ox = v.x * e.groesse[0]; oy = v.y * e.groesse[1]; oz = v.z * e.groesse[2];
            }
            case 2 -> { // box
                ox = (r.nextDouble() * 2 - 1) * e.groesse[0];
                oy = (r.nextDouble() * 2 - 1) * e.groesse[1];
                oz = (r.nextDouble() * 2 - 1) * e.groesse[2];
            }
            case 3, 4 -> { // scheibe / ring: Kreis um die Emitterachse
                double a = r.nextDouble() * Math.PI * 2;
                // The square root spreads points evenly over the disc, while the ring fixes the
                // radius at 1. Both shapes use only groesse[0].
                double rad = e.form == 4 ? 1 : Math.sqrt(r.nextDouble());
                // Orthonormalbasis zur Achse
                Vector3d t1 = Math.abs(e.dir.y) < 0.9 ? new Vector3d(0, 1, 0).cross(e.dir).normalize()
                        : new Vector3d(1, 0, 0);
                // t1 is up crossed with the axis, or the x axis when the axis is nearly vertical,
                // and t2 = dir x t1 completes the plane around the axis.
                Vector3d t2 = new Vector3d(e.dir).cross(t1);
                ox = (t1.x * Math.cos(a) + t2.x * Math.sin(a)) * rad * e.groesse[0];
                oy = (t1.y * Math.cos(a) + t2.y * Math.sin(a)) * rad * e.groesse[0];
                oz = (t1.z * Math.cos(a) + t2.z * Math.sin(a)) * rad * e.groesse[0];
            }
            default -> { }
        }
        Vector3d d = kegel(e, r);
        // Speed is uniform between vmin and vmax, converted to blocks per tick.
        double v = (e.vmin + (e.vmax - e.vmin) * r.nextDouble()) / 20.0;
        double vx = d.x * v + (vk == null ? 0 : vk.x);
        double vy = d.y * v + (vk == null ? 0 : vk.y);
        double vz = d.z * v + (vk == null ? 0 : vk.z);
        // With a single part no random value is drawn, which keeps the sequence unchanged.
        Teil t = e.teile[e.teile.length == 1 ? 0 : r.nextInt(e.teile.length)];
        double x = bx + ox, y = by + oy, z = bz + oz;
        // Block particles need the block position of the spawn point, so their options are rebuilt
        // for every particle.
        ParticleOptions opt = t.opt() != null ? t.opt() :
                new BlockParticleOption(ParticleTypes.BLOCK, t.block(), BlockPos.containing(x, y, z));
        lv.addParticle(opt, x, y, z, vx, vy, vz);
    }

    private static Vector3d zufallRichtung(Random r) {
        // A uniform z in [-1,1] with a uniform azimuth gives directions spread evenly over the
        // sphere.
        double z = r.nextDouble() * 2 - 1, a = r.nextDouble() * Math.PI * 2;
        double s = Math.sqrt(1 - z * z);
        return new Vector3d(s * Math.cos(a), z, s * Math.sin(a));
    }

    /** Kegel um die Emitterrichtung; gleichverteilt ueber die Flaeche. */
    private static Vector3d kegel(Eintrag e, Random r) {
        // At a spread of about 180 degrees the cone is the full sphere.
        if (e.cos <= -0.999) return zufallRichtung(r);
        // Drawing the cosine uniformly in [cos,1] covers the spherical cap evenly. At 15 degrees c
        // lies in [0.966,1].
        double c = e.cos + (1 - e.cos) * r.nextDouble();
        double s = Math.sqrt(Math.max(0, 1 - c * c));
        double a = r.nextDouble() * Math.PI * 2;
        Vector3d t1 = Math.abs(e.dir.y) < 0.9 ? new Vector3d(0, 1, 0).cross(e.dir).normalize()
                : new Vector3d(1, 0, 0);
        Vector3d t2 = new Vector3d(e.dir).cross(t1);
        return new Vector3d(e.dir).mul(c).fma(s * Math.cos(a), t1).fma(s * Math.sin(a), t2).normalize();
    }

    /**
     * Removes every emitter of the group, whatever its body target.
     */
    static void vergiss(String gruppe) { LISTE.removeIf(e -> e.gruppe.equals(gruppe)); }

    static void reset() { LISTE.clear(); }

    static int anzahl() { return LISTE.size(); }
}
