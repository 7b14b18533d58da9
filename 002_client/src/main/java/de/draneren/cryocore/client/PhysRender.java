/*
 * Client-side rendering of physics parts drawn as boxes, spheres or cylinders with a block
 * texture. Callers create parts with part(), then feed pose snapshots through set() (gliding) or
 * direkt() (instant). tick() advances the shared tick counter `now` that glide starts and light
 * refresh are measured against, and purges discarded parts. Each frame submit() registers a cutout
 * pass and, when needed, a translucent pass. Both passes call zeichne, which culls by distance and
 * view cone, interpolates between the `from` and `to` poses and hands off to cube, kugel or
 * zylinder; those share the static scratch objects Q, TMP, N and CORNER.
 */
package de.draneren.cryocore.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-seitige Physik-Teile: Kisten, Kugeln und Zylinder mit Block-Textur, deren Pose zwischen
 * Schnappschüssen weich über einige Ticks eingeblendet wird.
 */
public final class PhysRender {
    private PhysRender() {}

    /**
     * One drawable part: a fixed anchor (ax, ay, az) plus two pose snapshots whose translation is
     * relative to that anchor.
     */
    public static final class Part {
        String block;
        final double ax;
        final double ay;
        final double az;
        /** Pose-Schnappschüsse: Verschiebung (0-2), Quaternion (3-6), Maße (7-9). */
        final float[] from = new float[10];
        /**
         * Target pose; drawing blends from `from` to `to` over `dur` ticks counted from `start`.
         */
        final float[] to = new float[10];
        /**
         * Value of `now` when the current glide began.
         */
        long start;
        int dur = 1;
        /**
         * False until the first snapshot arrives; zeichne skips parts without one.
         */
        boolean has;
        /** Verworfen: wird nicht mehr gezeichnet und beim nächsten Aussieben entfernt. */
        boolean dead;
        /** Zwischengespeichertes Licht, höchstens alle 10 Ticks neu gelesen. */
        int light = 0xF000F0;
        long lightTick = Long.MIN_VALUE;
        /** Zwischengespeicherte Atlas-Textur. */
        TextureAtlasSprite sprite;

        /** Als Zylinder zeichnen. */
        public boolean zylinder;
        /** Als Kugel zeichnen. */
        public boolean kugel;
        /** Position ist der Mittelpunkt statt der Ecke. */
        public boolean zentriert;
        /** Durchscheinend (Glas): zweiter Zeichenlauf mit Alphablend. */
        boolean glas;

        /**
         * glas is derived from the block name right away, so the part lands in the correct render
         * pass from its first draw.
         */
        Part(String block, double ax, double ay, double az) {
            this.block = block;
            this.ax = ax;
            this.ay = ay;
            this.az = az;
            this.glas = durchscheinend(block);
        }

        /**
         * Clearing the cached sprite forces the next draw to resolve the new texture; recomputing
         * glas can move the part to the other pass.
         */
        public void setBlock(String b) {
            this.block = b;
            this.sprite = null;
            this.glas = durchscheinend(b);
        }

        boolean isDead() {
            return dead;
        }

        /** Markiert das Teil als tot; ausgesiebt wird es später in {@link PhysRender#tick()}. */
        public void discard() {
            // The guard makes DEAD count each part only once; a second discard would otherwise
            // make count() too low.
            if (dead) return;
            dead = true;
            DEAD++;
        }
    }

    /** Glas und Eis gelten als durchscheinend. */
    static boolean durchscheinend(String b) {
        // Example: "minecraft:blue_ice" ends with "_ice" and "minecraft:ice" ends with ":ice", so
        // both are true; a bare "ice" matches neither suffix and is false; "tinted_glass" is true
        // through contains.
        return b != null && (b.contains("glass") || b.endsWith("_ice") || b.endsWith(":ice"));
    }

