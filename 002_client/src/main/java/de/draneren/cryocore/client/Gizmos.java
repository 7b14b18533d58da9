/*
 * Draws physics debug lines (body shapes, velocity arrows, contact markers and zone boxes) as
 * stretched block parts. schalten sets the four layer flags, kontakt buffers contact points
 * between ticks, and tick rebuilds every line from scratch each client tick. Parts are taken from
 * POOL in order through the benutzt counter, and leftovers are parked at zero scale. When the last
 * layer is switched off, verstecken discards every part and empties both buffers.
 */
package de.draneren.cryocore.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Gizmo-Zeichner fuer die Physik: Formen, Tempo, Kontakte und Zonen. Jede Linie ist ein
 * gedrehter, gestreckter Block, die Laenge laeuft entlang Z.
 * <p>
 * Hoechstens 1600 Linien. Farben sind Beton-Bloecke: lila fremd, blau fest, hellgrau schlafend,
 * lime dynamisch, rot Tempo, gelb/orange Kontakt, cyan Zone.
 */
final class Gizmos {
  private Gizmos() {
  }

  /**
   * One flag per layer; tick does nothing while all four are false.
   */
  static boolean formen, tempo, kontakte, zonen;

  /** Wiederverwendete Linien-Teile; werden beim Ausschalten entfernt. */
  private static final List<PhysRender.Part> POOL = new ArrayList<>();
  /**
   * Each entry holds six values: the point, then the normal. kontakt fills it and every active
   * tick empties it.
   */
  private static final List<double[]> KONTAKTE = new ArrayList<>(); // p + normale
  /**
   * Number of pool parts claimed in the current tick. It is reset to 0 at the start of tick so
   * slots are reused in the same order, and parts at or above it get hidden.
   */
  private static int benutzt;
  /**
   * Lines past this cap are dropped silently. Shapes are drawn first, so they can starve the
   * contact and zone layers.
   */
  private static final int MAX_LINIEN = 1600;

  /** Ist irgendeine Anzeige eingeschaltet? */
  static boolean aktiv() {
    return formen || tempo || kontakte || zonen;
  }

  /** Art: formen|tempo|kontakte|zonen|alles|an, alles andere schaltet aus. */
  static String schalten(String art) {
    // Each named layer toggles, "alles" and "an" turn all on, and any other string turns all off.
    switch (art) {
      case "formen" -> formen = !formen;
      case "tempo" -> tempo = !tempo;
      case "kontakte" -> kontakte = !kontakte;
      case "zonen" -> zonen = !zonen;
      case "alles", "an" -> {
        formen = true;
        tempo = true;
        kontakte = true;
        zonen = true;
      }
      default -> {
        formen = tempo = kontakte = zonen = false;
        verstecken();
      }
    }
    // Needed because tick returns early once everything is off. Without this, the parts would stay
    // frozen at their last pose.
    if (!aktiv()) verstecken();
    return "Gizmos: formen " + (formen ? "an" : "aus") + ", tempo " + (tempo ? "an" : "aus")
        + ", kontakte " + (kontakte ? "an" : "aus") + ", zonen " + (zonen ? "an" : "aus");
  }

  /** Kontaktpunkt mit Normale merken, hoechstens 200 pro Tick. */
  static void kontakt(Vector3d p, Vector3d normal) {
    // Contacts beyond 200 are dropped until the next active tick clears the buffer.
    if (KONTAKTE.size() < 200) KONTAKTE.add(new double[] {p.x, p.y, p.z, normal.x, normal.y, normal.z});
  }

  /**
   * The pool is emptied, so the next linie call creates fresh tiles.
   */
  private static void verstecken() {
    for (PhysRender.Part p : POOL) p.discard();
    POOL.clear();
    benutzt = 0;
    KONTAKTE.clear();
  }

  static void reset() {
    formen = tempo = kontakte = zonen = false;
    verstecken();
  }

