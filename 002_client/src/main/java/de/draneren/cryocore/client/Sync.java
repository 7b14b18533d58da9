package de.draneren.cryocore.client;

import de.draneren.cryocore.net.CryoNet;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaterniond;

/**
 * Physik-Abgleich mit dem Server. Je Gruppe rechnet entweder dieser Client (Besitzer) und schickt
 * gepackte Posen, oder ein anderer rechnet sie und dieser Client folgt. Ohne Server-Kanal bleibt
 * alles lokal.
 */
final class Sync {
    private Sync() {}

    static final class Grp {
        final String name;
        final List<Rigid.Box> boxen = new ArrayList<>();
        java.util.UUID owner;
        boolean mine;
        boolean lokal;
        int lastActive; // Tick, als die Gruppe zuletzt bewegt/gehalten war (für das Auslassen)
        int lastClaim = -100; // Tick der letzten Bewerbung (Nachricht-Takt-Begrenzung)
        int lastSend; // Tick des letzten posen-Pakets (für den Herzschlag bei Ruhe)
        /** Zeitabgleich zum rechnenden Client — befüllt aus Schnappschuss-Paketen. */
        final de.draneren.cryocore.client.sync.NetClock clock = new de.draneren.cryocore.client.sync.NetClock();
        /** Gesetzt, sobald ein Schnappschuss-Paket (proto 2) für die Gruppe eingegangen ist. */
        boolean neu;

        Grp(String name) {
            this.name = name;
        }
    }

    private static final Map<String, Grp> GRP = new HashMap<>();
    static String aktuelleGruppe;
    private static int tickNo;
    /** Protokoll des Kerns: 1 = einfacher Posenfluss, 2 = Schnappschuss-Paket je Gruppe. */
    static int proto = 1;
    private static int helloT = -1000;

    /** Lokale Millisekunden seit Start — der Uhrbezug des Zeitabgleichs, monoton. */
    private static final long START = (long) (System.nanoTime() / 1e6);

    static double nowMs() {
        return System.nanoTime() / 1e6 - START;
    }

    /** Ist der Server-Arm dieses Features verfügbar (Kanal {@code PhysUp} beim Server bekannt)? */
    static boolean server() {
        ClientPacketListener c = Minecraft.getInstance().getConnection();
        return c != null && c.hasChannel(CryoNet.PhysUp.TYPE);
    }

    static void registriere(Rigid.Box b) {
        String g = aktuelleGruppe;
        if (g == null || g.isEmpty()) return; // Einzelteile ohne Gruppe: lokal
        Grp gr = GRP.computeIfAbsent(g, k -> {
            Grp x = new Grp(k);
            x.lokal = k.startsWith("~"); // '~'-Gruppen bleiben rein lokal
            return x;
        });
        b.gruppe = g;
        // The index is the box's position in the group list; senders and receivers address boxes
        // by it, so both sides must register the group's boxes in the same order.
        b.idx = gr.boxen.size();
        gr.boxen.add(b);
        if (gr.owner != null && !gr.mine) b.setRemote(true); // Gruppe wird fremd gerechnet: gleich folgen
    }

    /**
     * Meldet einen Baukörper ab, der aufhört zu existieren — das Gegenstück zu {@link #registriere}.
     * Ist die Gruppe danach leer, fällt sie weg.
     */
    static void entferne(Rigid.Box b) {
        if (b.gruppe == null) return;
        Grp gr = GRP.get(b.gruppe);
        if (gr == null || b.idx < 0 || b.idx >= gr.boxen.size()) return;
        // Setting the slot to null instead of removing it keeps every later box's idx valid for
        // packets already in flight.
        gr.boxen.set(b.idx, null); // Loch lassen: alle Indizes bleiben stabil
        // The group is dropped only when every slot is null, so a group with one surviving box
        // keeps all its holes.
        for (Rigid.Box x : gr.boxen) if (x != null) return;
        GRP.remove(b.gruppe);
    }

    /** Vergisst alle Gruppen und Sitze. */
    static void clear() {
        GRP.clear();
        SITZE.clear();
    }

