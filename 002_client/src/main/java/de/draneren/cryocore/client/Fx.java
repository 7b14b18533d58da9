/*
 * Client-side film effects: spawn, splitter and fontaene only create state, and tick, called once
 * per client tick, moves it. Each Body pairs a PhysRender part with its own position and velocity,
 * and tick applies gravity, drag and per-axis block collision, then redraws it. Bodies are removed
 * when their life runs out or their part is dead. Fountains live in a separate list and emit
 * particles on every tick until their tick count runs out. All shared lists are bounded by Cfg
 * limits, and reset, or a change of level, discards every body and fountain.
 */
package de.draneren.cryocore.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Eigene Partikel- und Körpereffekte fürs Filmen, rein auf dem Client:
 * Würfelkörper mit einfacher Physik, die liegen bleiben, dazu Vanilla-Partikel
 * und Fontänen.
 *
 * Effekte:
 *   konfetti: kleine Würfel in bunten Betonfarben
 *   truemmer: Würfel aus dem Block unter der Stelle, fliegen hoch und seitlich weg
 *   funken: elektrische Funken
 *   tropfen: Wassertropfen
 *   staub: Rauch-Puff
 */
public final class Fx {
    private Fx() {}

    static final int MAX_BODIES = 150;

    /**
     * Colour prefixes combined into "minecraft:<colour>_concrete" block ids for confetti.
     */
    private static final String[] BUNT = {
            "red", "orange", "yellow", "lime", "cyan", "light_blue", "magenta", "pink", "purple", "white" };

    /** Ein fliegendes Teil mit eigener Physik. */
    private static final class Body {
        /**
         * Render part that draws this body; its anchor stays at the spawn point and only its
         * transform changes.
         */
        PhysRender.Part e;
        double x, y, z;          // Mittelpunkt
        /**
         * Spawn position; draw passes the offset from here, not world coordinates.
         */
        double ax, ay, az;       // Ankerpunkt des Render-Teils
        double size;
        double vx, vy, vz;
        /**
         * Half the edge length, used to test the block at the body's bottom and top faces.
         */
        double half;
        /**
         * gravity is subtracted from vy every tick, drag scales horizontal speed per tick, bounce
         * is the share of vertical speed kept on landing.
         */
        double gravity, drag, bounce;
        /**
         * Fixed tilt shared by every body; nothing in this class rotates it later.
         */
        final Quaternionf q = new Quaternionf(0.2f, 0.3f, 0.1f, 0.9f).normalize();
        /**
         * Both counted in ticks; life is already scaled by Cfg.fxDauer().
         */
        int age, life;
        /**
         * Set once the body has landed softly; physics then stops for good, but the body still
         * ages.
         */
        boolean rest;
    }

    /**
     * All live bodies from every effect; body() keeps the size below Cfg.fxMaxKoerper().
     */
    private static final List<Body> BODIES = new ArrayList<>();

    /** Eine Fontäne, die Wassertropfen nach oben wirft. rest zählt Client-Ticks. */
    private static final class Quelle {
        double x, y, z;
        double hoehe;
        int rest;
    }

    private static final List<Quelle> QUELLEN = new ArrayList<>();

    /** Welt, zu der die Körper gehören. */
    private static ClientLevel levelRef;

    /** Fontäne anlegen. Dauer 1 bis 60 Sekunden, Höhe 1 bis 8 Blöcke; höchstens 8 Fontänen. */
    static void fontaene(double x, double y, double z, double sekunden, double hoehe) {
        if (!Cfg.fxAn()) return;
        if (QUELLEN.size() >= 8) return;
        Quelle q = new Quelle();
        q.x = x; q.y = y; q.z = z;
        q.hoehe = Math.max(1, Math.min(8, hoehe));
        q.rest = (int) (Math.max(1, Math.min(60, sekunden)) * 20);
        QUELLEN.add(q);
    }

