/*
 * Builds soft bodies as point-and-spring networks in Phys.Net and keeps render parts in step with
 * them: a hanging net, a chain, pendulum, lamp or spring, a suspension bridge, a jelly cube and
 * squishy creatures with faces. Each constructor places the nodes, adds springs, creates one
 * render part per drawn edge or hull quad, and then calls update once so the parts start in place.
 * Each step runs subs substeps of wind pushes, net.step and, for some bodies, ground contact, then
 * calls update once. Render positions are node positions minus the body's stored origin, fed to
 * bar or Phys.quad. remove discards every part the body created.
 */
package de.draneren.cryocore.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Weiche Körper: Netz, Hänge, Hängebrücke, Gallerte und Squishys, gerendert über
 * {@link PhysRender}-Teile. */
final class Soft {

    /**
     * Not instantiable; the class only holds static helpers and nested body types.
     */
    private Soft() {}

    /** Ausgerichteter Quader auf der Achse from→to, Querschnitt wx×wy — der
     * Balken-Baustein für Netz, Hänge und Brücke. */
    static void bar(PhysRender.Part part, Vector3f from, Vector3f to,
            float wx, float wy) {
        // Builds an orthonormal frame with z along the segment, x = world-up × z and y = z × x.
        // For from (0,0,0) and to (0,0,2) this gives x (1,0,0), y (0,1,0), z (0,0,1), so the
        // rotation is identity and the scale is (wx, wy, 2.01).
        Vector3f d = new Vector3f(to).sub(from);
        float len = d.length();
        // A segment of near-zero length has no direction, so transform is skipped and the part
        // keeps its previous placement.
        if (len < 1e-5f) return;
        Vector3f za = new Vector3f(d).div(len);
        Vector3f xa = new Vector3f(0, 1, 0).cross(za);
        // On a vertical segment, up × z is about zero, so (1,0,0) is used as the x axis. For z
        // (0,1,0) this yields y = (0,0,-1), which is still orthonormal.
        if (xa.lengthSquared() < 1e-6f) xa.set(1, 0, 0);
        else xa.normalize();
        Vector3f ya = new Vector3f(za).cross(xa);
        // JOML's Matrix3f(Vector3fc...) constructor takes columns, so the rotation maps local x,
        // y, z onto xa, ya, za. setFromNormalized needs that basis to be orthonormal, which the
        // steps above ensure.
        Quaternionf q = new Quaternionf().setFromNormalized(new Matrix3f(xa, ya, za));
        // The box grows from its corner, so shifting by half the cross-section along x and y
        // centres the bar on the from→to axis.
        Vector3f off = new Vector3f(xa).mul(-wx / 2).fma(-wy / 2, ya);
        Phys.transform(part, new Vector3f(from).add(off), q,
                new Vector3f(wx, wy, len + 0.01f)); // kleiner Überlap gegen Lücken
    }

    /** Knoten i relativ zum Ursprung — Eingabe für {@link #bar}. */
    static Vector3f pt(Phys.Net n, int i, double ox, double oy, double oz) {
        // The subtraction is done in double before the cast to float, so nodes far from the world
        // origin keep their small local offsets precise.
        return new Vector3f((float) (n.x[i] - ox), (float) (n.y[i] - oy),
                (float) (n.z[i] - oz));
    }

    private static double sq(double v) { return v * v; }

    // ── Netz ─────────────────────────────────────────────────────────

    static final class Mesh extends Phys.Obj {
        final Phys.Net net;
        /**
         * Number of cells across and down; the grid holds (nx+1)·(ny+1) nodes.
         */
        final int nx, ny; // Knotenraster
        /**
         * World origin of the body; every render position is taken relative to it through pt.
         */
        final double ox, oy, oz;
        /**
         * Parallel arrays: edge i runs from node ea[i] to node eb[i] and is drawn by bars[i].
         */
        final int[] ea, eb; // Balkenkanten Knoten a→b
        final PhysRender.Part[] bars;
        /**
         * Horizontal unit vector of the width direction, derived from the yaw.
         */
        final double wx, wz; // Flächenbreiten-Richtung