    /**
     * Meldet dem Server eine neu angelegte Gruppe — nur, wenn sie nicht lokal ist und mindestens
     * einen abgeglichenen Körper hat.
     */
    static void neuAngelegt(String g) {
        if (g == null || g.startsWith("~") || !server()) return;
        Grp gr = GRP.get(g);
        if (gr == null || gr.boxen.isEmpty()) return;
        boolean echt = false;
        for (Rigid.Box b : gr.boxen) if (b != null && !b.ohneSync()) { echt = true; break; }
        if (echt) senden(g, 5, new byte[0]);
    }

    /** Setzt Ebene und Kollisionsmaske aller Körper einer Gruppe. */
    static void ebenen(String gruppe, int ebene, int maske) {
        Grp gr = GRP.get(gruppe);
        if (gr == null) return;
        for (Rigid.Box b : gr.boxen) if (b != null) { b.ebene = ebene; b.maske = maske; }
    }

    /** Der {@code nr}-te Baukörper einer Gruppe, oder null. */
    static Rigid.Box box(String gruppe, int nr) {
        Grp gr = GRP.get(gruppe);
        return gr != null && nr >= 0 && nr < gr.boxen.size() ? gr.boxen.get(nr) : null;
    }

    /**
     * Menü-Info: Körper je Gruppe, wer rechnet (ICH / fremd / lokal), bei Schnappschuss-Gruppen die
     * Uhrwerte. Mit {@code beanspruchen=true} wird zusätzlich für jede Gruppe sofort Besitz beantragt.
     */
    static String info(boolean beanspruchen) {
        StringBuilder sb = new StringBuilder("Server-Abgleich " + (server() ? "verfügbar" : "NICHT verfügbar (Kern ohne physsync)")
            + ", Protokoll " + proto + ", " + GRP.size() + " Gruppen");
        for (Grp g : GRP.values()) {
            int n = 0, r = 0;
            for (Rigid.Box b : g.boxen) if (b != null) { n++; if (b.remote) r++; }
            sb.append('\n').append(g.name).append(": ").append(n).append(" Körper, ")
                .append(g.mine ? "ICH rechne" : g.owner != null ? "fremd (" + r + " remote)" : "lokal");
            if (g.neu) sb.append(String.format(" [P2: Verzögerung %.0f ms, Jitter %.1f ms, Abstand %.0f ms, Uhr %s]",
                g.clock.verzoegerung(), g.clock.jitter(), g.clock.intervall(),
                g.clock.bereit() ? "bereit" : "wartet"));
            if (beanspruchen && server()) { // Besitz sofort beantragen
                g.lastClaim = tickNo; g.lastActive = tickNo;
                senden(g.name, 1, new byte[0]);
            }
        }
        return sb.toString();
    }

    /** Bewirbt sich um Besitz der Gruppe des Körpers — nie für lokale Gruppen.
     * Begrenzt auf höchstens einen Antrag je 10 Ticks. */
    static void beanspruche(Rigid.Box b) {
        if (b == null || b.gruppe == null || !server()) return;
        Grp gr = GRP.get(b.gruppe);
        if (gr == null || gr.lokal) return;
        gr.lastActive = tickNo;
        // An owned group never reapplies; while someone else owns it, retries are spaced at least
        // 10 ticks apart.
        if (gr.mine || (gr.owner != null && tickNo - gr.lastClaim < 10)) return;
        // Also throttles unowned groups, so even the first claim waits 10 ticks after the last
        // one; lastClaim starts at -100 so the very first claim is never blocked.
        if (tickNo - gr.lastClaim < 10) return;
        gr.lastClaim = tickNo;
        senden(gr.name, 1, new byte[0]);
    }

    static boolean besitzer(Rigid.Box b) {
        if (b == null || b.gruppe == null) return false;
        Grp gr = GRP.get(b.gruppe);
        return gr != null && gr.mine;
    }

    /** Meldet dieser Client die Gruppe des Körpers? Ja — außer eine andere Maschine rechnet sie. */
    static boolean meldet(Rigid.Box b) {
        // A box without a group, or with an unknown group, counts as reported by this client.
        if (b == null || b.gruppe == null) return true;
        Grp gr = GRP.get(b.gruppe);
        return gr == null || gr.lokal || gr.mine || gr.owner == null;
    }