    /**
     * Dead parts stay in the list until purged, so they are subtracted here; this stays correct
     * because the purge resets DEAD together with the removal.
     */
    static int count() {
        return PARTS.size() - DEAD;
    }

    /**
     * Every created part in creation order; discarded ones remain here until tick() sieves them
     * out.
     */
    private static final List<Part> PARTS = new ArrayList<>();
    /** Zahl der tot markierten Teile; sie werden beim Zeichnen übersprungen und in tick() ausgesiebt. */
    private static int DEAD;
    /**
     * Client tick counter, advanced only in tick(); glide start, alpha and light refresh are all
     * measured in it.
     */
    private static long now;

    /**
     * The new part is not drawn until set or direkt gives it a pose, because `has` starts false.
     */
    public static Part part(double x, double y, double z, String block) {
        var p = new Part(block, x, y, z);
        PARTS.add(p);
        return p;
    }

    static void tick() {
        now++;
        /* Aussieben erst bei vielen Toten oder alle 40 Ticks einmal, sonst gräbt man dauernd die
         * Liste um. */
        if (DEAD > 64 || (DEAD > 0 && now % 40 == 0)) {
            // Example: with 65 dead parts this runs on the next tick; with 10 it waits until `now`
            // is a multiple of 40. Everything dead is removed, so DEAD can go back to 0.
            PARTS.removeIf(p -> p.dead);
            DEAD = 0;
        }
    }

    /**
     * Drops live parts as well; Part objects callers still hold are no longer drawn.
     */
    static void clear() {
        PARTS.clear();
        DEAD = 0;
    }

    /** Sofort ohne Gleiten; die Position gilt als Mittelpunkt. */
    static void direkt(Part e, Vector3f tr, Quaternionf q, Vector3f s) {
        // Same ten-slot layout as from/to: translation, quaternion, size.
        var n = new float[]{tr.x, tr.y, tr.z, q.x, q.y, q.z, q.w, s.x, s.y, s.z};
        System.arraycopy(n, 0, e.from, 0, 10);
        System.arraycopy(n, 0, e.to, 0, 10);
        e.zentriert = true;
        e.has = true;
        // With from equal to to the glide factor no longer matters; resetting start and dur lets a
        // later set() glide away from exactly this pose.
        e.start = now;
        e.dur = 1;
    }

    /** Neuer Schnappschuss: gleitet über dur Ticks von der aktuellen Zwischenpose aus. */
    static void set(Part e, Vector3f tr, Quaternionf q, Vector3f s, int dur) {
        var n = new float[]{tr.x, tr.y, tr.z, q.x, q.y, q.z, q.w, s.x, s.y, s.z};
        // First snapshot: there is no earlier pose to glide from, so the part jumps straight to
        // it.
        if (!e.has) {
            System.arraycopy(n, 0, e.from, 0, 10);
            System.arraycopy(n, 0, e.to, 0, 10);
            e.has = true;
            e.start = now;
            e.dur = 1;
            return;
        }
        /* Unveränderter Schnappschuss: ignorieren und das laufende Gleiten ausklingen lassen,
         * statt es jedes Mal neu zu starten. */
        boolean gleich = true;
        for (int i = 0; i < 10 && gleich; i++) {
            // Tolerances: 0.0015 for translation (0-2) and size (7-9), 0.0008 for quaternion
            // components (3-6).
            float eps = i < 3 ? 0.0015f : i < 7 ? 0.0008f : 0.0015f;
            gleich = Math.abs(n[i] - e.to[i]) < eps;
        }
        // Returning keeps start and dur, so the current glide runs to its end instead of
        // restarting.
        if (gleich) return;
        // The blend factor is taken at the whole tick `now`, not a partial frame tick, so the new
        // start pose is where the part stood at this tick.
        float t = alpha(e, now);
        // Example: from x=0, to x=1, dur=4, two ticks in gives t=0.5, so the new from x is 0.5 and
        // the glide heads for the new target from there.
        for (int i = 0; i < 10; i++) e.from[i] = e.from[i] + (e.to[i] - e.from[i]) * t;
        // A component-wise blend of two unit quaternions is shorter than unit length, so it is
        // scaled back before being used as a start pose.
        normalizeQ(e.from);
        System.arraycopy(n, 0, e.to, 0, 10);
        e.start = now;
        // At least one tick, so a zero or negative duration still produces a valid glide.
        e.dur = Math.max(1, dur);
    }

