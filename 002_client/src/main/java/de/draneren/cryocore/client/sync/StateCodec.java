/*
 * Encodes and decodes state packets: a header with version, record length, header flags and the
 * low 32 bits of the host time, then a varint count and per entry a varint index plus a fixed
 * 29-byte record. A record holds flags, float position, a 32-bit smallest-three quaternion, and
 * velocity and angular velocity as 16-bit fixed point with scales 32 and 1024. paket only prepends
 * header and count, so callers build the body with vari and schreibe. zerlege reuses one NetState
 * for every record, so listeners must copy it to keep it.
 */
package de.draneren.cryocore.client.sync;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.joml.Quaterniond;

/** Binärformat (Version 2) für Zustandspakete. */
public final class StateCodec {
    public static final int VERSION = 2;
    public static final int REC = 29;
    public static final int H_SCHLUESSEL = 1;
    private static final double VS = 32.0;
    private static final double WS = 1024.0;

    private StateCodec() {}

    // --- varint ---
    public static void vari(ByteArrayOutputStream o, int v) {
        // Emits 7 bits per byte, low group first, with bit 7 set while more follow; e.g. 300
        // becomes 0xAC 0x02, and negative values take five bytes.
        while ((v & ~0x7f) != 0) {
            o.write((v & 0x7f) | 0x80);
            v >>>= 7;
        }
        o.write(v);
    }

    public static int vari(ByteBuffer bb) {
        int r = 0, s = 0, b;
        do {
            b = bb.get() & 0xff;
            r |= (b & 0x7f) << s;
            s += 7;
        } while ((b & 0x80) != 0 && s < 35);
        return r;
    }

    // --- quat smallest-three in 32 Bit ---
    static int packQ(double x, double y, double z, double w) {
        double[] a = { x, y, z, w };
        int big = 0;
        // The largest-magnitude component is dropped and rebuilt from unit length on decode.
        for (int i = 1; i < 4; i++) {
            if (Math.abs(a[i]) > Math.abs(a[big])) {
                big = i;
            }
        }
        // The sign flip makes the dropped component positive, which is valid because q and −q are
        // the same rotation.
        double sgn = a[big] < 0 ? -1 : 1;
        final double R = 0.7071068;
        // Bits 0–1 hold the dropped index, followed by three 10-bit fields starting at bit 2.
        int out = big, sh = 2;
        for (int i = 0; i < 4; i++) {
            if (i == big) {
                continue;
            }
            double v = a[i] * sgn;
            // Maps ±R, the largest value the remaining components of a unit quaternion can reach,
            // to 0..1023; e.g. 0 becomes round(511.5) = 512.
            int iv = (int) Math.round(((Math.max(-R, Math.min(R, v)) / R) * 0.5 + 0.5) * 1023.0);
            out |= iv << sh;
            sh += 10;
        }
        return out;
    }

    static void unpackQ(int c, Quaterniond q) {
        int big = c & 3;
        final double R = 0.7071068;
        double[] a = new double[4];
        double sum = 0;
        int sh = 2;
        for (int i = 0; i < 4; i++) {
            if (i == big) {
                continue;
            }
            int iv = (c >>> sh) & 1023;
            double v = (iv / 1023.0 - 0.5) / 0.5 * R;
            a[i] = v;
            sum += v * v;
            sh += 10;
        }
        // Rebuilt as positive, matching the sign flip in packQ.
        a[big] = Math.sqrt(Math.max(0, 1.0 - sum));
        q.set(a[0], a[1], a[2], a[3]).normalize();
    }

    private static short s16(double v, double scale) {
        // Rounds to fixed point and clamps to ±32767; e.g. 2.5 m/s at scale 32 stores 80.
        return (short) Math.max(-32767, Math.min(32767, Math.round(v * scale)));
    }

    // --- Datensatz ---
    public static void schreibe(ByteBuffer bb, NetState s) {
        bb.put((byte) s.flags);
        bb.putFloat((float) s.p.x).putFloat((float) s.p.y).putFloat((float) s.p.z);
        bb.putInt(packQ(s.q.x, s.q.y, s.q.z, s.q.w));
        bb.putShort(s16(s.v.x, VS)).putShort(s16(s.v.y, VS)).putShort(s16(s.v.z, VS));
        bb.putShort(s16(s.w.x, WS)).putShort(s16(s.w.y, WS)).putShort(s16(s.w.z, WS));
    }

    public static void lese(ByteBuffer bb, int recLen, NetState s) {
        int start = bb.position();
        s.flags = bb.get() & 0xff;
        s.p.set(bb.getFloat(), bb.getFloat(), bb.getFloat());
        unpackQ(bb.getInt(), s.q);
        s.v.set(bb.getShort() / VS, bb.getShort() / VS, bb.getShort() / VS);
        s.w.set(bb.getShort() / WS, bb.getShort() / WS, bb.getShort() / WS);
        // Jumps to the announced record length, so bytes beyond the 29 read here are skipped.
        bb.position(start + recLen);
    }

    // --- das Paket ---
    public static byte[] paket(long tMs, boolean schluessel, int n, byte[] body) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(body.length + 12);
        o.write(VERSION);
        o.write(REC);
        o.write(schluessel ? H_SCHLUESSEL : 0);
        // Only the low 32 bits are written, big-endian; zerlege reads them back unsigned.
        o.write((int) (tMs >> 24));
        o.write((int) (tMs >> 16));
        o.write((int) (tMs >> 8));
        o.write((int) tMs);
        vari(o, n);
        o.write(body, 0, body.length);
        return o.toByteArray();
    }

    /** Empfängt je Datensatz den Index, den Zustand und die Header-Flags des Pakets. */
    public interface Hoerer {
        void zustand(int idx, NetState s, int flags);
    }

    /** Zerlegt ein Paket; liefert die Header-Flags oder -1 bei ungültigen Daten. */
    public static int zerlege(byte[] data, Hoerer h) {
        try {
            var bb = ByteBuffer.wrap(data);
            int ver = bb.get() & 0xff, rec = bb.get() & 0xff, hf = bb.get() & 0xff;
            // Rejects other versions and records shorter than this decoder reads.
            if (ver != VERSION || rec < REC) {
                return -1;
            }
            long t = bb.getInt() & 0xffffffffL;
            int n = vari(bb);
            // A five-byte varint can decode negative, which this range check also rejects.
            if (n < 0 || n > 4096) {
                return -1;
            }
            var s = new NetState();
            for (int i = 0; i < n; i++) {
                int idx = vari(bb);
                lese(bb, rec, s);
                s.t = t;
                h.zustand(idx, s, hf);
            }
            return hf;
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
