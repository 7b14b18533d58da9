/*
 * Builds screen shapes from colored quads and hands them to the GUI render state as one element
 * per mesh. Each quad is stored as four vertices, each with a position and an ARGB color. A caller
 * gets a Mesh from mesh(g), whose fringe width accounts for the GUI scale and the current pose
 * scale. The caller then adds quads, sectors, discs, glows, lines or rounded rectangles and
 * finally calls draw(g). draw wraps the mesh and a copy of the pose in an Element, which reads the
 * mesh's arrays when its vertices are built. panel runs this whole sequence for a filled rectangle
 * with an optional border.
 */
package de.draneren.cryocore.client.ui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import de.draneren.cryocore.client.CryoClient;

import java.lang.reflect.Field;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.jspecify.annotations.Nullable;

/**
 * Vektor-Zeichnen für Screens: alles als Mesh (Vierecke), mit einem antialiasierten Rand (einreihiger
 * Alpha-Saum). Grundform ist das Bogen-Segment (Sektor, Ring, Vollkreis), aus dem sich abgerundete
 * Rechtecke, Glüh-Effekte, Linien und Rahmen zusammensetzen. Jede Form hat einen festen Feather-Saum
 * (~1.2 Pixel auf dem Bildschirm, transparent auslaufend) — dadurch glätten sich Kanten automatisch,
 * unabhängig von der UI-Skalierung. Farben als 0xAARRGGBB, Koordinaten in Screen-Pixeln.
 *
 * <p>{@link Mesh#draw(GuiGraphicsExtractor)} trägt die Form in die GuiRenderState ein.
 */
public final class UiGfx {
    private UiGfx() {
    }

    /** Sammlung farbiger Vierecke (je vier Eckpunkte), in Screen-Koordinaten. */
    public static final class Mesh {
        /**
         * Stores two floats per vertex, so its starting length of 256 matches the 128 colors in
         * col. v() doubles both arrays together so that index n stays valid for both.
         */
        float[] xy = new float[256];
        int[] col = new int[128];
        /**
         * Counts the vertices written so far. Element reads only the first n entries of xy and
         * col, so anything past n is ignored.
         */
        int n;
        /**
         * The four bounds start at opposite extremes, so the first vertex sets all of them. draw()
         * returns early while n is 0, so these starting values never reach a ScreenRectangle.
         */
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;

        /** Breite des Anti-Aliasing-Saums in Screen-Pixeln (Alpha läuft zum Rand auf 0 aus). */
        final float feather;

        /**
         * The feather is 1.2 physical pixels expressed in the mesh's local units. For example,
         * with GUI scale 2 and pose scale 2 it is 1.2 / 4 = 0.3, and 0.3 × 2 × 2 = 1.2 on screen.
         * The scale floors of 1 and 0.05 keep the width finite.
         */
        Mesh(final double poseScale) {
            final double gs = Math.max(1.0, Minecraft.getInstance().getWindow().getGuiScale());
            this.feather = (float) (1.2 / (gs * Math.max(0.05, poseScale)));
        }

        /**
         * Grows the arrays before each write when n reaches capacity. It also widens the bounding
         * box that draw() turns into the element's screen rectangle.
         */
        private void v(final float x, final float y, final int c) {
            if (this.n >= this.col.length) {
                this.xy = Arrays.copyOf(this.xy, this.xy.length * 2);
                this.col = Arrays.copyOf(this.col, this.col.length * 2);
            }
            this.xy[this.n * 2] = x;
            this.xy[this.n * 2 + 1] = y;
            this.col[this.n] = c;
            this.n++;
            if (x < this.minX) this.minX = x;
            if (y < this.minY) this.minY = y;
            if (x > this.maxX) this.maxX = x;
            if (y > this.maxY) this.maxY = y;
        }

        /** Viereck mit Eckfarben — Eckpunkte werden immer im selben Umlaufsinn ausgegeben. */
        public Mesh quad(float ax, float ay, int ca, float bx, float by, int cb,
                         float cx, float cy, int cc, float dx, float dy, int cd) {
            // Vorzeichen der (doppelten) Fläche bestimmt den Umlaufsinn; bei positivem Wert umgekehrt ausgeben.
            final float area = (bx - ax) * (cy - ay) - (cx - ax) * (by - ay)
                    + (cx - ax) * (dy - ay) - (dx - ax) * (cy - ay);
            // The area value is twice the signed area of triangles ABC plus ACD. For A(0,0),
            // B(1,0), C(1,1), D(0,1) it comes to 1 + 1 = 2. That is positive, so the quad is
            // emitted as A, D, C, B. Every quad therefore leaves here with the same vertex order,
            // however the caller listed its corners.
            if (area <= 0) {
                v(ax, ay, ca); v(bx, by, cb); v(cx, cy, cc); v(dx, dy, cd);
            } else {
                v(ax, ay, ca); v(dx, dy, cd); v(cx, cy, cc); v(bx, by, cb);
            }
            return this;
        }

