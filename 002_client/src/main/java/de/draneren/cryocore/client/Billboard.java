/*
 * Keeps a table of floating text displays on the client, keyed by id, and builds each one from a
 * JSON description. element parses the settings and lines, spawns a TextDisplay entity at the
 * position from ort, and renders its text once. frame then moves each billboard to its target and
 * re-renders dynamic ones every fourth call. klick casts the view ray against every clickable
 * billboard and signals the nearest hit. The map LISTE, the id counter and the cached setText
 * handle are shared static state, and click hits rely on the pixel sizes that text stores.
 */
package de.draneren.cryocore.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.draneren.cryocore.client.ui.Expr;
import de.draneren.cryocore.client.ui.Template;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Billboards: im Raum stehende, stets zur Kamera gedrehte Texte (clientseitige
 * TextDisplay-Entities). Mit einem Ziel ({@code npc:}, {@code gruppe:} oder
 * {@code koerper:gruppe/id}) gebunden, wandern sie mit diesem mit.
 *
 * <p>Jede Zeile ist Vorlagen-Text oder ein Balken mit eigener Farbe. Der Text
 * wird per Reflection über {@code setText} gesetzt. Klickbare Billboards
 * ({@code klick=wahr}) werden per Blickstrahl gegen ihre Ebene getroffen und
 * melden {@code billboard:klick} mit Zeilenindex und Knopf.
 */
public final class Billboard {

  private Billboard() {}

  /** Pixel der Textanzeige in Weltmaß. */
  private static final double PX = 0.025;

  /** Obergrenze gleichzeitiger Billboards. */
  private static final int MAX = 48;

  /** Eine Zeile: Vorlagen-Text oder Balkenuhr, mit eigener Farbe. */
  private static final class Zeile {
    /**
     * Set only for text lines; text() treats a null template as a bar line.
     */
    Template tpl;
    /**
     * Expression evaluated on every render for a dynamic bar; when it is null, balkenFix is used
     * instead.
     */
    Expr balken;
    /**
     * Fixed fill fraction, clamped to 0..1 at render, so 0.5 with width 12 gives 6 filled blocks.
     */
    double balkenFix = -1;
    /**
     * Number of block characters in a bar, clamped to 3..40 when read.
     */
    int breite = 12;
    int farbe = 0xFFFFFF;
    /**
     * Colour of the unfilled part of a bar.
     */
    int hint = 0x444444;
    boolean fett;
  }

  /**
   * State of one billboard together with the entity spawned for it.
   */
  private static final class B {
    String id;
    String gruppe;
    String ziel; // null=fest | npc:id | gruppe:name | koerper:gruppe/id
    /**
     * Spawned entity; every method checks it for null before use.
     */
    Display.TextDisplay e;
    double px, py, pz; // Weltposition (Gruppenursprung + Versatz)
    double hoehe = 0.4; // Höhe über dem Bindungsziel
    double skala = 1;
    double sichtweite = 24;
    int bg = 0xA0000000;
    List<Zeile> zeilen = new ArrayList<>();
    /**
     * True when any line has a dynamic template or an expression bar; frame re-renders only these
     * billboards.
     */
    boolean dyn;
    boolean klick = true;
    boolean durchsicht;
    boolean schatten = true;
    /**
     * Content key of the last text that was set, compared in text() to skip identical updates.
     */
    String letzter = "";
    /**
     * Frame counter, advanced only for dynamic billboards.
     */
    int takt;
    double breitePx, hoehePx; // für den klick=wahr-Treffer
    /**
     * Kept so that op "pos" can reapply an offset relative to the group origin.
     */
    double ox, oy, oz; // Ursprung der Gruppe
  }

  /**
   * All billboards by id; element refuses new ids once MAX entries exist.
   */
  private static final Map<String, B> LISTE = new HashMap<>();
  /**
   * Source of entity ids; nextId returns the current value and then increments it.
   */
  private static int idZ = 0x3D000000;
  /**
   * Reflective handle for setText, looked up on the first render and reused afterwards.
   */
  private static Method mText;

  private static int nextId() {
    return idZ++;
  }

  /**
   * Builds the float list tags that the transformation compound expects.
   */
  private static ListTag fl(float... v) {
    ListTag l = new ListTag();
    for (float f : v) l.add(FloatTag.valueOf(f));
    return l;
  }

