/*
 * Keeps radial menu definitions built from JSON messages and opens a WheelScreen for one of them,
 * either on request or when its bound letter key is pressed. apply is the entry point for every
 * message. For define, entries() turns the item array into screen entries and fills a map from
 * entry path to command string. open hands the screen a callback into select. select sends the
 * chosen path to a local script handler, to a client command, or back to the server as an event.
 * All state lives in the static DEFS map and the colour counter.
 */
package de.draneren.cryocore.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.draneren.cryocore.client.ui.WheelScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.InputEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Radialmenüs – per {@code wheel}-Nachricht werden Pie-Items definiert,
 * der Spieler öffnet per Taste. Auswahl schickt entweder das Befehlssignal
 * {@code wheel:<id>, <pfad>, select} zurück, ruft einen {@code @js:}-Handler auf
 * oder führt ein direktes Client-Kommando aus (cmd-Feld).
 */
public final class Wheel {

    private Wheel() {
    }

    /**
     * bind is a lower-case character code or null, and cmds maps an entry path such as "tools" or
     * "tools/saw" to its cmd string.
     */
    private record Def(String id, String title, Integer bind, List<WheelScreen.Entry> items, Map<String, String> cmds) {}

    /**
     * Insertion order matters because onKey opens the first definition whose bind matches when
     * several menus share a key.
     */
    private static final Map<String, Def> DEFS = new LinkedHashMap<>();
    /**
     * Opaque ARGB colours that are handed out in turn to entries, including those that later get
     * their own colour.
     */
    private static final int[] PALETTE = {
            0xFF3B7DFF, 0xFFE0A030, 0xFF40B070, 0xFFD05080,
            0xFF9060D0, 0xFF30B0C0, 0xFFC0603A, 0xFF7090A0
    };
    /**
     * Shared by all definitions and not cleared by reset(), so redefining a menu can shift its
     * default colours.
     */
    private static int farbe;

