package de.draneren.cryocore.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/**
 * Lokale Kraftfelder. Jede Zone beschleunigt freie Körper in ihrem Radius
 * (Netze und Boxen) und, falls gewünscht, den Spieler:
 *   - Art "druck"  = Stoß nach außen + Aufwind (kurzlebig)
 *   - Art "wind"   = gerichteter Wind
 *   - Art "magnet" = zieht freie Körper zum Zentrum
 *   - Art "wirbel" = Drehung um die Senkrechte (plus Auftrieb)
 */
final class Field {
    private Field() {}

    /** Beschleunigungsfeld: wirkt auf Punktmassen und freie Körper, optional auf den Spieler. */
    static final class Zone extends Phys.Obj {
        final String art;
        final double x, y, z, r, s;
        final double dx, dy, dz; // bei "wind": normierte Richtung
        final boolean spieler;
        int rest; // Ticks bis zum Entfernen; -1 = unbegrenzt

        Zone(String art, double x, double y, double z, double r, double s, double dx, double dy,
             double dz, double sek, boolean spieler) {
            this.art = art;
            this.x = x;
            this.y = y;
            this.z = z;
            // Radius is clamped to 0.5..64 blocks; strength s is used unclamped.
            this.r = Math.max(0.5, Math.min(64.0, r));
            this.s = s;
            double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // A direction of near-zero length becomes the zero vector, so wind with no direction
            // pushes nothing.
            this.dx = l < 1e-9 ? 0 : dx / l;
            this.dy = l < 1e-9 ? 0 : dy / l;
            this.dz = l < 1e-9 ? 0 : dz / l;
            this.spieler = spieler;
            // "druck" is always timed, defaulting to 0.3 s = 6 ticks; other kinds with sek <= 0
            // get -1 and never expire.
            this.rest = art.equals("druck") ? (int) Math.round((sek > 0 ? sek : 0.3) * 20)
                    : sek > 0 ? (int) Math.round(sek * 20) : -1;
            this.cost = 0;
            // The constructor registers itself, so any Zone built directly bypasses the 24-zone
            // limit in neu().
            ZONES.add(this); // in die Liste aktiver Felder
        }

        @Override
        void step(ClientLevel lv, double dt, double t) {}

        @Override
        void remove(ClientLevel lv) {
            ZONES.remove(this);
        }

        /** Beschleunigung auf Punkt (px,py,pz) → out[0..2]; false außerhalb. */
        boolean accel(double px, double py, double pz, double[] out) {
            double ex = px - x, ey = py - y, ez = pz - z;
            double d2 = ex * ex + ey * ey + ez * ez;
            // Compares squared distances to avoid a square root for points outside.
            if (d2 >= r * r) return false;
            double d = Math.sqrt(d2);
            double f = 1.0 - d / r; // linearer Abfall zum Rand
            // At the exact center the radial direction is zero, so magnet, druck and wirbel add no
            // radial push there.
            double inv = d < 1e-6 ? 0 : 1.0 / d;
            switch (art) {
                case "wind" -> {
                    out[0] = dx * s * f;
                    out[1] = dy * s * f;
                    out[2] = dz * s * f;
                }
                case "magnet" -> {
                    out[0] = -ex * inv * s * f;
                    out[1] = -ey * inv * s * f;
                    out[2] = -ez * inv * s * f;
                }
                case "druck" -> {
                    // stärker als Wind, nach außen mit Aufwind
                    out[0] = ex * inv * s * f * 6.0;
                    out[1] = (ey * inv + 0.35) * s * f * 6.0;
                    out[2] = ez * inv * s * f * 6.0;
                }
                case "wirbel" -> {
                    // Drehung um die Senkrechte plus leichter Auftrieb
                    out[0] = -ez * inv * s * f;
                    // wirbel's tangent (-ez, ex) turns counterclockwise seen from above, with lift
                    // of a quarter of the strength.
                    out[1] = 0.25 * s * f;
                    out[2] = ex * inv * s * f;
                }
                default -> {
                    return false;
                }
            }
            return true;
        }
    }

