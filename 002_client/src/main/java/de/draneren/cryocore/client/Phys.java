/*
 * Client-side physics runs as one static registry, OBJS, of simulated objects; flags, curtains and
 * ropes are built on Net, a Verlet particle net with springs. element() reads a JSON array,
 * dispatches on the type string at index 1, and creates, registers or forwards objects, with
 * cell-budget checks for some types. tick() does the per-tick work in order: it moves anchored
 * objects after their entity, chooses a detail tier from camera distance and view direction, skips
 * sleeping or throttled nets, steps the rest until the time budget runs out, then updates rigid
 * bodies, vehicles and the player's virtual floor. Shared state includes the wind factors,
 * interpTicks (set before each object's step so transform() passes it on), the last level
 * reference, and lodBias, which tick() adjusts from the measured tick time.
 */
package de.draneren.cryocore.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Clientseitige Physik: Objekte ({@link Flag}/{@link Rope}/&hellip;) simulieren Partikelnetze
 * und zeichnen sie ueber {@link PhysRender}. Zellen-Budget, LOD und Schlaf begrenzen den Aufwand.
 */
public final class Phys {

    /**
     * Every member is static, so the class is used without instances.
     */
    private Phys() {}

    /** Gemeinsame Basis aller Physik-Objekte. */
    public abstract static class Obj {
        /**
         * Set by entfernen after the object's render parts are removed and before it leaves OBJS.
         */
        boolean dead;
        /** Ruhendes Netz (mittlere Knotenbewegung unter Schwelle): wird nur alle 20 Ticks gerechnet. */
        boolean asleep;
        /**
         * Cell count that budgetUsed adds up; Flag sets it to nx*ny and Rope to segs, and objects
         * that never assign it add 0.
         */
        int cost;
        /**
         * Counts consecutive steps in which the net's mean motion stayed below 0.00025; tick puts
         * the object to sleep once it passes 25 and resets it to 0 on any livelier step or on
         * waking.
         */
        int calm;
        /**
         * Substeps per step call; tick sets it to 2 for detail tier 0 and 1 otherwise, and divides
         * the step's dt by it.
         */
        int subs = 2;
        /**
         * When set, tick calls anwenden on it before the object's step, so pinned nodes follow an
         * entity even while the object is paused, asleep or a rigid body.
         */
        Anker anker;

        /** Ein Physik-Schritt (dt in Sekunden). */
        abstract void step(ClientLevel lv, double dt, double zeit);

        /**
         * Must discard every render part the object created; add, entfernen and clearAll call it.
         */
        abstract void remove(ClientLevel lv);

        /** Knoten nachtraeglich festsetzen (Standard: nichts). */
        void verankern() {
        }

        /** Netz-Objekte verschieben (fuer Ankern an bewegte Entities).
         *  Verschiebt festgesetzte Knoten, aktuelle und alte Position (Geschwindigkeit bleibt). */
        void verschiebe(double dx, double dy, double dz) {
            // Objects without a net ignore the shift.
            Net n = net();
            if (n == null) return;
            for (int i = 0; i < n.n; i++) {
                if (!n.pin[i]) continue;
                // Shifting current and old position by the same delta keeps x - ox, so the pinned
                // node gains no Verlet velocity; free nodes only follow through the springs on the
                // next step.
                n.x[i] += dx; n.y[i] += dy; n.z[i] += dz;
                n.ox[i] += dx; n.oy[i] += dy; n.oz[i] += dz;
            }
        }

        /** Das Netz (null fuer Objekte ohne Netz). */
        Net net() {
            // Subclasses with a net override this; null also tells tick to skip sleep bookkeeping
            // and wake checks.
            return null;
        }

        /** Repraesentative Position (Netz-Mitte) fuer LOD/Sichtbarkeit (null = unbekannt). */
        double[] pos() {
            Net n = net();
            if (n == null) return null;
            // Takes node n/2 in array order: for a rope of 8 segments (9 nodes) that is node 4,
            // the midpoint; in a row-major flag grid it is the middle index of that order.
            int m = n.n / 2;
            return new double[]{n.x[m], n.y[m], n.z[m]};
        }
    }

    /** Alle aktiven Objekte. */
    private static final List<Obj> OBJS = new ArrayList<>();

    /**
     * Returns the live list itself, so changes made by a caller act directly on what tick steps.
     */
    static List<Obj> objs() {
        return OBJS;
    }

    /**
     * Resolves a target string to an entity each time and turns the entity's movement into shifts
     * of the attached object.
     */
    final static class Anker {
        final String ziel; // "ich" | "id:N" | "spieler:<name>"
        /**
         * Stays false until the first anwenden call that finds the entity; that call only records
         * the position.
         */
        boolean init;
        /**
         * Entity position seen at the last successful anwenden call, the reference for the next
         * delta.
         */
        double lx, ly, lz;

        Anker(String ziel) {
            this.ziel = ziel;
        }

