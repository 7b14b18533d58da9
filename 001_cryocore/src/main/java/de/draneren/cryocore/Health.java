/*
 * Collects timing figures and counts for a periodic report (minute()) and a diagnostic snapshot
 * (check()), both built as Gson JSON. Hooks elsewhere add nanoseconds to cryoNs and trackerNs.
 * minute() turns these into milliseconds per tick over the ticks since its previous call, then
 * zeroes them. Before zeroing, it folds trackerNs into trackerTotal so that trackerMsSince() can
 * keep measuring across that reset. The world is only read; the only state written is these static
 * counters and marks.
 */
package de.draneren.cryocore;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Messwerte und Diagnose: Minutenzeile und Zustandsbild als JSON.
 *  Alles rein lesend. */
public final class Health {
    private Health() {}

    // Sammel-Akkus, die die Hooks befüllen (Nanosekunden).
    static long cryoNs;     // alles, was CryoCore-Zeit kostet
    /**
     * minute() adds this to trackerTotal and then resets it to zero.
     */
    public static long trackerNs; // Tracker-Zeit seit der letzten Minutenzeile

    /**
     * Both marks are set only by trackerMsSince(), so each call measures from the previous one.
     */
    private static long trackerMark, tickMark;   // letzte Marken, für die Sekundenzeile
    private static long trackerTotal;            // aufsummierte Tracker-Zeit aller abgeschlossenen Minuten
    /**
     * Value of Modules.tick at the previous minute() call; on the first call it is 0.
     */
    private static long ticksAtMinute; // Marke für die Minutenzeile

    // Ampelgrenzen für die Entity-Zahl.
    public static final int ENTITY_GELB = 1500;
    public static final int ENTITY_ROT = 3000;

    static JsonObject minute() {
        JsonObject o = new JsonObject();
        // Ticks since the previous minute() call; the mark is moved at once, so the next call
        // starts counting from here.
        long ticks = Modules.tick - ticksAtMinute;
        ticksAtMinute = Modules.tick;
        o.addProperty("ticks", ticks);
        o.addProperty("mspt", round(CryoCore.SERVER.getAverageTickTimeNanos() / 1e6));
        // Guarded against zero ticks. Example: cryoNs = 6,000,000 over 1,200 ticks gives 6 ms /
        // 1,200 = 0.005.
        o.addProperty("cryoMsPerTick", round(ticks <= 0 ? 0 : cryoNs / 1e6 / ticks));
        o.addProperty("trackerMsPerTick", round(ticks <= 0 ? 0 : trackerNs / 1e6 / ticks));
        // The order matters: trackerNs must enter trackerTotal before it is zeroed, or
        // trackerMsSince() would lose this period's tracker time.
        trackerTotal += trackerNs;
        cryoNs = 0;
        trackerNs = 0;
        int entities = 0;
        // Counts by walking every entity of every level, so the cost grows with the entity count.
        for (ServerLevel l : CryoCore.SERVER.getAllLevels()) for (Entity ignored : l.getAllEntities()) entities++;
        o.addProperty("entities", entities);
        o.addProperty("cryoEntities", TagIndex.countPrefix("cryo."));
        o.addProperty("static", Static.count());
        o.addProperty("activeRigs", Rig.ACTIVE.size());
        o.addProperty("rigs", Rig.ALL.size());
        int loaded = 0;
        for (Rig r : Rig.ALL.values()) if (r.isLoaded()) loaded++;
        o.addProperty("rigsLoaded", loaded);
        o.addProperty("players", CryoCore.SERVER.getPlayerCount());
        return o;
    }

    static String check() {
        JsonObject o = new JsonObject();
        int loaded = 0, partsMissing = 0, rigsIncomplete = 0, seats = 0, riders = 0;
        JsonArray incomplete = new JsonArray();
        for (Rig r : Rig.ALL.values()) {
            // Seats are summed for every rig, loaded or not; parts and riders below are checked
            // only for loaded rigs.
            seats += r.seats.size();
            if (!r.isLoaded()) continue;
            loaded++;
            int miss = 0;
            // A part counts as missing when it has no entity or its entity has been removed.
            for (Rig.Part p : r.parts) if (p.entity == null || p.entity.isRemoved()) miss++;
            for (Rig.Seat s : r.seats) if (s.entity != null && !s.entity.getPassengers().isEmpty()) riders++;
            if (miss > 0) {
                partsMissing += miss;
                rigsIncomplete++;
                // Only the first 10 incomplete rigs are listed, as the first 8 characters of the
                // id plus module and missing/total; the counters still cover all rigs.
                if (incomplete.size() < 10)
                    incomplete.add(r.id.toString().substring(0, 8) + " " + r.module + " fehlt " + miss + "/" + r.parts.size());
            }
        }
        o.addProperty("rigs", Rig.ALL.size());
        o.addProperty("rigsLoaded", loaded);
        o.addProperty("rigsIncomplete", rigsIncomplete);
        o.addProperty("partsMissing", partsMissing);
        o.add("incomplete", incomplete);
        o.addProperty("seats", seats);
        o.addProperty("riders", riders);
        o.addProperty("unbound", Rig.unboundCount());
        o.addProperty("tombstones", Rig.removedCount());
        o.addProperty("cryoEntities", TagIndex.countPrefix("cryo."));
        o.addProperty("static", Static.count());
        o.addProperty("activeRigs", Rig.ACTIVE.size());
        o.addProperty("mspt", round(CryoCore.SERVER.getAverageTickTimeNanos() / 1e6));

        JsonObject mods = new JsonObject();
        // Each module maps to its status text, with lastError appended in parentheses when it is
        // not empty.
        for (CryoModule m : Modules.MODULES.values())
            mods.addProperty(m.name, m.status.toString() + (m.lastError.isEmpty() ? "" : " (" + m.lastError + ")"));
        o.add("modules", mods);
        // Interpretierte Module namentlich auflisten.
        JsonArray interp = new JsonArray();
        Modules.INTERPRETED.forEach(interp::add);
        o.add("interpreted", interp);
        return o.toString();
    }

    /** Marke der Sekundenzeile: Tracker-Last seit letztem Aufruf, in ms pro Tick. */
    static double trackerMsSince() {
        // Compares running totals instead of trackerNs alone, so a minute() reset in between does
        // not distort the result. Example: mark 2,000,000 ns, now 5,000,000 ns, 20 ticks later
        // gives 3 ms / 20 = 0.15.
        long dt = Modules.tick - tickMark;
        long dn = trackerTotal + trackerNs - trackerMark;
        tickMark = Modules.tick;
        trackerMark = trackerTotal + trackerNs;
        return dt <= 0 ? 0 : round(dn / 1e6 / dt);
    }

    /**
     * Rounds to three decimals, e.g. 0.12345 → 123.45 → 123 → 0.123.
     */
    private static double round(double v) { return Math.round(v * 1000) / 1000.0; }
}
