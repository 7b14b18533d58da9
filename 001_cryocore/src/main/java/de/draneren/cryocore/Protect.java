package de.draneren.cryocore;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Schutz für CryoCore-Entities: /kill trifft keine Entity mit cryo.-Tag,
 *  außer sie trägt {@link #FREE_TAG}. Spieler sind nie geschützt. */
public final class Protect {
    private Protect() {}

    /** Ausnahme-Tag: die Entity ist bewusst freigegeben. */
    public static final String FREE_TAG = "cryo.frei";

    public static boolean isProtected(Entity e) {
        // Players stay killable even if they carry a cryo. tag.
        if (e instanceof Player) return false;
        boolean mine = false;
        for (String t : e.entityTags()) {
            // The release tag wins regardless of where it appears among the tags.
            if (t.equals(FREE_TAG)) return false;
            if (t.startsWith("cryo.")) mine = true;
        }
        return mine;
    }

    /** Zähler abgewehrter /kill-Aufrufe, gesammelt gemeldet statt einzeln. */
    private static final AtomicInteger BLOCKED = new AtomicInteger();
    public static void blocked() { BLOCKED.incrementAndGet(); }
    static void flush() {
        // getAndSet collects all blocks since the last flush in one message, and the counter is
        // zeroed at the same time.
        int n = BLOCKED.getAndSet(0);
        if (n > 0) {
            CryoCore.LOG.info("kill() auf {} CryoCore-Entities abgewehrt", n);
            Log.ops("§e[CryoCore] " + n + " geschützte Entities überlebt /kill. Bewusst löschen: /tag <ziel> add cryo.frei, dann /kill.");
        }
    }
}