    /** Jede Fontäne emittiert einmal pro Tick. */
    private static void fontaenen(ClientLevel lv) {
        // If the particle type cannot be resolved, no fountain could emit, so all of them are
        // discarded.
        var key = Identifier.tryParse("minecraft:falling_water");
        Object t = key == null ? null
                : BuiltInRegistries.PARTICLE_TYPE.getValue(key);
        if (!(t instanceof ParticleOptions opt)) {
            QUELLEN.clear();
            return;
        }
        Random r = new Random();
        // Iterates backwards so that remove(i) does not skip the next fountain.
        for (int i = QUELLEN.size() - 1; i >= 0; i--) {
            Quelle q = QUELLEN.get(i);
            // Post-decrement: a fountain with rest 20 emits on 20 ticks and is removed on the
            // 21st.
            if (q.rest-- <= 0) {
                QUELLEN.remove(i);
                continue;
            }
            // Example: fxMenge 1.5 gives round(9) = 9 drops per tick, unless fxMaxPartikel is
            // lower.
            int n = (int) Math.min(Cfg.fxMaxPartikel(), Math.round(6 * Cfg.fxMenge()));
            // Speed grows with the square root of the height: hoehe 4 gives sqrt(0.32) * 1.05 ≈
            // 0.59.
            double vy = Math.sqrt(0.08 * q.hoehe) * 1.05;  // Startgeschwindigkeit passend zur Höhe
            for (int k = 0; k < n; k++) {
                // Random horizontal direction a and sideways speed between 0.02 and 0.08.
                double a = r.nextDouble() * Math.PI * 2, s = 0.02 + r.nextDouble() * 0.06;
                lv.addParticle(opt, q.x, q.y, q.z, Math.cos(a) * s, vy * (0.85 + r.nextDouble() * 0.3), Math.sin(a) * s);
            }
        }
    }

    private static int nextId = 0x3E000000;

    /** Ein Effekt an der übergebenen Stelle. */
    public static void spawn(ClientLevel lv, String typ, double x, double y, double z, int anzahl, long seed) {
        if (!Cfg.fxAn()) return;
        Random r = new Random(seed);
        anzahl = Math.max(1, Math.min(Cfg.fxMaxJeEffekt(), (int) Math.round(anzahl * Cfg.fxMenge())));
        switch (typ) {
            case "konfetti" -> {
                for (int i = 0; i < anzahl; i++) {
                    Body b = body(lv, "minecraft:" + BUNT[r.nextInt(BUNT.length)] + "_concrete",
                            x, y, z, 0.05 + r.nextDouble() * 0.05);
                    // A null body means the body cap is reached, so the rest of the effect is
                    // skipped.
                    if (b == null) return;
                    b.vx = (r.nextDouble() - 0.5) * 0.35;
                    b.vz = (r.nextDouble() - 0.5) * 0.35;
                    b.vy = 0.25 + r.nextDouble() * 0.4;
                    // Light gravity, strong drag and almost no bounce make confetti drift and
                    // settle quickly.
                    b.gravity = 0.018; b.drag = 0.93; b.bounce = 0.1;
                    b.life = (int)((90 + r.nextInt(70)) * Cfg.fxDauer());
                }
            }
            case "truemmer" -> {
                // Blockart vom Block unter der Stelle, sonst Stein.
                BlockState bs = lv.getBlockState(BlockPos.containing(x, y - 0.5, z));
                String id = bs.isAir() ? "minecraft:stone"
                        : BuiltInRegistries.BLOCK.getKey(bs.getBlock()).toString();
                for (int i = 0; i < anzahl; i++) {
                    Body b = body(lv, id, x, y + 0.2, z, 0.10 + r.nextDouble() * 0.12);
                    if (b == null) return;
                    b.vx = (r.nextDouble() - 0.5) * 0.4;
                    b.vz = (r.nextDouble() - 0.5) * 0.4;
                    b.vy = 0.2 + r.nextDouble() * 0.35;
                    b.gravity = 0.08; b.drag = 0.99; b.bounce = 0.45;
                    b.life = (int)((50 + r.nextInt(50)) * Cfg.fxDauer());
                }
            }
            // s sets the random spread of velocity, and the last argument is the base upward
            // speed.
            case "funken" -> partikel(lv, "minecraft:electric_spark", x, y, z, anzahl, r, 0.25, 0.3);
            case "tropfen" -> partikel(lv, "minecraft:falling_water", x, y, z, anzahl, r, 0.15, 0.0);
            case "staub" -> partikel(lv, "minecraft:poof", x, y, z, anzahl, r, 0.1, 0.02);
            default -> CryoClient.LOG.warn("CryoCore: unbekannter Effekt: {}", typ);
        }
    }

