/*
 * Draws a node's child shapes, described in JSON, by mapping a virtual vw x vh space onto the
 * node's box. draw sets up one transform, then shape dispatches on each child's type. Groups
 * recurse inside their own push/pop, so translations, rotations and scales nest. Shapes are built
 * from UiGfx meshes and Draw.fillQ, and point lists may mix numbers and expression strings. Every
 * pushMatrix here is matched by a popMatrix in the same method, so the pose stack is left as it
 * was found.
 */
package de.draneren.cryocore.client.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
	Leinwand: skaliert eine Menge JSON-Formen auf den Knoten (vw x vh -> w x h).
*/
final class Canvas {
  private Canvas() {}

  /**
     Zeichnet alle Kind-Formen im Koordinatenraum vw x vh; nichts bei leerer Ansichtsgroesse.
  */
  static void draw(GuiGraphicsExtractor g, Font font, Node c) {
    // vw and vh default to the node's own size, which gives a scale of 1; for example w=100 with
    // vw=200 draws at 0.5.
    double vw = c.f("vw", c.w), vh = c.f("vh", c.h);
    if (vw <= 0 || vh <= 0) return;
    Matrix3x2fStack pose = g.pose();
    pose.pushMatrix();
    // Translating before scaling keeps shape coordinates relative to the node's top-left corner.
    pose.translate((float) c.x, (float) c.y);
    pose.scale((float) (c.w / vw), (float) (c.h / vh));
    for (Node k : c.kids) shape(g, font, k);
    pose.popMatrix();
  }

  private static void shape(GuiGraphicsExtractor g, Font font, Node n) {
    // A hidden group skips its whole subtree.
    if (!n.visible) return;
    switch (n.type) {
      case "group" -> {
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate((float) n.f("x", 0), (float) n.f("y", 0));
        if (n.has("rot")) pose.rotate((float) Math.toRadians(n.f("rot", 0)));
        // An axis that is not given stays at 1, so sx=2 alone stretches only horizontally.
        if (n.has("sx") || n.has("sy")) pose.scale((float) n.f("sx", 1), (float) n.f("sy", 1));
        for (Node k : n.kids) shape(g, font, k);
        pose.popMatrix();
      }
      case "rect" -> { // abgerundet, optionale Kontur; skaliert mit dem Canvas
        double x = n.f("x", 0), y = n.f("y", 0), w = n.f("w", 10), h = n.f("h", 10);
        int fill = n.color("color", Draw.TEXT);
        int stroke = n.has("stroke") ? n.color("stroke", 0) : 0;
        UiGfx.panel(g, (float) x, (float) y, (float) w, (float) h, (float) n.f("radius", 0), fill, stroke, (float) n.f("strokeW", 1));
      }
      case "line" -> line(g, n.f("x1",0), n.f("y1",0), n.f("x2",0), n.f("y2",0), n.f("width",1), n.color("color", Draw.TEXT));
      case "circle" -> { // Scheibe + optionaler Ring
        double cx = n.f("cx",0), cy = n.f("cy",0), r = n.f("r",5);
        // A circle is filled when color is set or when there is no stroke, so a node with only
        // stroke draws just a ring.
        if (n.has("color") || !n.has("stroke")) // Fuellung
          UiGfx.mesh(g).disc((float) cx, (float) cy, (float) r, n.color("color", Draw.TEXT), n.color("color", Draw.TEXT)).draw(g);
        // The ring is centred at r - sw/2 so that its outer edge stays at r; with r=10 and sw=2,
        // arc gets r=9 and width 2, giving a band from 8 to 10.
        if (n.has("stroke")) { double sw = n.f("strokeW",1); arc(g, cx, cy, r - sw / 2, 0, 360, sw, n.color("stroke", Draw.TEXT)); }
      }
      case "arc" -> arc(g, n.f("cx",0), n.f("cy",0), n.f("r",10), n.f("from",0), n.f("to",360), n.f("width",2), n.color("color", Draw.TEXT));
      case "poly" -> poly(g, points(n), n.color("color", Draw.TEXT));
      case "polyline" -> { // Liniensegmente, optional geschlossen
        List<double[]> pts = points(n);
        double w = n.f("width",1); int col = n.color("color", Draw.TEXT);
        // n points give n-1 segments; the closing segment also needs more than two points.
        for (int i = 0; i + 1 < pts.size(); i++) line(g, pts.get(i)[0], pts.get(i)[1], pts.get(i+1)[0], pts.get(i+1)[1], w, col);
        if (n.bool("closed", false) && pts.size() > 2) {
          double[] a = pts.get(pts.size()-1), b = pts.get(0);
          line(g, a[0], a[1], b[0], b[1], w, col);
        }
      }
      case "ticks" -> ticks(g, n); // Zifferblatt-Markierungen
      case "text" -> text(g, font, n);
    }
  }

  /** Linie von (x1,y1) nach (x2,y2) mit Breite w */
  static void line(GuiGraphicsExtractor g, double x1, double y1, double x2, double y2, double w, int color) {
    UiGfx.mesh(g).line((float) x1, (float) y1, (float) x2, (float) y2, (float) w, color).draw(g);
  }

