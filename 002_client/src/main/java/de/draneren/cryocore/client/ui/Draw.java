package de.draneren.cryocore.client.ui;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.joml.Matrix3x2fStack;

/**
	Geteilte Zeichenhilfen (Fuellungen, Text mit Stil/Skalierung, Alpha).
*/
public final class Draw {
  /** Standardfarben, oeffentlich ueberschreibbar */
  public static int TEXT      = 0xFFE8ECF4, MUTED    = 0xFF9AA6C0, PANEL   = 0xF0161B29,
                    PANEL_EDGE= 0xFF2E3850, BTN      = 0xFF2A3350, BTN_HOVER= 0xFF37436B,
                    BTN_DOWN  = 0xFF222A45, ACCENT   = 0xFF3B7DFF, ACCENT_HOVER = 0xFF5C94FF,
                    ACCENT_DOWN = 0xFF2F66D6, TRACK  = 0xFF0E121C, DISABLED = 0xFF5A6478;

  private Draw() {}

  /** Text mit optionalem bold/italic/underline-Stil aus dem Knoten. */
  public static Component text(Node n, String s) {
    MutableComponent c = Component.literal(s);
    if (n.bool("bold", false)) c = c.withStyle(ChatFormatting.BOLD);
    if (n.bool("italic", false)) c = c.withStyle(ChatFormatting.ITALIC);
    if (n.bool("underline", false)) c = c.withStyle(ChatFormatting.UNDERLINE);
    return c;
  }

  /** Abgerundetes Rechteck mit Radius r; nichts bei leerer Groesse. */
  public static void rrect(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int color) {
    if (w <= 0 || h <= 0) return;
    UiGfx.mesh(g).roundRect(x, y, w, h, r, color, color).draw(g);
  }

  /** Fuellung mit Rand der Breite bw und Radius r. */
  public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int fill, int border, int bw) {
    UiGfx.panel(g, x, y, w, h, r, fill, border, bw);
  }

  /** Text mit optionaler Skalierung. */
  public static void text(GuiGraphicsExtractor g, Font font, Component c, int x, int y, int color, double scale, boolean shadow) {
    // Within 0.001 of 1 no matrix is pushed and the text lands on whole-pixel positions.
    if (Math.abs(scale - 1.0) < 1e-3) {
      g.text(font, c, x, y, color, shadow);
      return;
    }
    Matrix3x2fStack pose = g.pose();
    pose.pushMatrix();
    pose.translate(x, y);
    pose.scale((float) scale, (float) scale);
    g.text(font, c, 0, 0, color, shadow);
    pose.popMatrix();
  }

  /** Text an Gleitkomma-Koordinaten mit optionaler Skalierung. */
  public static void textAt(GuiGraphicsExtractor g, Font font, Component c, double x, double y, int color, double scale, boolean shadow) {
    Matrix3x2fStack pose = g.pose();
    pose.pushMatrix();
    pose.translate((float) x, (float) y);
    // The translate always happens, so fractional x and y are kept even at scale 1.
    if (Math.abs(scale - 1.0) > 1e-3) pose.scale((float) scale, (float) scale);
    g.text(font, c, 0, 0, color, shadow);
    pose.popMatrix();
  }

  /**
     Fuellt ein Rechteck mit Viertelpixel-Genauigkeit (fill() kennt nur ganze Zahlen).
  */
  public static void fillQ(GuiGraphicsExtractor g, double x0, double y0, double x1, double y1, int color) {
    Matrix3x2fStack pose = g.pose();
    pose.pushMatrix();
    // Scaling by 0.25 and multiplying the corners by 4 gives quarter-pixel steps, e.g. x0=1.3
    // becomes 5, which is 1.25.
    pose.scale(0.25F, 0.25F);
    g.fill((int) Math.round(x0 * 4), (int) Math.round(y0 * 4), (int) Math.round(x1 * 4), (int) Math.round(y1 * 4), color);
    pose.popMatrix();
  }

  /** Skaliert den Alphakanal mit a in [0..1]; RGB bleibt. */
  public static int alpha(int color, double a) {
    // a is clamped to 0..1, so opacity can only be reduced; a=0.5 on alpha 0xFF gives 128.
    int al = (int) Math.round(((color >>> 24) & 0xFF) * Math.max(0, Math.min(1, a)));
    // >>> keeps the alpha byte unsigned even though colours with alpha above 0x7F are negative
    // ints.
    return (al << 24) | (color & 0xFFFFFF);
  }
}
