/*
 * Turns each rig part's matrix into the eight world-space corners of a unit cube and records the
 * bounding box of all of them. From that box it sizes one image and a pixel scale, then draws
 * three stacked views through ansicht. Each view fills each part's outline: huelle takes the
 * convex hull of the eight projected corners, and parts are painted far to near by mean depth.
 * farbe picks each fill colour from the block type, the map colour or a JSON "color" field, and
 * the finished image is written twice into the snapshots directory.
 */
package de.draneren.cryocore;

import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Display;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders a rig as a PNG with three orthographic views (side, top, front).
 * Returns the absolute path of the written image.
 */
final class Snapshot {

    private Snapshot() {}

    /** world-space corners of one unit cuboid of the rig, plus its fill colour */
    private record Teil(Vector3f[] ecken, Color farbe) {}

    /**
     * Each worldParts entry is read positionally: the matrix at index 0, the entity at 1 and its
     * JSON spec at 2.
     */
    static String render(Rig r) throws Exception {
        List<Teil> teile = new ArrayList<>();
        float minX = 1e9f, maxX = -1e9f, minY = 1e9f, maxY = -1e9f, minZ = 1e9f, maxZ = -1e9f;
        for (Object[] o : r.worldParts()) {
            Matrix4f m = (Matrix4f) o[0];
            // die 8 Ecken eines Einheits-Würfels in Weltkoordinaten
            Vector3f[] e = new Vector3f[8];
            for (int i = 0; i < 8; i++) {
                // The three low bits of i choose the corner, so i = 5 (binary 101) gives (1,0,1),
                // and 0..7 covers all eight corners.
                e[i] = m.transformPosition(new Vector3f(i & 1, (i >> 1) & 1, (i >> 2) & 1));
                minX = Math.min(minX, e[i].x); maxX = Math.max(maxX, e[i].x);
                minY = Math.min(minY, e[i].y); maxY = Math.max(maxY, e[i].y);
                minZ = Math.min(minZ, e[i].z); maxZ = Math.max(maxZ, e[i].z);
            }
            teile.add(new Teil(e, farbe(o[1], (JsonObject) o[2])));
        }
        // Without parts the bounds keep their ±1e9 start values, which would make the spans
        // negative and the image sizes meaningless.
        if (teile.isEmpty()) throw new IllegalStateException("Rig hat keine sichtbaren Teile");

        float spanZ = maxZ - minZ;
        float spanX = maxX - minX;
        float spanY = maxY - minY;
        // Pixels per block are chosen so the larger horizontal span fills about 900 pixels, capped
        // at 200. A span of 18 gives 50 px, a span of 3 is capped at 200, and the 0.1 floor keeps
        // a flat rig from dividing by zero.
        float px = Math.min(900.0f / Math.max(Math.max(spanZ, spanX), 0.1f), 200.0f);
        // Each panel gets 20 pixels of inner padding on both sides, which is the +40. The width
        // adds another 20-pixel outer margin per side, giving +80.
        int breite = (int) (Math.max(spanZ, spanX) * px) + 80;
        int hSeite = (int) (spanY * px) + 40;
        int hOben = (int) (spanX * px) + 40;
        int wFront = (int) (spanX * px) + 40;
        int hFront = (int) (spanY * px) + 40;
        // The extra 90 is the 20-pixel top margin, two 30-pixel gaps between views, and 10 pixels
        // at the bottom.
        int hoehe = hSeite + hOben + hFront + 90;

        BufferedImage img = new BufferedImage(breite, hoehe, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xB8CFE0));
        g.fillRect(0, 0, breite, hoehe);
        g.setFont(new Font("SansSerif", Font.BOLD, 14));
        int y0 = 20;
        // Z runs horizontally and Y vertically, so parts are depth-sorted along X. In the top view
        // below, X takes the vertical axis instead.
        ansicht(g, teile, "Seite (von links, vorn = rechts)", 20, y0, px, minZ, maxY, 2, 1, 0, false,
                breite - 40, hSeite);
        y0 += hSeite + 30;
        ansicht(g, teile, "Draufsicht (vorn = rechts, links = oben)", 20, y0, px, minZ, maxX, 2, 0, 1, false,
                breite - 40, hOben);
        y0 += hOben + 30;
        ansicht(g, teile, "Front (von vorn)", 20, y0, px, minX, maxY, 0, 1, 2, false, wFront, hFront);
        g.dispose();