        /**
         * Lookup runs on every call and returns null for an unknown prefix, an unparsable id, a
         * missing entity, or an absent local player under "ich".
         */
        Entity suche(ClientLevel lv) {
            if (ziel.equals("ich")) return Minecraft.getInstance().player;
            if (ziel.startsWith("id:")) {
                try {
                    // substring(3) drops the "id:" prefix and trim allows forms like "id: 42"; a
                    // non-number falls into the catch and returns null.
                    return lv.getEntity(Integer.parseInt(ziel.substring(3).trim()));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if (ziel.startsWith("spieler:")) {
                // substring(8) drops the eight-character "spieler:" prefix; the name comparison
                // ignores case.
                String n = ziel.substring(8);
                for (Player pl : lv.players())
                    if (pl.getName().getString().equalsIgnoreCase(n)) return pl;
            }
            return null;
        }

        /** Objekt um die Bewegung des Entities seit dem letzten Aufruf nachziehen. */
        void anwenden(ClientLevel lv, Obj o) {
            Entity e = suche(lv);
            // If the entity is not found, the last position is kept, so when it turns up again its
            // whole movement since the last sighting is applied in one shift.
            if (e == null) return;
            double x = e.getX(), y = e.getY(), z = e.getZ();
            // On first sighting only a baseline is stored, so the object is not thrown by the
            // entity's absolute coordinates.
            if (!init) {
                init = true;
                lx = x;
                ly = y;
                lz = z;
                return;
            }
            // Example: the entity moved from x=10.0 to x=10.5 since the last tick, so
            // verschiebe(0.5, 0, 0) runs and the baseline becomes 10.5.
            double dx = x - lx, dy = y - ly, dz = z - lz;
            lx = x;
            ly = y;
            lz = z;
            if (dx != 0 || dy != 0 || dz != 0) o.verschiebe(dx, dy, dz);
        }
    }

    /**
     * Keyed by the id given in the squishy element: a new squishy with the same id replaces the
     * old one, impuls looks it up here, and clearAll empties it.
     */
    static final Map<String, Soft.Squishy> SQUISHYS = new HashMap<>();

    /**
     * Wind-Staerke: 3&times; Cfg.physWind &times; Faktor &times; (Wetter/Zeit/Hoehe-Automatik, Cfg.physWetterWind).
     **/
    static double wind() {
        // Example: physWind 1, windFaktor 1, weather automation on with windAuto 1.5 gives 4.5;
        // with automation off the result is 3.0.
        return 3.0 * Cfg.physWind() * windFaktor * (Cfg.physWetterWind() ? windAuto : 1.0);
    }

    /**
     * Set by the "wind" element, clamped to 0..4, and reset to 1.0 by clearAll.
     */
    static double windFaktor = 1.0;
    static double windYaw = Double.NaN;

    /** Dynamischer Wind-Faktor (Tageszeit/Wetter/Hoehe + sanftes 2-Wellen-Schwanken).
     *  Nur alle ~0,5 s neu berechnet; Regen+Gewitter kumulierbar; Faktor geklemmt 0,2..4.
     *  Hoehenzuschlag ab Y64 bis hoechstens +80 %. */
    static double windAuto = 1.0;

    private static void windAktualisieren(ClientLevel lv, double camY) {
        // floorMod keeps the time of day in 0..23999 even if the clock value is negative.
        long tag = Math.floorMod(lv.getDefaultClockTime(), 24000L);
        // Ranges from 0.55 to 1.05: at 9000 the cosine is 1, giving 1.05, and at 21000 it is -1,
        // giving 0.55.
        double zeit = 0.8 + 0.25 * Math.cos(2 * Math.PI * (tag - 9000) / 24000.0); // Spitze bei Tageszeit 9000
        // Rain and thunder add up: clear sky 1.0, full rain 2.2, full rain plus full thunder 3.8.
        double wetter = 1.0 + 1.2 * lv.getRainLevel(1.0f) + 1.6 * lv.getThunderLevel(1.0f);
        // Camera at Y 64 or below gives 1.0, Y 164 gives 1.4, and Y 264 or above hits the cap of
        // 1.8.
        double hoehe = 1.0 + Math.max(0, Math.min(0.8, (camY - 64) / 250.0));
        // Game time is in ticks; dividing by 20 gives seconds for the slow sway waves.
        double t = lv.getGameTime() / 20.0;
        // Two sines with different periods and a phase offset keep the sway from repeating
        // quickly; the factor stays within 0.8..1.2.
        double schwank = 1.0 + 0.12 * Math.sin(t / 6.5) + 0.08 * Math.sin(t / 21.0 + 1.3);
        // Example: time 9000, clear sky, Y 64, sway 1 gives 1.05; a full storm at Y 264 gives
        // 1.05*3.8*1.8, about 7.2, clamped to 4.0.
        windAuto = Math.max(0.2, Math.min(4.0, zeit * wetter * hoehe * schwank));
    }

    private static int nextId = 1023410176;
    private static int toggle;
    /**
     * Level seen in the previous tick; tick empties the lists when a different level appears, and
     * clearAll resets it to null.
     */
    private static ClientLevel levelRef;

    /** Summe der Zellkosten aller aktiven Objekte. */
    static int budgetUsed() {
        // Walks all objects on every call, so each budget check costs time linear in the object
        // count.
        int n = 0;
        for (Obj o : OBJS) n += o.cost;
        return n;
    }

    /**
     * Builds an NBT list of float tags in argument order.
     */
    static ListTag floats(float... f) {
        ListTag l = new ListTag();
        for (float v : f) l.add(FloatTag.valueOf(v));
        return l;
    }

    /**
     * Builds an NBT list of double tags in argument order.
     */
    static ListTag doubles(double... d) {
        ListTag l = new ListTag();
        for (double v : d) l.add(DoubleTag.valueOf(v));
        return l;
    }

    /** Rendering delegiert an {@link PhysRender}. */
    static PhysRender.Part tile(ClientLevel lv, double x, double y, double z, String block) {
        // The level argument is not used; the part is created at the given world point, and later
        // transforms are given relative to that point.
        return PhysRender.part(x, y, z, block);
    }

    /** Interpolationsdauer (Ticks) der naechsten {@link #transform}-Aufrufe;
     *  entspricht dem Tick-Abstand, in dem das Objekt gerechnet wird. */
    static int interpTicks = 1;

    /**
     * Passes the current interpTicks, which tick sets to the object's step interval, so rendering
     * interpolates over the gap until the next step.
     */
    static void transform(PhysRender.Part e, Vector3f translation, Quaternionf rot, Vector3f scale) {
        PhysRender.set(e, translation, rot, scale, interpTicks);
    }

    /** Transform mit Mittelpunkt: das Teil wird am uebergebenen Punkt zentriert. */
    static void transformZ(PhysRender.Part e, Vector3f center, Quaternionf rot, Vector3f scale) {
        // Marks the part as centred on the given point before the transform is handed over.
        e.zentriert = true;
        PhysRender.set(e, center, rot, scale, interpTicks);
    }

    /** Block mit Kollisionsform an diesem Punkt? */
    static boolean fest(ClientLevel lv, double x, double y, double z) {
        // containing() floors each coordinate to the block holding the point.
        BlockPos p = BlockPos.containing(x, y, z);
        BlockState s = lv.getBlockState(p);
        // Air is excluded first; a non-air block whose collision shape is empty, such as one
        // without collision, also counts as not solid.
        return !s.isAir() && !s.getCollisionShape(lv, p).isEmpty();
    }

    /** Verlet-Partikelnetz mit Federn (flache Arrays, Dehnungsbegrenzung). */
    final static class Net {
        /**
         * Node count; every per-node array has this length.
         */
        final int n;
        /**
         * Current and previous positions; Verlet keeps velocity implicit as x - ox.
         */
        final double[] x, y, z, ox, oy, oz;
        /**
         * Pinned nodes are never integrated and take zero share of any spring correction.
         */
        final boolean[] pin;
        /** Federn: Knoten a/b + Ruhelaenge + Steifigkeit (1=hart, klein=weich). */
        final int[] a, b;
        /**
         * Per-spring rest length and the fraction of the length error corrected per iteration.
         */
        final double[] rest, stiff;
        /**
         * Number of springs added so far and the next free slot; adding more than the
         * constructor's maxSprings makes the array write throw.
         */
        int springs;
        /** Dehnungsgrenze (maxLen/restLen); 0 = aus. */
        double maxDehn = 1.12;
        /** true = Feder durchtrennt (z.B. Seil-Schnitt) — wird nicht mehr geloest. */
        boolean[] aus;
        /** Bruchdehnung (0 = reisst nicht). */
        double reiss;
        /**
         * Counts springs broken by the reiss check over the net's lifetime.
         */
        int gerissen;
        /** Mittlere Knotenbewegung des letzten {@link #step} — Schlaf-Check in {@link Phys#tick}. */
        double motion;

        /**
         * Arrays start at zero, so nodes must be placed with set before distance-based springs are
         * added.
         */
        Net(int n, int maxSprings) {
            this.n = n;
            x = new double[n];
            y = new double[n];
            z = new double[n];
            ox = new double[n];
            oy = new double[n];
            oz = new double[n];
            pin = new boolean[n];
            a = new int[maxSprings];
            b = new int[maxSprings];
            rest = new double[maxSprings];
            stiff = new double[maxSprings];
        }

        /**
         * Old position equals new position, so the node starts at rest.
         */
        void set(int i, double px, double py, double pz) {
            x[i] = ox[i] = px;
            y[i] = oy[i] = py;
            z[i] = oz[i] = pz;
        }

        /** Hart (Stoff). */
        void spring(int i, int j) {
            // Rest length is taken from the current distance, so both nodes must already be
            // placed; nodes 0.25 apart get rest 0.25.
            spring(i, j, Math.sqrt(sq(x[i] - x[j]) + sq(y[i] - y[j]) + sq(z[i] - z[j])));
        }

        /** Harte Feder mit vorgegebener Laenge. */
        void spring(int i, int j, double len) {
            a[springs] = i;
            b[springs] = j;
            rest[springs] = len;
            // Stiffness 1.0 means full correction and also puts the spring under the maxDehn
            // stretch limit, which only looks at stiffness 0.999 and above.
            stiff[springs] = 1.0;
            springs++;
        }

        /** Feder mit eigener Steifigkeit. */
        void feder(int i, int j, double len, double k) {
            a[springs] = i;
            b[springs] = j;
            rest[springs] = len;
            // A k below 0.999 keeps the spring out of the stretch-limit passes, so soft springs
            // may stretch freely.
            stiff[springs] = k;
            springs++;
        }

        /**
         * Order per step: Verlet integration, iter relaxation passes over all springs, three
         * stretch-limit passes, the tearing check, then disturbance objects via Push and force
         * fields via Field.
         */
        void step(double dt, double damp, double gx, double gy, double gz, int iter) {
            double m = 0;
            for (int i = 0; i < n; i++) {
                // Pinned nodes keep their position; only springs or verschiebe move them.
                if (pin[i]) continue;
                // Velocity is the last displacement times damp; with damp 0.985 a free node loses
                // 1.5 % of its speed each step.
                double vx = (x[i] - ox[i]) * damp, vy = (y[i] - oy[i]) * damp, vz = (z[i] - oz[i]) * damp;
                // Sums the absolute per-axis displacement of free nodes as the sleep measure.
                m += Math.abs(vx) + Math.abs(vy) + Math.abs(vz);
                ox[i] = x[i];
                oy[i] = y[i];
                oz[i] = z[i];
                // Gravity enters as acceleration times dt squared; with dt 0.025 and gy -9 that is
                // -0.005625 blocks per step.
                x[i] += vx + gx * dt * dt;
                y[i] += vy + gy * dt * dt;
                z[i] += vz + gz * dt * dt;
            }
            // Averaged over all nodes, pinned ones included; max(1, n) avoids division by zero for
            // an empty net.
            motion = m / Math.max(1, n);
            // Springs are corrected in sequence within a pass, so later springs already see
            // earlier corrections; more passes make the net stiffer.
            for (int k = 0; k < iter; k++) {
                for (int s = 0; s < springs; s++) {
                    if (aus != null && aus[s]) continue; // Schnitt: Feder existiert nicht
                    int i = a[s], j = b[s];
                    double dx = x[j] - x[i], dy = y[j] - y[i], dz = z[j] - z[i];
                    double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // Coincident nodes give no direction, so the spring is skipped to avoid
                    // dividing by zero.
                    if (d < 1e-9) continue;
                    // Relative length error times stiffness; with rest 1, d 1.2 and stiff 1, f is
                    // 0.1667, and dx*f is the 0.2 excess that the two nodes share.
                    double f = (d - rest[s]) / d * stiff[s];
                    // Two free nodes take half each; if one is pinned the other takes the full
                    // correction; if both are pinned nothing moves.
                    double wi = pin[i] ? 0 : (pin[j] ? 1 : 0.5), wj = pin[j] ? 0 : (pin[i] ? 1 : 0.5);
                    x[i] += dx * f * wi;
                    y[i] += dy * f * wi;
                    z[i] += dz * f * wi;
                    x[j] -= dx * f * wj;
                    y[j] -= dy * f * wj;
                    z[j] -= dz * f * wj;
                }
            }
            // Dehnungsgrenze nur fuer harte Federn (stiff ~1)
            if (maxDehn > 0) {
                // Three passes, because shortening one spring can push a neighbouring spring past
                // its limit again.
                for (int pass = 0; pass < 3; pass++) {
                    for (int s = 0; s < springs; s++) {
                        if (stiff[s] < 0.999 || aus != null && aus[s]) continue;
                        int i = a[s], j = b[s];
                        double dx = x[j] - x[i], dy = y[j] - y[i], dz = z[j] - z[i];
                        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        // Example: rest 0.4 with maxDehn 1.12 gives a limit of 0.448.
                        double lim = rest[s] * maxDehn;
                        if (d <= lim || d < 1e-9) continue;
                        // Pulls back only to the limit, not to the rest length, so springs may
                        // still stretch slightly below the limit.
                        double f = (d - lim) / d;
                        double wi = pin[i] ? 0 : (pin[j] ? 1 : 0.5), wj = pin[j] ? 0 : (pin[i] ? 1 : 0.5);
                        x[i] += dx * f * wi;
                        y[i] += dy * f * wi;
                        z[i] += dz * f * wi;
                        x[j] -= dx * f * wj;
                        y[j] -= dy * f * wj;
                        z[j] -= dz * f * wj;
                    }
                }
            }
            // reiss > 0: Federn reissen bei Ueberdehnung
            if (reiss > 0)
                for (int s = 0; s < springs; s++) {
                    if (aus != null && aus[s]) continue;
                    int i = a[s], j = b[s];
                    double dx = x[j] - x[i], dy = y[j] - y[i], dz = z[j] - z[i];
                    // Compares squared lengths to avoid a square root; with rest 0.4 and reiss 2
                    // the spring breaks once it is longer than 0.8.
                    if (dx * dx + dy * dy + dz * dz > sq(rest[s] * reiss)) {
                        kappe(s);
                        gerissen++;
                    }
                }
            // Push receives dt as a fraction of a 0.05 s tick, so a 0.025 s substep passes 0.5;
            // Field receives seconds.
            Push.net(this, dt / 0.05);
            Field.net(this, dt);
        }

        /** Feder s durchtrennen. */
        void kappe(int s) {
            // Allocated on the first cut with the spring capacity as length; while it is null no
            // spring is cut, which is why every loop checks null first.
            if (aus == null) aus = new boolean[a.length];
            aus[s] = true;
        }

        /** Kollision mit der Welt. */
        void ground(ClientLevel lv) {
            // Forwards the kanten flag, which ropes set, to the world collision.
            NetHit.treffer(this, lv, kanten);
        }

        /** An {@link NetHit} weitergereicht; bei Seilen gesetzt. */
        boolean kanten;
    }

    static double sq(double v) {
        return v * v;
    }

    /** Flagge/Banner als Netz: N x M Knoten, Anker am Mast (links) oder oben. */
    private final static class Flag extends Obj {
        /**
         * The cloth net; grid node (i, j) has index j*(nx+1)+i.
         */
        final Net net;
        /**
         * Cell counts across and down; the net has one more node than cells in each direction.
         */
        final int nx, ny;
        /**
         * cw/ch are cell sizes; ox/oy/oz is the creation point that all render parts are placed
         * relative to; yawOut is the yaw in radians.
         */
        final double cw, ch, ox, oy, oz, yawOut;
        /**
         * Horizontal unit direction in which the cloth extends from the mast: yaw 0 gives (0, 1),
         * +z; yaw 90 gives (-1, 0), -x.
         */
        final double[] out = new double[2];
        /**
         * One render part per cell, in row-major order j*nx+i.
         */
        final PhysRender.Part[] cells;
        /** true = Anker an der Oberkante, Tuch haengt nach unten. */
        final boolean top;

        Flag(ClientLevel lv, double x, double y, double z, double breite, double hoehe, String muster, double yawDeg) {
            // Delegates with top=false, so the left column is the mast anchor.
            this(lv, x, y, z, breite, hoehe, muster, yawDeg, false);
        }

        Flag(ClientLevel lv, double x, double y, double z, double breite, double hoehe, String muster, double yawDeg, boolean top) {
            this.top = top;
            // Four cells per block, clamped to 3..20: width 2.5 gives 10 cells, width 0.5 gives 2
            // and is raised to 3.
            nx = (int) Math.max(3, Math.min(20, Math.round(breite * 4)));
            ny = (int) Math.max(3, Math.min(14, Math.round(hoehe * 4)));
            // Cell size comes from the clamped count, so the cells always cover exactly the
            // requested width and height.
            cw = breite / nx;
            ch = hoehe / ny;
            ox = x;
            oy = y;
            oz = z;
            yawOut = Math.toRadians(yawDeg);
            out[0] = -Math.sin(yawOut);
            out[1] = Math.cos(yawOut);
            // Cell count, the same product flagge and vorhang estimate before construction.
            cost = nx * ny;
            // Each node adds at most six springs (right, down, two diagonals, two skip-one bends),
            // so six per node is enough capacity.
            net = new Net((nx + 1) * (ny + 1), 6 * (nx + 1) * (ny + 1));
            for (int j = 0; j <= ny; j++)
                for (int i = 0; i <= nx; i++) {
                    int k = j * (nx + 1) + i;
                    // The grid lies in a vertical plane: i steps along out and j steps down from
                    // y.
                    net.set(k, x + out[0] * i * cw, y - j * ch, z + out[1] * i * cw);
                    if (top ? j == 0 : i == 0) net.pin[k] = true; // Mast-Anker (oben bzw. links)
                }
            for (int j = 0; j <= ny; j++)
                for (int i = 0; i <= nx; i++) {
                    int k = j * (nx + 1) + i;
                    // Structural springs to the right and downward neighbour.
                    if (i < nx) net.spring(k, k + 1);
                    if (j < ny) net.spring(k, k + nx + 1);
                    if (i < nx && j < ny) {
                        // Two crossing diagonals per cell resist shearing.
                        net.spring(k, k + nx + 2);
                        net.spring(k + 1, k + nx + 1);
                    }
                    // Springs that skip one node resist folding along rows and columns.
                    if (i < nx - 1) net.spring(k, k + 2);
                    if (j < ny - 1) net.spring(k, k + 2 * (nx + 1));
                }
            cells = new PhysRender.Part[nx * ny];
            // Each cell's concrete colour comes from its position within the pattern.
            for (int j = 0; j < ny; j++)
                for (int i = 0; i < nx; i++) cells[j * nx + i] = tile(lv, x, y, z, farbe(muster, i, j, nx, ny));
            // Places the parts in the initial flat shape before the first step.
            update();
        }

        @Override
        Net net() {
            return net;
        }

        @Override
        void step(ClientLevel lv, double dt, double zeit) {
            // A curtain gets less push than a flag: with wind() at 3 the factor is 6.6 for a
            // curtain and 21 for a flag.
            double fz = (top ? 2.2 : 7.0) * Phys.wind();
            // Wind is applied once per substep, before that substep's integration.
            for (int sub = 0; sub < subs; sub++) {
                // Each substep advances the phase by dt, so the waves stay continuous across
                // substeps.
                double t = zeit + sub * dt;
                for (int j = 0; j <= ny; j++)
                    for (int i = 0; i <= nx; i++) {
                        // Pinned anchor nodes get no wind.
                        int k = j * (nx + 1) + i;
                        if (net.pin[k]) continue;
                        // Two waves travel along the cloth; gust ranges from -0.15 to 1.25, so the
                        // cloth sometimes falls back briefly.
                        double gust = 0.55 + 0.45 * Math.sin(t * 1.3 - i * 0.55) + 0.25 * Math.sin(t * 3.1 - i * 0.9 + j * 0.4);
                        // Lift grows with i/nx, so it is 0 at the mast column and strongest at the
                        // free edge.
                        double lift = Math.sin(t * 2.2 - i * 0.7 + j * 0.25) * 0.45 * i / nx;
                        // gust pushes along out; lift pushes along out rotated by 90 degrees,
                        // sideways to the cloth.
                        double px = out[0] * fz * gust - out[1] * fz * lift;
                        double pz = out[1] * fz * gust + out[0] * fz * lift;
                        // Only x changes, not ox, so the following Verlet step reads the push as
                        // added velocity.
                        net.x[k] += px * dt * dt;
                        net.z[k] += pz * dt * dt;
                        // A small vertical flutter at 12 % of the force, phase-shifted per column.
                        net.y[k] += Math.sin(t * 2.6 - i * 0.8) * fz * 0.12 * dt * dt;
                    }
                // Damping 0.985, gravity -9, and 6 relaxation passes per substep.
                net.step(dt, 0.985, 0, -9.0, 0, 6);
                net.ground(lv);
            }
            // Render parts are updated once after all substeps.
            update();
        }

        void update() {
            for (int j = 0; j < ny; j++)
                for (int i = 0; i < nx; i++) {
                    // k is the cell's top-left node, k1 its right neighbour, k2 the node below.
                    int k = j * (nx + 1) + i;
                    int k1 = k + 1, k2 = k + nx + 1;
                    // Relative to the creation point, because the parts were created there.
                    Vector3f base = new Vector3f((float) (net.x[k] - ox), (float) (net.y[k] - oy), (float) (net.z[k] - oz));
                    Vector3f A = new Vector3f((float) (net.x[k1] - net.x[k]), (float) (net.y[k1] - net.y[k]), (float) (net.z[k1] - net.z[k]));
                    Vector3f B = new Vector3f((float) (net.x[k2] - net.x[k]), (float) (net.y[k2] - net.y[k]), (float) (net.z[k2] - net.z[k]));
                    // Each cell is drawn as a slab 0.03 thick.
                    quad(cells[j * nx + i], base, A, B, 0.03f);
                }
        }

        @Override
        void remove(ClientLevel lv) {
            // Discards every cell part; the net itself holds no external resources.
            for (PhysRender.Part c : cells) c.discard();
        }
    }

    /** Zellen-Quad aus Ecke base und den Kanten A/B; d = Dicke. */
    static void quad(PhysRender.Part e, Vector3f base, Vector3f A, Vector3f B, float d) {
        // Degenerate edges return early, and the part keeps its previous transform.
        float lenA = A.length();
        if (lenA < 1e-5f || B.lengthSquared() < 1e-10f) return;
        // xa is the unit vector along edge A.
        Vector3f xa = new Vector3f(A).div(lenA);
        // The normal is xa × B; if B is parallel to A the product is zero and the cell is skipped.
        Vector3f za = new Vector3f(xa).cross(B);
        if (za.lengthSquared() < 1e-12f) return;
        za.normalize();
        // ya = za × xa completes an orthonormal basis in the plane of A and B, which
        // setFromNormalized needs.
        Vector3f ya = new Vector3f(za).cross(xa);
        // hy is B's part perpendicular to A; with A=(1,0,0) and B=(0.2,-0.5,0), za is (0,0,-1), ya
        // is (0,-1,0), and hy is 0.5, so a sheared cell is drawn as a lenA×hy rectangle.
        float hy = B.dot(ya);
        // Matrix3f takes xa, ya, za as columns, so the part's local x, y and z axes map onto the
        // cell's edge, height and normal.
        Quaternionf q = new Quaternionf().setFromNormalized(new Matrix3f(xa, ya, za));
        // Moves the slab back by half its thickness along the normal, so it is centred on the
        // cloth surface.
        Vector3f tr = new Vector3f(base).fma(-d / 2, za);
        // A folded cell with negative hy is drawn 0.01 high instead of inverted.
        transform(e, tr, q, new Vector3f(lenA, Math.max(hy, 0.01f), d));
    }

    /** Betonfarben fuer Muster. */
    static final String[] FARBEN = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    static String beton(String name) {
        // For example "red" becomes "minecraft:red_concrete".
        return "minecraft:" + name + "_concrete";
    }

    /** Muster: jede Zelle bekommt ihre Betonfarbe. */
    static String farbe(String muster, int i, int j, int nx, int ny) {
        // A null pattern draws "de"; patterns are compared in lower case.
        String m = muster == null ? "de" : muster.toLowerCase();
        // Mitte der Zelle, Ursprung oben-links: u 0=Mast .. 1=Flatter, v 0=oben .. 1=unten
        double u = (i + 0.5) / nx, v = (j + 0.5) / ny;
        return switch (m) {
            // Horizontal thirds by cell centre: with ny=6, row j=2 has v≈0.417 and is red.
            case "de" -> beton(v < 1.0 / 3 ? "black" : v < 2.0 / 3 ? "red" : "yellow");
            // Only the middle third is white; the bounds are inclusive.
            case "at" -> beton(v >= 1.0 / 3 && v <= 2.0 / 3 ? "white" : "red");
            case "nl" -> beton(v < 1.0 / 3 ? "red" : v < 2.0 / 3 ? "white" : "blue");
            case "fr" -> beton(u < 1.0 / 3 ? "blue" : u < 2.0 / 3 ? "white" : "red");
            case "it" -> beton(u < 1.0 / 3 ? "green" : u < 2.0 / 3 ? "white" : "red");
            case "pl" -> beton(v < 0.5 ? "white" : "red");
            case "ua" -> beton(v < 0.5 ? "light_blue" : "yellow");
            // Neighbouring cells alternate colour by parity of i+j.
            case "schach" -> beton((i + j) % 2 == 0 ? "white" : "black");
            // Six horizontal bands from v*6; min(5, ...) keeps the index inside the array.
            case "regenbogen" ->
                    beton(new String[]{"red", "orange", "yellow", "lime", "cyan", "blue"}[Math.min(5, (int) (v * 6))]);
            case "pirat" -> {
                // dy is scaled by 0.8, so the head becomes a slightly taller ellipse.
                double dx = u - 0.5, dy = (v - 0.5) * 0.8; // grob: Kreis + gekreuzte Diagonalen, weiss auf schwarz
                // kopf is a region of radius about 0.21 around the centre; diag marks cells near
                // the lines |dx|=|dy| within 0.32 horizontally.
                boolean kopf = dx * dx + dy * dy < 0.045, diag = Math.abs(Math.abs(dx) - Math.abs(dy)) < 0.06 && Math.abs(dx) < 0.32;
                yield kopf || diag ? beton("white") : beton("black");
            }
            default -> {
                // "#rrggbb" is read as base 16; invalid hex falls through to the name lookup.
                if (m.startsWith("#")) try {
                    yield Overlay.betonNah(Integer.parseInt(m.substring(1), 16)); // Hexfarbe
                } catch (NumberFormatException ignored) {
                }
                // Only exact FARBEN names match; anything else, such as "rot", the vorhang
                // default, ends as red.
                for (String f : FARBEN) if (f.equals(m)) yield beton(f);
                yield beton("red");
            }
        };
    }

    /** Seil oder Kette als Punktkette zwischen zwei Punkten. */
    private final static class Rope extends Obj {
        /**
         * segs+1 nodes with spring i joining nodes i and i+1, so spring index equals segment
         * index.
         */
        final Net net;
        final int segs;
        /**
         * One render part per segment.
         */
        final PhysRender.Part[] bars;
        final double ox, oy, oz;
        /**
         * Link thickness: 0.09 for chains, 0.06 for ropes.
         */
        final float width;
        final boolean chain;

        /** slack: 1.1 = 10 % laenger als die gerade Strecke (haengt durch). */
        Rope(ClientLevel lv, double x1, double y1, double z1, double x2, double y2, double z2, double slack, String farbe, boolean chain) {
            this.chain = chain;
            // Straight-line distance between the two end points.
            double chord = Math.sqrt(sq(x2 - x1) + sq(y2 - y1) + sq(z2 - z1));
            // Slack below 1 is treated as 1, so a rope is never shorter than the span.
            double len = chord * Math.max(1.0, slack);
            // Target link length 0.25 for chains and 0.4 for ropes, clamped to 4..48: chord 4 with
            // slack 1.1 gives length 4.4, so 11 rope or 18 chain segments.
            segs = (int) Math.max(4, Math.min(48, Math.round(len / (chain ? 0.25 : 0.4))));
            width = chain ? 0.09f : 0.06f;
            ox = x1;
            oy = y1;
            oz = z1;
            cost = segs;
            // Exactly segs springs are added, matching the capacity.
            net = new Net(segs + 1, segs);
            for (int i = 0; i <= segs; i++) {
                double f = (double) i / segs;
                // Parabolic sag peaks at the middle at 0.6 times the extra length: length 4.4 over
                // chord 4 sags 0.24.
                double sag = 4 * f * (1 - f) * Math.max(0, len - chord) * 0.6; // parabelfoermig durchhaengen
                net.set(i, x1 + (x2 - x1) * f, y1 + (y2 - y1) * f - sag, z1 + (z2 - z1) * f);
            }
            // Both ends are pinned; verschiebe moves only these nodes.
            net.pin[0] = true;
            net.pin[segs] = true;
            // Passed to world collision by ground.
            net.kanten = true;
            // Rest length is length/segs, not the initial sagged distance, so the rope aims at its
            // full length: 4.4/11 gives 0.4.
            for (int i = 0; i < segs; i++) net.spring(i, i + 1, len / segs);
            bars = new PhysRender.Part[segs];
            for (int i = 0; i < segs; i++) {
                // Chains alternate iron and grey concrete per link; ropes use one colour.
                String blk = chain
                        ? (i % 2 == 0 ? "minecraft:iron_block" : "minecraft:gray_concrete")
                        : ropeColor(farbe);
                bars[i] = tile(lv, x1, y1, z1, blk);
            }
            // Places the links along the initial curve.
            update();
        }

        /** Seilfarbe: #hex (naechster Beton), ein Farbname oder braun. */
        static String ropeColor(String f) {
            // Same rules as farbe's default branch, but the fallback is brown.
            if (f != null && f.startsWith("#")) try {
                return Overlay.betonNah(Integer.parseInt(f.substring(1), 16));
            } catch (NumberFormatException ignored) {
            }
            if (f != null) for (String c : FARBEN) if (c.equals(f)) return beton(c);
            return "minecraft:brown_concrete";
        }

        @Override
        Net net() {
            return net;
        }

        @Override
        void step(ClientLevel lv, double dt, double zeit) {
            for (int sub = 0; sub < subs; sub++) {
                // Ropes take 0.8 of the global wind.
                double w = Phys.wind() * 0.8;
                double t = zeit + sub * dt;
                // End nodes are pinned, so only inner nodes get the sine/cosine wobble.
                for (int i = 1; i < segs; i++) {
                    net.x[i] += Math.sin(t * 1.7 + i * 0.5) * w * dt * dt;
                    net.z[i] += Math.cos(t * 1.3 + i * 0.4) * w * dt * dt;
                }
                // Stronger gravity (-14), damping 0.99 and 10 passes make ropes hang tauter than
                // cloth.
                net.step(dt, 0.99, 0, -14.0, 0, 10);
                net.ground(lv);
            }
            update();
        }

        /** Glieder an den Netz-Knoten ausrichten. */
        void update() {
            for (int i = 0; i < segs; i++) {
                // aus[i] is segment i; scaling its part to zero hides the cut link.
                if (net.aus != null && net.aus[i]) { // Seilschnitt: Glied weg
                    transform(bars[i], new Vector3f(), new Quaternionf(), new Vector3f(0f, 0f, 0f));
                    continue;
                }
                Vector3f pos = new Vector3f((float) (net.x[i] - ox), (float) (net.y[i] - oy), (float) (net.z[i] - oz));
                Vector3f d = new Vector3f((float) (net.x[i + 1] - net.x[i]), (float) (net.y[i + 1] - net.y[i]), (float) (net.z[i + 1] - net.z[i]));
                float len = d.length();
                // A zero-length segment keeps its previous transform.
                if (len < 1e-5f) continue;
                // Turns the part's +z axis onto the segment, so the link's length runs along z.
                Quaternionf q = new Quaternionf().rotationTo(new Vector3f(0, 0, 1), d.div(len));
                // Every odd chain link is drawn 55 % as thick, which makes links alternate
                // visually.
                float wdt = chain && i % 2 == 1 ? width * 0.55f : width;
                // The offset is rotated with the link, so its cross-section is centred on the node
                // line.
                Vector3f off = new Vector3f(-wdt / 2, -wdt / 2, 0).rotate(q);
                // The extra 0.01 of length overlaps neighbouring links and hides gaps at bends.
                transform(bars[i], new Vector3f(pos).add(off), q,
                        new Vector3f(wdt, wdt, len + 0.01f));
            }
        }

        @Override
        void remove(ClientLevel lv) {
            // Discards every link part, including hidden cut ones.
            for (PhysRender.Part c : bars) c.discard();
        }

        /** Trennt alle Glieder im Radius r um (x,y,z); liefert ihre Anzahl. */
        int schneide(double x, double y, double z, double r) {
            // Already cut segments are skipped and not counted twice.
            int n = 0;
            for (int i = 0; i < segs; i++) {
                if (net.aus != null && net.aus[i]) continue;
                // Each segment is tested at its midpoint.
                double mx = (net.x[i] + net.x[i + 1]) / 2, my = (net.y[i] + net.y[i + 1]) / 2, mz = (net.z[i] + net.z[i + 1]) / 2;
                // Squared distances avoid a square root; cut segments stay cut and both ends stay
                // pinned.
                if (sq(mx - x) + sq(my - y) + sq(mz - z) <= r * r) {
                    net.kappe(i);
                    n++;
                }
            }
            return n;
        }
    }

    /** Seilschnitt an allen Seilen/Ketten; liefert die Anzahl getrennter Glieder. */
    static int seilSchnitt(double x, double y, double z, double r) {
        int n = 0;
        // Iterates over a copy of the list; the radius is clamped to 0.1..4.
        for (Obj o : new ArrayList<>(OBJS))
            if (o instanceof Rope rp) n += rp.schneide(x, y, z, Math.max(0.1, Math.min(4.0, r)));
        return n;
    }

    /// == Oeffentliche API (Elemente, Spawn/Despawn/Budget) ====================
    /** Fuegt ein Objekt hinzu, wenn das Zellen-Budget ({@link Cfg#physMaxZellen}) reicht;
     *  sonst wird es wieder entfernt. */
    static boolean add(Obj o) {
        // A null object is rejected without logging.
        if (o == null) return false;
        // The object already exists here, so if the budget is exceeded its render parts are
        // discarded before returning false.
        if (budgetUsed() + o.cost > Cfg.physMaxZellen()) {
            ClientLevel lv = Minecraft.getInstance().level;
            if (lv != null) o.remove(lv);
            CryoClient.LOG.warn("Phys: Budget voll");
            return false;
        }
        // The object is registered only after the check passes.
        OBJS.add(o);
        return true;
    }

    public static Obj flagge(ClientLevel lv, double x, double y, double z, double breite, double hoehe, String muster, double yawDeg) {
        // Same cell formula as the Flag constructor, so the estimate equals the later cost.
        int zellen = (int) (Math.max(3, Math.min(20, Math.round(breite * 4))) * Math.max(3, Math.min(14, Math.round(hoehe * 4))));
        // Checked before construction, so a refused flag creates no render parts; the caller gets
        // null.
        if (budgetUsed() + zellen > Cfg.physMaxZellen()) {
            CryoClient.LOG.warn("Phys: Budget voll");
            return null;
        }
        // Registered directly, without a second check in add.
        Flag f = new Flag(lv, x, y, z, breite, hoehe, muster, yawDeg);
        OBJS.add(f);
        return f;
    }

    /** Vorhang: Anker OBEN, Tuch haengt frei und schwingt (Parameter wie flagge). */
    public static Obj vorhang(ClientLevel lv, double x, double y, double z, double breite, double hoehe, String muster, double yawDeg) {
        // Same estimate and check as flagge; only the anchor differs.
        int zellen = (int) (Math.max(3, Math.min(20, Math.round(breite * 4))) * Math.max(3, Math.min(14, Math.round(hoehe * 4))));
        if (budgetUsed() + zellen > Cfg.physMaxZellen()) {
            CryoClient.LOG.warn("Phys: Budget voll");
            return null;
        }
        Flag f = new Flag(lv, x, y, z, breite, hoehe, muster, yawDeg, true);
        OBJS.add(f);
        return f;
    }

    /** Seil/Kette: Punktkette von (x1,y1,z1) zu (x2,y2,z2). farbe null/#hex/Name
     *  gilt nur fuer Seile; Ketten sind immer Eisen/grau. */
    public static Obj seil(ClientLevel lv, double x1, double y1, double z1, double x2, double y2, double z2, double slack, String farbe, boolean kette) {
        // Reserves 48, the most segments a rope can get, because the real count is known only
        // after construction.
        if (budgetUsed() + 48 > Cfg.physMaxZellen()) {
            CryoClient.LOG.warn("Phys: Budget voll");
            return null;
        }
        Rope r = new Rope(lv, x1, y1, z1, x2, y2, z2, slack, farbe, kette);
        OBJS.add(r);
        return r;
    }

    /** Element-Argumente: d(i) = Zahl, str(i) = Text mit Vorgabe. */
    private static double d(com.google.gson.JsonArray a, int i) {
        // Required argument: a missing index makes Gson throw, and element has no catch around it.
        return a.get(i).getAsDouble();
    }

    private static String str(com.google.gson.JsonArray a, int i, String def) {
        // A missing entry or JSON null gives the default.
        return a.size() > i && !a.get(i).isJsonNull() ? a.get(i).getAsString() : def;
    }

    /** Objekt ueber {@link #add} anmelden und bei Erfolg in out aufnehmen. */
    private static void melden(List<Obj> out, Obj o) {
        // add may refuse and discard the object; only accepted objects are returned.
        if (o != null && add(o)) out.add(o);
    }

    /** Physik-Element aus JSON: a[1] = Typ, ab a[2] die Parameter (Positionen relativ zu ox/oy/oz). */
    public static List<Obj> element(ClientLevel lv, com.google.gson.JsonArray a, double ox, double oy, double oz) {
        List<Obj> out = new ArrayList<>();
        // Index 0 is not read here; "an" and "fest" put a placeholder there for nested elements.
        String typ = a.get(1).getAsString();
        switch (typ) {
            case "flagge": {
                // Pattern defaults to "de" and yaw to 0; the flag is registered inside flagge.
                Obj o = flagge(lv, ox + d(a, 2), oy + d(a, 3), oz + d(a, 4), d(a, 5), d(a, 6), str(a, 7, "de"), a.size() > 8 ? d(a, 8) : 0);
                if (o != null) out.add(o);
                break;
            }
            case "vorhang": {
                // Default pattern is "rot".
                Obj o = vorhang(lv, ox + d(a, 2), oy + d(a, 3), oz + d(a, 4), d(a, 5), d(a, 6), str(a, 7, "rot"), a.size() > 8 ? d(a, 8) : 0);
                if (o != null) out.add(o);
                break;
            }
            case "seil":
            case "kette": {
                // Slack defaults to 1.1 and colour to null (brown); "kette" selects chain links.
                Obj o = seil(lv, ox + d(a, 2), oy + d(a, 3), oz + d(a, 4), ox + d(a, 5), oy + d(a, 6), oz + d(a, 7), a.size() > 8 ? d(a, 8) : 1.1, str(a, 9, null), typ.equals("kette"));
                if (o != null) {
                    if (a.size() > 10 && o.net() != null) o.net().maxDehn = Math.max(0, d(a, 10)); // 0 = keine Dehnungsgrenze
                    if (a.size() > 11 && o.net() != null && d(a, 11) > 1) { // reissen > 1 = bricht bei Ruhelaenge * Wert
                        // Capped at 10: a value of 3 breaks a link once it is three times its rest
                        // length; values of 1 or less leave tearing off.
                        o.net().reiss = Math.min(10, d(a, 11));
                        o.net().maxDehn = 0; // Bruch statt Strecken
                    }
                    out.add(o);
                }
                break;
            }
            case "seilschnitt":
                // Default radius 0.5; the returned count is dropped and nothing joins out.
                seilSchnitt(ox + d(a, 2), oy + d(a, 3), oz + d(a, 4), a.size() > 5 ? d(a, 5) : 0.5);
                break;
            case "netz":
                // Index 7 defaults to 0.
                melden(out, new Soft.Mesh(lv, ox + d(a, 2), oy + d(a, 3), oz + d(a, 4), d(a, 5), d(a, 6), a.size() > 7 ? d(a, 7) : 0));
                break;
            case "bruecke": {
                Soft.Bridge br = new Soft.Bridge(lv, ox + d(a, 2), oy + d(a, 3), oz + d(a, 4),
                        ox + d(a, 5), oy + d(a, 6), oz + d(a, 7), a.size() > 8 ? d(a, 8) : 1.08);
                if (a.size() > 9) br.net.maxDehn = Math.max(0, d(a, 9)); // 0 = keine Dehnungsgrenze
                melden(out, br);
                break;
            }
            case "lampe", "pendel", "feder":
                melden(out, new Soft.Hang(lv, typ, ox + d(a, 2), oy + d(a, 3), oz + d(a, 4),
                        d(a, 5), a.size() > 6 ? d(a, 6) : 35));
                break;
            case "squishy": { // squishy(id,x,y,z,...) — ersetzt ein Squishy gleicher id
                // The id sits at index 2, so coordinates move to indices 3..5.
                String id = a.get(2).getAsString();
                Soft.Squishy old = SQUISHYS.get(id);
                // The old squishy is removed first, so its budget is free before add checks the
                // new one.
                if (old != null) entfernen(old);
                Soft.Squishy sq = new Soft.Squishy(lv, id, ox + d(a, 3), oy + d(a, 4), oz + d(a, 5),
                        str(a, 6, "minecraft:pink_concrete"), a.size() > 7 ? d(a, 7) : 0.5,
                        a.size() > 8 ? d(a, 8) : 0, str(a, 9, "minecraft:pink_concrete"));
                // Stored in SQUISHYS only if add accepts it.
                if (add(sq)) {
                    SQUISHYS.put(id, sq);
                    out.add(sq);
                }
                break;
            }
            case "verbinde": { // Starrkoerper mit Starrkoerper oder Weltpunkt verbinden
                // Body name at index 3, box index at 4 (default -1).
                Rigid.Box ba = Sync.box(str(a, 3, ""), a.size() > 4 ? (int) d(a, 4) : -1);
                // A second body is looked up only when index 8 is non-empty and index 9 exists.
                Rigid.Box bb = a.size() > 9 && !str(a, 8, "").isEmpty() ? Sync.box(str(a, 8, ""), (int) d(a, 9)) : null;
                // An empty or missing name at index 8 anchors to a world point instead of a second
                // body.
                boolean welt = str(a, 8, "").isEmpty(); // "" = Weltanker
                // Fails if the first body is missing, or a second body was named but not found,
                // which includes a name without an index 9.
                if (ba == null || !welt && bb == null) {
                    CryoClient.LOG.warn("Verbinder: K\u00f6rper nicht gefunden");
                    break;
                }
                // la is local to the first body and gets no origin offset.
                double[] la = {d(a, 5), d(a, 6), d(a, 7)};
                // lb gets the origin offset only as a world anchor; for a second body it stays
                // local.
                double[] lb = {d(a, 10) + (welt ? ox : 0), d(a, 11) + (welt ? oy : 0), d(a, 12) + (welt ? oz : 0)};
                Obj o = Rigid.verbinde(lv, str(a, 2, "seil"), ba, la, bb, lb,
                        a.size() > 13 ? d(a, 13) : 0, a.size() > 14 ? d(a, 14) : 0, a.size() > 15 ? d(a, 15) : 0, a.size() > 16 ? d(a, 16) : 0);
                if (o instanceof Rigid.JointObj j && a.size() > 18) // null = unbegrenzt
                    j.grenzen(a.get(17).isJsonNull() ? Double.NaN : d(a, 17), a.get(18).isJsonNull() ? Double.NaN : d(a, 18),
                            a.size() > 19 ? d(a, 19) : 0, a.size() > 20 ? d(a, 20) : 0);
                if (o != null) {
                    // Added directly to OBJS, without a budget check.
                    OBJS.add(o);
                    out.add(o);
                }
                break;
            }
            case "struktur":
                // Ignored unless index 2 is a JSON object.
                if (a.get(2).isJsonObject())
                    Struktur.element(Sync.aktuelleGruppe, ox, oy, oz, a.get(2).getAsJsonObject());
                break;
            case "greifer": { // greifer(koerper,box,lx,ly,lz,...)
                Rigid.Box ba = Sync.box(str(a, 2, ""), a.size() > 3 ? (int) d(a, 3) : -1);
                // A missing body gives null; index 7 is clamped to 0.1..6 and defaults to 1.
                Obj o = ba == null ? null : Rigid.greife(lv, ba, new double[]{d(a, 4), d(a, 5), d(a, 6)},
                        a.size() > 7 ? Math.max(0.1, Math.min(6, d(a, 7))) : 1.0, a.size() > 8 ? d(a, 8) : 0);
                if (o != null) {
                    OBJS.add(o);
                    out.add(o);
                }
                break;
            }
            case "fahrzeug": { // fahrzeug(tabelle)
                Obj o = Vehicle.erzeuge(lv, a.get(2).getAsJsonObject(), ox, oy, oz);
                if (o != null) {
                    OBJS.add(o);
                    out.add(o);
                }
                break;
            }
            case "feld": // feld(typ,x,y,z,...,"alles"|"physik")
                // The last flag is true only for the string "alles"; the default "physik" gives
                // false.
                Field.Zone z = Field.neu(str(a, 2, "wind"), ox + d(a, 3), oy + d(a, 4), oz + d(a, 5), d(a, 6), d(a, 7),
                        a.size() > 8 ? d(a, 8) : 0, a.size() > 9 ? d(a, 9) : 0, a.size() > 10 ? d(a, 10) : 0,
                        a.size() > 11 ? d(a, 11) : 0, "alles".equals(str(a, 12, "physik")));
                if (z != null) {
                    OBJS.add(z);
                    out.add(z);
                }
                break;
            case "an": { // an(ziel,element...) — Objekte an ein Entity ankern
                // Builds a nested element array from index 3 onward.
                com.google.gson.JsonArray in = new com.google.gson.JsonArray();
                // Placeholder only; element reads the type from index 1.
                in.add("v"); // Platzhalter, damit der Typ des Sub-Elements an Index 1 steht
                for (int i = 3; i < a.size(); i++) in.add(a.get(i));
                String ziel = str(a, 2, "ich");
                // The recursive call registers the inner objects already; this branch only marks
                // them and adds them to out.
                for (Obj o : element(lv, in, ox, oy, oz)) {
                    // Fixes nodes before the anchor starts moving them.
                    o.verankern();
                    o.anker = new Anker(ziel); // je Objekt ein eigener Anker
                    out.add(o);
                }
                break;
            }
            case "truemmer": // truemmer(x,y,z,block,n,groesse)
                // Block at index 5, count defaults to 12 and size to 1.
                Fx.splitter(lv, str(a, 5, "minecraft:stone"), ox + d(a, 2), oy + d(a, 3), oz + d(a, 4),
                        a.size() > 6 ? (int) d(a, 6) : 12, a.size() > 7 ? d(a, 7) : 1, 0.25, 0, 0, 0, 0);
                break;
            case "zerfall": // zerfall(x,y,z,zx,zy,zz,block,groesse)
                // Target point at indices 5..7, shifted by the origin like the start point.
                Fx.splitter(lv, str(a, 8, "minecraft:stone"), ox + d(a, 2), oy + d(a, 3), oz + d(a, 4), 0,
                        a.size() > 9 ? d(a, 9) : 1, 0.4, ox + d(a, 5), oy + d(a, 6), oz + d(a, 7), 1);
                break;
            case "wippe": // wippe(x,y,z,laenge,yaw)
                for (Obj o : Rigid.wippe(lv, ox + d(a, 2), oy + d(a, 3), oz + d(a, 4),
                        a.size() > 5 ? d(a, 5) : 3, a.size() > 6 ? d(a, 6) : 0)) { OBJS.add(o); out.add(o); }
                break;
            case "tuer": // tuer(x,y,z,breite,yaw)
                for (Obj o : Rigid.tuer(lv, ox + d(a, 2), oy + d(a, 3), oz + d(a, 4),
                        a.size() > 5 ? d(a, 5) : 2, a.size() > 6 ? d(a, 6) : 0)) { OBJS.add(o); out.add(o); }
                break;
            case "scheibe": // scheibe(x,y,z,r,drehmoment)
                for (Obj o : Rigid.scheibe(lv, ox + d(a, 2), oy + d(a, 3), oz + d(a, 4),
                        a.size() > 5 ? d(a, 5) : 2, a.size() > 6 ? d(a, 6) : 1)) { OBJS.add(o); out.add(o); }
                break;
            case "schaukel": // schaukel(x,y,z,seillaenge,yaw)
                for (Obj o : Rigid.schaukel(lv, ox + d(a, 2), oy + d(a, 3), oz + d(a, 4),
                        a.size() > 5 ? d(a, 5) : 2.5, a.size() > 6 ? d(a, 6) : 0)) { OBJS.add(o); out.add(o); }
                break;
            case "fest": { // fest(sub...) — Sub-Element festsetzen
                com.google.gson.JsonArray in = new com.google.gson.JsonArray();
                in.add("v");
                // Unlike "an", the sub-element starts at index 2, because there is no target
                // argument.
                for (int i = 2; i < a.size(); i++) in.add(a.get(i));
                for (Obj o : element(lv, in, ox, oy, oz)) {
                    o.verankern();
                    out.add(o);
                }
                break;
            }
            case "impuls": // impuls(id,energie) — Treffer auf ein Squishy
                Soft.Squishy sq = SQUISHYS.get(a.get(2).getAsString());
                // An unknown id is ignored; energy defaults to 1.
                if (sq != null) sq.impuls(a.size() > 3 ? d(a, 3) : 1);
                break;
            case "gelee": // gelee(x,y,z)
                melden(out, new Soft.Jelly(lv, ox + d(a, 2), oy + d(a, 3), oz + d(a, 4)));
                break;
            case "kiste", "fass", "stein", "gummi": // Starrkoerper-Haufen(x,y,z,n,seed,mat)
                // The count is truncated to int, the seed is a long (default 1), and a missing
                // material name gives Mat.get(null).
                for (Obj o : Rigid.haufen(lv, typ, ox + d(a, 2), oy + d(a, 3), oz + d(a, 4),
                        (int) d(a, 5), a.size() > 6 ? a.get(6).getAsLong() : 1, Mat.get(str(a, 7, null)))) {
                    OBJS.add(o);
                    out.add(o);
                }
                break;
            case "stapel": // stapel(x,y,z,n,seed)
                for (Obj o : Rigid.stapel(lv, ox + d(a, 2), oy + d(a, 3), oz + d(a, 4),
                        (int) d(a, 5), a.size() > 6 ? a.get(6).getAsLong() : 1)) {
                    OBJS.add(o);
                    out.add(o);
                }
                break;
            case "domino": // domino(x,y,z,n,yaw) — Steinreihe zum Umkippen
                for (Obj o : Rigid.domino(lv, ox + d(a, 2), oy + d(a, 3), oz + d(a, 4),
                        (int) d(a, 5), a.size() > 6 ? d(a, 6) : 0)) {
                    OBJS.add(o);
                    out.add(o);
                }
                break;
            case "fontaene": // fontaene(x,y,z,...)
                Fx.fontaene(ox + d(a, 2), oy + d(a, 3), oz + d(a, 4), a.size() > 5 ? d(a, 5) : 6,
                        a.size() > 6 ? d(a, 6) : 3);
                break;
            case "projektil": { // projektil(x,y,z,vx,vy,vz,r,mat,lebensdauerSek)
                // A null material falls back to honey block with restitution 0.6 and friction 0.4.
                Mat.M mat = Mat.get(str(a, 9, "gummi"));
                // Radius is clamped to 0.05..1 and defaults to 0.15.
                double r = a.size() > 8 ? Math.max(0.05, Math.min(1, d(a, 8))) : 0.15;
                Rigid.Box b = Rigid.neuKugel(lv, mat == null ? "minecraft:honey_block" : mat.block(),
                        ox + d(a, 2), oy + d(a, 3), oz + d(a, 4), r,
                        mat == null ? 0.6 : mat.rest(), mat == null ? 0.4 : mat.fric());
                if (b != null) {
                    b.mat = mat;
                    b.v.set(d(a, 5), d(a, 6), d(a, 7));
                    // Lifetime in seconds becomes ticks, clamped to 1..600: 2.5 s gives 50; the
                    // default is 200.
                    b.ttl = a.size() > 10 ? (int) Math.max(1, Math.min(600, d(a, 10) * 20)) : 200;
                    b.dauer = true;
                    OBJS.add(b);
                    out.add(b);
                }
                break;
            }
            case "kugel": // kugel(x,y,z,r,mat,n,seed)
            {
                Mat.M mat = Mat.get(str(a, 6, "gummi"));
                // Seeded Random, so the same seed scatters the balls the same way.
                Random rnd = new Random(a.size() > 8 ? a.get(8).getAsLong() : 1);
                // Count is clamped to 1..30; each ball sits 0.8 higher with up to ±0.6 sideways
                // jitter.
                for (int i = 0; i < Math.max(1, Math.min(30, a.size() > 7 ? (int) d(a, 7) : 1)); i++) {
                    Rigid.Box b = Rigid.neuKugel(lv, mat == null ? "minecraft:honey_block" : mat.block(),
                            ox + d(a, 2) + (rnd.nextDouble() - 0.5) * 1.2, oy + d(a, 3) + i * 0.8,
                            oz + d(a, 4) + (rnd.nextDouble() - 0.5) * 1.2,
                            Math.max(0.05, Math.min(1, d(a, 5))),
                            mat == null ? 0.6 : mat.rest(), mat == null ? 0.4 : mat.fric());
                    // Stops at the first ball that cannot be created; earlier balls stay.
                    if (b == null) break;
                    b.mat = mat;
                    OBJS.add(b);
                    out.add(b);
                }
                break;
            }
            case "zylinder": // zylinder(x,y,z,laenge,r,mat,n,seed)
            {
                Mat.M mat = Mat.get(str(a, 7, "holz"));
                Random rnd = new Random(a.size() > 9 ? a.get(9).getAsLong() : 1);
                double r = Math.max(0.05, Math.min(1, d(a, 6)));
                // Half-length is length/2 clamped to [r, 3]: length 1 with r 0.8 gives 0.8.
                double hl = Math.max(r, Math.min(3, d(a, 5) / 2));
                for (int i = 0; i < Math.max(1, Math.min(30, a.size() > 8 ? (int) d(a, 8) : 1)); i++) {
                    Rigid.Box b = Rigid.neuZylinder(lv, mat == null ? "minecraft:oak_log" : mat.block(),
                            ox + d(a, 2) + (rnd.nextDouble() - 0.5) * 1.2, oy + d(a, 3) + i * 1.0,
                            oz + d(a, 4) + (rnd.nextDouble() - 0.5) * 1.2, hl, r,
                            mat == null ? 0.3 : mat.rest(), mat == null ? 0.5 : mat.fric());
                    // Stops at the first failed cylinder, like the ball loop.
                    if (b == null) break;
                    b.mat = mat;
                    OBJS.add(b);
                    out.add(b);
                }
                break;
            }
            case "prefab": { // prefab(key,x,y,z,einstellungen)
                // Optional settings object at index 6; otherwise null.
                com.google.gson.JsonObject over = a.size() > 6 && a.get(6).isJsonObject() ? a.get(6).getAsJsonObject() : null;
                out.addAll(Prefabs.spawn(lv, a.get(2).getAsString(), ox + d(a, 3), oy + d(a, 4), oz + d(a, 5), ox, oy, oz, over, Sync.aktuelleGruppe));
                break;
            }
            case "decal": // decal(x,y,z,nx,ny,nz,r,farbe,muster,...,seed)
                // Colour defaults to "black", pattern to "kreis", index 11 to 30 and seed to 1.
                Decals.decal(lv, ox + d(a, 2), oy + d(a, 3), oz + d(a, 4), d(a, 5), d(a, 6), d(a, 7),
                        d(a, 8), a.size() > 9 ? a.get(9).getAsString() : "black",
                        a.size() > 10 ? a.get(10).getAsString() : "kreis", a.size() > 11 ? d(a, 11) : 30,
                        a.size() > 12 ? a.get(12).getAsLong() : 1);
                break;
            case "wackeln": // wackeln(x,y,z,r,staerke,dauer) — Screenshake
                Feel.wackeln(ox + d(a, 2), oy + d(a, 3), oz + d(a, 4), d(a, 5),
                        a.size() > 6 ? d(a, 6) : 0.5, a.size() > 7 ? d(a, 7) : 24);
                break;
            case "fov":
                Feel.fov(d(a, 2), a.size() > 3 ? d(a, 3) : 0.4);
                break;
            case "zeit": // Zeitlupe
                Feel.zeitlupe(d(a, 2), a.size() > 3 ? d(a, 3) : 1);
                break;
            case "hitstop":
                Feel.hitstop((int) d(a, 2));
                break;
            case "bahn": if (a.get(2).isJsonObject()) Bahn.element(Sync.aktuelleGruppe, ox, oy, oz, a.get(2).getAsJsonObject()); break;
            case "emitter": if (a.get(2).isJsonObject()) Emitter.element(Sync.aktuelleGruppe, a.get(2).getAsJsonObject()); break;
            case "sequenz": if (a.get(2).isJsonObject()) Sequenz.element(Sync.aktuelleGruppe, a.get(2).getAsJsonObject()); break;
            case "fahrzeugtuning": if (a.get(2).isJsonObject()) Vehicle.tune(a.get(2).getAsJsonObject()); break;
            case "billboard": if (a.get(2).isJsonObject()) Billboard.element(Sync.aktuelleGruppe, ox, oy, oz, a.get(2).getAsJsonObject()); break;
            case "npc": if (a.get(2).isJsonObject()) Npc.element(Sync.aktuelleGruppe, ox, oy, oz, a.get(2).getAsJsonObject()); break;
            case "ton": Ton.spielen(lv, a.get(2).getAsString(), ox + d(a, 3), oy + d(a, 4), oz + d(a, 5),
                    a.size() > 6 ? d(a, 6) : 1, a.size() > 7 ? d(a, 7) : 1, a.size() > 8 ? a.get(8).getAsString() : null); break;
            // Clamped to 0..4; 0 turns wind off everywhere.
            case "wind": windFaktor = Math.max(0, Math.min(4, d(a, 2))); break; // wind(staerke)
            default:
                // Unknown types are logged and return an empty list.
                CryoClient.LOG.warn("Phys: unbekanntes Element {}", typ);
        }
        return out;
    }

    /** Virtueller Boden: der Spieler steht auf Bruecken oder Starrkoerpern
     *  (die naechstgelegene Standhoehe gewinnt). */
    private static void stehen(ClientLevel lv) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Skipped while sitting in a vehicle.
        if (Vehicle.sitzt()) return; // im Fahrzeug ist der Sitz der Boden
        // No snapping for spectators, riders, flying or gliding players.
        if (p == null || p.isSpectator() || p.isPassenger() || p.getAbilities().flying || p.isFallFlying())
            return;
        // yo is the player's y from the previous tick, used to reject snapping from far below.
        double px = p.getX(), py = p.getY(), pz = p.getZ(), yo = p.yo;
        Vec3 dm = p.getDeltaMovement();
        // While rising faster than 0.02 per tick the player is not pinned, so jumps work.
        if (dm.y > 0.02) return; // ist gerade aufwaerts unterwegs: nicht festhalten
        // NaN means no rigid body below; sb is the box read from Rigid.stehBox right after this
        // query.
        double h = Rigid.stehhoehe(px, py, pz);
        Rigid.Box sb = Rigid.stehBox;
        Soft.Bridge br = null;
        for (Obj o : OBJS) if (o instanceof Soft.Bridge b) {
            double[] c = b.pos();
            // Bridges more than 40 blocks away horizontally are skipped.
            if (c == null || Math.abs(c[0] - px) > 40 || Math.abs(c[2] - pz) > 40) continue;
            double hb = b.stehhoehe(px, py, pz);
            // The surface closest to the player's feet wins: at py 70.0, a rigid top at 69.5 loses
            // to a bridge at 69.9, and sb is cleared.
            if (!Double.isNaN(hb) && (Double.isNaN(h) || Math.abs(py - hb) < Math.abs(py - h))) {
                h = hb;
                br = b;
                sb = null;
            }
        }
        if (Double.isNaN(h)) return;
        // Snaps only up to 0.12 above the surface and if the previous y was no more than 0.45
        // below: with h=70, py 70.1 snaps, py 70.2 does not.
        if (py > h + 0.12 || yo < h - 0.45) return; // deutlich ueber oder zuvor deutlich unter der Flaeche: kein Snap
        // Starrkoerper: Spieler belastet den Koerper und wird von dessen Bewegung mitgenommen
        double mx = 0, mz = 0;
        if (sb != null) {
            Sync.beanspruche(sb);
            // The body's motion at the standing point is scaled by 0.05 and capped at ±0.6 blocks
            // per tick on each axis.
            Vector3d f = Rigid.belasten(sb, px, h, pz);
            mx = f.x * 0.05;
            mz = f.z * 0.05;
            if (Math.abs(mx) > 0.6) mx = Math.signum(mx) * 0.6;
            if (Math.abs(mz) > 0.6) mz = Math.signum(mz) * 0.6;
        }
        // Height is set to the surface; the horizontal carry comes only from a rigid body.
        p.setPos(px + mx, h, pz + mz);
        // Vertical speed is zeroed so the player stops falling.
        p.setDeltaMovement(dm.x, 0, dm.z);
        p.setOnGround(true);
        // Fall distance is reset, so landing on the surface deals no damage.
        p.resetFallDistance();
        // The bridge gets the load at the position before carrying.
        if (br != null) br.belasten(px, pz);
    }