  /** Eine gedrehte, gestreckte Part-Zelle von a nach b mit Breite w. */
  private static void linie(ClientLevel lv, double ax, double ay, double az, double bx, double by,
      double bz, double w, String block) {
    if (benutzt >= MAX_LINIEN) return;
    double dx = bx - ax, dy = by - ay, dz = bz - az;
    double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
    // A near-zero length cannot be normalised for the rotation, and skipping it here also keeps it
    // from using a pool slot.
    if (len < 1.0E-4) return;
    PhysRender.Part p;
    // A slot is reused by index, or a new tile is made at point a and appended. The pool only
    // grows, up to MAX_LINIEN.
    if (benutzt < POOL.size()) p = POOL.get(benutzt);
    else {
      p = Phys.tile(lv, ax, ay, az, block);
      POOL.add(p);
    }
    benutzt++;
    // A reused slot may have drawn another layer last tick, so its block is replaced only when the
    // colour differs.
    if (!block.equals(p.block)) p.setBlock(block);
    // Z-Achse auf die Richtung drehen: die Laenge laeuft entlang Z.
    Quaternionf q = new Quaternionf().rotationTo(new Vector3f(0, 0, 1),
        new Vector3f((float) (dx / len), (float) (dy / len), (float) (dz / len)));
    // The position is the midpoint of a and b, relative to the part's ax/ay/az, and the scale is
    // (w, w, len). Example: a=(0,0,0), b=(0,0,2), w=0.02 gives midpoint (0,0,1) and scale (0.02,
    // 0.02, 2).
    PhysRender.direkt(p, new Vector3f((float) ((ax + bx) / 2 - p.ax), (float) ((ay + by) / 2 - p.ay),
        (float) ((az + bz) / 2 - p.az)), q,
        new Vector3f((float) w, (float) w, (float) len));
  }

  /** Ring aus Stangen (Kugel) in der Ebene u/v um c. */
  private static void ring(ClientLevel lv, Vector3d c, Vector3d u, Vector3d v, double r,
      String block) {
    // There are 12 chords from angle 2π/12 to 2π. The last endpoint lands back on c+u·r, which
    // closes the ring.
    int n = 12;
    double px = c.x + u.x * r, py = c.y + u.y * r, pz = c.z + u.z * r;
    for (int i = 1; i <= n; i++) {
      double a = 2 * Math.PI * i / n, ca = Math.cos(a) * r, sa = Math.sin(a) * r;
      double x = c.x + u.x * ca + v.x * sa, y = c.y + u.y * ca + v.y * sa, z = c.z + u.z * ca + v.z * sa;
      linie(lv, px, py, pz, x, y, z, 0.02, block);
      px = x;
      py = y;
      pz = z;
    }
  }