    /**
     * Splittereffekt. Bei plan 0 fliegen Teile des Blocks von einem Punkt aus
     * hoch. Sonst wird die Box zwischen beiden Ecken in ein Raster von Körpern
     * (höchstens 6 je Achse, 100 insgesamt) zerlegt, die vom Mittelpunkt
     * wegfliegen.
     */
    static void splitter(ClientLevel lv, String block, double x, double y, double z,
                          int anzahl, double fluss, double staerke,
                          double x2, double y2, double z2, int plan) {
        if (!Cfg.fxAn()) return;
        // The seed mixes in nanoTime, so splinters, unlike spawn, are not repeatable.
        Random r = new Random((long) (x * 31 + y * 17 + z * 7) ^ System.nanoTime());
        if (plan == 0) {
            anzahl = Math.max(1, Math.min(Cfg.fxMaxJeEffekt(), (int) Math.round(anzahl * Cfg.fxMenge())));
            for (int i = 0; i < anzahl; i++) {
                Body b = body(lv, block, x, y, z, 0.08 + r.nextDouble() * 0.14);
                if (b == null) return;
                b.vx = (r.nextDouble() - 0.5) * 0.5 * fluss;
                b.vz = (r.nextDouble() - 0.5) * 0.5 * fluss;
                b.vy = (0.2 + r.nextDouble() * 0.4) * fluss;
                b.gravity = 0.08; b.drag = 0.99; b.bounce = 0.40;
                b.life = (int)((60 + r.nextInt(60)) * Cfg.fxDauer());
            }
            return;
        }
        double minx = Math.min(x, x2), miny = Math.min(y, y2), minz = Math.min(z, z2);
        double maxx = Math.max(x, x2), maxy = Math.max(y, y2), maxz = Math.max(z, z2);
        double cx = (minx + maxx) / 2, cy = (miny + maxy) / 2, cz = (minz + maxz) / 2;
        // Cells per axis are the rounded extent clamped to 1..6: a 2.6 × 0.4 × 10 box gives 3 × 1
        // × 6 = 18 bodies.
        int nx = (int) Math.max(1, Math.min(6, Math.round(maxx - minx)));
        int ny = (int) Math.max(1, Math.min(6, Math.round(maxy - miny)));
        int nz = (int) Math.max(1, Math.min(6, Math.round(maxz - minz)));
        // Up to 6 × 6 × 6 = 216 cells fit the grid, so this counter stops at 100.
        int cap = 100;
        for (int i = 0; i < nx && cap > 0; i++)
            for (int j = 0; j < ny && cap > 0; j++)
                for (int k = 0; k < nz && cap > 0; k++, cap--) {
                    // Centre of cell i along x; y and z are done the same way.
                    double px = minx + (i + 0.5) * (maxx - minx) / nx;
                    double py = miny + (j + 0.5) * (maxy - miny) / ny;
                    double pz = minz + (k + 0.5) * (maxz - minz) / nz;
                    // Edge length varies between 70% and 130% of staerke.
                    Body b = body(lv, block, px, py, pz, staerke * (0.7 + r.nextDouble() * 0.6));
                    if (b == null) return;
                    // Richtung vom Mittelpunkt nach außen, leicht nach oben gekippt.
                    double dx2 = px - cx, dy2 = py - cy + 0.3, dz2 = pz - cz;
                    // The floor of 0.3 keeps cells near the centre from being divided by a tiny
                    // length. The centre cell has (0, 0.3, 0), so it flies straight up.
                    double l = Math.max(0.3, Math.sqrt(dx2 * dx2 + dy2 * dy2 + dz2 * dz2));
                    b.vx = (dx2 / l) * 0.25 * fluss + (r.nextDouble() - 0.5) * 0.1;
                    b.vz = (dz2 / l) * 0.25 * fluss + (r.nextDouble() - 0.5) * 0.1;
                    // Every piece gets at least 0.05 × 0.30 × fluss upward speed, so even lower
                    // cells lift off.
                    b.vy = Math.max(0.05, dy2 / l) * 0.30 * fluss + r.nextDouble() * 0.1;
                    b.gravity = 0.08; b.drag = 0.99; b.bounce = 0.35;
                    b.life = (int)((100 + r.nextInt(80)) * Cfg.fxDauer());
                }
    }

    /**
     * Unknown ids emit nothing. Positions jitter by ±0.15 horizontally and ±0.1 vertically, and at
     * most fxMaxPartikel particles are emitted.
     */
    private static void partikel(ClientLevel lv, String id, double x, double y, double z,
                                  int n, Random r, double s, double hoch) {
        var key = Identifier.tryParse(id);
        Object t = key == null ? null
                : BuiltInRegistries.PARTICLE_TYPE.getValue(key);
        if (!(t instanceof ParticleOptions opt)) return;
        for (int i = 0; i < Math.min(n, Cfg.fxMaxPartikel()); i++) {
            lv.addParticle(opt, x + (r.nextDouble() - 0.5) * 0.3, y + (r.nextDouble() - 0.5) * 0.2,
                    z + (r.nextDouble() - 0.5) * 0.3, (r.nextDouble() - 0.5) * s,
                    hoch + r.nextDouble() * s, (r.nextDouble() - 0.5) * s);
        }
    }