    /** Rechnet jemand anderes diese Gruppe? (für sanfteres Folgen) */
    static boolean fremd(Rigid.Box b) {
        if (b == null || b.gruppe == null) return false;
        Grp gr = GRP.get(b.gruppe);
        return gr != null && gr.owner != null && !gr.mine;
    }

    private static void senden(String g, int kind, byte[] data) {
        try {
            ClientPacketDistributor.sendToServer(new CryoNet.PhysUp(g, kind, data));
        } catch (RuntimeException e) {
            CryoClient.LOG.debug("Physik-Abgleich: senden nicht möglich: {}", e.toString());
        }
    }

    // ---- Sitzstand: wer sitzt, auf welchem Stuhl ----
    record Sitz(String gruppe, int nr) {}

    /** UUID → (Gruppe, Sitznummer); vom Server gemeldet, hier nur Anzeige. */
    private static final Map<java.util.UUID, Sitz> SITZE = new HashMap<>();

    static Sitz sitzVon(java.util.UUID id) { return SITZE.get(id); }

    /** Ist der Stuhl schon besetzt, von jemand anderem als {@code ausser}? */
    static boolean sitzBelegt(String gruppe, int nr, java.util.UUID ausser) {
        for (Map.Entry<java.util.UUID, Sitz> e : SITZE.entrySet())
            if (e.getValue().nr() == nr && e.getValue().gruppe().equals(gruppe)
                && !e.getKey().equals(ausser)) return true;
        return false;
    }

    /** Meldet dem Server, welchen Stuhl ich nehme. Ohne Server wirkungslos. */
    static void meldeSitz(String gruppe, int nr) {
        if (gruppe == null || !server()) return;
        senden(gruppe, 8, new byte[]{(byte) nr});
    }

    /** Fremde Ereignisse: Besitzerwechsel und Abgleich für FREMDE Gruppen (Multiplayer). */
    static void onDown(CryoNet.PhysDown m, IPayloadContext ctx) {
        // 17 bytes: a 16-byte player UUID followed by one signed seat byte; a negative seat means
        // the seat was vacated.
        if (m.kind() == 8 && m.data().length == 17) { // Stuhlbelegung (uuid, nr); nr < 0: Stuhl frei
            java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(m.data());
            java.util.UUID id = new java.util.UUID(bb.getLong(), bb.getLong());
            int nr = bb.get();
            if (nr < 0) SITZE.remove(id); else SITZE.put(id, new Sitz(m.group(), nr));
            return;
        }
        // Announcement from the server is not tied to a group, so it is handled before the group
        // lookup; an empty payload counts as protocol 1.
        if (m.kind() == 7) { // Protokoll-Bekanntgabe des Kerns
            int v = m.data().length > 0 ? m.data()[0] : 1;
            if (v != proto) CryoClient.LOG.info("Physik-Abgleich: Server-Protokoll {}", v);
            proto = v;
            return; // gruppenlos: nicht an eine Gruppe gebunden
        }
        Grp gr = GRP.get(m.group());
        if (gr == null) return;
        if (m.kind() == 3) { // Besitzerwechsel
            java.util.UUID neu = null;
            // Any payload other than exactly 16 bytes means nobody owns the group now.
            if (m.data().length == 16) {
                java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(m.data());
                neu = new java.util.UUID(bb.getLong(), bb.getLong());
            }
            LocalPlayer p = Minecraft.getInstance().player;
            boolean war = gr.mine;
            gr.owner = neu;
            CryoClient.LOG.info("Physik-Abgleich: Gruppe {} Besitzer {}", m.group(), neu);
            gr.mine = neu != null && p != null && neu.equals(p.getUUID());
            // Clock samples and snapshot buffers from the previous owner would mix timelines with
            // the next one, so they are dropped.
            if (!gr.mine) { // nicht mehr selbst gerechnet: Zeitabgleich und Puffer zurücksetzen
                gr.clock.reset();
                for (Rigid.Box b : gr.boxen)
                    if (b != null && !b.ohneSync()) b.snap.leeren();
            }
            for (Rigid.Box b : gr.boxen) {
                if (b == null) continue;
                if (gr.mine) {
                    // Only on gaining ownership: clearing the sent-sleep flag and last pose forces
                    // every box to be sent again in full.
                    if (!war) { b.setRemote(false); b.gesendetSchlaf = false; b.letzteLage = null; }
                } else {
                    // With no owner at all, boxes stop following and simulate locally again.
                    b.setRemote(neu != null);
                }
            }
            if (gr.mine) gr.lastActive = tickNo;
        } else if (m.kind() == 4 && !gr.mine) { // Posenfluss eines anderen Spielers (proto 1)
            lese(gr, m.data());
        } else if (m.kind() == 6 && !gr.mine) { // Schnappschuss-Paket eines anderen Spielers (proto 2)
            lese2(gr, m.data());
        }
    }

