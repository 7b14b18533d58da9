package de.draneren.cryocore.client;

import de.draneren.cryocore.client.sync.NetState;
import de.draneren.cryocore.client.sync.SnapshotBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/** Rigid bodies, SAT collision along face axes / edge axes, sequential
 *  impulse solver with warm starting, mass, restitution. Each body is rendered
 *  as a rotated block. */
final class Rigid {
    private Rigid() {}

    static int count() { return BOXES.size(); }

    /**
     * Returns the live backing list, not a copy, so anything done to it changes the simulated set
     * directly; all() returns the same list.
     */
    static List<Box> alle() { return BOXES; }

    /** Whether the box overlaps the axis-aligned box spanned by the two given corners. */
    static boolean schneidet(Box b, double x1, double y1, double z1,
                             double x2, double y2, double z2) {
        // Loads the body into the shared OA scratch box and the query box into OB. Taking min and
        // max lets the corners come in any order, e.g. (2,0,0) and (0,1,1) give x from 0 to 2.
        OA.set(b);
        OB.setAabb(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                   Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));
        return sat(OA, OB);
    }

    /** Ray (or sphere of radius gross swept along the ray) against the oriented box
     *  using the slab method. Writes the normal of the entered face to out.
     *
     *  @return entry distance, or -1 on a miss */
    static double strahl(Box b, double ox, double oy, double oz,
                         double dx, double dy, double dz, double max,
                         double gross, Vector3d out) {
        // Only the axes of OA are used here; the ray origin is taken relative to the body center
        // directly.
        OA.set(b);
        // t0 starts at 0, so hits behind the origin are ignored, and t1 caps the hit at distance
        // max.
        double t0 = 0, t1 = max;
        // achse stays -1 when no slab raised the entry time, i.e. the origin starts inside; vorz
        // is the sign of the entered face's normal along that axis.
        int achse = -1, vorz = 1;
        double rx = ox - b.p.x, ry = oy - b.p.y, rz = oz - b.p.z;
        for (int i = 0; i < 3; i++) {
            Vector3d u = OA.u[i];
            // o is the origin's offset along box axis i, d the ray direction's component along it.
            double o = rx * u.x + ry * u.y + rz * u.z;
            double d = dx * u.x + dy * u.y + dz * u.z;
            // Growing every half extent by gross tests a sphere swept along the ray as a ray
            // against an enlarged box; the enlarged box keeps sharp corners.
            double h = OA.h[i] + gross;
            // A ray parallel to this slab never crosses its planes, so it misses unless the origin
            // already lies between them.
            if (Math.abs(d) < 1e-9) { if (o < -h || o > h) return -1; continue; }
            double tEin = (-h - o) / d, tAus = (h - o) / d;
            int s = -1;
            // When d < 0 the ray enters through the positive face, so entry and exit swap and the
            // normal sign becomes +1. Example: h = 1, o = -5, d = +1 gives tEin 4, tAus 6 and
            // normal -u.
            if (tEin > tAus) { double x = tEin; tEin = tAus; tAus = x; s = 1; }
            // The latest entry over all three slabs is the real entry point, so the axis of that
            // slab gives the face hit.
            if (tEin > t0) { t0 = tEin; achse = i; vorz = s; }
            if (tAus < t1) t1 = tAus;
            // An empty interval means the slabs never overlap along the ray: a miss.
            if (t0 > t1) return -1;
        }
        // With no entry face (origin inside), the normal falls back to straight up and the
        // distance returned is 0.
        if (achse >= 0) out.set(OA.u[achse]).mul(vorz); else out.set(0, 1, 0);
        return t0;
    }

    static List<Box> all() { return BOXES; }

    /**
     * Every live body; removal goes through Box.remove and creation through neuMasse or neu, and
     * both bump boxVer.
     */
    private static final List<Box> BOXES = new ArrayList<>();
    private static final List<Joint> JOINTS = new ArrayList<>();
    /**
     * Gravity acceleration, also used to convert joint break forces into multiples of weight.
     */
    private static final double G = 9.81;
    /**
     * Pre-incremented, so the first body gets id 1; id 0 stands for the world in warm-start keys.
     */
    private static int idZaehler;
    /**
     * Level of the latest simulate call, read by contact preparation to spawn impact effects.
     */
    private static ClientLevel lvRef;

    /** Oriented box. Visually one rotated block. */
    static final class Box extends Phys.Obj {
        final PhysRender.Part e;
        /** render anchor, half extents, inverse mass */
        final double ax, ay, az, hx, hy, hz, invM;
        /** inverse moments of inertia in body space */
        double ix, iy, iz;
        /** collides as a sphere of radius hx instead of via SAT */
        boolean kugel;
        /** submerged fraction cached per sim tick, rolling resistance of the ground below */
        double wasserF; int wasserTick = -1; double rollw;
        /** capsule along the local x axis with radius hy */
        boolean kapsel;
        /**
         * Center position in world space, advanced by integrate.
         */
        final Vector3d p = new Vector3d();
        /**
         * Linear velocity, capped at 40 per second by begrenze.
         */
        final Vector3d v = new Vector3d();
        /**
         * Angular velocity in world space (invI rotates it into the body frame), capped at 30 by
         * begrenze.
         */
        final Vector3d w = new Vector3d();
        final Quaterniond q = new Quaterniond();
        /**
         * Counts down once per update while positive; reaching 0 hands the body to
         * PhysEvents.entferneSpaeter. 0 means no countdown.
         */
        int ttl;
        /**
         * Pair contacts combine these as the lower restitution and the geometric mean of the
         * frictions.
         */
        double restitution, friction;
        /**
         * Radius of the bounding sphere, the half diagonal: half extents 0.4, 0.5, 0.4 give about
         * 0.755. Used for culling and the sweep order.
         */
        final double reach;
        /** pending positional correction for stable stacks */
        final Vector3d corr = new Vector3d();
        /**
         * Unique per body and combined into the warm-start key of each contact.
         */
        final int id = ++idZaehler;
        /**
         * contact is cleared by integrate and set by any collision in the same substep; sleep
         * skips integration and world collision; fest excludes the body from impulses; dauer keeps
         * calm at 0 so the body never sleeps.
         */
        boolean contact, sleep, fest, dauer;
        /** material (density, impact effects) */
        Mat.M mat;
        int letzterAufprall = -100;
        /** collision layer and mask */
        int ebene = 1, maske = -1;
        /** set when the body fell asleep, cleared when it wakes again */
        boolean ruhig;
        /** kinematic target; null = free body */
        Vector3d kinZiel; double kinYaw = Double.NaN;
        /** union-find parent for sleep islands */
        Box inselVater;

        /** decorative child part rendered with the body */
        record Vis(PhysRender.Part e, double cx, double cy, double cz, double hx, double hy, double hz) {}
        /**
         * Child parts rendered at offsets given in the body frame, see render.
         */
        final List<Vis> vis = new ArrayList<>();
        /** attached {@link Vehicle}, if any */
        Vehicle fahrzeug;

        /**
         * When false, render places only the child parts.
         */
        boolean hauptSichtbar = true;
        String gruppe;
        int idx = -1;

        boolean remote, festUrspr, gesendetSchlaf, hatZiel, zielSchlaf;
        /**
         * Bodies that started fixed or are currently kinematic are never switched to network
         * control.
         */
        boolean ohneSync() { return festUrspr || kinZiel != null; }
        /**
         * ziel holds the latest network pose; evx..evz is the velocity estimated between targets
         * and zielT the nanoTime of the last one.
         */
        final double[] ziel = new double[7]; // x,y,z,qx,qy,qz,qw
        double evx, evy, evz; long zielT;
        double[] letzteLage;
        /** Switches between network-driven (frozen) and locally simulated. */
        void setRemote(boolean on) {
            // Kinematic or originally fixed bodies keep their local mode.
            if (ohneSync()) return;
            // Going remote freezes the body as fixed and asleep; calm 31 keeps update rendering it
            // while asleep, and the old target is discarded.
            if (on && !remote) { remote = true; fest = true; sleep = true;
                calm = 31; v.set(0); w.set(0); hatZiel = false;
            }
            else if (!on && remote) { remote = false; fest = false; sleep = zielSchlaf; calm = sleep ? 31 : 0;
                v.set(sleep ? 0 : evx, sleep ? 0 : evy, sleep ? 0 : evz); w.set(0); hatZiel = false;
            }
        }
        /** Stores a network target and estimates the velocity from the previous one. */
        void zielSetzen(double x, double y, double z, double qx, double qy, double qz, double qw, boolean schlaf) {
            long jetzt = System.nanoTime();
            if (hatZiel) {
                // The interval is clamped to 0.05..0.5 s so bursts or stalls do not distort the
                // estimate: two targets 1.0 apart within 0.02 s give 20 per second, not 50.
                double dt = Math.max(0.05, Math.min(0.5, (jetzt - zielT) / 1e9));
                evx = (x - ziel[0]) / dt; evy = (y - ziel[1]) / dt; evz = (z - ziel[2]) / dt;
            } else evx = evy = evz = 0;
            // A sleeping target carries no motion.
            if (schlaf) evx = evy = evz = 0;
            zielT = jetzt; ziel[0] = x; ziel[1] = y; ziel[2] = z; ziel[3] = qx; ziel[4] = qy; ziel[5] = qz; ziel[6] = qw;
            hatZiel = true; zielSchlaf = schlaf;
        }
        /** Moves toward the network target; snaps fully when the target is asleep. */
        void folgeZiel() {
            if (!hatZiel) return;
            // f is the blend per call (halve the gap, or snap when asleep); vor extrapolates 0.05
            // s along the estimated velocity. Example: p.x 0, target 1, evx 2 gives 1.1 as aim and
            // p.x becomes 0.55.
            double f = zielSchlaf ? 1.0 : 0.5;
            double vor = zielSchlaf ? 0 : 0.05;
            p.x += (ziel[0] + evx * vor - p.x) * f;
            p.y += (ziel[1] + evy * vor - p.y) * f;
            p.z += (ziel[2] + evz * vor - p.z) * f;
            // The target quaternion is normalized before blending and the result again after, so
            // small drift in the sent components does not build up.
            q.slerp(new Quaterniond(ziel[3], ziel[4], ziel[5], ziel[6]).normalize(), f).normalize();
            render();
            // After snapping to a sleeping target there is nothing left to follow until a new
            // target arrives.
            if (zielSchlaf) hatZiel = false;
        }

        final SnapshotBuffer snap = new SnapshotBuffer();
        boolean snapSchluessel;
        final NetState snapOut = new NetState();
        /**
         * Consecutive calm ticks; above 30 a body may sleep with its island, above 150 it sleeps
         * alone, and 31 marks a body that fell asleep and must still be rendered.
         */
        int calm;

        /** Applies the pose sampled from the snapshot buffer at render time tr. */
        void folgeSnap(double tr) {
            // When the buffer yields no sample, the current pose stays untouched.
            if (!snap.probe(tr, snapOut)) return;
            // Snapshot positions are offsets from the spawn anchor, so the anchor is added back.
            p.set(ax + snapOut.p.x, ay + snapOut.p.y, az + snapOut.p.z);
            q.set(snapOut.q);
            boolean schlaf = snapOut.schlaf();
            v.set(schlaf ? 0 : snapOut.v.x, schlaf ? 0 : snapOut.v.y, schlaf ? 0 : snapOut.v.z);
            w.set(schlaf ? 0 : snapOut.w.x, schlaf ? 0 : snapOut.w.y, schlaf ? 0 : snapOut.w.z);
            // Copying the velocity into the estimate lets a later setRemote(false) resume with it.
            evx = v.x; evy = v.y; evz = v.z;
            zielSchlaf = schlaf;
            render();
        }

        /** Remembers the pose at the last send. */
        void merkeLage() { letzteLage = new double[]{p.x, p.y, p.z, q.x, q.y, q.z}; }
        /** Whether the pose changed noticeably since the last send. */
        boolean bewegtSeitSendung() {
            // With no stored pose the body counts as moved. Otherwise the summed absolute change
            // must exceed 0.004: moving 0.002 in x and 0.003 in z gives 0.005, which counts.
            double[] L = letzteLage;
            if (L == null) return true;
            return Math.abs(p.x - L[0]) + Math.abs(p.y - L[1]) + Math.abs(p.z - L[2]) > 0.004
                || Math.abs(q.x - L[3]) + Math.abs(q.y - L[4]) + Math.abs(q.z - L[5]) > 0.004;
        }

        Box(ClientLevel lv, String block, double x, double y, double z,
            double hx, double hy, double hz, double rest, double fric) {
            // A mass of -1 makes the other constructor derive the mass from the volume.
            this(lv, block, x, y, z, hx, hy, hz, rest, fric, -1);
        }
        /** A non-positive masse derives the mass from the volume. */
        Box(ClientLevel lv, String block, double x, double y, double z,
            double hx, double hy, double hz, double rest, double fric, double masse) {
            this.hx = hx; this.hy = hy; this.hz = hz;
            // Volume 8*hx*hy*hz times 3, plus 0.2 so tiny bodies keep a finite mass: half extents
            // of 0.4 give 0.512*3 + 0.2 = 1.736.
            double m = masse > 0 ? masse
                : 8.0 * hx * hy * hz * 3.0 + 0.2;
            this.invM = 1.0 / m;
            double dx = 2 * hx, dy = 2 * hy, dz = 2 * hz;
            // Inverse principal moments of a solid cuboid, I = m(b² + c²)/12; for the 0.8 cube of
            // mass 1.736 this is 12/(1.736*1.28) ≈ 5.4.
            this.ix = 12.0 / (m * (dy * dy + dz * dz));
            this.iy = 12.0 / (m * (dx * dx + dz * dz));
            this.iz = 12.0 / (m * (dx * dx + dy * dy));
            this.restitution = rest;
            this.friction = fric;
            this.p.set(x, y, z);
            // The spawn point stays as the anchor that render and snapshot offsets are measured
            // from.
            this.ax = x; this.ay = y; this.az = z; this.cost = 1;
            this.reach = Math.sqrt(hx * hx + hy * hy + hz * hz);
            e = Phys.tile(lv, x, y, z, block);
        }

        /**
         * Rotates t into the body frame, scales by the diagonal inverse inertia and rotates back,
         * which applies R·I⁻¹·Rᵀ in world space; it allocates fresh objects on each call.
         */
        Vector3d invI(Vector3d t, Vector3d out) {
            // inverse inertia applied in body space
            Quaterniond inv = new Quaterniond(q).conjugate();
            Vector3d l = inv.transform(new Vector3d(t));
            l.set(l.x * ix, l.y * iy, l.z * iz);
            return q.transform(l, out);
        }

        /** world position of corner i; bit0 = x, bit1 = y, bit2 = z sign */
        Vector3d corner(int i) {
            // Example: i = 5 sets bits 0 and 2, giving (+hx, -hy, +hz) before rotation.
            Vector3d l = new Vector3d(((i & 1) == 0 ? -hx : hx),
                                      ((i & 2) == 0 ? -hy : hy),
                                      ((i & 4) == 0 ? -hz : hz));
            return q.transform(l).add(p);
        }

        void render() {
            Quaternionf qf = new Quaternionf((float) q.x, (float) q.y, (float) q.z, (float) q.w);
            // The main part is moved by its offset from the spawn anchor and scaled to the full
            // box size.
            if (hauptSichtbar)
                Phys.transformZ(e, new Vector3f((float) (p.x - ax), (float) (p.y - ay), (float) (p.z - az)),
                    qf, new Vector3f((float) (2 * hx), (float) (2 * hy), (float) (2 * hz)));
            for (Vis v : vis) {
                // child offsets are given in the body frame
                Vector3d c = q.transform(new Vector3d(v.cx(), v.cy(), v.cz())).add(p);
                // Each child is placed relative to its own anchor but shares the body's rotation.
                Phys.transformZ(v.e(), new Vector3f((float) (c.x - v.e().ax), (float) (c.y - v.e().ay), (float) (c.z - v.e().az)),
                    qf, new Vector3f((float) (2 * v.hx()), (float) (2 * v.hy()), (float) (2 * v.hz())));
            }
        }

        /**
         * Rigid bodies advance through Rigid.update, so the per-object step does nothing.
         */
        @Override void step(ClientLevel lv, double dt, double t) {}
        @Override void remove(ClientLevel lv) {
            // Bumping boxVer makes the next sortiere rebuild its order array without this body.
            BOXES.remove(this); boxVer++; Sync.entferne(this); for (Vis v : vis) v.e().discard(); if (fahrzeug != null) fahrzeug.weg();
            // drop joints attached to this body, then wake the others
            for (Iterator<Joint> it = JOINTS.iterator(); it.hasNext();) {
                Joint j = it.next();
                if (j.a == this || j.b == this) { j.weg(); it.remove(); }
            }
            // Every non-fixed body is woken since something it rested on may have been removed.
            for (Box b : BOXES) if (!b.fest) b.sleep = false;
            e.discard();
        }
    }

    /** Advances the simulation by one client tick and renders bodies near the camera. */
    static void update(ClientLevel lv, Vec3 cam, double far) {
        // Pushers act before the simulation so their velocity changes are integrated in the same
        // tick.
        stossen();
        // Only bodies with a positive ttl count down; the one reaching zero is queued for later
        // removal rather than removed while BOXES is being iterated.
        for (Box b : BOXES) if (b.ttl > 0 && --b.ttl == 0) PhysEvents.entferneSpaeter(b);
        if (!Field.ZONES.isEmpty())
            for (Box b : BOXES) if (b.sleep && !b.fest && Field.erreicht(b.p.x, b.p.y, b.p.z)) { b.sleep = false; b.calm = 0; }
        boolean wach = false;
        // The simulation is skipped when every body sleeps and none is kinematic.
        for (Box b : BOXES) if (!b.sleep || b.kinZiel != null) { wach = true; break; }
        double zf = Feel.zeit();
        // The base tick of 0.05 s is scaled by Feel.zeit; values at or below 0.001 pause the
        // simulation.
        if (wach && zf > 0.001) {
            simulate(lv, 0.05 * zf);
            // smoothed phase timings drive the solver budget
            for (int i = 0; i < 5; i++) PH_MS[i] = PH_MS[i] * 0.9 + 0.1 * PH[i] / 1e6;
            double ms = PH_MS[0] + PH_MS[1] + PH_MS[2] + PH_MS[3] + PH_MS[4];
            double grenze = Cfg.starrBudgetMs();
            // Over budget, ueberlast drops to grenze/ms but never below 0.5 and never rises in
            // that branch; under budget it recovers by 0.02 per tick up to 1. Example: budget 4
            // ms, measured 8 ms gives 0.5, halving solver iterations.
            ueberlast = ms > grenze ? Math.max(0.5, Math.min(ueberlast, grenze / ms)) : Math.min(1.0, ueberlast + 0.02);
        }
        for (Box b : BOXES) {
            double dx = b.p.x-cam.x, dy = b.p.y-cam.y, dz = b.p.z-cam.z;
            // Bodies beyond far from the camera are not re-rendered.
            if (dx * dx + dy * dy + dz * dz > far * far) continue;
            // Sleeping bodies are skipped unless calm is 31 or they are kinematic.
            if (b.sleep && b.calm != 31 && b.kinZiel == null) continue;
            b.render();
        }
        for (Joint j : JOINTS) j.zeichne();
    }

    // ---------- pushers ----------

    /** Pushes bodies touched by the registered pusher boxes. */
    private static void stossen() {
        // Push.n is the number of registered pusher boxes.
        if (Push.n == 0) return;
        for (Box b : BOXES) {
            if (b.fahrzeug != null) continue;
            // The body is approximated by a sphere of 1.1 times its largest half extent.
            double r = Math.max(b.hx, Math.max(b.hy, b.hz)) * 1.1;
            for (int k = 0; k < Push.n; k++) {
                // closest point of the pusher box to the body center
                double cx = Math.max(Push.mnx[k], Math.min(b.p.x, Push.mxx[k]));
                double cy = Math.max(Push.mny[k], Math.min(b.p.y, Push.mxy[k]));
                double cz = Math.max(Push.mnz[k], Math.min(b.p.z, Push.mxz[k]));
                double dx = b.p.x - cx, dy = b.p.y - cy, dz = b.p.z - cz;
                double d2 = dx * dx + dy * dy + dz * dz;
                // Fixed bodies and bodies whose approximate sphere does not reach the pusher are
                // left alone.
                if (b.fest || d2 >= r * r) continue;
                // pushers standing on top of the body do not push it
                if (Push.mny[k] >= b.p.y + b.hy - 0.1) continue;
                // The push direction is horizontal, from the pusher center toward the body center.
                double ex = b.p.x - (Push.mnx[k] + Push.mxx[k]) / 2, ez = b.p.z - (Push.mnz[k] + Push.mxz[k]) / 2;
                double el = Math.sqrt(ex * ex + ez * ez);
                // Coinciding centers would give a zero direction, so +x is used.
                if (el < 1e-6) { ex = 1; ez = 0; el = 1; }
                ex /= el; ez /= el;
                // Lightness caps at 1 for masses up to 2.5; a mass of 5 (invM 0.2) gets half the
                // push.
                double leicht = Math.min(1.0, 2.5 * b.invM);
                // Horizontal pusher speed scaled by 20 raises the push strength.
                double hv = Math.sqrt(Push.vx[k] * Push.vx[k] + Push.vz[k] * Push.vz[k]) * 20;
                double s = (0.5 + hv * 0.9) * leicht;
                // Example: a still pusher and a body of mass 1.736 give leicht 1 and s = 0.5, so
                // v.x grows by 0.15 times the direction's x.
                b.v.x += (ex * s * 0.6 + Push.vx[k] * 20 * 0.5 * leicht) * 0.5;
                b.v.z += (ez * s * 0.6 + Push.vz[k] * 20 * 0.5 * leicht) * 0.5;
                b.v.y += 0.15 * leicht;
                // Spin about the horizontal axis perpendicular to the push tips the body away from
                // the pusher.
                b.w.x += ez * s * 0.4;
                b.w.z -= ex * s * 0.4;
                // Overlap of the approximate sphere; 40 percent of it is removed horizontally
                // right away.
                double pen = r - Math.sqrt(d2);
                b.p.x += ex * pen * 0.4;
                b.p.z += ez * pen * 0.4;
                b.sleep = false;
                b.calm = 0;
                // Bodies touched by a pusher flagged lokal are passed to Sync.beanspruche.
                if (Push.lokal[k]) Sync.beanspruche(b);
            }
        }
    }

    // ---------- net collision ----------

    /** Pushes the free points of a {@link Phys.Net} out of the bodies and transfers a small impulse back. */
    static void netKollision(Phys.Net n) {
        if (BOXES.isEmpty()) return;
        // Margin around each box so net points stay slightly outside its faces.
        double m = 0.06;
        Quaterniond inv = new Quaterniond();
        Vector3d l = new Vector3d(), push = new Vector3d();
        for (Box b : BOXES) {
            // Cheap bounding-sphere test before the per-point box test.
            double reach = b.reach + m + 0.05;
            // The inverse rotation is computed only once per body, when its first point comes into
            // range.
            boolean erster = true;
            for (int i = 0; i < n.n; i++) {
                // Pinned points are never moved.
                if (n.pin[i]) continue;
                double dx = n.x[i] - b.p.x, dy = n.y[i] - b.p.y, dz = n.z[i] - b.p.z;
                if (dx * dx + dy * dy + dz * dz > reach * reach) continue;
                if (erster) { inv.set(b.q).conjugate(); erster = false; }
                inv.transform(l.set(dx, dy, dz)); // point in body space
                // Per-axis penetration in body space including the margin; all three must be
                // positive for the point to lie inside.
                double px = b.hx + m - Math.abs(l.x);
                double py = b.hy + m - Math.abs(l.y);
                double pz = b.hz + m - Math.abs(l.z);
                if (px <= 0 || py <= 0 || pz <= 0) continue;
                // push out along the axis of least penetration
                if (px <= py && px <= pz) push.set(Math.signum(l.x) * px, 0, 0);
                else if (py <= pz) push.set(0, Math.signum(l.y) * py, 0);
                else push.set(0, 0, Math.signum(l.z) * pz);
                double einbruch = push.length();
                // The push is rotated to world space before it moves the point.
                b.q.transform(push);
                Vector3d nrm = new Vector3d(push).div(Math.max(1e-9, einbruch));
                // Net velocity is the per-step displacement, current minus previous position.
                double vx = n.x[i] - n.ox[i], vy = n.y[i] - n.oy[i], vz = n.z[i] - n.oz[i];
                n.x[i] += push.x; n.y[i] += push.y; n.z[i] += push.z;
                double step = 0.0125;
                // Body velocity times 0.0125 is compared with the per-step displacement of the net
                // point.
                double bvx = b.v.x * step, bvy = b.v.y * step, bvz = b.v.z * step;
                double rvn = (vx - bvx) * nrm.x + (vy - bvy) * nrm.y + (vz - bvz) * nrm.z;
                // Only the component moving into the body is removed; separating motion stays.
                if (rvn < 0) { vx -= rvn * nrm.x; vy -= rvn * nrm.y; vz -= rvn * nrm.z; }
                // the point partly takes on the body's velocity
                vx = vx * 0.6 + bvx * 0.4; vy = vy * 0.6 + bvy * 0.4; vz = vz * 0.6 + bvz * 0.4;
                // Rewriting the previous position stores the changed velocity for the next net
                // step.
                n.ox[i] = n.x[i] - vx; n.oy[i] = n.y[i] - vy; n.oz[i] = n.z[i] - vz;
                if (!b.fest && rvn < 0) {
                    // The reaction on the body is scaled far down, so nets barely move heavy
                    // bodies.
                    double j = -rvn / step * 0.04 * b.invM * 0.05;
                    b.v.fma(-j, nrm);
                    b.sleep = false; b.calm = 0;
                }
            }
        }
    }

    // ---------- standing on bodies ----------

    /** body found by the last {@link #stehhoehe} call */
    static Box stehBox;

    /** Height of the top face of a flat-lying body under (px, pz) nearest to py, or NaN. */
    static double stehhoehe(double px, double py, double pz) {
        // stehBox is reset first, so it is null whenever the result is NaN.
        double best = Double.NaN; stehBox = null;
        for (Box b : BOXES) {
            // The sum of half extents bounds the body's horizontal reach, a loose but cheap cull.
            double reach = b.hx + b.hy + b.hz;
            if (Math.abs(b.p.x - px) > reach || Math.abs(b.p.z - pz) > reach) continue;
            Vector3d n = b.q.transform(new Vector3d(0, 1, 0));
            // The face pointing most nearly upward serves as the top face.
            double hn = b.hy; int fa = 1;
            Vector3d nx = b.q.transform(new Vector3d(1, 0, 0)), nz = b.q.transform(new Vector3d(0, 0, 1));
            // The local axis whose world direction is most vertical gives the top face, with its
            // half extent as the face's offset.
            if (Math.abs(nx.y) > Math.abs(n.y) && Math.abs(nx.y) >= Math.abs(nz.y)) { n = nx; hn = b.hx; fa = 0; }
            else if (Math.abs(nz.y) > Math.abs(n.y)) { n = nz; hn = b.hz; fa = 2; }
            // Flipping makes the normal point up whichever side of the axis is on top.
            if (n.y < 0) n.negate();
            // A normal with y below 0.8 is tilted more than about 37 degrees.
            if (n.y < 0.8) continue; // too steep to stand on
            // height of the top face plane at (px, pz)
            double cx = b.p.x + n.x * hn, cy = b.p.y + n.y * hn, cz = b.p.z + n.z * hn;
            // Solves the plane equation n·(X - c) = 0 for y at (px, pz).
            double h = cy - (n.x * (px - cx) + n.z * (pz - cz)) / n.y;
            // The point on the plane is rotated into body space to check it lies within the face.
            Vector3d l = new Quaterniond(b.q).conjugate().transform(new Vector3d(px - b.p.x, h - b.p.y, pz - b.p.z));
            // Only the two coordinates within the face are checked; the face normal's own axis is
            // skipped.
            if (fa != 0 && Math.abs(l.x) > b.hx || fa != 1 && Math.abs(l.y) > b.hy || fa != 2 && Math.abs(l.z) > b.hz) continue;
            // Among faces within 1.2 of py, the one closest to py wins.
            if (Math.abs(py - h) < 1.2 && (Double.isNaN(best) || Math.abs(py - h) < Math.abs(py - best))) { best = h; stehBox = b; }
        }
        return best;
    }

    /** Pushes the body down at the given point and returns that point's velocity. */
    static Vector3d belasten(Box b, double px, double py, double pz) {
        Vector3d r = new Vector3d(px - b.p.x, py - b.p.y, pz - b.p.z);
        if (!b.fest) {
            // A downward impulse of 0.35 at the stand point, so standing off-center also tilts the
            // body.
            apply(b, new Vector3d(0, -0.35, 0), r, 1);
            b.sleep = false; b.calm = 0;
        }
        // Velocity of the point: v + w × r, computed after the impulse.
        return new Vector3d(b.w).cross(r).add(b.v);
    }

    /** Bodies sorted by their minimum x for sweep-and-prune, kept sorted by insertion sort. */
    private static Box[] order = new Box[0];
    /**
     * boxVer is bumped on every add, remove and clear; ordVer remembers the version order was
     * built from.
     */
    private static int boxVer, ordVer;

    private static void sortiere() {
        int n = BOXES.size();
        // Rebuilding only on change keeps the previous order, which stays nearly sorted between
        // substeps so the insertion sort below runs close to linear time.
        if (order.length != n || ordVer != boxVer) { order = BOXES.toArray(new Box[0]); ordVer = boxVer; }
        for (int i = 1; i < n; i++) {
            // The key is the lowest x of the body's bounding sphere.
            Box k = order[i]; double key = k.p.x - k.reach; int j = i - 1;
            while (j >= 0 && order[j].p.x - order[j].reach > key) { order[j + 1] = order[j]; j--; }
            order[j + 1] = k;
        }
    }

    /** phase timings of the current tick in ns: integrate, world, pairs, solver, rest */
    private static final long[] PH = new long[5];
    /** smoothed phase timings in ms */
    private static final double[] PH_MS = new double[5];
    private static double kontakteEma, unterschritteEma;
    private static double ueberlast = 1;
    private static int kontakteTick;

    static String messung() {
        int wach = 0;
        // Counts bodies not asleep, for the report line.
        for (Box b : BOXES) if (!b.sleep) wach++;
        return String.format("Starrkörper %d (%d wach): %.2f ms/Tick [integr %.2f, welt %.2f, "
                + "paare %.2f, löser %.2f, rest %.2f], %.0f Kontakte, %.1f Unterschritte, Regler %.2f",
            BOXES.size(), wach, PH_MS[0] + PH_MS[1] + PH_MS[2] + PH_MS[3] + PH_MS[4], PH_MS[0], PH_MS[1], PH_MS[2],
            PH_MS[3], PH_MS[4], kontakteEma, unterschritteEma, ueberlast);
    }

    // ---------- kinematic bodies ----------

    /** Makes the body kinematic and moves its target to (x, y, z) with the given yaw. */
    static void kinematik(Box b, double x, double y, double z, double yaw) {
        // Null bodies are ignored.
        if (b == null) return;
        if (b.kinZiel == null) {
            // A body under network control is returned to local simulation before becoming
            // kinematic.
            if (b.remote) b.setRemote(false);
            b.kinZiel = new Vector3d(x, y, z);
            // On the first call the body snaps to the target and becomes fixed and asleep, so
            // integrate and world collision skip it and kinSchritt moves it instead.
            b.p.set(x, y, z);
            b.fest = true; b.sleep = true; b.dauer = false;
            if (!Double.isNaN(yaw)) b.q.rotationY(yaw);
        }
        // Later calls only move the target and yaw.
        b.kinZiel.set(x, y, z);
        b.kinYaw = yaw;
    }

    static void kinematikEnde(Box b) {
        // The body regains its original fixed state, stops and wakes.
        if (b != null) { b.kinZiel = null; b.v.set(0); b.w.set(0); b.fest = b.festUrspr; b.sleep = false; b.calm = 0; }
    }

    /** Derives the velocities that reach the kinematic targets within one tick. */
    private static void kinVorbereiten(double tick) {
        for (Box b : BOXES) {
            if (b.kinZiel == null) continue;
            // Velocity that reaches the target within one tick, capped at 40: 1 block in 0.05 s
            // gives 20 per second.
            b.v.set(b.kinZiel).sub(b.p).div(Math.max(1e-6, tick));
            double l = b.v.length();
            if (l > 40) b.v.mul(40 / l);
            double dy = 0;
            if (!Double.isNaN(b.kinYaw)) {
                double cur = b.q.getEulerAnglesYXZ(new Vector3d()).y;
                // Wraps the yaw difference into [-π, π) so the body turns the short way; Java's %
                // keeps the dividend's sign, hence the correction below. Example: target 3.0,
                // current -3.0 gives 6.0, wrapped to about -0.283.
                dy = (b.kinYaw - cur + Math.PI) % (2 * Math.PI);
                if (dy < 0) dy += 2 * Math.PI;
                dy = (dy - Math.PI) / Math.max(1e-6, tick);
                // Yaw rate is capped at 6 rad/s.
                dy = Math.max(-6, Math.min(6, dy));
            }
            // Kinematic bodies only spin about the vertical axis.
            b.w.set(0, dy, 0);
            // wake sleeping bodies along the path
            if (b.v.lengthSquared() > 1e-4 || dy != 0)
                for (Box o : BOXES)
                    if (o.sleep && !o.fest && o.p.distanceSquared(b.p) < sq(b.reach + o.reach + 0.6 + l * tick)) { o.sleep = false; o.calm = 0; }
        }
    }

    private static void kinSchritt(double dt) {
        for (Box b : BOXES) {
            if (b.kinZiel == null) continue;
            b.p.fma(dt, b.v);
            // Yaw is applied about the world vertical axis by premultiplying.
            if (b.w.y != 0) b.q.premul(new Quaterniond().rotationY(b.w.y * dt)).normalize();
        }
    }

    private static void kinEnde() {
        // Snapping to the target at tick end removes drift from the speed cap and from substep
        // rounding.
        for (Box b : BOXES) if (b.kinZiel != null) b.p.set(b.kinZiel);
    }

    /** thinnest half dimension of the body */
    private static double duenn(Box b) {
        // Spheres use their radius and capsules their hy radius.
        return b.kugel ? b.hx : b.kapsel ? b.hy : Math.min(b.hx, Math.min(b.hy, b.hz));
    }

    /** Number of substeps (4 to 10) so that bodies move at most half a thickness per substep. */
    private static int unterschritte(double tick) {
        // At least 4 substeps; hmin is the thinnest awake body, capped at 1.
        int need = 4;
        double hmin = 1;
        for (Box b : BOXES) if (!b.sleep) hmin = Math.min(hmin, duenn(b));
        for (Box a : BOXES) {
            if (a.sleep) continue;
            // Travel per tick includes the sweep of the rim, angular speed times reach.
            double fahrtA = (a.v.length() + a.w.length() * a.reach) * tick;
            double ha = Math.max(0.05, duenn(a));
            // Substeps so the body moves at most half its thickness each: speed 10 and tick 0.05
            // give 0.5, against half of 0.07 that is 15, clamped to 10.
            need = Math.max(need, (int) Math.ceil(fahrtA / (0.5 * ha)));
            if (need >= 10) return 10;
            // When even the thinnest body would not need more substeps, the pair scan for a is
            // skipped.
            if (fahrtA / (0.5 * Math.max(0.05, hmin)) <= need) continue;
            for (Box c : BOXES) {
                if (c == a) continue;
                // Relative travel of a against c, linear plus both rim sweeps.
                double rel = new Vector3d(a.v).sub(c.v).length() * tick
                           + (a.w.length() * a.reach + c.w.length() * c.reach) * tick;
                // Only bodies that could meet within this tick raise the count.
                double reichweite = a.reach + c.reach + rel;
                if (a.p.distanceSquared(c.p) > reichweite * reichweite) continue;
                need = Math.max(need, (int) Math.ceil(rel / (0.5 * Math.max(0.05, Math.min(ha, duenn(c))))));
                if (need >= 10) return 10;
            }
        }
        return Math.max(4, Math.min(10, need));
    }

    private static void simulate(ClientLevel lv, double tick) {
        // Stores the level for impact effects raised in Kontakt.vorbereiten.
        lvRef = lv;
        simTick++;
        Arrays.fill(PH, 0);
        kontakteTick = 0;
        long tA = System.nanoTime();
        // The substep count is fixed for the whole tick from velocities at its start.
        int sub = unterschritte(tick);
        double dt = tick / sub;
        // Kinematic velocities are set before the first substep so kinSchritt and contacts see
        // them.
        kinVorbereiten(tick);
        if (!Field.ZONES.isEmpty()) for (Box b : BOXES) Field.box(b, tick);
        long tB = System.nanoTime();
        PH[4] += tB - tA;
        for (int s = 0; s < sub; s++) {
            long t0 = System.nanoTime();
            // Order per substep: integrate (which clears contact), kinematic motion, world
            // contacts, pair contacts, vehicle forces, contact solve, joints, clamps. KONT fills
            // across these steps and loeseAlle empties it.
            for (Box b : BOXES) if (!b.sleep) integrate(lv, b, dt);
            kinSchritt(dt);
            long t1 = System.nanoTime();
            for (Box b : BOXES) if (!b.sleep) collideWorld(lv, b);
            long t2 = System.nanoTime();
            PH[0] += t1 - t0; PH[1] += t2 - t1;
            // Positions change each substep, so the sweep order is refreshed each time.
            sortiere();
            PAARE.clear();
            // sweep along x: stop once the next body starts beyond the current one
            int n = order.length;
            for (int i = 0; i < n; i++) {
                Box a = order[i]; double ahi = a.p.x + a.reach;
                for (int j = i + 1; j < n; j++) {
                    Box c = order[j];
                    // The order is sorted by lowest x, so once one body starts past a's highest x,
                    // no later one can overlap a.
                    if (c.p.x - c.reach > ahi) break;
                    collideBodies(a, c);
                }
            }
            long t3 = System.nanoTime();
            PH[2] += t3 - t2;
            if (!Vehicle.ALLE.isEmpty()) Vehicle.kraefte(lv, dt);
            kontakteTick += KONT.size();
            loeseAlle(dt);
            // A copy is iterated because a joint that breaks removes itself from JOINTS.
            for (Joint j : new ArrayList<>(JOINTS)) j.loese(dt);
            for (Box b : BOXES) if (!b.sleep) begrenze(b);
            PH[3] += System.nanoTime() - t3;
        }
        kinEnde();
        long tE = System.nanoTime();
        // Contacts per substep, smoothed like the timings.
        kontakteEma = kontakteEma * 0.9 + 0.1 * kontakteTick / Math.max(1, sub);
        unterschritteEma = unterschritteEma * 0.9 + 0.1 * sub;
        for (Box b : BOXES) {
            // A body marked ruhig that is awake again is reported through PhysEvents.los.
            if (b.ruhig && !b.sleep) { b.ruhig = false; PhysEvents.los(b); }
            if (b.sleep) {
                // Fixed sleeping bodies are held still, except kinematic ones whose velocity
                // drives kinSchritt.
                if (b.fest) { if (b.kinZiel == null) { b.v.set(0); b.w.set(0); } continue; }
                // a sleeping body that received a noticeable impulse wakes up
                if (b.v.lengthSquared() > 0.02 || b.w.lengthSquared() > 0.05) { b.sleep = false; b.calm = 0; }
                continue;
            }
            if (b.dauer) { b.calm = 0; continue; }
            // A body is calm only while touching something and nearly still, so falling or
            // floating bodies never sleep.
            if (b.contact && b.v.lengthSquared() < 0.003 && b.w.lengthSquared() < 0.01) b.calm++;
            else b.calm = 0;
        }
        schlafInseln();
    }

    // ---------- island sleeping ----------

    /** Bodies in contact form islands; a calm body only sleeps once its whole island is calm
     *  (or after a long calm period). */
    private static void schlafInseln() {
        // Islands are rebuilt from scratch every tick.
        for (Box b : BOXES) b.inselVater = null;
        // PAARE holds contact pairs as consecutive entries.
        for (int i = 0; i + 1 < PAARE.size(); i += 2) vereine(PAARE.get(i), PAARE.get(i + 1));
        // Jointed bodies share an island; world joints (b null) add no link.
        for (Joint j : JOINTS) if (j.b != null) vereine(j.a, j.b);
        // Any awake free body with 30 or fewer calm ticks marks its whole island as restless.
        for (Box b : BOXES) if (!b.sleep && !b.fest && b.calm <= 30) UNRUHIG.add(wurzel(b));
        for (Box b : BOXES) {
            if (b.sleep || b.fest || b.dauer || b.calm <= 30) continue;
            // After 150 calm ticks a body sleeps even if its island is restless.
            if (b.calm > 150 || !UNRUHIG.contains(wurzel(b))) {
                // calm 31 keeps the sleeping body rendered by update and above the 30 threshold.
                b.sleep = true; b.v.set(0); b.w.set(0); b.calm = 31; b.ruhig = true;
                PhysEvents.ruhe(b);
            }
        }
        UNRUHIG.clear();
    }

    /**
     * Compares bodies by reference.
     */
    private static final Set<Box> UNRUHIG =
        Collections.newSetFromMap(new IdentityHashMap<Box, Boolean>());

    private static Box wurzel(Box b) {
        // A root has no parent or is its own parent.
        Box r = b; while (r.inselVater != null && r.inselVater != r) r = r.inselVater;
        // path compression
        while (b != r) { Box n = b.inselVater; b.inselVater = r; b = n; }
        return r;
    }

    private static int simTick;

    private static void vereine(Box a, Box b) {
        // only awake, free bodies join islands
        if (a.sleep || b.sleep || a.fest || b.fest) return;
        Box ra = wurzel(a), rb = wurzel(b);
        // The root of b is hung under the root of a.
        if (ra != rb) rb.inselVater = ra;
    }

    /** Resets non-finite states and clamps linear and angular speed. */
    private static void begrenze(Box b) {
        // One sum catches any NaN or infinite value, since either spreads through addition.
        if (!Double.isFinite(b.v.x + b.v.y + b.v.z + b.w.x + b.w.y + b.w.z + b.p.x + b.p.y + b.p.z)) {
            // A broken position is reset to the spawn anchor and the body put to sleep.
            b.v.set(0); b.w.set(0); if (!Double.isFinite(b.p.x + b.p.y + b.p.z)) b.p.set(b.ax, b.ay, b.az);
            b.sleep = true; b.calm = 31; return;
        }
        double l = b.v.length();
        // Caps speed at 40 and spin at 30.
        if (l > 40) b.v.mul(40 / l);
        l = b.w.length();
        if (l > 30) b.w.mul(30 / l);
    }

    /** Submerged fraction (0..1) from five water samples along the vertical extent, cached per sim tick. */
    private static double wasserAnteil(ClientLevel lv, Box b) {
        // Cached per simTick, so water is sampled once per tick at the position of the first
        // substep that asks.
        if (b.wasserTick == simTick) return b.wasserF;
        b.wasserTick = simTick;
        // vertical half extent of the rotated shape
        double ey;
        if (b.kugel) ey = b.hx;
        else if (b.kapsel) {
            double ax = Math.abs(b.q.transform(new Vector3d(1, 0, 0)).y);
            ey = ax * (b.hx - b.hy) + b.hy;
        } else {
            Vector3d xa = b.q.transform(new Vector3d(1, 0, 0));
            Vector3d ya = b.q.transform(new Vector3d(0, 1, 0));
            Vector3d za = b.q.transform(new Vector3d(0, 0, 1));
            // Vertical half extent of a rotated box, the sum of |u_i.y|·h_i.
            ey = Math.abs(xa.y) * b.hx + Math.abs(ya.y) * b.hy + Math.abs(za.y) * b.hz;
        }
        int n = 0;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 5; i++) {
            // Samples at -ey, -ey/2, 0, +ey/2, +ey around the center: ey 0.5 at y 64.3 gives 63.8,
            // 64.05, 64.3, 64.55, 64.8.
            mp.set((int) Math.floor(b.p.x),
                   (int) Math.floor(b.p.y + ey * (i - 2) / 2.0),
                   (int) Math.floor(b.p.z));
            if (lv.getFluidState(mp).is(FluidTags.WATER)) n++;
        }
        // The fraction goes in steps of 0.2 and is stored for reuse in this tick.
        return b.wasserF = n / 5.0;
    }

    private static void integrate(ClientLevel lv, Box b, double dt) {
        // buoyancy: gravity scaled by the submerged fraction relative to the material density
        double f = wasserAnteil(lv, b);
        double rel = b.mat != null ? b.mat.dichte() : 0.6;
        // Effective gravity G(1 - f/density), 0.6 density without a material: fully submerged at
        // 0.6 gives 9.81·(1 - 1.667) ≈ -6.54, an upward push.
        double gEff = G * (1.0 - f / rel);
        // Upward acceleration is capped at 1.6G ≈ 15.7, so density 0.3 (≈ -22.9) is limited.
        b.v.y -= Math.max(-1.6 * G, gEff) * dt; // caps the upward buoyancy
        // drag, stronger in water
        double drag = 1.0 - f * 0.06 - (1 - f) * 0.0005;
        b.v.mul(drag);
        b.w.mul(1.0 - f * 0.10 - (1 - f) * 0.002);
        // slow resting bodies in contact down to rest
        if (b.contact && b.fahrzeug == null && b.v.lengthSquared() < 0.01 && b.w.lengthSquared() < 0.04) { b.v.mul(0.7); b.w.mul(0.7); }
        // rolling resistance of the ground, exponential decay
        if (b.rollw > 0) {
            // rollw is set by sphere world contacts and consumed here, decaying horizontal speed
            // and spin once.
            double rf = Math.exp(-4.0 * b.rollw * dt);
            b.v.x *= rf; b.v.z *= rf;
            b.w.mul(rf);
            b.rollw = 0;
        }
        // contact is recomputed by this substep's collision passes.
        b.contact = false;
        // Velocity is updated before position, a semi-implicit Euler step.
        b.p.fma(dt, b.v);
        // First-order quaternion step dq/dt = ½·(w, 0)·q with world-space w, renormalized after.
        Quaterniond dq = new Quaterniond(b.w.x, b.w.y, b.w.z, 0).mul(b.q);
        b.q.x += 0.5 * dt * dq.x; b.q.y += 0.5 * dt * dq.y;
        b.q.z += 0.5 * dt * dq.z; b.q.w += 0.5 * dt * dq.w;
        b.q.normalize();
    }

    // ---------- OBB vs world ----------

    private static boolean fest(ClientLevel lv, int x, int y, int z) {
        // A block is solid when it is not air and has a non-empty collision shape.
        BlockPos p = new BlockPos(x, y, z);
        return !lv.getBlockState(p).isAir() && !lv.getBlockState(p).getCollisionShape(lv, p).isEmpty();
    }

    /** oriented bounding box with precomputed world axes */
    private static final class Obb {
        /**
         * u holds the box axes in world space and h the half extents along them.
         */
        final Vector3d p = new Vector3d();
        final Vector3d[] u = {new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), new Vector3d(0, 0, 1)};
        final double[] h = new double[3];

        void set(Box b) {
            p.set(b.p);
            b.q.transform(u[0].set(1, 0, 0));
            b.q.transform(u[1].set(0, 1, 0));
            b.q.transform(u[2].set(0, 0, 1));
            h[0] = b.hx; h[1] = b.hy; h[2] = b.hz;
        }

        /**
         * Takes the minimum corner first, then the maximum.
         */
        void setAabb(double x0, double y0, double z0, double x1, double y1, double z1) {
            p.set((x0 + x1) / 2, (y0 + y1) / 2, (z0 + z1) / 2);
            u[0].set(1, 0, 0); u[1].set(0, 1, 0); u[2].set(0, 0, 1);
            h[0] = (x1 - x0) / 2; h[1] = (y1 - y0) / 2; h[2] = (z1 - z0) / 2;
        }

        /** corner i (bit0 = +x, bit1 = +y, bit2 = +z) in world space */
        Vector3d corner(int i, Vector3d out) {
            // Example: i = 3 gives p + h0·u0 + h1·u1 - h2·u2.
            return out.set(p)
                .fma((i & 1) == 0 ? -h[0] : h[0], u[0])
                .fma((i & 2) == 0 ? -h[1] : h[1], u[1])
                .fma((i & 4) == 0 ? -h[2] : h[2], u[2]);
        }
    }

    /**
     * Scratch boxes reused by every query, so no two queries may overlap.
     */
    private static final Obb OA = new Obb(), OB = new Obb();
    /** shared scratch for all collision paths */
    private static final double[] OV = new double[15];
    private static final double[] SG = new double[15];
    private static final Vector3d[] AX = new Vector3d[15];
    private static final boolean[] OK = new boolean[15];
    private static final Vector3d T1 = new Vector3d(), T2 = new Vector3d(), T3 = new Vector3d();
    /**
     * Reused contact point buffer; callers copy it before storing.
     */
    private static final List<Vector3d> PTS = new ArrayList<>();
    private static final List<Kontakt> KONT = new ArrayList<>();
    private static final List<Box> PAARE = new ArrayList<>();

    static {
        for (int i = 0; i < 15; i++) AX[i] = new Vector3d();
    }

    /** Separating axis test over 3 + 3 face axes and 9 edge cross products; fills OV, SG, OK. */
    private static boolean sat(Obb a, Obb b) {
        // Vector from A's center to B's center.
        Vector3d d = T1.set(b.p).sub(a.p);
        // Axes 0-2 are A's face normals, 3-5 B's.
        for (int i = 0; i < 3; i++) { AX[i].set(a.u[i]); AX[3 + i].set(b.u[i]); }
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) {
            // Edge axis at 6 + 3i + j is A's axis i crossed with B's axis j.
            Vector3d c = AX[6 + i * 3 + j].set(a.u[i]).cross(b.u[j]);
            double l = c.length();
            // Nearly parallel edges give a near-zero cross product that cannot serve as an axis.
            if (l < 1e-5) { OK[6 + i * 3 + j] = false; continue; }
            c.div(l);
        }
        for (int i = 0; i < 15; i++) {
            // skip degenerate edge axes from nearly parallel edges
            if (i >= 6 && AX[i].lengthSquared() < 0.5) { OK[i] = false; continue; }
            Vector3d L = AX[i];
            double ra = 0, rb = 0;
            for (int k = 0; k < 3; k++) {
                // Projected half widths of both boxes on L.
                ra += a.h[k] * Math.abs(L.dot(a.u[k]));
                rb += b.h[k] * Math.abs(L.dot(b.u[k]));
            }
            double dist = d.dot(L);
            // A positive overlap means the projections meet; a gap on any axis proves separation
            // and ends the test, leaving later slots stale.
            double ov = ra + rb - Math.abs(dist);
            if (ov <= 0) return false;
            OV[i] = ov;
            // SG is the sign of the center offset along L, so ±L points from A toward B.
            SG[i] = dist >= 0 ? 1 : -1; // direction from a toward b
            OK[i] = true;
        }
        return true;
    }

    // ---------- contact solver ----------

    /** Contact manifold: body vs world (st == null) or body vs body. */
    private static final class Kontakt {
        /**
         * mv is the moving body; the normal points from st (or the world) toward mv.
         */
        final Box mv, st; // st == null: world or fixed body
        final Vector3d n;
        final List<Vector3d> pts;
        final double depth, e, mu;
        final boolean stFest;
        final int np;
        /** kinematic body the contact rests on; its motion is subtracted from the relative velocity */
        final Box plat;
        // tangents
        Vector3d t1, t2;
        Vector3d[] rm, rs; // lever arms
        double[] kn, k1, k2, ziel; // effective masses and target normal velocity
        double[] an, a1, a2; // accumulated impulse
        long key;

        Kontakt(Box mv, Box st, Vector3d n, List<Vector3d> pts,
                double depth, double e, double mu) {
            this.mv = mv;
            // A fixed partner is stored as null and handled like the world.
            this.st = st == null || st.fest ? null : st;
            this.n = n; this.pts = pts; this.depth = depth; this.e = e; this.mu = mu;
            this.stFest = this.st == null;
            // A fixed partner that is kinematic is kept as plat so its motion still counts.
            this.plat = st != null && st.fest && st.kinZiel != null ? st : null;
            np = pts.size();
        }

        /**
         * Relative velocity at point i; the platform's point velocity is subtracted, so a body
         * resting on a moving kinematic body is carried along.
         */
        Vector3d rv(int i) {
            Vector3d v = relV(mv, st, stFest, rm[i], rs[i]);
            if (plat != null)
                v.sub(new Vector3d(plat.w).cross(new Vector3d(pts.get(i)).sub(plat.p)).add(plat.v));
            return v;
        }

        void vorbereiten(double bias) {
            // A helper axis not parallel to n: x unless n is nearly along x.
            t1 = Math.abs(n.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
            // Removing the normal component leaves a unit tangent; t2 completes the right-handed
            // basis.
            t1.fma(-t1.dot(n), n).normalize();
            t2 = new Vector3d(n).cross(t1);
            rm = new Vector3d[np]; rs = new Vector3d[np];
            kn = new double[np]; k1 = new double[np]; k2 = new double[np]; ziel = new double[np];
            an = new double[np]; a1 = new double[np]; a2 = new double[np];
            Vector3d tmp = new Vector3d();
            double minVn = 0;
            for (int i = 0; i < np; i++) {
                Vector3d c = pts.get(i);
                rm[i] = new Vector3d(c).sub(mv.p);
                rs[i] = stFest ? null : new Vector3d(c).sub(st.p);
                // Effective inverse mass along each direction, the linear and angular terms of
                // both bodies; the world adds nothing.
                kn[i] = mv.invM + k(mv, n, rm[i], tmp) + (stFest ? 0 : st.invM + k(st, n, rs[i], tmp));
                k1[i] = mv.invM + k(mv, t1, rm[i], tmp) + (stFest ? 0 : st.invM + k(st, t1, rs[i], tmp));
                k2[i] = mv.invM + k(mv, t2, rm[i], tmp) + (stFest ? 0 : st.invM + k(st, t2, rs[i], tmp));
                double vn0 = rv(i).dot(n);
                // Restitution applies only above an approach speed of 1.5: vn0 = -3 and e = 0.5
                // aim for 1.5 plus the penetration bias.
                ziel[i] = (vn0 < -1.5 ? -e * vn0 : 0) + bias; // bounce only on faster impacts
                if (vn0 < minVn) minVn = vn0;
            }
            // warm start from the impulses of the previous step, slightly damped
            double[] w = WARM.get(key);
            // Stored impulses are reused only when the contact still has the same point count.
            if (w != null && w.length == 3 * np) for (int i = 0; i < np; i++) {
                // Damping by 0.85 keeps stale impulses from overshooting.
                an[i] = w[3 * i] * 0.85; a1[i] = w[3 * i + 1] * 0.85; a2[i] = w[3 * i + 2] * 0.85;
                Vector3d imp = new Vector3d(n).mul(an[i]).fma(a1[i], t1).fma(a2[i], t2);
                // The warm impulse is applied at once, so iteration starts near last substep's
                // solution.
                stossAn(mv, st, stFest, imp, rm[i], rs[i]);
            }
            // Impacts faster than 0.3 wake both bodies.
            if (minVn < -0.3) { if (!mv.fest) { mv.sleep = false; mv.calm = 0; } if (!stFest) { st.sleep = false; st.calm = 0; } }
            if (Gizmos.kontakte) for (Vector3d pt : pts) Gizmos.kontakt(pt, n);
            if (minVn < -0.8 && np > 0)
                PhysEvents.aufprall(mv, stFest ? null : st, pts.get(0), n, -minVn);
            // impact effects from the lighter body's material
            if (minVn < -2.0 && lvRef != null && np > 0) {
                Vector3d c0 = pts.get(0);
                Mat.impact(lvRef, stFest || mv.invM > st.invM ? mv : st,
                    c0.x, c0.y, c0.z, -minVn);
            }
        }

        /**
         * Sequential impulse pass per point: the accumulated normal impulse is clamped at zero or
         * above, each tangent impulse to ±mu times it, and only the change is applied.
         */
        void iteriere() {
            for (int i = 0; i < np; i++) {
                Vector3d v = rv(i);
                // Impulse that brings the normal relative velocity to the target ziel.
                double dl = -(v.dot(n) - ziel[i]) / Math.max(1e-9, kn[i]);
                double neu = Math.max(0, an[i] + dl);
                dl = neu - an[i]; an[i] = neu;
                if (dl != 0) stossAn(mv, st, stFest, new Vector3d(n).mul(dl), rm[i], rs[i]);
                // The friction limit uses the normal impulse just updated.
                double max = mu * an[i];
                // Velocity is re-read after each applied impulse so later directions see it.
                v = rv(i);
                double d1 = -v.dot(t1) / Math.max(1e-9, k1[i]);
                double n1 = Math.max(-max, Math.min(max, a1[i] + d1));
                d1 = n1 - a1[i]; a1[i] = n1;
                if (d1 != 0) stossAn(mv, st, stFest, new Vector3d(t1).mul(d1), rm[i], rs[i]);
                v = rv(i);
                double d2 = -v.dot(t2) / Math.max(1e-9, k2[i]);
                double n2 = Math.max(-max, Math.min(max, a2[i] + d2));
                d2 = n2 - a2[i]; a2[i] = n2;
                if (d2 != 0) stossAn(mv, st, stFest, new Vector3d(t2).mul(d2), rm[i], rs[i]);
            }
        }

        /** Positional correction of part of the penetration beyond a small slop, at most 1 cm per step. */
        void korrigiere() {
            // Correction: depth capped at 0.5, minus 4 mm slop, halved, at most 1 cm. Depth 0.05
            // gives 0.023, limited to 0.01; depth 0.01 gives 0.003.
            double cd = Math.min(0.01, Math.max(0, Math.min(depth, 0.5) - 0.004) * 0.5);
            if (cd <= 0) return;
            if (stFest) {
                // against the world keep the largest correction per axis instead of summing
                if (Math.abs(n.x * cd) > Math.abs(mv.corr.x)) mv.corr.x = n.x * cd;
                if (Math.abs(n.y * cd) > Math.abs(mv.corr.y)) mv.corr.y = n.y * cd;
                if (Math.abs(n.z * cd) > Math.abs(mv.corr.z)) mv.corr.z = n.z * cd;
            } else {
                // Body pairs split the correction by inverse mass, with fixed bodies taking none.
                double ma = mv.fest ? 0 : mv.invM, mb = st.fest ? 0 : st.invM;
                double tot = ma + mb;
                if (tot <= 0) return;
                mv.p.fma(cd * ma / tot, n); st.p.fma(-cd * mb / tot, n);
            }
        }
    }

    /** accumulated impulses per contact key for warm starting */
    private static Map<Long, double[]> WARM = new HashMap<>(), WARM_NEXT = new HashMap<>();
    /** occurrence count per body pair within one step, used to tell several contacts of a pair apart */
    private static final Map<Long, Integer> OCC = new HashMap<>();

    private static void loeseAlle(double dt) {
        // Without contacts the warm data is dropped entirely.
        if (KONT.isEmpty()) { WARM.clear(); return; }
        // key: body pair plus occurrence index (4 bits)
        OCC.clear();
        for (Kontakt k : KONT) {
            // Upper 32 bits hold the moving body's id, lower bits the partner's, 0 for the world.
            long pk = ((long) k.mv.id << 32) | (k.st == null ? 0 : k.st.id);
            int occ = OCC.merge(pk, 1, Integer::sum) - 1;
            // Example: body 3 on the world, third contact this substep, gives (3 << 32)·16 + 2.
            // Keys only match across substeps when contacts of a pair come in the same order.
            k.key = pk * 16 + Math.min(15, occ);
        }
        // Bias speed 0.2/dt per unit depth beyond 3 cm, capped at 1.5: dt 0.0125 and depth 0.05
        // give 16·0.02 = 0.32.
        double bk = 0.2 / dt;
        for (Kontakt k : KONT) k.vorbereiten(Math.min(1.5, bk * Math.max(0, k.depth - 0.03)));
        // fewer iterations for many contacts, scaled down further under load
        int durchlaeufe = KONT.size() > 60 ? 6 : KONT.size() > 25 ? 12 : 20;
        // Under load, iterations scale with ueberlast but stay at least 3: 20 at 0.5 gives 10.
        if (ueberlast < 0.999) durchlaeufe = Math.max(3, (int) Math.round(durchlaeufe * ueberlast));
        for (int it = 0; it < durchlaeufe; it++) {
            // Alternating the sweep direction evens out the bias that a fixed order would give.
            if ((it & 1) == 0) {
                for (int i = 0; i < KONT.size(); i++) KONT.get(i).iteriere();
            } else {
                for (int i = KONT.size() - 1; i >= 0; i--) KONT.get(i).iteriere();
            }
        }
        WARM_NEXT.clear();
        for (Kontakt k : KONT) {
            double[] w = new double[3 * k.np];
            for (int i = 0; i < k.np; i++) { w[3 * i] = k.an[i]; w[3 * i + 1] = k.a1[i]; w[3 * i + 2] = k.a2[i]; }
            WARM_NEXT.put(k.key, w);
        }
        // The swap reuses both maps without allocation.
        Map<Long, double[]> t = WARM; WARM = WARM_NEXT; WARM_NEXT = t;
        // Positions are corrected only after velocities are solved.
        for (Kontakt k : KONT) k.korrigiere();
        for (Kontakt k : KONT) {
            Box b = k.mv;
            if (b.corr.x == 0 && b.corr.y == 0 && b.corr.z == 0) continue;
            // Zeroing after the first application stops a body with many contacts from taking its
            // correction again.
            b.p.add(b.corr); b.corr.set(0.0);
        }
        KONT.clear();
    }

    /** velocity of the contact point on mv relative to st */
    private static Vector3d relV(Box mv, Box st, boolean stFest, Vector3d rm, Vector3d rs) {
        Vector3d v = new Vector3d(mv.w).cross(rm).add(mv.v);
        if (!stFest) v.sub(new Vector3d(st.w).cross(rs).add(st.v));
        return v;
    }

    /** applies +imp to mv and -imp to st */
    private static void stossAn(Box mv, Box st, boolean stFest, Vector3d imp,
                                Vector3d rm, Vector3d rs) {
        apply(mv, imp, rm, 1);
        if (!stFest) apply(st, imp, rs, -1);
    }

    /** Clips a polygon against the plane n·x = d, keeping the side where sign * (n·x - d) <= 0. */
    private static List<Vector3d> clip(List<Vector3d> in, Vector3d n, double d, int sign) {
        List<Vector3d> res = new ArrayList<>(in.size() + 2);
        for (int i = 0; i < in.size(); i++) {
            Vector3d p1 = in.get(i), p2 = in.get((i + 1) % in.size());
            // Signed distances of both endpoints; sign flips which side is kept.
            double d1 = sign * (n.dot(p1) - d), d2 = sign * (n.dot(p2) - d);
            if (d1 <= 0) res.add(p1);
            // Endpoints on opposite sides add the crossing point, e.g. d1 = -1, d2 = 3 gives t =
            // 0.25.
            if (d1 * d2 < 0) {
                double t = d1 / (d1 - d2);
                res.add(new Vector3d(p1).lerp(p2, t));
            }
        }
        return res;
    }

    /** Contact points for separating axis ax: face clipping for face axes, closest edge points otherwise. */
    private static void kontakte(Obb a, Obb b, int ax, List<Vector3d> out) {
        out.clear();
        // Points up to 3 cm above the reference face still count as contacts.
        double tol = 0.03;
        if (ax < 6) {
            // Face axes 0-2 use A's face as reference, 3-5 use B's.
            boolean refA = ax < 3;
            Obb ref = refA ? a : b, inc = refA ? b : a;
            int k = refA ? ax : ax - 3;
            // outward normal of the reference face
            Vector3d out0 = refA ? new Vector3d(AX[ax]).mul(SG[ax])
                                 : new Vector3d(AX[ax]).mul(-SG[ax]);
            // incident face: the face of inc most anti-parallel to the reference normal
            int mi = 0;
            double bd = -1;
            for (int m = 0; m < 3; m++) {
                double dd = Math.abs(inc.u[m].dot(out0));
                if (dd > bd) { bd = dd; mi = m; }
            }
            // The incident face is the side of that axis facing the reference face.
            double sgn = -Math.signum(inc.u[mi].dot(out0));
            if (sgn == 0) sgn = 1;
            Vector3d ctr = new Vector3d(inc.p).fma(sgn * inc.h[mi], inc.u[mi]);
            int m1 = (mi + 1) % 3, m2 = (mi + 2) % 3;
            List<Vector3d> poly = new ArrayList<>(8);
            // The four corners of the incident face, in order around it.
            poly.add(new Vector3d(ctr).fma( inc.h[m1], inc.u[m1]).fma( inc.h[m2], inc.u[m2]));
            poly.add(new Vector3d(ctr).fma(-inc.h[m1], inc.u[m1]).fma( inc.h[m2], inc.u[m2]));
            poly.add(new Vector3d(ctr).fma(-inc.h[m1], inc.u[m1]).fma(-inc.h[m2], inc.u[m2]));
            poly.add(new Vector3d(ctr).fma( inc.h[m1], inc.u[m1]).fma(-inc.h[m2], inc.u[m2]));
            for (int q = 0; q < 3 && !poly.isEmpty(); q++) {
                if (q == k) continue;
                // Clipping against both side planes of the reference box for each axis other than
                // the normal axis.
                poly = clip(poly, ref.u[q], new Vector3d(ref.p).dot(ref.u[q]) + ref.h[q], 1);
                poly = clip(poly, ref.u[q], new Vector3d(ref.p).dot(ref.u[q]) - ref.h[q], -1);
            }
            // Plane of the reference face; points beyond it by more than tol lie outside and are
            // dropped.
            double ebene = new Vector3d(ref.p).dot(out0) + ref.h[k];
            for (Vector3d pt : poly)
                if (pt.dot(out0) <= ebene + tol) out.add(pt);
            // If clipping left nothing, the incident corner deepest along the normal is used.
            if (out.isEmpty()) { // fallback: deepest corner of the incident box
                double best = Double.MAX_VALUE;
                Vector3d bp = null;
                for (int c = 0; c < 8; c++) {
                    Vector3d pt = inc.corner(c, new Vector3d());
                    double sd = new Vector3d(pt).sub(ref.p).dot(out0);
                    if (sd < best) { best = sd; bp = pt; }
                }
                if (bp != null) out.add(bp);
            }
        } else {
            // edge/edge: midpoint of the closest points of the two supporting edges
            int i = (ax - 6) / 3, j = (ax - 6) % 3;
            Vector3d nab = new Vector3d(AX[ax]).mul(SG[ax]);
            // a point on the supporting edge of each box
            Vector3d pa = new Vector3d(a.p), pb = new Vector3d(b.p);
            for (int k = 0; k < 3; k++) {
                // Steps from each center to the edge nearest the other box, keeping the edge axis
                // free.
                if (k != i) pa.fma(Math.signum(a.u[k].dot(nab)) * a.h[k], a.u[k]);
                if (k != j) pb.fma(-Math.signum(b.u[k].dot(nab)) * b.h[k], b.u[k]);
            }
            Vector3d ui = a.u[i], uj = b.u[j];
            // closest points of two lines
            Vector3d r = new Vector3d(pa).sub(pb);
            // Closest points of lines pa + s·ui and pb + t·uj with unit directions; nearly
            // parallel lines use s = 0. The points are not clamped to edge length.
            double bb = ui.dot(uj), c = ui.dot(r), f = uj.dot(r);
            double den = 1 - bb * bb;
            double sa = den < 1e-8 ? 0 : (bb * f - c) / den;
            double tb = bb * sa + f;
            Vector3d p1 = new Vector3d(pa).fma(sa, ui);
            Vector3d p2 = new Vector3d(pb).fma(tb, uj);
            out.add(p1.add(p2).mul(0.5));
        }
    }

    /** Box against the collision shapes of the blocks it overlaps. Faces shared with a neighbouring
     *  full block are skipped so bodies do not catch on block seams. */
    private static void sattelwelt(ClientLevel lv, Box b) {
        OA.set(b);
        // Half extents of the rotated box's world-aligned bounds.
        double ex = Math.abs(OA.u[0].x) * OA.h[0] + Math.abs(OA.u[1].x) * OA.h[1] + Math.abs(OA.u[2].x) * OA.h[2];
        double ey = Math.abs(OA.u[0].y) * OA.h[0] + Math.abs(OA.u[1].y) * OA.h[1] + Math.abs(OA.u[2].y) * OA.h[2];
        double ez = Math.abs(OA.u[0].z) * OA.h[0] + Math.abs(OA.u[1].z) * OA.h[1] + Math.abs(OA.u[2].z) * OA.h[2];
        int x0 = (int) Math.floor(b.p.x - ex), x1 = (int) Math.floor(b.p.x + ex);
        int y0 = (int) Math.floor(b.p.y - ey), y1 = (int) Math.floor(b.p.y + ey);
        int z0 = (int) Math.floor(b.p.z - ez), z1 = (int) Math.floor(b.p.z + ez);
        // Bodies overlapping more than 400 block cells, or 64 with a vehicle, get no world
        // contacts this substep; a 2×2×2 box usually covers 27.
        if ((x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > (b.fahrzeug != null ? 64 : 400)) return;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    mp.set(x, y, z);
                    BlockState st = lv.getBlockState(mp);
                    if (st.isAir()) continue;
                    VoxelShape sh = st.getCollisionShape(lv, mp);
                    if (sh.isEmpty()) continue;
                    // A block shape may consist of several boxes, each tested alone.
                    for (AABB bb : sh.toAabbs()) {
                        OB.setAabb(x + bb.minX, y + bb.minY, z + bb.minZ, x + bb.maxX, y + bb.maxY, z + bb.maxZ);
                        if (!sat(OA, OB)) continue;
                        int best = -1; double bv = Double.MAX_VALUE;
                        for (int i = 0; i < 15; i++) {
                            if (!OK[i]) continue;
                            // A face of a full block cube whose neighbour on the body's side is
                            // solid lies inside solid ground and is skipped.
                            if (i >= 3 && i < 6) {
                                int k = i - 3;
                                int nx = k == 0 ? (int) -SG[i] : 0;
                                int ny = k == 1 ? (int) -SG[i] : 0;
                                int nz = k == 2 ? (int) -SG[i] : 0;
                                if (fest(lv, x + nx, y + ny, z + nz)
                                    && bb.minX <= 0.001 && bb.minY <= 0.001 && bb.minZ <= 0.001
                                    && bb.maxX >= 0.999 && bb.maxY >= 0.999 && bb.maxZ >= 0.999) continue;
                            }
                            // Edge axes are penalized (×1.05 + 0.002) so face contacts win near
                            // ties.
                            double v = i >= 6 ? OV[i] * 1.05 + 0.002 : OV[i];
                            if (v < bv) { bv = v; best = i; }
                        }
                        if (best < 0) continue;
                        // The normal points from the block toward the body.
                        Vector3d n = new Vector3d(AX[best]).mul(-SG[best]);
                        kontakte(OA, OB, best, PTS);
                        if (PTS.isEmpty()) continue;
                        b.contact = true;
                        // PTS is reused, so the points are copied.
                        KONT.add(new Kontakt(b, null, n, new ArrayList<>(PTS), OV[best], b.restitution, b.friction));
                    }
                }
    }

    /** Collision with the world: spheres and capsules via sphere samples, boxes via SAT. */
    private static void collideWorld(ClientLevel lv, Box b) {
        if (b.kugel) { kugelWeltAn(lv, b, b.p, b.hx); return; }
        if (b.kapsel) {
            int n = proben(b);
            for (int i = 0; i < n; i++) kugelWeltAn(lv, b, PROBEN[i], b.hy);
            return;
        }
        sattelwelt(lv, b);
    }

    /** Sphere sample centers: the body center, or points along the capsule axis. */
    private static final Vector3d[] PROBEN = new Vector3d[6];
    static { for (int i = 0; i < PROBEN.length; i++) PROBEN[i] = new Vector3d(); }

    private static int proben(Box b) {
        // Non-capsule bodies sample only their center.
        if (!b.kapsel) { PROBEN[0].set(b.p); return 1; }
        double halb = Math.max(0, b.hx - b.hy);
        // Samples spaced no more than one radius apart, 2 to 6: hx 1, hy 0.25 gives 7, clamped to
        // 6.
        int n = halb < 1e-6 ? 1 : Math.max(2, Math.min(PROBEN.length, (int) Math.ceil(2 * halb / b.hy) + 1));
        Vector3d ax = b.q.transform(new Vector3d(1, 0, 0));
        for (int i = 0; i < n; i++)
            PROBEN[i].set(b.p).fma((n == 1 ? 0 : (-halb + 2 * halb * i / (n - 1))), ax);
        return n;
    }

    /** sphere or capsule */
    private static boolean rund(Box b) { return b.kugel || b.kapsel; }
    private static double rundR(Box b) { return b.kugel ? b.hx : b.hy; }

    /** Sphere (center c, radius r) against block shapes; keeps the three deepest contacts. */
    private static void kugelWeltAn(ClientLevel lv, Box b, Vector3d c, double r) {
        // Block cells overlapped by the sphere's bounding cube.
        int x0 = (int) Math.floor(c.x - r), x1 = (int) Math.floor(c.x + r);
        int y0 = (int) Math.floor(c.y - r), y1 = (int) Math.floor(c.y + r);
        int z0 = (int) Math.floor(c.z - r), z1 = (int) Math.floor(c.z + r);
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Three slots keep the deepest contacts found.
        double[] tiefe = {0, 0, 0};
        Vector3d[] ns = new Vector3d[3], ps = new Vector3d[3];
        BlockState[] bst = new BlockState[3];
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    mp.set(x, y, z);
                    BlockState st = lv.getBlockState(mp);
                    if (st.isAir()) continue;
                    VoxelShape sh = st.getCollisionShape(lv, mp);
                    if (sh.isEmpty()) continue;
                    for (AABB bb : sh.toAabbs()) {
                        double minX = x + bb.minX, minY = y + bb.minY, minZ = z + bb.minZ,
                            maxX = x + bb.maxX, maxY = y + bb.maxY, maxZ = z + bb.maxZ;
                        double cx = Math.max(minX, Math.min(c.x, maxX));
                        double cy = Math.max(minY, Math.min(c.y, maxY));
                        double cz = Math.max(minZ, Math.min(c.z, maxZ));
                        double dx = c.x - cx, dy = c.y - cy, dz = c.z - cz;
                        double d2 = dx * dx + dy * dy + dz * dz;
                        if (d2 >= r * r) continue;
                        Vector3d n; double depth;
                        if (d2 > 1e-12) {
                            double d = Math.sqrt(d2);
                            // Normal from the closest point of the shape toward the sphere center.
                            n = new Vector3d(dx / d, dy / d, dz / d);
                            depth = r - d;
                        } else {
                            // center inside the box: push out through the nearest face
                            double[] w = {c.x - minX, maxX - c.x, c.y - minY, maxY - c.y,
                                          c.z - minZ, maxZ - c.z};
                            int k = 0;
                            for (int i = 1; i < 6; i++) if (w[i] < w[k]) k = i;
                            n = new Vector3d(k == 0 ? -1 : k == 1 ? 1 : 0, k == 2 ? -1 : k == 3 ? 1 : 0,
                                             k == 4 ? -1 : k == 5 ? 1 : 0);
                            // Depth reaches out through the nearest face plus the radius.
                            depth = r + w[k];
                        }
                        // replace the shallowest of the three slots
                        int slot = -1;
                        for (int i = 0; i < 3; i++) {
                            // Empty slots hold depth 0 and fill first; after that a deeper contact
                            // replaces the shallowest.
                            if (depth > tiefe[i] && (slot < 0 || tiefe[i] < tiefe[slot])) slot = i;
                        }
                        if (slot < 0) continue;
                        tiefe[slot] = depth;
                        ns[slot] = n; ps[slot] = new Vector3d(cx, cy, cz);
                        bst[slot] = st;
                    }
                }
        for (int i = 0; i < 3; i++) {
            if (ns[i] == null) continue;
            b.contact = true;
            List<Vector3d> pts = new ArrayList<>(1);
            pts.add(ps[i]);
            // Depth is capped at 0.5 to bound the bias.
            KONT.add(new Kontakt(b, null, ns[i], pts, Math.min(tiefe[i], 0.5), b.restitution, b.friction));
            // rolling resistance from the ground surface
            if (ns[i].y > 0.5 && bst[i] != null)
                b.rollw = Math.max(b.rollw, Mat.flaeche(bst[i]).rollw());
        }
    }

    // ---------- round bodies ----------

    private static boolean kugelKoerper(Box a, Box b, Vector3d nOut, List<Vector3d> ptsOut,
                                        double[] tiefeOut) {
        return kugelAn(a.p, a.hx, b, nOut, ptsOut, tiefeOut);
    }

    /** Sphere (center c, radius r) against body b; normal points from b toward the sphere. */
    private static boolean kugelAn(Vector3d c, double r, Box b, Vector3d nOut, List<Vector3d> ptsOut,
                                   double[] tiefeOut) {
        if (rund(b)) {
            Vector3d m = b.p; double br = rundR(b);
            // For a capsule the nearest point on its axis segment stands in for its center.
            if (b.kapsel) { // closest point on the capsule axis
                double halb = Math.max(0, b.hx - b.hy);
                Vector3d ax = b.q.transform(new Vector3d(1, 0, 0));
                // Projection onto the axis clamped to the half segment.
                double t = Math.max(-halb, Math.min(halb, new Vector3d(c).sub(b.p).dot(ax)));
                m = new Vector3d(b.p).fma(t, ax);
            }
            Vector3d d = new Vector3d(c).sub(m);
            double l = d.length(), s = r + br;
            if (l >= s) return false;
            // Coinciding centers push straight up.
            if (l < 1e-9) d.set(0, 1, 0); else d.div(l);
            nOut.set(d);
            // Contact point on b's surface along the normal.
            ptsOut.add(new Vector3d(m).fma(br, d));
            tiefeOut[0] = s - l;
            return true;
        }
        // The sphere center in b's body frame, clamped into the box for its closest point.
        Vector3d lok = new Vector3d(c).sub(b.p);
        Quaterniond inv = new Quaterniond(b.q).conjugate();
        inv.transform(lok);
        double[] h = {b.hx, b.hy, b.hz};
        double[] cl = {Math.max(-h[0], Math.min(h[0], lok.x)),
                       Math.max(-h[1], Math.min(h[1], lok.y)),
                       Math.max(-h[2], Math.min(h[2], lok.z))};
        double dx = lok.x - cl[0], dy = lok.y - cl[1], dz = lok.z - cl[2];
        double d2 = dx * dx + dy * dy + dz * dz;
        if (d2 >= r * r) return false;
        Vector3d cp = new Vector3d(cl[0], cl[1], cl[2]); // contact point in body space
        Vector3d nl; // normal in body space
        if (d2 > 1e-12) {
            double d = Math.sqrt(d2);
            nl = new Vector3d(dx / d, dy / d, dz / d);
            tiefeOut[0] = r - d;
        } else {
            // A center inside the box leaves through the nearest face.
            double[] w = {h[0] + lok.x, h[0] - lok.x, h[1] + lok.y, h[1] - lok.y, h[2] + lok.z, h[2] - lok.z};
            int k = 0;
            for (int i = 1; i < 6; i++) if (w[i] < w[k]) k = i;
            nl = new Vector3d(k == 0 ? -1 : k == 1 ? 1 : 0, k == 2 ? -1 : k == 3 ? 1 : 0, k == 4 ? -1 : k == 5 ? 1 : 0);
            tiefeOut[0] = r + w[k];
            // The contact point is moved onto that face.
            if (k < 2) cp.x = k == 0 ? -h[0] : h[0];
            else if (k < 4) cp.y = k == 2 ? -h[1] : h[1];
            else cp.z = k == 4 ? -h[2] : h[2];
        }
        b.q.transform(nl);
        b.q.transform(cp).add(b.p);
        nOut.set(nl);
        ptsOut.add(cp);
        return true;
    }

    /** Single restitution and friction impulse between a and b (b may be null). */
    private static void impulse(Box a, Box b, Vector3d n, Vector3d ra, Vector3d rb,
                                Vector3d vrel, double vn, double e) {
        Vector3d tmp = new Vector3d();
        double denom = a.invM + k(a, n, ra, tmp) + (b != null ? b.invM + k(b, n, rb, tmp) : 0);
        // One-shot normal impulse with restitution e, no accumulation.
        double j = -(1 + e) * vn / denom;
        apply(a, new Vector3d(n).mul(j), ra, 1);
        if (b != null) apply(b, new Vector3d(n).mul(j), rb, -1);
        Vector3d vt = new Vector3d(vrel).fma(-vn, n);
        double vtl = vt.length();
        if (vtl > 1e-6) {
            Vector3d t = new Vector3d(vt).div(vtl);
            double dT = a.invM + k(a, t, ra, tmp) + (b != null ? b.invM + k(b, t, rb, tmp) : 0);
            // Friction stops the sliding but never exceeds friction times the normal impulse.
            double jt = Math.min(vtl / dT, a.friction * Math.abs(j));
            apply(a, new Vector3d(t).mul(-jt), ra, 1);
            if (b != null) apply(b, new Vector3d(t).mul(-jt), rb, -1);
        }
    }

    /** angular part of the effective inverse mass along n at lever arm r */
    static double k(Box b, Vector3d n, Vector3d r, Vector3d tmp) {
        // Angular part n·((I⁻¹(r×n))×r) of the effective inverse mass along n.
        Vector3d rn = new Vector3d(r).cross(n);
        b.invI(rn, tmp);
        return new Vector3d(tmp).cross(r).dot(n);
    }

    /** applies sign * impulse at lever arm r */
    static void apply(Box b, Vector3d impulse, Vector3d r, int sign) {
        // Sign -1 applies the opposite impulse to the partner.
        b.v.fma(sign * b.invM, impulse);
        Vector3d torque = new Vector3d(r).cross(impulse);
        Vector3d dw = new Vector3d();
        b.invI(torque, dw);
        b.w.fma(sign, dw);
    }

    /** Body/body collision; pairs in contact are recorded in PAARE for island sleeping. */
    private static void collideBodies(Box a, Box b) {
        // Two sleeping bodies cannot start a contact.
        if (a.sleep && b.sleep) return;
        // Both directions of the layer and mask test must pass.
        if ((a.ebene & b.maske) == 0 || (b.ebene & a.maske) == 0) return;
        if (rund(a) || rund(b)) { rundKontakt(a, b); return; }
        // Sum of all half extents bounds the center distance at which the boxes can touch.
        double rr = a.hx + a.hy + a.hz + b.hx + b.hy + b.hz;
        if (a.p.distanceSquared(b.p) > rr * rr) return;
        OA.set(a); OB.set(b);
        if (!sat(OA, OB)) return;
        int best = -1; double bv = Double.MAX_VALUE;
        for (int i = 0; i < 15; i++) if (OK[i]) {
            double v = i >= 6 ? OV[i] * 1.05 + 0.002 : OV[i];
            if (v < bv) { bv = v; best = i; }
        }
        if (best < 0) return;
        Vector3d n = new Vector3d(AX[best]).mul(-SG[best]);
        kontakte(OA, OB, best, PTS);
        // Depth is capped at 0.5 like world contacts.
        double depth = Math.min(OV[best], 0.5);
        if (PTS.isEmpty()) return;
        if (a.fest && b.fest) return;
        b.contact = true;
        a.contact = true;
        // If a is fixed, b becomes the moving body and the normal is flipped so it points toward
        // it.
        boolean tausch = a.fest;
        Box mv = tausch ? b : a, st = tausch ? a : b;
        Vector3d nn = tausch ? new Vector3d(n).negate() : n;
        // Recording the pair links both into one sleep island.
        PAARE.add(a); PAARE.add(b);
        KONT.add(new Kontakt(mv, st, nn, new ArrayList<>(PTS), depth,
            Math.min(a.restitution, b.restitution), Math.sqrt(a.friction * b.friction)));
    }

    /** Contacts of a sphere or capsule with another body via its sphere samples; at most three. */
    private static void rundKontakt(Box a, Box b) {
        // Two fixed bodies never interact.
        if (a.fest && b.fest) return;
        boolean aRund = rund(a);
        // If both are round, a is the sampled body.
        Box k = aRund ? a : b, o = aRund ? b : a;
        // Bounding-sphere cull before sampling.
        if (k.p.distanceSquared(o.p) > sq(k.reach + o.reach)) return;
        double r = rundR(k);
        int n = proben(k);
        Vector3d[] ns = new Vector3d[3], ps = new Vector3d[3];
        double[] tf = {0, 0, 0};
        Vector3d nn = new Vector3d(); double[] t = new double[1];
        for (int i = 0; i < n; i++) {
            List<Vector3d> pts = new ArrayList<>(1);
            if (!kugelAn(PROBEN[i], r, o, nn, pts, t)) continue;
            int slot = -1;
            for (int j = 0; j < 3; j++) if (t[0] > tf[j] && (slot < 0 || tf[j] < tf[slot])) slot = j;
            if (slot < 0) continue;
            tf[slot] = t[0];
            ns[slot] = new Vector3d(nn);
            ps[slot] = pts.get(0);
        }
        for (int j = 0; j < 3; j++) {
            if (ns[j] == null) continue;
            // kugelAn's normal points toward the sphere body; it is flipped when that body is b.
            Vector3d nz = aRund ? ns[j] : ns[j].negate(); // normal pointing toward a
            b.contact = true; a.contact = true;
            boolean tausch = a.fest;
            Box mv = tausch ? b : a, st = tausch ? a : b;
            List<Vector3d> pts = new ArrayList<>(1);
            pts.add(ps[j]);
            PAARE.add(a); PAARE.add(b);
            KONT.add(new Kontakt(mv, st, tausch ? new Vector3d(nz).negate() : nz, pts,
                Math.min(tf[j], 0.5), Math.min(a.restitution, b.restitution),
                Math.sqrt(a.friction * b.friction)));
        }
    }

    // ---------- factories ----------

    /** Cylinder collided as a capsule along local x. */
    static Box neuZylinder(ClientLevel lv, String block, double x, double y, double z,
                           double hl, double r, double rest, double fric) {
        // Length is at least the radius so the capsule's half segment hl - r is never negative.
        hl = Math.max(hl, r);
        // Cylinder volume times 3 plus 0.2, matching the box rule.
        double m = Math.PI * r * r * 2 * hl * 3.0 + 0.2;
        Box b = neuMasse(lv, block, x, y, z, hl, r, r, rest, fric, m);
        if (b == null) return null;
        b.kapsel = true;
        double lang = 2 * hl;
        // solid cylinder inertia
        b.ix = 1.0 / (0.5 * m * r * r);
        b.iy = b.iz = 1.0 / (m * (3 * r * r + lang * lang) / 12.0);
        b.e.zylinder = true;
        return b;
    }

    private static double sq(double v) { return v * v; }

    /** Body with an explicit mass. */
    static Box neuMasse(ClientLevel lv, String block, double x, double y, double z,
                        double hx, double hy, double hz, double rest, double fric, double masse) {
        // Returns null once Cfg.physMaxKoerper bodies exist.
        if (BOXES.size() >= Cfg.physMaxKoerper()) return null;
        // Waking all free bodies lets them react to the new one.
        for (Box o : BOXES) if (!o.fest) o.sleep = false;
        Box b = new Box(lv, block, x, y, z, hx, hy, hz, rest, fric, masse);
        BOXES.add(b);
        // Forces the sweep order to be rebuilt.
        boxVer++;
        Sync.registriere(b);
        return b;
    }

    /** Solid sphere. */
    static Box neuKugel(ClientLevel lv, String block, double x, double y, double z, double r,
                        double rest, double fric) {
        // Sphere volume times 3 plus 0.2; inverse inertia of a solid ball is 5/(2mr²).
        double m = (4.0 / 3.0) * Math.PI * r * r * r * 3.0 + 0.2;
        Box b = neuMasse(lv, block, x, y, z, r, r, r, rest, fric, m);
        if (b == null) return null;
        b.kugel = true;
        double d = 5.0 / (2.0 * m * r * r);
        b.ix = b.iy = b.iz = d;
        b.e.kugel = true;
        return b;
    }

    private static Box neu(ClientLevel lv, String block, double x, double y, double z,
                           double hx, double hy, double hz, double rest, double fric, Random r, boolean zufallDrehung) {
        // Same limit and wake-up as neuMasse, but the mass comes from the volume.
        if (BOXES.size() >= Cfg.physMaxKoerper()) return null;
        for (Box o : BOXES) if (!o.fest) o.sleep = false;
        Box b = new Box(lv, block, x, y, z, hx, hy, hz, rest, fric);
        // Random yaw over a full turn, pitch and roll within ±0.4 rad.
        if (zufallDrehung) b.q.rotationYXZ(r.nextDouble() * Math.PI * 2, (r.nextDouble() - 0.5) * 0.8, (r.nextDouble() - 0.5) * 0.8);
        BOXES.add(b);
        boxVer++;
        Sync.registriere(b);
        return b;
    }

    /** Pile of up to 40 randomly rotated bodies dropped above the position; an explicit
     *  material overrides restitution, friction and block. */
    static List<Phys.Obj> haufen(ClientLevel lv, String art, double x, double y, double z, int n, long seed, Mat.M mat) {
        // A fixed seed reproduces the same layout.
        Random r = new Random(seed);
        List<Phys.Obj> out = new ArrayList<>();
        // Between 1 and 40 bodies.
        for (int i = 0; i < Math.max(1, Math.min(40, n)); i++) {
            double ox = (r.nextDouble() - 0.5) * 1.6, oz = (r.nextDouble() - 0.5) * 1.6;
            // Each body spawns 0.9 higher than the last, within ±0.8 horizontally.
            double oy = 1.0 + i * 0.9;
            Box b = switch (art) {
                case "fass" -> neu(lv, "minecraft:barrel", x + ox, y + oy, z + oz, 0.4, 0.5, 0.4, 0.15, 0.5, r, true);
                case "stein" -> {
                    // Stones vary: half size 0.22 to 0.42, height 0.7 to 1.2 times that.
                    double h = 0.22 + r.nextDouble() * 0.2;
                    yield neu(lv, r.nextBoolean() ? "minecraft:cobblestone" : "minecraft:stone",
                        x + ox, y + oy, z + oz, h, h * (0.7 + r.nextDouble() * 0.5), h, 0.2, 0.6, r, true);
                }
                case "gummi" -> neu(lv, i % 2 == 0 ? "minecraft:slime_block" : "minecraft:honey_block",
                    x + ox, y + oy, z + oz, 0.35, 0.35, 0.35, 0.8, 0.3, r, true);
                default -> { // wood
                    double h = 0.3 + r.nextDouble() * 0.15;
                    yield neu(lv, i % 2 == 0 ? "minecraft:oak_planks" : "minecraft:spruce_planks",
                        x + ox, y + oy, z + oz, h, h, h, 0.15, 0.55, r, true);
                }
            };
            // A null body means the cap was reached, so no more are made.
            if (b == null) break;
            // Without an explicit material one is chosen by kind.
            b.mat = mat != null ? mat : Mat.get(switch (art) {
                case "stein" -> "stein"; case "gummi" -> "gummi"; default -> "holz"; });
            if (mat != null) { b.restitution = mat.rest(); b.friction = mat.fric(); b.e.setBlock(mat.block()); }
            // random initial spin
            b.w.set((r.nextDouble() - 0.5) * 3, (r.nextDouble() - 0.5) * 3, (r.nextDouble() - 0.5) * 3);
            out.add(b);
        }
        return out;
    }

    /** Two side-by-side stacks of crates. */
    static List<Phys.Obj> stapel(ClientLevel lv, double x, double y, double z, int hoehe, long seed) {
        // Seeded jitter of ±0.03 keeps the stacks from being perfectly aligned.
        Random r = new Random(seed);
        List<Phys.Obj> out = new ArrayList<>();
        // Two columns 0.85 apart, 1 to 10 high, crates 0.8 wide stacked 0.84 apart.
        for (int s = 0; s < 2; s++)
            for (int i = 0; i < Math.max(1, Math.min(10, hoehe)); i++) {
                Box b = neu(lv, ((i + s) % 2 == 0) ? "minecraft:oak_planks" : "minecraft:spruce_planks",
                    x + s * 0.85 + (r.nextDouble() - 0.5) * 0.06,
                    y + 0.42 + i * 0.84, z + (r.nextDouble() - 0.5) * 0.06,
                    0.4, 0.4, 0.4, 0.10, 0.70, r, false);
                if (b == null) break;
                out.add(b);
            }
        return out;
    }

    /** Row of dominoes along the view direction; the first one is tipped over. */
    static List<Phys.Obj> domino(ClientLevel lv, double x, double y, double z, int n, double blickYaw) {
        List<Phys.Obj> out = new ArrayList<>();
        double yr = Math.toRadians(blickYaw);
        // Yaw 0 gives +z, 90 degrees gives -x.
        double dx = -Math.sin(yr), dz = Math.cos(yr); // row direction
        // Between 2 and 40 dominoes, 0.62 apart and 1.0 tall, so each falling one reaches the
        // next.
        for (int i = 0; i < Math.max(2, Math.min(40, n)); i++) {
            Box b = neu(lv, i % 2 == 0 ? "minecraft:white_concrete" : "minecraft:black_concrete",
                x + dx * i * 0.62, y + 0.53, z + dz * i * 0.62, 0.30, 0.50, 0.07, 0.05, 0.60, new Random(i), false);
            if (b == null) break;
            // Rotating by -yaw turns the thin local z axis along the row.
            b.q.rotationY(-yr); // face along the row
            if (i == 0) { // tip the first one toward the rest
                // w × up = (dx, 0, dz), so the top of the first one tips along the row.
                b.w.set(dz * 2.2, 0, -dx * 2.2);
                b.v.set(dx * 0.4, 0, dz * 0.4);
            }
            out.add(b);
        }
        return out;
    }

    // ---------- joints ----------

    /** Joint between two bodies; la and lb are anchors in local coordinates (lb in world space if b is null). */
    static final class Joint {
        final Box a, b; // b == null: attached to the world
        /**
         * Local anchors; lb is a world point when b is null.
         */
        final Vector3d la = new Vector3d(), lb = new Vector3d();
        Vector3d axisA, axisB, axisW; // hinge axis: local in a, local in b, world
        /** reference direction for hinge angle limits */
        Vector3d refA, refW;
        /**
         * maxLen and minLen -1 mean no limit; lo and hi NaN leave the hinge open.
         */
        double maxLen = -1, lo = Double.NaN, hi = Double.NaN;
        /**
         * Motor target speed and blend, return spring strength, and damping fraction per solve.
         */
        double motorW, motorK, rueck, daempf;
        PhysRender.Part seil;
        /**
         * sx, sy, sz record the visual's spawn position; breite is its width.
         */
        double sx, sy, sz, minLen = -1, breite = 0.04;
        double federK, federD, ruhe; // spring: stiffness, damping, rest length
        Quaterniond relQ; // relative rotation for fixed joints
        /** cone joint: maximum opening angle */
        double konus;
        Vector3d konusA, konusB, konusW;
        /** break threshold as a multiple of the attached weight; 0 = unbreakable */
        double reiss;
        double last;    // impulse applied in the current step
        double lastEma; // smoothed force
        /**
         * Solves since creation, counted only for breakable joints.
         */
        int alter;      // steps since creation

        /** anchor of a relative to its center, in world space */
        private Vector3d pa() {
            return a.q.transform(new Vector3d(la));
        }

        Joint(Box a, Box b) {
            this.a = a;
            this.b = b;
        }

        void weg() {
            if (seil != null) seil.discard();
        }

        void loese(double dt) {
            // Nothing to move when both ends are fixed.
            if (a.fest && (b == null || b.fest)) return;
            // Joints do not wake two sleeping ends themselves.
            if (a.sleep && (b == null || b.sleep)) return;
            last = 0;
            loese1(dt);
            if (reiss <= 0) return;
            // grace period after creation before the joint may break
            if (++alter <= 10) return;
            // Total movable mass attached.
            double m = 0;
            if (!a.fest) m += 1.0 / a.invM;
            if (b != null && !b.fest) m += 1.0 / b.invM;
            // Impulse over dt as force, smoothed with weight 0.3.
            double kraft = last / dt;
            lastEma = lastEma * 0.7 + kraft * 0.3;
            // Breaks when the smoothed force exceeds reiss times the weight: mass 2 and reiss 3
            // break above about 58.9.
            if (m > 0 && lastEma > reiss * m * G) reisse(lastEma / (m * G));
        }

        /** Removes the joint, wakes the bodies and reports the break. */
        private void reisse(double faktor) {
            // simulate iterates a copy of JOINTS, so removal here does not disturb that loop.
            JOINTS.remove(this);
            weg();
            a.sleep = false; a.calm = 0;
            if (b != null) {
                b.sleep = false; b.calm = 0;
            }
            Vector3d c = new Vector3d(a.p).add(a.q.transform(new Vector3d(la)));
            PhysEvents.reisst(a, b, c, faktor);
        }

        /**
         * The kind is picked by precedence: spring first, then rope or rod, else point joint with
         * optional hinge, cone and fixed parts.
         */
        private void loese1(double dt) {
            Vector3d ra = pa();
            Vector3d rb = b == null ? null : b.q.transform(new Vector3d(lb));
            Vector3d wa = new Vector3d(a.p).add(ra);
            Vector3d wb = b == null ? new Vector3d(lb) : new Vector3d(b.p).add(rb);
            // err points from a's anchor to b's.
            Vector3d err = wb.sub(wa);
            double ma = a.fest ? 0 : a.invM;
            double mb = b == null || b.fest ? 0 : b.invM;
            double tot = ma + mb;
            if (tot <= 0) return;

            // spring
            if (federK > 0) {
                double d = err.length();
                // Coinciding anchors give no direction.
                if (d < 1e-6) return;
                Vector3d n = new Vector3d(err).div(d);
                double vr = rel(ra, rb).dot(n);
                // Damped spring along n: k 40, rest 1, length 1.5 and no motion give 20, an
                // impulse of 0.25 at dt 0.0125.
                double kraft = federK * (d - ruhe) - federD * vr;
                last += Math.abs(kraft) * dt;
                Vector3d imp = new Vector3d(n).mul(kraft * dt);
                // Bodies are only woken when the length is more than 2 cm from rest.
                if (!a.fest) { apply(a, imp, ra, 1); if (Math.abs(d - ruhe) > 0.02) { a.sleep = false; a.calm = 0; } }
                if (b != null && !b.fest) { apply(b, imp, rb, -1); if (Math.abs(d - ruhe) > 0.02) { b.sleep = false; b.calm = 0; } }
                return;
            }

            // rope / rod: only acts outside the allowed length range
            if (maxLen > 0 || minLen > 0) {
                double d = err.length();
                // The target is maxLen when too long, minLen when too short, else the rope is
                // slack.
                double zielLen = maxLen > 0 && d > maxLen ? maxLen
                    : minLen > 0 && d < minLen ? minLen : -1;
                if (zielLen < 0) return;
                Vector3d n = new Vector3d(err).div(Math.max(d, 1e-9));
                double over = d - zielLen;
                // 80 percent of the violation is removed, split by inverse mass: over 0.1 with
                // equal masses moves each by 0.04.
                if (!a.fest) a.p.fma(over * 0.8 * ma / tot, n);
                if (b != null && !b.fest) b.p.fma(-over * 0.8 * mb / tot, n);
                Vector3d vrel = rel(ra, rb);
                double vn = vrel.dot(n);
                last += Math.abs(over) * 0.8 / Math.max(1e-9, tot);
                // remove only the velocity that increases the violation
                if (over > 0 ? vn < 0 : vn > 0) stoss(n, ra, rb, vn);
                return;
            }

            // point joint: pull the anchors together, then cancel relative velocity on all axes
            if (!a.fest) a.p.fma(0.8 * ma / tot, err);
            if (b != null && !b.fest) b.p.fma(-0.8 * mb / tot, err);

            // Removing relative anchor velocity along all three world axes holds the anchor point
            // rigid.
            Vector3d[] ax = {new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), new Vector3d(0, 0, 1)};
            for (Vector3d n : ax) {
                Vector3d vrel = rel(ra, rb);
                stoss(n, ra, rb, vrel.dot(n));
            }
            if (axisA != null) scharnier(dt);
            if (konus > 0) kegel();
            if (relQ != null) schweiss();
        }

        private Vector3d rel(Vector3d ra, Vector3d rb) {
            Vector3d v = new Vector3d(a.w).cross(ra).add(a.v);
            if (b != null) v.sub(new Vector3d(b.w).cross(rb).add(b.v));
            return v;
        }

        private void stoss(Vector3d n, Vector3d ra, Vector3d rb, double vn) {
            Vector3d tmp = new Vector3d();
            double denom = (a.fest ? 0 : a.invM + k(a, n, ra, tmp))
                + (b != null && !b.fest ? b.invM + k(b, n, rb, tmp) : 0);
            if (denom <= 1e-9) return;
            // Inelastic impulse that zeroes relative velocity along n.
            double j = -vn / denom; // inelastic
            last += Math.abs(j);
            if (!a.fest) apply(a, new Vector3d(n).mul(j), ra, 1);
            if (b != null && !b.fest) apply(b, new Vector3d(n).mul(j), rb, -1);
        }

        /** Cone limit: rotates the bodies back into the cone and removes the opening angular velocity. */
        private void kegel() {
            Vector3d u = a.q.transform(new Vector3d(konusA));
            Vector3d v = b == null ? new Vector3d(konusW) : b.q.transform(new Vector3d(konusB));
            // Clamped so acos gets no rounding overshoot.
            double c = Math.max(-1, Math.min(1, u.dot(v)));
            double ang = Math.acos(c);
            if (ang <= konus) return;
            Vector3d ax = new Vector3d(u).cross(v);
            double sin = ax.length();
            // Nearly opposite axes give no usable rotation axis.
            if (sin < 1e-6) return;
            ax.div(sin);
            // Excess over the cone; split half and half when b can move.
            double zu = ang - konus;
            boolean bBew = b != null && !b.fest;
            double fa = bBew ? 0.5 : 1.0;
            if (!a.fest) a.q.premul(new Quaterniond().rotateAxis(zu * fa, ax.x, ax.y, ax.z)).normalize();
            if (bBew) b.q.premul(new Quaterniond().rotateAxis(-zu * 0.5, ax.x, ax.y, ax.z)).normalize();
            Vector3d wrel = new Vector3d(a.w);
            if (b != null) wrel.sub(b.w);
            double wc = wrel.dot(ax);
            // Relative spin along ax below zero turns u away from v and is removed.
            if (wc < 0) { // still opening
                if (!a.fest) a.w.fma(-wc * fa, ax);
                if (bBew) b.w.fma(wc * 0.5, ax);
            }
        }

        /** Hinge angle limits in degrees (NaN = open), optional return spring and damping. */
        void grenzen(double loGrad, double hiGrad, double rueckK, double daempfK) {
            // Limits only apply to hinges.
            if (axisA == null) return;
            // reference direction perpendicular to the axis
            Vector3d ref = Math.abs(axisA.y) < 0.9 ? new Vector3d(0, 1, 0) : new Vector3d(1, 0, 0);
            ref.fma(-ref.dot(axisA), axisA).normalize();
            refA = ref;
            Vector3d w = a.q.transform(new Vector3d(ref));
            refW = b == null ? w : new Quaterniond(b.q).conjugate().transform(new Vector3d(w));
            lo = Double.isNaN(loGrad) ? Double.NaN : Math.toRadians(loGrad);
            hi = Double.isNaN(hiGrad) ? Double.NaN : Math.toRadians(hiGrad);
            if (rueckK > 0) rueck = rueckK;
            if (daempfK > 0) daempf = daempfK;
        }

        /** Fixed joint: pulls the relative rotation toward relQ and removes relative angular velocity. */
        private void schweiss() {
            // Orientation a must reach: relQ alone for the world, else b's rotation times relQ.
            Quaterniond ziel = b == null ? new Quaterniond(relQ) : new Quaterniond(b.q).mul(relQ);
            Quaterniond dq = new Quaterniond(ziel).mul(new Quaterniond(a.q).conjugate());
            // Flipping the sign picks the shorter of the two equal rotations.
            if (dq.w < 0) { dq.x = -dq.x; dq.y = -dq.y; dq.z = -dq.z; dq.w = -dq.w; }
            double ang = 2.0 * Math.acos(Math.min(1, dq.w));
            boolean bBew = b != null && !b.fest;
            double fa = a.fest ? 0 : (bBew ? 0.5 : 1.0);
            if (ang > 0.0001) {
                double sn = Math.sqrt(Math.max(1e-12, 1 - dq.w * dq.w));
                double ax = dq.x / sn, ay = dq.y / sn, az = dq.z / sn;
                // 80 percent of the error per solve, shared half and half with a movable b.
                if (!a.fest) a.q.premul(new Quaterniond().rotateAxis(ang * 0.8 * fa, ax, ay, az)).normalize();
                if (bBew) b.q.premul(new Quaterniond().rotateAxis(-ang * 0.8 * 0.5, ax, ay, az)).normalize();
            }
            Vector3d wrel = new Vector3d(a.w);
            if (b != null) wrel.sub(b.w);
            // Relative spin is removed entirely, or split when both move.
            if (!a.fest) a.w.fma(-fa, wrel);
            if (bBew) b.w.fma(0.5, wrel);
        }

        private void scharnier(double dt) {
            // align the hinge axes
            Vector3d ax = a.q.transform(new Vector3d(axisA));
            Vector3d ziel = b == null ? new Vector3d(axisW) : b.q.transform(new Vector3d(axisB));
            Vector3d c = new Vector3d(ax).cross(ziel);
            double sin = c.length();
            if (sin > 1e-6) {
                // Half the misalignment angle is corrected on each side per solve.
                double ang = Math.asin(Math.min(1, sin)) * 0.5;
                Quaterniond corr = new Quaterniond().rotateAxis(ang, c.x / sin, c.y / sin, c.z / sin);
                if (!a.fest) a.q.premul(corr).normalize();
                if (b != null && !b.fest) b.q.premul(new Quaterniond(corr).conjugate()).normalize();
            }
            // damp relative rotation perpendicular to the axis
            Vector3d wrel = new Vector3d(a.w);
            if (b != null) wrel.sub(b.w);
            double par = wrel.dot(ax);
            Vector3d perp = new Vector3d(wrel).fma(-par, ax);
            // 90 percent of relative spin across the axis is removed.
            if (!a.fest) a.w.fma(-0.9, perp);
            if (b != null && !b.fest) b.w.fma(0.9, perp);
            // limits, spring and motor act on a, or on b with opposite sign when a is fixed
            Box m = a.fest && b != null && !b.fest ? b : a;
            double s = m == a ? 1 : -1;
            // hinge angle relative to the reference direction
            double ang = Double.NaN;
            if (refA != null) {
                Vector3d r = a.q.transform(new Vector3d(refA));
                Vector3d t = b == null ? new Vector3d(refW) : b.q.transform(new Vector3d(refW));
                // Signed angle from t to r around the hinge axis.
                ang = Math.atan2(ax.dot(new Vector3d(t).cross(r)), t.dot(r));
            }
            if (!Double.isNaN(ang)) {
                if (!Double.isNaN(hi) && ang > hi) {
                    // Beyond hi the body is rotated back and spin pushing further is removed; lo
                    // works the same way.
                    m.q.premul(new Quaterniond().rotateAxis(-s * (ang - hi), ax.x, ax.y, ax.z)).normalize();
                    if (s * m.w.dot(ax) > 0) m.w.fma(-m.w.dot(ax), ax);
                }
                if (!Double.isNaN(lo) && ang < lo) {
                    m.q.premul(new Quaterniond().rotateAxis(s * (lo - ang), ax.x, ax.y, ax.z)).normalize();
                    if (s * m.w.dot(ax) < 0) m.w.fma(-m.w.dot(ax), ax);
                }
                // Return spring toward angle 0, proportional to the angle.
                if (rueck > 0) m.w.fma(-s * rueck * ang * dt, ax); // return spring toward angle 0
            }
            // Axial spin moves toward the motor speed by motorK each solve: speed 0, motorW 2 and
            // 0.25 add 0.5.
            if (motorK > 0) m.w.fma((s * motorW - m.w.dot(ax)) * motorK, ax);
            // Damping scales the whole angular velocity, not only the axial part.
            if (daempf > 0) m.w.mul(1.0 - daempf);
        }

        void zeichne() {
            // Only ropes, rods and springs have a visual.
            if (seil == null) return;
            Vector3d wa = new Vector3d(a.p).add(pa());
            Vector3d wb = b == null ? lb : new Vector3d(b.p).add(b.q.transform(new Vector3d(lb)));
            // Both anchors are passed relative to the visual's spawn point.
            Soft.bar(seil, new Vector3f((float) (wb.x - sx), (float) (wb.y - sy), (float) (wb.z - sz)),
                new Vector3f((float) (wa.x - sx), (float) (wa.y - sy), (float) (wa.z - sz)),
                (float) breite, (float) breite);
        }
    }

    static final class JointObj extends Phys.Obj {
        final Joint j;
        void grenzen(double lo, double hi, double rueck, double daempf) {
            j.grenzen(lo, hi, rueck, daempf);
        }
        JointObj(Joint j) {
            this.j = j;
            // Cost 2 compared with 1 for a body.
            cost = 2;
        }
        @Override
        void step(ClientLevel lv, double dt, double t) {
            // solved in the rigid body step
        }
        @Override
        void remove(ClientLevel lv) {
            j.weg();
            JOINTS.remove(j);
        }
    }

    /** Connects two bodies (b may be null for the world) with a joint of the given kind. */
    static Phys.Obj verbinde(ClientLevel lv, String art, Box a, double[] la, Box b, double[] lb,
                             double p1, double p2, double p3, double reiss) {
        // At most 48 joints, counting those made by gelenk.
        if (a == null || JOINTS.size() >= 48) return null;
        Joint j = new Joint(a, b);
        j.la.set(la[0], la[1], la[2]);
        j.lb.set(lb[0], lb[1], lb[2]);
        Vector3d wa = new Vector3d(a.p).add(a.q.transform(new Vector3d(j.la)));
        Vector3d wb = b == null ? new Vector3d(j.lb) : new Vector3d(b.p).add(b.q.transform(new Vector3d(j.lb)));
        // The current anchor distance is the default length for ropes, rods and springs, at least
        // 0.2.
        double dist = wa.distance(wb);
        switch (art) {
            case "seil" -> { j.maxLen = p1 > 0 ? p1 : Math.max(0.2, dist); j.breite = 0.05; }
            case "stab" -> { double l = p1 > 0 ? p1 : Math.max(0.2, dist); j.maxLen = l; j.minLen = l; j.breite = 0.10; }
            // Spring defaults: stiffness 40, damping 2 unless p3 is positive.
            case "feder" -> { j.ruhe = p1 > 0 ? p1 : Math.max(0.2, dist); j.federK = p2 > 0 ? p2 : 40.0; j.federD = p3 >= 0 && p3 != 0 ? p3 : 2.0; j.breite = 0.06; }
            case "scharnier" -> {
                Vector3d ax = new Vector3d(p1, p2, p3);
                // A zero axis defaults to local z.
                if (ax.lengthSquared() < 1e-6) ax.set(0, 0, 1);
                ax.normalize();
                j.axisA = new Vector3d(ax);
                Vector3d w = a.q.transform(new Vector3d(ax));
                j.axisW = new Vector3d(w);
                // axisB is the same world axis expressed in b's frame.
                if (b != null) j.axisB = new Quaterniond(b.q).conjugate().transform(new Vector3d(w));
                j.daempf = 0.01;
            }
            case "kugel" -> { /* ball joint: position only */ }
            // relQ makes b.q·relQ equal a's orientation at creation, or holds a's orientation
            // against the world.
            case "fest" -> j.relQ = b == null ? new Quaterniond(a.q) : new Quaterniond(b.q).conjugate().mul(a.q);
            case "kegel" -> {
                // Opening angle defaults to 45 degrees, capped at 170.
                j.konus = Math.toRadians(p1 > 0 ? Math.min(p1, 170) : 45);
                // cone axis: from the anchor toward the body center
                Vector3d ia = new Vector3d(j.la).negate();
                // An anchor at the center leaves no direction, so local -y is used.
                j.konusA = ia.lengthSquared() < 1e-6 ? new Vector3d(0, -1, 0) : ia.normalize();
                Vector3d u0 = a.q.transform(new Vector3d(j.konusA));
                if (b == null) j.konusW = u0; else j.konusB = new Quaterniond(b.q).conjugate().transform(new Vector3d(u0));
            }
            default -> { return null; }
        }
        // Ropes, rods and springs get a visual from the anchor of a.
        if (art.equals("seil") || art.equals("stab") || art.equals("feder")) {
            j.seil = Phys.tile(lv, wa.x, wa.y, wa.z, art.equals("stab") ? "minecraft:stripped_oak_log"
                : art.equals("feder") ? "minecraft:iron_block" : "minecraft:brown_concrete");
            j.sx = wa.x; j.sy = wa.y; j.sz = wa.z;
        }
        // Negative thresholds become 0, unbreakable.
        j.reiss = Math.max(0, reiss);
        JOINTS.add(j);
        a.sleep = false; a.calm = 0;
        if (b != null) {
            b.sleep = false; b.calm = 0;
        }
        return new JointObj(j);
    }

    /** Grabs the nearest free body within radius of a's anchor with a fixed joint. */
    static Phys.Obj greife(ClientLevel lv, Box a, double[] la, double radius, double reiss) {
        if (a == null) return null;
        // a's anchor in world space.
        Vector3d w = new Vector3d(a.p).add(a.q.transform(new Vector3d(la[0], la[1], la[2])));
        Box best = null;
        double bd = Double.MAX_VALUE;
        for (Box o : BOXES) {
            if (o == a || o.fest || o.kinZiel != null) continue;
            // Distance to the candidate's bounding sphere, negative when the anchor lies inside.
            double d = o.p.distance(w) - o.reach;
            if (d > radius || d >= bd) continue;
            bd = d;
            best = o;
        }
        if (best == null) return null;
        // The anchor in best's frame, so the fixed joint starts with zero error.
        Vector3d lb = new Quaterniond(best.q).conjugate().transform(new Vector3d(w).sub(best.p));
        return verbinde(lv, "fest", a, la, best, new double[]{lb.x, lb.y, lb.z}, 0, 0, 0, reiss);
    }

    /** Creates a joint; it is only registered while fewer than 32 joints exist. */
    private static Joint gelenk(Box a, Box b) {
        Joint j = new Joint(a, b);
        // Past 32 joints the joint is returned and configured but never registered or solved.
        if (JOINTS.size() < 32) JOINTS.add(j);
        return j;
    }

    /** Seesaw: a plank hinged on an anchored trestle. */
    static List<Phys.Obj> wippe(ClientLevel lv, double x, double y, double z, double len, double yawDeg) {
        List<Phys.Obj> out = new ArrayList<>();
        Random r = new Random(1);
        double yr = Math.toRadians(yawDeg);
        // Plank length 1.5 to 8.
        double l = Math.max(1.5, Math.min(8, len));
        Box bock = neu(lv, "minecraft:stone_bricks", x, y + 0.2, z, 0.15, 0.2, 0.3, 0.1, 0.6, r, false);
        Box brett = neu(lv, "minecraft:oak_planks", x, y + 0.45, z, 0.3, 0.05, l / 2, 0.1, 0.5, r, false);
        if (bock == null || brett == null) return out;
        bock.q.rotationY(-yr); bock.verankern();
        brett.q.rotationY(-yr);
        // The plank is hinged to the world at its center.
        Joint j = gelenk(brett, null);
        j.lb.set(x, y + 0.45, z); // pivot
        // Hinge about the plank's local x, measured from its length axis.
        j.axisA = new Vector3d(1, 0, 0); j.axisW = brett.q.transform(new Vector3d(1, 0, 0));
        j.refA = new Vector3d(0, 0, 1); j.refW = brett.q.transform(new Vector3d(0, 0, 1));
        // Tilt limited to ±0.38 rad, about 22 degrees.
        j.lo = -0.38; j.hi = 0.38; j.daempf = 0.01;
        // dauer keeps the seesaw awake.
        brett.dauer = true;
        out.add(bock); out.add(brett);
        return out;
    }

    /** Door: a panel hinged on an anchored post, with a return spring. */
    static List<Phys.Obj> tuer(ClientLevel lv, double x, double y, double z, double hoehe, double yawDeg) {
        List<Phys.Obj> out = new ArrayList<>();
        Random r = new Random(2);
        double yr = Math.toRadians(yawDeg);
        double h = Math.max(1.0, Math.min(6, hoehe));
        Quaterniond q = new Quaterniond().rotationY(-yr);
        // The panel center sits 0.45 from the post along the rotated x axis.
        Vector3d c = q.transform(new Vector3d(0.45, 0, 0)).add(x, y + h / 2, z); // panel center
        Box pfosten = neu(lv, "minecraft:stripped_oak_log", x, y + h / 2, z, 0.06, h / 2, 0.06, 0.1, 0.6, r, false);
        Box tuer = neu(lv, "minecraft:spruce_planks", c.x, c.y, c.z, 0.45, h / 2, 0.05, 0.05, 0.5, r, false);
        if (pfosten == null || tuer == null) return out;
        pfosten.verankern();
        tuer.q.set(q);
        Joint j = gelenk(tuer, null);
        // The anchor on the panel's edge touches the post.
        j.la.set(-0.45, 0, 0);
        j.lb.set(x, y + h / 2, z);
        j.axisA = new Vector3d(0, 1, 0); j.axisW = new Vector3d(0, 1, 0); // vertical hinge
        j.refA = new Vector3d(1, 0, 0); j.refW = q.transform(new Vector3d(1, 0, 0));
        // Swing limited to ±1.9 rad with a return spring.
        j.lo = -1.9; j.hi = 1.9; j.rueck = 3.0; j.daempf = 0.03;
        tuer.dauer = true;
        out.add(pfosten); out.add(tuer);
        return out;
    }

    /** Turntable: a flat disc driven by a motor around the vertical axis. */
    static List<Phys.Obj> scheibe(ClientLevel lv, double x, double y, double z, double radius, double omega) {
        List<Phys.Obj> out = new ArrayList<>();
        // Radius 0.6 to 6, thickness 0.14.
        double rad = Math.max(0.6, Math.min(6, radius));
        Box b = neu(lv, "minecraft:polished_andesite", x, y + 0.07, z, rad, 0.07, rad, 0.05, 0.9, new Random(3), false);
        if (b == null) return out;
        Joint j = gelenk(b, null);
        j.lb.set(x, y + 0.07, z);
        j.axisA = new Vector3d(0, 1, 0); j.axisW = new Vector3d(0, 1, 0); // vertical axis
        // The motor spins the disc at omega about its vertical axis.
        j.motorW = omega; j.motorK = 0.25;
        b.dauer = true;
        out.add(b);
        return out;
    }

    /** Swing: a seat hanging from two ropes. */
    static List<Phys.Obj> schaukel(ClientLevel lv, double x, double y, double z, double laenge, double yawDeg) {
        List<Phys.Obj> out = new ArrayList<>();
        double yr = Math.toRadians(yawDeg);
        // Rope length 1 to 10.
        double l = Math.max(1.0, Math.min(10, laenge));
        Box sitz = neu(lv, "minecraft:oak_planks", x, y - l, z, 0.40, 0.04, 0.18, 0.05, 0.6, new Random(4), false);
        if (sitz == null) return out;
        sitz.q.rotationY(-yr);
        sitz.dauer = true;
        for (int s = -1; s <= 1; s += 2) { // one rope at each end
            Joint j = gelenk(sitz, null);
            // Anchors sit on the seat's top surface, 0.36 from its center at each end.
            j.la.set(s * 0.36, 0.04, 0);
            Vector3d top = sitz.q.transform(new Vector3d(s * 0.36, 0, 0)).add(x, y, z);
            j.lb.set(top);
            // Ropes only limit the maximum distance, so the seat hangs slightly slack at first.
            j.maxLen = l;
            j.seil = Phys.tile(lv, top.x, top.y, top.z, "minecraft:brown_concrete");
            j.sx = top.x; j.sy = top.y; j.sz = top.z;
        }
        out.add(sitz);
        return out;
    }

    static void clear() {
        // Discards rope visuals, drops all joints and bodies, and bumps boxVer so the sweep order
        // is rebuilt.
        for (Joint j : JOINTS) j.weg();
        JOINTS.clear();
        BOXES.clear();
        boxVer++;
    }
}
