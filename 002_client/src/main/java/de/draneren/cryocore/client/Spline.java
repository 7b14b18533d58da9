/*
 * Turns control points into a densely sampled 3D polyline whose cumulative arc lengths let callers
 * look up positions by fraction of total length. bauen samples each curve segment PRO_SEGMENT+1
 * times, rejects non-finite results and passes the samples to the constructor, which accumulates
 * the distances into cum. at then binary-searches cum and interpolates linearly between
 * neighbouring samples. Nothing changes the arrays after construction.
 */
package de.draneren.cryocore.client;

import java.util.ArrayList;
import java.util.List;

/** Pfad/Spline: zentripetale Catmull-Rom-, kubische Bezier- oder lineare Spur durch die
    Stützpunkte, zur Bogenlänge parametrisiert (Tempo konstant entlang des Pfads). Die Spur
    wird zu dicht abgetasteten 3D-Punkten aufgelöst; at(u) interpoliert zwischen den Samples. */
public final class Spline {

    private static final int PRO_SEGMENT = 24; // Abtastfeinheit
    private static final int MAX_PUNKTE = 256;

    private final double[] px;
    private final double[] py;
    private final double[] pz;
    private final double[] cum; // Bogenlänge bis Sample i
    public final double laenge; // Gesamtbogenlänge in Blöcken

    /**
     * cum[0] is 0 and cum never decreases, which the binary search in at relies on; laenge ends
     * equal to the last cum entry.
     */
    private Spline(List<double[]> dicht) {
        int n = dicht.size();
        px = new double[n];
        py = new double[n];
        pz = new double[n];
        cum = new double[n];
        double s = 0;
        for (int i = 0; i < n; i++) {
            double[] p = dicht.get(i);
            px[i] = p[0];
            py[i] = p[1];
            pz[i] = p[2];
            if (i > 0) {
                s += Math.sqrt(sq(px[i] - px[i - 1]) + sq(py[i] - py[i - 1]) + sq(pz[i] - pz[i - 1]));
            }
            cum[i] = s;
        }
        laenge = s;
    }

    private static double sq(double v) {
        return v * v;
    }

    /** Baut die Spur. pts = [[x,y,z],…] absolut; typ ∈ catmull|bezier|linear; geschlossen = Pfad
        kehrt zum Start zurück. null bei zu wenigen Punkten oder nicht endlicher Zahl. */
    public static Spline bauen(double[][] pts, String typ, boolean geschlossen) {
        if (pts == null || pts.length < 2) return null;
        // Points beyond MAX_PUNKTE are silently dropped.
        int n = Math.min(pts.length, MAX_PUNKTE);
        List<double[]> out = new ArrayList<>();
        String t = typ == null ? "catmull" : typ;
        if (t.equals("bezier")) {
            if (n < 4) return null; // kubische Abschnitte brauchen 4 Punkte
            // Cubic segments share endpoints, so points 0..3 and 3..6 form two segments for n=7;
            // trailing points that cannot complete a group of three are ignored, e.g. point 7 when
            // n=8.
            for (int i = 0; i + 3 < n; i += 3) {
                // After the first segment, k starts at 1 so a shared endpoint is not sampled twice
                // as a zero-length interval; two segments yield 25+24=49 samples.
                for (int k = i == 0 ? 0 : 1; k <= PRO_SEGMENT; k++) {
                    out.add(bez(pts[i], pts[i + 1], pts[i + 2], pts[i + 3], (double) k / PRO_SEGMENT));
                }
            }
        } else if (t.equals("linear")) {
            for (int i = 0; i < n; i++) out.add(pts[i].clone());
            if (geschlossen) out.add(pts[0].clone());
        } else { // Catmull-Rom, zentripetal (α 0.5) — vermeidet Schleifen an ungleichen Abständen
            // A closed path adds the segment from the last point back to the first with indices
            // wrapped mod n; an open path clamps p0 and p3 at the ends, repeating the end point.
            int segs = geschlossen ? n : n - 1;
            for (int i = 0; i < segs; i++) {
                double[] p0 = pts[geschlossen ? (i - 1 + n) % n : Math.max(0, i - 1)];
                double[] p1 = pts[i % n];
                double[] p2 = pts[(i + 1) % n];
                double[] p3 = pts[geschlossen ? (i + 2) % n : Math.min(n - 1, i + 2)];
                for (int k = i == 0 ? 0 : 1; k <= PRO_SEGMENT; k++) {
                    out.add(catmull(p0, p1, p2, p3, (double) k / PRO_SEGMENT));
                }
            }
        }
        // Checked after sampling because NaN or infinite input coordinates propagate into the
        // sampled points.
        for (double[] p : out) {
            if (!Double.isFinite(p[0]) || !Double.isFinite(p[1]) || !Double.isFinite(p[2])) return null;
        }
        if (out.size() < 2) return null;
        return new Spline(out);
    }