        Mesh(ClientLevel lv, double x, double y, double z,
                double breite, double hoehe, double yawDeg) {
            // grobe Maschen (~0,5 m), auf 2..12 × 2..10 begrenzt
            nx = (int) Math.max(2, Math.min(12, Math.round(breite / 0.5)));
            // About one cell per 0.5 m, clamped. For example, hoehe 0.7 rounds to 1, which is
            // raised to 2 rows, and breite 3 gives 6 columns.
            ny = (int) Math.max(2, Math.min(10, Math.round(hoehe / 0.5)));
            // Cell size comes from the clamped counts, so the grid still spans exactly breite ×
            // hoehe.
            double cw = breite / nx, ch = hoehe / ny;
            double yr = Math.toRadians(yawDeg);
            // Yaw 0 gives (0, 1) in x/z, so the net then spreads along +z.
            wx = -Math.sin(yr);
            wz = Math.cos(yr);
            this.ox = x; this.oy = y; this.oz = z;
            // Spring capacity is 8 per node.
            net = new Phys.Net((nx + 1) * (ny + 1),
                    8 * (nx + 1) * (ny + 1));
            for (int j = 0; j <= ny; j++) {
                for (int i = 0; i <= nx; i++) {
                    // Row-major index. The right neighbour is k+1 and the one below is k+nx+1.
                    int k = j * (nx + 1) + i;
                    // Knoten entlang der Breitenrichtung, Reihen nach unten; oberste Reihe teilweise fixiert
                    net.set(k, x + wx * i * cw, y - j * ch, z + wz * i * cw);
                    // Only top-row nodes are pinned: both ends and every third column. nx=6 pins
                    // columns 0, 3 and 6, and nx=7 pins 0, 3, 6 and 7.
                    if (j == 0 && (i == 0 || i == nx || i % 3 == 0)) net.pin[k] = true;
                }
            }
            // Only horizontal and vertical springs are recorded here, so only these get bars. The
            // diagonal shear springs stay invisible.
            List<int[]> edges = new ArrayList<>();
            for (int j = 0; j <= ny; j++) {
                for (int i = 0; i <= nx; i++) {
                    int k = j * (nx + 1) + i;
                    if (i < nx) { net.spring(k, k + 1); edges.add(new int[]{k, k + 1}); } // waagrecht
                    if (j < ny) { net.spring(k, k + nx + 1); edges.add(new int[]{k, k + nx + 1}); } // senkrecht
                    // Scherbänder diagonal, weich
                    if (i < nx && j < ny) {
                        // The two crossing diagonals of each cell, down-right from k and down-left
                        // from k+1, each with rest length equal to the cell diagonal and factor
                        // 0.25.
                        net.feder(k, k + nx + 2, Math.hypot(cw, ch), 0.25);
                        net.feder(k + 1, k + nx + 1, Math.hypot(cw, ch), 0.25);
                    }
                }
            }
            ea = new int[edges.size()];
            eb = new int[edges.size()];
            bars = new PhysRender.Part[edges.size()];
            for (int i = 0; i < edges.size(); i++) {
                ea[i] = edges.get(i)[0]; eb[i] = edges.get(i)[1];
                // Tiles start at the origin; update moves them onto their edges before the
                // constructor returns.
                bars[i] = Phys.tile(lv, x, y, z, "minecraft:brown_concrete");
            }
            // Cost equals the number of drawn bars.
            cost = edges.size();
            update();
        }

        @Override Phys.Net net() { return net; }

        /**
         * Each substep adds wind, integrates and resolves ground contact. The parts are moved only
         * once, after the last substep.
         */
        @Override void step(ClientLevel lv, double dt, double t) {
            for (int s = 0; s < subs; s++) {
                double w = Phys.wind() * 1.2;
                double tt = t + s * dt;
                for (int k = 0; k < net.n; k++) {
                    // Pinned nodes are skipped so the anchors stay fixed. The phase k·0.7 differs
                    // per node, so the net ripples instead of drifting as one piece.
                    if (!net.pin[k]) {
                        // The offset is scaled by dt², the usual form of an acceleration applied
                        // directly to positions.
                        net.x[k] += Math.sin(tt * 1.4 + k * 0.7) * w * dt * dt;
                        net.z[k] += Math.cos(tt * 1.1 + k * 0.5) * w * dt * dt;
                    }
                }
                net.step(dt, 0.985, 0, -10.0, 0, 8);
                net.ground(lv);
            }
            update();
        }

        void update() {
            // Every edge is drawn as a 5 cm square bar between its two current nodes.
            for (int i = 0; i < bars.length; i++)
                Soft.bar(bars[i], Soft.pt(net, ea[i], ox, oy, oz),
                        Soft.pt(net, eb[i], ox, oy, oz), 0.05f, 0.05f);
        }

        @Override void remove(ClientLevel lv) {
            for (PhysRender.Part b : bars) b.discard();
        }
    }

    // ── Hänge: Perlenkette / Pendel / Lampe ──────────────────────────

    static final class Hang extends Phys.Obj {
        final Phys.Net net;
        final int segs;
        /**
         * Selects the variant by exact string. "feder" and "pendel" change the build, "lampe"
         * changes blocks, width and wind, and any other value builds a plain chain.
         */
        final String art;
        final double ox, oy, oz;
        final PhysRender.Part[] bars;
        final PhysRender.Part bob;
        final float bobSize;
        /**
         * Length clamped to 0.8–12. The rest length of each segment is len/segs.
         */
        final double len;

