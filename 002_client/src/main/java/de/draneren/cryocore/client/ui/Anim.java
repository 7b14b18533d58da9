package de.draneren.cryocore.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

/** 
  Startanimation fuer einen Knoten. anim: none | scale (Standard) | slide-(up|down|left|right); Dauer per animMs.
*/
final class Anim {
  private Anim() {}

  /**
     Animations-Fortschritt 0..1 (easeOutCubic). def ist der Modus, wenn der Knoten kein anim setzt.
  */
  static double progress(Node root, long shownAt, String def) {
    String mode = root.str("anim", def);
    if (mode.equals("none")) return 1.0;
    // A zero or negative animMs is raised to 1 ms so the division below never divides by zero; the
    // animation then finishes on the next frame.
    double ms = Math.max(1.0, root.dbl("animMs", 160.0));
    // t is clamped to 1 so the curve stays at 1 once the duration has passed; at half the duration
    // (t=0.5) the result is 1-0.125=0.875.
    double t = Math.min(1.0, (System.currentTimeMillis() - shownAt) / ms);
    return 1.0 - Math.pow(1.0 - t, 3.0);
  }

  /**
     Transformiert den GuiGraphics so, dass alles, was der Knoten malt, animiert erscheint. True, wenn eine Transformation aktiv ist (der Aufrufer muss dann popMatrix() aufrufen).
  */
  static boolean begin(GuiGraphicsExtractor g, Node root, long shownAt, String def) {
    double e = progress(root, shownAt, def);
    // At full progress no matrix is pushed, so the caller must skip popMatrix when this returns
    // false.
    if (e >= 1.0) return false;
    Matrix3x2fStack pose = g.pose();
    pose.pushMatrix();
    float cx = root.x + root.w / 2F, cy = root.y + root.h / 2F;
    switch (root.str("anim", def)) {
      // Offsets shrink with (1-e): at e=0 the node starts 24 units below (36 sideways for
      // left/right) and glides into place.
      case "slide-up" -> pose.translate(0, (float) ((1 - e) * 24.0));
      case "slide-down" -> pose.translate(0, (float) (-(1 - e) * 24.0));
      case "slide-left" -> pose.translate((float) ((1 - e) * 36.0), 0);
      case "slide-right" -> pose.translate((float) (-(1 - e) * 36.0), 0);
      default -> { // scale: skaliert ab 90 % um die Mitte
        float sc = (float) (0.9 + 0.1 * e);
        // Translating to the centre, scaling, then translating back keeps the node centred while
        // it grows from 0.9 to 1.0.
        pose.translate(cx, cy);
        pose.scale(sc, sc);
        pose.translate(-cx, -cy);
      }
    }
    return true;
  }
}
