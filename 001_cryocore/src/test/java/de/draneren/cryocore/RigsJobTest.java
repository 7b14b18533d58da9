/*
 * Exercises the script rig API through /cryo eval, where globals such as srvaR, srvaS, srvaV and
 * srvaP carry state between separate eval calls. A two-part rig is built, turned, given a seat
 * that Dev takes, moved, and used to mount a spawned pig. Then the snapshot and lod commands,
 * rejected part lists and saving to data/_rigs.json are checked. The finally block dismounts the
 * player, removes the rig and discards the pig, after which the rig id must drop out of the save
 * file.
 */
package de.draneren.cryocore;

import static de.draneren.cryocore.ModulesJobTest.read;
import static de.draneren.cryocore.WorldApiJobTest.eval;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Rigs of display entities: build, pose, move, parts, seats, mount, saving, /cryo rigs|snapshot|opt lod. */
class RigsJobTest {

    /**
     * Polls one tick at a time until the id's presence in the save file matches, because the file
     * is written only every 100 ticks. It stops after at most 150 ticks, and the final assert then
     * reports the mismatch.
     */
    static void untilSaved(String id, boolean present) {
        for (int i = 0; i < 150 && read("data/_rigs.json").contains(id) != present; i++) Host.ticks(1); // saved every 100 ticks
        assertEquals(present, read("data/_rigs.json").contains(id));
    }

    @Test
    void rigs() throws Exception {
        String id = eval("var srvaR = cryo.rig('srva_rig', cryo.level(), 60.5, -60, 60.5, 0, [{block: 'minecraft:stone', size: [1, 2, 1], tags: ['a']},"
                + " {kind: 'text', text: 'Hi', from: [0, 2, 0], tags: ['b']}]); srvaR.id");
        try {
            // The rig has two parts in total, is loaded, and one part has tag 'b'. parts(null)
            // returns both parts.
            assertEquals("2 true 1 2", eval("[srvaR.partCount, srvaR.loaded, srvaR.parts('b').length, srvaR.parts(null).length].join(' ')"));
            assertTrue(Host.text("/cryo rigs").contains(id.substring(0, 8) + " (srva_rig) bei 61 -60 61 Teile=2 Sitze=0"));
            Host.run("/cryo eval srvaR.pose(90, 0, 0)");
            Host.ticks(2);
            // A 90-degree turn gives a quaternion y component of magnitude sin(45°) ≈ 0.707. It
            // also maps the local offset (1,0,0) to world 60.5,-60,61.5, one block along z from
            // the rig origin.
            assertEquals("-0.707 60.5,-60,61.5", eval("srvaR.parts('a')[0].getTransformation().leftRotation().y().toFixed(3) + ' ' + srvaR.toWorld(1, 0, 0).join()"));
            // seat returns true and Dev becomes the rider. freeSeat(0) gives -1 once the only seat
            // is taken.
            assertEquals("true Dev -1", eval("var srvaS = srvaR.addSeat(1, 0, 0); [srvaR.seat(cryo.player('Dev'), srvaS),"
                    + " srvaR.rider(srvaS).getName().getString(), srvaR.freeSeat(0)].join(' ')"));
            Host.run("/cryo eval srvaR.move(62.5, -60, 62.5)");
            Host.ticks(2);
            assertEquals("62.5,63.5", eval("var srvaV = cryo.player('Dev').getVehicle(); srvaV.getX() + ',' + srvaV.getZ()")); // the seat follows the rig
            assertEquals("true true", eval("var srvaP = cryo.spawn(cryo.level(), 62.5, -60, 62.5, '{id:\"minecraft:pig\"}');"
                    + " srvaR.mount(srvaP) + ' ' + (cryo.rigOf(srvaP).id == srvaR.id)"));
            String png = Host.text("/cryo snapshot " + id.substring(0, 8));
            assertTrue(png.startsWith("Vorschau: "), png);
            Path f = Path.of(png.substring(10));
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(f), 4));
            Files.delete(f);
            assertEquals("Kein geladenes Rig gefunden.", Host.text("/cryo snapshot srvazzzz"));
            assertEquals("lod=false (bewegte Rigs weit weg seltener senden)", Host.text("/cryo opt lod aus"));
            assertTrue(eval("cryo.rig('srva_rig', cryo.level(), 0, -60, 0, 0, [{size: [1, 1, 1]}])").contains("Teil 0: 'block' fehlt"));
            assertEquals("1", eval("cryo.rigs('srva_rig').length"));
            // a part that fails while spawning takes the half-built rig with it
            assertTrue(eval("cryo.rig('srva_rig', cryo.level(), 0, -60, 0, 0, [{block: 'minecraft:stone'}, {kind: 'text'}])").contains("FEHLER"));
            assertEquals("1", eval("cryo.rigs('srva_rig').length"));
            untilSaved(id, true);
        } finally {
            Host.run("/cryo opt lod an");
            Host.run("/cryo eval cryo.player('Dev').stopRiding(); srvaR.remove(); if (this.srvaP) srvaP.discard()");
        }
        untilSaved(id, false);
    }
}