        /**
         * Keeps the RGB channels and zeroes the alpha, so each fringe fades out in the same hue
         * rather than toward black.
         */
        private static int clear(final int c) { return c & 0x00FFFFFF; }

        /** Alpha eines Farbwerts mit einem Faktor multiplizieren. */
        private static int mul(final int c, final float a) {
            final int al = Math.round(((c >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, a)));
            return (al << 24) | (c & 0x00FFFFFF);
        }

        /**
         * Angle 0 points up and 90 points right, because y grows downward. So px/py(cx, cy, r, 90)
         * gives (cx + r, cy), and rising angles turn clockwise on screen.
         */
        private static float px(final float cx, final float r, final double deg) {
            return (float) (cx + Math.sin(Math.toRadians(deg)) * r);
        }

        private static float py(final float cy, final float r, final double deg) {
            return (float) (cy - Math.cos(Math.toRadians(deg)) * r);
        }

        /** Bogen-Segment zwischen zwei Winkeln (Grad, 0 = oben, im Uhrzeigersinn) und zwei Radien. */
        public Mesh sector(final float cx, final float cy, final float r0, final float r1,
                           final double a0, final double a1, final int colInner, final int colOuter) {
            final double span = a1 - a0;
            // Returns nothing for a span under 0.01 degrees or when the outer radius is not larger
            // than the inner one. This covers r1 == r0 and reversed radii.
            if (Math.abs(span) < 0.01 || r1 <= r0) return this;
            // pro Segment ~2.5 px Bogenlänge → saubere Kreise, auch bei großem Radius
            final int segs = (int) Math.max(2, Math.min(160, Math.ceil(Math.abs(Math.toRadians(span)) * r1 / 2.5)));
            // Segment count example: a full circle with r1 = 10 gives 2π·10 / 2.5 ≈ 25.1, so 26
            // segments. The count is kept between 2 and 160.
            final float f = this.feather;
            for (int i = 0; i < segs; i++) {
                final double s0 = a0 + span * i / segs;
                final double s1 = a0 + span * (i + 1) / segs;
                quad(px(cx, r0, s0), py(cy, r0, s0), colInner,
                        px(cx, r1, s0), py(cy, r1, s0), colOuter,
                        px(cx, r1, s1), py(cy, r1, s1), colOuter,
                        px(cx, r0, s1), py(cy, r0, s1), colInner);
                // Außensaum (transparent) + Innensaum, falls der Innenradius größer als der Saum ist
                quad(px(cx, r1, s0), py(cy, r1, s0), colOuter,
                        px(cx, r1 + f, s0), py(cy, r1 + f, s0), clear(colOuter),
                        px(cx, r1 + f, s1), py(cy, r1 + f, s1), clear(colOuter),
                        px(cx, r1, s1), py(cy, r1, s1), colOuter);
                // The inner fringe is skipped when r0 is not larger than the feather, so it never
                // reaches across the center. For that reason disc() and the corner pieces (r0 = 0)
                // get only an outer fringe.
                if (r0 > f) {
                    quad(px(cx, r0, s0), py(cy, r0, s0), colInner,
                            px(cx, r0 - f, s0), py(cy, r0 - f, s0), clear(colInner),
                            px(cx, r0 - f, s1), py(cy, r0 - f, s1), clear(colInner),
                            px(cx, r0, s1), py(cy, r0, s1), colInner);
                }
            }
            // Seitensäume an den Enden (transparent hinausragend)
            final double eOut = Math.toDegrees(f / Math.max(r1, 1f));   // Winkelerweiterung außen
            // The end fringes widen the angle by an arc of one feather length at each radius. sg
            // makes them extend beyond a0 and a1 whichever way the span runs. The max with 1
            // limits the widening for radii below 1. When r0 is 0, the inner end stays at the
            // center, so the cap is a triangle.
            final double eIn = Math.toDegrees(f / Math.max(r0, 1f));
            final double sg = Math.signum(span);
            quad(px(cx, r0, a0), py(cy, r0, a0), colInner,
                    px(cx, r1, a0), py(cy, r1, a0), colOuter,
                    px(cx, r1, a0 - sg * eOut), py(cy, r1, a0 - sg * eOut), clear(colOuter),
                    px(cx, r0, a0 - sg * (r0 > 0 ? eIn : 0)), py(cy, r0, a0 - sg * (r0 > 0 ? eIn : 0)), clear(colInner));
            quad(px(cx, r0, a1), py(cy, r0, a1), colInner,
                    px(cx, r1, a1), py(cy, r1, a1), colOuter,
                    px(cx, r1, a1 + sg * eOut), py(cy, r1, a1 + sg * eOut), clear(colOuter),
                    px(cx, r0, a1 + sg * (r0 > 0 ? eIn : 0)), py(cy, r0, a1 + sg * (r0 > 0 ? eIn : 0)), clear(colInner));
            return this;
        }