        Path dir = CryoCore.ROOT.resolve("snapshots");
        Files.createDirectories(dir);
        // The name uses the first eight characters of the rig id. latest.png is overwritten on
        // every call, so it always holds the most recent render.
        Path f = dir.resolve(r.id.toString().substring(0, 8) + ".png");
        ImageIO.write(img, "png", f.toFile());
        ImageIO.write(img, "png", dir.resolve("latest.png").toFile());
        return f.toAbsolutePath().toString();
    }

    /** zeichnet eine Ansicht: u/v sind die Bildachsen, d die Tiefenachse (0 = X, 1 = Y, 2 = Z) */
    private static void ansicht(Graphics2D g, List<Teil> teile, String titel, int ox, int oy, float px,
                                float uMin, float vMax, int u, int v, int d, boolean spiegel, int w, int h) {
        g.setColor(Color.DARK_GRAY);
        g.drawString(titel, ox, oy - 4);
        g.setColor(new Color(0xD6E4EE));
        g.fillRect(ox, oy, w, h);
        // One grid line per block, with every fifth line drawn darker.
        for (int k = 0; k * px < w; k++) {
            g.setColor(k % 5 == 0 ? new Color(0x9FB5C6) : new Color(0xC5D5E2));
            g.drawLine(ox + (int) (k * px), oy, ox + (int) (k * px), oy + h);
        }
        for (int k = 0; k * px < h; k++) {
            g.setColor(k % 5 == 0 ? new Color(0x9FB5C6) : new Color(0xC5D5E2));
            g.drawLine(ox, oy + (int) (k * px), ox + w, oy + (int) (k * px));
        }
        // hinten zuerst zeichnen
        List<Teil> sortiert = new ArrayList<>(teile);
        // Ascending mean depth means nearer parts are painted last and cover farther ones.
        sortiert.sort(Comparator.comparingDouble(t -> mitte(t, d)));
        g.setStroke(new BasicStroke(0.6f));
        for (Teil t : sortiert) {
            List<int[]> pts = new ArrayList<>();
            for (Vector3f e : t.ecken) {
                float uu = get(e, u);
                float vv = get(e, v);
                // The vertical axis is flipped against vMax so that larger world values appear
                // higher in the image.
                pts.add(new int[]{ox + 20 + Math.round((uu - uMin) * px), oy + 20 + Math.round((vMax - vv) * px)});
            }
            Polygon poly = huelle(pts);
            g.setColor(t.farbe);
            g.fillPolygon(poly);
            g.setColor(t.farbe.darker());
            g.drawPolygon(poly);
        }
    }

    private static float get(Vector3f v, int achse) {
        return achse == 0 ? v.x : achse == 1 ? v.y : v.z;
    }

    private static double mitte(Teil t, int achse) {
        double s = 0.0;
        for (Vector3f e : t.ecken) s += get(e, achse);
        return s / 8.0;
    }

    /** konvexe Hülle der projizierten Ecken (Monotone Chain) */
    private static Polygon huelle(List<int[]> p) {
        // Points are sorted by x, then y. The first loop builds the lower hull and the second
        // builds the upper hull.
        p.sort((a, b) -> a[0] != b[0] ? a[0] - b[0] : a[1] - b[1]);
        int n = p.size();
        int[][] h = new int[2 * n][];
        int k = 0;
        for (int[] q : p) {
            while (k >= 2 && kreuz(h[k - 2], h[k - 1], q) <= 0L) k--;
            h[k++] = q;
        }
        // t marks where the upper hull starts, so its pops never remove points of the finished
        // lower hull.
        int t = k + 1;
        for (int i = n - 2; i >= 0; i--) {
            int[] q = p.get(i);
            while (k >= t && kreuz(h[k - 2], h[k - 1], q) <= 0L) k--;
            h[k++] = q;
        }
        Polygon poly = new Polygon();
        // The last hull point repeats the first, so k-1 points are added. Math.max keeps at least
        // one point when every corner projects to the same pixel.
        for (int i = 0; i < Math.max(1, k - 1); i++) poly.addPoint(h[i][0], h[i][1]);
        return poly;
    }

    private static long kreuz(int[] o, int[] a, int[] b) {
        // This is the cross product of OA and OB, computed in long to avoid int overflow. A result
        // ≤ 0 drops a point that is collinear or on the wrong turn.
        return (long) (a[0] - o[0]) * (b[1] - o[1]) - (long) (a[1] - o[1]) * (b[0] - o[0]);
    }

    private static Color farbe(Object entity, JsonObject spec) {
        try {
            // Glass gets a fixed light blue, and a map colour of 0 becomes mid grey. Any
            // exception, including a bad colour string, falls back to 0x888888.
            if (entity instanceof Display.BlockDisplay b) {
                BlockState st = b.getBlockState();
                String id = BuiltInRegistries.BLOCK.getKey(st.getBlock()).getPath();
                if (id.contains("glass")) return new Color(150, 200, 230, 255);
                int c = st.getMapColor(b.level(), BlockPos.ZERO).col;
                return c == 0 ? new Color(120, 120, 120) : new Color(c);
            }
            if (spec.has("color")) return Color.decode(spec.get("color").getAsString());
        } catch (Exception ignored) {}
        return new Color(0x888888);
    }
}
