package de.draneren.cryocore.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Entity-Boxen gegen Netze: sammelt die Boxen naher Lebewesen und Items und schiebt Netzpunkte
 * aus ihnen heraus.
 */
final class Push {
    private Push() {}

    /** Höchstens so viele Boxen, jeweils die der Kamera nächsten. */
    static final int MAX = 20;
    /**
     * Number of valid slots in the arrays below for the current frame; entries beyond n are stale.
     */
    static int n;

    static final double[] mnx = new double[MAX], mny = new double[MAX], mnz = new double[MAX];
    static final double[] mxx = new double[MAX], mxy = new double[MAX], mxz = new double[MAX];
    static final double[] vx = new double[MAX], vy = new double[MAX], vz = new double[MAX];
    private static final double[] dist = new double[MAX];
    /** Markiert die Box des eigenen Spielers. */
    static final boolean[] lokal = new boolean[MAX];

    /** Pro-Frame-Scan der Entities um die Kamera. */
    static void collect(ClientLevel lv, Vec3 cam) {
        // Reset first so a disabled setting leaves no boxes from the previous frame.
        n = 0;
        if (!Cfg.physEntitaeten()) return;
        double r2 = 40.0 * 40.0; // Umkreis von 40 Blöcken
        for (Entity e : lv.entitiesForRendering()) {
            if (!(e instanceof LivingEntity) && !(e instanceof ItemEntity)) continue;
            if (e.isSpectator() || e.isRemoved()) continue;
            double dx = e.getX() - cam.x, dy = e.getY() - cam.y, dz = e.getZ() - cam.z;
            double d = dx * dx + dy * dy + dz * dz;
            if (d > r2) continue;
            AABB b = e.getBoundingBox();
            // Boxes thinner than 0.1 in X or Y are ignored.
            if (b.getXsize() < 0.1 || b.getYsize() < 0.1) continue;
            int i;
            if (n < MAX) {
                i = n++;
            } else {
                // voll: die fernste Box ersetzen, wenn diese Entity näher ist
                i = 0;
                // When full, the slot with the greatest squared distance is found; the entity
                // replaces it only if it is strictly nearer.
                for (int k = 1; k < MAX; k++) if (dist[k] > dist[i]) i = k;
                if (dist[i] <= d) { continue; }
            }
            dist[i] = d;
            lokal[i] = e == Minecraft.getInstance().player;
            mnx[i] = b.minX; mny[i] = b.minY; mnz[i] = b.minZ;
            mxx[i] = b.maxX; mxy[i] = b.maxY; mxz[i] = b.maxZ;
            // Velocity is the displacement since the previous tick, in blocks per tick.
            vx[i] = e.getX() - e.xOld; vy[i] = e.getY() - e.yOld; vz[i] = e.getZ() - e.zOld;
        }
    }

    /** Schiebt ungepinnte Netzpunkte, die in einer (etwas vergrößerten) Box liegen, über die nächste
     *  Seite hinaus und überträgt dabei einen Teil der Entity-Bewegung. */
    static void net(Phys.Net net, double schritt) {
        if (n == 0) return;
        // Boxes are grown by 0.07 so points are pushed slightly clear of the surface.
        double m = 0.07;
        for (int k = 0; k < n; k++) {
            double ax = mnx[k] - m, ay = mny[k] - m, az = mnz[k] - m;
            double bx = mxx[k] + m, by = mxy[k] + m, bz = mxz[k] + m;
            for (int i = 0; i < net.n; i++) {
                if (net.pin[i]) continue;
                double px = net.x[i], py = net.y[i], pz = net.z[i];
                // Only points strictly inside the enlarged box are moved.
                if (px <= ax || px >= bx || py <= ay || py >= by || pz <= az || pz >= bz) continue;
                double[] d = { px - ax, bx - px, py - ay, by - py, pz - az, bz - pz };
                int s = 0;
                for (int q = 1; q < 6; q++) if (d[q] < d[s]) s = q;
                // Bottom is only chosen if the top is at least 1.4 times as far, which favours
                // lifting points onto the box.
                if (s == 2 && d[3] < d[2] * 1.4) s = 3; // fast gleich weit: oben gewinnt
                double f = 0.85;
                switch (s) {
                    // Setting the old position behind the new one gives the Verlet point 85 % of
                    // the entity's motion per step.
                    case 0 -> { net.x[i] = ax; net.ox[i] = ax - vx[k] * schritt * f; }
                    case 1 -> { net.x[i] = bx; net.ox[i] = bx - vx[k] * schritt * f; }
                    case 2 -> { net.y[i] = ay; net.oy[i] = ay - vy[k] * schritt * f; }
                    case 3 -> { net.y[i] = by; net.oy[i] = by - vy[k] * schritt * f; }
                    case 4 -> { net.z[i] = az; net.oz[i] = az - vz[k] * schritt * f; }
                    default -> { net.z[i] = bz; net.oz[i] = bz - vz[k] * schritt * f; }
                }
            }
        }
    }

    /** Ob ein Netzpunkt nahe an einer der gesammelten Boxen liegt. */
    static boolean near(Phys.Net net) {
        // A wider margin than in net, 0.35, so the check reports contact before pushing starts.
        double m = 0.35;
        for (int k = 0; k < n; k++) {
            for (int i = 0; i < net.n; i++) {
                if (net.x[i] > mnx[k] - m && net.x[i] < mxx[k] + m
                        && net.y[i] > mny[k] - m && net.y[i] < mxy[k] + m
                        && net.z[i] > mnz[k] - m && net.z[i] < mxz[k] + m) return true;
            }
        }
        return false;
    }
}
