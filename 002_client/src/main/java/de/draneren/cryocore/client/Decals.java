package de.draneren.cryocore.client;

import java.util.Set;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Farbflecken aus dünnen Blockplatten: Flecken, Spuren, Kratzer und Spritzer.
 * Alterung nur über Skalierung.
 */
final class Decals {
  private Decals() {}

  /**
   * One entry per live decal: the part, its placement relative to the spawn point, its size at
   * full scale, its birth tick and its lifetime in ticks.
   */
  private record Eintrag(PhysRender.Part teil, Vector3f mitte, Quaternionf dreh,
                         Vector3f groesse, long geboren, int leben,
                         boolean zyl) {}

  private static final Set<String> FARBEN = Set.of("white", "orange", "magenta",
      "light_blue", "yellow", "lime", "pink", "cyan", "purple", "blue", "green", "red");

  private static final float DICKE = 0.012f;
  private static final java.util.List<Eintrag> POOL = new java.util.ArrayList<>();
  /** Eigener Tickzähler für das Alter der Flecken. */
  private static long jetzt;

  /**
   * Ages the decals by one tick. Expired or dead parts are discarded and removed; in the last
   * quarter of its life a decal shrinks every second tick.
   */
  static void tick() {
    jetzt++;
    if (POOL.isEmpty()) return;
    // Rückwärts, damit remove(i) die noch offenen Indizes nicht verschiebt.
    for (int i = POOL.size() - 1; i >= 0; i--) {
      var e = POOL.get(i);
      long alter = jetzt - e.geboren;
      if (alter >= e.leben || e.teil.isDead()) {
        e.teil.discard();
        POOL.remove(i);
        continue;
      }
      double rest = 1.0 - (double) alter / e.leben;
      // Letztes Viertel: schrumpfen, nicht alle Ticks
      if (rest < 0.25 && alter % 2 == 0) {
        // Scale factor from 1 down to 0. Example: rest 0.125 gives f 0.5, so the decal is half its
        // size.
        float f = (float) (rest / 0.25);
        // Cylinders keep their first axis and shrink the other two; plates keep Y, the thickness,
        // and shrink X and Z.
        Phys.transformZ(e.teil, e.mitte, e.dreh,
            e.zyl ? new Vector3f(e.groesse).mul(1, f, f) : new Vector3f(e.groesse).mul(f, 1, f));
      }
    }
    // Rettungsnetz, falls Spur-Einträge nie mit aktiv=false abgeräumt werden.
    if (SPUR_LETZTE.size() > 64) SPUR_LETZTE.clear();
  }

  /** Alle Flecken entfernen und die Spur-Tabelle leeren. */
  static void reset() {
    for (var e : POOL) e.teil.discard();
    POOL.clear();
    SPUR_LETZTE.clear();
  }

  /**
   * Maps a color name to a block id. Empty or null gives black concrete, an id with ":" is used as
   * is, and any other name gets the "minecraft:" prefix.
   */
  private static String blockFuer(String farbe) {
    if (farbe == null || farbe.isEmpty()) return "minecraft:black_concrete";
    if (farbe.contains(":")) return farbe; // explizite id passt durch
    if (FARBEN.contains(farbe)) return "minecraft:" + farbe + "_concrete";
    return switch (farbe) {
      case "black", "schwarz" -> "minecraft:black_concrete";
      case "gray", "grau" -> "minecraft:gray_concrete";
      case "brown", "braun" -> "minecraft:brown_concrete";
      default -> "minecraft:" + farbe; // andere Basen wie minecraft:dirt
    };
  }

  // --- Ausrichtung --------------------------------------------------------

  /** Rotation so, dass Y_lokal auf die Normale n und Z_lokal möglichst auf dir zeigt. */
  private static Quaternionf lage(Vector3f n, Vector3f dir) {
    var y = new Vector3f(n).normalize();
    var z = new Vector3f(dir);
    // Removes the part of dir along the normal, so z lies in the surface plane.
    z.fma(-z.dot(y), y);
    if (z.lengthSquared() < 1e-6) {
      // dir liegt parallel zur Normale: Ersatzrichtung
      z.set(Math.abs(y.x) < 0.9f ? 1 : 0, Math.abs(y.x) < 0.9f ? 0 : 1, 0);
    }
    // The projection runs a second time because the fallback vector is not yet orthogonal to y.
    z.fma(-z.dot(y), y).normalize();
    var x = new Vector3f(y).cross(z).normalize();
    // The rows are x, y and z, the three orthonormal axes of the right-handed frame built here.
    var m = new Matrix3f(x.x, x.y, x.z, y.x, y.y, y.z, z.x, z.y, z.z);
    return new Quaternionf().setFromNormalized(m).normalize();
  }

  // --- Block-Decals --------------------------------------------------------

