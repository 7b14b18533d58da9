/*
 * Relays per-group simulation packets between clients. onUp() rate-limits each player, then
 * dispatches on kind. Kind 7 answers with the protocol version; 1 and 2 claim and release a group.
 * Kinds 4 and 6 carry the owner's state: it is stored per body and forwarded to players in the
 * same level within 192 blocks. Kind 8 announces a seat, and kind 5 sends a newcomer the seats and
 * stored states. Every 20 ticks, tick() drops stored states and idle owners; left() clears a
 * leaving player's rate entry, seat and groups. Ownership changes go out as kind 3, carrying the
 * owner's 16-byte UUID or nothing. Broadcasts reach only players whose connection has the PhysDown
 * channel.
 */
package de.draneren.cryocore;

import de.draneren.cryocore.net.CryoNet;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server-Relais für synchronisierte Simulationen.
 *  Eine Gruppe gehört genau einem Spieler; nur dessen Pakete werden an Näherstehende
 *  verteilt. Wer den Channel nicht hat, wird nicht beliefert. */
final class PhysSync {
    private PhysSync() {}

    /**
     * letzte is a one-element array so the activity tick can be updated in place without replacing
     * the record.
     */
    private record Owner(UUID id, long[] letzte) {} // letzte: Zeitpunkt der letzten Aktivität
    private static final Map<String, Owner> OWNERS = new HashMap<>();
    /** Rate-Limit je Spieler: [Pakete im Fenster, Fensterbeginn in Ticks]. */
    private static final Map<UUID, int[]> RATE = new HashMap<>();
    /**
     * RADIUS is compared squared (192 × 192 = 36,864); IDLE_TICKS and CLAIM_IDLE are measured in
     * server ticks from now().
     */
    private static final int RADIUS = 192, IDLE_TICKS = 80, CLAIM_IDLE = 30; // ~4s Stille → frei, Steal nach 1.5s

    /** Zuletzt bekannter Zustand je Gruppe (v1, 13 Byte je Körper), für neue Zuschauer. */
    private static final class Stand { final java.util.Map<Integer, byte[]> koerper = new java.util.LinkedHashMap<>(); long zeit; }
    private static final java.util.Map<String, Stand> STAND = new HashMap<>();

    /** Höchstzahl gespeicherter Gruppen; Stände ohne Update verfallen nach STAND_TTL Ticks. */
    private static final int MAX_STAENDE = 64, STAND_TTL = 12000;

    /** Zustand je Gruppe im Protokoll v2 (rec Byte je Körper). */
    private static final class Stand2 {
        /**
         * Bytes per body, accepted only in 29..96; a packet with a different value replaces the
         * group's whole Stand2.
         */
        int rec;
        final java.util.Map<Integer, byte[]> koerper = new java.util.LinkedHashMap<>();
        long zeit;
    }
    private static final java.util.Map<String, Stand2> STAND2 = new HashMap<>();
    /**
     * Written as the first byte of every v2 packet and sent back for kind 7.
     */
    static final int PROTOKOLL = 2;

    /** Welcher Spieler sitzt in welcher Gruppe auf welchem Platz. */
    private record Sitz(String gruppe, int nr) {}
    /**
     * Each player holds at most one seat; a new report replaces the old one.
     */
    private static final java.util.Map<UUID, Sitz> SITZE = new HashMap<>();

    /** Sitz eines Spielers senden: zielgenau an einen (neue Zuschauer) oder an alle.
     *  Daten: [uuid:16][platz:u8]. */
    private static void sitzSenden(String g, UUID id, int nr, ServerPlayer nur) {
        // Seats travel as kind 8; with nur set, only that player receives the message and the
        // channel check is skipped.
        if (CryoCore.SERVER == null) return;
        CryoNet.PhysDown out = new CryoNet.PhysDown(g, 8, sitzDaten(id, nr));
        if (nur != null) { PacketDistributor.sendToPlayer(nur, out); return; }
        for (ServerPlayer q : CryoCore.SERVER.getPlayerList().getPlayers())
            if (can(q)) PacketDistributor.sendToPlayer(q, out);
    }

    /**
     * 17 bytes: the UUID's high 8 bytes, low 8 bytes, then the seat as one byte, so seat -1
     * becomes 0xFF.
     */
    private static byte[] sitzDaten(UUID id, int nr) {
        return ByteBuffer.allocate(17).putLong(id.getMostSignificantBits())
                .putLong(id.getLeastSignificantBits()).put((byte) nr).array();
    }

