/*
 * Integration tests that drive the server side (modules written to cryocore/modules, /cryo and /cr
 * commands, payloads) and the client (events posted on the NeoForge bus, key presses, screens) in
 * one process. Results are read back through Api's shared map, chat messages, drawn texts or
 * files. Most checks go through until or waitFor, which poll once per tick for up to 100 ticks,
 * because an answer can arrive a tick or more after its trigger. onClient runs code on the client
 * thread through Host.onClient. g builds a graphics extractor that records each drawn text into
 * DRAWN, which drawn clears and copies for every frame.
 */
package de.draneren.cryocore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import de.draneren.cryocore.Api;
import de.draneren.cryocore.client.ui.CryoScreen;
import de.draneren.cryocore.net.CryoNet;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.StandInHost;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/** Hello, server windows, camera, key watch and pack download, driven through both mods: server modules, payloads, client commands, key events. */
class GuiFlowTest {
    static final Minecraft MC = Minecraft.getInstance();

    @Test
    void helloWithCapsReachesTheModule() {
        // On guiReady the module stores whether the player supports 'camera' and the client field
        // of the caps, separated by a space.
        mod("t17hello", "exports.setup = function (ctx) { ctx.on('guiReady', function (p) {"
                + " cryo.shared().put('t17', cryo.gui.supports(p, 'camera') + ' ' + JSON.parse(cryo.gui.caps(p)).client); }); };");
        try {
            // Reposting the login event makes the client greet the server again, so the module's
            // guiReady handler runs with the real caps.
            relogin();
            assertTrue(until(() -> "true 0.15.7".equals(shared("t17"))), shared("t17"));
            // caps that are no JSON object count as an empty list
            onClient(() -> ClientPacketDistributor.sendToServer(new CryoNet.Hello(3, "[\"camera\"]")));
            // The caps sent here are an array, not an object, so camera support reads false and
            // the client field is undefined.
            assertTrue(until(() -> "false undefined".equals(shared("t17"))), shared("t17"));
        } finally {
            // Logging in again restores the real caps for later tests before the module is
            // removed.
            relogin();
            until(() -> "true 0.15.7".equals(shared("t17")));
            unmod("t17hello");
        }
    }

    @Test
    void serverWindowAndHudShowVarsAndSendClicksBack() {
        // The module writes each gui event as screen/element/kind/value into shared key 't18'. Its
        // command opens a HUD, a window with broken JSON, or a full window, depending on the text.
        mod("t18gui", "exports.setup = function (ctx) {"
                + " ctx.on('guiEvent', function (p, s, el, kind, val) { cryo.shared().put('t18', s + '/' + el + '/' + kind + '/' + val); });"
                + " ctx.command('t18', function (src, text) { var p = src.getEntity();"
                + "  if (text == 'hud') { cryo.gui.open(p, 't18hud', {mode: 'hud', anchor: 'top-left', children: [{type: 'text', text: 'HP {hp}'}]}); cryo.gui.vars(p, {hp: 9}); return 'hud'; }"
                + "  if (text == 'kaputt') { cryo.gui.open(p, 't18k', '{\"type\":'); return 'kaputt'; }"
                + "  cryo.gui.open(p, 't18', {title: 'Test', theme: 'cockpit', children: [{type: 'text', id: 'lbl', text: 'Punkte: {punkte}'},"
                + "   {type: 'row', children: [{type: 'button', id: 'ok', text: 'OK'}, {type: 'slider', id: 'vol', min: 0, max: 10, value: 5}]},"
                + "   {type: 'input', id: 'name', value: 'Alex'}]});"
                + "  return 'offen ' + cryo.gui.vars(p, {punkte: 42}); }); };");
        try {
            // The reply joins 'offen ' with what cryo.gui.vars returned.
            assertEquals("offen 1", Host.text("/cr t18"));
            CryoScreen cs = waitFor(() -> MC.gui.screen() instanceof CryoScreen s && s.id.equals("t18") ? s : null);
            // Polled, because the vars can reach the client after the window; the text must show
            // {punkte} replaced by 42.
            assertTrue(until(() -> drawn(() -> cs.extractRenderState(g(), 0, 0, 0)).contains("Punkte: 42")));
            onClient(() -> cs.simulate("click:ok"));
            assertTrue(until(() -> "t18/ok/click/".equals(shared("t18"))), shared("t18"));
            // Typing appends to the preset value 'Alex', so enter submits 'Alexter'.
            onClient(() -> cs.simulate("type:name:ter"));
            onClient(() -> cs.simulate("enter:name"));
            assertTrue(until(() -> "t18/name/submit/Alexter".equals(shared("t18"))), shared("t18"));
            Host.run("/cryo eval cryo.gui.close(cryo.player('Dev'), 't18')");
            assertTrue(until(() -> MC.gui.screen() == null));

            assertEquals("hud", Host.text("/cr t18 hud"));
            assertTrue(until(() -> Hud.isOpen("t18hud") && drawn(() -> Hud.render(g(), MC.getDeltaTracker())).contains("HP 9")));
            Host.run("/cryo eval cryo.gui.close(cryo.player('Dev'), 't18hud')");
            assertTrue(until(() -> !Hud.isOpen("t18hud")));

            // A window whose JSON cannot be parsed produces a chat message and opens no screen.
            Host.run("/cr t18 kaputt");
            assertTrue(until(() -> chat().stream().anyMatch(m -> m.contains("Fenster 't18k' unlesbar"))));
            assertNull(MC.gui.screen());
        } finally {
            onClient(() -> MC.gui.setScreen(null));
            unmod("t18gui");
        }
    }

