package de.draneren.cryocore.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import de.draneren.cryocore.net.CryoNet;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client-Seite der Erweiterungen: Tasten-Abonnement und Ressourcenpaket-Download
 * vom Server.
 *
 * Tasten: Der Server abonniert einzelne Tasten. Sondertasten werden über
 * Scancodes benannt, Buchstaben und Ziffern per Tastencode. Gemeldet wird nur
 * bei Zustandswechsel; derselbe DOWN-Satz wird nicht mehrfach gesendet.
 *
 * Paket-Download: Der Server schickt sein Ressourcenpaket in Stücken. Wir prüfen
 * die SHA-1, speichern es in einem Cache und binden es als Server-Paket ein.
 * Der Cache hält neben dem aktuellen Paket höchstens zwei ältere Versionen.
 */
public final class Ext {
    private Ext() {}

    /**
     * Handler order must match the CryoNet.ExtHandlers record components; a null slot leaves that
     * message unhandled on this side.
     */
    static CryoNet.ExtHandlers handlers() {
        return new CryoNet.ExtHandlers(
                Ext::onKeyWatch,
                null,
                Ext::onPackOffer,
                Ext::onPackChunk,
                null,
                Ext::onOverlay,
                null,
                Ext::onWheel,
                null,
                Sync::onDown);
    }

    private static void onWheel(CryoNet.Wheel w, net.neoforged.neoforge.network.handling.IPayloadContext c) {
        Wheel.apply(w.json());
    }

    private static void onOverlay(CryoNet.Overlay o, net.neoforged.neoforge.network.handling.IPayloadContext c) {
        Overlay.apply(o.json());
    }

    // Scancodes der Sondertasten.
    private static final Map<String, Integer> SCAN = new HashMap<>();

    static {
        String[][] n = {
            {"enter", "40"}, {"escape", "41"}, {"backspace", "42"}, {"tab", "43"}, {"space", "44"},
            {"delete", "76"}, {"home", "74"}, {"end", "77"}, {"pageup", "75"}, {"pagedown", "78"},
            {"right", "79"}, {"left", "80"}, {"down", "81"}, {"up", "82"},
            {"ctrl", "224"}, {"shift", "225"}, {"alt", "226"},
            {"rctrl", "228"}, {"rshift", "229"}, {"ralt", "230"}
        };
        for (String[] e : n) SCAN.put(e[0], Integer.parseInt(e[1]));
        // F1 to F12 follow one another, so scancode is 57 + i: F1 = 58, F12 = 69.
        for (int i = 1; i <= 12; i++) SCAN.put("f" + i, 57 + i); // F1 = 58 ...
    }

    private static Set<String> watched = Set.of();
    private static Set<String> consumed = Set.of();
    // Aktuell gedrückte abonnierte Tasten.
    private static final java.util.Set<String> DOWN = new java.util.LinkedHashSet<>();
    private static String lastSent = "";

    private static void onKeyWatch(CryoNet.KeyWatch w, net.neoforged.neoforge.network.handling.IPayloadContext ctx) {
        try {
            JsonObject o = JsonParser.parseString(w.json()).getAsJsonObject();
            var k = new java.util.LinkedHashSet<String>();
            var c = new java.util.LinkedHashSet<String>();
            if (o.has("keys"))
                for (JsonElement e : o.getAsJsonArray("keys")) k.add(e.getAsString().toLowerCase(Locale.ROOT));
            if (o.has("consume"))
                for (JsonElement e : o.getAsJsonArray("consume")) c.add(e.getAsString().toLowerCase(Locale.ROOT));
            // Both sets are replaced whole, never merged, so a new subscription fully overrides
            // the previous one.
            watched = k;
            consumed = c;
            // Keys still held but no longer watched are dropped silently; the resend below reports
            // the reduced set.
            DOWN.retainAll(k);
            lastSent = ""; // einmal erneut senden: der Server hat das Abo erneuert
            // An empty subscription sends nothing, so the server gets no final release report for
            // keys that were down.
            if (!k.isEmpty()) send();
        } catch (RuntimeException ex) {
            CryoClient.LOG.warn("CryoCore: Tasten-Abo unlesbar: {}", ex.getMessage());
        }
    }

