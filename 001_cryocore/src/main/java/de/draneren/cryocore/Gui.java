/*
 * Provides the script-facing GUI API as a singleton and tracks which players run the client mod. A
 * Hello packet records the protocol and the reported capabilities and resets the diff state for
 * variables. It also warns outdated clients, fires guiReady and offers the resource pack. Incoming
 * packets pass through the per-player token bucket allow, which Ext uses too. Outgoing calls check
 * availability or a capability and then send one payload. vars sends only values that changed
 * since the last send. left removes all state for a player, including Ext's.
 */
package de.draneren.cryocore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.draneren.cryocore.net.CryoNet;
import de.draneren.cryocore.shadow.mozilla.javascript.NativeArray;
import de.draneren.cryocore.shadow.mozilla.javascript.Scriptable;
import de.draneren.cryocore.shadow.mozilla.javascript.Undefined;
import de.draneren.cryocore.shadow.mozilla.javascript.Wrapper;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Spieleroberfläche fürs Skript – Server-GUI-API plus CryoClient-Erkennung. */
public final class Gui {
    public static final Gui INSTANCE = new Gui();
    private Gui() {}

    /** Registriert die GUI-Pakete und die Zusatzpakete aus Ext. */
    static void register(RegisterPayloadHandlersEvent e) {
        // Registers the Hello and Event handlers, then the extra handlers from Ext.
        CryoNet.register(e, Gui::onHello, Gui::onEvent, null, null, null, null);
        CryoNet.registerExt(e, Ext.handlers());
    }

    /**
     * Holds the protocol number; a player counts as available only after sending Hello.
     */
    private static final Map<UUID, Integer> CAPABLE = new ConcurrentHashMap<>();
    private static final Map<UUID, JsonObject> CAPS = new ConcurrentHashMap<>();
    /** zuletzt an diesen Spieler gesendete Variablen (für den Änderungsabgleich) */
    private static final Map<UUID, Map<String, JsonElement>> SENT = new ConcurrentHashMap<>();

