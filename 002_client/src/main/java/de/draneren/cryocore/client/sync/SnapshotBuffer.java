/*
 * Keeps up to 12 received states sorted by host time and samples them once per frame at a render
 * time. push inserts in time order, dropping duplicate timestamps and, when full, the oldest.
 * probe holds the first state before the range, interpolates between neighbours with cubic Hermite
 * curves and extrapolates past the newest for at most 250 ms. When extrapolation ends, the gap to
 * the interpolated position becomes a correction that decays exponentially, so the object does not
 * snap back; leeren and festlegen reset this blending state.
 */
package de.draneren.cryocore.client.sync;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SnapshotBuffer {
    private static final int N = 12;
    private static final double EXTRA_MS = 250;
    private static final double TELEPORT = 8.0;         // m
    private static final double KORR_TAU_MS = 90;       // Abklingzeit der Positionskorrektur

    /**
     * Preallocated objects, sorted by t in slots 0..anzahl-1; they are moved between slots but
     * never replaced, so stored states share no references with callers.
     */
    private final NetState[] r = new NetState[N];
    private int anzahl;
    private final Vector3d korr = new Vector3d();       // blendet den Versatz nach einer Extrapolation aus
    private final Vector3d letzt = new Vector3d();
    private final Vector3d tmp = new Vector3d();
    private boolean letztDa;
    private boolean letzteExtra;
    private double letzteZeit = Double.NaN;

    public SnapshotBuffer() {
        for (int i = 0; i < N; i++) {
            r[i] = new NetState();
        }
    }

    public int anzahl() {
        return anzahl;
    }

    public NetState neuester() {
        return anzahl == 0 ? null : r[anzahl - 1];
    }

    public void leeren() {
        anzahl = 0;
        letztDa = false;
        korr.zero();
        letzteZeit = Double.NaN;
    }

    public void push(NetState s) {
        if (anzahl > 0) {
            // Same timestamp as the newest is treated as a duplicate and dropped.
            if (s.t == r[anzahl - 1].t) {
                return;
            }
            if (s.t < r[anzahl - 1].t) {
                // A full buffer would evict a state this old at once, so it is dropped instead.
                if (s.t <= r[0].t && anzahl == N) {
                    return;
                }
                for (int i = 0; i < anzahl; i++) {
                    if (r[i].t == s.t) {
                        return;
                    }
                }
                if (anzahl == N) {
                    rotiere();
                }
                int pos = anzahl;
                // Walks back to the insertion point; e.g. times 10, 20, 30 with s.t = 15 give pos
                // = 1.
                while (pos > 0 && r[pos - 1].t > s.t) {
                    pos--;
                }
                // Takes the spare object past the end, shifts the tail up by one and places it at
                // pos, so all N objects stay in the array.
                var frei = r[anzahl];
                for (int i = anzahl; i > pos; i--) {
                    r[i] = r[i - 1];
                }
                r[pos] = frei;
                frei.set(s);
                anzahl++;
                return;
            }
        }
        if (anzahl == N) {
            rotiere();
        }
        r[anzahl++].set(s);
    }

    /**
     * Drops the oldest by shifting left and reusing its object as the last slot, which the caller
     * then overwrites.
     */
    private void rotiere() {
        var erste = r[0];
        for (int i = 1; i < N; i++) {
            r[i - 1] = r[i];
        }
        r[N - 1] = erste;
        anzahl--;
    }

    /**
     * Replaces the whole history with one state and clears correction and frame timing.
     */
    public void festlegen(NetState s) {
        anzahl = 0;
        r[anzahl++].set(s);
        letztDa = false;
        korr.zero();
        letzteZeit = Double.NaN;
    }

    /** Tastet zur Darstellungszeit tr. Einmal pro Bild. */
    public boolean probe(double tr, de.draneren.cryocore.client.sync.NetState out) {
        if (anzahl == 0) {
            return false;
        }
        // Frame step for the correction decay, clamped to 0–200 ms; it is 0 on the first call
        // after a reset.
        double dtMs = Double.isNaN(letzteZeit) ? 0 : Math.max(0, Math.min(200, tr - letzteZeit));
        letzteZeit = tr;
        var first = r[0];
        var last = r[anzahl - 1];
        boolean extra = false;

        if (tr <= first.t) {
            out.set(first);
        } else if (tr >= last.t) {
            double ueber = tr - last.t;
            double dt = Math.min(EXTRA_MS, ueber) / 1000.0;
            out.set(last);
            if (!last.schlaf() && dt > 0) {
                out.p.fma(dt, last.v);
                double wl = last.w.length();
                if (wl > 1e-6) {
                    // Rotates by |w|·dt about the axis w/|w| and applies that rotation before the
                    // last orientation.
                    var dq = new Quaterniond().rotationAxis(wl * dt, last.w.x / wl, last.w.y / wl, last.w.z / wl);
                    out.q.set(dq.mul(last.q)).normalize();
                }
                // Overshoots of 2 ms or less are not flagged, so they never start a correction
                // when interpolation resumes.
                extra = ueber > 2.0;
            }
        } else {
            int i = 0;
            // Finds a = r[i], b = r[i+1] around tr; i stops at anzahl-2, so b always exists.
            while (i < anzahl - 2 && r[i + 1].t <= tr) {
                i++;
            }
            var a = r[i];
            var b = r[i + 1];
            double dtS = (b.t - a.t) / 1000.0;
            // Normalised position in the interval, e.g. a.t = 100, b.t = 150, tr = 120 give s =
            // 0.4.
            double s = (tr - a.t) / (b.t - a.t);
            if (dtS <= 0) {
                out.set(b);
            } else if (a.schlaf() && b.schlaf()) {
                out.set(a);
            } else {
                // Cubic Hermite basis; velocities are scaled by the interval length dtS so the
                // tangents match the unit parameter s.
                double s2 = s * s;
                double s3 = s2 * s;
                double h00 = 2 * s3 - 3 * s2 + 1;
                double h10 = s3 - 2 * s2 + s;
                double h01 = -2 * s3 + 3 * s2;
                double h11 = s3 - s2;
                out.p.set(0, 0, 0)
                        .fma(h00, a.p).fma(h10 * dtS, a.v)
                        .fma(h01, b.p).fma(h11 * dtS, b.v);
                // Basis derivatives divided by dtS yield velocity in m/s that is consistent with
                // the position curve.
                double d00 = 6 * s2 - 6 * s;
                double d10 = 3 * s2 - 4 * s + 1;
                double d01 = -6 * s2 + 6 * s;
                double d11 = 3 * s2 - 2 * s;
                out.v.set(0, 0, 0)
                        .fma(d00 / dtS, a.p).fma(d10, a.v)
                        .fma(d01 / dtS, b.p).fma(d11, b.v);
                a.q.slerp(b.q, s, out.q).normalize();
                a.w.lerp(b.w, s, out.w);
                // Flags come from the nearer snapshot.
                out.flags = s < 0.5 ? a.flags : b.flags;
            }
        }
        out.t = (long) tr;

        if (letztDa) {
            // On the first interpolated frame after extrapolation, the offset from the last shown
            // position is kept as a correction unless it reaches 8 m.
            if (letzteExtra && !extra) {
                tmp.set(letzt).sub(out.p);
                if (tmp.lengthSquared() < TELEPORT * TELEPORT) {
                    korr.set(tmp);
                }
            }
            // A jump over 8 m outside extrapolation counts as a teleport and drops any correction.
            if (letzt.distanceSquared(out.p) > TELEPORT * TELEPORT && !extra) {
                korr.zero();
            }
        }
        if (korr.lengthSquared() > 1e-10) {
            out.p.add(korr);
            // Decays by e^(−dt/90 ms); e.g. a 16 ms frame keeps about 84 %.
            korr.mul(Math.exp(-dtMs / KORR_TAU_MS));
        } else {
            // Tiny residues are zeroed so the decay ends.
            korr.zero();
        }
        letzt.set(out.p);
        letztDa = true;
        letzteExtra = extra;
        return true;
    }
}