    @Test
    void cryoguiCommandOpensLocalFilesSetsVarsSizeAndCloses() throws Exception {
        Host.write("config/cryocore-gui/t18local.json",
                "{\"children\":[{\"type\":\"text\",\"text\":\"Stand {t18v}\"},{\"type\":\"button\",\"id\":\"los\",\"text\":\"Los\"}]}");
        // The variable is set before the file is opened, so the first frame already shows 'Stand
        // 7'.
        Host.run("/cryogui var t18v 7");
        Host.run("/cryogui file t18local");
        CryoScreen cs = waitFor(() -> MC.gui.screen() instanceof CryoScreen s && s.id.equals("local:t18local") ? s : null);
        assertTrue(drawn(() -> cs.extractRenderState(g(), 0, 0, 0)).contains("Stand 7"));
        onClient(() -> cs.simulate("click:los"));
        // Local windows report clicks to chat instead of sending them to a server module.
        assertTrue(chat().contains("§7[GUI local:t18local] los click "));
        Host.run("/cryogui close");
        assertNull(MC.gui.screen());
        assertTrue(Host.text("/cryogui file t18fehlt").contains("t18fehlt.json"));
        // Captures the number after ': ' in the current size reply, so the finally block can
        // restore it.
        String before = Host.text("/cryogui size").replaceAll(".*: ([0-9.]+) .*", "$1");
        try {
            assertTrue(Host.text("/cryogui size 1.5").contains("Fenstergröße: 1.5"));
            // The new size must also be saved in config/cryoclient.properties.
            assertTrue(Files.readString(Path.of("config/cryoclient.properties")).contains("guiScale=1.5"));
        } finally {
            Host.run("/cryogui size " + before);
            Files.deleteIfExists(Path.of("config/cryocore-gui/t18local.json"));
        }
    }

    @Test
    void cameraOrbitRollAndFreeCam() throws Exception {
        Host.run("/cryo eval cryo.gui.camera(cryo.player('Dev'), {target: cryo.player('Dev'), distance: 4, focus: [0, 1, 0]})");
        Host.run("/cryo eval cryo.gui.roll(cryo.player('Dev'), 30, 0)");
        try {
            assertTrue(until(() -> CryoCam.INSTANCE.active() && CryoCam.INSTANCE.roll() == 30));
            double[] c = onClient(() -> CryoCam.INSTANCE.compute(MC.level, 1f, 0f, 0f));
            assertEquals(MC.player.getZ() - 4, c[2], 1e-6); // 4 blocks behind the target, looking south
            assertEquals(MC.player.getX(), c[0], 1e-6);
            // A target that is not an entity is refused with a message naming the rule.
            assertTrue(Host.text("/cryo eval cryo.gui.camera(cryo.player('Dev'), {target: 5})").contains("target muss Entity"));
        } finally {
            Host.run("/cryo eval cryo.gui.camera(cryo.player('Dev'), null)");
            Host.run("/cryo eval cryo.gui.roll(cryo.player('Dev'), 0, 0)");
        }
        // After the camera and roll are cleared, the client must report an inactive camera and
        // roll 0.
        assertTrue(until(() -> !CryoCam.INSTANCE.active() && CryoCam.INSTANCE.roll() == 0));

        // /cfoto toggles the free camera: on here, off again in the finally block. /cfoto aus with
        // the camera already off reports that it is not on.
        assertTrue(Host.text("/cfoto").contains("Freie Kamera an"));
        try {
            double z0 = onClient(() -> FreeCam.frame(0f, 0f)).z;
            // Holding W for two ticks must move the free camera forward, so its z grows.
            key(87, 26, true); // W
            Host.ticks(2);
            double z1 = onClient(() -> FreeCam.frame(0f, 0f)).z;
            assertEquals(MC.player.getEyePosition().z, z0, 1e-6); // starts at the view
            assertTrue(z1 > z0, z0 + " -> " + z1);
        } finally {
            // W is released before the camera is turned off, so the key does not stay held.
            key(87, 26, false);
            assertTrue(Host.text("/cfoto").contains("Freie Kamera aus"));
        }
        assertTrue(Host.text("/cfoto aus").contains("Kamera ist nicht an"));
    }

