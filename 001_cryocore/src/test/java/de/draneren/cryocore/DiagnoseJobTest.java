/*
 * Drives the diagnostic and switch commands against one module, which spawns a tagged pig, builds
 * a two-part rig and registers a command that throws. The chat setting is read before any switch
 * changes it. The finally block turns the budget off, restores the chat, clears the module's
 * objects and deletes the module, so later tests see the same state.
 */
package de.draneren.cryocore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** /cryo help|deko|errors|profile|tags|check|chat|budget|opt static|api [klasse]. */
class DiagnoseJobTest {
    static final String M = "srvb_diag";

    @Test
    void diagnosticCommandsReportModulesEntitiesAndSwitches() {
        ClearJobTest.modul(M, """
                module.exports = { setup(ctx) {
                  cryo.spawn(cryo.level(), 2, -60, -3, '{id:"minecraft:pig",Tags:["cryo.srvb_diag"]}');
                  cryo.rig('srvb_diag', cryo.level(), 2, -60, -5, 0, [{block: 'minecraft:stone'}, {block: 'minecraft:stone'}]);
                  ctx.command('srvb_kaputt', () => null.x);
                } };""");
        String chat = Host.text("/cryo chat");
        try {
            assertTrue(Host.text("/cryo help").contains("\nBefehle: /cryo list|reload [modul]|"));
            // A rig defined with two stone parts appears as 3 under the module.
            assertTrue(Host.text("/cryo deko").contains("geladene Rigs. Je Modul (Teile):\n srvb_diag: 3"));
            assertTrue(Host.text("/cryo tags").matches("(?s)Tag-Index \\(größte\\): .*cryo\\.srvb_diag=4.*"));
            Host.run("/cr srvb_kaputt");
            String fehler = "TypeError: Cannot read property \"x\" from null (srvb_diag/main.js:4)";
            assertTrue(Host.text("/cryo errors").contains(fehler));
            // The module must show two calls and a budget of 2000 µs per tick.
            assertTrue(Host.text("/cryo profile").matches("(?s)CryoCore-Profil .*\n srvb_diag: [0-9.]+ ms gesamt, 2 Aufrufe, Budget 2000 µs/Tick.*"));
            JsonObject check = JsonParser.parseString(Host.text("/cryo check")).getAsJsonObject();
            // /cryo check returns JSON in which the module stays ACTIVE, with its last error in
            // parentheses.
            assertEquals("ACTIVE (" + fehler + ")", check.getAsJsonObject("modules").get(M).getAsString());
            // switches: budget messages need the chat, so "an" turns the chat on too; any word but aus/off means on
            assertEquals("Technische Meldungen im Chat: aus", Host.text("/cryo chat aus"));
            assertEquals("Budget-Meldungen im Ops-Chat: an (Chat-Meldungen insgesamt: an)", Host.text("/cryo budget ja"));
            assertTrue(Host.text("/cryo chat").startsWith("Technische Meldungen im Chat: an ("));
            assertEquals("static=false", Host.text("/cryo opt static aus"));
            assertEquals("static=true", Host.text("/cryo opt static an"));
            // api lists the real methods of a class
            String zone = Host.text("/cryo api zone");
            // The reply for zone must contain the signature of the public method Zonen.drin.
            assertTrue(zone.startsWith("Zonen (6 Methoden;") && zone.contains("\n drin(ServerPlayer, String, String) -> boolean"), zone);
            // An unknown class name gets a list of the six classes that api knows.
            assertEquals("Unbekannt. Klassen: cryo, rig, ctx, gui, nav, zone", Host.text("/cryo api srvb"));
            // unknown subcommand and missing argument are refused by the dispatcher
            assertTrue(Host.text("/cryo srvb").startsWith("Unknown or incomplete command"));
            // opt without a value is refused by the dispatcher.
            assertTrue(Host.text("/cryo opt lod").startsWith("Incomplete command"));
        } finally {
            Host.run("/cryo budget off");
            // Puts the chat back to its value from before the test, since budget ja had switched
            // it on.
            Host.run("/cryo chat " + (chat.contains(": an") ? "an" : "aus"));
            // Removes the pig and rig before the module's files are deleted.
            Host.run("/cryo clear " + M);
            ClearJobTest.weg(M);
        }
    }
}
