/*
 * Answers spatial queries against the Rigid boxes and the client level and returns the results as
 * JSON strings. strahl normalises the direction, tests each matching box through Rigid.strahl,
 * then tests the world either by sampling points or by a block raycast, and keeps whichever hit is
 * nearest. kugel and quader collect matching boxes and describe each one with koerper. All three
 * apply the same group prefix filter from gruppeOk.
 */
package de.draneren.cryocore.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Räumliche Abfragen fürs Skript: Strahl-Raycast (Körper + Welt in einem),
 * Kugel- und Quader-Abfrage über die Körper. Ergebnisse als JSON.
 */
final class PhysQuery {

    private PhysQuery() {}

    /** JSON eines Treffers; gruppe/idx/mat nur bei Körpern, sonst weggelassen. */
    private static JsonObject treffer(String art, double t, double x, double y, double z,
                                      Vector3d n, Rigid.Box b) {
        // Distance is rounded to three decimals and the normal to two, while the hit position is
        // left unrounded; group, index and material are added only for body hits.
        JsonObject o = new JsonObject();
        o.addProperty("art", art);
        o.addProperty("abstand", Math.round(t * 1000.0) / 1000.0);
        o.addProperty("x", x); o.addProperty("y", y); o.addProperty("z", z);
        o.addProperty("nx", Math.round(n.x * 100.0) / 100.0);
        o.addProperty("ny", Math.round(n.y * 100.0) / 100.0);
        o.addProperty("nz", Math.round(n.z * 100.0) / 100.0);
        if (b != null) {
            o.addProperty("g", b.gruppe == null ? "" : b.gruppe);
            o.addProperty("i", b.idx);
            o.addProperty("m", b.mat == null ? "" : b.mat.name());
        }
        return o;
    }

    /**
     * A null or empty filter matches every box; otherwise the box group must start with it, e.g.
     * "kran" matches "kran/arm" but not a box without a group.
     */
    private static boolean gruppeOk(Rigid.Box b, String gruppe) {
        return gruppe == null || gruppe.isEmpty()
                || (b.gruppe != null && b.gruppe.startsWith(gruppe));
    }

    /**
     * Strahl bis max (höchstens 256): nächster Treffer gegen Körper und/oder
     * Welt-Blöcke als JSON, sonst null. Mit radius > 0 wird die Welt
     * schrittweise abgetastet, sonst per Block-Raycast geprüft.
     */
    static String strahl(double ox, double oy, double oz, double dx, double dy, double dz, double max,
                         double radius, boolean welt, boolean koerper, String gruppe) {
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A near-zero direction, or a max that is not positive (NaN included), returns null at
        // once.
        if (l < 1e-9 || !(max > 0)) return null;
        dx /= l; dy /= l; dz /= l;
        // The range is clamped to 256, which bounds both the body tests and the number of world
        // samples.
        max = Math.min(max, 256.0);
        double bestT = Double.MAX_VALUE;
        JsonObject best = null;
        // One normal vector is reused as the output of every body test; treffer copies it into the
        // JSON immediately, so later tests cannot overwrite a stored result.
        Vector3d n = new Vector3d();
        if (koerper) {
            for (Rigid.Box b : Rigid.alle()) {
                if (!gruppeOk(b, gruppe)) continue;
                double t = Rigid.strahl(b, ox, oy, oz, dx, dy, dz, max, radius, n);
                // A negative t from Rigid.strahl means no hit on that box.
                if (t >= 0 && t < bestT) {
                    bestT = t;
                    best = treffer("koerper", t, ox + dx * t, oy + dy * t, oz + dz * t, n, b);
                }
            }
        }
        ClientLevel lv = Minecraft.getInstance().level;
        if (welt && lv != null) {
            double t = -1;
            // The default world normal points back along the ray; only the block raycast replaces
            // it with the real face normal.
            Vector3d wn = new Vector3d(-dx, -dy, -dz);
            if (!(radius <= 0)) {
                // Abtasten: Mittelpunkt und sechs Punkte im Abstand radius
                double schritt = Math.max(0.2, radius * 0.8);
                for (double s = 0; s <= max; s += schritt) {
                    double x = ox + dx * s, y = oy + dy * s, z = oz + dz * s;
                    if (Phys.fest(lv, x, y, z) || Phys.fest(lv, x + radius, y, z) || Phys.fest(lv, x - radius, y, z)
                            || Phys.fest(lv, x, y + radius, z) || Phys.fest(lv, x, y - radius, z)
                            || Phys.fest(lv, x, y, z + radius) || Phys.fest(lv, x, y, z - radius)) {
                        t = s;
                        break;
                    }
                }
            } else {
                // Without a radius the ray uses block collision shapes and ignores fluids, with
                // the local player as the context entity.
                BlockHitResult h = lv.clip(new ClipContext(new Vec3(ox, oy, oz),
                        new Vec3(ox + dx * max, oy + dy * max, oz + dz * max),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, Minecraft.getInstance().player));
                if (h.getType() == HitResult.Type.BLOCK) {
                    t = h.getLocation().distanceTo(new Vec3(ox, oy, oz));
                    wn.set(h.getDirection().getStepX(), h.getDirection().getStepY(), h.getDirection().getStepZ());
                }
            }
            // The world hit wins only if strictly nearer, so a body at exactly the same distance
            // keeps priority.
            if (t >= 0 && t < bestT) {
                bestT = t;
                best = treffer("welt", t, ox + dx * t, oy + dy * t, oz + dz * t, wn, null);
            }
        }
        return best == null ? null : best.toString();
    }

