package de.draneren.cryocore;

import static de.draneren.cryocore.ClearJobTest.eval;
import static de.draneren.cryocore.ClearJobTest.tp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** ctx.zone/zoneEntfernen, zoneEin/zoneAus while the player moves. */
class ZonenJobTest {
    static final String M = "srvb_zone";

    /** Moves the player, lets two ticks run and returns the zone events the module saw since the last call. */
    static String nach(double x, double z) {
        tp(x, z);
        Host.ticks(2);
        return Host.text("/cr srvb_zlog");
    }

    @Test
    void enteringAndLeavingZonesFiresEvents() {
        ClearJobTest.modul(M, """
                const log = [];
                module.exports = { setup(ctx) {
                  ctx.zone('box', {min: [6, -58, 6], max: [4, -61, 4]});
                  ctx.zone('ball', {center: [20, -60, 0], radius: 2});
                  ctx.on('zoneEin', (p, id, m) => log.push('ein:' + id + ':' + m + ':' + p.getGameProfile().name()));
                  ctx.on('zoneAus', (p, id) => log.push('aus:' + id));
                  ctx.command('srvb_zlog', () => log.splice(0).join(','));
                  ctx.command('srvb_zweg', (src, id) => { ctx.zoneEntfernen(id); });
                  ctx.command('srvb_zbad', (src, def) => {
                    try { ctx.zone('x', JSON.parse(def)); return 'ok'; } catch (e) { return String(e.message); }
                  });
                } };""");
        try {
            assertEquals("ein:box:srvb_zone:Dev", nach(5, 5));
            // The box exit comes before the entry into the ball. (20, 1) is 1 from the centre,
            // within radius 2.
            assertEquals("aus:box,ein:ball:srvb_zone:Dev", nach(20, 1));
            // a removed zone drops its state without zoneAus
            Host.run("/cr srvb_zweg ball");
            // (0.5, 0.5) lies outside the box, and the removed ball fires no zoneAus.
            assertEquals("", nach(0.5, 0.5));
            // a reload sets the same zone up again: who was inside gets no second zoneEin
            assertEquals("ein:box:srvb_zone:Dev", nach(4, 4));
            assertTrue(Host.text("/cryo reload " + M).contains("neu geladen"));
            // The player is still inside after the reload, and no new zoneEin fires.
            assertEquals("", nach(4.5, 4.5));
            assertEquals("aus:box", nach(0.5, 0.5));
            // bad definitions
            assertTrue(Host.text("/cr srvb_zbad {\"min\":[1,2,3]}").contains("und/oder {center:[x,y,z], radius:r} erwartet"));
            assertTrue(Host.text("/cr srvb_zbad {\"center\":[0,0,0],\"radius\":1,\"level\":\"mars\"}").contains("unbekanntes level 'mars'"));
            // unloading the module drops its zones: no more events
            tp(5, 5);
            Host.ticks(2);
            Host.run("/cryo unload " + M);
            assertEquals("[]", eval("cryo.zone.ids('srvb_zone')"));
            assertEquals("false", eval("cryo.zone.drin(cryo.player('Dev'), 'srvb_zone', 'box')"));
        } finally {
            // The player is moved back to the origin so other tests start outside every zone.
            tp(0.5, 0.5);
            ClearJobTest.weg(M);
        }
    }
}
