/*
 * Calls the cryo world API from /cryo eval, where var declarations such as L, P and srvaE persist
 * from one eval to the next. It covers players, spawning, running commands, block queries and
 * edits, sound, particles, chat output and JSON helpers. Most checks join several results with ' '
 * so one assert covers many calls.
 */
package de.draneren.cryocore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The cryo world API as scripts call it (through /cryo eval, whose scope has cryo). */
class WorldApiJobTest {

    static String eval(String js) { return Host.text("/cryo eval " + js); }

    @Test
    void worldApi() {
        Host.run("/cryo eval var L = cryo.level(), P = cryo.player('Dev')");
        assertEquals("true Dev", eval("cryo.players().length > 0 && cryo.players()[0] == P ? 'true ' + P.getName().getString() : 'false'"));
        assertEquals("1 40.5", eval("var srvaE = cryo.spawn(L, 40.5, -60, 40.5, '{id:\"minecraft:pig\",Tags:[\"srva.t\"]}');"
                + " cryo.countTag('srva.t') + ' ' + srvaE.getX()"));
        Host.run("/cryo eval srvaE.discard()");
        assertTrue(eval("cryo.spawn(L, 0, -60, 0, '{id:\"minecraft:srva_nix\"}')").contains("SNBT ergibt keine Entity"));
        // run returns 1 for a known command and 0 for an unknown one. runAs accepts the command
        // with a leading slash.
        assertEquals("1 0 1", eval("cryo.run('cryo rigs') + ' ' + cryo.run('srva_unbekannt') + ' ' + cryo.runAs(P, '/cryo rigs')"));

        // The ground's top block is grass at y -61. A scan down from -50 over 20 blocks finds the
        // stand height -60, but over 5 blocks it finds nothing and gives NaN. The box -60..-58 is
        // free, while -62..-60 reaches into the ground. The downward ray hits at -61, and the
        // level ray at -50 hits nothing.
        assertEquals("true false -60 NaN true false -61 true minecraft:grass_block", eval("[cryo.solid(L, 40, -61, 40), cryo.solid(L, 40, -60, 40),"
                + " cryo.groundY(L, 40.5, -50, 40.5, 20), cryo.groundY(L, 40.5, -50, 40.5, 5),"
                + " cryo.free(L, 40, -60, 40, 41, -58, 41), cryo.free(L, 40, -62, 40, 41, -60, 41),"
                + " cryo.raycast(L, 40.5, -50, 40.5, 40.5, -70, 40.5).getBlockPos().getY(), cryo.raycast(L, 40.5, -50, 40.5, 45.5, -50, 40.5) === null,"
                + " cryo.blockId(L, 40, -61, 40)].join(' ')"));
        // The second setBlock returns false and the stone stays. clearBlock with the short name
        // 'stone' returns false, and only the full id clears the block.
        assertEquals("true false minecraft:stone false true minecraft:air", eval("[cryo.setBlock(L, 41, -60, 41, 'minecraft:stone', true),"
                + " cryo.setBlock(L, 41, -60, 41, 'minecraft:dirt', true), cryo.blockId(L, 41, -60, 41),"
                + " cryo.clearBlock(L, 41, -60, 41, 'stone'), cryo.clearBlock(L, 41, -60, 41, 'minecraft:stone'),"
                + " cryo.blockId(L, 41, -60, 41)].join(' ')"));
        // An unknown block id makes the eval answer with text starting "FEHLER: " rather than a
        // result.
        assertTrue(eval("cryo.setBlock(L, 41, -60, 41, 'minecraft:srva_nix', false)").startsWith("FEHLER: "));

        assertEquals("undefined", eval("cryo.sound(L, 40, -60, 40, 'ui.button.click', 1, 1); cryo.particle(L, 'flame', 40, -60, 40, 0, 0, 0, 0, 3)"));
        assertTrue(eval("cryo.particle(L, 'dust', 40, -60, 40, 0, 0, 0, 0, 3)").contains("Partikel 'dust' braucht Zusatzdaten"));
        assertEquals(List.of("srva Chat", "srva Json", "[Actionbar] srva Leiste", "ab"), Host.run("/cryo eval cryo.tell(P, 'srva Chat');"
                + " cryo.tell(P, '{\"text\":\"srva Json\"}'); cryo.actionbar(P, 'srva Leiste'); cryo.component('{\"text\":\"a\",\"extra\":[\"b\"]}').getString()"));
        assertEquals("{\"a\":[1,2]} 2 srva", eval("cryo.shared().put('srva_k', 'srva');"
                + " cryo.json({a: [1, 2]}) + ' ' + cryo.parse('{\"a\":[1,2]}').a[1] + ' ' + cryo.shared().remove('srva_k')"));
    }
}