    // ---- Varint-Hilfen ----
    private static int vari(java.nio.ByteBuffer bb) {
        int r = 0, s = 0, b;
        // Reads at most 5 groups of 7 bits (shift stops at 35), enough for an int; a truncated
        // buffer throws BufferUnderflowException.
        do { b = bb.get() & 0xff; r |= (b & 0x7f) << s; s += 7; } while ((b & 0x80) != 0 && s < 35);
        return r;
    }
    private static void vari(java.io.ByteArrayOutputStream o, int v) {
        // Unsigned shift, so a negative value terminates after 5 bytes instead of looping forever.
        while ((v & ~0x7f) != 0) { o.write(v & 0x7f | 0x80); v >>>= 7; }
        o.write(v);
    }

    /** Liest ein Schnappschuss-Paket und legt die Zustände zeitgestempelt gegen {@code gr.clock}
     *  in die Schnappschuss-Puffer der Körper. */
    static void lese2(Grp gr, byte[] data) {
        double jetzt = nowMs();
        // One-element array so the lambda can mutate it; only the first running state of each
        // packet feeds the clock.
        boolean[] erst = { true };
        gr.neu = true;
        de.draneren.cryocore.client.sync.StateCodec.zerlege(data, (idx, s, hf) -> {
            if (idx < 0 || idx >= gr.boxen.size()) return;
            Rigid.Box b = gr.boxen.get(idx);
            if (b == null || b.ohneSync()) return;
            // An initial state is applied only to an empty buffer and is zeroed in velocity and
            // marked asleep, so a late joiner starts from rest rather than extrapolating.
            if ((hf & 1) != 0) { // Erstzustand: nur bei leerem Puffer als ruhenden Startpunkt festlegen
                if (b.snap.anzahl() == 0) {
                    s.v.set(0, 0, 0); s.w.set(0, 0, 0); s.flags |= 1;
                    b.snap.festlegen(s);
                    b.snapSchluessel = true; // wird beim ersten laufenden Zustand verworfen
                }
                return;
            }
            if (erst[0]) { gr.clock.probe(s.t, jetzt); erst[0] = false; } // ein Messpunkt je Paket
            // The placeholder start state is discarded when real motion arrives, so interpolation
            // never runs between it and live data.
            if (b.snapSchluessel) { b.snap.leeren(); b.snapSchluessel = false; }
            b.snap.push(s);
        });
    }

    /** Liest einen Posenfluss und setzt die Ziel-Posen der Remote-Körper dieser Gruppe. */
    static void lese(Grp gr, byte[] data) {
        try {
            java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(data);
            int n = vari(bb);
            for (int k = 0; k < n; k++) {
                int idx = vari(bb);
                int flags = bb.get() & 0xff;
                short px = bb.getShort(), py = bb.getShort(), pz = bb.getShort();
                short qx = bb.getShort(), qy = bb.getShort(), qz = bb.getShort();
                if (idx < 0 || idx >= gr.boxen.size()) continue;
                Rigid.Box b = gr.boxen.get(idx);
                if (b == null || b.ohneSync()) continue;
                // Positions are offsets from the box anchor in 1/128 block; e.g. px = 256 puts the
                // box 2 blocks past ax.
                double x = b.ax + px / 128.0, y = b.ay + py / 128.0, z = b.az + pz / 128.0;
                double fx = qx / 32767.0, fy = qy / 32767.0, fz = qz / 32767.0;
                // w is rebuilt from x, y, z because the sender forces w >= 0; clamping to 0
                // absorbs rounding that makes the sum exceed 1.
                double w2 = 1 - fx * fx - fy * fy - fz * fz;
                b.zielSetzen(x, y, z, fx, fy, fz, Math.sqrt(Math.max(0, w2)), (flags & 1) != 0);
            }
        } catch (RuntimeException e) {
            CryoClient.LOG.debug("Physik-Abgleich: Schnappschuss unlesbar: {}", e.toString());
        }
    }