  private static void eintragen(net.minecraft.client.multiplayer.ClientLevel lv, double x, double y,
                                double z, String block, Vector3f mitteRel, Quaternionf q,
                                Vector3f groesse, int leben, boolean zylinder) {
    // Pool begrenzen: älteste Flecken zuerst entfernen.
    int max = Cfg.decalMax();
    // The pool never holds more than Cfg.decalMax() entries. The oldest sits at index 0 because
    // entries are only ever appended.
    while (POOL.size() >= max) {
      POOL.get(0).teil.discard();
      POOL.remove(0);
    }
    var p = Phys.tile(lv, x, y, z, block);
    p.zylinder = zylinder;
    Phys.transformZ(p, mitteRel, q, groesse);
    // Lifetime is at least 20 ticks, whatever the caller passes.
    POOL.add(new Eintrag(p, mitteRel, q, groesse, jetzt, Math.max(20, leben), zylinder));
  }

  /**
   * Ein Fleck auf einer Oberfläche. Form "kreis" ergibt eine runde Scheibe,
   * sonst eine quadratische Platte, um die Normale nach dem Seed gedreht.
   */
  static void decal(net.minecraft.client.multiplayer.ClientLevel lv, double x, double y,
                    double z, double nx, double ny, double nz, double r, String farbe,
                    String form, double lebenSek, long seed) {
    var n = new Vector3f((float) nx, (float) ny, (float) nz);
    // A zero normal falls back to straight up, so normalize never divides by zero.
    if (n.lengthSquared() < 1e-6) n.set(0, 1, 0);
    n.normalize();
    // The radius is clamped to the range 0.05 to 3.0 blocks.
    r = Math.max(0.05, Math.min(3.0, r));
    // Drehrichtung um die Normale aus dem Seed
    var dir = new Vector3f((float) Math.cos(seed % 628 / 100.0), 0.3f,
        (float) Math.sin(seed % 628 / 100.0));
    var c = new Vector3f(n).mul(DICKE); // leicht über der Außenfläche
    String block = blockFuer(farbe);
    // Lifetime in seconds is clamped to 1..600, with 30 for zero or less, then converted to ticks.
    // The cast truncates first, so 2.7 s becomes 40 ticks.
    int leben = (int) Math.max(1, Math.min(600, lebenSek <= 0 ? 30 : lebenSek)) * 20;

    if ("kreis".equals(form)) {
      // Dünner Zylinder, Achse entlang der Normale.
      var q = new Quaternionf().rotationTo(new Vector3f(1, 0, 0), n);
      eintragen(lv, x, y, z, block, c, q,
          new Vector3f(DICKE, 2f * (float) r, 2f * (float) r), leben, true);
    } else {
      eintragen(lv, x, y, z, block, c, lage(n, dir),
          new Vector3f(2f * (float) r, DICKE, 2f * (float) r), leben, false);
    }
  }

  // --- Spurenlinie -----------------------------------------------------------

  /** Letzte Positionen je Verursacher. */
  private static final java.util.Map<Object, double[]> SPUR_LETZTE = new java.util.IdentityHashMap<>();

  /**
   * Streifen vom letzten zum neuen Punkt je Verursacher, sobald er mindestens
   * 0,6 Blöcke weiter ist. „aktiv"=false räumt die Buchführung auf.
   */
  static void spur(net.minecraft.client.multiplayer.ClientLevel lv, Object key, double x,
                   double y, double z, double nx, double ny, double nz, double breite,
                   String farbe, double lebenSek, boolean aktiv) {
    // Read before the aktiv check, but only used once the entry is known to be active.
    var l = SPUR_LETZTE.get(key);
    if (!aktiv) { SPUR_LETZTE.remove(key); return; }
    if (l == null) { SPUR_LETZTE.put(key, new double[]{x, y, z}); return; }
    double dx = x - l[0], dy = y - l[1], dz = z - l[2];
    double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
    if (len < 0.6) return;
    // The new point is stored even for a jump over 3 blocks, so the next streak starts from the
    // new position.
    SPUR_LETZTE.put(key, new double[]{x, y, z});
    if (len > 3.0) return; // Teleport, keine Spur
    var n = new Vector3f((float) nx, (float) ny, (float) nz).normalize();
    var dir = new Vector3f((float) dx, (float) dy, (float) dz);
    // Mitte zwischen letzter und neuer Position, leicht über der Fläche.
    var mitte = new Vector3f((float) (-dx / 2), (float) (-dy / 2), (float) (-dz / 2))
        .add(new Vector3f(n).mul(DICKE));
    int leben = (int) Math.max(1, Math.min(600, lebenSek <= 0 ? 25 : lebenSek)) * 20;
    eintragen(lv, x, y, z, blockFuer(farbe), mitte, lage(n, dir),
        new Vector3f((float) breite, DICKE, (float) (len + 0.03)), leben, false);
  }

