/*
 * Draws three local building aids as overlay groups: a floor grid (~grid), a mirror plane (~achse)
 * with a mirrored ghost block (~spiegel), and an A/B measuring box (~mess). The command methods
 * only change static state, delete groups, or clear cache markers. tick() must run regularly to
 * build the JSON sets and hand them to Overlay.applyLocal. Integer.MIN_VALUE in a center field or
 * an empty lastMirror/lastMeasure marks a group to redraw. tick() also sets these markers when
 * Overlay.has reports a group gone, so cleared groups come back.
 */
package de.draneren.cryocore.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Bauhilfen: Raster auf dem Boden, Spiegelachse, Messen per A/B.
 * Leben ausschliesslich im lokalen Overlay (Gruppen mit ~-Praefix,
 * ttl 0, der Tick haelt sie) - nichts landet in der Welt.
 */
public final class BuildAids {
    private BuildAids() {}

    // ---- Raster ----
    private static boolean gridOn = false;
    private static int gridR = -1; // -1 = aus der INI (Cfg)
    private static int gridCx, gridCz;
    private static double gridY = Double.NaN;
    /**
     * gridCand and gridCandTicks debounce a new floor height before gridY adopts it; NaN in gridY
     * means no plane has been taken yet.
     */
    private static double gridCand = Double.NaN; private static int gridCandTicks = 0;

    /**
     * grid() only ever stores 2..48 in gridR, so after the first explicit radius the configured
     * Cfg value stops being used.
     */
    private static int radius() { return gridR > 0 ? gridR : Cfg.rasterRadius(); }

    /** grid:an|aus [r]. */
    public static String grid(Boolean on, Integer r) {
        // Clamps the radius, e.g. r=100 becomes 48 and r=0 becomes 2.
        if (r != null) gridR = Math.max(2, Math.min(48, r));
        // A null argument toggles the current state.
        gridOn = on == null ? !gridOn : on;
        if (!gridOn) Overlay.applyLocal("{\"op\":\"del\",\"g\":\"~grid\"}");
        gridY = Double.NaN; // Ebene neu aufnehmen
        // MIN_VALUE makes needCenter true in tickGrid, so the next tick rebuilds the grid.
        gridCx = Integer.MIN_VALUE; // Zentrum neu rendern
        gridCand = Double.NaN;
        return gridOn ? "Raster an (Radius " + radius() + ")" : "Raster aus";
    }

    // ---- Spiegelachse ----
    private static char axis = 0; // 0 = aus
    private static double axisVal;
    private static String lastMirror = "";
    private static int axisCx, axisCz, axisCy;

    /** Setzt die Spiegelebene ax = val. */
    public static String achse(char ax, double val) {
        // Draws nothing itself; the MIN_VALUE cells and the empty lastMirror make the next tick
        // redraw both the plane and the ghost.
        axis = ax; axisVal = val;
        axisCx = Integer.MIN_VALUE; axisCy = Integer.MIN_VALUE; axisCz = Integer.MIN_VALUE;
        lastMirror = "";
        return "Spiegelachse " + ax + " = " + val;
    }
    public static String achseAus() {
        axis = 0;
        Overlay.applyLocal("{\"op\":\"del\",\"g\":\"~achse\"}");
        Overlay.applyLocal("{\"op\":\"del\",\"g\":\"~spiegel\"}");
        return "Spiegelachse aus";
    }

    // ---- Messen (A/B auf den angesehenen Block) ----
    private static BlockPos pa, pb;
    private static String lastMeasure = "";

    /** Angesehener Block als A oder B. */
    public static String punkt(boolean erster) {
        BlockPos t = angesehen();
        if (t == null) return "Kein Block angesehen";
        if (erster) pa = t; else pb = t;
        // Clearing lastMeasure forces tickMeasure to rebuild the box even if the key would match.
        lastMeasure = "";
        return (erster ? "A" : "B") + " = " + t.getX() + " " + t.getY() + " " + t.getZ();
    }
    public static String messenAus() {
        pa = pb = null;
        Overlay.applyLocal("{\"op\":\"del\",\"g\":\"~mess\"}");
        return "Messung aus";
    }

    /** Alle Bauhilfen weg, Punkte inklusive. */
    public static String alles() {
        // Only state is reset here; gridR and axisVal keep their values for the next activation.
        gridOn = false; axis = 0; pa = pb = null;
        for (String g : new String[]{"~grid", "~achse", "~spiegel", "~mess"})
            Overlay.applyLocal("{\"op\":\"del\",\"g\":\"" + g + "\"}");
        return "Bauhilfen aus";
    }

