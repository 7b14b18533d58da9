/*
 * Client side of a NeoForge mod that shows server-defined windows and HUDs and runs local physics,
 * camera and effect systems. The constructor registers the config, loads the UI scale and hooks
 * every listener, with network and GUI-layer registration on the mod bus and everything else on
 * the game bus. Server payloads arrive through payloads(): window JSON goes to show(), which
 * parses it into a Node tree and opens a CryoScreen or a HUD, while close, variable and camera
 * packets go to their own handlers. UI events flow back to the server through the NET sink. On
 * login a Hello handshake carries caps(); on logout each subsystem is reset. commands() registers
 * local test and tool commands that mostly report their result in chat via say().
 */
package de.draneren.cryocore.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import de.draneren.cryocore.client.ui.CryoScreen;
import de.draneren.cryocore.client.ui.Node;
import de.draneren.cryocore.client.ui.View;
import de.draneren.cryocore.net.CryoNet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/** CryoCore client entry: network handlers, HUD, commands. */
@Mod(value = "cryoclient", dist = Dist.CLIENT)
public final class CryoClient {

    /**
     * Shared logger; every warning, info and debug line in this class goes through it, and it is
     * public so other classes can use it too.
     */
    public static final Logger LOG = LogUtils.getLogger();

    /**
     * Sent to the server in the handshake as the "client" property of caps().
     */
    public static final String VERSION = "0.15.7";

    /**
     * Sink handed to every window the server opens, so element events from those screens become
     * CryoNet.Event packets. The length check covers all four strings, but the log line reports
     * only value.length(): an element id of 600 characters with value "1" is dropped and logged as
     * length 1.
     */
    private static final CryoScreen.Sink NET = (screen, element, kind, value) -> {
        // Strings longer than 500 characters are dropped instead of sent.
        int max = 500;
        if (screen.length() > max || element.length() > max
                || kind.length() > max || value.length() > max) {
            LOG.error("CryoCore: Ereignis {}/{}/{} verworfen - Wert zu lang ({} Zeichen, Grenze {})",
                    screen, element, kind, value.length(), max);
            return;
        }
        // Any runtime exception from the send is logged and swallowed, so a UI callback that fires
        // this sink never throws back into the screen.
        try {
            ClientPacketDistributor.sendToServer(
                    new CryoNet.Event(screen, element, kind, value));
        } catch (RuntimeException e) {
            LOG.warn("CryoCore: Ereignis nicht gesendet ({})", e.getMessage());
        }
    };
    /** Features announced to the server in the handshake. */
    static final String[] FEATURES = {
            "hud", "vars", "bindings", "canvas", "relative-units", "scroll",
            "text-input", "hotkeys", "conditional-colors", "expressions",
            "camera", "keys", "pack", "safe-render", "themes",
            "part-anim", "camera-roll", "drawpad", "overlay", "wheel", "freecam", "fx",
            "physik", "skripte", "gelenke", "kraftfelder", "anker", "greifen", "zerfall",
            "materialien", "physsync", "verbinder", "fahrzeug", "physik-ereignisse", "zonen",
            "abfragen", "ebenen", "kugel", "treffer", "projektil", "game-feel", "decals",
            "spuren", "prefabs", "gizmos", "bahn", "easing", "emitter", "greifer",
            "struktur", "sequenz", "ton", "npc", "fahrzeugtuning", "billboard",
            "fahrzeug-ereignisse", "zylinder"
    };

    /** Capability handshake payload. */
    static String caps() {
        // Builds the handshake JSON: client version, protocol number 3 (the same number passed to
        // Hello in loggedIn), node names and the FEATURES list. Copying Node.KNOWN into a TreeSet
        // sorts the names and drops duplicates, so the "nodes" array comes out in the same
        // alphabetical order on every run, whatever order KNOWN iterates in; features keep their
        // array order.
        JsonObject o = new JsonObject();
        o.addProperty("client", VERSION);
        o.addProperty("protocol", 3);
        JsonArray nodes = new JsonArray();
        JsonArray feats = new JsonArray();
        for (String n : new java.util.TreeSet<>(Node.KNOWN)) nodes.add(n);
        for (String f : FEATURES) feats.add(f);
        o.add("nodes", nodes);
        o.add("features", feats);
        return o.toString();
    }

