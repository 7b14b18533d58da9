/*
 * Builds easing functions from a name: base returns an ease-in curve, and get wraps it to run
 * forward (in), mirrored (out) or as two halves (inout), clamping t to 0..1.
 */
package de.draneren.cryocore.client;

import java.util.Locale;
import java.util.function.DoubleUnaryOperator;

/**
 * Easing-Kurven, t 0..1 zu Fortschritt 0..1. Präfix in/out/inout wählt den
 * Modus (Standard inout). Unbekannter Name: linear.
 */
public final class Ease {
  private Ease() {}

  public static DoubleUnaryOperator get(String name) {
    if (name == null || name.isEmpty()) return t -> t;
    // E.g. "Ease-Out_Quad" does not work, but "Out_Quad" becomes "outquad", giving mode out and
    // base quad.
    String n = name.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
    String mode = "inout";
    // "inout" is tested first because it also starts with "in".
    if (n.startsWith("inout")) { n = n.substring(5); }
    else if (n.startsWith("in")) { mode = "in"; n = n.substring(2); }
    else if (n.startsWith("out")) { mode = "out"; n = n.substring(3); }

    DoubleUnaryOperator in = base(n);
    // Unknown names and linear return the identity, which does not clamp t.
    if (in == null) return t -> t;
    return switch (mode) {
      case "in" -> t -> in.applyAsDouble(clamp(t));
      case "out" -> t -> 1 - in.applyAsDouble(1 - clamp(t));
      default -> t -> {
        t = clamp(t);
        // E.g. inout quad at t=0.25 gives 0.5²/2=0.125, and at t=0.75 gives 1-0.125=0.875.
        return t < 0.5 ? in.applyAsDouble(2 * t) / 2 : 1 - in.applyAsDouble(2 * (1 - t)) / 2;
      };
    };
  }

  private static double clamp(double t) {
    return t < 0 ? 0 : Math.min(t, 1);
  }

  private static DoubleUnaryOperator base(String n) {
    return switch (n) {
      case "", "linear" -> null; // linear is default, no curve
      case "sine", "sinus", "sin" -> t -> 1 - Math.cos(t * Math.PI / 2);
      case "quad", "quadratisch" -> t -> t * t;
      case "cubic", "kubisch" -> t -> t * t * t;
      case "quart" -> t -> t * t * t * t;
      // The t<=0 branch returns exactly 0, where pow would give about 0.001.
      case "expo" -> t -> t <= 0 ? 0 : Math.pow(2, 10 * t - 10);
      case "back" -> t -> {
        double c = 1.70158;
        // Dips below zero, e.g. t=0.5 gives about -0.088, so progress leaves 0..1.
        return (c + 1) * t * t * t - c * t * t;
      };
      case "elastic", "elastisch" -> t -> t <= 0 ? 0
          : t >= 1 ? 1
          : -Math.pow(2, 10 * t - 10) * Math.sin((t * 10 - 10.75) * (2 * Math.PI / 3));
      case "bounce", "huepfen" -> t -> 1 - bounceOut(1 - t);
      default -> null;
    };
  }

  private static double bounceOut(double t) {
    double n = 7.5625;
    double d = 2.75;
    // n equals d², so the first parabola reaches exactly 1 at t=1/d; the later segments restart
    // below 1 as decaying bounces.
    if (t < 1 / d) return n * t * t;
    if (t < 2 / d) return n * (t -= 1.5 / d) * t + 0.75;
    if (t < 2.5 / d) return n * (t -= 2.25 / d) * t + 0.9375;
    return n * (t -= 2.625 / d) * t + 0.984375;
  }
}