    /** v2-Zustand übernehmen; false bei ungültigem Paket (wird dann nicht weitergeleitet). */
    private static boolean merken2(String g, byte[] data, long t) {
        // Layout: version, rec, epoch byte, 4-byte int, varint count, then count × (varint index,
        // rec bytes). Reading past the end throws a RuntimeException, which yields false.
        try {
            ByteBuffer bb = ByteBuffer.wrap(data);
            int ver = bb.get() & 0xFF;
            int rec = bb.get() & 0xFF;
            bb.get(); // Epoche
            bb.getInt(); // Deckel: am Relais unbenutzt
            if (ver != PROTOKOLL || rec < 29 || rec > 96) return false;
            int n = vari(bb);
            // The body count must be 1..1200.
            if (n <= 0 || n > 1200) return false;
            Stand2 st = STAND2.get(g);
            if (st == null || st.rec != rec) {
                // Only a new group is refused when 64 groups are stored; an existing group whose
                // rec changed is still replaced. A refused packet is still reported valid, so it
                // is forwarded.
                if (st == null && STAND2.size() >= MAX_STAENDE) return true; // voll: weiterleiten, nicht speichern
                st = new Stand2();
                st.rec = rec;
                STAND2.put(g, st);
            }
            for (int i = 0; i < n; i++) {
                int idx = vari(bb);
                byte[] k = new byte[rec];
                bb.get(k);
                // An index outside 0..4095 is read past but not stored; a later packet for the
                // same index overwrites the earlier record.
                if (idx >= 0 && idx < 4096) st.koerper.put(idx, k);
            }
            st.zeit = t;
            return true;
        } catch (RuntimeException e) { return false; }
    }

