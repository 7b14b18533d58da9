package de.draneren.cryocore.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Block-Kollision des Netzes: steckt ein Knoten (oder optional eine Kantenmitte) in der
 * Kollisionsform eines Blocks, wird er auf dem kürzesten Weg hinausgeschoben und seine
 * Geschwindigkeit angepasst.
 */
final class NetHit {
    private NetHit() {}

    private static final BlockPos.MutableBlockPos MP = new BlockPos.MutableBlockPos();
    /**
     * Shared static buffer: raus overwrites it on every hit, so callers must copy it before the
     * next call.
     */
    private static final double[] OUT = new double[3];            // Ausschubvektor des letzten Treffers

    private static boolean voll(ClientLevel lv, int x, int y, int z) {
        MP.set(x, y, z);
        BlockState s = lv.getBlockState(MP);
        return !s.isAir() && s.isCollisionShapeFullBlock(lv, MP);
    }

    /** Ausschubvektor (in OUT), falls der Punkt in der Kollisionsform steckt — sonst false. */
    static boolean raus(ClientLevel lv, double x, double y, double z) {
        // floor, not a cast, so negative coordinates map to the right block (-0.3 lies in block
        // -1).
        int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
        MP.set(bx, by, bz);
        BlockState s = lv.getBlockState(MP);
        if (s.isAir()) return false;
        VoxelShape sh = s.getCollisionShape(lv, MP);
        if (sh.isEmpty()) return false;
        double fx = x - bx, fy = y - by, fz = z - bz;
        // Vollblöcke: nur zu Seiten hinausschieben, deren Nachbar kein Vollblock ist
        if (s.isCollisionShapeFullBlock(lv, MP)) {
            double best = Double.MAX_VALUE;
            int ax = 0;
            // Distances to the six faces in the order -x, +x, -y, +y, -z, +z, matching nb and the
            // switch cases.
            double[] d = {fx, 1 - fx, fy, 1 - fy, fz, 1 - fz};
            int[][] nb = {{-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};
            for (int k = 0; k < 6; k++) {
                if (d[k] < best && !voll(lv, bx + nb[k][0], by + nb[k][1], bz + nb[k][2])) { best = d[k]; ax = k; }
            }
            // If every neighbour is solid, push up, even across a long way.
            if (best == Double.MAX_VALUE) { ax = 3; best = 1 - fy; } // allseits voll: nach oben
            OUT[0] = OUT[1] = OUT[2] = 0;
            // The extra 0.004 pushes the point just past the face so it does not count as inside
            // on the next check.
            double e = best + 0.004;
            switch (ax) {
                case 0 -> OUT[0] = -e; case 1 -> OUT[0] = e;
                case 2 -> OUT[1] = -e; case 3 -> OUT[1] = e;
                case 4 -> OUT[2] = -e; default -> OUT[2] = e;
            }
            return true;
        }
        // Teilformen: kürzester Weg aus den Boxen, die den Punkt enthalten
        boolean drin = false;
        double best = Double.MAX_VALUE;
        int ax = 0;
        for (AABB bb : sh.toAabbs()) {
            // Box bounds are inclusive, so a point lying exactly on a face counts as inside.
            if (fx < bb.minX || fx > bb.maxX || fy < bb.minY || fy > bb.maxY
                    || fz < bb.minZ || fz > bb.maxZ) continue;
            drin = true;
            double[] d = {fx - bb.minX, bb.maxX - fx, fy - bb.minY, bb.maxY - fy,
                          fz - bb.minZ, bb.maxZ - fz};
            // best is shared across all containing boxes, so the smallest exit over all of them
            // wins.
            for (int k = 0; k < 6; k++) if (d[k] < best) { best = d[k]; ax = k; }
        }
        if (!drin) return false;
        OUT[0] = OUT[1] = OUT[2] = 0;
        double e = best + 0.004;
        switch (ax) {
            case 0 -> OUT[0] = -e;
            case 1 -> OUT[0] = e;
            case 2 -> OUT[1] = -e;
            case 3 -> OUT[1] = e;
            case 4 -> OUT[2] = -e;
            default -> OUT[2] = e;
        }
        return true;
    }

    /** Verschiebt Position um d; die Geschwindigkeit entgegen der Schubachse wird gekappt,
     *  auf den übrigen Achsen halbiert. */
    private static void setze(Phys.Net n, int i, double[] d) {
        double vx = n.x[i] - n.ox[i], vy = n.y[i] - n.oy[i], vz = n.z[i] - n.oz[i];
        n.x[i] += d[0]; n.y[i] += d[1]; n.z[i] += d[2];
        // Velocity is stored as position minus old position; a component moving against the push
        // is zeroed, one along it is kept.
        if (d[0] != 0) vx = Math.signum(vx) == Math.signum(d[0]) ? vx : 0;
        if (d[1] != 0) vy = Math.signum(vy) == Math.signum(d[1]) ? vy : 0;
        if (d[2] != 0) vz = Math.signum(vz) == Math.signum(d[2]) ? vz : 0;
        // Axes without push lose half their speed as contact friction.
        if (d[0] == 0) vx *= 0.5;
        if (d[1] == 0) vy *= 0.5;
        if (d[2] == 0) vz *= 0.5;
        // Old position is rebuilt from the new position so the adjusted velocity survives the
        // shift.
        n.ox[i] = n.x[i] - vx; n.oy[i] = n.y[i] - vy; n.oz[i] = n.z[i] - vz;
    }

    /** Punkt und (optional) Kanten gegen die Welt auflösen. */
    static void treffer(Phys.Net n, ClientLevel lv, boolean kanten) {
        for (int i = 0; i < n.n; i++)
            if (!n.pin[i] && raus(lv, n.x[i], n.y[i], n.z[i])) setze(n, i, OUT.clone());
        if (kanten) {
            double[] m = new double[3];
            for (int s = 0; s < n.springs; s++) {
                if (n.aus != null && n.aus[s]) continue;   // ausgefallene Feder überspringen
                int a = n.a[s], b = n.b[s];
                // An edge with both ends pinned cannot move and is skipped.
                if (n.pin[a] && n.pin[b]) continue;
                double mx = (n.x[a] + n.x[b]) * 0.5, my = (n.y[a] + n.y[b]) * 0.5, mz = (n.z[a] + n.z[b]) * 0.5;
                if (!raus(lv, mx, my, mz)) continue;
                // Copied because OUT changes at the next raus call; both free ends get the same
                // shift.
                m[0] = OUT[0]; m[1] = OUT[1]; m[2] = OUT[2];
                if (!n.pin[a]) setze(n, a, m);
                if (!n.pin[b]) setze(n, b, m);
            }
        }
        Rigid.netKollision(n);
    }
}
