/*
 * Exercises client scripts end to end. It writes a script file into the scripts folder and drives
 * it with /cskript commands, chat lines and key presses. Its effects are read from the store file
 * the script writes and the overlay group it creates. A second test uses a sample script: a key
 * opens its wheel, and clicking a segment brings the script's chat answer.
 */
package de.draneren.cryocore.client;

import static de.draneren.cryocore.client.GuiExtJobTest.onClient;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.draneren.cryocore.client.ui.WheelScreen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.junit.jupiter.api.Test;

/** Client scripts (/cskript, ScriptHost/ScriptApi, prelude, samples); the time limit, error count and reload rules. */
class ClientScriptJobTest {

    static final Path DIR = Path.of("config/cryoclient-skripte");
    /**
     * The test script stores a version and creates overlay g, seen as ~js.clib_s.g. It hangs or
     * throws on two chat words, and it appends each key to the stored "keys" value with + for down
     * and - for up.
     */
    static final String SCRIPT = """
            api.storeSet("version", "V");
            api.overlaySet("g", "[]", "{\\"o\\":[1,-50,1]}");
            on("chat", function (d) {
              if (d.text.indexOf("clib-haengen") >= 0) while (true) {}
              if (d.text.indexOf("clib-fehler") >= 0) gibtsNicht();
            });
            on("key", function (d) { var k = api.storeGet("keys"); api.storeSet("keys", JSON.stringify((k ? JSON.parse(k) : "") + d.key + (d.down ? "+" : "-"))); });""";

    /**
     * Polls once per tick for up to 200 ticks and fails the test if the condition never holds.
     */
    static void waitFor(String what, BooleanSupplier ok) {
        for (int i = 0; i < 200; i++, Host.ticks(1)) if (ok.getAsBoolean()) return;
        fail("never: " + what);
    }

    static String store() {
        // A missing store file reads as an empty string.
        try { return Files.readString(DIR.resolve("clib_s.store.json")); } catch (IOException e) { return ""; }
    }

    static boolean overlay() { return onClient(() -> Overlay.has("~js.clib_s.g")); }

    @Test
    void scriptsLoadToggleReloadAndTheirLimits() throws IOException {
        Files.createDirectories(DIR);
        Files.deleteIfExists(DIR.resolve("clib_s.store.json"));
        // The placeholder "V" becomes the number 1, so the store holds "version":1 and not a
        // string.
        Files.writeString(DIR.resolve("clib_s.js"), SCRIPT.replace("\"V\"", "1"));
        try {
            assertTrue(Host.text("/cskript neu").matches("§7\\[Skript\\] \\d+ Skript\\(e\\) geladen aus .*cryoclient-skripte"));
            assertTrue(Host.text("/cskript").contains("clib_s [an]"));
            assertEquals("{\"version\":1}", store());
            assertTrue(overlay());
            // off: its overlays are cleared and it gets no events; on again; an unknown name
            assertEquals("§7[Skript] clib_s aus", Host.text("/cskript aus clib_s"));
            assertFalse(overlay());
            assertTrue(Host.text("/cskript").contains("clib_s [aus]"));
            // A disabled script gets no chat event, so its error marker is absent.
            assertFalse(Host.text("clib-fehler").contains("[Skript clib_s]"));
            assertEquals("§7[Skript] clib_s an", Host.text("/cskript an clib_s"));
            assertEquals("§7[Skript] Unbekannt: nix", Host.text("/cskript an nix"));

            // a changed file is loaded again by itself
            Files.writeString(DIR.resolve("clib_s.js"), SCRIPT.replace("\"V\"", "2"));
            // No command is issued here; the changed file alone must bring version 2 and the
            // overlay back.
            waitFor("reload", () -> store().equals("{\"version\":2}") && overlay());

            // 8 ms per call, then an error; the fifth error switches the script off and clears its overlays
            assertTrue(Host.text("clib-haengen").contains("§c[Skript clib_s] Zeitlimit (8 ms) überschritten"));
            // The timeout above counts as the first error, so these are errors two to four.
            for (int i = 2; i <= 4; i++) assertTrue(Host.text("clib-fehler").contains("gibtsNicht"));
            String fuenfter = Host.text("clib-fehler");
            assertTrue(fuenfter.contains("nach 5 Fehlern abgeschaltet (/cskript an clib_s)"), fuenfter);
            assertFalse(overlay());
            assertTrue(Host.text("/cskript").contains("clib_s [aus]"));
            // switched on again it starts counting from zero
            Host.run("/cskript an clib_s");
            assertFalse(Host.text("clib-fehler").contains("abgeschaltet"));
            // a held key that repeats reaches the script as one press and one release
            onClient(() -> {
                Minecraft mc = Minecraft.getInstance();
                // GLFW actions press, repeat, repeat and release for one and the same key.
                for (int action : new int[] {1, 2, 2, 0}) mc.keyboardHandler.keyPress(mc.getWindow().handle(), action, new KeyEvent(13, 'J', 0));
                return null;
            });
            // The stored value went through JSON.stringify as a string, hence the quotes around
            // j+j-.
            waitFor("keys", () -> store().contains("\"keys\":\"j+j-\""));
        } finally {
            // Removes the test files and reloads, so later tests run without this script.
            Files.deleteIfExists(DIR.resolve("clib_s.js"));
            Files.deleteIfExists(DIR.resolve("clib_s.store.json"));
            Host.run("/cskript neu");
        }
    }

    @Test
    void sampleWheelScriptOpensOnItsKeyAndAnswersTheChoice() {
        onClient(() -> {
            Minecraft mc = Minecraft.getInstance();
            // A press and release of R; the sample script opens its wheel on this key.
            mc.keyboardHandler.keyPress(mc.getWindow().handle(), 1, new KeyEvent(21, 'R', 0));
            mc.keyboardHandler.keyPress(mc.getWindow().handle(), 0, new KeyEvent(21, 'R', 0));
            return null;
        });
        Host.ticks(3);
        onClient(() -> {
            WheelScreen w = (WheelScreen) Minecraft.getInstance().gui.screen();
            assertEquals("js.rad-skript.menue", w.wheelId());
            // right-click on the top segment "zeit": its @js: command goes to the script's rad() handler
            return w.mouseClicked(new MouseButtonEvent(w.width / 2.0, w.height / 2.0 - Math.min(w.width, w.height) * 0.2,
                    new MouseButtonInfo(1, 0)), false);
        });
        // Waits for the script's reply giving a time in hours and minutes.
        waitFor("answer", () -> onClient(() -> Minecraft.getInstance().gui.messages().stream()
                .anyMatch(m -> m.getString().matches("§7\\[rad-skript\\] §fEs ist \\d+:\\d\\d Uhr\\."))));
    }
}