  /** Client-Tick: Puffer zuruecksetzen, Formen/Tempo/Kontakte/Zonen neu aufbauen. */
  static void tick(ClientLevel lv) {
    if (!aktiv()) return;
    benutzt = 0;
    Minecraft mc = Minecraft.getInstance();
    Vec3 cam = mc.gameRenderer.mainCamera().position();
    // Only bodies within min(64, physFern) blocks of the camera are drawn, comparing squared
    // distances.
    double nah = Math.min(64, Cfg.physFern());

    if (formen || tempo) for (Rigid.Box b : Rigid.alle()) {
      double dx = b.p.x - cam.x, dy = b.p.y - cam.y, dz = b.p.z - cam.z;
      if (dx * dx + dy * dy + dz * dz > nah * nah) continue;
      // Precedence: remote before fest before sleeping before dynamic.
      String farbe = b.remote ? "minecraft:purple_concrete" : b.fest ? "minecraft:blue_concrete"
          : b.sleep ? "minecraft:light_gray_concrete" : "minecraft:lime_concrete";
      if (formen) {
        if (b.kugel) {
          // Drei Ringe: wirkt wie eine echte Kugel.
          Vector3d ex = new Vector3d(1, 0, 0), ey = new Vector3d(0, 1, 0), ez = new Vector3d(0, 0, 1);
          b.q.transform(ex);
          b.q.transform(ey);
          b.q.transform(ez);
          ring(lv, b.p, ex, ey, b.hx, farbe);
          ring(lv, b.p, ey, ez, b.hx, farbe);
          ring(lv, b.p, ez, ex, b.hx, farbe);
        } else {
          Vector3d[] c = new Vector3d[8];
          // Bits 0, 1 and 2 pick the sign of hx, hy and hz. For example, i=5 (binary 101) gives
          // (+hx,−hy,+hz) before rotation and offset by p.
          for (int i = 0; i < 8; i++) {
            c[i] = b.q
                .transform(new Vector3d(((i & 1) == 0 ? -1 : 1) * b.hx, ((i & 2) == 0 ? -1 : 1) * b.hy,
                    ((i & 4) == 0 ? -1 : 1) * b.hz))
                .add(b.p);
          }
          // Each pair differs in exactly one bit, giving four edges along each local axis.
          int[][] kanten = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7}, {0, 4},
              {1, 5}, {2, 6}, {3, 7}};
          for (int[] k : kanten) linie(lv, c[k[0]].x, c[k[0]].y, c[k[0]].z, c[k[1]].x, c[k[1]].y, c[k[1]].z, 0.02, farbe);
        }
      }
      // The arrow is drawn only for awake bodies faster than 0.2 (0.04 squared). It is 0.4·v long,
      // so speed 5 gives a 2-block arrow.
      if (tempo && !b.sleep && b.v.lengthSquared() > 0.04) linie(lv, b.p.x, b.p.y, b.p.z,
          b.p.x + b.v.x * 0.4, b.p.y + b.v.y * 0.4, b.p.z + b.v.z * 0.4, 0.04, "minecraft:red_concrete");
    }

    // Kontaktmarken: Kreuz plus Normale.
    if (kontakte) for (double[] k : KONTAKTE) {
      double s = 0.06;
      linie(lv, k[0] - s, k[1], k[2], k[0] + s, k[1], k[2], 0.025, "minecraft:yellow_concrete");
      linie(lv, k[0], k[1] - s, k[2], k[0], k[1] + s, k[2], 0.025, "minecraft:yellow_concrete");
      linie(lv, k[0], k[1], k[2] - s, k[0], k[1], k[2] + s, 0.025, "minecraft:yellow_concrete");
      linie(lv, k[0], k[1], k[2], k[0] + k[3] * 0.4, k[1] + k[4] * 0.4, k[2] + k[5] * 0.4, 0.02,
          "minecraft:orange_concrete");
    }
    // The buffer is cleared even when the contacts layer is off, so points never pile up across
    // ticks.
    KONTAKTE.clear();

    if (zonen) for (double[] z : PhysEvents.zonenBoxen()) {
      double[][] c = new double[8][];
      // The first and last three values of each zone serve as opposite corners, and each bit of i
      // picks one of them per axis.
      for (int i = 0; i < 8; i++) c[i] = new double[] {
          (i & 1) == 0 ? z[0] : z[3], (i & 2) == 0 ? z[1] : z[4], (i & 4) == 0 ? z[2] : z[5]};
      int[][] kanten = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7}, {0, 4},
          {1, 5}, {2, 6}, {3, 7}};
      for (int[] k : kanten) linie(lv, c[k[0]][0], c[k[0]][1], c[k[0]][2], c[k[1]][0], c[k[1]][1],
          c[k[1]][2], 0.03, "minecraft:cyan_concrete");
    }

    // Nicht Benutztes auf Groesse null setzen, statt es zu entfernen.
    for (int i = benutzt; i < POOL.size(); i++) PhysRender.direkt(POOL.get(i), new Vector3f(),
        new Quaternionf(), new Vector3f(0, 0, 0));
  }
}
