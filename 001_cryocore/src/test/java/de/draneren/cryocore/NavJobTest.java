package de.draneren.cryocore;

import static de.draneren.cryocore.ClearJobTest.eval;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** cryo.nav.suche (A*), searches carried on over ticks end with navFertig. */
class NavJobTest {
    static final String M = "srvb_nav";

    /** Sets (or clears) a wall at x=4, z=-2..2, two blocks high. */
    static void mauer(String block) {
        eval("for (let z = -2; z <= 2; z++) for (let y = -60; y <= -59; y++) cryo.setBlock(cryo.level(), 4, y, z, '" + block + "', false)");
    }

    @Test
    void searchRunsOverTicksAroundAWallAndFiresNavFertig() {
        ClearJobTest.modul(M, """
                const log = [];
                module.exports = { setup(ctx) {
                  ctx.on('navFertig', e => log.push(e.status + ' ' + e.wegJson()));
                  ctx.command('srvb_navlog', () => log.splice(0).join(','));
                  ctx.command('srvb_nav', (src, t) => {
                    const a = JSON.parse(t);
                    try { return cryo.nav.suche(cryo.level(), a[0], a[1], a[2]).status; } catch (e) { return String(e.message); }
                  });
                } };""");
        mauer("minecraft:stone");
        try {
            // With zeitMs 0 the call has no time to finish, so it answers "laeuft" and the search
            // completes on later ticks.
            assertEquals("laeuft", Host.text("/cr srvb_nav [[0.5,-60,0.5],[8.5,-60,0.5],{\"zeitMs\":0}]"));
            Host.ticks(5);
            String[] r = Host.text("/cr srvb_navlog").split(" ", 2);
            assertEquals("fertig", r[0]);
            // The path begins and ends exactly at the given points, with y printed as a double
            // (-60.0).
            assertTrue(r[1].startsWith("[[0.5,-60.0,0.5],") && r[1].endsWith(",[8.5,-60.0,0.5]]"), r[1]);
            // the wall is walked around: some waypoint lies beyond its end
            assertTrue(r[1].matches(".*,-60\\.0,-?[3-9]\\.5\\].*"), r[1]);
            // a goal in the air has no stand: decided at once, no navFertig
            assertEquals("keinweg", Host.text("/cr srvb_nav [[0.5,-60,0.5],[8.5,-40,0.5],{}]"));
            assertTrue(Host.text("/cr srvb_nav [[0.5,-60,0.5],\"da\",{}]").contains("Position erwartet: [x,y,z]"));
            // Neither the immediate "keinweg" nor the bad-argument error may queue a navFertig, so
            // the log must stay empty.
            Host.ticks(2);
            assertEquals("", Host.text("/cr srvb_navlog"));
        } finally {
            // Removing the wall in finally leaves open ground for other tests even when an
            // assertion fails.
            mauer("minecraft:air");
            ClearJobTest.weg(M);
        }
    }
}