    @Test
    void watchedKeysComeBackAsScriptEventsAreConsumedAndReleasedOnFocusLoss() {
        // The module appends each key event as the key name plus '+' or '-'. Its command sets the
        // watched keys from a comma list, or null when no text is given.
        mod("t20keys", "exports.setup = function (ctx) {"
                + " ctx.on('key', function (p, k, down) { cryo.shared().put('t20', (cryo.shared().get('t20') || '') + k + (down ? '+' : '-') + ' '); });"
                + " ctx.command('t20', function (src, text) { cryo.gui.watchKeys(src.getEntity(), text ? text.split(',') : null, ['w']); return 'ok'; }); };");
        try {
            Host.run("/cr t20 w,enter,mouse.left");
            Host.ticks(3);
            key(88, 27, true); // X is not watched
            key(87, 26, true); // W
            key(257, 40, true); // enter, found by its scancode
            onClient(() -> NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(0, 1))); // left button
            // X is missing from the log because it is not watched.
            assertTrue(until(() -> "w+ enter+ mouse.left+ ".equals(shared("t20"))), shared("t20"));
            assertEquals("true", Host.text("/cryo eval cryo.gui.keyDown(cryo.player('Dev'), 'W')"));
            Host.ticks(2);
            // A watched W is consumed, so the game's forward key is not down.
            assertFalse(MC.options.keyUp.isDown()); // consumed: the game does not walk
            // Losing focus releases every held watched key, which logs a '-' for each in the order
            // they were pressed.
            onClient(() -> MC.setWindowActive(false));
            assertTrue(until(() -> "w+ enter+ mouse.left+ w- enter- mouse.left- ".equals(shared("t20"))), shared("t20"));
            // A key list that is not an array of strings is refused.
            assertTrue(Host.text("/cryo eval cryo.gui.watchKeys(cryo.player('Dev'), 5, null)").contains("Array aus Texten"));
        } finally {
            onClient(() -> MC.setWindowActive(true));
            key(88, 27, false);
            key(87, 26, false);
            key(257, 40, false);
            // /cr t20 without text passes null, which clears the watched keys.
            Host.run("/cr t20");
            unmod("t20keys");
        }
    }

    @Test
    void packIsSentInChunksCheckedAndStored() throws Exception {
        // The pack description holds System.nanoTime, so each run produces new bytes and a new
        // SHA-1, and the first offer has to transfer the pack.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("pack.mcmeta"));
            zip.write(("{\"pack\":{\"description\":\"t21 " + System.nanoTime() + "\"}}").getBytes());
        }
        Path pack = Path.of("cryocore/pack.zip");
        Files.write(pack, bytes.toByteArray());
        // The SHA-1 in hex names the cached file cryocore-packs/<sha>.zip.
        String sha = com.google.common.hash.Hashing.sha1().hashBytes(bytes.toByteArray()).toString();
        try {
            assertTrue(Host.text("/cryo pack senden").contains("an 1 Clients angeboten"));
            Path got = Path.of("cryocore-packs", sha + ".zip");
            assertTrue(until(() -> Host.text("/cryo pack").contains("Dev: ok")));
            assertTrue(Files.exists(got));
            // The client's downloaded pack source must point at the same stored file.
            assertTrue(Files.isSameFile(got, onClient(() -> MC.getDownloadedPackSource().packs().values().iterator().next())));
            Host.run("/cryo pack senden"); // the cached copy is checked and used again
            // Offering the same hash again finds the cached copy, so the state becomes 'have'.
            assertTrue(until(() -> Host.text("/cryo pack").contains("Dev: have")));
            // A hash that is not valid is refused at once with fail:ungueltig.
            PacketDistributor.sendToPlayer(StandInHost.player(), new CryoNet.PackOffer("KEIN-HASH", 3));
            assertTrue(until(() -> Host.text("/cryo pack").contains("Dev: fail:ungueltig")));

            // a transfer whose bytes do not match the offered hash is refused and reported
            String bad = "0123456789abcdef0123456789abcdef01234567";
            // A well-formed hash the client does not hold is requested ('need'). The single chunk
            // that follows (index 0 of 1, three bytes) does not hash to it, so it is refused and
            // nothing is stored.
            PacketDistributor.sendToPlayer(StandInHost.player(), new CryoNet.PackOffer(bad, 3));
            assertTrue(until(() -> Host.text("/cryo pack").contains("Dev: need")));
            PacketDistributor.sendToPlayer(StandInHost.player(), new CryoNet.PackChunk(bad, 0, 1, new byte[]{1, 2, 3}));
            assertTrue(until(() -> Host.text("/cryo pack").contains("Dev: fail:SHA-1 stimmt nicht")));
            assertFalse(Files.exists(Path.of("cryocore-packs", bad + ".zip")));
        } finally {
            Files.deleteIfExists(pack);
            Files.deleteIfExists(Path.of("cryocore-packs", sha + ".zip"));
        }
    }

    // ---- helpers ----

    /** A new module, loaded by the file watcher (an extra /cryo reload would race with it). */
    static void mod(String name, String js) {
        // The module is written, then /cryo list is polled until the file watcher has loaded it.
        Host.write("cryocore/modules/" + name + "/main.js", js);
        assertTrue(until(() -> Host.text("/cryo list").contains(name)));
    }

    static void unmod(String name) {
        Host.run("/cryo unload " + name);
        try {
            Files.deleteIfExists(Path.of("cryocore/modules/" + name + "/main.js"));
            Files.deleteIfExists(Path.of("cryocore/modules/" + name));
        } catch (Exception e) { throw new IllegalStateException(e); }
        // Removes the shared key named by the first three characters, e.g. 't17hello' gives 't17',
        // the key that module wrote.
        Api.INSTANCE.shared().remove(name.substring(0, 3));
    }

    static String shared(String k) {
        Object o = Api.INSTANCE.shared().get(k);
        return o == null ? null : o.toString();
    }

    static void relogin() {
        onClient(() -> NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(MC.player, MC.getConnection())));
    }

    /** A key as the keyboard reports it: GLFW key code and scancode. */
    static void key(int glfw, int scancode, boolean down) {
        // down maps to action 1 (press) and up to 0 (release).
        onClient(() -> MC.keyboardHandler.keyPress(MC.getWindow().handle(), down ? 1 : 0, new KeyEvent(scancode, glfw, 0)));
    }

    static List<String> chat() {
        return onClient(() -> MC.gui.messages().stream().map(Component::getString).toList());
    }

    static GuiGraphicsExtractor g() {
        // Both text overloads are overridden, so strings and Components are recorded as plain
        // text.
        return new GuiGraphicsExtractor(new GuiRenderState()) {
            @Override public void text(Font font, String text, int x, int y, int color, boolean shadow) { DRAWN.add(text); }
            @Override public void text(Font font, Component text, int x, int y, int color, boolean shadow) { DRAWN.add(text.getString()); }
        };
    }

    /**
     * Shared buffer, cleared and filled only on the client thread inside drawn.
     */
    static final List<String> DRAWN = new ArrayList<>();

    /** Runs a frame on the client thread and returns the texts it drew. */
    static List<String> drawn(Runnable frame) {
        // A copy is returned, so a later frame's clear does not change what the caller holds.
        return onClient(() -> { DRAWN.clear(); frame.run(); return new ArrayList<>(DRAWN); });
    }

    static void onClient(Runnable r) { onClient(() -> { r.run(); return null; }); }

    static <T> T onClient(Supplier<T> s) { return Host.onClient(s); }

    /**
     * true is mapped to a non-null value; returns false once 100 ticks pass without the condition
     * holding.
     */
    static boolean until(BooleanSupplier c) { return waitFor(() -> c.getAsBoolean() ? Boolean.TRUE : null) != null; }

    /**
     * Checks before each tick and returns the first non-null value; after 100 tries it returns
     * null.
     */
    static <T> T waitFor(Supplier<T> c) {
        for (int i = 0; i < 100; i++) {
            T v = c.get();
            if (v != null) return v;
            Host.ticks(1);
        }
        return null;
    }
}