  /** Kreisbogen from..to (Grad) als Band der Breite width um den Radius r. */
  static void arc(GuiGraphicsExtractor g, double cx, double cy, double r, double from, double to, double width, int color) {
    // A near-zero span or a non-positive radius draws nothing, and the inner radius is clamped at
    // 0.
    if (Math.abs(to - from) < 0.01 || r <= 0) return;
    UiGfx.mesh(g).sector((float) cx, (float) cy, (float) Math.max(0, r - width / 2), (float) (r + width / 2),
                          from, to, color, color).draw(g);
  }

  /** 
  Fuellt ein Polygon (auch konkav) per Scanline; weniger als drei Punkte zeichnen nichts.
  */
  static void poly(GuiGraphicsExtractor g, List<double[]> p, int color) {
    if (p.size() < 3) return;
    // Scanline-Fuellung in 0.5 hohen Baendern
    double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    for (double[] v : p) { minY = Math.min(minY, v[1]); maxY = Math.max(maxY, v[1]); }
    List<Double> xs = new ArrayList<>();
    // Each edge crossing the band centre is counted once through the half-open test; the sorted
    // crossings are then filled in pairs. For the square (0,0),(4,0),(4,4),(0,4), at sy=0.25 the
    // crossings are [0,4], so 0..4 is filled.
    for (double y = minY; y < maxY; y += 0.5) {
      double sy = y + 0.25; // Bandmitte
      xs.clear();
      for (int i = 0; i < p.size(); i++) {
        double[] a = p.get(i), b = p.get((i + 1) % p.size());
        // Horizontal edges never pass the test, so the division never sees b[1]==a[1].
        if (a[1] <= sy && b[1] > sy || b[1] <= sy && a[1] > sy) xs.add(a[0] + (sy - a[1]) / (b[1] - a[1]) * (b[0] - a[0]));
      }
      java.util.Collections.sort(xs);
      for (int i = 0; i + 1 < xs.size(); i += 2) Draw.fillQ(g, xs.get(i), y, xs.get(i + 1), y + 0.5, color);
    }
  }

  private static void ticks(GuiGraphicsExtractor g, Node n) {
    double cx = n.f("cx",0), cy = n.f("cy",0);
    double r1 = n.f("r1",20), r2 = n.f("r2",24), r2m = n.f("r2Major", r2);
    double from = n.f("from",-135), to = n.f("to",135);
    double w = n.f("width",1);
    // count is clamped to 1..200, and the loop draws count+1 marks including both ends; -135..135
    // with count 10 steps 27 degrees.
    int count = (int) Math.max(1, Math.min(200, n.f("count", 10)));
    int every = (int) Math.max(1, n.f("majorEvery", 0));
    int col = n.color("color", Draw.TEXT);
    Matrix3x2fStack pose = g.pose();
    pose.pushMatrix();
    pose.translate((float) cx, (float) cy); // 0 Grad = oben
    for (int i = 0; i <= count; i++) {
      // Major ticks exist only when majorEvery is set; otherwise every would be 1 and would mark
      // every tick.
      boolean major = n.has("majorEvery") && i % every == 0;
      pose.pushMatrix();
      pose.rotate((float) Math.toRadians(from + (to - from) * i / count));
      // The mark runs upward from -r1 in the rotated frame, so 0 degrees points up; major marks
      // extend to r2Major.
      Draw.fillQ(g, -w / 2, -(major ? r2m : r2), w / 2, -r1, col);
      pose.popMatrix();
    }
    pose.popMatrix();
  }

  private static void text(GuiGraphicsExtractor g, Font font, Node n) {
    double size = n.f("size", 1);
    Component c = Draw.text(n, n.text);
    double w = font.width(c) * size;
    double x = n.f("x",0), y = n.f("y",0);
    switch (n.str("align", "start")) {
      // Alignment shifts x by the scaled text width.
      case "center" -> x -= w / 2;
      case "end", "right" -> x -= w;
    }
    // A middle baseline raises the text by 4 units per unit of size.
    if ("middle".equals(n.str("baseline", "top"))) y -= 4 * size;
    Draw.textAt(g, font, c, x, y, n.color("color", Draw.TEXT), size, n.bool("shadow", false));
  }

  private static List<double[]> points(Node n) {
    List<double[]> out = new ArrayList<>();
    // A missing or non-array points value yields an empty list; entries that are not arrays of at
    // least two elements are skipped, and extra elements are ignored.
    if (!n.has("points") || !n.p.get("points").isJsonArray()) return out;
    for (JsonElement e : n.p.getAsJsonArray("points")) {
      if (e.isJsonArray() && e.getAsJsonArray().size() >= 2) {
        JsonArray a = e.getAsJsonArray();
        out.add(new double[] { evalEl(a.get(0)), evalEl(a.get(1)) });
      }
    }
    return out;
  }

  private static double evalEl(JsonElement e) {
    if (!e.isJsonPrimitive()) return 0.0;
    JsonPrimitive p = e.getAsJsonPrimitive();
    // Non-primitives become 0, and strings are evaluated with 0.0 as the fallback.
    return p.isNumber() ? p.getAsDouble() : Node.eval(p.getAsString(), 0.0);
  }
}