    /** Ordnet einem Tasten-Event den abonnierten Namen zu (oder null). */
    private static String keyName(int scancode, int keycode) {
        // Letters (GLFW key codes, upper case) and digits match by keycode; other keys fall
        // through to the scancode lookup.
        if ((keycode >= 'A' && keycode <= 'Z') || (keycode >= '0' && keycode <= '9')) {
            String s = String.valueOf((char) Character.toLowerCase(keycode));
            if (watched.contains(s)) return s;
        }
        // Linear scan over the watched names; a name without a SCAN entry can only match through
        // the keycode branch above.
        for (String w : watched) {
            Integer sc = SCAN.get(w);
            if (sc != null && sc == scancode) return w;
        }
        return null;
    }

    /** Tastendruck: bildet Scancode/Tastencode auf den abonnierten Namen ab
     *  und meldet die Zustandsänderung. */
    static void onKey(InputEvent.Key e) {
        // Only PRESS and RELEASE reach change(); any action other than PRESS counts as a release.
        if (watched.isEmpty() || e.getAction() == InputConstants.REPEAT) return;
        String n = keyName(e.getKey(), e.getKeycode());
        if (n != null) change(n, e.getAction() == InputConstants.PRESS);
        // Keine Meldung bei REPEAT: ein Halten ändert nichts an der Menge.
    }

    /** Mausklicks kommen nicht als InputEvent.Key; ohne dies fehlen
     *  mouse.left/mouse.middle/mouse.right. */
    static void onMouse(InputEvent.MouseButton.Post e) {
        if (watched.isEmpty()) return;
        // Buttons use the GLFW values 0 (left), 1 (right), 2 (middle), as suppress() does for
        // mouse key mappings.
        String n = switch (e.getButton()) {
            case 0 -> "mouse.left";
            case 2 -> "mouse.middle";
            case 1 -> "mouse.right";
            default -> null;
        };
        if (n != null && watched.contains(n))
            change(n, e.getAction() == InputConstants.PRESS);
    }

    /** Setzt den Zustand einer Taste; bei einer WIRKLICHEN Änderung tragen und melden. */
    private static void change(String n, boolean down) {
        Minecraft mc = Minecraft.getInstance();
        // Only presses are blocked while a screen is open; releases still pass, so a key held when
        // a menu opens is reported released once.
        if (down && mc.gui.screen() != null) return; // in Menüs keine neuen Tastendrücke
        // Set add/remove return whether the set changed, which filters out duplicate presses and
        // releases of untracked keys.
        boolean changed = down ? DOWN.add(n) : DOWN.remove(n);
        if (changed) send();
    }

    /** Lässt alle gedrückten Tasten los und meldet das, sonst klebt eine
     *  Bewegungstaste. */
    static void releaseAll() {
        if (DOWN.isEmpty()) return;
        DOWN.clear();
        send();
    }

    private static void send() {
        // The state is sent as a comma-joined list in press order (LinkedHashSet), for example
        // "w,space"; an empty string means nothing held.
        String s = String.join(",", DOWN);
        // Identical state is never sent twice in a row; clearing lastSent forces the next send.
        if (s.equals(lastSent)) return;
        lastSent = s;
        try { ClientPacketDistributor.sendToServer(new CryoNet.Keys(s)); }
        catch (RuntimeException e) { CryoClient.LOG.debug("CryoCore: Tasten nicht gesendet: {}", e.getMessage()); }
    }

