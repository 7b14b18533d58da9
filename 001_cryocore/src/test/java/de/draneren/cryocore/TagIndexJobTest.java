/*
 * Checks the tag index behind cryo.countTag, firstByTag and byTag as pigs spawn and are discarded.
 * The module's entitySpawn handler returns true for entities tagged srvb_nein, which cancels those
 * spawns, so they must not be indexed.
 */
package de.draneren.cryocore;

import static de.draneren.cryocore.ClearJobTest.eval;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Protection hooks as far as the stand-in host runs them (no mixins woven): the tag index follows entities joining and leaving. */
class TagIndexJobTest {
    static final String M = "srvb_tags";

    @Test
    void joiningEntitiesAreIndexedByTagAndCancelledSpawnsAreNot() {
        ClearJobTest.modul(M, """
                module.exports = { setup(ctx) {
                  ctx.on('entitySpawn', e => e.entityTags().contains('srvb_nein'));
                  ctx.command('srvb_spawn', (src, tags) =>
                    String(cryo.spawn(cryo.level(), 1, -60, 6, '{id:"minecraft:pig",Tags:[' + tags + ']}')));
                } };""");
        try {
            String erstes = Host.text("/cr srvb_spawn \"srvb_a\"");
            Host.run("/cr srvb_spawn \"srvb_a\",\"srvb_b\"");
            Host.run("/cr srvb_spawn \"srvb_a\",\"srvb_nein\"");
            // Two pigs carry srvb_a and one carries srvb_b. The third spawn was cancelled, so
            // neither its srvb_a nor its srvb_nein counts, giving 2 1 0.
            assertEquals("2 1 0", eval("cryo.countTag('srvb_a') + ' ' + cryo.countTag('srvb_b') + ' ' + cryo.countTag('srvb_nein')"));
            assertEquals(erstes, eval("String(cryo.firstByTag('srvb_a'))"));
            eval("cryo.firstByTag('srvb_b').discard()");
            // Discarding the srvb_b pig removes it under both its tags, leaving one srvb_a.
            assertEquals("1 0", eval("cryo.countTag('srvb_a') + ' ' + cryo.countTag('srvb_b')"));
        } finally {
            eval("cryo.byTag('srvb_a').forEach(e => e.discard())");
            ClearJobTest.weg(M);
        }
    }
}