    private static short quant(double v, double skala) {
        // Clamped to ±32767 so -32768 never appears and the quaternion scale stays symmetric.
        return (short) Math.max(-32767, Math.min(32767, Math.round(v * skala)));
    }

    /** Je Client-Tick: selbst gerechnete Gruppen senden, fremden Gruppen folgen. */
    static void tick(ClientLevel lv) {
        tickNo++;
        if (GRP.isEmpty()) return;
        boolean srv = server();
        // Protocol 2 is offered every 200 ticks until the server answers with kind 7; a server
        // that never answers stays on protocol 1.
        if (srv && proto < 2 && tickNo - helloT >= 200) { // alle 200 Ticks ein HELLO, solange alt
            helloT = tickNo;
            senden("-", 7, new byte[] { 2 });
        }
        double jetzt = nowMs();
        for (Grp gr : GRP.values()) {
            if (gr.lokal) continue; // rein lokal, nie im Netz
            if (gr.mine && srv) {
                boolean fz = false;
                for (Rigid.Box b : gr.boxen) {
                    if (b != null && b.fahrzeug != null) { fz = true; break; }
                }
                // Groups without a vehicle send only on even ticks, halving traffic; vehicle
                // groups send every tick.
                if (!fz && tickNo % 2 != 0) continue; // ohne Fahrzeug nur jeden zweiten Tick senden
                sende(gr);
            } else if (gr.neu && gr.clock.bereit()) {
                // zwischen Schnappschüssen interpolieren
                double tr = gr.clock.renderZeit(jetzt);
                for (Rigid.Box b : gr.boxen)
                    if (b != null && b.remote) b.folgeSnap(tr);
            } else {
                for (Rigid.Box b : gr.boxen)
                    if (b != null && b.remote) b.folgeZiel();
            }
        }
    }