        Hang(ClientLevel lv, String art, double x, double y, double z,
                double laenge, double winkelGrad) {
            this.art = art;
            // For example, laenge 20 becomes 12 and laenge 0.5 becomes 0.8.
            this.len = Math.max(0.8, Math.min(12, laenge));
            this.ox = x; this.oy = y; this.oz = z;
            // "feder" always has 10 segments. Other variants use one per 0.3 m, clamped to 4–24,
            // so len 3 gives 10 and len 12 gives 40, clamped to 24.
            segs = art.equals("feder") ? 10
                    : (int) Math.max(4, Math.min(24, Math.round(len / 0.3)));
            net = new Phys.Net(segs + 1, segs + 4);
            // Only the pendulum starts tilted by winkelGrad; every other variant starts hanging
            // straight down.
            double ang = Math.toRadians(art.equals("pendel") ? winkelGrad : 0);
            for (int i = 0; i <= segs; i++) {
                double f = (double) i / segs;
                // The spring's nodes are laid out 1.35 times longer vertically than the rest
                // length, so it starts stretched and recoils after spawning.
                double stretch = art.equals("feder") ? 1.35 : 1.0; // Feder dehnt sich
                net.set(i, x + Math.sin(ang) * len * f,
                        y - Math.cos(ang) * len * f * stretch, z);
            }
            // Node 0 is the fixed suspension point.
            net.pin[0] = true;
            net.kanten = true;
            for (int i = 0; i < segs; i++) {
                if (art.equals("feder")) net.feder(i, i + 1, len / segs, 0.16);
                else net.spring(i, i + 1, len / segs);
            }
            // Gegengewicht-Stein (Lampe mit eigenem Block)
            bobSize = art.equals("lampe") ? 0.6f : art.equals("pendel") ? 0.55f : 0.6f;
            // Lantern for "lampe", iron block for "pendel", gold block for "feder" and any other
            // value.
            String block = art.equals("lampe") ? "minecraft:lantern"
                    : art.equals("pendel") ? "minecraft:iron_block" : "minecraft:gold_block";
            bob = Phys.tile(lv, x, y, z, block);
            bars = new PhysRender.Part[segs];
            // Segment bars are gray concrete only for variants other than "feder" and "lampe".
            for (int i = 0; i < segs; i++)
                bars[i] = Phys.tile(lv, x, y, z,
                        art.equals("feder") ? "minecraft:iron_block"
                        : art.equals("lampe") ? "minecraft:iron_block" : "minecraft:gray_concrete");
            // Cost is one per node.
            cost = segs + 1;
            update();
        }

        @Override Phys.Net net() { return net; }

        @Override void step(ClientLevel lv, double dt, double t) {
            for (int s = 0; s < subs; s++) {
                // The wind factor is 1.8 for the lamp and 0.4 for every other variant.
                double w = Phys.wind() * (art.equals("lampe") ? 1.8 : 0.4); // Lampe schwingt stärker im Wind
                double tt = t + s * dt;
                // The loop starts at 1 so the pinned anchor is never pushed.
                for (int i = 1; i <= segs; i++) {
                    net.x[i] += Math.sin(tt * 1.2 + i * 0.3) * w * dt * dt;
                    net.z[i] += Math.cos(tt * 0.9) * w * 0.5 * dt * dt;
                }
                // The spring variant uses its own step parameters; all other variants share the
                // second call.
                if (art.equals("feder")) {
                    net.step(dt, 0.995, 0, -12.0, 0, 6); // schwappt, federt aus
                } else {
                    net.step(dt, 0.9985, 0, -14.0, 0, 12); // starre Pendel/Ketten-Dynamik
                }
            }
            update();
        }

        void update() {
            for (int i = 0; i < segs; i++) {
                Vector3f a = Soft.pt(net, i, ox, oy, oz), b = Soft.pt(net, i + 1, ox, oy, oz);
                if (art.equals("feder")) { // Metall-Feder-Zick-Zack
                    // Zig-zag shift along world x that alternates sign by segment. Segment i moves
                    // its end by −s and segment i+1 moves its start by its own s, which equals −s
                    // of segment i. Both therefore land on the same point (i=0 ends at −0.14, i=1
                    // starts at −0.14), and the drawn coil stays connected.
                    float s = (i % 2 == 0 ? 1 : -1) * 0.14f;
                    // The anchor end (segment 0 start) and the free end (last segment end) are
                    // left unshifted.
                    a.x += i == 0 ? 0 : s;
                    b.x += i == segs - 1 ? 0 : -s;
                    Soft.bar(bars[i], a, b, 0.05f, 0.05f);
                } else {
                    // Lamp chains are drawn at 7 cm, every other chain at 5 cm.
                    Soft.bar(bars[i], a, b, art.equals("lampe") ? 0.07f : 0.05f,
                            art.equals("lampe") ? 0.07f : 0.05f);
                }
            }
            // Gegengewicht an Endknoten, in Kettenrichtung ausgerichtet
            Vector3f p = Soft.pt(net, segs, ox, oy, oz);
            float s = bobSize;
            // Direction of the last segment, used to tilt the weight along the chain.
            Vector3f d = Soft.pt(net, segs, ox, oy, oz)
                    .sub(Soft.pt(net, segs - 1, ox, oy, oz));
            Quaternionf q = new Quaternionf();
            // The spring's weight keeps identity rotation. A near-zero last segment also leaves
            // the rotation at identity, because normalising it would divide by about zero.
            if (!art.equals("feder") && d.lengthSquared() > 1e-8f)
                q.rotationTo(new Vector3f(0, -1, 0), d.normalize()); // Block hängt an der Kette
            // Places the end node at the centre of the block's top face. With s=0.6 the cube's
            // corner sits 0.3 sideways and 0.6 below the node, rotated with the chain.
            Vector3f off = new Vector3f(-s / 2, -s, -s / 2).rotate(q); // von Endknoten nach unten
            Phys.transform(bob, new Vector3f(p).add(off), q, new Vector3f(s, s, s));
        }