    private static BlockPos angesehen() {
        Minecraft mc = Minecraft.getInstance();
        // Only a block hit counts; a miss or an entity hit yields null.
        if (mc.hitResult instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK)
            return bhr.getBlockPos();
        return null;
    }

    // ---- Tick ----
    public static void tick() {
        // Skips all work while no aid is active.
        if (!gridOn && axis == 0 && pa == null && pb == null) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return;
        // The group is missing from the overlay, so the MIN_VALUE marker forces a rebuild this
        // tick.
        if (gridOn && !Overlay.has("~grid")) gridCx = Integer.MIN_VALUE; // Overlay wurde geraeumt
        if (axis != 0 && !Overlay.has("~achse")) axisCx = Integer.MIN_VALUE;
        if (pa != null && pb != null && !Overlay.has("~mess")) lastMeasure = "";
        if (gridOn) tickGrid(p);
        if (axis != 0) tickAxis(p, mc);
        if (pa != null || pb != null) tickMeasure();
    }

    private static JsonObject set(String g, JsonArray e) {
        JsonObject o = new JsonObject();
        // Every group is sent as a set with ttl 0, replacing its whole element list "e".
        o.addProperty("op", "set"); o.addProperty("g", g); o.addProperty("ttl", 0);
        o.add("e", e); return o;
    }

    private static JsonArray line(double x1, double y1, double z1, double x2, double y2, double z2,
                                  String col, double w, boolean depth) {
        JsonArray l = new JsonArray();
        l.add("l"); l.add(x1); l.add(y1); l.add(z1); l.add(x2); l.add(y2); l.add(z2);
        // The trailing 0 is appended only when depth is false; tickGrid always passes false.
        l.add(col); l.add(w); if (!depth) l.add(0);
        return l;
    }

    private static void tickGrid(LocalPlayer p) {
        int r = radius();
        // Ebene: knapp ueber der Blockoberkante unter den Fuessen
        double cand = Math.floor(p.getY() + 0.001) + 0.03;
        boolean moved = false;
        // On the ground, a new height must repeat: the tick that sets gridCand starts at 0, and 10
        // further identical ticks adopt it. In the air a differing height neither counts nor
        // resets.
        if (Double.isNaN(gridY)) { gridY = cand; moved = true; }
        else if (p.onGround() && cand != gridY) {
            // nur am Boden zaehlen (Sprung darf nicht zaehlen)
            if (cand == gridCand) {
                if (++gridCandTicks >= 10) { gridY = cand; moved = true; } // ~0.5s: stabil
            } else { gridCand = cand; gridCandTicks = 0; }
        } else if (cand == gridY) gridCandTicks = 0;
        // neu bauen nur bei Versatz > r/2 oder neuer Ebene
        double px = p.getX(), pz = p.getZ();
        // With r=16 the grid is re-centered once the player is more than 8 blocks from the center
        // on X or Z.
        boolean needCenter = gridCx == Integer.MIN_VALUE || Math.abs(px - gridCx) > r * 0.5 || Math.abs(pz - gridCz) > r * 0.5;
        if (!needCenter && !moved) return;
        // Snaps the center to multiples of 8: px=-3.2 gives floor -4, floorDiv(-4,8)=-1, center
        // -8.
        gridCx = Math.floorDiv((int) Math.floor(px), 8) * 8;
        gridCz = Math.floorDiv((int) Math.floor(pz), 8) * 8;
        double y = gridY, w = Cfg.rasterBreite();
        boolean chunks = Cfg.chunkgrenzen(); // gelb + breiter, jede 16te Linie
        JsonArray e = new JsonArray();
        // Emits 2r+1 lines per direction, e.g. 66 lines for r=16, each 2r long.
        for (int i = -r; i <= r; i++) {
            int x = gridCx + i, z = gridCz + i;
            // floorMod keeps chunk borders correct for negative coordinates, e.g. x=-16 gives 0.
            boolean cx = chunks && Math.floorMod(x, 16) == 0;
            boolean cz = chunks && Math.floorMod(z, 16) == 0;
            e.add(line(x, y, gridCz - r, x, y, gridCz + r, cx ? "#ffcc00" : "#ffffff", cx ? w * 2.2 : w, false));
            e.add(line(gridCx - r, y, z, gridCx + r, y, z, cz ? "#ffcc00" : "#ffffff", cz ? w * 2.2 : w, false));
        }
        Overlay.applyLocal(set("~grid", e).toString()); // rein lokal
    }