        /** Gefüllte Scheibe mit radialem Verlauf (Mitte → Rand). */
        public Mesh disc(final float cx, final float cy, final float r, final int colCenter, final int colEdge) {
            // A sector from 0 to 360 with inner radius 0. It gets its outer fringe through
            // sector().
            return sector(cx, cy, 0f, r, 0.0, 360.0, colCenter, colEdge);
        }

        /** Glüh-Ring: deckend bei r0, transparent bei r1. */
        public Mesh glow(final float cx, final float cy, final float r0, final float r1, final int col) {
            // Has no feather strips, because the color itself falls from col at r0 to zero alpha
            // at r1. The segment count uses about 3 pixels of arc at r1, with a minimum of 24 and
            // a maximum of 160.
            final int segs = (int) Math.max(24, Math.min(160, Math.ceil(2 * Math.PI * r1 / 3.0)));
            for (int i = 0; i < segs; i++) {
                final double s0 = 360.0 * i / segs, s1 = 360.0 * (i + 1) / segs;
                quad(px(cx, r0, s0), py(cy, r0, s0), col,
                        px(cx, r1, s0), py(cy, r1, s0), clear(col),
                        px(cx, r1, s1), py(cy, r1, s1), clear(col),
                        px(cx, r0, s1), py(cy, r0, s1), col);
            }
            return this;
        }

        /** Anti-geglättete Linie der Breite w zwischen zwei Punkten. */
        public Mesh line(final float x1, final float y1, final float x2, final float y2, final float w, final int col) {
            final float dx = x2 - x1, dy = y2 - y1;
            final float len = (float) Math.sqrt(dx * dx + dy * dy);
            // For near-zero length there is no direction to offset along, so a dot of diameter w
            // is drawn instead.
            if (len < 1e-4f) return disc(x1, y1, w / 2f, col, col);
            // (nx, ny) is the unit normal scaled to half the width. For (0,0)→(10,0) with w = 2 it
            // is (0, 1), so the core covers y from -1 to 1. (fx, fy) reaches one feather further
            // out. Only the two long sides are feathered; the ends are cut square.
            final float nx = -dy / len * (w / 2f), ny = dx / len * (w / 2f);
            final float fx = -dy / len * (w / 2f + this.feather), fy = dx / len * (w / 2f + this.feather);
            // Kern
            quad(x1 + nx, y1 + ny, col, x2 + nx, y2 + ny, col, x2 - nx, y2 - ny, col, x1 - nx, y1 - ny, col);
            // beide Säume
            quad(x1 + nx, y1 + ny, col, x2 + nx, y2 + ny, col, x2 + fx, y2 + fy, clear(col), x1 + fx, y1 + fy, clear(col));
            quad(x1 - nx, y1 - ny, col, x2 - nx, y2 - ny, col, x2 - fx, y2 - fy, clear(col), x1 - fx, y1 - fy, clear(col));
            return this;
        }

