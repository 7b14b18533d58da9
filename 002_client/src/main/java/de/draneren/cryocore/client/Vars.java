package de.draneren.cryocore.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.draneren.cryocore.client.ui.Scope;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Lesbare Größen für Anzeige-Programme. Quellen: vom Server gemeldete Werte, lokal gesetzte
 * Werte und einige eingebaute Spieler-/Fahrzeugdaten. Was nichts davon liefert, ergibt 0.
 */
public final class Vars implements Scope {
    public static final Vars INSTANCE = new Vars();

    // Server-gemeldete Werte (über die Leitung)
    private final Map<String, Object> server = new HashMap<>();
    // Lokal gesetzte Zahlenwerte
    private final Map<String, Double> local = new HashMap<>();
    // Lokal gesetzte Texte — num() liest sie nicht
    private final Map<String, String> localText = new HashMap<>();
    // spieler-lokal, wird je Tick berechnet
    private Entity mover;
    private double lx, ly, lz, speed, hspeed, vspeed;

    private Vars() {}

    /** Je Client-Tick: Geschwindigkeiten des EIGENEN Fahrzeugs (Wurzel der Reitkette; ohne Reittier
     *  der Spieler) — gesamt, waagrecht und senkrecht, in Blöcken je Sekunde. */
    public void tick(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null) {
            mover = null;
            vspeed = hspeed = speed = 0;
            return;
        }
        // Root of the riding chain, so speed is measured for the vehicle being ridden, or the
        // player when on foot.
        Entity m = player.getRootVehicle();
        if (m != mover) {
            mover = m;
            lx = m.getX();
            ly = m.getY();
            lz = m.getZ();
            vspeed = hspeed = speed = 0;
            // On a change of vehicle the position jump would read as a huge speed, so this tick
            // reports 0.
            return; // Anfahrtstick: kein Sprung-Ausreisser
        }
        double dx = m.getX() - lx, dy = m.getY() - ly, dz = m.getZ() - lz;
        lx = m.getX();
        ly = m.getY();
        lz = m.getZ();
        // Per-tick distance times 20 ticks per second; e.g. 0.5 blocks in one tick is 10 blocks/s.
        hspeed = Math.sqrt(dx * dx + dz * dz) * 20;
        vspeed = dy * 20;
        speed = Math.sqrt(dx * dx + dy * dy + dz * dz) * 20;
    }

    /** Führt gemeldete Werte zusammen: null entfernt, Wahrheitswerte als 1/0, Zahlen, sonst Text. */
    public void merge(String json) {
        JsonElement je = JsonParser.parseString(json);
        if (!je.isJsonObject()) return;
        JsonObject o = je.getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonNull()) server.remove(e.getKey());
            else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean())
                server.put(e.getKey(), v.getAsBoolean() ? 1.0 : 0.0);
            else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber())
                server.put(e.getKey(), v.getAsDouble());
            else if (v.isJsonPrimitive()) server.put(e.getKey(), v.getAsString());
            // Objekte/Listen etc. werden ignoriert
        }
    }

    public void clearServer() {
        server.clear();
    }

    /** Lokalen Zahlenwert setzen — siehe {@link #local}. */
    public void setLocal(String name, double v) {
        local.put(name, v);
    }

    /** Lokalen TEXT setzen — wird nur von {@link #text} gelesen. */
    public void setLocalText(String name, String v) {
        localText.put(name, v);
    }

    /** Ist diese Größe lokal gesetzt (Zahl oder Text)? */
    public boolean hasLocal(String name) {
        return local.containsKey(name) || localText.containsKey(name);
    }

    /** Server-gemeldeten Wert übernehmen (String oder Zahl). */
    public void setServer(String name, String value) {
        try {
            server.put(name, Double.parseDouble(value));
        } catch (NumberFormatException e) {
            server.put(name, value);
        }
    }

    /**
     * Eine lesbare Zahl: erst der Server-Wert (Text wird geparst, sonst 0), dann der lokale Wert,
     * dann die eingebauten Größen; Unbekanntes ergibt 0.
     */
    @Override
    public double num(String n) {
        Object s = server.get(n);
        // Server values take precedence over local and built-in ones with the same name; a
        // non-numeric server text yields 0 and hides a local value.
        if (s instanceof Double d) return d;
        if (s instanceof String str)
            try {
                return Double.parseDouble(str);
            } catch (NumberFormatException e) {
                return 0;
            }
        Double l = local.get(n);
        if (l != null) return l;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        return switch (n) {
            case "speed" -> speed;
            case "hspeed" -> hspeed;
            case "vspeed" -> vspeed;
            case "kmh" -> speed * 3.6;
            case "fps" -> mc.getFps();
            case "x" -> player == null ? 0 : player.getX();
            case "y" -> player == null ? 0 : player.getY();
            case "z" -> player == null ? 0 : player.getZ();
            // Brings negative or over-360 yaw into 0..360; e.g. -90 becomes 270.
            case "yaw" -> player == null ? 0 : ((player.getYRot() % 360) + 360) % 360;
            case "pitch" -> player == null ? 0 : player.getXRot();
            case "health" -> player == null ? 0 : player.getHealth();
            case "food" -> player == null ? 0 : player.getFoodData().getFoodLevel();
            case "riding" -> player != null && player.isPassenger() ? 1 : 0;
            default -> 0;
        };
    }

    /** Ein lesbarer TEXT: Server-Wert zuerst, dann lokale Texte. */
    @Override
    public String text(String n) {
        Object s = server.get(n);
        // A numeric server value hides a local text of the same name, returning null instead.
        if (s instanceof String str) return str;
        return localText.get(n);
    }
}