        @Override void remove(ClientLevel lv) {
            for (PhysRender.Part b : bars) b.discard();
            // The weight is a separate part and must be discarded in addition to the bars.
            bob.discard();
        }
    }

    // ── Hängebrücke ──────────────────────────────────────────────────

    static final class Bridge extends Phys.Obj {
        final Phys.Net net;
        final int segs;
        final PhysRender.Part[] planks, ropeL, ropeR;
        final double ox, oy, oz;
        /**
         * Horizontal unit normal to the span, used for side ropes and to measure lateral distance
         * from the deck.
         */
        final double nxv, nzv; // Normale zur Spanrichtung (horizontal)

        Bridge(ClientLevel lv, double x1, double y1, double z1,
                double x2, double y2, double z2, double slack) {
            double chord = Math.sqrt(sq(x2 - x1) + sq(y2 - y1) + sq(z2 - z1));
            // Cable length is the chord times slack, with slack below 1 treated as 1. Chord 10
            // with slack 1.2 gives 12 m and 20 segments of 0.6 m.
            double len = chord * Math.max(1.0, slack);
            segs = (int) Math.max(4, Math.min(24, Math.round(len / 0.6)));
            this.ox = x1; this.oy = y1; this.oz = z1;
            double hx = x2 - x1, hz = z2 - z1;
            double hl = Math.hypot(hx, hz);
            // Rotating the horizontal span by 90° gives the normal. A purely vertical span has no
            // horizontal direction, so (1, 0) is used instead.
            nxv = hl < 1e-6 ? 1 : -hz / hl;
            nzv = hl < 1e-6 ? 0 : hx / hl;
            net = new Phys.Net(segs + 1, segs + 2);
            for (int i = 0; i <= segs; i++) {
                double f = (double) i / segs;
                // The parabola 4f(1−f) is 0 at the ends and 1 at the middle. With 2 m of extra
                // length the middle starts 1.4 m below the chord.
                double sag = 4 * f * (1 - f) * Math.max(0, len - chord) * 0.7; // Schlaufe nach unten
                net.set(i, x1 + (x2 - x1) * f, y1 + (y2 - y1) * f - sag, z1 + (z2 - z1) * f);
            }
            // Both ends are pinned, so the deck hangs between them.
            net.pin[0] = true;
            net.pin[segs] = true;
            net.kanten = true;
            // The rest length len/segs adds up to more than the chord, so the deck keeps its sag.
            for (int i = 0; i < segs; i++) net.spring(i, i + 1, len / segs);
            planks = new PhysRender.Part[segs];
            ropeL = new PhysRender.Part[segs];
            ropeR = new PhysRender.Part[segs];
            for (int i = 0; i < segs; i++) {
                planks[i] = Phys.tile(lv, x1, y1, z1, "minecraft:oak_planks");
                ropeL[i] = Phys.tile(lv, x1, y1, z1, "minecraft:brown_concrete");
                ropeR[i] = Phys.tile(lv, x1, y1, z1, "minecraft:brown_concrete");
            }
            // Three parts per segment: plank, left rope and right rope.
            cost = segs * 3;
            update();
        }

        @Override Phys.Net net() { return net; }

        @Override void step(ClientLevel lv, double dt, double t) {
            for (int s = 0; s < subs; s++) {
                double w = Phys.wind() * 0.5;
                double tt = t + s * dt;
                // Only interior nodes move. Wind acts on world x and y here, not along the normal.
                for (int i = 1; i < segs; i++) { // innere Knoten schwingen im Wind
                    net.x[i] += Math.sin(tt * 1.1 + i * 0.4) * w * dt * dt;
                    net.y[i] += Math.sin(tt * 1.6 + i * 0.5) * w * 0.3 * dt * dt;
                }
                net.step(dt, 0.99, 0, -14.0, 0, 14);
            }
            update();
        }

        /** Steht der Spieler auf einem Steg? → Standhöhe, sonst NaN. */
        double stehhoehe(double px, double py, double pz) {
            // The result stays NaN when no segment is close enough.
            double best = Double.NaN;
            for (int i = 0; i < segs; i++) {
                double ax = net.x[i], az = net.z[i];
                // Works in the horizontal plane only; y is interpolated afterwards.
                double dx = net.x[i + 1] - ax, dz = net.z[i + 1] - az;
                double l2 = dx * dx + dz * dz;
                if (l2 < 1e-9) continue;
                // Projection parameter of the player onto this segment: 0 at node i and 1 at node
                // i+1.
                double t = ((px - ax) * dx + (pz - az) * dz) / l2;
                // Allows a 2 % overhang at each end so the player does not fall through the
                // joints, then clamps back onto the segment.
                if (t < -0.02 || t > 1.02) continue;
                t = Math.max(0, Math.min(1, t));
                // Signed sideways distance along the fixed span normal. The 0.55 limit is the 0.45
                // half-width of the 0.9 m plank plus a margin.
                double lat = (px - (ax + t * dx)) * nxv + (pz - (az + t * dz)) * nzv;
                if (Math.abs(lat) > 0.55) continue; // neben der Brücke
                // The 0.05 is half of the 0.1 m plank thickness, so h is the deck's top surface.
                double h = net.y[i] + t * (net.y[i + 1] - net.y[i]) + 0.05;
                // Only surfaces within 1.2 m vertically count. Where segments overlap near joints,
                // the height closest to the player wins.
                if (Math.abs(py - h) < 1.2 && (Double.isNaN(best)
                        || Math.abs(py - h) < Math.abs(py - best))) best = h;
            }
            return best;
        }