    private static void onHello(CryoNet.Hello h, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer p)) return;
        // Hello costs 10 tokens, so a full bucket of 40 accepts four in a burst.
        if (!allow(p.getUUID(), 10)) return;
        CAPABLE.put(p.getUUID(), h.protocol());
        try {
            CAPS.put(p.getUUID(), JsonParser.parseString(h.caps()).getAsJsonObject());
        } catch (RuntimeException ex) {
            // Caps that are unreadable or not an object become an empty object, so supports
            // returns false for every name.
            CAPS.put(p.getUUID(), new JsonObject());
        }
        SENT.remove(p.getUUID()); // neue Sitzung: alles neu senden
        CryoCore.LOG.info("CryoCore-Client bei {} (Protokoll {})", p.getGameProfile().name(), h.protocol());
        // alte Clients im OP-Chat nennen und beim Spieler einen Hinweis geben
        if (h.protocol() < CryoNet.PROTOCOL) {
            p.sendSystemMessage(Component.literal(
                    "§e[CryoCore] Dein Client ist veraltet (Protokoll " + h.protocol()
                            + ", Server " + CryoNet.PROTOCOL + ") – bitte die neue cryoclient-Mod einsetzen."));
            Log.ops("§e[CryoCore] " + p.getGameProfile().name()
                    + " hat einen veralteten Client (Protokoll " + h.protocol() + " < " + CryoNet.PROTOCOL + ").");
        }
        Events.fire("guiReady", p); // Skripte über Clientstart informieren
        // Offered only to clients that list "pack" among their nodes or features.
        if (INSTANCE.supports(p, "pack")) Ext.offer(p); // Ressourcenpaket anbieten
    }

    // ---- Anti-DoS: Tokenbucket je Spieler ----

    private static final Map<UUID, double[]> BUCKET = new ConcurrentHashMap<>(); // {tokens, lastNs}

    /** Verbraucht {@code cost} Token. Bei leerem Eimer false (Paket still verworfen). */
    static boolean allow(UUID id, double cost) {
        long jetzt = System.nanoTime();
        // A new player starts with a full bucket of 40 tokens. The slot after the tokens holds the
        // last time in nanoseconds.
        double[] b = BUCKET.computeIfAbsent(id, k -> new double[]{40, jetzt});
        // Example: with 10 tokens, half a second later this gives 20; a cost of 1 then leaves 19.
        b[0] = Math.min(40, b[0] + (jetzt - (long) b[1]) / 1e9 * 20); // 20 Token/s, max. 40
        b[1] = jetzt;
        // A refused packet takes no tokens, but the refill has already been credited and the
        // timestamp moved on.
        if (b[0] < cost) return false;
        b[0] -= cost;
        return true;
    }

    /**
     * Shared by all players, so at most one drop warning in 5 seconds is logged for the whole
     * server.
     */
    private static long lastDropLog;

    private static void onEvent(CryoNet.Event ev, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer p)) return;
        if (!allow(p.getUUID(), 1)) {
            // logging selbst gedrosselt - das Log darf nicht zum DoS-Verstärker werden
            long jetzt = System.currentTimeMillis();
            if (jetzt - lastDropLog > 5000) {
                lastDropLog = jetzt;
                CryoCore.LOG.warn("CryoCore: zu viele GUI-Ereignisse von {} – verworfen", p.getGameProfile().name());
            }
            return;
        }
        // Radialmenü-Auswahl (Fenstername "wheel:<id>") als eigenes Ereignis weiterleiten
        if (ev.screen().startsWith("wheel:")) {
            // "wheel:" is 6 characters long: screen "wheel:tools" with element "axe" fires
            // wheel(p, "tools", "axe").
            Events.fire("wheel", p, ev.screen().substring(6), ev.element());
            return;
        }
        Events.fire("guiEvent", p, ev.screen(), ev.element(), ev.kind(), ev.value());
    }

    static void left(UUID id) { CAPABLE.remove(id); CAPS.remove(id); SENT.remove(id); BUCKET.remove(id); Ext.left(id); }

    public boolean available(ServerPlayer p) {
        return p != null && CAPABLE.containsKey(p.getUUID());
    }

    /** Welche GUI-Knoten/Features der Client gemeldet hat, als JSON. */
    public String caps(ServerPlayer p) {
        JsonObject o = p == null ? null : CAPS.get(p.getUUID());
        // Unknown players and null give "{}".
        return o == null ? "{}" : o.toString();
    }

    /** Fähigkeitsprüfung anhand der gemeldeten "nodes" und "features". */
    public boolean supports(ServerPlayer p, String name) {
        JsonObject o = p == null ? null : CAPS.get(p.getUUID());
        if (o == null) return false;
        // Both lists are searched, and a key that is missing or not an array is skipped.
        for (String key : new String[]{"nodes", "features"}) {
            JsonElement a = o.get(key);
            if (a != null && a.isJsonArray())
                for (JsonElement e : a.getAsJsonArray()) if (e.getAsString().equals(name)) return true;
        }
        return false;
    }

    /** Namen der Spieler mit CryoClient. */
    public String[] players() {
        // Only online players who sent Hello are listed.
        Set<UUID> ids = CAPABLE.keySet();
        return CryoCore.SERVER.getPlayerList().getPlayers().stream()
                .filter(p -> ids.contains(p.getUUID()))
                .map(p -> p.getGameProfile().name()).toArray(String[]::new);
    }

    /**
     * Öffnet ein Fenster beim Spieler. Der Baum kann ein JS-Objekt
     * oder die fertige JSON-Zeichenkette sein.
     */
    public boolean open(ServerPlayer p, String screen, Object tree) {
        if (!available(p)) return false;
        // Strings are sent as they are; any other value is serialized through Api.json.
        String json = tree instanceof CharSequence ? tree.toString() : Api.INSTANCE.json(tree);
        // Unlike Ext.overlay, too large or empty content throws instead of returning false.
        if (json == null || json.length() > 800_000) throw new IllegalArgumentException("Fenster zu groß oder leer");
        PacketDistributor.sendToPlayer(p, new CryoNet.Show(screen, json));
        return true;
    }

    /**
     * Sendet nur die GEÄNDERTEN Variablen; null entfernt eine Variable.
     * Liefert die Zahl der gesendeten Einträge.
     */
    public int vars(ServerPlayer p, Object obj) {
        if (!available(p)) return 0;
        // The value is serialized and parsed again so it can be compared with what was sent
        // before.
        JsonElement je = JsonParser.parseString(Api.INSTANCE.json(obj));
        if (!je.isJsonObject()) throw new IllegalArgumentException("vars braucht ein Objekt {name: wert}");
        // Per-player memory of sent values; onHello clears it, so a new session receives
        // everything again.
        Map<String, JsonElement> last = SENT.computeIfAbsent(p.getUUID(), k -> new ConcurrentHashMap<>());
        JsonObject diff = new JsonObject();
        for (var en : je.getAsJsonObject().entrySet()) {
            JsonElement v = en.getValue();
            if (v.isJsonNull()) { // null = Variable entfernen
                // Removing a variable that was never sent is ignored and is not sent.
                if (last.remove(en.getKey()) != null) diff.add(en.getKey(), v);
            } else if (!v.equals(last.get(en.getKey()))) {
                last.put(en.getKey(), v);
                diff.add(en.getKey(), v);
            }
        }
        if (diff.size() == 0) return 0; // nichts geändert -> gar nichts senden
        PacketDistributor.sendToPlayer(p, new CryoNet.Vars(diff.toString()));
        return diff.size();
    }

    /**
     * Kamera. {@code {target: entity, ...}} kreist um das Ziel (Entity oder Rig);
     * {@code null} gibt sie frei.
     */
    public boolean camera(ServerPlayer p, Object opts) {
        if (!supports(p, "camera")) return false;
        JsonObject o = new JsonObject();
        // null or undefined turns the camera off.
        if (opts == null || opts instanceof Undefined) {
            o.addProperty("mode", "off");
        } else {
            JsonObject in = JsonParser.parseString(Api.INSTANCE.json(opts)).getAsJsonObject();
            // All options except target are copied unchanged; target is replaced by an entity id
            // below.
            for (var en : in.entrySet()) if (!en.getKey().equals("target")) o.add(en.getKey(), en.getValue());
            // target is read from the script object itself, not from the JSON, so the Java object
            // stays reachable. A Rig is resolved to its root entity.
            Object t = opts instanceof Scriptable s ? s.get("target", s) : null;
            if (t instanceof Wrapper w) t = w.unwrap();
            if (t instanceof Rig r) t = r.getRoot();
            if (!(t instanceof Entity ent))
                throw new IllegalArgumentException("camera: target muss Entity oder Rig sein");
            o.addProperty("mode", "orbit");
            // The entity's network id is sent, not the object.
            o.addProperty("target", ent.getId());
        }
        PacketDistributor.sendToPlayer(p, new CryoNet.Cam(o.toString()));
        return true;
    }

    /** Kamera-Roll (Querlage in Grad); ms ist die Übergangsdauer (nicht negativ). */
    public boolean roll(ServerPlayer p, double deg, double ms) {
        if (!supports(p, "camera-roll")) return false;
        JsonObject o = new JsonObject();
        o.addProperty("mode", "roll");
        o.addProperty("deg", deg);
        // Negative durations are clamped to 0.
        o.addProperty("ms", Math.max(0, ms));
        PacketDistributor.sendToPlayer(p, new CryoNet.Cam(o.toString()));
        return true;
    }

    /** Dauer-Roll in Grad pro Sekunde. */
    public boolean spin(ServerPlayer p, double degPerSec) {
        if (!supports(p, "camera-roll")) return false;
        JsonObject o = new JsonObject();
        o.addProperty("mode", "roll");
        // A spin message carries only the rate, with no deg or ms.
        o.addProperty("spin", degPerSec);
        PacketDistributor.sendToPlayer(p, new CryoNet.Cam(o.toString()));
        return true;
    }

    /** Tastenmuster des aktuellen Moduls setzen; null/leer beendet die Beobachtung. */
    public boolean watchKeys(ServerPlayer p, Object keys, Object consume) {
        // Patterns are stored under the calling module's name, so modules do not overwrite each
        // other.
        return Ext.watch(p, Engine.currentModuleName(), strings(keys), strings(consume));
    }

    private static String[] strings(Object o) {
        // null or undefined gives an empty list; used as keys, it removes the module's pattern.
        if (o == null || o instanceof Undefined) return new String[0];
        if (o instanceof String s) return new String[]{s};
        if (o instanceof NativeArray a) {
            String[] out = new String[(int) a.getLength()];
            // Each element is turned into text with String.valueOf.
            for (int i = 0; i < out.length; i++) out[i] = String.valueOf(a.get(i));
            return out;
        }
        // A Java String array passes through unchanged.
        if (o instanceof String[] arr) return arr;
        throw new IllegalArgumentException("Tastenliste muss ein Array aus Texten sein");
    }

    /**
     * Definiert ein Radialmenü (JS-Objekt oder JSON); die Auswahl kommt
     * als "wheel"-Ereignis zurück.
     */
    public boolean wheel(ServerPlayer p, Object def) {
        String json = def instanceof CharSequence ? def.toString() : Api.INSTANCE.json(def);
        if (json == null) throw new IllegalArgumentException("Radialmenü leer");
        // The definition must be a JSON object; any op field it has is overwritten with "define".
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        o.addProperty("op", "define");
        return Ext.wheel(p, o.toString());
    }
    /** Öffnet ein definiertes Radialmenü. */
    public boolean wheelOpen(ServerPlayer p, String id) {
        JsonObject o = new JsonObject(); o.addProperty("op", "open"); o.addProperty("id", id);
        return Ext.wheel(p, o.toString());
    }
    /** Schließt das Radialmenü. */
    public boolean wheelClose(ServerPlayer p) {
        JsonObject o = new JsonObject(); o.addProperty("op", "close");
        return Ext.wheel(p, o.toString());
    }
    public boolean wheelRemove(ServerPlayer p, String id) {
        // Same message form as wheelOpen, with op "remove".
        JsonObject o = new JsonObject(); o.addProperty("op", "remove"); o.addProperty("id", id);
        return Ext.wheel(p, o.toString());
    }

    /** Overlay (JSON mit op-Feld). */
    public boolean overlayAvailable(ServerPlayer p) { return Ext.overlayAvailable(p); }
    /**
     * Ext checks the channel and the size limit and returns false on failure.
     */
    public boolean overlay(ServerPlayer p, String json) { return Ext.overlay(p, json); }

    /** Ist die Taste beim Spieler gerade gedrückt? */
    public boolean keyDown(ServerPlayer p, String name) { return Ext.keyDown(p, name); }

    /** Zuletzt gemeldeter Status des Ressourcenpakets (leer, falls keiner). */
    public String packStatus(ServerPlayer p) { return Ext.status(p); }

    public void close(ServerPlayer p, String screen) {
        if (!available(p)) return;
        // A null screen is sent as the empty string.
        PacketDistributor.sendToPlayer(p, new CryoNet.Close(screen == null ? "" : screen));
    }
}