    /**
     * Verschlucken: für jede gerade gedrückte, abonnierte und zu verschluckende
     * Taste werden Minecrafts eigene Klicks verbraucht ({@code consumeClick})
     * und die Taste losgelassen, damit sie nur beim Server ankommt.
     */
    static void suppress(Minecraft mc) {
        if (consumed.isEmpty() || DOWN.isEmpty()) return;
        // Nur abonnierte, gedrückte Tasten freigeben, nicht alle gedrückten.
        for (KeyMapping km : mc.options.keyMappings) {
            InputConstants.Key k = km.getKey();
            String n = null;
            if (k.getType() == InputConstants.Type.MOUSE) {
                n = k.getValue() == 0 ? "mouse.left" : k.getValue() == 1 ? "mouse.right"
                        : k.getValue() == 2 ? "mouse.middle" : null;
            } else if (k.getType() == InputConstants.Type.KEYBOARD) {
                for (String c : consumed) {
                    Integer sc = SCAN.get(c);
                    // Names with a scancode compare the scancode; single-character names compare
                    // the key mapping's translation name, so "w" matches "key.keyboard.w".
                    if (sc != null ? sc == k.getValue() : c.length() == 1 && k.getName().equals("key.keyboard." + c)) {
                        n = c;
                        break;
                    }
                }
            }
            if (n != null && consumed.contains(n) && DOWN.contains(n)) {
                // All queued clicks are drained, not just one, so Minecraft sees none of the
                // presses made this tick.
                while (km.consumeClick()) {
                }
                km.setDown(false);
            }
        }
    }

    /** Alles vergessen. */
    static void reset() {
        watched = Set.of();
        consumed = Set.of();
        DOWN.clear();
        lastSent = "";
        // Dropping the buffer makes any late chunks of an old transfer be ignored by onPackChunk.
        packBuf = null;
    }

    // -- Ressourcenpaket-Download ----------------------------------------------

    private static final UUID PACK_ID =
            UUID.nameUUIDFromBytes("cryocore:server-pack".getBytes(StandardCharsets.UTF_8));