    /**
     * A message without "op" counts as define. Any RuntimeException is caught and logged,
     * including bad JSON, a missing "id" or a wrong type. Because define only stores at its last
     * step, a failed define leaves DEFS as it was.
     */
    public static void apply(String json) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            String op = o.has("op") ? o.get("op").getAsString() : "define";
            switch (op) {
                case "define" -> define(o);
                case "open" -> open(o.get("id").getAsString());
                case "close" -> close();
                case "remove" -> DEFS.remove(o.get("id").getAsString());
                default -> CryoClient.LOG.warn("CryoCore: Radialmenü-Befehl unbekannt: {}", op);
            }
        } catch (RuntimeException e) {
            CryoClient.LOG.warn("CryoCore: Radialmenü unlesbar: {}", e.toString());
        }
    }

    /**
     * Drops every definition and closes a wheel screen if one is showing.
     */
    public static void reset() {
        DEFS.clear();
        close();
    }

    private static void define(JsonObject o) {
        String id = o.get("id").getAsString();
        // Begrenzt auf 8 Radialmenüs (überschreiben geht immer), 12 Einträge pro Ring.
        if (!DEFS.containsKey(id) && DEFS.size() >= 8) {
            CryoClient.LOG.warn("CryoCore: zu viele Radialmenüs");
            return;
        }
        // Filled as a side effect of entries(), for the root ring and for sub rings alike.
        Map<String, String> cmds = new HashMap<>();
        List<WheelScreen.Entry> items = entries(o.getAsJsonArray("items"), "", cmds);
        Integer bind = null;
        // Only a single character is accepted, in lower case, so "Q" becomes 'q' (113). A value
        // like "F1" leaves bind null, and that menu can then only be opened with op "open".
        if (o.has("bind") && !o.get("bind").getAsString().isEmpty()) {
            String b = o.get("bind").getAsString().toLowerCase(Locale.ROOT);
            if (b.length() == 1) bind = (int) b.charAt(0);
        }
        // Replacing an existing id keeps its position in the LinkedHashMap. The title falls back
        // to the id.
        DEFS.put(id, new Def(id, o.has("title") ? o.get("title").getAsString() : id, bind, items, cmds));
    }

    /// Entries bauen; pfadweise cmd-Felder für direkte Kommandos bzw. {@code @js:}-Handler.
    /// Unter-Ringe: {@code sub}-Einträge erzeugen nur im Wurzelring Untermenüs,
    /// also höchstens eine Ebene tief.
    private static List<WheelScreen.Entry> entries(JsonArray a, String prefix, Map<String, String> cmds) {
        List<WheelScreen.Entry> out = new ArrayList<>();
        // A missing "items" or "sub" array arrives here as null and yields an empty ring.
        if (a == null) {
            return out;
        }
        for (JsonElement el : a) {
            // Only the first 12 elements are read, and later ones register no commands either.
            if (out.size() >= 12) {
                break;
            }
            JsonObject e = el.getAsJsonObject();
            String id = e.get("id").getAsString();
            String label = e.has("label") ? e.get("label").getAsString() : id;
            if (label.length() > 24) {
                label = label.substring(0, 24);
            }
            int col = PALETTE[farbe++ % PALETTE.length];
            if (e.has("color")) {
                try {
                    // The '#' is stripped, the text is read as hex and alpha is forced opaque, so
                    // "#ff8800" gives 0xFFFF8800. Text that does not parse keeps the palette
                    // colour.
                    col = 0xFF000000 | Integer.parseInt(e.get("color").getAsString().replace("#", ""), 16);
                } catch (NumberFormatException ignored) {
                }
            }
            String path = prefix.isEmpty() ? id : prefix + "/" + id;
            if (e.has("cmd")) {
                cmds.put(path, e.get("cmd").getAsString());
            }
            // Recursion happens only when prefix is empty, so "sub" on a nested entry is ignored
            // and such entries get an empty list.
            List<WheelScreen.Entry> sub = prefix.isEmpty()
                    ? entries(e.has("sub") ? e.getAsJsonArray("sub") : null, id, cmds) : List.of();
            out.add(new WheelScreen.Entry(id, label,
                    e.has("icon") ? e.get("icon").getAsString() : null,
                    e.has("text") ? e.get("text").getAsString() : null,
                    col, sub));
        }
        return out;
    }

    /**
     * Does nothing for an unknown id, when no player exists, or when the menu has no items. The
     * callback keeps the Def it was opened with.
     */
    public static void open(String id) {
        Def d = DEFS.get(id);
        Minecraft mc = Minecraft.getInstance();
        if (d == null || mc.player == null || d.items().isEmpty()) {
            return;
        }
        mc.gui.setScreen(new WheelScreen(id, d.title(), d.items(), d.bind(),
                path -> select(d, path)));
    }

    /**
     * Closes only a WheelScreen and leaves any other screen open.
     */
    public static void close() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() instanceof WheelScreen) {
            mc.gui.setScreen(null);
        }
    }

    private static void select(Def d, String path) {
        String cmd = d.cmds().get(path);
        Minecraft mc = Minecraft.getInstance();
        if (cmd != null && cmd.startsWith("@js:")) {
            ScriptHost.wheel(cmd.substring(4)); // lokaler Handler, kein Server-Roundtrip
            return;
        }
        if (cmd != null) {
            if (mc.player != null) {
                mc.player.connection.sendCommand(cmd.startsWith("/") ? cmd.substring(1) : cmd);
            }
            return;
        }
        CryoClient.sendEvent("wheel:" + d.id(), path, "select", "");
    }

    /** Taste gedrückt → zugeordnetes Menü öffnen (nur im Spiel). */
    public static void onKey(InputEvent.Key e) {
        // Reacts only to the initial press, not to repeats or releases.
        if (DEFS.isEmpty() || e.getAction() != GLFW.GLFW_PRESS) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Menus do not open while another screen is showing or outside a world.
        if (mc.player == null || mc.gui.screen() != null) {
            return;
        }
        int kc = e.getKeycode();
        // Letter keys arrive with their upper-case key code; binds are stored lower case.
        if (kc >= 'A' && kc <= 'Z') kc += 'a' - 'A';
        for (Def d : DEFS.values()) {
            if (d.bind() != null && d.bind() == kc) {
                open(d.id());
                return;
            }
        }
    }

    /** Die eingebaute Bauhilfen-Scheibe mit cbau-Befehlen. */
    public static void defineBau() {
        // Goes through apply, so it is subject to the limit of 8 menus and replaces an earlier
        // "bau". Every item has a cmd, so selecting one sends a command and never an event.
        apply("{\"op\":\"define\",\"id\":\"bau\",\"title\":\"Bauhilfen\",\"items\":["
                + "{\"id\":\"grid\",\"label\":\"Raster an/aus\",\"icon\":\"minecraft:iron_bars\",\"cmd\":\"cbau grid\"},"
                + "{\"id\":\"a\",\"label\":\"Punkt A\",\"icon\":\"minecraft:red_banner\",\"cmd\":\"cbau a\"},"
                + "{\"id\":\"b\",\"label\":\"Punkt B\",\"icon\":\"minecraft:blue_banner\",\"cmd\":\"cbau b\"},"
                + "{\"id\":\"mess\",\"label\":\"Messung aus\",\"icon\":\"minecraft:clock\",\"cmd\":\"cbau messen aus\"},"
                + "{\"id\":\"achse\",\"label\":\"Achse aus\",\"icon\":\"minecraft:amethyst_shard\",\"cmd\":\"cbau achse aus\"},"
                + "{\"id\":\"aus\",\"label\":\"Alles aus\",\"icon\":\"minecraft:barrier\",\"cmd\":\"cbau aus\"}]}");
    }
}