        /** Beschwerung am nächsten Steg. */
        void belasten(double px, double pz) {
            // The loop covers every node, so the starting value of bi is always replaced.
            int bi = 1;
            double bd = Double.MAX_VALUE;
            for (int i = 0; i <= segs; i++) {
                // Horizontal squared distance; height is ignored.
                double d = sq(net.x[i] - px) + sq(net.z[i] - pz);
                if (d < bd) { bd = d; bi = i; }
            }
            // Presses down the nearest node by 0.014 and its neighbours by 0.006. Pinned nodes are
            // skipped, so pressing at an end only moves the inner neighbour.
            for (int j = Math.max(0, bi - 1); j <= Math.min(segs, bi + 1); j++)
                if (!net.pin[j]) net.y[j] -= j == bi ? 0.014 : 0.006;
            // Clears asleep and calm so the loaded bridge is simulated again.
            asleep = false; // Belastung weckt die Brücke
            calm = 0;
        }

        void update() {
            for (int i = 0; i < segs; i++) {
                Vector3f a = Soft.pt(net, i, ox, oy, oz), b = Soft.pt(net, i + 1, ox, oy, oz);
                Vector3f d = new Vector3f(b).sub(a);
                // Bodenbrett je Segment, quer zur Spanrichtung mittig
                Soft.bar(planks[i], a, b, 0.9f, 0.1f);
                // Seile beidseitig, 0,7 m über den Stegen
                Vector3f up = new Vector3f(0, 0.7f, 0);
                // Half a metre out along the span normal on each side.
                Vector3f side = new Vector3f((float) nxv, 0, (float) nzv).mul(0.5f);
                Soft.bar(ropeL[i], new Vector3f(a).add(side).add(up), new Vector3f(b).add(side).add(up), 0.04f, 0.04f);
                Soft.bar(ropeR[i], new Vector3f(a).sub(side).add(up), new Vector3f(b).sub(side).add(up), 0.04f, 0.04f);
            }
        }

        @Override void remove(ClientLevel lv) {
            for (int i = 0; i < segs; i++) {
                planks[i].discard();
                ropeL[i].discard();
                ropeR[i].discard();
            }
        }
    }

    // ── Gallerte: Wackelwürfel ───────────────────────────────────────

    /** Wackelwürfel aus 4×4×4 Knoten mit Kanten- und Diagonalfedern, Hülle aus 6×9 Quads. */
    static final class Jelly extends Phys.Obj {
        /**
         * Nodes per axis. 4³ gives 64 nodes.
         */
        static final int N = 4;
        final Phys.Net net;
        final double ox, oy, oz;
        final PhysRender.Part[] tiles; // ein Teil je Hüllen-Quad
        final int[][] quads;           // Hüllen-Quads als Ecke plus zwei Nachbarknoten

        Jelly(ClientLevel lv, double x, double y, double z) {
            this.ox = x; this.oy = y; this.oz = z;
            // Spacing 0.4 m gives a 1.2 m cube centred on x and z, with the bottom layer 0.9 m
            // above y and the top at 2.1 m.
            double s = 0.4;
            // 64 nodes with room for 2560 springs.
            net = new Phys.Net(N * N * N, 2560);
            for (int i = 0; i < N; i++) for (int j = 0; j < N; j++) for (int k = 0; k < N; k++)
                net.set(idx(i, j, k), x + (i - 1.5) * s, y + 1.5 + (j - 1.5) * s, z + (k - 1.5) * s);
            for (int i = 0; i < N; i++) for (int j = 0; j < N; j++) for (int k = 0; k < N; k++) {
                int a = idx(i, j, k);
                // Visits 13 of the 26 neighbour offsets: all nine with di=1, and for di=0 only the
                // forward half. Each pair is linked once and a node is never linked to itself.
                for (int di = 0; di <= 1; di++) for (int dj = -1; dj <= 1; dj++)
                    for (int dk = -1; dk <= 1; dk++) {
                        if (di == 0 && (dj < 0 || (dj == 0 && dk <= 0))) continue; // jede Kante einmal
                        int i2 = i + di, j2 = j + dj, k2 = k + dk;
                        if (i2 < 0 || i2 >= N || j2 < 0 || j2 >= N || k2 < 0 || k2 >= N) continue;
                        int b = idx(i2, j2, k2);
                        // Rest length is the spacing times the offset length: 0.4 along an axis,
                        // about 0.566 across a face and about 0.693 through a body diagonal.
                        double d = s * Math.sqrt(di * di + dj * dj + dk * dk);
                        // Axis-aligned neighbours get factor 0.5, and every diagonal gets 0.25.
                        net.feder(a, b, d, di + Math.abs(dj) + Math.abs(dk) == 1 ? 0.5 : 0.25);
                    }
            }
            List<int[]> q = new ArrayList<>();
            // Each of the 6 faces is split into 3×3 cells, giving 54 quads. Each quad is stored as
            // a corner node plus its neighbours along the face's two axes.
            for (int a = 0; a < N - 1; a++) for (int b = 0; b < N - 1; b++) {
                q.add(new int[]{idx(0, a, b), idx(0, a + 1, b), idx(0, a, b + 1)}); // x=0
                q.add(new int[]{idx(N - 1, a, b), idx(N - 1, a + 1, b), idx(N - 1, a, b + 1)}); // x=N-1
                q.add(new int[]{idx(a, 0, b), idx(a + 1, 0, b), idx(a, 0, b + 1)}); // y=0
                q.add(new int[]{idx(a, N - 1, b), idx(a + 1, N - 1, b), idx(a, N - 1, b + 1)});
                q.add(new int[]{idx(a, b, 0), idx(a + 1, b, 0), idx(a, b + 1, 0)}); // z=0
                q.add(new int[]{idx(a, b, N - 1), idx(a + 1, b, N - 1), idx(a, b + 1, N - 1)});
            }
            quads = q.toArray(new int[0][]);
            tiles = new PhysRender.Part[quads.length];
            for (int i = 0; i < tiles.length; i++)
                tiles[i] = Phys.tile(lv, x, y, z, "minecraft:slime_block");
            cost = tiles.length;
            update();
        }

