/*
 * Tests /cryo clear on a module that spawns two tagged pigs, places a barrier block and creates a
 * rig whose data lists that block, then checks the counts and wording of each report. The static
 * helpers modul and weg are also called by other test classes: modul writes main.js and polls
 * /cryo list until the module shows as active, and weg unloads the module and deletes its files.
 */
package de.draneren.cryocore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** /cryo clear; also holds the module helpers the other tests of this part use. */
class ClearJobTest {
    /** Writes modules/<name>/main.js and waits until the file watcher has loaded the module. */
    static void modul(String name, String js) {
        Host.write("modules/" + name + "/main.js", js);
        // Polls at most 100 times with two ticks between, so it waits up to 200 ticks; the assert
        // that follows fails with the module name as its message.
        for (int i = 0; i < 100 && !Host.text("/cryo list").contains(" " + name + " [ACTIVE]"); i++) Host.ticks(2);
        assertTrue(Host.text("/cryo list").contains(" " + name + " [ACTIVE]"), name);
    }

    /** Unloads the module and deletes its folder and store. */
    static void weg(String name) {
        Host.run("/cryo unload " + name);
        try (Stream<Path> s = Files.walk(CryoCore.ROOT.resolve("modules/" + name))) {
            // Reverse order puts deeper paths first, so files go before their folders; a missing
            // folder makes Files.walk throw, and that ends up as IllegalStateException.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            Files.deleteIfExists(CryoCore.ROOT.resolve("data/" + name + ".json"));
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    static String eval(String js) { return Host.text("/cryo eval " + js); }

    /**
     * y -60 is the height at which the module spawns its entities and blocks.
     */
    static void tp(double x, double z) { eval("cryo.player('Dev').teleportTo(" + x + ",-60," + z + ")"); }

    @Test
    void clearRemovesRigsEntitiesAndRigBlocksOfTheModule() {
        modul("srvb_clear", """
                module.exports = { setup(ctx) {
                  const lv = cryo.level(), tag = '{id:"minecraft:pig",Tags:["cryo.srvb_clear"]}';
                  cryo.spawn(lv, 2, -60, 0, tag);
                  cryo.spawn(lv, 40, -60, 0, tag);
                  cryo.setBlock(lv, 3, -60, 3, 'minecraft:barrier', true);
                  cryo.rig('srvb_clear', lv, 2, -60, 2, 0, [{block: 'minecraft:stone'}]).data = '{"blocks":[[3,-60,3]]}';
                } };""");
        try {
            // After this clear with a radius of 0.1, all four tagged entities must still exist, as
            // the count two lines down shows.
            assertTrue(Host.text("/cryo clear srvb_clear 0.1").contains("0.5"));
            assertTrue(Host.text("/cryo clear srvb_nix").startsWith("Unbekanntes Modul 'srvb_nix'. Bekannt: "));
            assertEquals("4", eval("cryo.countTag('cryo.srvb_clear')"));
            // Within 5 blocks lie the pig at x 2 and the rig at (2, 2), but not the pig at x 40.
            // The barrier at (3, -60, 3) is listed in the rig's data, so it counts as a rig block
            // and is set to air.
            assertEquals("CryoCore clear: Modul 'srvb_clear' im Umkreis von 5 Blöcken – 1 Rigs, 1 weitere Entities, 1 Blöcke entfernt.",
                    Host.text("/cryo clear srvb_clear 5"));
            assertEquals("minecraft:air", eval("cryo.blockId(cryo.level(), 3, -60, 3)"));
            // Puts the player 1 block from the far pig at (40, 0), inside the 2.5 radius used for
            // all modules.
            tp(40, 1);
            assertEquals("CryoCore clear: alle Module im Umkreis von 2.5 Blöcken – 0 Rigs, 1 weitere Entities, 0 Blöcke entfernt.",
                    Host.text("/cryo clear alle 2.5"));
            assertEquals("0", eval("cryo.countTag('cryo.srvb_clear')"));
        } finally {
            // Moves the player back and removes the module, even after a failed assert.
            tp(0.5, 0.5);
            weg("srvb_clear");
        }
    }
}
