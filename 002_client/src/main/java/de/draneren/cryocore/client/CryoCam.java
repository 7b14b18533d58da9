package de.draneren.cryocore.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Freie Kamera (nur Client), zwei Arten Bewegung:
 * <ul>
 *   <li>{@code orbit}: Kamera kreist um eine Entity.</li>
 *   <li>{@code roll}: dreht die Kamera über eine Eased-Zeitspanne bis auf einen Ziel-Winkel
 *       oder lässt sie mit fester Geschwindigkeit weiterdrehen.</li>
 * </ul>
 * Scroll gilt nur im orbit-Modus. {@code yawVar} setzt die Drehung live aus einer Variable,
 * {@code focus} verschiebt den Blickpunkt relativ zum Ziel.
 */
public final class CryoCam {

    public static final CryoCam INSTANCE = new CryoCam();

    private boolean on;
    private int targetId = -1;
    /**
     * A value of -1 in zoomed and shownDist means "unset". Only positive values are used;
     * otherwise the code falls back to dist, or jumps straight to the wanted distance.
     */
    private double fx, fy, fz, dist = 6.0, minDist = 2.0, maxDist = 60.0, pitchOff = 0.0, zoomed = -1.0,
            shownDist = -1.0;
    /** optionale Variable für die Orbit-Drehung (in Grad). */
    private String yawVar;
    /** geglätteter Wert der Drehachsen-Variable; tastet dem Ziel weich hinterher. */
    private double shownYaw = Double.NaN;
    /** Roll: aktuelle Ziel-Rolle + Eased-Übergang (vom Start-Winkel zum Ziel über rollMs). */
    private double rollFrom, rollTo, rollMs, rollSpin;
    private long rollT0 = System.nanoTime();

    private CryoCam() {
    }

    /** Roll-Kommando starten/aktualisieren: Eased-Übergang vom aktuellen Winkel zu {@code deg} über {@code ms}. */
    private void applyRoll(JsonObject c) {
        // The current animated angle has to be read before the roll fields are overwritten. That
        // way a new command continues from where the camera is now instead of jumping.
        double cur = roll();                                 // aktuellen (animierten) Winkel abgreifen
        // Wrapping keeps the start angle in [-180, 180), so a long spin does not leave an
        // ever-growing starting value behind.
        rollFrom = net.minecraft.util.Mth.wrapDegrees((float) cur);
        rollTo = c.has("deg") ? c.get("deg").getAsDouble() : rollFrom;
        // A negative duration is treated as 0, which means the roll jumps straight to the target.
        rollMs = c.has("ms") ? Math.max(0, c.get("ms").getAsDouble()) : 0;
        rollSpin = c.has("spin") ? c.get("spin").getAsDouble() : 0;
        rollT0 = System.nanoTime();
    }

    /** Aktuelle Roll-Gradzahl; folgt dem gesetzten Übergang ODER einer Dauerdrehung. */
    public double roll() {
        double el = (System.nanoTime() - rollT0) / 1.0e6;
        // spin is in degrees per second and ignores rollTo entirely. For example, spin 90 after
        // 2000 ms gives rollFrom + 180. The result is not wrapped.
        if (rollSpin != 0) return rollFrom + rollSpin * el / 1000.0;   // Dauerdrehung, läuft weiter
        if (rollMs <= 0) return rollTo;
        if (el >= rollMs) return rollTo;
        double u = el / rollMs;
        // At u = 0.5 the easing factor is 0.5. It starts and ends with zero slope, so there is no
        // jerk at either end.
        return rollFrom + (rollTo - rollFrom) * (u * u * (3 - 2 * u)); // smoothstep
    }

    /** Kamera aus und Roll-Zustand zurücksetzen. */
    public void reset() {
        on = false;
        rollSpin = 0;
        rollMs = 0;
        rollTo = 0;
        rollFrom = 0;
    }

    public void apply(String json) {
        JsonObject c = JsonParser.parseString(json).getAsJsonObject();
        String mode = c.has("mode") ? c.get("mode").getAsString() : "off";
        // A roll command leaves on, the target and every orbit value untouched, so it can run
        // alongside an active orbit.
        if ("roll".equals(mode)) { applyRoll(c); return; }       // Roll = eigene Sequenz, keine Orbit-Werte
        if (!"orbit".equals(mode)) { on = false; return; }
        int newTarget = c.has("target") ? c.get("target").getAsInt() : -1;
        // Only a change of target discards the scroll zoom and the distance smoothing. Re-sending
        // the same target keeps the zoom the player chose.
        if (newTarget != targetId) {
            zoomed = -1;
            shownDist = -1;
        }
        targetId = newTarget;
        fx = 0;
        fy = 0;
        fz = 0;
        if (c.has("focus") && c.get("focus").isJsonArray()) {
            JsonArray f = c.getAsJsonArray("focus");
            // A focus array needs at least three elements. A shorter array throws here, after the
            // target has already been replaced.
            fx = f.get(0).getAsDouble();
            fy = f.get(1).getAsDouble();
            fz = f.get(2).getAsDouble();
        }
        yawVar = c.has("yawVar") ? c.get("yawVar").getAsString() : null;
        shownYaw = Double.NaN;
        dist = c.has("distance") ? c.get("distance").getAsDouble() : 6.0;
        // With the default distance of 6, min is 1.8 and max is 18. Below a distance of 5, min
        // stays at 1.5.
        minDist = c.has("min") ? c.get("min").getAsDouble() : Math.max(1.5, dist * 0.3);
        maxDist = c.has("max") ? c.get("max").getAsDouble() : dist * 3.0;
        pitchOff = c.has("pitch") ? c.get("pitch").getAsDouble() : 0.0;
        on = true;
    }