        /**
         * i is most significant, so idx(1,0,0)=16, idx(0,1,0)=4 and idx(3,3,3)=63.
         */
        static int idx(int i, int j, int k) { return (i * N + j) * N + k; }

        @Override void verankern() {
            // Anchoring pins all 16 bottom-layer nodes (j=0).
            for (int i = 0; i < N; i++) for (int k = 0; k < N; k++) net.pin[idx(i, 0, k)] = true;
        }

        @Override Phys.Net net() { return net; }

        @Override void step(ClientLevel lv, double dt, double t) {
            for (int s = 0; s < subs; s++) {
                net.step(dt, 0.985, 0, -16.0, 0, 10);
                net.ground(lv);
            }
            update();
        }

        void update() {
            for (int t = 0; t < quads.length; t++) {
                // The quad spans from corner a along a→b and a→c, so it follows the cell as the
                // nodes move.
                int a = quads[t][0], b = quads[t][1], c = quads[t][2];
                Vector3f origin = Soft.pt(net, a, ox, oy, oz);
                Vector3f A = Soft.pt(net, b, ox, oy, oz).sub(origin);
                Vector3f B = Soft.pt(net, c, ox, oy, oz).sub(origin);
                Phys.quad(tiles[t], origin, A, B, 0.05f);
            }
        }

        @Override void remove(ClientLevel lv) {
            for (PhysRender.Part b : tiles) b.discard();
        }
    }

    // ── Squishys: Tiere mit Augen ────────────────────────────────────

    /** Weicher 4×4×4-Körper in Eiform mit Mittelknoten; Augen und Wangen sitzen
     * auf der Vorderseite und folgen dem Wackeln. */
    static final class Squishy extends Phys.Obj {
        static final int N = 4; // 4×4×4-Gitter
        // Feder-Härten je Verbindungs-Art (kleiner = weicher)
        static final double WEICH_STRUKTUR = 0.240, WEICH_DIAGONALE = 0.130,
                WEICH_MITTE = 0.065;
        /**
         * Key removed from Phys.SQUISHYS on remove.
         */
        final String id;
        final Phys.Net net;
        final double ox, oy, oz;
        final PhysRender.Part[] tiles;   // ein Teil je Hüllen-Quad
        final PhysRender.Part[] augen;   // 2 Augen, 2 Wangen
        final int[][] quads;
        /**
         * Index 64, one past the 64 grid nodes.
         */
        final int mitte;                 // Mittelknoten
        /**
         * Set by verankern. When set, each step pulls the bottom layer back toward its start
         * positions instead of pinning it.
         */
        boolean weichFest;
        /**
         * Start positions of every node, including the centre node, targeted by the soft grip.
         */
        double[] hx, hy, hz;             // Startlage aller Knoten (weicher Griff)
        /**
         * Layer heights per j, scaled by kante/0.5. With kante 0.5 the top layer sits 0.32 m above
         * the bottom.
         */
        static final double[] HY = {0.00, 0.11, 0.22, 0.32}; // Höhenstufen
        /**
         * Width factors per layer. The upper two layers are narrower, which gives the egg shape.
         */
        static final double[] BR = {1.00, 1.00, 0.88, 0.84}; // Breitenstufen