    /**
     * Render parts are removed only while a level exists; the object is always marked dead and
     * unregistered.
     */
    public static void entfernen(Obj o) {
        if (o == null) return;
        ClientLevel lv0 = Minecraft.getInstance().level;
        if (lv0 != null) o.remove(lv0);
        o.dead = true;
        OBJS.remove(o);
    }

    /** Alle Physik-Objekte löschen. */
    public static void clearAll() {
        ClientLevel lv0 = Minecraft.getInstance().level;
        // Iterates over a copy while removing each object's render parts.
        if (lv0 != null) for (Obj o : new ArrayList<>(OBJS)) o.remove(lv0);
        OBJS.clear();
        SQUISHYS.clear();
        Rigid.clear();
        Field.clear();
        Vehicle.clear();
        Sync.clear();
        Grab.reset();
        PhysRender.clear();
        // Only the scripted factor is reset; windAuto keeps its last value.
        windFaktor = 1.0;
        levelRef = null;
    }

    /** Anzahl aktiver Objekte. */
    public static int count() {
        return OBJS.size();
    }

    /**
     * Counts sleepers by walking the list; Rigid and Emitter measurements are added only when they
     * have entries.
     */
    public static String info() {
        int schlaf = 0;
        for (Obj o : OBJS) if (o.asleep) schlaf++;
        return "FPS " + Minecraft.getInstance().getFps() + " | " + OBJS.size() + " Objekte (" + schlaf + " schlafen, " + Rigid.count() + " Starrkörper), Budget " + budgetUsed()
                + "/" + Cfg.physMaxZellen() + (Rigid.count() > 0 ? " | " + Rigid.messung() : "")
                + (Emitter.anzahl() > 0 ? " | " + Emitter.messung() : "")
                + ", " + String.format("%.2f", lastMs) + " ms/Tick, Stufe +" + lodBias
                + ", Wind " + String.format("%.2f", wind()) + (Cfg.physWetterWind() ? " (Wetter/Zeit/Höhe)" : "");
    }