    private static java.nio.file.Path cacheDir() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("cryocore-packs");
    }

    /** Meldet dem Server einen Statuswert für das Angebot {@code sha1}. */
    private static void status(String sha, String s) {
        try {
            // The status text is cut to 120 characters, so long exception messages still fit.
            ClientPacketDistributor.sendToServer(new CryoNet.PackStatus(sha, s.length() > 120 ? s.substring(0, 120) : s));
        } catch (RuntimeException ignored) {
        }
    }

    private static void onPackOffer(CryoNet.PackOffer o, net.neoforged.neoforge.network.handling.IPayloadContext ctx) {
            try {
                Minecraft mc = Minecraft.getInstance();
                // Server-Pakete abgeschaltet: ausdrücklich ablehnen statt zu schweigen.
                net.minecraft.client.multiplayer.ServerData sd = mc.getCurrentServer();
                // sd is null in singleplayer, so there the offer is never refused for this reason.
                if (sd != null && sd.getResourcePackStatus() == net.minecraft.client.multiplayer.ServerData.ServerPackStatus.DISABLED) {
                    status(o.sha1(), "off");
                    return;
                }
                // Only lowercase 40-digit hex is accepted; this also keeps the hash safe to use as
                // a file name below. The size must be 1 byte to 250 MiB.
                if (!o.sha1().matches("[0-9a-f]{40}") || o.size() <= 0 || o.size() > 250 * 1024 * 1024) {
                    status(o.sha1(), "fail:ungueltig");
                    return;
                }
                java.nio.file.Path f = cacheDir().resolve(o.sha1() + ".zip");
                // A cached file is reused only if its content still hashes to the offered value;
                // otherwise it is downloaded again.
                if (java.nio.file.Files.isRegularFile(f) && sha1(java.nio.file.Files.readAllBytes(f)).equals(o.sha1())) {
                    apply(f); // steht schon bereit
                    status(o.sha1(), "have");
                } else {
                    // Starting a new offer discards any transfer in progress; chunks for the old
                    // hash are then ignored.
                    packBuf = new java.io.ByteArrayOutputStream(o.size());
                    packSha = o.sha1();
                    packNext = 0;
                    status(o.sha1(), "need");
                }
            } catch (Exception e) {
                CryoClient.LOG.warn("CryoCore: Paket-Angebot fehlgeschlagen", e);
                status(o.sha1(), "fail:" + e.getClass().getSimpleName());
            }
    }

    // Paket-Empfang: Puffer über die Stücke, am Ende prüfen und abspeichern.
    private static java.io.ByteArrayOutputStream packBuf;
    private static String packSha = "";
    private static int packNext;

    private static void onPackChunk(CryoNet.PackChunk c, net.neoforged.neoforge.network.handling.IPayloadContext ctx) {
            // Chunks without a pending transfer or for another hash are dropped without a status.
            if (packBuf == null || !c.sha1().equals(packSha)) return;
            try {
                // Chunks must arrive strictly in order starting at 0; a gap or duplicate aborts
                // the whole transfer.
                if (c.index() != packNext) throw new IllegalStateException("Stück " + c.index() + " statt " + packNext);
                packBuf.write(c.data());
                packNext++;
                // Completion uses the total carried by the current chunk, so the last chunk
                // decides when hashing starts.
                if (packNext < c.total()) return;
                byte[] all = packBuf.toByteArray();
                // The buffer is released before verification, so a failed hash cannot be resumed
                // and needs a new offer.
                packBuf = null;
                if (!sha1(all).equals(packSha)) throw new IllegalStateException("SHA-1 stimmt nicht");
                java.nio.file.Files.createDirectories(cacheDir());
                java.nio.file.Path f = cacheDir().resolve(packSha + ".zip");
                java.nio.file.Path tmp = cacheDir().resolve(packSha + ".tmp");
                // Written to a .tmp file first and then moved, so a crash never leaves a partial
                // .zip that matches the hash name.
                java.nio.file.Files.write(tmp, all);
                java.nio.file.Files.move(tmp, f, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                // Cleanup runs before apply so only the kept file plus two older ones stay in the
                // directory.
                cleanup(f);
                apply(f);
                status(packSha, "ok");
            } catch (Exception e) {
                packBuf = null;
                CryoClient.LOG.warn("CryoCore: Paket-Empfang fehlgeschlagen: {}", e.getMessage());
                status(c.sha1(), "fail:" + e.getMessage());
            }
    }

    private static void apply(java.nio.file.Path f) {
        Minecraft mc = Minecraft.getInstance();
        mc.getDownloadedPackSource().allowServerPacks(); // absichern, falls aus war
        // A fixed PACK_ID makes each pushed pack replace the previous server pack instead of
        // stacking.
        mc.getDownloadedPackSource().pushLocalPack(PACK_ID, f);
        CryoClient.LOG.info("CryoCore: Ressourcenpaket vom Server aktiv ({})", f.getFileName());
    }

    /** Behält neben {@code keep} nur die zwei neuesten älteren Versionen im Cache. */
    private static void cleanup(java.nio.file.Path keep) {
        try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.list(cacheDir())) {
            // Sorted newest first by modification time; .tmp leftovers are not touched.
            List<java.nio.file.Path> alt = s.filter(p -> p.toString().endsWith(".zip") && !p.equals(keep))
                    .sorted((a, b) -> Long.compare(b.toFile().lastModified(), a.toFile().lastModified())).toList();
            // Indices 0 and 1 survive, so with five old zips the three oldest are deleted.
            for (int i = 2; i < alt.size(); i++) java.nio.file.Files.deleteIfExists(alt.get(i));
        } catch (Exception ignored) {
        }
    }

    private static String sha1(byte[] b) throws Exception {
        byte[] d = java.security.MessageDigest.getInstance("SHA-1").digest(b);
        StringBuilder sb = new StringBuilder();
        // Lowercase hex, two digits per byte, so it compares directly with the offered sha1
        // format.
        for (byte x : d) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
