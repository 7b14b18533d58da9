package de.draneren.cryocore.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Greifen: Taste gedrueckt halten und ein Physik-Objekt (Box oder Netzknoten) in bis zu 4,5
 * Bloecken anvisieren; es folgt dann dem Blick. Das Mausrad aendert den Abstand, Loslassen der
 * Taste laesst los.
 */
final class Grab {
  private Grab() {
  }

  private static boolean halten;
  private static Rigid.Box box;
  private static Phys.Net netz;
  /**
   * Index of the grabbed net node; -1 when nothing is held.
   */
  private static int node = -1;
  private static boolean warFest;
  private static Soft.Hang schwing;
  private static double dist = 2.5;
  /**
   * Key state from the last poll, used to grab only on a press edge and not while the key is held.
   */
  private static boolean vorher;

  static boolean aktiv() {
    return halten;
  }

  /** Haelt der Spieler gerade einen Koerper dieser Gruppe? */
  static boolean haelt(String gruppe) {
    return halten && box != null && gruppe != null && gruppe.equals(box.gruppe);
  }

  /** Ein Zeichen als Taste: Buchstaben und Ziffern, alles andere gilt als nicht gedrueckt. */
  private static boolean taste(String t) {
    if (t == null || t.length() != 1) return false;
    char c = t.charAt(0);
    // Letters map to scancodes 4 to 29 and digits 1 to 9 map to 30 to 38. For example 'c' gives 6
    // and '0' gives 39.
    int sc = c >= 'a' && c <= 'z' ? 4 + (c - 'a')
        : c >= '1' && c <= '9' ? 30 + (c - '1')
            : c == '0' ? 39 : -1;
    return sc >= 0 && InputConstants.isKeyDown(sc);
  }

  /** Taste abfragen: Druecken greift, Loslassen laesst los. */
  static void poll() {
    Minecraft mc = Minecraft.getInstance();
    // Grabbing is blocked while driving a vehicle or while any screen is open.
    boolean down = Cfg.physGreifen() && Vehicle.fahrer == null && mc.player != null
        && mc.level != null && mc.gui.screen() == null && taste(Cfg.physGreifTaste());
    if (down && !vorher && !halten) {
      greife(mc.player);
      if (!halten) mc.player.sendSystemMessage(
          Component.literal("§7Nichts zum Greifen in Reichweite (bis 4,5 Blöcke, Physik-Objekt anvisieren)"));
    }
    if (!down && halten) los();
    vorher = down;
  }

  /**
   * Mausrad im Greifmodus: der gehaltene Koerper aendert seine Distanz. Gibt true zurueck, wenn
   * das Scrollen verbraucht wurde.
   */
  static boolean scroll(double d) {
    // && binds tighter than ||, so this reads: not holding, or holding nothing.
    if (!halten || box == null && netz == null) return false;
    // Each wheel step moves the hold point by 0.4, kept within 1 to 6 blocks.
    dist = Math.max(1.0, Math.min(6.0, dist + d * 0.4));
    return true;
  }

  private static void greife(LocalPlayer p) {
    Vec3 o = p.getEyePosition(), d = p.getLookAngle();
    double best = 4.5;
    Rigid.Box bb = null;
    Phys.Net bn = null;
    int bi = -1;
    Soft.Hang bh = null;
    for (Rigid.Box b : Rigid.all()) {
      if (b.fest && !b.remote) continue; // eigene feste Koerper nicht greifen
      // A box is hit when the view ray passes within 1.15 times its largest half extent of its
      // centre, which works like a bounding sphere.
      double r = Math.max(b.hx, Math.max(b.hy, b.hz)) * 1.15;
      double tx = b.p.x - o.x, ty = b.p.y - o.y, tz = b.p.z - o.z;
      double t = tx * d.x + ty * d.y + tz * d.z;
      // Targets closer than 0.2 or beyond the nearest hit so far are ignored, so the closest
      // target wins. Boxes and net nodes share this same best distance.
      if (t < 0.2 || t > best) continue;
      double px = tx - d.x * t, py = ty - d.y * t, pz = tz - d.z * t;
      if (px * px + py * py + pz * pz < r * r) {
        best = t;
        bb = b;
        bn = null;
        bh = null;
      }
    }
    for (Phys.Obj ob : Phys.objs()) {
      Phys.Net n = ob.net();
      if (n == null) continue;
      double[] c = ob.pos();
      // Nets whose position is more than 14 blocks from the eye on any axis are skipped before
      // their nodes are tested.
      if (c == null || Math.abs(c[0] - o.x) > 14 || Math.abs(c[1] - o.y) > 14
          || Math.abs(c[2] - o.z) > 14) continue;
      for (int i = 0; i < n.n; i++) {
        // Pinned nodes cannot be grabbed. That means warFest is always false after a grab.
        if (n.pin[i]) continue;
        double tx = n.x[i] - o.x, ty = n.y[i] - o.y, tz = n.z[i] - o.z;
        double t = tx * d.x + ty * d.y + tz * d.z;
        if (t < 0.2 || t > best) continue;
        double px = tx - d.x * t, py = ty - d.y * t, pz = tz - d.z * t;
        if (px * px + py * py + pz * pz < 0.35 * 0.35) {
          best = t;
          bb = null;
          bn = n;
          bi = i;
          // Nur der Endknoten eines Hangs gilt als Schwinggriff.
          bh = ob instanceof Soft.Hang h && i == h.segs ? h : null;
        }
      }
    }
    if (bb == null && bn == null) return;
    if (bb != null) {
      if (bb.remote && Sync.fremd(bb)) Sync.beanspruche(bb);
      halten = true;
      box = bb;
      netz = bn;
      node = bi;
      schwing = bh;
      Sync.beanspruche(bb);
    } else {
      halten = true;
      box = null;
      netz = bn;
      node = bi;
      schwing = bh;
    }
    // A swing grip holds the node at 0.8. Anything else keeps its distance at the moment of the
    // grab, at least 1.2.
    dist = bh != null ? 0.8 : Math.max(1.2, best);
    if (netz != null) warFest = netz.pin[node];
  }