    private static void normalizeQ(float[] s) {
        float l = (float) Math.sqrt(s[3] * s[3] + s[4] * s[4] + s[5] * s[5] + s[6] * s[6]);
        // A near-zero length is left alone so the division cannot blow up.
        if (l > 1e-6f) {
            s[3] /= l; s[4] /= l; s[5] /= l; s[6] /= l;
        }
    }

    private static float alpha(Part p, double t) {
        // Elapsed fraction of the glide, clamped to 0..1; t may include the partial tick. Example:
        // start=100, dur=5, t=102.5 gives 0.5; t=99 gives 0 and t=110 gives 1.
        return (float) Math.max(0, Math.min(1, (t - p.start) / (double) Math.max(1, p.dur)));
    }

    /**
     * Keyed by the full block string and holding fallback results too, so each name is resolved
     * only once; setBlock only clears the part's own cache, not this map.
     */
    private static final Map<String, TextureAtlasSprite> SPRITES = new HashMap<>();

    /** Atlas-Textur zum Block-Namen: Sonderfälle benannt, sonst block/<name>, dann Ersatzwege. */
    private static TextureAtlasSprite sprite(String block) {
        var s = SPRITES.get(block);
        if (s != null) return s;
        // The namespace is stripped and the lookup below always uses the default namespace; for
        // example "minecraft:barrel" becomes "barrel" and maps to "barrel_side".
        var n = block.contains(":") ? block.substring(block.indexOf(':') + 1) : block;
        String tex = switch (n) {
            case "oak_log" -> "oak_log";
            case "barrel" -> "barrel_side";
            case "chest" -> "oak_planks";
            case "lantern" -> "glowstone";
            case "slime_block" -> "slime_block";
            case "honey_block" -> "honey_block_side";
            default -> n;
        };
        TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        // A name missing from the atlas yields the sprite whose path is "missingno", which the
        // checks below test for.
        s = atlas.getSprite(Identifier.withDefaultNamespace("block/" + tex));
        // Blöcke ohne gleichnamiges Atlas-Bild: die Partikel-Textur ihres Modells nehmen
        if (s.contents().name().getPath().equals("missingno")) {
            try {
                // Names without a namespace get "minecraft:" before the registry lookup.
                Block bl = BuiltInRegistries.BLOCK
                        .getValue(Identifier.parse(block.contains(":") ? block : "minecraft:" + block));
                var ps = Minecraft.getInstance().getModelManager().getBlockStateModelSet()
                        .getParticleMaterial(bl.defaultBlockState()).sprite();
                if (ps != null && !ps.contents().name().getPath().equals("missingno")) {
                    SPRITES.put(block, ps);
                    return ps;
                }
            } catch (RuntimeException ignored) {
                // unbekannter Block → Ersatznamen versuchen
            }
        }
        // Reached when the particle route failed or threw. Example for "oak_stairs": tries
        // oak_stairs_side, oak_stairs_top, oak_stairs_front, then "oak", then "oak_planks", then
        // stone.
        if (s.contents().name().getPath().equals("missingno")) {
            for (String alt : new String[]{tex + "_side", tex + "_top", tex + "_front",
                    tex.replace("_slab", "").replace("_stairs", ""),
                    tex.replace("_slab", "_planks").replace("_stairs", "_planks"), "stone"}) {
                var t = atlas.getSprite(Identifier.withDefaultNamespace("block/" + alt));
                if (!t.contents().name().getPath().equals("missingno")) {
                    s = t;
                    break;
                }
            }
        }
        // Even a final "missingno" result is cached, so a failed name is not searched again.
        SPRITES.put(block, s);
        return s;
    }

