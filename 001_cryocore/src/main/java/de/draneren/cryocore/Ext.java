/*
 * Runs the server side of the extra client channels: radial-menu and overlay messages, watched key
 * patterns, and delivery of the resource pack. Key patterns are stored per player and per module
 * in WATCH. Each change sends the merged set to the client, and client key reports are compared
 * with DOWN to fire press and release events. The pack is read from disk, cached until its
 * modification time changes, and offered with its SHA-1. A matching "need" reply queues the player
 * in SENDING, and tick then sends one chunk per player per tick. left clears every per-player map.
 */
package de.draneren.cryocore;

import com.google.common.hash.Hashing;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.draneren.cryocore.net.CryoNet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Zusatzschichten (Radialmenü, Overlay, Tasten, Ressourcenpaket). */
public final class Ext {
    private Ext() {}

    /** Empfangs-Handler der Zusatzpakete für CryoNet.registerExt. */
    static CryoNet.ExtHandlers handlers() {
        // The arguments are positional and must follow the component order of CryoNet.ExtHandlers;
        // here only keys, pack status, overlay signal and the PhysSync upstream get handlers.
        return new CryoNet.ExtHandlers(null, Ext::onKeys, null, null,
                Ext::onPackStatus, null, Ext::onOverlaySignal, null, PhysSync::onUp, null);
    }