        /** Abgerundetes Rechteck (anti-geglättet): Mittel- und 2 Seitenstreifen + 4 Eckviertel + 4 Außensäume. */
        public Mesh roundRect(final float x, final float y, final float w, final float h, float r,
                              final int colTop, final int colBottom) {
            // The radius is kept between 0 and half the shorter side. For example, w = 40, h = 10,
            // r = 8 becomes 5, so the side strips from y + r to y + h - r shrink to zero height
            // instead of turning inside out.
            r = Math.max(0f, Math.min(r, Math.min(w, h) / 2f));
            final float f = this.feather;
            // Below half a pixel, the rectangle is drawn with square corners and one fringe strip
            // per edge. The corners of the fringe are left open.
            if (r < 0.5f) { // gerade Ecken, aber Außensäume rundum glätten
                quad(x, y, colTop, x + w, y, colTop, x + w, y + h, colBottom, x, y + h, colBottom);
                quad(x, y, colTop, x + w, y, colTop, x + w, y - f, clear(colTop), x, y - f, clear(colTop));
                quad(x, y + h, colBottom, x + w, y + h, colBottom, x + w, y + h + f, clear(colBottom), x, y + h + f, clear(colBottom));
                quad(x, y, colTop, x, y + h, colBottom, x - f, y + h, clear(colBottom), x - f, y, clear(colTop));
                quad(x + w, y, colTop, x + w, y + h, colBottom, x + w + f, y + h, clear(colBottom), x + w + f, y, clear(colTop));
                return this;
            }
            // Mitte + Seitenstreifen (mit Verlauf)
            quad(x + r, y, colTop, x + w - r, y, colTop, x + w - r, y + h, colBottom, x + r, y + h, colBottom);
            // The side strips start and end at heights r and h - r. Their colors are therefore
            // taken from the same vertical gradient at r/h and 1 - r/h, so they meet the
            // full-height center strip without a visible step.
            quad(x, y + r, mix(colTop, colBottom, r / h), x + r, y + r, mix(colTop, colBottom, r / h),
                    x + r, y + h - r, mix(colTop, colBottom, 1 - r / h), x, y + h - r, mix(colTop, colBottom, 1 - r / h));
            quad(x + w - r, y + r, mix(colTop, colBottom, r / h), x + w, y + r, mix(colTop, colBottom, r / h),
                    x + w, y + h - r, mix(colTop, colBottom, 1 - r / h), x + w - r, y + h - r, mix(colTop, colBottom, 1 - r / h));
            // Eckviertel (Bogen mit Verlaufsfarbe)
            corner(x + r, y + r, r, 270, mix(colTop, colBottom, r / h));        // oben links
            corner(x + w - r, y + r, r, 0, mix(colTop, colBottom, r / h));      // oben rechts
            corner(x + w - r, y + h - r, r, 90, mix(colTop, colBottom, 1 - r / h)); // unten rechts
            corner(x + r, y + h - r, r, 180, mix(colTop, colBottom, 1 - r / h)); // unten links
            // Außensäume: oben/unten und seitlich gerade Strecken (transparent nach außen)
            quad(x + r, y, colTop, x + w - r, y, colTop, x + w - r, y - f, clear(colTop), x + r, y - f, clear(colTop));
            quad(x + r, y + h, colBottom, x + w - r, y + h, colBottom, x + w - r, y + h + f, clear(colBottom), x + r, y + h + f, clear(colBottom));
            // The side fringes take their inner colors from the gradient at the ends of the side
            // strips. Their outer colors only need zero alpha.
            quad(x, y + r, mix(colTop, colBottom, r / h), x, y + h - r, mix(colTop, colBottom, 1 - r / h),
                    x - f, y + h - r, clear(colBottom), x - f, y + r, clear(colTop));
            quad(x + w, y + r, mix(colTop, colBottom, r / h), x + w, y + h - r, mix(colTop, colBottom, 1 - r / h),
                    x + w + f, y + h - r, clear(colBottom), x + w + f, y + r, clear(colTop));
            return this;
        }

        private void corner(final float cx, final float cy, final float r, final double startDeg, final int col) {
            sector(cx, cy, 0f, r, startDeg, startDeg + 90, col, col);
        }

        /** Linearer Verlauf zwischen zwei Farben (t 0–1). */
        public static int mix(final int a, final int b, final float t) {
            // Blends each channel on its own and truncates toward zero. For example,
            // mix(0xFF000000, 0xFFFFFFFF, 0.5) gives alpha 255 and 127.5 → 127 per color channel,
            // that is 0xFF7F7F7F. t is clamped to the range 0 to 1.
            final float c = Math.max(0f, Math.min(1f, t));
            final int ra = (a >> 16) & 0xFF, ga = (a >> 8) & 0xFF, ba = a & 0xFF, aa = (a >>> 24) & 0xFF;
            final int rb = (b >> 16) & 0xFF, gb = (b >> 8) & 0xFF, bb = b & 0xFF, ab = (b >>> 24) & 0xFF;
            return ((int) (aa + (ab - aa) * c) << 24)
                    | ((int) (ra + (rb - ra) * c) << 16)
                    | ((int) (ga + (gb - ga) * c) << 8)
                    | (int) (ba + (bb - ba) * c);
        }