    static final List<Zone> ZONES = new ArrayList<>();
    /**
     * Shared scratch buffer; these methods are not reentrant and assume a single client thread.
     */
    private static final double[] A = new double[3];

    static Zone neu(String art, double x, double y, double z, double r, double s, double dx,
                    double dy, double dz, double sek, boolean spieler) {
        if (ZONES.size() >= 24) return null;
        return switch (art) {
            case "wind", "magnet", "druck", "wirbel" ->
                    new Zone(art, x, y, z, r, s, dx, dy, dz, sek, spieler);
            default -> {
                CryoClient.LOG.warn("Feld: unbekannte Art {}", art);
                yield null;
            }
        };
    }

    /** Beschleunigt die Knoten eines Netzes (freie Punkte). */
    static void net(Phys.Net n, double dt) {
        if (ZONES.isEmpty()) return;
        for (Zone z : ZONES)
            for (int i = 0; i < n.n; i++) {
                if (n.pin[i]) continue;
                if (z.accel(n.x[i], n.y[i], n.z[i], A)) {
                    // Net nodes are moved by position (a*dt²), so velocity is implicit in the
                    // Verlet-style positions.
                    n.x[i] += A[0] * dt * dt;
                    n.y[i] += A[1] * dt * dt;
                    n.z[i] += A[2] * dt * dt;
                }
            }
    }

    /** Beschleunigt eine freie Box leicht (Gewicht begrenzt die Wirkung). */
    static void box(Rigid.Box b, double dt) {
        if (ZONES.isEmpty() || b.fest) return;
        for (Zone z : ZONES) {
            if (!z.accel(b.p.x, b.p.y, b.p.z, A)) continue;
            // The push scales with inverse mass and is capped at 1.5, so heavy boxes barely move.
            double leicht = Math.min(1.5, 2.5 * b.invM);
            b.v.x += A[0] * dt * leicht;
            b.v.y += A[1] * dt * leicht;
            b.v.z += A[2] * dt * leicht;
            // Waking the box is needed or a sleeping box would ignore the added velocity.
            b.sleep = false;
            b.calm = 0;
        }
    }

    /** Liegt der Punkt in irgendeinem Feld? */
    static boolean erreicht(double x, double y, double z) {
        for (Zone zone : ZONES)
            if (zone.accel(x, y, z, A)) return true;
        return false;
    }

    /** Je Client-Tick: Lebensdauern ticken + Spieler in Feldern beschleunigen. */
    static void tick(ClientLevel lv) {
        if (ZONES.isEmpty()) return;
        LocalPlayer p = Minecraft.getInstance().player;
        for (int i = ZONES.size() - 1; i >= 0; i--) {
            Zone z = ZONES.get(i);
            // Zones with rest -1 skip this because only positive values count down.
            if (z.rest > 0 && --z.rest == 0) {
                Phys.entfernen(z);
                continue;
            }
            if (!z.spieler || p == null || p.isSpectator() || p.getAbilities().flying) continue;
            // Sampled 0.9 above the feet, roughly body center, so fields around the torso reach
            // the player.
            if (z.accel(p.getX(), p.getY() + 0.9, p.getZ(), A)) {
                // Sanft schieben statt hart setzen; Fallhöhe zurücksetzen.
                double k = 0.05;
                // Effective factor 0.025 per tick keeps the push gentle compared with setting the
                // velocity outright.
                p.setDeltaMovement(p.getDeltaMovement().add(A[0] * k * 0.5, A[1] * k * 0.5,
                        A[2] * k * 0.5));
                // Resetting fall distance each tick in a field keeps updrafts from causing fall
                // damage afterwards.
                p.resetFallDistance();
            }
        }
    }

    /** Alle Felder entfernen. */
    static void clear() {
        ZONES.clear();
    }
}