  /** Zeilen neu aufbauen (ungültige Balken einzeln ehrlich 0). */
  private static void zeilen(B b, JsonElement je) {
    // Clearing first means a missing or non-array "zeilen" leaves the billboard empty and
    // non-dynamic.
    b.zeilen.clear();
    b.dyn = false;
    if (je == null || !je.isJsonArray()) return;
    for (JsonElement el : je.getAsJsonArray()) {
      Zeile z = new Zeile();
      // A bare string is a plain template line in white.
      if (el.isJsonPrimitive()) {
        z.tpl = Template.compile(el.getAsString());
      } else if (el.isJsonObject()) {
        JsonObject o = el.getAsJsonObject();
        // A "balken" key makes the object a bar; any other object is a text line read from "t".
        if (o.has("balken")) {
          JsonElement bw = o.get("balken");
          // A number is a fixed fraction; otherwise the string is compiled with braces removed, so
          // "{a/b}" compiles as "a/b".
          if (bw.isJsonPrimitive() && bw.getAsJsonPrimitive().isNumber()) {
            z.balkenFix = bw.getAsDouble();
          } else {
            try {
              z.balken = Expr.compile(bw.getAsString().replace("{", "").replace("}", ""));
              b.dyn = true;
            } catch (RuntimeException ex) {
              z.balkenFix = 0; // ehrlich 0, nicht 100%
            }
          }
          if (o.has("breite")) z.breite = Math.max(3, Math.min(40, o.get("breite").getAsInt()));
          // Bars default to green fill and dark grey remainder.
          z.farbe = o.has("farbe") ? rgb(o.get("farbe").getAsString(), 0x44DD44) : 0x44DD44;
          z.hint = o.has("hint") ? rgb(o.get("hint").getAsString(), 0x444444) : 0x444444;
        } else {
          z.tpl = Template.compile(o.has("t") ? o.get("t").getAsString() : "");
          z.farbe = o.has("farbe") ? rgb(o.get("farbe").getAsString(), 0xFFFFFF) : 0xFFFFFF;
          z.fett = o.has("fett") && o.get("fett").getAsBoolean();
        }
      } else continue;
      if (z.tpl != null && z.tpl.dynamic()) b.dyn = true;
      b.zeilen.add(z);
      // At most 12 lines are kept; later entries are ignored.
      if (b.zeilen.size() >= 12) break;
    }
  }