        Squishy(ClientLevel lv, String id, double x, double y, double z,
                String block, double kante, double yawDeg, String wange) {
            this.id = id;
            this.ox = x; this.oy = y; this.oz = z;
            double sk = kante / 0.5;
            mitte = N * N * N; // Mittelknoten hinter den Gitterknoten
            // 65 nodes: the grid plus the centre node.
            net = new Phys.Net(N * N * N + 1, 3840);
            double cy = Math.cos(Math.toRadians(yawDeg));
            double sy = Math.sin(Math.toRadians(yawDeg));
            for (int i = 0; i < N; i++) for (int j = 0; j < N; j++) for (int k = 0; k < N; k++) {
                // For example, kante 0.5 at j=3 gives a half-width of 0.25 × 0.84 = 0.21.
                double half = kante / 2.0 * BR[j];
                // Maps i = 0..3 onto −half..+half.
                double ux = (i - 1.5) / 1.5 * half;        // quer
                double uz = (k - 1.5) / 1.5 * half * 0.88; // Tiefe etwas geringer als Breite
                // The local (ux, uz) offset is rotated by the yaw around the vertical axis before
                // being added to the spawn point.
                net.set(Jelly.idx(i, j, k),
                        x + ux * cy - uz * sy,
                        y + 0.02 + HY[j] * sk,
                        z + ux * sy + uz * cy);
            }
            // The centre sits at 0.16·sk, midway between the bottom and top layers.
            net.set(mitte, x, y + 0.02 + 0.16 * sk, z);
            // Ruhelänge -1: wird unten aus der Startlage gesetzt
            for (int i = 0; i < N; i++) for (int j = 0; j < N; j++) for (int k = 0; k < N; k++) {
                int a = Jelly.idx(i, j, k);
                for (int di = 0; di <= 1; di++) for (int dj = -1; dj <= 1; dj++)
                    for (int dk = -1; dk <= 1; dk++) {
                        if (di == 0 && (dj < 0 || (dj == 0 && dk <= 0))) continue;
                        int i2 = i + di, j2 = j + dj, k2 = k + dk;
                        if (i2 < 0 || i2 >= N || j2 < 0 || j2 >= N || k2 < 0 || k2 >= N) continue;
                        int b = Jelly.idx(i2, j2, k2);
                        // Same 13-direction linking as Jelly, with factor 0.24 for axis neighbours
                        // and 0.13 for diagonals.
                        net.feder(a, b, -1,
                                di + Math.abs(dj) + Math.abs(dk) == 1 ? WEICH_STRUKTUR
                                        : WEICH_DIAGONALE);
                    }
                // jeder Knoten zusätzlich an den Mittelknoten
                net.feder(a, mitte, -1, WEICH_MITTE);
            }
            // Ruhelängen aus der Startlage
            for (int sp = 0; sp < net.springs; sp++) {
                // Rest lengths are measured from the positions set above, so the body rests in its
                // egg shape. This must run after every net.set and before any step.
                int p1 = net.a[sp], p2 = net.b[sp];
                net.rest[sp] = Math.sqrt(sq(net.x[p1] - net.x[p2]) + sq(net.y[p1] - net.y[p2])
                        + sq(net.z[p1] - net.z[p2]));
            }
            List<int[]> q = new ArrayList<>();
            for (int a = 0; a < N - 1; a++) for (int b = 0; b < N - 1; b++) {
                // 54 hull quads, built the same way as in Jelly.
                q.add(new int[]{Jelly.idx(0, a, b), Jelly.idx(0, a + 1, b), Jelly.idx(0, a, b + 1)});
                q.add(new int[]{Jelly.idx(N - 1, a, b), Jelly.idx(N - 1, a + 1, b), Jelly.idx(N - 1, a, b + 1)});
                q.add(new int[]{Jelly.idx(a, 0, b), Jelly.idx(a + 1, 0, b), Jelly.idx(a, 0, b + 1)}); // Boden
                q.add(new int[]{Jelly.idx(a, N - 1, b), Jelly.idx(a + 1, N - 1, b), Jelly.idx(a, N - 1, b + 1)});
                q.add(new int[]{Jelly.idx(a, b, 0), Jelly.idx(a + 1, b, 0), Jelly.idx(a, b + 1, 0)});
                q.add(new int[]{Jelly.idx(a, b, N - 1), Jelly.idx(a + 1, b, N - 1), Jelly.idx(a, b + 1, N - 1)});
            }
            quads = q.toArray(new int[0][]);
            tiles = new PhysRender.Part[quads.length];
            for (int i = 0; i < tiles.length; i++)
                tiles[i] = Phys.tile(lv, x, y, z, block);
            // Indices 0 and 1 are eyes and 2 and 3 are cheeks, in the order update passes them to
            // face.
            augen = new PhysRender.Part[]{
                    Phys.tile(lv, x, y, z, "minecraft:black_concrete"), // linkes Auge
                    Phys.tile(lv, x, y, z, "minecraft:black_concrete"), // rechtes Auge
                    Phys.tile(lv, x, y, z, wange),                      // Wangenflecken
                    Phys.tile(lv, x, y, z, wange)};
            // Copies the start positions; clone gives new arrays, so later simulation does not
            // change them.
            hx = net.x.clone();
            hy = net.y.clone();
            hz = net.z.clone();
            // Cost covers the hull quads plus the four face parts.
            cost = tiles.length + 4;
            update();
        }