        /** Ins GUI-Render-State eintragen (als ein Element; Mesh wird gelesen, nicht kopiert). */
        public void draw(final GuiGraphicsExtractor g) {
            // An empty mesh adds no element, so the infinite starting bounds never reach the
            // rectangle below.
            if (this.n == 0) return;
            try {
                // The field handle is looked up once and kept in the static stateField shared by
                // all meshes. Later calls only read it.
                if (stateField == null) {
                    stateField = GuiGraphicsExtractor.class.getDeclaredField("guiRenderState");
                    stateField.setAccessible(true);
                }
                final GuiRenderState st = (GuiRenderState) stateField.get(g);
                // The bounds get one pixel of margin on each side plus rounding. For example, minX
                // 10.4 and maxX 20.2 give left 9 and width ceil(9.8) + 3 = 13, covering 9 to 22.
                // The fringes already lie inside minX and maxX because v() tracked them.
                final ScreenRectangle b = new ScreenRectangle((int) Math.floor(this.minX) - 1, (int) Math.floor(this.minY) - 1,
                        (int) Math.ceil(this.maxX - this.minX) + 3, (int) Math.ceil(this.maxY - this.minY) + 3);
                // Copies the pose so that later pushes or changes to g.pose() do not move this
                // element. The mesh itself is passed by reference, so vertices added after draw()
                // would show up if buildVertices runs later.
                final Matrix3x2f pose = new Matrix3x2f(g.pose());
                final ScreenRectangle bb = b.transformMaxBounds(pose);
                // Logging is switched on by the JVM system property cryoclient.uidebug.
                if (Boolean.getBoolean("cryoclient.uidebug")) {
                    CryoClient.LOG.info("UiGfx draw: {} Vertices, Bounds {} {} {} {}", this.n,
                            bb.left(), bb.top(), bb.width(), bb.height());
                }
                st.addGuiElement(new Element(pose, this, bb));
            } catch (final ReflectiveOperationException ex) {
                // If the field cannot be found or read, the shape is skipped with a warning and
                // rendering goes on.
                CryoClient.LOG.warn("UiGfx: Zeichnen nicht möglich: {}", ex.toString());
            }
        }
    }

    /**
     * Filled lazily by Mesh.draw on first use.
     */
    private static Field stateField;

    /** Mesh für den aktuellen Render-Pass (Skalierung aus der Pose gelesen → gleichmäßiger Feather). */
    public static Mesh mesh(final GuiGraphicsExtractor g) {
        // The pose scale is the length of the matrix's first column, that is, its x-axis scale. A
        // pose scaled by 2 gives 2, which halves the feather in local units.
        final Matrix3x2f m = new Matrix3x2f(g.pose());
        return new Mesh(Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01()));
    }

    /** Mesh mit Pose-Skalierung 1. */
    public static Mesh mesh() {
        // Assumes an identity-scaled pose. Under a scaled pose, the fringe width on screen changes
        // by the same factor.
        return new Mesh(1.0);
    }

    /** Fertiges Panel mit optionalem Rand (Rand zählt nach innen). */
    public static void panel(final GuiGraphicsExtractor g, final float x, final float y,
                             final float w, final float h, final float r, final int fill,
                             final int border, final float borderW) {
        // A non-positive width or height draws nothing.
        if (w <= 0 || h <= 0) return;
        final Mesh m = mesh(g);
        // The border is drawn only if its alpha byte is nonzero and its width is positive. The
        // full shape is filled in the border color first. The fill is then drawn inset by borderW
        // with a radius reduced by borderW. Because the fill is emitted later in the same mesh, it
        // lies over the border's center, and only a ring of width borderW stays visible.
        if ((border >>> 24) != 0 && borderW > 0) {
            m.roundRect(x, y, w, h, r, border, border);
            m.roundRect(x + borderW, y + borderW, w - 2 * borderW, h - 2 * borderW,
                    Math.max(0f, r - borderW), fill, fill);
        } else {
            m.roundRect(x, y, w, h, r, fill, fill);
        }
        m.draw(g);
    }

    private record Element(Matrix3x2fc pose, Mesh mesh,
                           @Nullable ScreenRectangle bounds) implements GuiElementRenderState {
        @Override
        public void buildVertices(final VertexConsumer vc) {
            // Emits the vertices in stored order, four per quad, each mapped through the pose
            // copied in draw().
            for (int i = 0; i < this.mesh.n; i++) {
                vc.addVertexWith2DPose(this.pose, this.mesh.xy[i * 2], this.mesh.xy[i * 2 + 1]).setColor(this.mesh.col[i]);
            }
        }

        @Override
        public RenderPipeline pipeline() {
            // Uses the untextured GUI pipeline with per-vertex color.
            return RenderPipelines.GUI;
        }

        @Override
        public TextureSetup textureSetup() {
            return TextureSetup.noTexture();
        }

        @Override
        public @Nullable ScreenRectangle scissorArea() {
            // No scissor area is set here.
            return null;
        }
    }
}