  /**
   * Parses hex with an optional '#' and keeps 24 bits, so "#FF8800" gives 0xFF8800; malformed
   * input yields def.
   */
  private static int rgb(String s, int def) {
    try {
      return Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16) & 0xFFFFFF;
    } catch (NumberFormatException e) {
      return def;
    }
  }

  /**
   * Up to six digits get alpha 0xA0 added, so "FF0000" gives 0xA0FF0000; longer input is taken as
   * full ARGB, with long parsing so "80FF0000" does not overflow before the cast.
   */
  private static int argb(String s, int def) {
    try {
      String h = s.startsWith("#") ? s.substring(1) : s;
      long v = Long.parseLong(h, 16);
      return h.length() <= 6 ? (int) (0xA0000000L | v) : (int) v; // RRGGBB → Alpha 0xA0
    } catch (NumberFormatException e) {
      return def;
    }
  }

  /**
   * Creates or replaces the billboard named by "id" at the group origin ox/oy/oz; objects carrying
   * "op" go to steuern instead, and nothing happens without a loaded level.
   */
  static void element(String gruppe, double ox, double oy, double oz, JsonObject o) {
    ClientLevel lv = Minecraft.getInstance().level;
    if (lv == null || !o.has("id")) return;
    String id = o.get("id").getAsString();
    if (o.has("op")) {
      steuern(id, o);
      return;
    }
    // Replacing an existing id is still allowed when the limit is reached.
    if (LISTE.size() >= MAX && !LISTE.containsKey(id)) {
      CryoClient.LOG.warn("CryoCore: zu viele Billboards");
      return;
    }
    // Removes any old entity with this id so a replacement never leaves a duplicate behind.
    entfernen(id);

    B b = new B();
    b.id = id;
    b.gruppe = gruppe;
    b.ox = ox;
    b.oy = oy;
    b.oz = oz;
    // "pos" is an offset from the group origin and must have three numbers.
    if (o.has("pos") && o.get("pos").isJsonArray()) {
      JsonArray p = o.getAsJsonArray("pos");
      b.px = ox + p.get(0).getAsDouble();
      b.py = oy + p.get(1).getAsDouble();
      b.pz = oz + p.get(2).getAsDouble();
    } else {
      b.px = ox;
      b.py = oy;
      b.pz = oz;
    }
    b.ziel = o.has("ziel") ? o.get("ziel").getAsString() : null;
    // Bound billboards default to 2.3 above their target; ort adds hoehe only when a target is
    // set.
    b.hoehe = o.has("hoehe") ? o.get("hoehe").getAsDouble() : (b.ziel != null ? 2.3 : 0.4);
    // Clamped to 0.3..6, so 10 becomes 6.
    b.skala = o.has("skala") ? Math.max(0.3, Math.min(6.0, o.get("skala").getAsDouble())) : 1.0;
    b.sichtweite =
        o.has("sichtweite") ? Math.max(4, Math.min(128, o.get("sichtweite").getAsDouble())) : 24;
    b.klick = !o.has("klick") || o.get("klick").getAsBoolean();
    b.durchsicht = o.has("durchsicht") && o.get("durchsicht").getAsBoolean();
    b.schatten = !o.has("schatten") || o.get("schatten").getAsBoolean();
    // An empty string gives 0, a fully transparent background; a missing key keeps the default.
    if (o.has("hintergrund")) {
      b.bg = o.get("hintergrund").getAsString().isEmpty()
          ? 0
          : argb(o.get("hintergrund").getAsString(), 0xA0000000);
    }
    zeilen(b, o.get("zeilen"));

    // Must run after ziel and hoehe are set, because ort reads both.
    double[] p = ort(b);
    Display.TextDisplay td = new Display.TextDisplay(EntityTypes.TEXT_DISPLAY, lv);
    CompoundTag t = new CompoundTag();
    t.putString("billboard", "center"); // stets zur Kamera
    t.putInt("background", b.bg);
    t.putBoolean("shadow", b.schatten);
    t.putBoolean("see_through", b.durchsicht);
    t.putString("alignment", "center");
    t.putInt("line_width", 400); // nie im Spiel umbrechen (wir setzen selbst)
    // The range is divided by 64, so the default 24 gives 0.375, with a floor of 0.1.
    t.putFloat("view_range", (float) Math.max(0.1, b.sichtweite / 64.0));
    CompoundTag txt = new CompoundTag();
    // Placeholder text; the real text is set by text(b, true) after the entity is added.
    txt.putString("text", " ");
    t.put("text", txt);
    CompoundTag tr = new CompoundTag();
    tr.put("translation", fl(0, 0, 0));
    tr.put("scale", fl((float) b.skala, (float) b.skala, (float) b.skala));
    tr.put("left_rotation", fl(0, 0, 0, 1));
    tr.put("right_rotation", fl(0, 0, 0, 1));
    t.put("transformation", tr);
    CompoundTag hell = new CompoundTag();
    // Full sky and block light keep the text readable regardless of world lighting.
    hell.putInt("sky", 15);
    hell.putInt("block", 15);
    t.put("brightness", hell);
    ListTag pos = new ListTag();
    pos.add(DoubleTag.valueOf(p[0]));
    pos.add(DoubleTag.valueOf(p[1]));
    pos.add(DoubleTag.valueOf(p[2]));
    t.put("Pos", pos);
    td.load(TagValueInput.create(ProblemReporter.DISCARDING,
        lv.registryAccess(), t));
    td.setPos(p[0], p[1], p[2]); // Position zusätzlich direkt setzen
    td.setId(nextId());
    lv.addEntity(td);
    b.e = td;
    LISTE.put(id, b);
    // The forced render also computes breitePx and hoehePx, which klick needs.
    text(b, true);
  }

  /** Text per Reflection setzen, nur bei geänderten Zeilen oder wenn erzwungen. */
  private static void text(B b, boolean erzwingen) {
    // Builds one component per line plus a content key; bar lines are keyed by their filled count,
    // so a value change that keeps the same block count sets no new text.
    if (b.e == null) return;
    Minecraft mc = Minecraft.getInstance();
    MutableComponent all = Component.empty();
    StringBuilder key = new StringBuilder();
    double maxPx = 0;
    for (int i = 0; i < b.zeilen.size(); i++) {
      Zeile z = b.zeilen.get(i);
      MutableComponent line;
      if (z.tpl != null) {
        String s = z.tpl.render(Vars.INSTANCE);
        key.append(s).append('\n');
        line = Component.literal(s).withColor(z.farbe);
        if (z.fett) line = line.withStyle(ChatFormatting.BOLD);
      } else {
        double w = z.balken != null ? z.balken.eval(Vars.INSTANCE::num) : z.balkenFix;
        // For example, w = 0.37 with width 12 rounds 4.44 to 4 filled and 8 hint blocks; values
        // outside 0..1 are clamped.
        int f = (int) Math.round(Math.max(0, Math.min(1, w)) * z.breite);
        key.append('b').append(f).append('\n');
        line = Component.literal("\u2588".repeat(f)).withColor(z.farbe)
            .append(Component.literal("\u2588".repeat(z.breite - f)).withColor(z.hint));
      }
      if (i > 0) all.append("\n");
      all.append(line);
      // Widest line in font pixels, used as the click width.
      maxPx = Math.max(maxPx, mc.font.width(line));
    }
    String k = key.toString();
    // The component is built every time, but it is applied only when the key changes or the update
    // is forced.
    if (!erzwingen && k.equals(b.letzter)) return;
    b.letzter = k;
    // Two extra pixels of width; each line counts as 10 pixels plus one, so 3 lines give 31.
    b.breitePx = maxPx + 2;
    b.hoehePx = b.zeilen.size() * 10 + 1;
    try {
      // Failures are logged and the entity keeps its previous text.
      if (mText == null) {
        mText = Display.TextDisplay.class.getDeclaredMethod("setText", Component.class);
        mText.setAccessible(true);
      }
      mText.invoke(b.e, all);
    } catch (ReflectiveOperationException | RuntimeException ex) {
      CryoClient.LOG.warn("Billboard: Text nicht setzbar: {}", ex.toString());
    }
  }

  /** Weltort: eigener Kern bzw. Bindungsziel + Höhe über dem Sitz. */
  private static double[] ort(B b) {
    // Starts from the billboard's own position; if the target cannot be resolved, that position is
    // used with hoehe added.
    double x = b.px, y = b.py, z = b.pz;
    if (b.ziel != null) {
      double[] t = null;
      if (b.ziel.startsWith("npc:")) {
        t = Npc.position(b.ziel.substring(4));
      } else if (b.ziel.startsWith("gruppe:")) {
        t = Overlay.origin(b.ziel.substring(7));
      } else if (b.ziel.startsWith("koerper:")) {
        String s = b.ziel.substring(8);
        // The last slash splits group and number, so the group may contain slashes; sl > 0 rejects
        // an empty group, and a non-numeric number is ignored.
        int sl = s.lastIndexOf('/');
        try {
          Rigid.Box bx = sl > 0 ? Sync.box(s.substring(0, sl), Integer.parseInt(s.substring(sl + 1))) : null;
          if (bx != null) t = new double[] {bx.p.x, bx.p.y, bx.p.z};
        } catch (NumberFormatException ignored) {
        }
      }
      if (t != null) {
        x = t[0];
        y = t[1];
        z = t[2];
      }
    }
    return new double[] {x, y + (b.ziel != null ? b.hoehe : 0), z};
  }

  /** Je Frame: Position nachführen + Text-Takt (jeder 4. Frame). */
  static void frame() {
    // Bound billboards follow their target, whose position is looked up again on every call.
    if (LISTE.isEmpty()) return;
    for (B b : LISTE.values()) {
      if (b.e == null) continue;
      double[] p = ort(b);
      // Bound billboards are moved every frame; free ones only when their position differs, e.g.
      // after op "pos".
      if (b.ziel != null || b.e.getX() != p[0] || b.e.getY() != p[1] || b.e.getZ() != p[2]) {
        b.e.setPos(p[0], p[1], p[2]);
        // Resetting the previous position makes rendering start at the new place instead of
        // interpolating from the old one.
        b.e.setOldPosAndRot();
      }
      // Re-renders every fourth call; text() itself skips unchanged content.
      if (b.dyn && ++b.takt % 4 == 0) text(b, false);
    }
  }

  /** Mittelblick-Treffer auf klick=wahr-billboards (ein Ereignis je Klick). */
  static boolean klick(boolean benutzen) {
    // Returns true only when a billboard was hit and the signal was sent; open screens block
    // clicks.
    if (LISTE.isEmpty()) return false;
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null || mc.level == null || mc.gui.screen() != null) return false;
    Vec3 o = mc.player.getEyePosition();
    Vec3 d = mc.player.getLookAngle();
    // Clicks reach 8 blocks; a block hit shortens that, so billboards behind the block are
    // ignored.
    double blockDist = 8.0;
    HitResult h = mc.level.clip(new ClipContext(o, o.add(d.scale(8.0)),
        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
    if (h.getType() != HitResult.Type.MISS) blockDist = h.getLocation().distanceTo(o);
    // Ebene treffen + Trefferpunkt in Papier-Koordinaten (rechts/hoch).
    B best = null;
    int bz = 0;
    double bt = blockDist;
    for (B b : LISTE.values()) {
      if (b.e == null || !b.klick || b.zeilen.isEmpty()) continue;
      double hh = b.hoehePx * PX * b.skala;
      double ww = b.breitePx * PX * b.skala;
      Vec3 c = new Vec3(b.e.getX(), b.e.getY(), b.e.getZ());
      // Ebenennormale: vom Billboard zum Auge.
      Vec3 n = new Vec3(o.x - c.x, o.y - c.y, o.z - c.z);
      if (n.lengthSqr() < 1e-6) continue;
      n = n.normalize();
      double den = d.dot(n);
      // Rays parallel to the plane cannot hit it.
      if (Math.abs(den) < 1e-6) continue;
      // d is the unit look vector, so t is the distance along the ray.
      double t = c.subtract(o).dot(n) / den;
      // Requiring t below bt keeps the nearest hit and excludes anything beyond the block.
      if (t < 0 || t >= bt) continue;
      Vec3 hit = o.add(d.scale(t)).subtract(c);
      // Looking from straight above or below makes this cross product vanish, so such billboards
      // are skipped.
      Vec3 right = new Vec3(0, 1, 0).cross(n);
      if (right.lengthSqr() < 1e-6) continue;
      right = right.normalize();
      Vec3 up = n.cross(right);
      double u = hit.dot(right);
      double v = hit.dot(up);
      // A margin of 0.05 on each side makes edges easier to hit.
      if (Math.abs(u) > ww / 2 + 0.05 || Math.abs(v) > hh / 2 + 0.05) continue;
      // Rows are counted from the top; with scale 1 and 3 lines, hh is 0.775, and v = 0.2 gives
      // 0.75, which is row 0.
      int zeile = (int) Math.max(0,
          Math.min(b.zeilen.size() - 1, Math.floor((hh / 2 - v) / (10 * PX * b.skala))));
      best = b;
      bz = zeile;
      bt = t;
    }
    if (best == null) return false;
    JsonObject j = new JsonObject();
    j.addProperty("id", best.id);
    j.addProperty("g", best.gruppe == null ? "" : best.gruppe);
    j.addProperty("l", bz);
    j.addProperty("a", benutzen ? "use" : "attack");
    // Coordinates are rounded to two decimals.
    j.addProperty("x", Math.round(best.e.getX() * 100.0) / 100.0);
    j.addProperty("y", Math.round(best.e.getY() * 100.0) / 100.0);
    j.addProperty("z", Math.round(best.e.getZ() * 100.0) / 100.0);
    Overlay.signal("billboard:klick", j.toString());
    return true;
  }

  /**
   * Unknown ids and ops are ignored; "pos" only stores the offset, and frame moves the entity on
   * its next call.
   */
  private static void steuern(String id, JsonObject o) {
    B b = LISTE.get(id);
    if (b == null) return;
    switch (o.get("op").getAsString()) {
      case "zeilen":
        zeilen(b, o.get("zeilen"));
        text(b, true);
        break;
      case "entfernen":
        entfernen(id);
        break;
      case "pos":
        if (o.has("pos")) {
          JsonArray p = o.getAsJsonArray("pos");
          b.px = b.ox + p.get(0).getAsDouble();
          b.py = b.oy + p.get(1).getAsDouble();
          b.pz = b.oz + p.get(2).getAsDouble();
        }
        break;
    }
  }

  private static void entfernen(String id) {
    B b = LISTE.remove(id);
    if (b == null || b.e == null) return;
    ClientLevel lv = Minecraft.getInstance().level;
    // The map entry is removed even when there is no level to remove the entity from.
    if (lv != null) lv.removeEntity(b.e.getId(), Entity.RemovalReason.DISCARDED);
  }

  /**
   * Iterates over a copy of the keys because entfernen changes the map.
   */
  static void vergiss(String gruppe) {
    for (String id : new ArrayList<>(LISTE.keySet())) {
      if (gruppe.equals(LISTE.get(id).gruppe)) entfernen(id);
    }
  }

  /**
   * Clears the map even when no level is loaded.
   */
  static void reset() {
    ClientLevel lv = Minecraft.getInstance().level;
    if (lv != null) {
      for (B b : LISTE.values()) {
        if (b.e != null) lv.removeEntity(b.e.getId(), Entity.RemovalReason.DISCARDED);
      }
    }
    LISTE.clear();
  }
}