    /** Overlay-Signal aus dem Client als "overlaySignal"-Skriptereignis weitergeben. */
    private static void onOverlaySignal(CryoNet.OverlaySignal s, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer p)) return;
        // Costs 2 tokens from the per-player bucket in Gui.allow (refill 20 per second), so about
        // 10 signals per second are sustained.
        if (!Gui.allow(p.getUUID(), 2)) return;
        // An empty kind or a payload longer than 512 characters is dropped without any reply.
        if (s.kind().isEmpty() || s.json().length() > 512) return;
        Events.fire("overlaySignal", p, s.kind(), s.json());
    }

    // ---- Radialmenü ----

    /** Sendet eine Radialmenü-Nachricht (höchstens 200000 Zeichen). */
    static boolean wheel(ServerPlayer p, String json) {
        // Bad input and clients without the channel both give false instead of an exception.
        if (json == null || json.length() > 200_000) return false;
        if (!can(p, CryoNet.Wheel.TYPE)) return false;
        PacketDistributor.sendToPlayer(p, new CryoNet.Wheel(json));
        return true;
    }

    static boolean wheelAvailable(ServerPlayer p) { return can(p, CryoNet.Wheel.TYPE); }
    static boolean overlayAvailable(ServerPlayer p) { return can(p, CryoNet.Overlay.TYPE); }

    /** Overlay-JSON an den Spieler senden. */
    static boolean overlay(ServerPlayer p, String json) {
        if (json == null || json.length() > 800_000) return false;
        if (!can(p, CryoNet.Overlay.TYPE)) return false;
        // clear/set/del-Operationen verwerfen den zugehörigen PhysSync-Stand (alles bzw. Gruppe "g")
        if (json.length() < 200_000) {
            // A plain text scan instead of parsing: only the first "op":" is looked at, and the
            // word starts 6 characters later. For {"op":"del","g":"hud"}, the "g":" prefix is 5
            // characters, so the value runs from g+5 to the next quote and "hud" is invalidated. A
            // clear drops all PhysSync state.
            int o = json.indexOf("\"op\":\"");
            if (o >= 0 && json.startsWith("clear", o + 6)) {
                PhysSync.invalidate(null);
            } else if (o >= 0 && (json.startsWith("set", o + 6) || json.startsWith("del", o + 6))) {
                int g = json.indexOf("\"g\":\"");
                if (g >= 0) {
                    // e is -1 when there is no closing quote, which skips the invalidation.
                    int e = json.indexOf('"', g + 5);
                    if (e > g) PhysSync.invalidate(json.substring(g + 5, e));
                }
            }
        }
        PacketDistributor.sendToPlayer(p, new CryoNet.Overlay(json));
        return true;
    }

    // ---- Tastenmuster ----

    /** Spieler -> Modul -> {keys, consume} (kleingeschrieben) */
    private static final Map<UUID, Map<String, Set<String>[]>> WATCH = new HashMap<>();
    /** aktuell gehaltene beobachtete Tasten je Spieler */
    private static final Map<UUID, Set<String>> DOWN = new HashMap<>();

    private static boolean can(ServerPlayer p, CustomPacketPayload.Type<?> t) {
        // True only when the client's connection reports this payload channel, which means the
        // client mod is present.
        return p != null && p.connection != null && p.connection.hasChannel(t);
    }

    /** Registriert ein Tastenmuster (leere/keine Liste entfernt es). */
    static boolean watch(ServerPlayer p, String module, String[] keys, String[] consume) {
        if (!can(p, CryoNet.KeyWatch.TYPE)) return false;
        Map<String, Set<String>[]> m = WATCH.computeIfAbsent(p.getUUID(), id -> new HashMap<>());
        // An empty or missing key list removes the module's entry; otherwise the module's earlier
        // pattern is replaced as a whole.
        if (keys == null || keys.length == 0) m.remove(module);
        else {
            Set<String> k = new LinkedHashSet<>(), c = new LinkedHashSet<>();
            // Names are stored lowercased with Locale.ROOT. onKeys compares the client's names as
            // sent, so only lowercase reports can match.
            for (String s : keys) k.add(s.toLowerCase(Locale.ROOT));
            if (consume != null) for (String s : consume) c.add(s.toLowerCase(Locale.ROOT));
            m.put(module, new Set[]{k, c});
        }
        // The full merged pattern is resent on every change, not just the difference.
        send(p);
        return true;
    }

    /** Schickt die Vereinigung aller Muster dieses Spielers an den Client. */
    private static void send(ServerPlayer p) {
        Map<String, Set<String>[]> m = WATCH.get(p.getUUID());
        Set<String> k = new LinkedHashSet<>(), c = new LinkedHashSet<>();
        // LinkedHashSet merges modules in first-seen order without duplicates: module A {w,a} plus
        // B {a,s} gives keys [w,a,s].
        if (m != null) for (Set<String>[] v : m.values()) { k.addAll(v[0]); c.addAll(v[1]); }
        JsonObject o = new JsonObject();
        JsonArray ka = new JsonArray(), ca = new JsonArray();
        k.forEach(ka::add); c.forEach(ca::add);
        o.add("keys", ka); o.add("consume", ca);
        PacketDistributor.sendToPlayer(p, new CryoNet.KeyWatch(o.toString()));
        if (k.isEmpty()) DOWN.remove(p.getUUID()); // keine Muster mehr: nichts mehr gehalten
    }

    /** Ist die Taste beim Spieler gerade aktiv? (nur beobachtete Tasten werden geführt) */
    static boolean keyDown(ServerPlayer p, String name) {
        Set<String> s = p == null ? null : DOWN.get(p.getUUID());
        // name must be non-null; it is lowercased so "W" finds "w".
        return s != null && s.contains(name.toLowerCase(Locale.ROOT));
    }

    /** Ein Modul endet: seine Muster und geschluckten Tasten freigeben. */
    static void moduleGone(String module) {
        // Without a running server, players cannot be looked up for a resend.
        if (CryoCore.SERVER == null) return;
        // Iterates over a copy of WATCH, and only players whose patterns included this module get
        // a fresh send.
        for (Map.Entry<UUID, Map<String, Set<String>[]>> e : new HashMap<>(WATCH).entrySet()) {
            if (e.getValue().remove(module) == null) continue;
            ServerPlayer p = CryoCore.SERVER.getPlayerList().getPlayer(e.getKey());
            if (p != null) send(p);
        }
    }

    private static void onKeys(CryoNet.Keys k, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer p)) return;
        // 0.25 tokens per report allows about 80 reports per second sustained.
        if (!Gui.allow(p.getUUID(), 0.25)) return;
        Map<String, Set<String>[]> m = WATCH.get(p.getUUID());
        if (m == null || m.isEmpty()) return;
        Set<String> erlaubt = new HashSet<>();
        // The consume lists play no part here; only watched keys from all modules are accepted.
        for (Set<String>[] v : m.values()) erlaubt.addAll(v[0]);
        Set<String> jetzt = new LinkedHashSet<>();
        // The client sends a comma-separated list, and an empty string means no key is held.
        if (!k.down().isEmpty()) for (String s : k.down().split(",")) if (erlaubt.contains(s)) jetzt.add(s);
        Set<String> vorher = DOWN.getOrDefault(p.getUUID(), Set.of());
        DOWN.put(p.getUUID(), jetzt);
        // Presses fire before releases. If the old set is {w} and the new one is {w,a}, this gives
        // key a=true; a later {a} then gives key w=false.
        for (String s : jetzt) if (!vorher.contains(s)) Events.fire("key", p, s, true);
        for (String s : vorher) if (!jetzt.contains(s)) Events.fire("key", p, s, false);
    }

    // ---- CryoClient-Ressourcenpaket ----

    static Path packFile() { return CryoCore.ROOT.resolve("pack.zip"); }

    /**
     * Cached pack bytes; null means no pack is loaded.
     */
    private static byte[] pack;
    private static String packSha = "";
    /**
     * -1 forces the first read in loadPack.
     */
    private static long packTime = -1;
    /**
     * 524288 bytes per chunk.
     */
    private static final int CHUNK = 512 * 1024;
    /** spieler -> nächster zu schickender Chunk */
    private static final Map<UUID, int[]> SENDING = new HashMap<>();
    /**
     * Last status each client reported, used by status and info.
     */
    private static final Map<UUID, String> STATUS = new HashMap<>();

    private static boolean loadPack() {
        try {
            // A missing file clears the cache, so offers and chunk sending stop.
            if (!Files.isRegularFile(packFile())) { pack = null; packSha = ""; return false; }
            long t = Files.getLastModifiedTime(packFile()).toMillis();
            // The file is read again only when its modification time differs from the cached one.
            if (pack == null || t != packTime) {
                pack = Files.readAllBytes(packFile());
                packSha = Hashing.sha1().hashBytes(pack).toString();
                packTime = t;
                CryoCore.LOG.info("CryoCore: Ressourcenpaket {} ({} KB, SHA-1 {})",
                        packFile(), pack.length / 1024, packSha);
            }
            return true;
        } catch (Exception e) {
            CryoCore.LOG.warn("CryoCore: Ressourcenpaket nicht lesbar: {}", e.getMessage());
            return false;
        }
    }

    /** Bietet dem Spieler das Paket an (nur für CryoCore-Clients sinnvoll). */
    static boolean offer(ServerPlayer p) {
        if (can(p, CryoNet.PackOffer.TYPE) && loadPack()) {
            // Stops any transfer in progress; sending starts again only when the client answers
            // "need".
            SENDING.remove(p.getUUID());
            PacketDistributor.sendToPlayer(p, new CryoNet.PackOffer(packSha, pack.length));
            return true;
        }
        return false;
    }

    static int offerAll() {
        int n = 0;
        if (CryoCore.SERVER != null) for (ServerPlayer p : CryoCore.SERVER.getPlayerList().getPlayers())
            if (offer(p)) n++;
        return n;
    }

    private static void onPackStatus(CryoNet.PackStatus s, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer p)) return;
        if (!Gui.allow(p.getUUID(), 1)) return;
        STATUS.put(p.getUUID(), s.status());
        // Chunks are queued only when the client asks for the hash that is current now. A reply to
        // a stale offer is just logged.
        if (s.status().equals("need") && s.sha1().equals(packSha) && pack != null) {
            // A one-element array serves as a mutable index of the next chunk.
            SENDING.put(p.getUUID(), new int[]{0});
        } else {
            CryoCore.LOG.info("CryoCore: Ressourcenpaket bei {}: {}", p.getGameProfile().name(), s.status());
        }
        Events.fire("packStatus", p, s.status());
    }

    /** Jeder Tick: PhysSync weiterführen und Paket-Chunks senden. */
    static void tick() {
        PhysSync.tick();
        if (SENDING.isEmpty() || pack == null) return;
        // Rounds up: 1,300,000 bytes gives 3 chunks, of 524288, 524288 and 251424 bytes.
        int total = (pack.length + CHUNK - 1) / CHUNK;
        Iterator<Map.Entry<UUID, int[]>> it = SENDING.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer p = CryoCore.SERVER.getPlayerList().getPlayer(e.getKey());
            // The player has left, so the transfer is dropped.
            if (p == null) { it.remove(); continue; }
            // Post-increment, so each player gets exactly one chunk per tick.
            int i = e.getValue()[0]++;
            int from = i * CHUNK, to = Math.min(pack.length, from + CHUNK);
            PacketDistributor.sendToPlayer(p, new CryoNet.PackChunk(packSha, i, total,
                    Arrays.copyOfRange(pack, from, to)));
            // Removed after the last chunk has been sent.
            if (i + 1 >= total) it.remove();
        }
    }

    static String status(ServerPlayer p) { return STATUS.getOrDefault(p.getUUID(), ""); }

    /** Spieler weg: alle Zustände dieses Spielers freigeben. */
    static void left(UUID id) {
        PhysSync.left(id);
        WATCH.remove(id);
        DOWN.remove(id);
        SENDING.remove(id);
        STATUS.remove(id);
    }

    static String info() {
        // Reloads first, so the report shows the file as it is on disk now.
        loadPack();
        StringBuilder sb = new StringBuilder(pack == null
                ? "Kein Paket (" + packFile() + ")"
                : "Paket " + pack.length / 1024 + " KB, SHA-1 " + packSha);
        if (CryoCore.SERVER != null) for (ServerPlayer p : CryoCore.SERVER.getPlayerList().getPlayers())
            sb.append("\n ").append(p.getGameProfile().name()).append(": ")
                    .append(can(p, CryoNet.PackOffer.TYPE) ? STATUS.getOrDefault(p.getUUID(), "angeboten?")
                            : "ohne Client-Mod/alter Client");
        return sb.toString();
    }
}