    private static double[] bez(double[] a, double[] b, double[] c, double[] d, double u) {
        double v = 1 - u;
        double w0 = v * v * v, w1 = 3 * v * v * u, w2 = 3 * v * u * u, w3 = u * u * u;
        return new double[]{w0 * a[0] + w1 * b[0] + w2 * c[0] + w3 * d[0],
            w0 * a[1] + w1 * b[1] + w2 * c[1] + w3 * d[1],
            w0 * a[2] + w1 * b[2] + w2 * c[2] + w3 * d[2]};
    }

    /** Zentripetales Catmull-Rom zwischen p1→p2 (Barry-Goldman). */
    private static double[] catmull(double[] p0, double[] p1, double[] p2, double[] p3, double u) {
        double t0 = 0;
        // Knot spacing is the square root of the distance; s runs from t1 to t2, so u=0 yields p1
        // and u=1 yields p2.
        double t1 = t0 + knoten(p0, p1), t2 = t1 + knoten(p1, p2), t3 = t2 + knoten(p2, p3);
        double s = t1 + (t2 - t1) * u;
        double[] r = new double[3];
        for (int i = 0; i < 3; i++) {
            double a1 = (t1 - s) / (t1 - t0) * p0[i] + (s - t0) / (t1 - t0) * p1[i];
            double a2 = (t2 - s) / (t2 - t1) * p1[i] + (s - t1) / (t2 - t1) * p2[i];
            double a3 = (t3 - s) / (t3 - t2) * p2[i] + (s - t2) / (t3 - t2) * p3[i];
            double b1 = (t2 - s) / (t2 - t0) * a1 + (s - t0) / (t2 - t0) * a2;
            double b2 = (t3 - s) / (t3 - t1) * a2 + (s - t1) / (t3 - t1) * a3;
            r[i] = (t2 - s) / (t2 - t1) * b1 + (s - t1) / (t2 - t1) * b2;
        }
        return r;
    }

    private static double knoten(double[] a, double[] b) {
        double d = Math.sqrt(sq(b[0] - a[0]) + sq(b[1] - a[1]) + sq(b[2] - a[2]));
        // The floor of 1e-4 keeps divisors such as t1-t0 nonzero when neighbours coincide, as with
        // the clamped p0 == p1 at an open start.
        return Math.max(Math.sqrt(d), 1e-4); // zentripetal; >0 für doppelte Punkte
    }

    /** Position + Einheitstangente am Bogenlängen-Anteil u∈[0,1], geschrieben nach out
        (x,y,z,tx,ty,tz). u außerhalb wird geklemmt. */
    public void at(double u, double[] out) {
        u = u < 0 ? 0 : Math.min(u, 1);
        double s = u * laenge;
        // Sample-Intervall per binärer Suche
        int lo = 0;
        int hi = cum.length - 1;
        // Keeps cum[lo] <= s <= cum[hi] until hi = lo+1; with cum=[0,1,3] and s=2, mid=1 moves lo
        // to 1, leaving lo=1, hi=2 and f=0.5.
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (cum[mid] <= s) lo = mid;
            else hi = mid;
        }
        double seg = cum[hi] - cum[lo];
        // A zero-length interval uses f=0 instead of dividing by zero.
        double f = seg > 1e-9 ? (s - cum[lo]) / seg : 0;
        out[0] = px[lo] + (px[hi] - px[lo]) * f;
        out[1] = py[lo] + (py[hi] - py[lo]) * f;
        out[2] = pz[lo] + (pz[hi] - pz[lo]) * f;
        double dx = px[hi] - px[lo], dy = py[hi] - py[lo], dz = pz[hi] - pz[lo];
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (l > 1e-9) {
            out[3] = dx / l;
            out[4] = dy / l;
            out[5] = dz / l;
        } else {
            // With no usable direction, the tangent falls back to (0,0,1).
            out[3] = 0;
            out[4] = 0;
            out[5] = 1;
        }
    }
}
