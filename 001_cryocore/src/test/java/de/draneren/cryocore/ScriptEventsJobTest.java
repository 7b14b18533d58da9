/*
 * Two tests write throwaway modules under modules/ and wait until /cryo list reports them before
 * driving them with /cr commands. The first checks chat, tick and filtered entitySpawn handlers
 * plus every/after/cancel timers, reading the module state back as JSON. The second checks the
 * per-module time budget. A runaway command loop is cut off, and a tick handler that runs long or
 * keeps throwing pauses the module until /cryo resume. Each finally unloads the module and deletes
 * its folder. The second also clears the shared flags, so the tick handler goes idle even when an
 * assertion failed mid-loop.
 */
package de.draneren.cryocore;

import static de.draneren.cryocore.ModulesJobTest.rm;
import static de.draneren.cryocore.ModulesJobTest.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Script events fed by game events, timers, and the budget rules. */
class ScriptEventsJobTest {

    @Test
    void eventsWithFiltersAndTimers() {
        // The chat handler returns true only for 'srva geheim', which cancels that message. The
        // spawn handler is filtered to pigs, so the block display spawned later leaves no log
        // entry.
        Host.write("modules/srva_ev/main.js", """
                module.exports = { setup(ctx) {
                  const s = ctx.state; s.log = []; s.n = 0; s.ticks = 0;
                  ctx.on('chat', (p, text) => { s.log.push('chat:' + text); return text === 'srva geheim'; });
                  ctx.on('tick', () => { s.ticks++; });
                  ctx.on('entitySpawn', e => { s.log.push('spawn:' + e.getType().toShortString()); }, { entities: 'pig' });
                  ctx.command('srva_timer', () => { const id = ctx.every(2, () => s.n++); ctx.after(7, () => { ctx.cancel(id); s.stop = s.n; }); });
                  ctx.command('srva_ev', () => JSON.stringify(s));
                  ctx.command('srva_bad', () => { try { ctx.on('srvaNix', () => 0); } catch (e) { return e.message; } });
                }};""");
        try {
            until("/cryo list", "srva_ev [ACTIVE]");
            Host.run("/cr srva_timer");
            Host.ticks(12);
            String s = Host.text("/cr srva_ev");
            // every(2) fires at ticks 2, 4 and 6, and after(7) cancels it before tick 8, so n and
            // stop both end at 3. A nonzero ticks shows the tick handler ran.
            assertTrue(s.contains("\"n\":3,") && s.contains("\"stop\":3") && !s.contains("\"ticks\":0"), s); // every 2, cancelled at 7
            assertTrue(Host.run("srva hallo").contains("<Dev> srva hallo"));
            assertFalse(Host.text("srva geheim").contains("<Dev>")); // a handler returning true cancels the chat
            Host.run("/cryo eval cryo.spawn(cryo.level(), 50, -60, 50, '{id:\"minecraft:pig\"}').discard()");
            Host.run("/cryo eval cryo.spawn(cryo.level(), 50, -60, 50, '{id:\"minecraft:block_display\"}').discard()");
            assertTrue(Host.text("/cr srva_ev").contains("\"log\":[\"chat:srva hallo\",\"chat:srva geheim\",\"spawn:pig\"]"));
            // Registering a handler for an unknown event name throws, and the command returns that
            // message.
            assertTrue(Host.text("/cr srva_bad").contains("Unbekanntes Ereignis 'srvaNix'"));
        } finally {
            Host.run("/cryo unload srva_ev");
            rm("modules/srva_ev");
        }
    }

    @Test
    void budgetsHardLimitHeavyTicksAndErrorsPause() {
        // The tick handler reads its switches from cryo.shared(), so the test turns heavy or
        // failing ticks on and off through /cryo eval without reloading the module.
        Host.write("modules/srva_bu/main.js", """
                const sh = cryo.shared();
                module.exports = { setup(ctx) {
                  ctx.budget = 20;
                  ctx.command('srva_ping', () => 'pong ' + ctx.budget);
                  ctx.command('srva_loop', () => { try { while (true) {} } catch (e) { return 'gefangen'; } });
                  ctx.on('tick', () => {
                    if (sh.get('srva_heavy')) { const t = cryo.nanos(); while (cryo.nanos() - t < 25e6) {} }
                    if (sh.get('srva_err')) throw new Error('srva tick');
                  });
                }};""");
        try {
            until("/cryo list", "srva_bu [ACTIVE]");
            assertEquals("pong 100", Host.text("/cr srva_ping")); // setBudget keeps at least 100 µs
            assertEquals("", Host.text("/cr srva_loop")); // stopped after 250 ms; script catch cannot catch it
            // After the cut-off the module stays ACTIVE, and /cryo check shows the timeout as its
            // last error.
            assertTrue(Host.text("/cryo check").contains("\"srva_bu\":\"ACTIVE (Error: CryoCore: Modul 'srva_bu' lief länger als 250 ms"));
            assertEquals("pong 100", Host.text("/cr srva_ping"));
            for (String flag : new String[] {"srva_heavy", "srva_err"}) { // two ticks over 20 ms, or 20 errors in 10 s
                Host.run("/cryo eval cryo.shared().put('" + flag + "', true)");
                until("/cryo list", "srva_bu [PAUSED]");
                Host.run("/cryo eval cryo.shared().remove('" + flag + "')");
                // While paused, the module's commands answer with this notice instead of running.
                assertEquals("Modul srva_bu ist PAUSED – /cryo resume srva_bu", Host.text("/cr srva_ping"));
                assertEquals("Modul srva_bu läuft wieder.", Host.text("/cryo resume srva_bu"));
                assertEquals("pong 100", Host.text("/cr srva_ping"));
            }
        } finally {
            Host.run("/cryo eval cryo.shared().remove('srva_heavy'); cryo.shared().remove('srva_err')");
            Host.run("/cryo unload srva_bu");
            rm("modules/srva_bu");
        }
    }
}