    /**
     * Order matters: Node.scope and View.global are set here before any listener is registered, so
     * the first parsed window already resolves variables and scales correctly. payloads and layers
     * go on the mod bus because they are registration events; everything else goes on the game
     * bus.
     */
    public CryoClient(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, Cfg.SPEC, "cryoclient-client.toml");
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        // Nodes read variables from this shared Vars instance, the same one merged by onVars and
        // cleared on login and logout.
        Node.scope = Vars.INSTANCE;
        loadSize();
        modBus.addListener(CryoClient::payloads);
        modBus.addListener(CryoClient::layers);
        NeoForge.EVENT_BUS.addListener(CryoClient::loggedIn);
        NeoForge.EVENT_BUS.addListener(CryoClient::loggedOut);
        NeoForge.EVENT_BUS.addListener(CryoClient::tick);
        // Runs before each client tick: while the game window is not focused Ext.releaseAll() is
        // called every tick, and Ext.suppress runs on every tick regardless of focus.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre e) -> {
            Minecraft mc = Minecraft.getInstance();
            if (!mc.isWindowActive()) Ext.releaseAll();
            Ext.suppress(mc);
        });
        NeoForge.EVENT_BUS.addListener(Ext::onKey);
        NeoForge.EVENT_BUS.addListener(Wheel::onKey);
        // Benutzen und Schlagen: erst Fahrzeug, dann Werbetafel, dann NPC.
        NeoForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered e) -> {
            // The vehicle only claims the use key, never attack. For use or attack the ||
            // short-circuits, so Npc.klick runs only when Billboard.klick returned false. A
            // handler that returns true makes the event cancelled with no arm swing, which stops
            // the vanilla interaction.
            if (e.isUseItem() && Vehicle.rechtsklick()) { e.setCanceled(true); e.setSwingHand(false); }
            else if ((e.isUseItem() || e.isAttack())
                    && (Billboard.klick(e.isUseItem()) || Npc.klick(e.isUseItem()))) {
                e.setCanceled(true); e.setSwingHand(false);
            }
        });
        NeoForge.EVENT_BUS.addListener(ScriptHost::onKey);
        NeoForge.EVENT_BUS.addListener((ClientChatReceivedEvent.Player e)
                -> ScriptHost.onChat(e.getMessage().getString()));
        NeoForge.EVENT_BUS.addListener(FreeCam::onFov);
        // Bahnen + Sequenzen + Emitter + NPCs + Werbetafeln pro Frame (vor dem Zeichnen).
        NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Pre e) -> {
            // Called once per render frame before drawing, in this fixed order.
            Bahn.frame(); Sequenz.frame(); Emitter.frame(); Npc.tick(); Billboard.frame();
        });
        // HUD-Ausblendung: nur eigene Ebenen bleiben sichtbar.
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre e) -> {
            // While Bahn.hudAus() is true every GUI layer outside the "cryoclient" namespace is
            // cancelled, which leaves the cryoclient:hud layer registered in layers() still
            // drawing.
            if (Bahn.hudAus() && !"cryoclient".equals(e.getName().getNamespace()))
                e.setCanceled(true);
        });
        // Game feel: camera angles and FOV.
        NeoForge.EVENT_BUS.addListener(Feel::onAngles);
        NeoForge.EVENT_BUS.addListener(Feel::onFov);
        // Zeichnet die physischen Teile.
        NeoForge.EVENT_BUS.addListener(PhysRender::submit);
        NeoForge.EVENT_BUS.addListener(Ext::onMouse);
        // Opening any screen, not only a CryoScreen, calls Ext.releaseAll().
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Opening e) -> Ext.releaseAll());
        NeoForge.EVENT_BUS.addListener(CryoClient::commands);
        // Hide the hand while a camera mode is active.
        NeoForge.EVENT_BUS.addListener((RenderHandEvent e) -> {
            // The hand is hidden when any one of these four camera states is active.
            if (CryoCam.INSTANCE.active() || Bahn.kameraAktiv()
                    || FreeCam.on() || FreeCam.imFahrzeug()) e.setCanceled(true);
        });

        // Mouse wheel: grab, then free cam, then camera.
        NeoForge.EVENT_BUS.addListener((InputEvent.MouseScrollingEvent e) -> {
            // While a screen is open the wheel is left alone entirely. Otherwise the || chain
            // short-circuits: the first of grab, free cam and camera that reports the scroll as
            // handled consumes it, and cancelling keeps vanilla from also scrolling the hotbar.
            if (Minecraft.getInstance().gui.screen() != null) return; // menu scrolls itself
            if (Grab.scroll(e.getScrollDeltaY())
                    || FreeCam.scroll(e.getScrollDeltaY())
                    || CryoCam.INSTANCE.scroll(e.getScrollDeltaY()))
                e.setCanceled(true);
        });
    }

    // === Network listeners (registered on the mod bus) ===

    private static void payloads(RegisterPayloadHandlersEvent e) {
        // Extension handlers come from Ext.handlers(); the core channel gets two nulls followed by
        // handlers for show, close, vars and camera, in that order. The camera handler catches
        // runtime exceptions from CryoCam.apply, so a malformed camera command only logs a warning
        // instead of breaking the packet handler.
        CryoNet.registerExt(e, Ext.handlers());
        CryoNet.register(e, null, null,
                CryoClient::onShow,
                CryoClient::onClose,
                CryoClient::onVars,
                (CryoNet.Cam p, IPayloadContext c) -> {
                    try {
                        CryoCam.INSTANCE.apply(p.json());
                    } catch (RuntimeException ex) {
                        LOG.warn("CryoCore: Kamera-Befehl unlesbar: {}", ex.getMessage());
                    }
                });
    }

    private static void layers(RegisterGuiLayersEvent e) {
        // Drawn above all other layers under the id cryoclient:hud; this namespace is what the
        // HUD-hiding listener checks for.
        e.registerAboveAll(Identifier.fromNamespaceAndPath("cryoclient", "hud"), Hud::render);
    }

    private static void loggedIn(ClientPlayerNetworkEvent.LoggingIn e) {
        // Server-scope variables are cleared first so values from a previous server cannot show in
        // the new session, then scripts get "join" with an empty JSON object before the handshake
        // goes out. A failed Hello is logged at info level only, and the client keeps working
        // without server windows.
        Vars.INSTANCE.clearServer();
        ScriptHost.fire("join", "{}");
        try {
            // Handshake: announce protocol and capabilities.
            ClientPacketDistributor.sendToServer(new CryoNet.Hello(3, caps()));
        } catch (RuntimeException ex) {
            LOG.info("CryoCore: Server kennt CryoCore nicht – keine Fenster ({})", ex.getMessage());
        }
    }

    private static void loggedOut(ClientPlayerNetworkEvent.LoggingOut e) {
        // Each subsystem is reset on disconnect; Phys.windFaktor is put back to 1.0 here because
        // Phys.clearAll() is a separate call. Scripts receive "leave" before ScriptHost.reset(),
        // so they still run when the event fires.
        Vars.INSTANCE.clearServer();
        Hud.clear();
        CryoCam.INSTANCE.reset();
        Ext.reset();
        Overlay.reset();
        BuildAids.alles();
        Wheel.reset();
        FreeCam.reset();
        Fx.reset();
        Phys.clearAll();
        Phys.windFaktor = 1.0;
        Grab.reset();
        ScriptHost.fire("leave", "{}");
        ScriptHost.reset();
    }

    private static void onShow(CryoNet.Show s, IPayloadContext ctx) {
        // Server windows get the NET sink, so their events travel back to the server rather than
        // to chat.
        show(s.screen(), s.json(), NET);
    }

    private static void onClose(CryoNet.Close c, IPayloadContext ctx) {
        Minecraft mc = Minecraft.getInstance();
        // Hud.close is always called with the id. A CryoScreen is closed when the id is empty,
        // which acts as a wildcard, or matches exactly: Close("") closes whatever CryoScreen is
        // open, while Close("shop") closes only a screen with id "shop".
        Hud.close(c.screen());
        if (mc.gui.screen() instanceof CryoScreen cs
                && (c.screen().isEmpty() || cs.id.equals(c.screen()))) {
            cs.closeFromServer();
        }
    }

    /** Closes a window or HUD by id. */
    static void closeLocal(String id) {
        // Same as onClose but without the wildcard: an empty id closes only a screen whose own id
        // is empty.
        Minecraft mc = Minecraft.getInstance();
        Hud.close(id);
        if (mc.gui.screen() instanceof CryoScreen cs && cs.id.equals(id)) cs.closeFromServer();
    }

    private static void onVars(CryoNet.Vars v, IPayloadContext ctx) {
        try {
            // A payload that Vars cannot merge is logged and ignored; earlier values stay in
            // place.
            Vars.INSTANCE.merge(v.json());
        } catch (RuntimeException e) {
            LOG.warn("CryoCore: Variablen unlesbar: {}", e.getMessage());
        }
    }

    /** Sends a named signal to the server, if it has the channel. */
    static void signal(String kind, String json) {
        try {
            // Sends only when connected, when the server registered the OverlaySignal channel and
            // when json is at most 512 characters; otherwise nothing is sent and nothing is
            // logged. Runtime exceptions are logged at debug level only.
            ClientPacketListener c = Minecraft.getInstance().getConnection();
            if (c != null && c.hasChannel(CryoNet.OverlaySignal.TYPE)
                    && json.length() <= 512) {
                ClientPacketDistributor.sendToServer(new CryoNet.OverlaySignal(kind, json));
            }
        } catch (RuntimeException e) {
            LOG.debug("Signal {} nicht gesendet: {}", kind, e.toString());
        }
    }

    /**
     * Builds/applies a window — shared by the server path and /cryogui.
     * A broken file must never crash the client; it is
     * reported in chat instead of throwing out of the packet handler.
     */
    static void show(String id, String json, CryoScreen.Sink sink) {
        // Errors are handled in two phases. A parse failure warns in the log and in chat, then
        // returns. A build failure, including StackOverflowError from deeply nested nodes, goes to
        // Safe.report. "mode" defaults to "screen"; "hud" routes the tree to Hud.show. If the open
        // screen is a CryoScreen with the same id, the new tree is handed to it via adopt; any
        // other open screen is replaced by a new CryoScreen.
        Minecraft mc = Minecraft.getInstance();
        Node root;
        try {
            root = Node.parse(JsonParser.parseString(json));
        } catch (RuntimeException e) {
            LOG.warn("CryoCore: Fenster '{}' unlesbar: {}", id, e.getMessage());
            say("§c[CryoCore] Fenster '" + id + "' unlesbar: " + e.getMessage());
            return;
        }
        try {
            if ("hud".equals(root.str("mode", "screen"))) {
                Hud.show(id, root);
                return;
            }
            if (mc.gui.screen() instanceof CryoScreen cs && cs.id.equals(id)) {
                cs.adopt(root);
            } else {
                mc.gui.setScreen(new CryoScreen(id, root, sink));
            }
        } catch (RuntimeException | StackOverflowError e) {
            Safe.report("Fenster '" + id + "'", e);
        }
    }

    /** Client tick: advances all client systems. */
    private static void tick(ClientTickEvent.Post e) {
        // Runs after each client tick and advances every system in this fixed order; several of
        // them receive the Minecraft instance directly.
        Vars.INSTANCE.tick(Minecraft.getInstance());
        DevDemo.tick(Minecraft.getInstance());
        Overlay.tick();
        Ego.tick(Minecraft.getInstance());
        BuildAids.tick();
        PhysRender.tick();
        Fx.tick();
        Phys.tick();
        ScriptHost.tick();
        Grab.poll();
    }

    /** UI scale from config/cryoclient.properties — live update, survives restart. Default 1.25. */
    private static void loadSize() {
        // Reads guiScale from the config directory and clamps it to [0.6, 2.5]: guiScale=3 gives
        // 2.5, guiScale=0.2 gives 0.6, and a missing key gives 1.25. A missing file is written
        // with the default. An unparsable value such as "abc" throws before v is reassigned, so v
        // keeps 1.25 and only a warning is logged.
        java.nio.file.Path f = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get()
                .resolve("cryoclient.properties");
        double v = 1.25;
        try {
            if (java.nio.file.Files.exists(f)) {
                java.util.Properties p = new java.util.Properties();
                try (java.io.InputStream in = java.nio.file.Files.newInputStream(f)) { p.load(in); }
                v = Math.max(0.6, Math.min(2.5, Double.parseDouble(p.getProperty("guiScale", "1.25"))));
            } else {
                saveSize(v); // first start: create the file
            }
        } catch (Exception ex) {
            LOG.warn("cryoclient.properties nicht lesbar, Standard 1.25: {}", ex.toString());
        }
        View.global = v;
    }

    private static void saveSize(double v) {
        // Overwrites the whole file with one comment line and the guiScale entry, creating the
        // config directory if needed; write failures are only logged, and the live value in
        // View.global is unaffected.
        java.nio.file.Path f = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get()
                .resolve("cryoclient.properties");
        try {
            java.nio.file.Files.createDirectories(f.getParent());
            java.nio.file.Files.writeString(f,
                    "# Größe aller CryoClient-Fenster und HUDs (0.6 bis 2.5), Standard 1.25. Ändern auch per /cryogui size <wert>\n"
                    + "guiScale=" + v + "\n");
        } catch (Exception ex) {
            LOG.warn("cryoclient.properties nicht schreibbar: {}", ex.toString());
        }
    }

    /**
     * Goes through the same NET sink as server windows, so the 500-character limit applies here as
     * well.
     */
    static void sendEvent(String screen, String element, String kind, String value) {
        NET.send(screen, element, kind, value);
    }

    /** Test command: spawn a burst at the crosshair / 3 m in front of the player. */
    private static void fxTest(String typ, int anzahl) {
        // Needs both a player and a level. The burst lands on the block under the crosshair, or 3
        // blocks along the look direction from the eye when no block is targeted.
        // System.nanoTime() passed as the last argument differs on every call.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        net.minecraft.world.phys.Vec3 p;
        if (mc.hitResult instanceof net.minecraft.world.phys.BlockHitResult h
                && h.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            p = h.getLocation();
        } else {
            p = mc.player.getEyePosition().add(mc.player.getLookAngle().scale(3));
        }
        Fx.spawn(mc.level, typ, p.x, p.y, p.z, anzahl, System.nanoTime());
    }

    /**
     * Test command /cphys: physical props locally as an overlay.
     * types: flagge, vorhang, netz, seil, kette, bruecke, lampe, feder, pendel, gelee,
     *        kiste, fass, stein, gummi, stapel, domino, fontaene, verbinder, fahrzeug, wippe, tuer,
     *        scheibe, schaukel, magnet, druck, zerfall, truemmer, eis, metall, wind
     * flagge takes an optional pattern: /cphys flagge <muster>
     */
    private static void physTest(String typ, String muster) {
        // Builds one overlay "set" command. v starts as ["v", typ] and each case appends its
        // numbers; extra elements such as poles go into el, and v is appended last. Placement is
        // the targeted block, or 4 blocks ahead of the eye.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        net.minecraft.world.phys.Vec3 p;
        if (mc.hitResult instanceof net.minecraft.world.phys.BlockHitResult h
                && h.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            p = h.getLocation();
        } else {
            p = mc.player.getEyePosition().add(mc.player.getLookAngle().scale(4));
        }
        double yaw = Math.toRadians(mc.player.getYRot());
        double yawDeg = Math.toDegrees(yaw);
        // Without a pattern each type gets its own offset across the view direction,
        // so props of different types don't stack at the same point.
        double ofs = muster == null ? (Math.abs(typ.hashCode()) % 5 - 2) * 2.4 : 0.0;
        p = p.add(Math.cos(yaw) * ofs, 0, Math.sin(yaw) * ofs);
        // Half-span of 2.5 blocks along the same sideways axis: seil and kette endpoints sit at p
        // ± (rx, rz), 5 blocks apart, while bruecke doubles it to 10 blocks.
        double rx = Math.cos(yaw) * 2.5, rz = Math.sin(yaw) * 2.5;
        JsonArray el = new JsonArray();
        JsonArray v = new JsonArray();
        v.add("v"); v.add(typ);
        switch (typ) {
            case "flagge":
                // The flag is anchored 4 blocks up, and its pole element runs from ground level to
                // 4.2 so it reaches past that anchor.
                for (double d : new double[] { p.x, p.y + 4, p.z, 3, 2 }) v.add(d);
                v.add(muster == null ? "de" : muster); v.add(yawDeg + 90);
                // flag pole
                JsonArray pole = new JsonArray();
                pole.add("l"); pole.add(p.x); pole.add(p.y); pole.add(p.z);
                pole.add(p.x); pole.add(p.y + 4.2); pole.add(p.z); pole.add("#cccccc"); pole.add(0.08);
                el.add(pole);
                break;
            case "vorhang":
                for (double d : new double[] { p.x, p.y + 3.2, p.z, 3, 2.8 }) v.add(d);
                v.add("rot"); v.add(yawDeg + 90);
                break;
            case "netz":
                for (double d : new double[] { p.x, p.y + 3.2, p.z, 3, 2.5 }) v.add(d);
                v.add(yawDeg + 90);
                break;
            case "seil":
            case "kette":
                for (double d : new double[] { p.x - rx, p.y + 3.0, p.z - rz,
                                               p.x + rx, p.y + 3.0, p.z + rz, 1.15 }) v.add(d);
                v.add("brown");
                break;
            case "bruecke":
                for (double d : new double[] { p.x - 2 * rx, p.y + 1.0, p.z - 2 * rz,
                                               p.x + 2 * rx, p.y + 1.0, p.z + 2 * rz, 1.12 }) v.add(d);
                break;
            case "lampe":
            case "feder":
                for (double d : new double[] { p.x, p.y + 4.0, p.z, 2.5 }) v.add(d);
                break;
            case "pendel":
                for (double d : new double[] { p.x, p.y + 4.0, p.z, 2.5, 40 }) v.add(d);
                break;
            case "gelee":
                for (double d : new double[] { p.x, p.y, p.z }) v.add(d);
                break;
            case "kiste":
            case "fass":
            case "stein":
            case "gummi":
                for (double d : new double[] { p.x, p.y, p.z, 8, System.nanoTime() % 10000 }) v.add(d);
                break;
            case "stapel":
                for (double d : new double[] { p.x, p.y, p.z, 5, 3 }) v.add(d);
                break;
            case "domino":
                for (double d : new double[] { p.x, p.y, p.z, 14, yawDeg }) v.add(d);
                break;
            case "fontaene":
                for (double d : new double[] { p.x, p.y, p.z, 15, 3 }) v.add(d);
                break;
            case "verbinder":
                // This type is sent as a "kiste" entry and added to el right here, because v is
                // reused below for the anchor pole. The feder and seil entries refer to
                // "~physverbinder", the same group name built at the end from "~phys" + typ. The
                // rope's far end is the fixed point 4 blocks up, where the pole is drawn.
                v.set(1, new JsonPrimitive("kiste"));
                for (double d : new double[] { p.x, p.y + 0.5, p.z, 2, 7 }) v.add(d);
                el.add(v);
                // spring between the boxes + rope to a fixed point above
                JsonArray feder = new JsonArray();
                for (Object o : new Object[]{ "v", "verbinde", "feder", "~physverbinder", 0,
                        0.0, 0.0, 0.0, "~physverbinder", 1, 0.0, 0.0, 0.0, 0.0, 30.0, 2.0 }) {
                    feder.add(o instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(String.valueOf(o)));
                }
                JsonArray seil = new JsonArray();
                for (Object o : new Object[]{ "v", "verbinde", "seil", "~physverbinder", 0,
                        0.0, 0.4, 0.0, "", -1, p.x, p.y + 4, p.z, 3.0, 0.0, 0.0 }) {
                    seil.add(o instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(String.valueOf(o)));
                }
                el.add(feder); el.add(seil);
                // anchor pole
                v = new JsonArray();
                v.add("l"); v.add(p.x); v.add(p.y + 4); v.add(p.z);
                v.add(p.x); v.add(p.y + 4.1); v.add(p.z); v.add("#cccccc"); v.add(0.08);
                break;
            case "fahrzeug":
                // test vehicle definition
                String def = "{\"id\":\"test\",\"x\":" + p.x + ",\"y\":" + (p.y + 0.9)
                        + ",\"z\":" + p.z + ",\"yaw\":" + yawDeg
                        + ",\"masse\":50,\"motor\":200,\"bremse\":150"
                        + ",\"chassis\":{\"hx\":0.8,\"hy\":0.25,\"hz\":1.4,"
                        + "\"block\":\"minecraft:red_concrete\","
                        + "\"teile\":[[0,0.45,-0.2,0.6,0.25,0.8,\"minecraft:white_concrete\"],"
                        + "[0,0.05,1.2,0.7,0.15,0.2,\"minecraft:yellow_concrete\"]]}"
                        + ",\"raeder\":[{\"x\":0.85,\"y\":-0.1,\"z\":1.0,\"r\":0.35,\"lenk\":true},"
                        + "{\"x\":-0.85,\"y\":-0.1,\"z\":1.0,\"r\":0.35,\"lenk\":true},"
                        + "{\"x\":0.85,\"y\":-0.1,\"z\":-1.0,\"r\":0.35},"
                        + "{\"x\":-0.85,\"y\":-0.1,\"z\":-1.0,\"r\":0.35}]"
                        + ",\"sitze\":[{\"x\":0.35,\"y\":0.2,\"z\":-0.1,\"fahrer\":true},"
                        + "{\"x\":-0.35,\"y\":0.2,\"z\":-0.1,\"fahrer\":false}]}";
                // Only "v" and "fahrzeug" remain in v before the parsed definition object is
                // appended as a single element; the doubles were concatenated into the JSON text
                // directly.
                v.set(1, new JsonPrimitive("fahrzeug"));
                while (v.size() > 2) v.remove(v.size() - 1);
                v.add(JsonParser.parseString(def));
                break;
            case "wippe":
                for (double d : new double[] { p.x, p.y, p.z, 3.5, yawDeg }) v.add(d);
                break;
            case "tuer":
                for (double d : new double[] { p.x, p.y, p.z, 2.2, yawDeg }) v.add(d);
                break;
            case "scheibe":
                for (double d : new double[] { p.x, p.y, p.z, 2, 0.8 }) v.add(d);
                break;
            case "schaukel":
                for (double d : new double[] { p.x, p.y + 4, p.z, 2.5, yawDeg }) v.add(d);
                break;
            case "magnet": // force field
                // Sent as type "feld", with the field kind "magnet" as the next element; "druck"
                // below uses the same layout.
                v.set(1, new JsonPrimitive("feld"));
                v.add("magnet"); for (double d : new double[] { p.x, p.y + 1.5, p.z, 6, 10, 0, 0, 0, 8 }) v.add(d);
                v.add("alles");
                break;
            case "druck":
                v.set(1, new JsonPrimitive("feld"));
                v.add("druck"); for (double d : new double[] { p.x, p.y + 0.5, p.z, 6, 6, 0, 0, 0, 0.4 }) v.add(d);
                v.add("physik");
                break;
            case "zerfall":
                for (double d : new double[] { p.x - 1, p.y, p.z - 1, p.x + 1, p.y + 2, p.z + 1 }) v.add(d);
                v.add("minecraft:stone_bricks"); v.add(1.0);
                break;
            case "truemmer":
                for (double d : new double[] { p.x, p.y + 0.5, p.z }) v.add(d);
                v.add("minecraft:oak_planks"); v.add(16); v.add(1.2);
                break;
            case "eis":
                v.set(1, new JsonPrimitive("kiste")); // box with ice material
                for (double d : new double[] { p.x, p.y, p.z, 8, System.nanoTime() % 10000 }) v.add(d);
                v.add("eis");
                break;
            case "metall":
                v.set(1, new JsonPrimitive("kiste"));
                for (double d : new double[] { p.x, p.y, p.z, 8, System.nanoTime() % 10000 }) v.add(d);
                v.add("metall");
                break;
            case "wind":
                v.add(0.0); v.add(0.0); v.add(0.0);
                // Reached only through /cphys test, which always passes a null pattern, so the
                // strength here is 2.0.
                v.add(muster == null ? 2.0 : Double.parseDouble(muster));
                break;
            default:
                // Unknown types return before Overlay.applyLocal, so nothing is changed.
                say("§c[Phys] unbekannte Art: " + typ);
                return;
        }
        // wind takes only its strength: rebuild
        if (typ.equals("wind")) {
            // The zeros appended in the wind case are thrown away: the final entry is ["v",
            // "wind", strength].
            v = new JsonArray();
            v.add("v"); v.add("wind");
            v.add(muster == null ? 2.0 : Double.parseDouble(muster));
        }
        el.add(v);
        // Each type gets its own group name, for example "~physseil", with ttl 0 and the collected
        // elements under "e"; the command is applied locally with no server round trip.
        JsonObject o = new JsonObject();
        o.addProperty("op", "set");
        o.addProperty("g", "~phys" + typ);
        o.addProperty("ttl", 0);
        o.add("e", el);
        Overlay.applyLocal(o.toString());
    }

    private static void say(String s) {
        Minecraft mc = Minecraft.getInstance();
        // Messages are silently dropped when there is no local player, for example before joining
        // a world.
        if (mc.player != null) mc.player.sendSystemMessage(Component.literal(s));
    }

    /**
     * Every command in this method returns 1 to Brigadier after running and reports through say()
     * where it has something to show; argument types enforce the numeric ranges before execution.
     */
    private static void commands(RegisterClientCommandsEvent e) {
        // /cphys: local physics tests and inspectors (client overlay, no server roundtrip).
        e.getDispatcher().register(Commands.literal("cphys")
                .then(Commands.literal("flagge")
                        .executes(c -> { physTest("flagge", "de"); return 1; })
                        .then(Commands.argument("muster", StringArgumentType.word())
                                .executes(c -> { physTest("flagge", StringArgumentType.getString(c, "muster")); return 1; })))
                .then(Commands.literal("info").executes(c -> { say("§7[Phys] " + Phys.info()); return 1; }))
                .then(Commands.literal("events")
                        .executes(c -> { say("§7[Phys] " + PhysEvents.inspektor("10")); return 1; })
                        .then(Commands.argument("arg", StringArgumentType.word())
                                .executes(c -> { say("§7[Phys] " + PhysEvents.inspektor(StringArgumentType.getString(c, "arg"))); return 1; })))
                .then(Commands.literal("debug")
                        .executes(c -> { say("§7[Phys] " + Gizmos.schalten(Gizmos.aktiv() ? "aus" : "alles")); return 1; })
                        .then(Commands.argument("art", StringArgumentType.word())
                                .executes(c -> { say("§7[Phys] " + Gizmos.schalten(StringArgumentType.getString(c, "art"))); return 1; })))
                .then(Commands.literal("bbklick").executes(c -> {
                    // Runs the same Billboard check as the use key and tells whether anything was
                    // hit.
                    say("§7[Phys] "
                            + (Billboard.klick(true) ? "Billboard getroffen (Signal gesendet)" : "kein Billboard im Blick"));
                    return 1;
                }))
                .then(Commands.literal("npcklick").executes(c -> {
                    say("§7[Phys] " + (Npc.klick(true) ? "NPC getroffen (Signal gesendet)" : "kein NPC im Blick"));
                    return 1;
                }))
                .then(Commands.literal("fz")
                        .then(Commands.literal("einsteigen").executes(c -> { Vehicle.testEinsteigen(); return 1; }))
                        .then(Commands.literal("aus").executes(c -> {
                            // The stored test input is cleared after leaving the vehicle, so no
                            // values from a previous /cphys fz gas call carry over.
                            Vehicle.testAussteigen();
                            Vehicle.testEingabe = null;
                            return 1;
                        }))
                        .then(Commands.literal("gas")
                                .then(Commands.argument("g", DoubleArgumentType.doubleArg(-1, 1))
                                        .then(Commands.argument("l", DoubleArgumentType.doubleArg(-1, 1))
                                                .then(Commands.argument("b", DoubleArgumentType.doubleArg(0, 1)).executes(c -> {
                                                    // Stored in the order g, l, b; g and l lie in [-1,
                                                    // 1] and b in [0, 1], as the argument types enforce.
                                                    Vehicle.testEingabe = new double[] { DoubleArgumentType.getDouble(c, "g"),
                                                            DoubleArgumentType.getDouble(c, "l"), DoubleArgumentType.getDouble(c, "b") };
                                                    return 1;
                                                }))))))
                .then(Commands.literal("sync")
                        .executes(c -> { say("§7[Phys] " + Sync.info(false)); return 1; })
                        .then(Commands.literal("claim").executes(c -> { say("§7[Phys] " + Sync.info(true)); return 1; })))
                .then(Commands.literal("test").then(Commands.argument("art", StringArgumentType.word())
                        .executes(c -> { physTest(StringArgumentType.getString(c, "art"), null); return 1; })))
                .then(Commands.literal("seil").executes(c -> { physTest("seil", null); return 1; }))
                .then(Commands.literal("kette").executes(c -> { physTest("kette", null); return 1; }))
                .then(Commands.literal("weg").executes(c -> {
                    // Applies a clear op with no group name; it is only a local overlay command.
                    Overlay.applyLocal("{\"op\":\"clear\"}");
                    say("§7[Phys] weg");
                    return 1;
                })));
        // /cskript: list, reload and toggle client scripts.
        e.getDispatcher().register(Commands.literal("cskript")
                .executes(c -> { say("§7[Skript] " + ScriptHost.liste()); return 1; })
                .then(Commands.literal("neu").executes(c -> { say("§7[Skript] " + ScriptHost.neuLaden()); return 1; }))
                .then(Commands.literal("an").then(Commands.argument("name", StringArgumentType.word())
                        .executes(c -> { say("§7[Skript] " + ScriptHost.schalten(StringArgumentType.getString(c, "name"), true)); return 1; })))
                .then(Commands.literal("aus").then(Commands.argument("name", StringArgumentType.word())
                        .executes(c -> { say("§7[Skript] " + ScriptHost.schalten(StringArgumentType.getString(c, "name"), false)); return 1; }))));
        // Without a count the burst has 20 particles; an explicit count must lie between 1 and 60.
        e.getDispatcher().register(Commands.literal("cfx")
                .then(Commands.argument("typ", StringArgumentType.word()).executes(c -> {
                    fxTest(StringArgumentType.getString(c, "typ"), 20);
                    return 1;
                }).then(Commands.argument("anzahl", IntegerArgumentType.integer(1, 60)).executes(c -> {
                    fxTest(StringArgumentType.getString(c, "typ"),
                            IntegerArgumentType.getInteger(c, "anzahl"));
                    return 1;
                }))));
        // Photo mode: free camera.
        e.getDispatcher().register(Commands.literal("cfoto")
                .executes(c -> { say("§7[Foto] " + (FreeCam.on() ? FreeCam.aus() : FreeCam.an())); return 1; })
                .then(Commands.literal("an").executes(c -> { say("§7[Foto] " + FreeCam.an()); return 1; }))
                .then(Commands.literal("aus").executes(c -> { say("§7[Foto] " + FreeCam.aus()); return 1; }))
                .then(Commands.literal("hud").executes(c -> { say("§7[Foto] " + FreeCam.hud()); return 1; }))
                .then(Commands.literal("platz").executes(c -> { say("§7[Foto] " + FreeCam.platz()); return 1; }))
                .then(Commands.literal("fov").then(Commands.argument("wert", DoubleArgumentType.doubleArg(10, 110))
                        .executes(c -> { say("§7[Foto] " + FreeCam.fov(DoubleArgumentType.getDouble(c, "wert"))); return 1; })))
                .then(Commands.literal("roll").then(Commands.argument("grad", DoubleArgumentType.doubleArg(-360, 360))
                        .executes(c -> { say("§7[Foto] " + FreeCam.roll(DoubleArgumentType.getDouble(c, "grad"))); return 1; })))
                .then(Commands.literal("speed").then(Commands.argument("wert", DoubleArgumentType.doubleArg(1, 60))
                        .executes(c -> { say("§7[Foto] " + FreeCam.speed(DoubleArgumentType.getDouble(c, "wert"))); return 1; }))));
        // Build aids: grid, axis lines and two measuring points. Client-local.
        e.getDispatcher().register(Commands.literal("cbau")
                .then(Commands.literal("grid")
                        .executes(c -> { say("§7[Bau] " + BuildAids.grid(null, null)); return 1; })
                        .then(Commands.literal("an").executes(c -> { say("§7[Bau] " + BuildAids.grid(true, null)); return 1; }))
                        .then(Commands.literal("aus").executes(c -> { say("§7[Bau] " + BuildAids.grid(false, null)); return 1; }))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(2, 48))
                                .executes(c -> { say("§7[Bau] " + BuildAids.grid(true, IntegerArgumentType.getInteger(c, "radius"))); return 1; })))
                .then(Commands.literal("achse")
                        .then(Commands.literal("aus").executes(c -> { say("§7[Bau] " + BuildAids.achseAus()); return 1; }))
                        .then(Commands.literal("x").then(Commands.argument("wert", DoubleArgumentType.doubleArg())
                                .executes(c -> { say("§7[Bau] " + BuildAids.achse('x', DoubleArgumentType.getDouble(c, "wert"))); return 1; })))
                        .then(Commands.literal("y").then(Commands.argument("wert", DoubleArgumentType.doubleArg())
                                .executes(c -> { say("§7[Bau] " + BuildAids.achse('y', DoubleArgumentType.getDouble(c, "wert"))); return 1; })))
                        .then(Commands.literal("z").then(Commands.argument("wert", DoubleArgumentType.doubleArg())
                                .executes(c -> { say("§7[Bau] " + BuildAids.achse('z', DoubleArgumentType.getDouble(c, "wert"))); return 1; }))))
                .then(Commands.literal("a").executes(c -> { say("§7[Bau] " + BuildAids.punkt(true)); return 1; }))
                .then(Commands.literal("b").executes(c -> { say("§7[Bau] " + BuildAids.punkt(false)); return 1; }))
                .then(Commands.literal("messen").then(Commands.literal("aus").executes(c -> { say("§7[Bau] " + BuildAids.messenAus()); return 1; })))
                .then(Commands.literal("rad").executes(c -> {
                    // The "bau" wheel is defined first so it exists when the deferred open runs.
                    Wheel.defineBau();
                    Minecraft.getInstance().execute(() -> Wheel.open("bau")); // run on the client thread later
                    return 1;
                }))
                .then(Commands.literal("aus").executes(c -> { say("§7[Bau] " + BuildAids.alles()); return 1; })));
        // /cryogui: local windows from files, variables, window size, close.
        e.getDispatcher().register(Commands.literal("cryogui")
                .then(Commands.literal("file").then(Commands.argument("name", StringArgumentType.word()).executes(c -> {
                    // Reads <game dir>/config/cryocore-gui/<name>.json and shows it under the id
                    // "local:" + name. Its sink writes events to chat instead of the server, and
                    // read errors are shown in chat with the path.
                    String name = StringArgumentType.getString(c, "name");
                    java.nio.file.Path f = Minecraft.getInstance().gameDirectory.toPath()
                            .resolve("config").resolve("cryocore-gui").resolve(name + ".json");
                    try {
                        show("local:" + name, java.nio.file.Files.readString(f),
                                (scr, el, kind, val) -> say("§7[GUI " + scr + "] " + el + " " + kind + " " + val));
                    } catch (Exception ex) {
                        say("§c[CryoCore] " + f + ": " + ex.getMessage());
                    }
                    return 1;
                })))
                // sets a server-scope variable locally, for testing
                .then(Commands.literal("var")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .then(Commands.argument("wert", StringArgumentType.greedyString()).executes(c -> {
                                    // greedyString takes the rest of the line, spaces included;
                                    // the value lives only until the next login or logout, since
                                    // both clear server variables.
                                    Vars.INSTANCE.setServer(StringArgumentType.getString(c, "name"),
                                            StringArgumentType.getString(c, "wert"));
                                    return 1;
                                }))))
                .then(Commands.literal("size")
                        .executes(c -> { say("§7[CryoCore] Fenstergröße: " + View.global
                                + " (/cryogui size 0.6 – 2.5; Standard 1.25)"); return 1; })
                        .then(Commands.argument("wert", DoubleArgumentType.doubleArg(0.6, 2.5)).executes(c -> {
                            // The argument range matches the clamp in loadSize. Without an
                            // argument the current value is printed; with one, View.global changes
                            // at once and the file is rewritten.
                            double v = DoubleArgumentType.getDouble(c, "wert");
                            View.global = v; // live
                            saveSize(v);
                            say("§7[CryoCore] Fenstergröße: " + v + " (gespeichert; wirkt sofort, in Halbpixel-Stufen)");
                            return 1;
                        })))
                .then(Commands.literal("close").executes(c -> {
                    // Closes any open CryoScreen whatever its id; HUDs stay visible because
                    // Hud.close is not called here.
                    Screen screen = Minecraft.getInstance().gui.screen();
                    if (screen instanceof CryoScreen cs) cs.closeFromServer();
                    return 1;
                })));
    }
}