    private static void tickAxis(LocalPlayer p, Minecraft mc) {
        // Ebene der Spiegelachse, mit dem Spieler mitgehend
        int cx = Math.floorDiv((int) Math.floor(p.getX()), 6) * 6;
        int cz = Math.floorDiv((int) Math.floor(p.getZ()), 6) * 6;
        int cy = Math.floorDiv((int) Math.floor(p.getY()), 6) * 6;
        if (cx != axisCx || cz != axisCz || cy != axisCy) {
            axisCx = cx; axisCz = cz; axisCy = cy;
            JsonArray e = new JsonArray();
            JsonArray b = new JsonArray();
            b.add("x");
            double s = 14, c = axisVal;
            switch (axis) {
                // die Ebene senkrecht zur Achse: x-Achse = Ebene konstanter X, usw.
                case 'x' -> { b.add(c); b.add(cy - s); b.add(cz - s); b.add(c); b.add(cy + s); b.add(cz + s); }
                case 'z' -> { b.add(cx - s); b.add(cy - s); b.add(c); b.add(cx + s); b.add(cy + s); b.add(c); }
                default  -> { b.add(cx - s); b.add(c); b.add(cz - s); b.add(cx + s); b.add(c); b.add(cz + s); }
            }
            b.add("#ff44ff"); b.add(0.04); e.add(b);
            Overlay.applyLocal(set("~achse", e).toString());
        }
        // gespiegelter Ghost des Blocks, der gesetzt wuerde
        BlockPos hit = null;
        if (mc.hitResult instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK)
            hit = bhr.getBlockPos().relative(bhr.getDirection());
        ItemStack held = p.getMainHandItem();
        String id = held.getItem() instanceof BlockItem bi
                ? BuiltInRegistries.BLOCK.getKey(bi.getBlock()).toString() : "minecraft:glass";
        // The key combines position and block id, so the ghost redraws when either changes. An
        // empty key for no hit means the delete is sent once, not every tick.
        String key = hit == null ? "" : (hit.asLong() + id);
        if (key.equals(lastMirror)) return;
        lastMirror = key;
        if (hit == null) { Overlay.applyLocal("{\"op\":\"del\",\"g\":\"~spiegel\"}"); return; }
        // Zelle an der Ebene axisVal spiegeln: Zellecke v -> 2*axisVal - v - 1
        double gx = hit.getX(), gy = hit.getY(), gz = hit.getZ();
        switch (axis) {
            // Example with axisVal=10: cell 12 spans 12..13; mirrored it spans 7..8, and 2*10-12-1
            // = 7.
            case 'x' -> gx = 2 * axisVal - hit.getX() - 1;
            case 'y' -> gy = 2 * axisVal - hit.getY() - 1;
            default  -> gz = 2 * axisVal - hit.getZ() - 1;
        }
        JsonArray e = new JsonArray();
        JsonArray g = new JsonArray();
        g.add("b"); g.add(gx); g.add(gy); g.add(gz); g.add(id); g.add("#ff44ff"); e.add(g);
        Overlay.applyLocal(set("~spiegel", e).toString());
    }

    private static void tickMeasure() {
        // With only one point set, both corners are that block, giving a 1x1x1 box.
        BlockPos a = pa != null ? pa : pb, b = pb != null ? pb : pa; // fehlender Punkt = der andere
        String key = a.asLong() + ":" + b.asLong();
        if (key.equals(lastMeasure)) return;
        lastMeasure = key;
        // The +1 makes max the far corner so the box encloses both blocks: a=(0,64,0), b=(2,64,3)
        // gives 3 x 1 x 4 = 12.
        int minX = Math.min(a.getX(), b.getX()), maxX = Math.max(a.getX(), b.getX()) + 1;
        int minY = Math.min(a.getY(), b.getY()), maxY = Math.max(a.getY(), b.getY()) + 1;
        int minZ = Math.min(a.getZ(), b.getZ()), maxZ = Math.max(a.getZ(), b.getZ()) + 1;
        int dx = maxX - minX, dy = maxY - minY, dz = maxZ - minZ;
        JsonArray e = new JsonArray();
        JsonArray box = new JsonArray();
        box.add("x"); box.add(minX); box.add(minY); box.add(minZ);
        box.add(maxX); box.add(maxY); box.add(maxZ); box.add("#44ff88"); box.add(0.05); e.add(box);
        JsonArray t = new JsonArray();
        // The label is centered over the box, 0.8 above its top.
        t.add("t"); t.add((minX + maxX) / 2.0); t.add(maxY + 0.8); t.add((minZ + maxZ) / 2.0);
        // The long cast keeps the volume product from overflowing int for large boxes.
        t.add(dx + " x " + dy + " x " + dz + "  =  " + ((long) dx * dy * dz) + " Blöcke");
        t.add("#44ff88"); t.add(1.2); e.add(t);
        Overlay.applyLocal(set("~mess", e).toString());
    }

}