    /** Licht an der Teilposition, höchstens alle 10 Ticks neu. */
    private static int licht(ClientLevel lv, Part p) {
        // lightTick starts at Long.MIN_VALUE, so the first call always reads light; that start value
        // is tested directly, since its difference with now would overflow into a negative.
        if (p.lightTick == Long.MIN_VALUE || now - p.lightTick >= 10) {
            p.lightTick = now;
            // Sampled at the target translation plus anchor, 0.3 blocks higher, whether or not the
            // part is zentriert.
            var bp = BlockPos.containing(p.ax + p.to[0], p.ay + p.to[1] + 0.3, p.az + p.to[2]);
            // Packs block and sky light into the combined light value that setLight expects.
            p.light = LightCoordsUtil.pack(lv.getBrightness(LightLayer.BLOCK, bp), lv.getBrightness(LightLayer.SKY, bp));
        }
        return p.light;
    }

    /** Flächen eines Würfels (Eckpaare nach Bit-Schema x=1, y=2, z=4). */
    private static final int[][] FACES = {
            {0, 1, 3, 2}, {4, 6, 7, 5}, // −z, +z
            {0, 2, 6, 4}, {1, 5, 7, 3}, // −x, +x
            {0, 4, 5, 1}, {2, 3, 7, 6}, // −y, +y
    };
    /**
     * Same order as FACES: −z, +z, −x, +x, −y, +y.
     */
    private static final float[][] NORMALS = {
            {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0},
    };
    private static final float[] CAM = new float[3];
    /**
     * Scratch objects shared by all draw methods and overwritten for each part; kachel relies on N
     * and CORNER as cube left them.
     */
    private static final Quaternionf Q = new Quaternionf();
    private static final Vector3f TMP = new Vector3f();
    private static final Vector3f N = new Vector3f();
    private static final float[][] CORNER = new float[8][3];
    /**
     * The sphere uses KL longitude segments times KB latitude bands, 16 × 9 = 144 quads.
     */
    private static final int KL = 16;
    private static final int KB = 9;
    /**
     * Number of side strips, and fan segments per end cap, for a cylinder.
     */
    private static final int ZS = 12;