    /**
     * Returns null at the cap; callers then stop their loop. draw runs once here so the part is
     * placed before the first tick.
     */
    private static Body body(ClientLevel lv, String block, double x, double y, double z, double size) {
        if (BODIES.size() >= Cfg.fxMaxKoerper()) return null;
        PhysRender.Part e = PhysRender.part(x, y, z, block);
        Body b = new Body();
        b.e = e; b.x = x; b.y = y; b.z = z;
        b.ax = x; b.ay = y; b.az = z;
        b.size = size; b.half = size / 2;
        draw(b, x, y, z);
        BODIES.add(b);
        return b;
    }

    private static void draw(Body b, double x, double y, double z) {
        float s = (float) b.size;
        // Position relativ zum Ankerpunkt, Würfel um den Mittelpunkt zentriert.
        Phys.transform(b.e,
                new Vector3f((float) (x - b.ax) - s / 2, (float) (y - b.ay) - s / 2, (float) (z - b.az) - s / 2), b.q, new Vector3f(s, s, s));
    }

    private static ListTag floats(float... f) {
        ListTag l = new ListTag();
        for (float v : f) l.add(FloatTag.valueOf(v));
        return l;
    }

    private static ListTag list(double... d) {
        ListTag l = new ListTag();
        for (double v : d) l.add(DoubleTag.valueOf(v));
        return l;
    }

    /**
     * Only blocks with a collision shape count, so air and shapeless blocks let bodies pass.
     */
    private static boolean fest(ClientLevel lv, double x, double y, double z) {
        BlockPos p = BlockPos.containing(x, y, z);
        BlockState s = lv.getBlockState(p);
        return !s.isAir() && !s.getCollisionShape(lv, p).isEmpty();
    }

    public static void tick() {
        // Fontänen laufen unabhängig von den Körpern.
        if (!QUELLEN.isEmpty() && Minecraft.getInstance().level != null)
            fontaenen(Minecraft.getInstance().level);
        if (BODIES.isEmpty()) return;
        ClientLevel lv = Minecraft.getInstance().level;
        // Keine Welt oder Weltwechsel: alle Körper gehören der alten Welt und werden verworfen.
        if (lv == null || (levelRef != null && levelRef != lv)) { reset(); levelRef = lv; return; }
        levelRef = lv;
        for (int i = BODIES.size() - 1; i >= 0; i--) {
            Body b = BODIES.get(i);
            b.age++;
            // A part marked dead elsewhere ends its body too.
            if (b.age >= b.life || b.e.dead) {
                b.e.discard(); BODIES.remove(i); continue;
            }
            if (b.rest) continue;
            b.vy -= b.gravity;
            b.vx *= b.drag; b.vz *= b.drag;
            // Vertical damping is 0.99 for the drag 0.99 effects and 0.97 for confetti, whose drag
            // is 0.93.
            b.vy *= b.drag > 0.95 ? 0.99 : 0.97;
            double nx = b.x + b.vx, ny = b.y + b.vy, nz = b.z + b.vz;
            // einfache Kollision Achse für Achse
            if (fest(lv, nx, b.y, b.z))  { b.vx = -b.vx * 0.4; nx = b.x; }
            if (fest(lv, b.x, b.y, nz))  { b.vz = -b.vz * 0.4; nz = b.z; }
            // Floor test at the bottom face, using the already corrected x and z.
            if (fest(lv, nx, ny - b.half, nz)) {
                if (b.vy < 0) {
                    // Example: ny 64.03 with half 0.05 puts the bottom at 63.98, so ny becomes 63
                    // + 1 + 0.05 = 64.05, the bottom resting at 64.
                    ny = Math.floor(ny - b.half) + 1 + b.half;  // auf der Fläche anhalten
                    b.vy = -b.vy * b.bounce; b.vx *= 0.7; b.vz *= 0.7;
                    // Example: confetti landing at vy −0.3 bounces back at 0.03, below 0.04, so it
                    // comes to rest at once.
                    if (Math.abs(b.vy) < 0.04) { b.vy = 0; b.rest = true; }
                }
            } else if (b.vy > 0 && fest(lv, nx, ny + b.half, nz)) {
                // Hitting a ceiling keeps the old height and sends the body down at 30% of its
                // speed.
                b.vy = -b.vy * 0.3; ny = b.y;
            }
            b.x = nx; b.y = ny; b.z = nz;
            draw(b, nx, ny, nz);
        }
    }

    public static void reset() {
        // Parts are discarded before the list is cleared so no rendered cube is left behind.
        for (Body b : BODIES) b.e.discard();
        BODIES.clear();
        QUELLEN.clear();
        levelRef = null;
    }
}
