/*
 * Calls Spline.bauen with points, a kind name and a closed flag, then samples it with at to check
 * arc-length spacing, clamping, the kinds and which inputs are refused. Separately, it resolves
 * Ease names to functions and checks their values and ends.
 */
package de.draneren.cryocore.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.DoubleUnaryOperator;

import org.junit.jupiter.api.Test;

/** Rules of Spline (arc length, kinds, clamping, refusals) and Ease (modes, names, ends). */
class SplineEaseTest {
    static double[] at(Spline s, double u) {
        // at writes 6 values. The first three are the position; on a line along +x the test
        // expects 1, 0, 0 as the last three.
        double[] o = new double[6];
        s.at(u, o);
        return o;
    }

    @Test
    void splineNachBogenlaenge() {
        // uneven points on a line: u is the share of the length, not of the points
        Spline s = Spline.bauen(new double[][] {{0, 0, 0}, {1, 0, 0}, {10, 0, 0}}, "catmull", false);
        assertEquals(10, s.laenge, 1e-6);
        // u = 0.5 lands at x 5, half of the length of 10, and not on the middle point at x 1.
        assertArrayEquals(new double[] {5, 0, 0, 1, 0, 0}, at(s, 0.5), 1e-6);
        // u outside 0..1 is clamped to the ends.
        assertEquals(0, at(s, -1)[0], 1e-9);
        assertEquals(10, at(s, 2)[0], 1e-9);
        double[][] eck = {{0, 0, 0}, {4, 0, 0}, {4, 0, 4}};
        double best = 9; // catmull runs through its middle point
        for (int i = 0; i <= 1000; i++) {
            // No kind is given here; 1001 samples must pass within 0.02 of the corner (4,0,0).
            double[] o = at(Spline.bauen(eck, null, false), i / 1000.0);
            best = Math.min(best, Math.hypot(o[0] - 4, o[2]));
        }
        assertTrue(best < 0.02, "" + best);
        Spline l = Spline.bauen(eck, "linear", true); // closed: back to the start
        // The closed path adds the return edge: 4 + 4 + √32.
        assertEquals(8 + Math.sqrt(32), l.laenge, 1e-9);
        assertEquals(0, Math.abs(at(l, 1)[0]) + Math.abs(at(l, 1)[2]), 1e-9);
        // For a cubic Bézier at t = 0.5 the weights are 1,3,3,1 over 8. So x = (0 + 0 + 12 + 4)/8
        // = 2 and y = (0 + 12 + 12 + 0)/8 = 3.
        double[] b = at(Spline.bauen(new double[][] {{0, 0, 0}, {0, 4, 0}, {4, 4, 0}, {4, 0, 0}}, "bezier", false), 0.5);
        assertArrayEquals(new double[] {2, 3, 0}, new double[] {b[0], b[1], b[2]}, 1e-9);
        // Bezier refuses 3 points, and any kind refuses a single point or a NaN.
        assertNull(Spline.bauen(eck, "bezier", false));
        assertNull(Spline.bauen(new double[][] {{0, 0, 0}}, "linear", false));
        assertNull(Spline.bauen(new double[][] {{0, 0, 0}, {Double.NaN, 0, 0}}, "linear", false));
    }

    @Test
    void easingModiUndEnden() {
        // Null, empty, unknown names and a bare "in" all give the identity.
        for (String n : new String[] {null, "", "linear", "quatsch", "in"}) assertEquals(0.3, Ease.get(n).applyAsDouble(0.3), 1e-12);
        // Names match in camel case, with a dash or with an underscore. inQuad(0.5) = 0.25,
        // outQuad(0.5) = 1 - 0.25 = 0.75, and inOutQuad(0.75) = 1 - 2·0.25² = 0.875.
        assertEquals(0.25, Ease.get("inQuad").applyAsDouble(0.5), 1e-12);
        assertEquals(0.75, Ease.get("out-quad").applyAsDouble(0.5), 1e-12);
        assertEquals(0.875, Ease.get("in_out_quad").applyAsDouble(0.75), 1e-12);
        assertEquals(0.0625, Ease.get("kubisch").applyAsDouble(0.25), 1e-12);
        assertTrue(Ease.get("inback").applyAsDouble(0.5) < 0); // back swings out first
        for (String k : "sine quad cubic quart expo back elastic bounce".split(" "))
            for (String m : new String[] {"in", "out", ""}) {
                DoubleUnaryOperator f = Ease.get(m + k);
                // The inputs -1 and 2 check clamping, so every curve gives exactly 0 below its
                // range and 1 above it.
                double[] ist = {f.applyAsDouble(-1), f.applyAsDouble(0), f.applyAsDouble(1), f.applyAsDouble(2)};
                assertArrayEquals(new double[] {0, 0, 1, 1}, ist, 1e-9, m + k);
            }
    }
}