    /** proto 1: Posenfluss der lokal gerechneten Gruppe; null = nichts zu senden.
     *  Lage in 1/128 Block relativ zum Anker, Drehung ohne w (w ≥ 0 erzwungen). */
    static byte[] kodiere(Grp gr) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int n = 0;
        boolean wach = false;
        for (Rigid.Box b : gr.boxen) {
            if (b == null || b.ohneSync()) continue;
            boolean schlaf = b.sleep;
            if (!schlaf && !b.dauer) wach = true;
            // A sleeping box is sent once when it falls asleep and then skipped until it wakes.
            if (schlaf && b.gesendetSchlaf) continue;
            // A box already sent that has not moved since is skipped to save bandwidth.
            if (b.letzteLage != null && !schlaf && !b.bewegtSeitSendung()) continue; // ruhend: nicht plappern
            vari(body, b.idx);
            body.write(schlaf ? 1 : 0);
            short[] s = { quant(b.p.x - b.ax, 128), quant(b.p.y - b.ay, 128), quant(b.p.z - b.az, 128) };
            Quaterniond q = b.q;
            // q and -q are the same rotation; flipping to w >= 0 lets the receiver recover w from
            // x, y, z.
            double sgn = q.w < 0 ? -1 : 1;
            short[] r = { quant(q.x * sgn, 32767), quant(q.y * sgn, 32767), quant(q.z * sgn, 32767) };
            // Big-endian high then low byte, matching the ByteBuffer getShort reads in lese.
            for (short v : s) { body.write(v >> 8); body.write(v); }
            for (short v : r) { body.write(v >> 8); body.write(v); }
            b.gesendetSchlaf = schlaf;
            b.merkeLage();
            n++;
            // Stops adding boxes past about 14000 bytes; unsent boxes keep their old state and are
            // picked up by later ticks.
            if (body.size() > 14000) break;
        }
        // Activity keeps ownership; it is refreshed even when nothing was encoded.
        if (wach || Grab.haelt(gr.name) || Vehicle.faehrt(gr.name)) gr.lastActive = tickNo;
        if (n == 0) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        vari(out, n);
        byte[] bs = body.toByteArray();
        out.write(bs, 0, bs.length);
        return out.toByteArray();
    }

    /** proto 2: EIN Schnappschuss-Paket je Gruppe; null = nichts zu senden.
     *  Ruhende Körper werden einmal gesendet, unbewegte gar nicht. */
    static byte[] kodiere2(Grp gr) {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        int n = 0;
        boolean wach = false;
        de.draneren.cryocore.client.sync.NetState st = new de.draneren.cryocore.client.sync.NetState();
        // One fixed 29-byte record per box, reused; the codec writes exactly that length.
        java.nio.ByteBuffer rec = java.nio.ByteBuffer.allocate(29);
        for (Rigid.Box b : gr.boxen) {
            if (b == null || b.ohneSync()) continue; // ohne Abgleich: überspringen
            boolean schlaf = b.sleep;
            // wache Körper ohne Dauerlauf halten die Gruppe aktiv
            if (!schlaf && !b.dauer) wach = true;
            if (schlaf && b.gesendetSchlaf) continue;
            if (b.letzteLage != null && !schlaf && !b.bewegtSeitSendung()) continue; // ruhend: nicht plappern
            st.p.set(b.p.x - b.ax, b.p.y - b.ay, b.p.z - b.az);
            st.q.set(b.q);
            st.v.set(schlaf ? 0 : b.v.x, schlaf ? 0 : b.v.y, schlaf ? 0 : b.v.z);
            st.w.set(schlaf ? 0 : b.w.x, schlaf ? 0 : b.w.y, schlaf ? 0 : b.w.z);
            st.flags = schlaf ? 1 : 0;
            de.draneren.cryocore.client.sync.StateCodec.vari(body, b.idx);
            rec.clear();
            de.draneren.cryocore.client.sync.StateCodec.schreibe(rec, st);
            body.write(rec.array(), 0, 29);
            b.gesendetSchlaf = schlaf;
            b.merkeLage();
            n++;
            if (body.size() > 14000) break;
        }
        if (wach || Grab.haelt(gr.name) || Vehicle.faehrt(gr.name)) gr.lastActive = tickNo;
        if (n == 0) return null;
        // Timestamp is the local clock in ms cut to 32 unsigned bits, the reference the receivers'
        // clock aligns against.
        return de.draneren.cryocore.client.sync.StateCodec.paket((long) nowMs() & 0xFFFFFFFFL, false, n, body.toByteArray());
    }

    /** Kodiert die Posen der lokal gerechneten Gruppe und sendet sie; meldet den Besitz ab, wenn
     *  sie länger ruht. Bei proto 2 als Schnappschuss-Paket. */
    private static void sende(Grp gr) {
        byte[] d = proto >= 2 ? kodiere2(gr) : kodiere(gr);
        if (d != null) {
            senden(gr.name, proto >= 2 ? 6 : 4, d);
            gr.lastSend = tickNo;
        } else if (tickNo - gr.lastSend >= 20) {
            // A 1-byte kind-4 message with a count of 0 boxes tells others the owner is still
            // alive, at most every 20 ticks while idle.
            senden(gr.name, 4, new byte[] { 0 }); // Herzschlag bei Ruhe
            gr.lastSend = tickNo;
        }
        // After more than 40 ticks without activity, ownership is released locally at once,
        // without waiting for the server's confirmation.
        if (tickNo - gr.lastActive > 40) { // längere Ruhe → Besitz zurückgeben
            senden(gr.name, 2, new byte[0]);
            gr.mine = false;
            gr.owner = null;
        }
    }
}