    public void off() {
        on = false;
    }

    /** Orbit-Modus aktiv und Ziel-Entity vorhanden. */
    public boolean active() {
        Minecraft mc = Minecraft.getInstance();
        return on && mc.level != null && mc.level.getEntity(targetId) != null;
    }

    /** Zoom per Scrollrad im Orbit-Modus; true, wenn das Scrollen verbraucht wurde. */
    public boolean scroll(double dy) {
        if (!active() || dy == 0) return false;
        // One notch moves the zoom by a factor of 0.88 inward or 1.14 outward. From 6, one notch
        // in gives 5.28. The result is clamped to [minDist, maxDist].
        double cur = zoomed > 0 ? zoomed : dist;
        zoomed = net.minecraft.util.Mth.clamp(cur * (dy > 0 ? 0.88 : 1.14), minDist, maxDist);
        return true;
    }

    /**
     * Orbit-Kameraposition + Drehung als {x, y, z, yaw, pitch}, oder null ohne aktiven Orbit/Ziel.
     * Die Entfernung wird an Blöcken zwischen Blickpunkt und Kamera gekürzt.
     */
    public double[] compute(Level level, float pt, float yaw, float pitch) {
        if (!on || level == null) return null;

        Entity t = level.getEntity(targetId);
        if (t == null) return null;
        double tx = Mth.lerp(pt, t.xo, t.getX());
        double ty = Mth.lerp(pt, t.yo, t.getY());
        double tz = Mth.lerp(pt, t.zo, t.getZ());

        double ey = Mth.rotLerp(pt, t.yRotO, t.getYRot());
        if (yawVar != null) {                                   // Drehung folgt der Variable statt dem Ziel
            double tgt = Vars.INSTANCE.num(yawVar);
            // Each frame covers 30% of the remaining gap, measured the short way round. From 170
            // towards -170 the gap is +20, so the next value is 176, not a swing back through 0.
            shownYaw = Double.isNaN(shownYaw) ? tgt : shownYaw + Mth.wrapDegrees(tgt - shownYaw) * 0.3;
            ey = shownYaw;
        }
        double eyR = Math.toRadians(ey);
        double ca = Math.cos(eyR), sa = Math.sin(eyR);
        // The focus offset is rotated by the yaw, so it stays fixed relative to the target's
        // facing.
        double cx = tx + fx * ca - fz * sa, cy = ty + fy, cz = tz + fx * sa + fz * ca;

        // The clamp to ±89 keeps the view direction away from straight up or down, where yaw stops
        // being meaningful.
        double pit = Mth.clamp(pitch + pitchOff, -89, 89);
        double yr = Math.toRadians(yaw), pr = Math.toRadians(pit);
        double nx = -Math.sin(yr) * Math.cos(pr);
        double ny = -Math.sin(pr);
        double nz = Math.cos(yr) * Math.cos(pr);

        double want = zoomed > 0 ? zoomed : dist;
        // The shown distance closes 25% of the gap each frame, so zoom changes and clip recoveries
        // glide instead of snapping.
        shownDist = shownDist < 0 ? want : shownDist + (want - shownDist) * 0.25;
        double use = clip(level, t, cx, cy, cz, nx, ny, nz, shownDist);
        return new double[]{cx - nx * use, cy - ny * use, cz - nz * use, yaw, pit};
    }

    private static double clip(Level level, Entity t, double cx, double cy, double cz, double nx, double ny, double nz,
                               double d) {
        double use = d;
        for (int i = 0; i < 4; i++) {
            // Four rays are cast at corners offset by ±0.1, so thin gaps between blocks do not let
            // the camera slip into a wall. The same offset is applied to x and z.
            double ox = (i & 1) == 0 ? -0.1 : 0.1, oy = (i & 2) == 0 ? -0.1 : 0.1;
            Vec3 from = new Vec3(cx + ox, cy + oy, cz + ox);
            Vec3 to = from.add(-nx * d, -ny * d, -nz * d);
            HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, t));
            // On a hit, the camera moves 0.2 in front of the hit point, but never closer than 0.3
            // to the focus point.
            if (hit.getType() != HitResult.Type.MISS) use = Math.min(use, Math.max(0.3, hit.getLocation().distanceTo(from) - 0.2));
        }
        return use;
    }
}
