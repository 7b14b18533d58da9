package de.draneren.cryocore.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Kugel-Geschoss aus drei Bloecken auf einer ballistischen Bahn p = v*t - g*t^2/2. Die Lage wird
 * jedes Frame allein aus der Startzeit berechnet; die kleineren Teile folgen zeitversetzt als
 * Schweif.
 */
final class Kugel {
  static final List<Kugel> ALLE = new ArrayList<>();

  private static final Set<String> FARBEN = Set.of("white", "orange", "magenta", "light_blue",
      "yellow", "lime", "pink", "cyan", "purple", "blue", "green", "red");
  private static final double SCHWEIF = 0.045;

  /** Groesse je Teil, vorderstes zuerst. */
  private static final float[] GROESSE = {0.15f, 0.11f, 0.08f};

  private final PhysRender.Part[] teile = new PhysRender.Part[3];
  /**
   * g is the downward acceleration. The position counts only from the start point, because the
   * parts were spawned there.
   */
  private final double vx, vy, vz, g;
  private final double dauer;
  private final long start = System.nanoTime();
  boolean weg;

  Kugel(ClientLevel lv, double sx, double sy, double sz, double vx, double vy, double vz,
      double g, double dauer, String farbe) {
    this.vx = vx;
    this.vy = vy;
    this.vz = vz;
    this.g = g;
    // Flight time is clamped to 0.05 to 8 seconds, so the projectile is always removed.
    this.dauer = Math.max(0.05, Math.min(8.0, dauer));
    String block = "minecraft:" + (FARBEN.contains(farbe) ? farbe : "red") + "_concrete";
    for (int i = 0; i < teile.length; i++) teile[i] = Phys.tile(lv, sx, sy, sz, block);
    ALLE.add(this);
    frame();
  }

  /** Jedes Frame: jedes Teil liegt exakt dort, wo es in diesem Augenblick sein muss. */
  void frame() {
    double t = Math.min(dauer, (System.nanoTime() - start) / 1e9);
    for (int i = 0; i < teile.length; i++) {
      // Each following part runs 0.045 s behind, clamped at 0 so it waits at the start point. At t
      // = 0.05 the third part is still at the start.
      double ti = Math.max(0, t - i * SCHWEIF);
      float groesse = GROESSE[i];
      PhysRender.direkt(teile[i],
          new Vector3f((float) (vx * ti), (float) (vy * ti - 0.5 * g * ti * ti), (float) (vz * ti)),
          new Quaternionf(), new Vector3f(groesse, groesse, groesse));
    }
    // At the end the parts are removed. ALLE drops the entry on the next frameAlle.
    if (t >= dauer) entfernen();
  }

  boolean fertig() {
    return weg;
  }

  void entfernen() {
    if (weg) return;
    weg = true;
    for (PhysRender.Part p : teile) p.discard();
  }

  static void frameAlle() {
    if (ALLE.isEmpty()) return;
    // This loop indexes by position because frame may end an entry during the pass. Ended entries
    // are removed only after the loop.
    for (int i = 0; i < ALLE.size(); i++) ALLE.get(i).frame();
    ALLE.removeIf(k -> k.weg);
  }
}