  static void los() {
    if (!halten) return;
    // Pin-Zustand des Schwinggriffs wiederherstellen.
    if (netz != null && schwing != null && node >= 0 && node < netz.n) {
      netz.pin[node] = warFest;
    }
    halten = false;
    box = null;
    netz = null;
    node = -1;
    schwing = null;
  }

  static void reset() {
    halten = false;
    box = null;
    netz = null;
    node = -1;
    schwing = null;
  }

  /** Tick: gehaltenes Teil zum Punkt auf der Blickachse im Abstand dist ziehen. */
  static void tick(ClientLevel lv) {
    if (!halten) return;
    LocalPlayer p = Minecraft.getInstance().player;
    if (p == null) {
      reset();
      return;
    }
    Vec3 o = p.getEyePosition(), d = p.getLookAngle();
    double tx = o.x + d.x * dist, ty = o.y + d.y * dist, tz = o.z + d.z * dist;
    if (box != null) {
      // A box that became fixed while held is released if it is local. If it is remote, the claim
      // is renewed instead.
      if (box.fest) {
        if (!box.remote) {
          los();
          return;
        }
        Sync.beanspruche(box);
      }
      if (box.remote) return; // fremd simuliert: nicht selbst bewegen
      double dx = tx - box.p.x, dy = ty - box.p.y, dz = tz - box.p.z;
      // Geschwindigkeit zum Ziel, begrenzt.
      box.v.set(clamp(dx * 10), clamp(dy * 10), clamp(dz * 10));
      // Spin is damped each tick while the box is held so it settles. It is woken so the solver
      // moves it at once.
      box.w.mul(0.7);
      box.sleep = false;
      box.calm = 0;
    } else if (netz != null) {
      if (node >= netz.n) {
        los();
        return;
      } // Knoten gibt es nicht mehr
      if (schwing != null) {
        // Griffknoten anheften und direkt ans Ziel setzen.
        netz.pin[node] = true;
        // Setting the old position equal to the new one before moving removes any implied Verlet
        // velocity. The node jumps without flinging the rope.
        netz.ox[node] = netz.x[node];
        netz.oy[node] = netz.y[node];
        netz.oz[node] = netz.z[node];
        netz.x[node] = tx;
        netz.y[node] = ty;
        netz.z[node] = tz;
      } else {
        // Knoten pro Tick hoechstens 0,45 Richtung Ziel ziehen.
        double dx = tx - netz.x[node], dy = ty - netz.y[node], dz = tz - netz.z[node];
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // This is the step scale. For l = 2 it is 0.225, so the node moves 0.45. For l ≤ 0.45 it
        // is 1 and the node lands on the target.
        double sch = Math.min(l, 0.45) / Math.max(l, 1E-9);
        netz.ox[node] = netz.x[node];
        netz.oy[node] = netz.y[node];
        netz.oz[node] = netz.z[node];
        netz.x[node] += dx * sch;
        netz.y[node] += dy * sch;
        netz.z[node] += dz * sch;
      }
    }
  }

  private static double clamp(double v) {
    return Math.max(-14, Math.min(14, v));
  }

  /**
   * Nach der Spielerbewegung: haelt der Spieler einen Hang, bleibt er in der Luft hoechstens
   * Seillaenge vom Ankerknoten entfernt.
   */
  static void nachBewegung() {
    if (!halten || schwing == null) return;
    LocalPlayer p = Minecraft.getInstance().player;
    if (p == null || p.onGround()) return;
    Phys.Net n = schwing.net;
    // Node 0 is the anchor. Allowing 2 % slack keeps the player from being pulled back when the
    // rope is only just taut.
    double ax = n.x[0], ay = n.y[0], az = n.z[0], len = schwing.len * 1.02;
    Vec3 head = p.getEyePosition();
    double dx = head.x - ax, dy = head.y - ay, dz = head.z - az;
    double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
    if (l <= len || l < 1E-6) return;
    double nx = dx / l, ny = dy / l, nz = dz / l;
    double over = l - len;
    // The player is pushed back onto the sphere of radius len around the anchor, along the radial
    // direction.
    p.setPos(p.getX() - nx * over, p.getY() - ny * over, p.getZ() - nz * over);
    // Nur der radiale Anteil der Geschwindigkeit nach aussen stirbt: die Kette spannt, der Schwung bleibt.
    Vec3 v = p.getDeltaMovement();
    double vr = v.x * nx + v.y * ny + v.z * nz;
    if (vr > 0) p.setDeltaMovement(v.x - nx * vr, v.y - ny * vr, v.z - nz * vr);
    p.resetFallDistance();
  }
}