    /** Gespeicherten v2-Stand als ein Paket zusammenbauen. */
    private static byte[] schluesselbild(Stand2 st) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int n = 0;
        for (var e : st.koerper.entrySet()) {
            // The limit is checked before each entry, so the body can exceed 14,000 bytes by one
            // entry (at most rec + 5 bytes). Entries keep the order in which their index was first
            // stored.
            if (body.size() > 14_000) break;
            variOut(body, e.getKey());
            body.write(e.getValue(), 0, st.rec);
            n++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(PROTOKOLL);
        out.write(st.rec);
        // The snapshot always carries epoch 1 and a zero 4-byte int.
        out.write(1);            // Epoche
        out.write(0); out.write(0); out.write(0); out.write(0); // Deckel: 0
        // The count is written only after the body loop, because the limit may stop it early.
        variOut(out, n);
        byte[] b = body.toByteArray();
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    /**
     * Unsigned varint, 7 bits per byte, low bits first, high bit set while more follow, at most 5
     * bytes. Example: 0xAC 0x02 → 44 + (2 << 7) = 300.
     */
    private static int vari(ByteBuffer bb) {
        int r = 0, sh = 0, b;
        do {
            b = bb.get() & 0xFF;
            r |= (b & 0x7F) << sh;
            sh += 7;
        } while ((b & 0x80) != 0 && sh < 35);
        return r;
    }

    private static void variOut(ByteArrayOutputStream o, int v) {
        // Inverse of vari(): 300 is written as 0xAC, 0x02. The unsigned shift ends the loop even
        // for negative values, which take 5 bytes.
        while ((v & ~0x7F) != 0) { o.write((v & 0x7F) | 0x80); v >>>= 7; }
        o.write(v);
    }

    /** v1-Zustand übernehmen; fehlerhafte Pakete werden ignoriert. */
    private static void merken(String g, byte[] data, long t) {
        // v1 has no header and a fixed 13 bytes per body. When 64 groups are stored, new groups
        // are not kept; the caller forwards regardless.
        try {
            ByteBuffer bb = ByteBuffer.wrap(data);
            int n = vari(bb);
            if (n <= 0 || n > 1200) return;
            Stand st = STAND.get(g);
            if (st == null) {
                if (STAND.size() >= MAX_STAENDE) return;
                st = new Stand();
                STAND.put(g, st);
            }
            for (int i = 0; i < n; i++) {
                int idx = vari(bb);
                byte[] k = new byte[13];
                bb.get(k);
                if (idx >= 0 && idx < 4096) st.koerper.put(idx, k);
            }
            st.zeit = t;
        } catch (RuntimeException ignored) { /* kaputtes Paket: ignorieren */ }
    }

    /** v1-Stand als ein Paket für neue Zuschauer verpacken. */
    private static byte[] vollstaendig(Stand st) {
        // Same size limit and entry order as schluesselbild(), but only a count and entries, with
        // no header.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int n = 0;
        for (var e : st.koerper.entrySet()) {
            if (body.size() > 14_000) break;
            variOut(body, e.getKey());
            body.write(e.getValue(), 0, 13);
            n++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        variOut(out, n);
        byte[] b = body.toByteArray();
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    /** Gespeicherten Stand einer Gruppe verwerfen (null: alle). */
    static void invalidate(String gruppe) {
        // Clears both v1 and v2 states; owners and seats are left untouched.
        if (gruppe == null) { STAND.clear(); STAND2.clear(); }
        else { STAND.remove(gruppe); STAND2.remove(gruppe); }
    }

    /**
     * Players without the PhysDown channel are excluded from every broadcast.
     */
    private static boolean can(ServerPlayer p) {
        return p != null && p.connection != null
                && p.connection.hasChannel(CryoNet.PhysDown.TYPE);
    }

    private static long now() {
        // Returns 0 when no server is running, so all timestamps then read as tick 0.
        return CryoCore.SERVER == null ? 0 : CryoCore.SERVER.getTickCount();
    }

    private static byte[] uuid(UUID u) {
        return ByteBuffer.allocate(16).putLong(u.getMostSignificantBits())
                .putLong(u.getLeastSignificantBits()).array();
    }

    private static void broadcastOwner(String g, UUID owner) {
        if (CryoCore.SERVER == null) return;
        // An empty payload tells clients the group has no owner.
        byte[] d = owner == null ? new byte[0] : uuid(owner);
        for (ServerPlayer q : CryoCore.SERVER.getPlayerList().getPlayers())
            if (can(q)) PacketDistributor.sendToPlayer(q, new CryoNet.PhysDown(g, 3, d));
    }

    static void onUp(CryoNet.PhysUp m, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer p)) return;
        long t = now();
        // The window start is stored as an int tick.
        int[] rate = RATE.computeIfAbsent(p.getUUID(), k -> new int[]{0, (int) t});
        // Windows last 20 ticks. The counter is raised before the check, so the 121st packet in a
        // window and every later one is dropped silently, including kind 7 queries.
        if (t - rate[1] >= 20) { rate[0] = 0; rate[1] = (int) t; }
        if (++rate[0] > 120) return; // höchstens 120 Pakete je 20 Ticks

        // Protokoll-Abfrage: Version zurückmelden.
        if (m.kind() == 7) {
            PacketDistributor.sendToPlayer(p, new CryoNet.PhysDown("-", 7, new byte[]{PROTOKOLL}));
            return;
        }

        String g = m.group();
        // Packets with an empty group name or one starting with "~" are ignored.
        if (g.isEmpty() || g.startsWith("~")) return;
        Owner o = OWNERS.get(g);
        switch (m.kind()) {
            case 1 -> { // CLAIM
                // A claim succeeds if the group is unowned or already the claimer's, if the owner
                // has been silent for more than 30 ticks, or if the owner is not online.
                boolean frei = o == null || o.id().equals(p.getUUID())
                        || t - o.letzte()[0] > CLAIM_IDLE
                        || CryoCore.SERVER.getPlayerList().getPlayer(o.id()) == null;
                if (frei) {
                    // Broadcasts only when the owner actually changes; a repeated claim by the
                    // owner just refreshes the timestamp.
                    boolean neu = o == null || !o.id().equals(p.getUUID());
                    OWNERS.put(g, new Owner(p.getUUID(), new long[]{t}));
                    if (neu) broadcastOwner(g, p.getUUID());
                } else PacketDistributor.sendToPlayer(p,
                        new CryoNet.PhysDown(g, 3, uuid(o.id())));
            }
            case 2 -> { // RELEASE
                // Only the current owner can release; other requests are ignored silently.
                if (o != null && o.id().equals(p.getUUID())) {
                    OWNERS.remove(g);
                    broadcastOwner(g, null);
                }
            }
            case 4 -> { // STATE → Näherstehende (nur wer auch Channel hat)
                // State from non-owners or over 15,000 bytes is dropped.
                if (o == null || !o.id().equals(p.getUUID())
                        || m.data().length > 15_000) return;
                // Activity is refreshed before the pulse check, so a 0- or 1-byte packet keeps the
                // group from expiring after IDLE_TICKS.
                o.letzte()[0] = t;
                if (m.data().length <= 1) return; // Puls: am Leben halten, nicht weiterleiten
                // v1 forwarding does not depend on merken(); a malformed packet is still relayed.
                merken(g, m.data(), t);
                CryoNet.PhysDown out = new CryoNet.PhysDown(g, 4, m.data());
                // Recipients are everyone but the sender who has the channel, is in the same level
                // and is at most 192 blocks away (squared distance ≤ 36,864).
                for (ServerPlayer q : CryoCore.SERVER.getPlayerList().getPlayers())
                    if (q != p && can(q) && q.level() == p.level()
                            && !(q.distanceToSqr(p) > (double) RADIUS * RADIUS))
                        PacketDistributor.sendToPlayer(q, out);
            }
            case 8 -> { // SITZ: darf jeder melden, nicht nur der Besitzer
                // The first byte is read signed, so empty data and bytes 0x80..0xFF both count as
                // leaving the seat.
                int nr = m.data().length > 0 ? (int) m.data()[0] : -1;
                // Leaving is announced only if the player actually had a seat.
                if (nr < 0) { // abgesessen: allen melden
                    if (SITZE.remove(p.getUUID()) != null)
                        sitzSenden(g, p.getUUID(), -1, null);
                } else if (nr < 64) { // Plausibilitätsgrenze
                    SITZE.put(p.getUUID(), new Sitz(g, nr));
                    sitzSenden(g, p.getUUID(), nr, null);
                }
            }
            case 6 -> { // v2-Zustand (nur Besitzer), 1:1 an Näherstehende
                if (o == null || !o.id().equals(p.getUUID())
                        || m.data().length > 15_000) return;
                o.letzte()[0] = t;
                if (m.data().length <= 1) return; // Puls: am Leben halten
                // Unlike v1, a packet merken2() rejects is not forwarded.
                if (!merken2(g, m.data(), t)) return; // ungültig: nicht durchreichen
                CryoNet.PhysDown out = new CryoNet.PhysDown(g, 6, m.data());
                for (ServerPlayer q : CryoCore.SERVER.getPlayerList().getPlayers())
                    if (q != p && can(q) && q.level() == p.level()
                            && !(q.distanceToSqr(p) > (double) RADIUS * RADIUS))
                        PacketDistributor.sendToPlayer(q, out);
            }
            // Any player may ask; no ownership is checked. The order is seats, then v2 state, then
            // v1 state.
            case 5 -> { // SNAPSHOT → neuer Zuschauer bekommt den letzten Bestand direkt
                // Zuerst die Sitze der Gruppe.
                for (var e : SITZE.entrySet())
                    if (e.getValue().gruppe().equals(g))
                        sitzSenden(g, e.getKey(), e.getValue().nr(), p);
                // Dann der v2-Stand, zuletzt der v1-Stand.
                Stand2 s2 = STAND2.get(g);
                if (s2 != null && !s2.koerper.isEmpty())
                    PacketDistributor.sendToPlayer(p, new CryoNet.PhysDown(g, 6, schluesselbild(s2)));
                Stand st = STAND.get(g);
                if (st != null && !st.koerper.isEmpty())
                    PacketDistributor.sendToPlayer(p, new CryoNet.PhysDown(g, 4, vollstaendig(st)));
            }
            default -> { }
        }
    }

    static void tick() {
        // Skips all work while nothing is stored or owned; otherwise it runs only on ticks
        // divisible by 20.
        if (OWNERS.isEmpty() && STAND.isEmpty() && STAND2.isEmpty()) return;
        long t = now();
        if (t % 20 != 0) return;
        // Verfallene Stände entfernen.
        if (!STAND.isEmpty()) STAND.values().removeIf(x -> t - x.zeit > STAND_TTL);
        if (!STAND2.isEmpty()) STAND2.values().removeIf(x -> t - x.zeit > STAND_TTL);
        Iterator<Map.Entry<String, Owner>> it = OWNERS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // An owner silent for more than 80 ticks is removed and the group is announced as
            // unowned.
            if (t - e.getValue().letzte()[0] > IDLE_TICKS) {
                it.remove();
                broadcastOwner(e.getKey(), null);
            }
        }
    }

    static void left(UUID id) {
        // The seat leave is broadcast before the groups are released.
        RATE.remove(id);
        // Eigenen Sitz freigeben und allen melden.
        Sitz sz = SITZE.remove(id);
        if (sz != null) sitzSenden(sz.gruppe(), id, -1, null);
        // Gruppen des Spielers freigeben und allen melden.
        Iterator<Map.Entry<String, Owner>> it = OWNERS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (e.getValue().id().equals(id)) {
                it.remove();
                broadcastOwner(e.getKey(), null);
            }
        }
    }

    static String info() {
        // Counts only owned groups, not stored states or seats.
        return OWNERS.size() + " Physik-Gruppen mit Besitzer";
    }
}
