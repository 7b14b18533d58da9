package de.draneren.cryocore.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.math.Transformation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Cryo-Part-Animate: lokales Drehen/Schweben einzelner Modellteile direkt
 * beim Client.
 *
 * Ein Teil markiert sich ueber seinen Namen mit Sonderpraefix und JSON:
 *
 * <pre>cryo~{"r":[0,1,0,90],"b":[0,1,0,0.06,40]}</pre>
 *
 * Form: {@code {"r":[ax,ay,az,deg/s,startdeg], "b":[ax,ay,az,amplitude,periode,phase], "p":[x,y,z]}}
 *  - r: um die Achse drehen (Winkel aus der Spielzeit, nicht kumulativ)
 *  - b: entlang der Achse sinusfoermig schweben (Periode in Ticks)
 *  - p: Dreh-Pivot relativ zur Modellmitte
 */
public final class PartAnim {

    public static final String PREFIX = "cryo~";
    private static final Map<String, PartAnim> CACHE = new HashMap<>();
    private static final PartAnim NONE = new PartAnim(null, null, null);

    private final float[] rot;   // ax,ay,az, degPerSec, startDeg
    private final float[] bob;   // ax,ay,az, amount, period, phase
    private final Vector3f pivot;          // relativ zur Modellmitte

    private PartAnim(float[] rot, float[] bob, Vector3f pivot) {
        this.rot = rot;
        this.bob = bob;
        this.pivot = pivot;
    }

    /** Liest die Animation aus einem Namen mit Cryo-Praefix (oder null); Ergebnisse werden gecacht. */
    public static PartAnim of(Component name) {
        if (name == null) return null;
        String s = name.getString();
        if (!s.startsWith(PREFIX)) return null;
        PartAnim a = CACHE.get(s);
        if (a == null) {
            // Clearing the whole cache past 512 entries keeps memory bounded at the cost of
            // reparsing.
            if (CACHE.size() > 512) CACHE.clear();
            a = parse(s.substring(PREFIX.length()));
            // Invalid names are cached as NONE so they are not parsed again each frame.
            CACHE.put(s, a);
        }
        return a == NONE ? null : a;
    }

    private static PartAnim parse(String json) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            float[] r = o.has("r") ? arr(o.getAsJsonArray("r"), 5, true) : null;
            float[] b = o.has("b") ? arr(o.getAsJsonArray("b"), 6, true) : null;
            float[] p = o.has("p") ? arr(o.getAsJsonArray("p"), 3, false) : null;
            // Only a pivot with no rotation or bob has no effect, so it is treated as no
            // animation.
            if (r == null && b == null) return NONE;
            return new PartAnim(r, b, p == null
                    ? new Vector3f()
                    : new Vector3f(p[0], p[1], p[2]));
        } catch (RuntimeException e) {
            // Any malformed JSON or wrong type means no animation instead of an error while
            // rendering.
            return NONE;
        }
    }

    /** Bis zu n Floats (fehlende = 0); auf Wunsch wird die Achse (Werte 0..2) normiert. */
    private static float[] arr(JsonArray a, int n, boolean normAxis) {
        float[] v = new float[n];
        // Extra array entries are ignored; missing ones stay 0.
        for (int i = 0; i < n && i < a.size(); i++) v[i] = a.get(i).getAsFloat();
        if (normAxis) {
            float l = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
            // Returning null on a zero axis leaves out only that part (r or b); the other part is
            // still used.
            if (l < 1.0E-6F) return null;       // Nullachse = kaputt
            v[0] /= l; v[1] /= l; v[2] /= l;
        }
        return v;
    }

    private static double now() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 0;
        // Spielzeit in Ticks, mit der Teiltick-Zeit fließend; Modulo hält die Zahl klein.
        return mc.level.getGameTime() % 7_200_000L + mc.getDeltaTracker()
                .getGameTimeDeltaPartialTick(false);
    }

    /** Wendet Drehung/Schwebung auf eine fertige Display-Transformation an. */
    public Transformation apply(Transformation t, boolean block) {
        double t0 = now();
        Vector3f tr = new Vector3f(t.translation());
        Quaternionf l0 = new Quaternionf(t.leftRotation());
        Quaternionf l = new Quaternionf(l0);
        Vector3f s = new Vector3f(t.scale());
        if (rot != null) {
            // Angle comes from absolute game time, so every client shows the same phase; e.g. 90
            // deg/s at 40 ticks gives 180.
            double deg = (rot[4] + rot[3] * t0 / 20.0) % 360.0;
            Quaternionf r = new Quaternionf().rotateAxis(
                    (float) Math.toRadians(deg), rot[0], rot[1], rot[2]);
            // Drehung um den Pivot (bei Block-Displays um die Blockmitte plus Pivot):
            // Versatz so ausgleichen, dass der Pivot an seinem Platz bleibt.
            Vector3f c = block ? new Vector3f(s).mul(0.5F) : new Vector3f();
            c.add(pivot);
            // Offset c - r(c), turned into display space by the original left rotation, keeps the
            // pivot fixed while rotating.
            Vector3f d = new Vector3f(c).sub(new Vector3f(c).rotate(r)).rotate(l0);
            tr.add(d);
            l.mul(r);
        }
        // A period of 0 or less would divide by zero, so bob is skipped then.
        if (bob != null && bob[4] > 0) {
            // The phase is in whole periods: 0.25 starts a quarter cycle ahead.
            float off = (float) (bob[3] * Math.sin(2 * Math.PI * (t0 / bob[4] + bob[5])));
            tr.add(new Vector3f(bob[0], bob[1], bob[2]).mul(off).rotate(l0));
        }
        return new Transformation(tr, l, s, t.rightRotation());
    }
}