    /** Reicht die Teile als eigene Geometrie ein: Cutout, danach bei Bedarf Glas. */
    public static void submit(SubmitCustomGeometryEvent e) {
        // Called before both early returns, so it runs every frame even with no parts or no level.
        Kugel.frameAlle();
        if (PARTS.isEmpty()) return;
        var mc = Minecraft.getInstance();
        var lv = mc.level;
        if (lv == null) return;
        var cam = mc.gameRenderer.mainCamera().position();
        // Tick counter plus the partial tick, so poses move smoothly between ticks.
        double t = now + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // The 8-block margin on top of the configured distance keeps parts near the limit from
        // popping.
        double far = Cfg.physFern() + 8;
        // No-cull cutout, so faces are drawn from both sides.
        var rt = RenderTypes.armorCutoutNoCull(TextureAtlas.LOCATION_BLOCKS);
        var ps = e.getPoseStack();
        var parts = PARTS;
        var camObj = mc.gameRenderer.mainCamera();
        var fw = camObj.forwardVector();
        var lf = camObj.leftVector();
        var up = camObj.upVector();
        // Sichtkegel: Blick-, Links- und Oben-Achse, dazu die halben Öffnungen vertikal und horizontal
        double tanV = Math.tan(Math.toRadians(Math.min(170, mc.options.fov().get() + 35)) / 2.0);
        // Aspect is at least 1; for 1920×1080 it is about 1.78, so the horizontal half-width is
        // about 2.32 per unit of depth.
        double aspect = Math.max(1.0, (double) mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight()));
        // Layout: 0-2 forward axis, 3-5 left axis, 6-8 up axis, 9 vertical tangent, 10 horizontal
        // tangent.
        double[] kegel = {fw.x(), fw.y(), fw.z(), lf.x(), lf.y(), lf.z(), up.x(), up.y(), up.z(),
                tanV, tanV * aspect};
        e.getSubmitNodeCollector().submitCustomGeometry(ps, rt,
                (pose, buf) -> zeichne(buf, pose, parts, cam, t, far, lv, false, kegel));
        /* Durchscheinendes (Glas): gleiche Textur, aber in einem zweiten Lauf mit Alphablend. */
        boolean glas = false;
        // Stops at the first live glass part; the second pass is only submitted when one exists.
        for (int i = 0, n = parts.size(); i < n && !glas; i++) glas = parts.get(i).glas && !parts.get(i).dead;
        if (glas) {
            e.getSubmitNodeCollector().submitCustomGeometry(ps,
                    RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS),
                    (pose, buf) -> zeichne(buf, pose, parts, cam, t, far, lv, true, kegel));
        }
    }

    /** Zeichnet die passenden Teile in den mitgereichten Puffer (Cutout oder durchscheinend). */
    private static void zeichne(VertexConsumer buf, PoseStack.Pose pose, List<Part> parts, Vec3 cam,
                                double t, double far, ClientLevel lv, boolean glas, double[] k) {
        for (int i = 0, n = parts.size(); i < n; i++) {
            var p = parts.get(i);
            // Each pass takes only parts whose glas flag matches, so every part is drawn in
            // exactly one of the two passes.
            if (p.dead || !p.has || p.glas != glas) continue;
            // Culling uses the target translation, not the interpolated one.
            double dx = p.ax + p.to[0] - cam.x;
            double dy = p.ay + p.to[1] - cam.y;
            double dz = p.az + p.to[2] - cam.z;
            // Comparing squared distances avoids a square root.
            if (dx * dx + dy * dy + dz * dz > far * far) continue;
            /* Sichtkegel-Test: was hinter oder seitlich außerhalb des Kegels liegt, nicht zeichnen. */
            double r = Math.max(p.to[7], Math.max(p.to[8], p.to[9])) * 1.5 + 1.0;
            double zf = dx * k[0] + dy * k[1] + dz * k[2]; // wie weit voraus
            if (zf < -r) continue;
            // Left offset against the horizontal half-width at depth zf; the next line checks the
            // up offset against the vertical one.
            if (Math.abs(dx * k[3] + dy * k[4] + dz * k[5]) > zf * k[10] + r) continue;
            if (Math.abs(dx * k[6] + dy * k[7] + dz * k[8]) > zf * k[9] + r) continue;
            // Light is read only for parts that survive culling. If kugel and zylinder are both
            // set, the sphere wins.
            if (p.kugel) { kugel(buf, pose, p, alpha(p, t), cam, licht(lv, p)); continue; }
            if (p.zylinder) { zylinder(buf, pose, p, alpha(p, t), cam, licht(lv, p)); continue; }
            cube(buf, pose, p, alpha(p, t), cam, licht(lv, p));
        }
    }

    /** Zylinder entlang x: Mantel aus ZS Streifen plus Deckelfächer an beiden Enden. */
    private static void zylinder(VertexConsumer buf, PoseStack.Pose pose, Part p, float a, Vec3 cam, int light) {
        var f = p.from;
        var g = p.to;
        float tx = f[0] + (g[0] - f[0]) * a, ty = f[1] + (g[1] - f[1]) * a, tz = f[2] + (g[2] - f[2]) * a;
        float sx = f[7] + (g[7] - f[7]) * a, sy = f[8] + (g[8] - f[8]) * a, sz = f[9] + (g[9] - f[9]) * a;
        // Rotation is a slerp between the two snapshot quaternions, renormalized.
        Q.set(f[3], f[4], f[5], f[6]).slerp(new Quaternionf(g[3], g[4], g[5], g[6]), a).normalize();
        // Vertices are built relative to the camera, so float precision holds far from the world
        // origin.
        double ox = p.ax + tx - cam.x, oy = p.ay + ty - cam.y, oz = p.az + tz - cam.z;
        if (p.zentriert) {
            // Position ist der Mittelpunkt: auf die Ecke zurückrechnen
            TMP.set(sx / 2f, sy / 2f, sz / 2f); Q.transform(TMP);
            ox -= TMP.x; oy -= TMP.y; oz -= TMP.z;
        }
        var sp = p.sprite != null ? p.sprite : (p.sprite = sprite(p.block));
        float u0 = sp.getU0(), u1 = sp.getU1(), v0 = sp.getV0(), v1 = sp.getV1();
        // The axis runs along local x through the middle of y and z; with sy ≠ sz the
        // cross-section is an ellipse.
        float cy = sy / 2f, cz = sz / 2f; // Achse bei Modell-(Mitte y, Mitte z)
        for (int i = 0; i < ZS; i++) {
            double w0 = 2 * Math.PI * i / ZS, w1 = 2 * Math.PI * (i + 1) / ZS;
            double wm = (w0 + w1) / 2;
            // Example: i=0 has angle 0, giving y0 = sy and z0 = cz, the top middle of the
            // cross-section.
            float y0 = cy + cy * (float) Math.cos(w0), z0 = cz + cz * (float) Math.sin(w0);
            float y1 = cy + cy * (float) Math.cos(w1), z1 = cz + cz * (float) Math.sin(w1);
            // Mantelstreifen mit voller Textur
            float[][] q = {{0, y0, z0}, {sx, y0, z0}, {sx, y1, z1}, {0, y1, z1}};
            float[][] uv = {{u0, v1}, {u1, v1}, {u1, v0}, {u0, v0}};
            // One flat normal per strip, taken at its middle angle.
            N.set(0, (float) Math.cos(wm), (float) Math.sin(wm)); Q.transform(N);
            for (int k = 0; k < 4; k++) {
                TMP.set(q[k][0], q[k][1], q[k][2]); Q.transform(TMP);
                buf.addVertex(pose, (float) (ox + TMP.x), (float) (oy + TMP.y), (float) (oz + TMP.z))
                        .setColor(-1).setUv(uv[k][0], uv[k][1])
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, N.x, N.y, N.z);
            }
            // Deckel: Fächer zur Achsenmitte, runder Ausschnitt aus der Textur
            for (int side = 0; side < 2; side++) {
                float x = side == 0 ? 0 : sx;
                // The third point is repeated, so a triangle fills the four vertex slots of a
                // quad.
                float[][] cap = {{x, cy, cz}, {x, y0, z0}, {x, y1, z1}, {x, y1, z1}};
                N.set(side == 0 ? -1 : 1, 0, 0); Q.transform(N);
                for (int k = 0; k < 4; k++) {
                    TMP.set(cap[k][0], cap[k][1], cap[k][2]); Q.transform(TMP);
                    // Cap UVs trace a circle of radius 0.5 around the sprite's center; vertex 0
                    // sits at the center.
                    float cu = k == 0 ? 0.5f : 0.5f + 0.5f * (k == 1 ? (float) Math.cos(w0) : (float) Math.cos(w1));
                    float cv = k == 0 ? 0.5f : 0.5f + 0.5f * (k == 1 ? (float) Math.sin(w0) : (float) Math.sin(w1));
                    buf.addVertex(pose, (float) (ox + TMP.x), (float) (oy + TMP.y), (float) (oz + TMP.z))
                            .setColor(-1).setUv(u0 + (u1 - u0) * cu, v0 + (v1 - v0) * cv)
                            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, N.x, N.y, N.z);
                }
            }
        }
    }

    /** Kugel bzw. Ellipsoid um die Position, Halbachsen aus den Maßen, KL × KB Felder. */
    private static void kugel(VertexConsumer buf, PoseStack.Pose pose, Part p, float a, Vec3 cam, int light) {
        var f = p.from;
        var g = p.to;
        float tx = f[0] + (g[0] - f[0]) * a, ty = f[1] + (g[1] - f[1]) * a, tz = f[2] + (g[2] - f[2]) * a;
        float sx = f[7] + (g[7] - f[7]) * a, sy = f[8] + (g[8] - f[8]) * a, sz = f[9] + (g[9] - f[9]) * a;
        Q.set(f[3], f[4], f[5], f[6]).slerp(new Quaternionf(g[3], g[4], g[5], g[6]), a).normalize();
        double ox = p.ax + tx - cam.x, oy = p.ay + ty - cam.y, oz = p.az + tz - cam.z;
        var sp = p.sprite != null ? p.sprite : (p.sprite = sprite(p.block));
        float u0 = sp.getU0(), u1 = sp.getU1(), v0 = sp.getV0(), v1 = sp.getV1();
        // Built around the position as its center; unlike box and cylinder, there is no zentriert
        // correction here.
        float rx = sx / 2f, ry = sy / 2f, rz = sz / 2f;
        // Jedes Feld bekommt die ganze Textur
        float[][] uv = {{u0, v1}, {u1, v1}, {u1, v0}, {u0, v0}};
        for (int i = 0; i < KL; i++) {
            double l0 = 2 * Math.PI * i / KL, l1 = 2 * Math.PI * (i + 1) / KL;
            for (int j = 0; j < KB; j++) {
                // Latitude runs from −π/2 to π/2 in KB bands.
                double b0 = Math.PI * j / KB - Math.PI / 2, b1 = Math.PI * (j + 1) / KB - Math.PI / 2;
                double[][] pt = {{l0, b0}, {l1, b0}, {l1, b1}, {l0, b1}};
                for (int k = 0; k < 4; k++) {
                    double lo = pt[k][0], br = pt[k][1];
                    // Point on the unit sphere; it is used unscaled as the normal and scaled by
                    // the radii for the position.
                    float nx = (float) (Math.cos(br) * Math.cos(lo)), ny = (float) Math.sin(br), nz = (float) (Math.cos(br) * Math.sin(lo));
                    TMP.set(nx * rx, ny * ry, nz * rz); Q.transform(TMP);
                    N.set(nx, ny, nz); Q.transform(N);
                    buf.addVertex(pose, (float) (ox + TMP.x), (float) (oy + TMP.y), (float) (oz + TMP.z))
                            .setColor(-1).setUv(uv[k][0], uv[k][1])
                            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, N.x, N.y, N.z);
                }
            }
        }
    }

    /** Quader mit interpolierter Pose, Position an der Ecke oder (zentriert) in der Mitte. */
    private static void cube(VertexConsumer buf, PoseStack.Pose pose, Part p, float a, Vec3 cam, int light) {
        var f = p.from;
        var g = p.to;
        float tx = f[0] + (g[0] - f[0]) * a;
        float ty = f[1] + (g[1] - f[1]) * a;
        float tz = f[2] + (g[2] - f[2]) * a;
        float sx = f[7] + (g[7] - f[7]) * a;
        float sy = f[8] + (g[8] - f[8]) * a;
        float sz = f[9] + (g[9] - f[9]) * a;
        Q.set(f[3], f[4], f[5], f[6]).slerp(new Quaternionf(g[3], g[4], g[5], g[6]), a).normalize();

        double ox = p.ax + tx - cam.x;
        double oy = p.ay + ty - cam.y;
        double oz = p.az + tz - cam.z;
        if (p.zentriert) {
            TMP.set(sx / 2f, sy / 2f, sz / 2f);
            Q.transform(TMP);
            ox -= TMP.x; oy -= TMP.y; oz -= TMP.z;
        }
        // Acht Ecken nach Bit-Schema, gedreht und relativ zur Kamera
        for (int c = 0; c < 8; c++) {
            // Bits of c select the corner. For example, c=5 (binary 101) gives (sx, 0, sz).
            TMP.set((c & 1) * sx, ((c >> 1) & 1) * sy, ((c >> 2) & 1) * sz);
            Q.transform(TMP);
            CORNER[c][0] = (float) (ox + TMP.x);
            CORNER[c][1] = (float) (oy + TMP.y);
            CORNER[c][2] = (float) (oz + TMP.z);
        }

        var sp = p.sprite != null ? p.sprite : (p.sprite = sprite(p.block));
        float u0 = sp.getU0(), u1 = sp.getU1(), v0 = sp.getV0(), v1 = sp.getV1();
        float[][] uv = {{u0, v1}, {u1, v1}, {u1, v0}, {u0, v0}};

        for (int fi = 0; fi < 6; fi++) {
            N.set(NORMALS[fi][0], NORMALS[fi][1], NORMALS[fi][2]);
            Q.transform(N);
            // Glass is tiled rather than stretched, so large panes keep block-sized texture
            // repeats.
            if (p.glas) {
                // Glas: in Kacheln statt einer gestreckten Textur über die ganze Fläche
                kachel(buf, pose, fi, uv, light);
                continue;
            }
            for (int k = 0; k < 4; k++) {
                // The uv table order matches each FACES corner order.
                var c = CORNER[FACES[fi][k]];
                buf.addVertex(pose, c[0], c[1], c[2]).setColor(-1)
                        .setUv(uv[k][0], uv[k][1]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(pose, N.x, N.y, N.z);
            }
        }
    }

    /** Eine Fläche in etwa blockgroße Kacheln geteilt (höchstens 32 je Richtung), jede mit voller Textur. */
    private static void kachel(VertexConsumer buf, PoseStack.Pose pose, int fi, float[][] uv, int light) {
        // a→b spans the tile u direction and b→c the v direction of the face.
        float[] a = CORNER[FACES[fi][0]], b = CORNER[FACES[fi][1]], c = CORNER[FACES[fi][2]];
        float lu = (float) Math.sqrt((b[0] - a[0]) * (b[0] - a[0]) + (b[1] - a[1]) * (b[1] - a[1]) + (b[2] - a[2]) * (b[2] - a[2]));
        float lv = (float) Math.sqrt((c[0] - b[0]) * (c[0] - b[0]) + (c[1] - b[1]) * (c[1] - b[1]) + (c[2] - b[2]) * (c[2] - b[2]));
        // Example: an edge 3.4 long gives 3 tiles, 0.3 gives 1, and 100 is capped at 32.
        int nu = Math.max(1, Math.min(32, Math.round(lu)));
        int nv = Math.max(1, Math.min(32, Math.round(lv)));
        float[] du = {(b[0] - a[0]) / nu, (b[1] - a[1]) / nu, (b[2] - a[2]) / nu};
        float[] dv = {(c[0] - b[0]) / nv, (c[1] - b[1]) / nv, (c[2] - b[2]) / nv};
        for (int i = 0; i < nu; i++) for (int j = 0; j < nv; j++) {
            // Vier Ecken des Teilfelds
            for (int k = 0; k < 4; k++) {
                // Corner order (i,j), (i+1,j), (i+1,j+1), (i,j+1) matches the uv table, so each
                // tile gets the full texture.
                int ci = (k == 0 || k == 3) ? i : i + 1;
                int cj = k < 2 ? j : j + 1;
                // N still holds the rotated face normal that cube set just before the call.
                buf.addVertex(pose, a[0] + du[0] * ci + dv[0] * cj, a[1] + du[1] * ci + dv[1] * cj,
                              a[2] + du[2] * ci + dv[2] * cj).setColor(-1)
                        .setUv(uv[k][0], uv[k][1]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(pose, N.x, N.y, N.z);
            }
        }
    }
}