  /**
   * Kratzer: ein Streifen längs der Bewegung über die getroffene Fläche,
   * Länge nach dem tangentialen Anteil der Geschwindigkeit.
   */
  static void kratzer(net.minecraft.client.multiplayer.ClientLevel lv, double x, double y,
                      double z, double nx, double ny, double nz, double vx, double vy, double vz,
                      double breite, String farbe, double lebenSek) {
    // Bewegung in die Trefferfläche projizieren; ohne Seitwärtsanteil kein Kratzer.
    double vn = vx * nx + vy * ny + vz * nz;
    double tx = vx - vn * nx, ty = vy - vn * ny, tz = vz - vn * nz;
    double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
    // Tangential speed below 0.5 leaves no scratch.
    if (tl < 0.5) return;
    // Length is 0.2 + 0.12 × tangential speed, at most 2. Example: speed 5 gives 0.8.
    double len = Math.min(2.0, 0.2 + tl * 0.12);
    var n = new Vector3f((float) nx, (float) ny, (float) nz).normalize();
    var dir = new Vector3f((float) (tx / tl), (float) (ty / tl), (float) (tz / tl));
    // Mitte um die halbe Länge gegen die Bewegungsrichtung, leicht über der Fläche.
    var mitte = new Vector3f(dir).mul((float) (-len / 2)).add(new Vector3f(n).mul(DICKE));
    eintragen(lv, x, y, z, blockFuer(farbe), mitte, lage(n, dir),
        new Vector3f((float) breite, DICKE, (float) len),
        (int) Math.max(1, Math.min(600, lebenSek <= 0 ? 20 : lebenSek)) * 20, false);
  }

  // --- Spritzfleck ---------------------------------------------------------
  // Eine Hauptplatte mit kleineren Spritzern rundum, an Wänden mit Tropfbahnen.

  /**
   * Unregelmäßiger Spritzfleck auf einer Stehfläche (Boden, Wand, Decke),
   * deterministisch aus dem Seed. Gibt die erzeugten Teile zurück.
   */
  static java.util.List<PhysRender.Part> splat(net.minecraft.client.multiplayer.ClientLevel lv,
                                               double x, double y, double z, int nx, int ny, int nz,
                                               double r, String farbe, long seed) {
    var out = new java.util.ArrayList<PhysRender.Part>();
    // Only the color names in FARBEN are accepted here; anything else becomes red concrete.
    String block = "minecraft:" + (FARBEN.contains(farbe) ? farbe : "red") + "_concrete";
    // Achse der Normale
    int ax = nx != 0 ? 0 : ny != 0 ? 1 : 2;
    double sgn = nx + ny + nz >= 0 ? 1 : -1;
    // Example: X axis gives ua 1 and va 2, Y gives 0/2, Z gives 0/1.
    int ua = ax == 0 ? 1 : 0, va = ax == 2 ? 1 : 2; // die Achsen der Ebene
    r = Math.max(0.08, Math.min(1.5, r));
    var rnd = new java.util.Random(seed);
    // Stücke als Vorgaben in der Ebene (Versatz ua/va, Format ua/va)
    var teile = new double[14][];
    int n = 0;
    teile[n++] = new double[]{0, 0, r * (1.5 + rnd.nextDouble() * 0.5), r * (1.5 + rnd.nextDouble() * 0.5)};
    int spritzer = 5 + rnd.nextInt(4);
    for (int i = 0; i < spritzer; i++) {
      double w = rnd.nextDouble() * Math.PI * 2, d = r * (0.9 + rnd.nextDouble() * 1.1);
      double s = r * (0.25 + rnd.nextDouble() * 0.4);
      teile[n++] = new double[]{Math.cos(w) * d, Math.sin(w) * d, s * (0.7 + rnd.nextDouble() * 0.6), s * (0.7 + rnd.nextDouble() * 0.6)};
    }
    // An Wänden zwei Tropfbahnen unter dem Fleck.
    if (ax != 1) {
      // The vertical in-plane axis: Y is ua on an X wall and va on a Z wall.
      int up = ua == 1 ? 0 : 1;
      for (int i = 0; i < 2; i++) {
        double side = (rnd.nextDouble() - 0.5) * r * 1.2;
        double len = r * (0.8 + rnd.nextDouble() * 1.6);
        double dw = 0.045 + rnd.nextDouble() * 0.04;
        // The trail starts below the main plate and hangs downward by half its length.
        double drop = -(r * 0.6 + len / 2);
        teile[n++] = up == 1 ? new double[]{side, drop, dw, len} : new double[]{drop, side, len, dw};
      }
    }
    for (int i = 0; i < n; i++) {
      var t = teile[i];
      // Each piece sits 0.0007 further out than the one before, so overlapping plates do not
      // z-fight.
      double[] c = {x, y, z}; c[ax] += sgn * (0.01 + i * 0.0007);
      c[ua] += t[0]; c[va] += t[1];
      float[] sz = new float[3]; sz[ax] = DICKE; sz[ua] = (float) t[2]; sz[va] = (float) t[3];
      var p = Phys.tile(lv, x, y, z, block);
      Phys.transformZ(p, new org.joml.Vector3f((float) (c[0] - x), (float) (c[1] - y), (float) (c[2] - z)),
          new Quaternionf(), new Vector3f(sz[0], sz[1], sz[2]));
      out.add(p);
    }
    return out;
  }
}