        /** Stoß: die oberen Lagen schwingen nach unten, alle Knoten radial vom
         * Mittelknoten weg; danach zieht die Federung alles wieder zusammen. */
        void impuls(double st) {
            // Wakes the body so the impulse is simulated.
            asleep = false;
            calm = 0;
            // Only x and z of the centre are used, so the outward push is horizontal.
            double cx = net.x[mitte], cz = net.z[mitte];
            for (int i = 0; i < N; i++) for (int j = 0; j < N; j++) for (int k = 0; k < N; k++) {
                // Works on previous positions: the current minus the previous position points down
                // for j ≥ 2, and outward from the centre in x and z. With st 1, a node 0.2 m from
                // the centre gets an offset of 0.014 m. The centre node itself is not changed.
                int p = Jelly.idx(i, j, k);
                // obere zwei Lagen, oberste doppelt so stark
                if (j >= 2) net.oy[p] = net.y[p] + 0.060 * st * (j == 3 ? 1.0 : 0.5);
                // radial weg vom Mittelpunkt
                net.ox[p] = net.x[p] - (net.x[p] - cx) * 0.070 * st;
                net.oz[p] = net.z[p] - (net.z[p] - cz) * 0.070 * st;
            }
        }

        /**
         * The bottom layer stays free to wobble, and step pulls it back softly.
         */
        @Override void verankern() { weichFest = true; } // weicher Griff statt fester Pins

        @Override Phys.Net net() { return net; }

        @Override void step(ClientLevel lv, double dt, double t) {
            for (int s = 0; s < subs; s++) {
                net.step(dt, 0.978, 0, -9.0, 0, 10);
                net.ground(lv);
                // Each substep moves every bottom node 12 % of the way back to its start. A node
                // 0.1 m off is about 0.088 m off after one substep.
                if (weichFest) { // Bodenknoten weich zur Startlage zurückziehen
                    for (int a = 0; a < N; a++) for (int c = 0; c < N; c++) {
                        int q = Jelly.idx(a, 0, c);
                        net.x[q] += (hx[q] - net.x[q]) * 0.12;
                        net.y[q] += (hy[q] - net.y[q]) * 0.12;
                        net.z[q] += (hz[q] - net.z[q]) * 0.12;
                    }
                    // The centre is pulled only 3 % per substep and only in x and z, so it can
                    // still bob vertically.
                    net.x[mitte] += (hx[mitte] - net.x[mitte]) * 0.03; // Mitte nur lose nachgezogen
                    net.z[mitte] += (hz[mitte] - net.z[mitte]) * 0.03;
                }
            }
            update();
        }

        void update() {
            for (int t = 0; t < quads.length; t++) {
                int a = quads[t][0], b = quads[t][1], c = quads[t][2];
                Vector3f origin = Soft.pt(net, a, ox, oy, oz);
                Vector3f A = Soft.pt(net, b, ox, oy, oz).sub(origin);
                Vector3f B = Soft.pt(net, c, ox, oy, oz).sub(origin);
                // Hull quads here use 0.04 instead of Jelly's 0.05.
                Phys.quad(tiles[t], origin, A, B, 0.04f);
            }
            // Augen und Wangen auf der Z-Max-Fläche, leicht nach außen versetzt
            face(augen[0], 0, 2, 0.62f, 0.30f, 0.35f, 0.40f); // links oben
            // Arguments are the grid cell (i, j) on the front face, then the offset fraction along
            // A, the size fraction along A, the offset fraction along B and the size fraction
            // along B. The eyes sit in the top row of cells and the cheeks one row lower.
            face(augen[1], 2, 2, 0.08f, 0.30f, 0.35f, 0.40f); // rechts oben
            face(augen[2], 0, 1, 0.25f, 0.35f, 0.30f, 0.30f); // Wange links
            face(augen[3], 2, 1, 0.40f, 0.35f, 0.30f, 0.30f); // Wange rechts
        }

        /** Ein Gesichts-Quad auf der Z-Max-Fläche, an den Flächen-Knoten
         * verankert — folgt jedem Wackeln mit. */
        private void face(PhysRender.Part part, int a, int b, float fu, float lu, float fv, float lv) {
            // Layer k=3 is the face at the largest z. A runs along i and B along j.
            int i = Jelly.idx(a, b, 3), j = Jelly.idx(a + 1, b, 3), k = Jelly.idx(a, b + 1, 3);
            Vector3f origin = Soft.pt(net, i, ox, oy, oz);
            Vector3f A = Soft.pt(net, j, ox, oy, oz).sub(origin);
            Vector3f B = Soft.pt(net, k, ox, oy, oz).sub(origin);
            // For the k=3 face, A is about +x and B about +y, so A × B points out of the body
            // along +z.
            Vector3f n = new Vector3f(A).cross(B); // nach außen
            // A collapsed cell has no usable normal, so the part is left where it was.
            if (n.lengthSquared() < 1e-12f) return;
            // Lifts the decal 3.5 mm off the surface so it is drawn outside the hull quad.
            n.normalize().mul(0.035f);
            // Corner of the decal: the cell origin moved by fu along A and fv along B, then out
            // along the normal. Its size is lu·A by lv·B.
            Vector3f q0 = new Vector3f(origin).fma(fu, A).fma(fv, B).add(n);
            Phys.quad(part, q0, new Vector3f(A).mul(lu), new Vector3f(B).mul(lv), 0.03f);
        }

        @Override void remove(ClientLevel lv) {
            for (PhysRender.Part b : tiles) b.discard();
            for (PhysRender.Part b : augen) b.discard();
            // Also drops this body's entry from Phys.SQUISHYS.
            Phys.SQUISHYS.remove(id);
        }
    }
}