    /** Alle Körper, deren Box die Kugel berührt, als JSON-Array. */
    static String kugel(double x, double y, double z, double r, String gruppe) {
        JsonArray out = new JsonArray();
        Vector3d d = new Vector3d();
        for (Rigid.Box b : Rigid.alle()) {
            if (!gruppeOk(b, gruppe)) continue;
            // The offset is measured from the box centre, since the box position is its centre.
            d.set(x - b.p.x, y - b.p.y, z - b.p.z);
            // Abstand zur OBB: Welt-Versatz auf die drei lokalen Achsen
            // projizieren, auf die Halbmaße klemmen (Box-SDF).
            Vector3d ax = new Vector3d();
            double q2 = 0;
            double[] h = { b.hx, b.hy, b.hz };
            for (int i = 0; i < 3; i++) {
                // Rotates unit axis i by the box orientation to get that local axis in world
                // space.
                b.q.transform(ax.set(i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0));
                double v = d.dot(ax);
                // Clamps the projection to the half-size and keeps the excess, e.g. half-size 1
                // and projection 3 give an excess of 2; inside the box the excess is 0.
                double k = Math.max(-h[i], Math.min(h[i], v));
                double e = v - k;
                q2 += e * e;
            }
            // q2 is the squared distance from the sphere centre to the box, so a centre inside a
            // box always matches it for any radius of 0 or more.
            if (q2 <= r * r) out.add(koerper(b));
        }
        return out.toString();
    }

    static String quader(double x1, double y1, double z1, double x2, double y2, double z2,
                         String gruppe) {
        JsonArray out = new JsonArray();
        for (Rigid.Box b : Rigid.alle()) {
            // The box test itself is done by Rigid.schneidet with the two corner points as given.
            if (gruppeOk(b, gruppe) && Rigid.schneidet(b, x1, y1, z1, x2, y2, z2)) {
                out.add(koerper(b));
            }
        }
        return out.toString();
    }

    /**
     * Shared description of a body: group, index, material, centre rounded to two decimals, and
     * whether it sleeps.
     */
    static JsonObject koerper(Rigid.Box b) {
        JsonObject o = new JsonObject();
        o.addProperty("g", b.gruppe == null ? "" : b.gruppe);
        o.addProperty("i", b.idx);
        o.addProperty("m", b.mat == null ? "" : b.mat.name());
        o.addProperty("x", Math.round(b.p.x * 100.0) / 100.0);
        o.addProperty("y", Math.round(b.p.y * 100.0) / 100.0);
        o.addProperty("z", Math.round(b.p.z * 100.0) / 100.0);
        o.addProperty("schlaeft", b.sleep);
        return o;
    }
}
