package de.draneren.cryocore;

import de.draneren.cryocore.shadow.mozilla.javascript.Context;
import de.draneren.cryocore.shadow.mozilla.javascript.NativeArray;
import de.draneren.cryocore.shadow.mozilla.javascript.Scriptable;
import de.draneren.cryocore.shadow.mozilla.javascript.ScriptableObject;
import de.draneren.cryocore.shadow.mozilla.javascript.Undefined;
import de.draneren.cryocore.shadow.mozilla.javascript.Wrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Benannte Zonen je Modul, angelegt mit {@code ctx.zone(id, def)}:
 * Quader {@code {min: [x,y,z], max: [x,y,z]}} und/oder Kugel {@code {center: [x,y,z], radius: r}},
 * dazu optional {@code level} ('overworld', 'nether', 'end', volle id oder ServerLevel).
 * Jeden Tick wird geprüft, welche Spieler drin sind; Betreten und Verlassen feuern
 * zoneEin und zoneAus mit (spieler, id, modul).
 */
public final class Zonen {

    /**
     * Script calls go to INSTANCE, but all zones live in the static ZONEN and are shared.
     */
    public static final Zonen INSTANCE = new Zonen();
    private Zonen() {}

    private static final String FORM =
        "zone: {min:[x,y,z], max:[x,y,z]} und/oder {center:[x,y,z], radius:r} erwartet";

    private static final class Zone {
        final String modul, id;
        final ServerLevel level;
        /**
         * min and max are either both set or both null. When mitte is null, r is 0 and unused.
         */
        final double[] min, max, mitte; // null = diese Form fehlt
        final double r;
        /** Spieler, die beim letzten Tick drin waren. */
        final Set<UUID> drin = new HashSet<>();

        Zone(String modul, String id, ServerLevel level, double[] min, double[] max, double[] mitte, double r) {
            this.modul = modul; this.id = id; this.level = level;
            this.min = min; this.max = max; this.mitte = mitte; this.r = r;
        }

        /** Corners count as inside; with both shapes a point must lie in both. */
        boolean enthaelt(Object lv, double x, double y, double z) {
            // Levels compare by identity; a null or different level is never inside.
            if (lv != level) return false;
            // max is non-null whenever min is, since both are set together.
            if (min != null && (x < min[0] || y < min[1] || z < min[2] || x > max[0] || y > max[1] || z > max[2]))
                return false;
            if (mitte == null) return true;
            double dx = x - mitte[0], dy = y - mitte[1], dz = z - mitte[2];
            // Comparing squares avoids a root. With r = 5 and an offset of (3, 4, 0): 9 + 16 = 25
            // <= 25, so the point is inside.
            return dx * dx + dy * dy + dz * dz <= r * r;
        }
    }

    /** Modul -> id -> Zone, in der Reihenfolge des Anlegens. */
    private static final Map<String, Map<String, Zone>> ZONEN = new LinkedHashMap<>();

