package de.draneren.cryocore.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Die Oberfläche, die ein Skript als {@code __api} sieht.
 *
 * <p>Jede Fähigkeit ist eine eigene Methode. Eine Funktion zum Verschicken von
 * Paketen gibt es nicht; der Weg zum Server sind Befehle wie von Hand.
 *
 * <p>Der Speicher ({@code store*}) liegt lokal im Skript-Ordner.
 */
public final class ScriptApi {
    private final String name;

    /** Von diesem Skript besessene Overlays/Fenster — für das Aufräumen. */
    private final Set<String> gruppen = new HashSet<>();
    private final Set<String> fenster = new HashSet<>();

    /** Wie viele Overlay-Gruppen ein Skript halten darf. */
    private static final int MAX_GRUPPEN = 32;

    ScriptApi(String name) {
        this.name = name;
    }

    // ------------------------------------------------------------------ Basis

    /** Schreibt eine Zeile in die Log-Datei. */
    public void log(String t) {
        CryoClient.LOG.info("[Skript {}] {}", name, t);
    }

    /** Eine Chat-Zeile <em>für dich</em> — nichts geht an den Server. */
    public void chat(String t) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null) p.sendSystemMessage(Component.literal("§7[" + name + "] §f" + t));
    }

    /** Einen Befehl wie getippt; für den Server dasselbe wie ein Befehl von Hand. */
    public void cmd(String befehl) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null || befehl == null || befehl.length() > 256) return;
        p.connection.sendCommand(befehl.startsWith("/") ? befehl.substring(1) : befehl);
    }

    // --------------------------------------------------------------- Overlays

    private String gruppe(String g) {
        return "~js." + name + "." + g;
    }

    /** Legt eine Overlay-Gruppe an (oder ersetzt sie). */
    public void overlaySet(String g, String elemente, String opt) {
        // Replacing a group the script already holds never counts against the limit; only a new
        // name is refused once 32 are held.
        if (!gruppen.contains(g) && gruppen.size() >= MAX_GRUPPEN) {
            log("zu viele Overlay-Gruppen");
            return;
        }
        // A malformed opt or element text throws from the JSON parser, is caught below and only
        // logged, and then the group is not recorded.
        try {
            JsonObject o = new JsonObject();
            JsonObject op = opt == null || opt.isEmpty()
                    ? new JsonObject() : JsonParser.parseString(opt).getAsJsonObject();
            o.addProperty("op", "set");
            o.addProperty("g", gruppe(g));
            // A missing ttl is sent as 0; a non-numeric ttl throws and lands in the catch below.
            o.addProperty("ttl", op.has("ttl") ? op.get("ttl").getAsLong() : 0L);
            if (op.has("o")) o.add("o", op.get("o"));
            o.add("e", JsonParser.parseString(elemente).getAsJsonArray());
            Overlay.applyLocal(o.toString());
            // Recorded only after applyLocal returned, so cleanup never deletes a group that was
            // never set.
            gruppen.add(g);
        } catch (RuntimeException e) {
            log("overlay.set: " + e.getMessage());
        }
    }

    public void overlayDel(String g) {
        // Quotes are stripped because the request is built by string concatenation; a quote in the
        // name would otherwise end the JSON string early.
        Overlay.applyLocal("{\"op\":\"del\",\"g\":\"" + gruppe(g).replace("\"", "") + "\"}");
        gruppen.remove(g);
    }

    public void overlayClear() {
        // Iterates over a copy because overlayDel removes from gruppen while the loop runs.
        for (String g : new HashSet<>(gruppen)) overlayDel(g);
    }

    /**
     * Called by the host on disable, unload and reset; removes every overlay and window this
     * script still holds.
     */
    void aufraeumen() {
        overlayClear();
        // Copy again, since guiClose removes the id from fenster during iteration.
        for (String f : new HashSet<>(fenster)) guiClose(f);
    }

    // ----------------------------------------------------------- Partikel/Rad

    /** Kurzer Partikel-Stoß an einem Ort, 1 bis 60 Teilchen. */
    public void fx(String typ, double x, double y, double z, int anzahl) {
        ClientLevel lv = Minecraft.getInstance().level;
        // The count is clamped to 1..60, e.g. 0 becomes 1 and 500 becomes 60; nanoTime is passed
        // as a varying seed.
        if (lv != null) Fx.spawn(lv, typ, x, y, z, Math.max(1, Math.min(60, anzahl)), System.nanoTime());
    }

    /** Definiert ein eigenes Wähl-Rad. */
    public void wheelDefine(String json) {
        Wheel.apply(json);
    }

    /** Öffnet ein zuvor definiertes Rad. */
    public void wheelOpen(String id) {
        // Opening is handed to the client thread through execute rather than run inline.
        Minecraft.getInstance().execute(() -> Wheel.open(id));
    }

    // ---------------------------------------------------------------------- GUI

    private String fensterId(String id) {
        return "js:" + name + ":" + id;
    }

    /**
     * Öffnet ein eigenes Fenster. Jede Eingabe darin geht als {@code gui}-Ereignis
     * an genau dieses Skript zurück.
     */
    public void guiShow(String id, String json) {
        // Recorded before showing so cleanup also covers a window whose show later fails.
        fenster.add(id);
        CryoClient.show(fensterId(id), json, (screen, element, kind, value) -> {
            JsonObject o = new JsonObject();
            o.addProperty("fenster", id);
            o.addProperty("element", element);
            o.addProperty("art", kind);
            o.addProperty("wert", value);
            // Events are routed by script name, so after a reload they reach whichever script now
            // holds that name.
            ScriptHost.fireTo(name, "gui", o.toString());
        });
    }

    public void guiClose(String id) {
        fenster.remove(id);
        CryoClient.closeLocal(fensterId(id));
    }

    // --------------------------------------------------------------- Variablen

    /** Setzt lokale Variablen. */
    public void vars(String json) {
        Vars.INSTANCE.merge(json);
    }

    // ------------------------------------------------------------------- Welt

    /** Wo du gerade stehst und wohin du guckst. */
    public String player() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        JsonObject o = new JsonObject();
        if (p != null) {
            o.addProperty("name", p.getName().getString());
            o.addProperty("x", p.getX());
            o.addProperty("y", p.getY());
            o.addProperty("z", p.getZ());
            o.addProperty("yaw", p.getYRot());
            o.addProperty("pitch", p.getXRot());
            o.addProperty("health", p.getHealth());
            o.addProperty("food", p.getFoodData().getFoodLevel());
            o.addProperty("boden", p.onGround());
            // Without a level the dimension is an empty string; without a player the whole object
            // is "{}".
            o.addProperty("dimension", mc.level == null
                    ? "" : mc.level.dimension().identifier().toString());
        }
        return o.toString();
    }

    /** Der Block, auf den du gerade schaust — {@code null}, wenn keiner. */
    public String look() {
        Minecraft mc = Minecraft.getInstance();
        // Null is returned for no level, a miss, or an entity hit; only a block hit yields a
        // position.
        if (mc.level == null || !(mc.hitResult instanceof BlockHitResult h)
                || h.getType() != HitResult.Type.BLOCK) return null;
        BlockPos b = h.getBlockPos();
        JsonObject o = new JsonObject();
        o.addProperty("x", b.getX());
        o.addProperty("y", b.getY());
        o.addProperty("z", b.getZ());
        o.addProperty("seite", h.getDirection().getName());
        o.addProperty("block", BuiltInRegistries.BLOCK
                .getKey(mc.level.getBlockState(b).getBlock()).toString());
        return o.toString();
    }

    /** Der Block an einem Ort. Ohne Welt steht da Luft. */
    public String blockAt(int x, int y, int z) {
        ClientLevel lv = Minecraft.getInstance().level;
        if (lv == null) return "minecraft:air";
        return BuiltInRegistries.BLOCK.getKey(
                lv.getBlockState(new BlockPos(x, y, z)).getBlock()).toString();
    }

    /** Tag/Zeit, Wetter, Dimension. */
    public String world() {
        ClientLevel lv = Minecraft.getInstance().level;
        JsonObject o = new JsonObject();
        if (lv != null) {
            o.addProperty("tick", lv.getGameTime());
            // floorMod keeps the clock in 0..23999 even when the raw value is negative or past one
            // day.
            long t = Math.floorMod(lv.getDefaultClockTime(), 24000L);
            o.addProperty("uhr", t);
            // Tick 0 is 06:00, so the hour is shifted by 6 and wrapped, e.g. t=18000 gives hour 0.
            o.addProperty("stunde", (int) ((t / 1000L + 6L) % 24L));
            // Each 1000 ticks form one hour, so t=6500 gives minute 30.
            o.addProperty("minute", (int) ((t % 1000L) * 60L / 1000L));
            // A partial tick of 1.0 reads the current level without interpolation.
            o.addProperty("regen", lv.getRainLevel(1.0f));
            o.addProperty("gewitter", lv.getThunderLevel(1.0f));
            o.addProperty("dimension", lv.dimension().identifier().toString());
        }
        return o.toString();
    }

    // --------------------------------------------------------------- Physik

    /** Strahl durch die Physik über {@link PhysQuery}. */
    public String physStrahl(double ox, double oy, double oz, double dx, double dy, double dz,
                             double max, double radius, boolean welt, boolean koerper, String gruppe) {
        return PhysQuery.strahl(ox, oy, oz, dx, dy, dz, max, radius, welt, koerper, gruppe);
    }

    public String physKugel(double x, double y, double z, double r, String gruppe) {
        return PhysQuery.kugel(x, y, z, r, gruppe);
    }

    public String physQuader(double x1, double y1, double z1, double x2, double y2, double z2,
                             String gruppe) {
        return PhysQuery.quader(x1, y1, z1, x2, y2, z2, gruppe);
    }

    // --------------------------------------------------------- Speicher (lokal)

    private Path speicher() {
        return ScriptHost.dir().resolve(name + ".store.json");
    }

    /**
     * Any read or parse failure, including a non-object top level, gives an empty object, so a
     * broken store reads as empty.
     */
    private JsonObject lesen() {
        try {
            Path f = speicher();
            if (Files.exists(f)) return JsonParser.parseString(Files.readString(f)).getAsJsonObject();
        } catch (IOException | RuntimeException ignored) {
        }
        return new JsonObject();
    }

    /** Wert zu einem Schlüssel holen — {@code null}, wenn es ihn nicht gibt. */
    public String storeGet(String key) {
        // Returns the value as JSON text, so a stored string comes back with its quotes.
        JsonElement e = lesen().get(key);
        return e == null ? null : e.toString();
    }

    /** Wert ablegen (als JSON-Text, also auch Zahlen und Listen). */
    public void storeSet(String key, String json) {
        // Read, change, write the whole file; each call rewrites every key.
        try {
            JsonObject o = lesen();
            o.add(key, JsonParser.parseString(json));
            String s = o.toString();
            // Over 200,000 characters the write is refused and the file keeps its previous
            // content.
            if (s.length() > 200_000) {
                log("Speicher zu groß");
                return;
            }
            Files.writeString(speicher(), s);
        } catch (IOException | RuntimeException e) {
            log("store.set: " + e.getMessage());
        }
    }
}