    /// == Takt ================================================================
    /** Gleitender Mittelwert der Tick-Dauer (ms). */
    private static double lastMs;
    /**
     * Shared sway phase in seconds; it advances 0.05 per tick times the slow-motion factor.
     */
    private static double time;
    /** LOD-Aufschlag bei Ueberlast (0..2). */
    private static int lodBias;
    /**
     * Counts consecutive relaxed ticks before lodBias is lowered.
     */
    private static int ruhig;

    /**
     * Drives the 10-tick wind update, the staggered skip checks and the lodBias rate limit.
     */
    private static long tickNo;

    /** Ein Client-Tick: Netz-Objekte mit LOD, Schlaf und Zeitbudget (Zeitlupe verlangsamt mit),
     *  danach Starrkoerper, Fahrzeuge und Effekte. */
    public static void tick() {
        // Feel and Decals run every tick, even with no physics objects.
        Feel.tick();
        Decals.tick();
        // With nothing simulated, only events and gizmos run, and the level check below is
        // skipped.
        if (OBJS.isEmpty() && Rigid.count() == 0) { PhysEvents.tick(); Gizmos.tick(Minecraft.getInstance().level); return; }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel lv = mc.level;
        // No level, or a different one: the lists are emptied and this tick ends; stepping resumes
        // next tick with the new reference.
        if (lv == null || levelRef != null && levelRef != lv) {
            OBJS.clear();
            Rigid.clear();
            levelRef = lv;
            return;
        }
        levelRef = lv;
        toggle++;
        tickNo++;
        // 0 pauses both simulation time and dt; 1 is normal speed.
        double zf = Feel.zeit(); // Zeitlupe: Sim-Zeit + dt folgen mit (0=pausiert, 1=normal)
        time += 0.05 * zf;
        long t0 = System.nanoTime();
        // Budget in milliseconds converted to nanoseconds.
        double budget = Cfg.physBudgetMs() * 1e6; // ns pro Tick
        double far = Cfg.physFern();
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        // Blickrichtung: Objekte im Ruecken werden seltener gerechnet
        Vec3 look = mc.player != null ? mc.player.getLookAngle() : null;
        // Wind folgt Tageszeit/Wetter/Hoehe alle ~0,5 s
        if (tickNo % 10 == 0) windAktualisieren(lv, cam.y);
        // Disturbance objects near the camera are gathered before any net steps, so each net's
        // Push.net call sees this tick's set.
        Push.collect(lv, cam);
        Mat.tick();
        Field.tick(lv);

        /// ----  Netz-Objekte  -------------------------
        boolean ueber = false; // Zeitbudget in diesem Tick ueberschritten
        // Runs backwards, so removing the current object does not skip any other; a budget break
        // leaves lower indices for later ticks.
        for (int i = OBJS.size() - 1; i >= 0; i--) {
            Obj o = OBJS.get(i);
            // Anchors are applied before the rigid-body, pause and distance checks, so anchored
            // objects follow their entity in every case.
            if (o.anker != null) o.anker.anwenden(lv, o); // Ankerpunkt folgt dem Entity (vor der Simulation)
            if (o instanceof Rigid.Box) continue; // Starrkoerper rechnet Rigid.update
            if (zf <= 0.001) continue; // pausiert: Sim steht still
            double[] p = o.pos();
            int tier = 0;
            if (p != null) {
                double dx = p[0] - cam.x, dy = p[1] - cam.y, dz = p[2] - cam.z;
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Beyond physFern an object is neither stepped nor checked for waking.
                if (dist > far) continue; // zu weit: nicht berechnet
                // Example: distance 30 gives tier 1, distance 60 gives tier 2.
                tier = dist < 24 ? 0 : dist < 48 ? 1 : dist < 80 ? 2 : 3;
                // look is a unit vector, so this catches objects more than about 101.5° from the
                // view direction (dot < -0.2*dist), only beyond 12 blocks.
                if (look != null && dist > 12 && dx * look.x + dy * look.y + dz * look.z < -0.2 * dist)
                    tier++; // im Ruecken: eine Stufe groeber
                // lodBias raises only tiers above 0, so nearby objects keep full rate; tier 1 plus
                // bias 2 reaches the cap of 3.
                tier = Math.min(3, tier + (tier > 0 ? lodBias : 0));
            }
            // Stufe 0-1: jeden Tick, Stufe 2: jeden 2., Stufe 3: jeden 3.
            int skip = tier <= 1 ? 1 : (tier == 2 ? 2 : 3);
            // Schlafende Netze wecken, wenn Stoerobjekte oder Felder sie erreichen
            if (o.asleep && (Push.n > 0 || !Field.ZONES.isEmpty()) && (tickNo + i) % 3 == 0) {
                // Wake checks run every third tick per object, staggered by index, and only while
                // Push objects or field zones exist.
                Net sn = o.net();
                if (sn != null && (Push.near(sn)
                        || !Field.ZONES.isEmpty() && p != null && Field.erreicht(p[0], p[1], p[2]))) {
                    o.asleep = false;
                    o.calm = 0;
                }
            }
            // Schlaf: nur alle 20 Ticks rechnen
            if (o.asleep) {
                // A sleeping net steps once every 20 ticks with skip 1; adding i spreads sleepers
                // over different ticks.
                if ((tickNo + i) % 20 != 0) continue;
                skip = 1;
            } else if (skip > 1 && (tickNo + i) % skip != 0) continue;
            // Two substeps only at tier 0.
            o.subs = tier == 0 ? 2 : 1;
            // Sleeping objects interpolate over 1 tick, others over their skip interval.
            interpTicks = o.asleep ? 1 : skip;
            try {
                // time is the shared phase of the swaying, passed as "zeit"; it is not a wind
                // strength.
                o.step(lv, 0.05 * skip / o.subs * zf, time);
            } catch (RuntimeException e) {
                // Any runtime error removes just that object; the loop goes on with the next.
                CryoClient.LOG.warn("Phys: Objekt entfernt: {}", e.toString());
                entfernen(o);
                continue;
            }
            // Schlaf bei Ruhe
            Net n = o.net();
            // Objects without a net never fall asleep here.
            if (n != null) {
                if (n.motion < 0.00025) {
                    // Falls asleep only after 26 calm steps in a row.
                    if (++o.calm > 25) // mehr als 25 ruhige Schritte am Stueck
                        o.asleep = true;
                } else {
                    o.calm = 0;
                    o.asleep = false;
                }
            }
            // Budget-Kontrolle: restliche Objekte kommen im naechsten Tick dran
            if (System.nanoTime() - t0 > budget * 1.5) {
                // The loop stops at 1.5 times the budget; ueber then forces the overload branch
                // below.
                ueber = true;
                break;
            }
        }
        // Reset so transforms issued after the loop interpolate over one tick.
        interpTicks = 1;
        Grab.tick(lv);
        if (Rigid.count() > 0) {
            Rigid.update(lv, cam, far);
        }
        Sync.tick(lv);
        Vehicle.zeichne();
        // Runs after rigid bodies and Sync have moved this tick, so the standing height is
        // current.
        stehen(lv); // Spieler auf Bruecken/Starrkoerpern = virtueller Boden
        Grab.nachBewegung();
        Vehicle.tick();
        PhysEvents.tick();
        Gizmos.tick(lv);
        long dt = System.nanoTime() - t0;
        // Exponential average: each tick contributes 10 %.
        lastMs = lastMs * 0.9 + dt / 1e6 * 0.1; // gleitender Mittelwert
        // Overload also resets the relaxed counter.
        if (ueber || dt > budget) { // Ueberlast -> LOD-Stufe anheben
            ruhig = 0;
            // Raised at most once per 10 ticks and never above 2.
            if (lodBias < 2 && tickNo % 10 == 0) lodBias++;
        } else if (dt < budget * 0.5 && ++ruhig > 100) { // ueber 100 Ticks entspannt -> zurueckstufen
            // Ticks between half and full budget neither count nor reset ruhig; only over 100
            // consecutive relaxed ticks lower the level, one step at a time.
            ruhig = 0;
            if (lodBias > 0) lodBias--;
        }
    }
}