    /** Legt die Zone an oder ersetzt sie. */
    static void anlegen(String modul, String id, Object def) {
        if (id == null || id.isEmpty()) throw new IllegalArgumentException("zone: id fehlt");
        if (!(def instanceof Scriptable s)) throw new IllegalArgumentException(FORM);
        // vec gives null for an absent value and throws for a value of the wrong kind.
        double[] a = vec(s, "min"), b = vec(s, "max"), mitte = vec(s, "center");
        Object r = ScriptableObject.getProperty(s, "radius");
        // A centre without a numeric radius, or min without max, forms no shape. It is an error
        // only when neither shape is complete.
        boolean quader = a != null && b != null, kugel = mitte != null && r instanceof Number;
        if (!quader && !kugel) throw new IllegalArgumentException(FORM);
        Object lv = ScriptableObject.getProperty(s, "level");
        // Scripts may pass a wrapped Java object; unwrapping lets a ServerLevel be recognised.
        if (lv instanceof Wrapper w) lv = w.unwrap();
        // A missing level means the overworld, as with cryo.level().
        ServerLevel level = lv instanceof ServerLevel l ? l
            : Api.INSTANCE.level(lv instanceof CharSequence c ? c.toString() : null);
        // An unknown name or a value of the wrong type fails here, before any zone is stored or
        // replaced.
        if (level == null) throw new IllegalArgumentException("zone: unbekanntes level '" + lv + "'");
        // Corners may be given in any order.
        Zone z = new Zone(modul, id, level,
            quader ? new double[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2])} : null,
            quader ? new double[]{Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2])} : null,
            kugel ? mitte : null, kugel ? ((Number) r).doubleValue() : 0);
        // Putting an existing id keeps that zone's place in the insertion order.
        Zone alt = ZONEN.computeIfAbsent(modul, k -> new LinkedHashMap<>()).put(id, z);
        // Replacing keeps who was inside, so a module reload that sets up the same zone again
        // fires no second zoneEin; the next tick sends zoneAus to whoever the new shape leaves out.
        if (alt != null) z.drin.addAll(alt.drin);
    }

    /** Removing a zone fires no zoneAus; its state is simply dropped. */
    static void entfernen(String modul, String id) {
        Map<String, Zone> m = ZONEN.get(modul);
        if (m == null) return;
        m.remove(id);
        // Empty module maps are dropped, so info() and tick() skip them.
        if (m.isEmpty()) ZONEN.remove(modul);
    }

    static void entferneVon(String modul) {
        // Drops every zone of the module at once, also without zoneAus.
        ZONEN.remove(modul);
    }

    /** Jeder Tick: wer ist wo drin? Wechsel feuern zoneEin/zoneAus. */
    static void tick() {
        // Nothing to do before the server exists or while there are no zones.
        if (ZONEN.isEmpty() || CryoCore.SERVER == null) return;
        // Copies, because event handlers may change the player list while this loop runs.
        List<ServerPlayer> ps = new ArrayList<>(CryoCore.SERVER.getPlayerList().getPlayers());
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer p : ps) online.add(p.getUUID());
        // A snapshot, because handlers may add or remove zones during the events fired below.
        List<Zone> alle = new ArrayList<>();
        for (Map<String, Zone> m : ZONEN.values()) alle.addAll(m.values());
        for (Zone z : alle) {
            // Players who logged out are forgotten without an event; "leave" already told scripts.
            z.drin.retainAll(online);
            for (ServerPlayer p : ps) {
                // A handler may have removed or replaced this zone; a stale zone fires nothing more.
                if (zone(z.modul, z.id) != z) break;
                Vec3 v = p.position();
                boolean jetzt = z.enthaelt(p.level(), v.x, v.y, v.z);
                // add and remove return false when the player was already in or out, so only a
                // change fires. Staying inside across ticks fires zoneEin just once.
                if (jetzt ? !z.drin.add(p.getUUID()) : !z.drin.remove(p.getUUID())) continue;
                Events.fire(jetzt ? "zoneEin" : "zoneAus", p, z.id, z.modul);
            }
        }
    }

    private static Zone zone(String modul, String id) {
        Map<String, Zone> m = ZONEN.get(modul);
        return m == null ? null : m.get(id);
    }

    private static double[] vec(Scriptable s, String k) {
        Object o = ScriptableObject.getProperty(s, k);
        if (o instanceof Wrapper w) o = w.unwrap();
        // NOT_FOUND, null and undefined all mean the value is absent.
        if (o == Scriptable.NOT_FOUND || o == null || o instanceof Undefined) return null;
        // Only the first three elements count; a shorter array falls through to the error.
        if (o instanceof NativeArray a && a.getLength() >= 3)
            return new double[]{Context.toNumber(a.get(0)), Context.toNumber(a.get(1)), Context.toNumber(a.get(2))};
        if (o instanceof double[] d && d.length >= 3) return new double[]{d[0], d[1], d[2]};
        if (o instanceof Vec3 v) return new double[]{v.x, v.y, v.z};
        if (o instanceof BlockPos p) return new double[]{p.getX(), p.getY(), p.getZ()};
        throw new IllegalArgumentException("zone: " + k + " muss [x,y,z] sein");
    }

    // --- cryo.zone ---

    /** Ids der Zonen eines Moduls. */
    public String[] ids(String modul) {
        Map<String, Zone> m = ZONEN.get(modul);
        // Ids come in creation order; an unknown module gives an empty array.
        return m == null ? new String[0] : m.keySet().toArray(new String[0]);
    }

    /** War der Spieler beim letzten Tick in der Zone? */
    public boolean drin(ServerPlayer p, String modul, String id) {
        Zone z = zone(modul, id);
        // Reflects the last tick, not the current position, so it can differ from enthaelt right
        // after a move.
        return p != null && z != null && z.drin.contains(p.getUUID());
    }

    /** Die Spieler, die gerade in der Zone sind. */
    public ServerPlayer[] spieler(String modul, String id) {
        Zone z = zone(modul, id);
        List<ServerPlayer> out = new ArrayList<>();
        if (z != null) for (UUID u : z.drin) {
            // Players who went offline since the last tick are skipped.
            ServerPlayer p = CryoCore.SERVER.getPlayerList().getPlayer(u);
            if (p != null) out.add(p);
        }
        return out.toArray(new ServerPlayer[0]);
    }

    /** Liegt der Punkt in der Zone? Für Entities, Rigs und Orte. */
    public boolean enthaelt(String modul, String id, ServerLevel level, double x, double y, double z) {
        Zone zo = zone(modul, id);
        // Checks the point now, regardless of which players drin tracks.
        return zo != null && zo.enthaelt(level, x, y, z);
    }

    public String info() {
        StringBuilder sb = new StringBuilder();
        int n = 0, drin = 0;
        for (var e : ZONEN.entrySet()) {
            n += e.getValue().size();
            for (Zone z : e.getValue().values()) drin += z.drin.size();
            sb.append(sb.length() == 0 ? " (" : "; ").append(e.getKey()).append(": ")
                .append(String.join(", ", e.getValue().keySet()));
        }
        // Example: module m with zones a and b and one player inside gives "zonen: 2 Zonen, 1
        // Spieler drin (m: a, b)". Without zones the result is "zonen: 0 Zonen, 0 Spieler drin".
        return "zonen: " + n + " Zonen, " + drin + " Spieler drin" + (sb.length() == 0 ? "" : sb + ")");
    }
}
