/*
 * Simulates and drives client-side vehicles. erzeuge builds a rigid chassis box and its wheels
 * from a JSON definition and registers them in ALLE. kraefte runs each vehicle's physics step: for
 * each wheel it casts a ray down from the mount point and applies a spring-damper force plus side
 * and forward tire impulses limited by grip; it then pushes the chassis out of blocks and rights
 * it. zeichne runs the per-tick work: it records the pose for interpolation, sends position and
 * event signals, checks couplings, starts the motor sound and places the wheel models. tick,
 * besetze and aussteigen manage the shared static seat state of the local player, and kamera and
 * sitzDarstellung interpolate between the two poses that merkePose keeps.
 */
package de.draneren.cryocore.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Fahrzeug: Chassis (Starrkörper) + Räder (Federn am Chassis, Reifenkräfte mit Griff-Limit).
 * Steuerung: W/S Gas, A/D lenken, Leertaste Bremse, C Ansicht, Umschalt/V aussteigen.
 */
public final class Vehicle {
    /**
     * Registry of every vehicle that erzeuge finished. weg removes one entry and clear empties it.
     * Physics, drawing, entering, tuning and coupling all iterate this list.
     */
    static final List<Vehicle> ALLE = new ArrayList<>();
    /**
     * Set by besetze for driver and passenger alike; aussteigen, weg and clear reset it to null.
     */
    static Vehicle fahrer; // Fahrzeug, in dem ich sitze
    /**
     * When non-null, treffer uses this height function instead of probing blocks, and wand returns
     * immediately.
     */
    static ToDoubleFunction<double[]> bodenTest; // Testhook: liefert die Bodenhöhe statt Block-Abfrage

    /**
     * Taken from the definition's "id" with "fz" as default; tune and every outgoing signal
     * identify the vehicle by it, and tune applies to each vehicle whose id matches.
     */
    final String id;
    final Rigid.Box chassis;
    // Kupplungspunkte (lokal, x,y,z)
    double[] kHinten, kVorn;
    /**
     * After a coupling signal it is set to 60, so the next 60 pruefeKupplung calls return early.
     */
    private int kuppelCd; // Tick-Cooldown gegen Kupplungs-Signal-Spam
    MotorSound klang; // laufender Motorsound

    /**
     * Per-wheel state. mx, my and mz are the mount point in chassis-local coordinates, r is the
     * radius used for ray length and spin, and boden tells whether the last ray found ground.
     */
    static final class Rad {
        double mx, my, mz, r, breite, bremse;
        boolean lenk, antrieb, boden;
        /**
         * Counts qualifying physics passes; dust is emitted on every second one and the counter is
         * then reset.
         */
        int staubT; // Takt-Zähler für den Staub
        Mat.Flaeche fo; // Fläche unter dem Rad
        String flaeche = "luft";
        /**
         * Written on every grounded physics pass and read only by the script log in tick.
         */
        double dbgJf = 0;
        double dbgVf = 0;
        double dbgJmax = 0;
        PhysRender.Part[] parts;
        /**
         * laenge is the drawn spring length below the mount, kompression the last computed
         * compression, spinRate the rolling rate in radians per second.
         */
        double spin, spinRate, lenkWinkel, laenge, kompression;
    }
    final List<Rad> raeder = new ArrayList<>();
    /**
     * The fourth value is 1 for a seat that may drive and 0 for a passenger-only seat; erzeuge
     * guarantees at least one entry.
     */
    final List<double[]> sitze = new ArrayList<>(); // double[]{x,y,z, fahrerOk} lokal
    /**
     * Base rolling-resistance impulse per unit mass; kraft scales it up by the surface's rollw.
     */
    static final double ROLLEN = 1.6; // Rollwiderstands-Grundwert

    /**
     * The b-prefixed base values are copied once at the end of erzeuge; tune multiplies these
     * bases rather than the current values, so repeated tune calls do not compound.
     */
    double vmax = 32, bMotor, bBremse, bLuft, bGrip, bWeg, bVmax; // aktuelle Werte + Basis (fuer Tuning)
    double masse, motor, bremse = 150, luft = 0.9, grip = 1.5, weg = 0.45;
    /**
     * k and d are derived once in erzeuge from mass and wheel count; tuning weg does not recompute
     * them.
     */
    double k, d, lenkMax = 0.68; // Federwerte + maximaler Lenkwinkel
    /**
     * gas and lenkung are smoothed toward -1, 0 or 1 in tick; bremsEin is 0 or 1 from the
     * keyboard, or any value from testEingabe.
     */
    double gas, lenkung, bremsEin; // Fahrer-Eingabe
    /**
     * Makes weg run its cleanup at most once.
     */
    private boolean abgezogen;
    Float letzterYaw;

    // Render-Pose: vorheriger und aktueller Tick zum Interpolieren
    private final Vector3d posPrev = new Vector3d(), posCur = new Vector3d();
    /**
     * poseDa stays false until the first merkePose, and until then kamera and sitzDarstellung
     * return null for this vehicle.
     */
    private final Quaterniond qPrev = new Quaterniond(), qCur = new Quaterniond(); private boolean poseDa;

    /**
     * Shifts the current pose into the previous one. On the first call both get the chassis pose,
     * so interpolation does not start from the origin.
     */
    private void merkePose() {
        if (!poseDa) { posPrev.set(chassis.p); qPrev.set(chassis.q); poseDa = true; }
        else { posPrev.set(posCur); qPrev.set(qCur); }
        posCur.set(chassis.p);
        qCur.set(chassis.q);
    }

    /**
     * Missing keys fall back to the default; a present key with a non-numeric value fails in
     * Gson's getAsDouble.
     */
    private static double num(JsonObject o, String k, double def) { return o.has(k) ? o.get(k).getAsDouble() : def; }
    private static String str(JsonObject o, String k, String def) { return o.has(k) ? o.get(k).getAsString() : def; }

    // baut ein Fahrzeug aus der Fahrzeug-Definition (JSON) an Position (ox,oy,oz)
    static Phys.Obj erzeuge(ClientLevel lv, JsonObject o, double ox, double oy, double oz) {
        JsonObject c = o.getAsJsonObject("chassis");
        // Definition offsets are added to the spawn position; yaw is given in degrees.
        double x = ox + num(o, "x", 0), y = oy + num(o, "y", 0), z = oz + num(o, "z", 0);
        double yaw = Math.toRadians(num(o, "yaw", 0));
        double hx = num(c, "hx", 0.8), hy = num(c, "hy", 0.3), hz = num(c, "hz", 1.4);
        // With the default half-extents 0.8, 0.3 and 1.4 this gives 24 × 0.336 + 4 = 12.064.
        double schaetz = 24.0 * hx * hy * hz + 4.0; // Masse aus dem Volumen geschätzt
        double masse = num(o, "masse", schaetz);
        // If the chassis cannot be created, erzeuge returns null and nothing is registered.
        Rigid.Box ch = Rigid.neuMasse(lv, str(c, "block", "minecraft:gray_concrete"), x, y, z, hx, hy, hz, 0.05, 0.4, masse);
        if (ch == null) return null;
        // The negative angle makes the round trip consistent: rotating (0,0,1) by -yaw about Y
        // gives (-sin yaw, 0, cos yaw), and atan2(-fw.x, fw.z) in sendeLage and yawVon recovers
        // yaw.
        ch.q.rotationY(-yaw);
        Vehicle v = new Vehicle(str(o, "id", "fz"), ch);
        v.masse = masse;
        // The default drive strength is four times the mass, so heavier vehicles accelerate
        // similarly.
        v.motor = num(o, "motor", masse * 4.0);
        v.bremse = num(o, "bremse", 150);
        v.luft = num(o, "luft", 1.0);
        v.grip = num(o, "grip", 1.5);
        // vmax never drops below 5; tune keeps the same floor.
        v.vmax = Math.max(5, num(o, "vmax", 32));
        v.weg = num(o, "weg", 0.45);
        // A non-empty "teile" list hides and discards the single chassis block. Each entry passes
        // its first six numbers unchanged to Rigid.Box.Vis and uses index 6 as the block id for a
        // new tile.
        if (c.has("teile") && c.getAsJsonArray("teile").size() > 0) {
            ch.hauptSichtbar = false;
            ch.e.discard();
            for (JsonElement el : c.getAsJsonArray("teile")) {
                JsonArray a = el.getAsJsonArray();
                PhysRender.Part part = Phys.tile(lv, x, y, z, a.get(6).getAsString());
                ch.vis.add(new Rigid.Box.Vis(part, a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble(),
                        a.get(3).getAsDouble(), a.get(4).getAsDouble(), a.get(5).getAsDouble()));
            }
        }
        // "sitze" takes precedence over the single "sitz"; a seat is driver-capable unless
        // "fahrer" is explicitly false.
        if (o.has("sitze")) {
            for (JsonElement el : o.getAsJsonArray("sitze")) {
                JsonObject s2 = el.getAsJsonObject();
                v.sitze.add(new double[]{num(s2, "x", 0), num(s2, "y", 0), num(s2, "z", 0),
                        s2.has("fahrer") && !s2.get("fahrer").getAsBoolean() ? 0 : 1});
            }
        } else if (o.has("sitz")) {
            JsonObject s = o.getAsJsonObject("sitz");
            v.sitze.add(new double[]{num(s, "x", 0), num(s, "y", 0), num(s, "z", 0), 1});
        }
        // With neither key, or with an empty array, one driver seat at (0, 0.2, 0) is added, so
        // later code can index sitze without an emptiness check.
        if (v.sitze.isEmpty()) v.sitze.add(new double[]{0, 0.2, 0, 1});
        // Hitch arrays with fewer than three numbers are ignored, and that hitch stays null, which
        // pruefeKupplung treats as having no hitch.
        if (o.has("kupplung") && o.get("kupplung").isJsonObject()) {
            JsonObject kp = o.getAsJsonObject("kupplung");
            if (kp.has("hinten") && kp.get("hinten").isJsonArray() && kp.getAsJsonArray("hinten").size() >= 3) {
                JsonArray a = kp.getAsJsonArray("hinten");
                v.kHinten = new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
            }
            if (kp.has("vorn") && kp.get("vorn").isJsonArray() && kp.getAsJsonArray("vorn").size() >= 3) {
                JsonArray a = kp.getAsJsonArray("vorn");
                v.kVorn = new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
            }
        }
        int antrieb = 0;
        if (o.has("raeder")) {
            for (JsonElement el : o.getAsJsonArray("raeder")) {
                JsonObject ro = el.getAsJsonObject();
                Rad r = new Rad();
                r.mx = num(ro, "x", 0); r.my = num(ro, "y", 0); r.mz = num(ro, "z", 0);
                r.r = num(ro, "r", 0.35);
                r.breite = num(ro, "breite", 0.3);
                r.lenk = ro.has("lenk") && ro.get("lenk").getAsBoolean();
                // Wheels drive unless "antrieb" is false and steer only if "lenk" is true; the
                // per-wheel brake defaults to the vehicle brake.
                r.antrieb = !ro.has("antrieb") || ro.get("antrieb").getAsBoolean();
                r.bremse = num(ro, "bremse", v.bremse);
                // Starts at 0.7 × weg, which is the same length remote wheels relax toward in
                // zeigeRaeder.
                r.laenge = v.weg * 0.7;
                String bl = str(ro, "block", "minecraft:black_concrete");
                PhysRender.Part rp = Phys.tile(lv, x, y, z, bl);
                rp.zylinder = true;
                r.parts = new PhysRender.Part[]{rp};
                if (r.antrieb) antrieb++;
                v.raeder.add(r);
            }
        }
        // A vehicle without wheels is not added to ALLE and erzeuge returns null.
        if (v.raeder.isEmpty()) { entfernen(v); return null; }
        // Federn so, dass das Gewicht bei 0.12 Einfederung getragen wird, Dämpfung überkritisch
        double je = masse / v.raeder.size();
        v.k = masse * 9.81 / (v.raeder.size() * 0.12);
        v.d = 1.4 * Math.sqrt(v.k * je);
        v.bMotor = v.motor; v.bBremse = v.bremse; v.bLuft = v.luft; v.bGrip = v.grip; v.bWeg = v.weg; v.bVmax = v.vmax;
        ALLE.add(v);
        // Back-reference from the chassis to this vehicle; entfernen clears it again.
        ch.fahrzeug = v;
        return ch;
    }

    private Vehicle(String id, Rigid.Box chassis) { this.id = id; this.chassis = chassis; }
    private static void entfernen(Vehicle v) {
        v.chassis.fahrzeug = null;
    }

    /**
     * Idempotent teardown. It discards the wheel models and unregisters the vehicle. If the local
     * player rides it, it also reports the seat as -1 and restores the input saved by besetze.
     */
    void weg() {
        if (abgezogen) return;
        abgezogen = true;
        // jedes Rad-Part explizit entfernen
        for (Rad r : raeder) if (r.parts != null)
            for (PhysRender.Part p : r.parts) p.discard();
        ALLE.remove(this);
        if (fahrer == this) {
            Sync.meldeSitz(chassis.gruppe, -1);
            fahrer = null; ichFahre = false;
            LocalPlayer pl = Minecraft.getInstance().player;
            if (gemerkt != null) { if (pl != null) pl.input = gemerkt; gemerkt = null; }
        }
    }
    /**
     * Drops every registered vehicle and the ridden-vehicle reference in one step.
     */
    static void clear() { ALLE.clear(); fahrer = null; }
    /** Tuning: Faktoren auf die Basiswerte des Fahrzeugs, geklemmt. */
    static void tune(JsonObject o) {
        String fid = o.has("id") ? o.get("id").getAsString() : "";
        for (Vehicle v : ALLE) if (v.id.equals(fid)) {
            if (o.has("motor")) v.motor = v.bMotor * Math.max(0.5, Math.min(2.0, o.get("motor").getAsDouble()));
            if (o.has("grip")) v.grip = v.bGrip * Math.max(0.5, Math.min(1.5, o.get("grip").getAsDouble()));
            if (o.has("weg")) v.weg = v.bWeg * Math.max(0.5, Math.min(1.6, o.get("weg").getAsDouble()));
            if (o.has("vmax")) v.vmax = Math.max(5, v.bVmax * Math.max(0.5, Math.min(1.5, o.get("vmax").getAsDouble())));
            if (o.has("bremse")) v.bremse = v.bBremse * Math.max(0.5, Math.min(2.0, o.get("bremse").getAsDouble()));
            if (o.has("luft")) v.luft = v.bLuft * Math.max(0.5, Math.min(1.5, o.get("luft").getAsDouble()));
            // Runs on every matching tune call, so it replaces per-wheel brake values from the
            // definition with the vehicle brake even when "bremse" is absent.
            for (Rad r : v.raeder) r.bremse = v.bremse; // Bremse gilt auch für alle Räder
        }
    }

    /**
     * Returns the distance along dir at which the ray first enters ground within len, or -1. With
     * the test hook: o.y 65.3, ground 64.5 and dir.y -1 give t = 0.8; the max with 1e-6 avoids
     * division by zero for a horizontal ray.
     */
    private double treffer(ClientLevel lv, Vector3d o, Vector3d dir, double len) {
        if (bodenTest != null) { // Testhook: analytischer Boden
            double hy = bodenTest.applyAsDouble(new double[]{o.x, o.y, o.z});
            double t = (o.y - hy) / Math.max(1e-6, -dir.y);
            return t >= 0 && t <= len ? t : -1;
        }
        // Samples every 0.12, then five halvings narrow the hit to within 0.12 / 32 ≈ 0.004.
        double schritt = 0.12; // Strahl in festen Schritten abtasten, Treffer danach per Bisektion verfeinern
        double letzt = 0;
        for (double t = 0; t <= len + 1e-9; t += schritt) {
            double px = o.x + dir.x * t, py = o.y + dir.y * t, pz = o.z + dir.z * t;
            boolean fest = NetHit.raus(lv, px, py, pz);
            if (!fest) { // andere Starrkörper zählen auch als Boden
                // The hit box is read from Rigid.stehBox right after stehhoehe. The own chassis is
                // excluded so the vehicle cannot stand on itself, and only sample points from 0.3
                // below to 0.02 above that surface count.
                double h = Rigid.stehhoehe(px, py + 0.05, pz);
                Rigid.Box sb = Rigid.stehBox;
                if (!Double.isNaN(h) && sb != chassis && py <= h + 0.02 && py >= h - 0.3) fest = true;
            }
            // The refinement probes blocks only, so for a hit found through another rigid body
            // alone, hi stays at the sample t.
            if (fest) { double lo = letzt, hi = t;
                for (int i = 0; i < 5; i++) { double m = (lo + hi) / 2;
                    boolean f = NetHit.raus(lv, o.x + dir.x * m, o.y + dir.y * m, o.z + dir.z * m);
                    if (f) hi = m; else lo = m; }
                return hi; }
            letzt = t;
        }
        return -1;
    }

    /** Radkräfte aller Fahrzeuge (clientseitig). */
    static void kraefte(ClientLevel lv, double dt) {
        // An index loop over the live list; each vehicle runs its own kraft.
        for (int i = 0; i < ALLE.size(); i++) ALLE.get(i).kraft(lv, dt);
    }

    private void kraft(ClientLevel lv, double dt) {
        Rigid.Box b = chassis;
        // Fixed or remote chassis get no wheel forces here; a sleeping chassis is skipped unless
        // there is driver input, and input wakes it and resets calm.
        if (b.fest || b.remote) return;
        boolean ein = Math.abs(gas) > 0.01 || bremsEin > 0.01;
        if (b.sleep && !ein) return;
        if (ein) { b.sleep = false; b.calm = 0; }
        // Chassis axes in world space: local +Y is up, +Z forward and +X side.
        Vector3d up = b.q.transform(new Vector3d(0, 1, 0));
        Vector3d fwd = b.q.transform(new Vector3d(0, 0, 1));
        Vector3d side = b.q.transform(new Vector3d(1, 0, 0));
        Vector3d down = new Vector3d(up).negate();
        double speed = b.v.dot(fwd);
        // Example: at speed 0 the limit is 0.68; at 14 it is 0.34; at 28 it is 0.68 / (1 + 2^1.5)
        // ≈ 0.18.
        double lenkFaktor = lenkMax / (1.0 + Math.pow(Math.abs(speed) / 14.0, 1.5)); // weniger Lenkwinkel bei Tempo
        // Example: gas 1 while rolling backward at -3 gives a product of -3, so brake input
        // becomes min(1, 1.2) = 1 and drive input 0.
        boolean gegen = gas * speed < -0.2 && Math.abs(speed) > 0.5; // Gas gegen die Fahrtrichtung = bremsen
        double bEin = Math.max(bremsEin, gegen ? Math.min(1.0, Math.abs(gas) * 1.2) : 0);
        double gasW = gegen ? 0 : gas;
        int antr = 0; for (Rad r : raeder) if (r.antrieb) antr++;
        for (Rad r : raeder) {
            Vector3d mont = b.q.transform(new Vector3d(r.mx, r.my, r.mz)).add(b.p);
            // The ray reaches spring travel plus wheel radius below the mount.
            double maxLen = weg + r.r;
            double dist = treffer(lv, mont, down, maxLen);
            r.boden = dist >= 0;
            // Airborne wheel: the drawn length eases 20% per pass toward full travel, and the spin
            // keeps turning while slowly decaying.
            if (!r.boden) {
                r.laenge += (weg - r.laenge) * 0.2;
                r.kompression = 0;
                r.spin += r.spinRate * dt;
                r.spinRate *= 0.998;
                continue;
            }
            // Example: weg 0.45 and radius 0.35 give maxLen 0.8; a hit at 0.68 gives komp 0.12,
            // the designed static sag.
            double komp = maxLen - dist;
            r.kompression = komp;
            // Drawn spring length keeps a minimum of 0.02 so the wheel model never reaches above
            // the mount.
            r.laenge = Math.max(0.02, dist - r.r);
            Vector3d rm = new Vector3d(mont).sub(b.p);
            Vector3d vm = new Vector3d(b.w).cross(rm).add(b.v);
            double vUp = vm.dot(up);
            // Bottoming out: more than 92% compression while the mount moves down faster than 2.5
            // keeps the largest such speed for the "schlag" event in meldeEreignisse.
            if (komp > maxLen * 0.92 && vUp < -2.5) schlagS = Math.max(schlagS, -vUp); // Feder durchgeschlagen
            // Clamped at zero so the damper never pulls the chassis down; the force is applied as
            // the impulse f × dt at the mount's lever arm.
            double f = Math.max(0, k * komp - d * vUp);
            if (f > 0) Rigid.apply(b, new Vector3d(up).mul(f * dt), rm, 1);
            // Tire forces act at the ground contact, dist below the mount, not at the mount
            // itself.
            Vector3d cp = new Vector3d(mont).fma(dist, down);
            Vector3d rc = new Vector3d(cp).sub(b.p);
            Vector3d vc = new Vector3d(b.w).cross(rc).add(b.v);
            Vector3d f2 = new Vector3d(fwd);
            Vector3d s2 = new Vector3d(side);
            // Steered wheels turn their forward and side axes about chassis up, so grip acts along
            // the wheel's own heading.
            if (r.lenk) {
                r.lenkWinkel = lenkung * lenkFaktor;
                Quaterniond rot = new Quaterniond().rotateAxis(r.lenkWinkel, up.x, up.y, up.z);
                rot.transform(f2);
                rot.transform(s2);
            }
            double vf = vc.dot(f2);
            double vs = vc.dot(s2);
            // The surface is looked up 0.1 below the contact point so the block underneath is
            // sampled, not the air above it.
            Mat.Flaeche fl = Mat.flaeche(lv, BlockPos.containing(cp.x, cp.y - 0.1, cp.z));
            r.flaeche = fl.name();
            r.fo = fl;
            // Grip of 0.5 or more is used as is, a non-positive value counts as 1, and lower
            // values are reduced further: 0.25 gives 0.25 × 0.5^0.7 ≈ 0.154.
            double gripF = fl.grip() <= 0 ? 1.0 : fl.grip() >= 0.5 ? fl.grip() : fl.grip() * Math.pow(fl.grip() / 0.5, 0.7);
            // The grip budget follows the spring force but never falls below 30% of the wheel's
            // static weight share, so lightly loaded wheels keep some grip.
            double jmax = grip * gripF * Math.max(f, masse * 9.81 / raeder.size() * 0.3) * dt;
            Vector3d tmp = new Vector3d();
            // -v/ks and -v/kf are the impulses that would cancel the contact velocity along each
            // direction, with the denominator from b.invM plus Rigid.k for that direction and
            // lever.
            double ks = b.invM + Rigid.k(b, s2, rc, tmp);
            double kf = b.invM + Rigid.k(b, f2, rc, tmp);
            // Seitenführung: Quergeschwindigkeit am Kontaktpunkt aufheben, begrenzt durch den Griff
            double js = Math.max(-jmax, Math.min(jmax, -vs / ks));
            Rigid.apply(b, new Vector3d(s2).mul(js), rc, 1);
            double jf;
            // Driven wheel with throttle: the force falls with 1 - vr³. Example: vf 16 and vmax 32
            // give vr 0.5 and 87.5% force; at vmax and above it is zero. Air drag and rolling
            // resistance are subtracted per wheel.
            if (r.antrieb && Math.abs(gasW) > 0.01) {
                double vr = vf * Math.signum(gasW) / vmax;
                double kr = motor / Math.max(1, antr) * gasW * Math.max(0, 1.0 - vr * vr * vr);
                double luftW = luft * vf * Math.abs(vf);
                jf = (kr - luftW / Math.max(1, antr)
                        - Math.signum(vf) * fl.rollw() * 0.5 * masse * 9.81 / Math.max(1, raeder.size())) * dt;
            } else {
                // Coasting: a bounded impulse pulls forward speed toward zero. While braking the
                // rolling term is zero and the brake block below does that work instead. Example:
                // rollw 0.1 gives 1.6 × 1.4 = 2.24 per unit mass per second.
                double rollMax = (bEin > 0.01 ? 0 : ROLLEN * (1.0 + 4.0 * fl.rollw())) * masse / Math.max(1, raeder.size()) * dt;
                jf = Math.max(-rollMax, Math.min(rollMax, -vf / kf));
                jf -= luft * vf * Math.abs(vf) / Math.max(1, raeder.size()) * dt;
            }
            // Adds a stopping impulse capped at the wheel brake times brake input times dt.
            if (bEin > 0.01) {
                double jb = -vf / kf;
                double bm = r.bremse * bEin * dt;
                jf += Math.max(-bm, Math.min(bm, jb));
            }
            // Side and forward impulses are clamped to jmax separately, so their sum may exceed
            // jmax.
            jf = Math.max(-jmax, Math.min(jmax, jf));
            Rigid.apply(b, new Vector3d(f2).mul(jf), rc, 1);
            r.dbgJf = jf; r.dbgVf = vf; r.dbgJmax = jmax;
            // This rutscht is local to the wheel and drives only dust and skid marks; the field of
            // the same name belongs to meldeEreignisse.
            boolean rutscht = Math.abs(vs) > 2.2 || bEin > 0.8 && Math.abs(vf) > 5.0;
            // Dust needs sliding or speed over 8, one of five surface names, and every second
            // qualifying pass.
            if ((rutscht || Math.abs(vf) > 8.0) && ++r.staubT >= 2 && (fl.name().equals("sand") || fl.name().equals("gras")
                    || fl.name().equals("erde") || fl.name().equals("kies") || fl.name().equals("schnee"))) {
                r.staubT = 0;
                BlockPos bp = BlockPos.containing(cp.x, cp.y - 0.1, cp.z);
                double sp = Math.min(3.0, 0.5 + Math.abs(vf) * 0.08);
                lv.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, lv.getBlockState(bp), bp), cp.x, cp.y + 0.1, cp.z,
                        -vc.x * 0.05 + (Math.random() - 0.5) * sp * 0.3, 0.1 + Math.random() * 0.15 * sp,
                        -vc.z * 0.05 + (Math.random() - 0.5) * sp * 0.3);
            }
            // Skid-mark width follows the tire width, clamped to 0.12 to 0.5.
            Decals.spur(lv, r, cp.x, cp.y, cp.z, up.x, up.y, up.z, Math.max(0.12, Math.min(0.5, r.breite * 0.8)), "black", 25.0, rutscht);
            // Spin assumes rolling without slip: angular rate = forward contact speed / radius.
            r.spinRate = vf / r.r;
            r.spin += r.spinRate * dt;
        }
        // Runs after all wheels so the block push-out and the righting torque act on the velocity
        // already changed by the tires.
        wand(lv, b, up, dt);
        b.contact = true;
        stabilisiere(b, up, dt);
    }

    /**
     * Scratch vector reused by wand for the push normal.
     */
    private final Vector3d wTmp = new Vector3d();

    /**
     * Set only when the script system property exists; it enables the wall-contact log.
     */
    private static final boolean WAND_LOG = System.getProperty("cryoclient.script") != null; // nur im Script-Betrieb
    private int wandLog;

    // pos/yaw-Meldung
    private int signalT;
    /**
     * Position at the last sent "fahrzeug:pos" signal, used by meldeLage to skip tiny moves.
     */
    private double sx0, sy0, sz0;
    // Ereignis-Erkennung (Rutschen/Luft/Landung/Crash/Schlag)
    private int luftT, rutschT, ruhigT, evFenster, evZahl;
    private int schlagCd, crashCd; private double pvx, pvz; private boolean pvDa;
    private boolean luftAn, rutscht;
    /**
     * schlagS is written by kraft and consumed and zeroed by meldeEreignisse.
     */
    private double letztesVy, schlagS; // Sinkgeschwindigkeit vor der Landung / Stärke des Durchschlags
    private double rollT;

    /** Kamera-Glätter. */
    private static double camSmooth, camYs;
    private static boolean camInit;
    private static long camT;
    /** Maus-Yaw beim Einsteigen als Nullpunkt für den Mausblick. */
    private static double mouseRef;
    /**
     * The player's own input object, swapped out in besetze and put back in aussteigen or weg.
     */
    private static ClientInput gemerkt; // Eingabe des Spielers während der Fahrt
    private static Vector3d letzteSitz;
    private static int meinSitz;
    private static boolean ichFahre;
    /**
     * Toggled in tick by a key edge and kept across rides.
     */
    private static int ansicht; // 0 = Verfolger, 1 = erste Person
    private static boolean ansichtVorher;

    /** Chassis-Randpunkte gegen Blöcke: Stoß in Richtung der freien Seite und leicht herausschieben. */
    private void wand(ClientLevel lv, Rigid.Box b, Vector3d up, double dt) {
        if (bodenTest != null) return;
        double hx = b.hx, hz = b.hz, hy = b.hy;
        double[][] pts = {{hx, 0, hz}, {-hx, 0, hz}, {hx, 0, -hz}, {-hx, 0, -hz}, {0, 0, hz}, {0, 0, -hz}, {hx, 0, 0}, {-hx, 0, 0},
                {hx, hy * 0.7, hz}, {-hx, hy * 0.7, hz}, {hx, hy * 0.7, -hz}, {-hx, hy * 0.7, -hz}};
        double vx = b.v.x, vz = b.v.z;
        double[] dirs = {1, 0, -1, 0, 0, 1, 0, -1};
        for (double[] pt : pts) {
            Vector3d rl = b.q.transform(new Vector3d(pt[0], pt[1], pt[2]));
            double px = b.p.x + rl.x, py = b.p.y + rl.y, pz = b.p.z + rl.z;
            if (!NetHit.raus(lv, px, py, pz)) continue;
            if (WAND_LOG && ++wandLog % 10 == 1)
                CryoClient.LOG.info("Fahrzeug.wand: Punkt ({}, {}, {}) in {} (Chassis y={} v=({}, {}))",
                        Math.round(px * 100) / 100.0, Math.round(py * 100) / 100.0, Math.round(pz * 100) / 100.0,
                        lv.getBlockState(BlockPos.containing(px, py, pz)), Math.round(b.p.y * 100) / 100.0,
                        Math.round(b.v.x * 10) / 10.0, Math.round(b.v.z * 10) / 10.0);
            // freie Nachbarseite, die am stärksten gegen die Bewegung zeigt
            double bn = -1e9, nx = 0, nz = 0;
            // Among the four horizontal neighbours 0.55 away that are free, the one most opposed
            // to the velocity wins. Example: velocity (5, 0) scores 5 for (-1, 0), so the push
            // goes toward -x.
            for (int i = 0; i < 4; i++) {
                double dx = dirs[2 * i], dz = dirs[2 * i + 1];
                if (NetHit.raus(lv, px + dx * 0.55, py, pz + dz * 0.55)) continue;
                double score = -(vx * dx + vz * dz);
                if (score > bn) { bn = score; nx = dx; nz = dz; }
            }
            // With every neighbour blocked it pushes against the velocity; if the chassis is not
            // moving horizontally the point is skipped.
            if (bn == -1e9) {
                double l = Math.hypot(vx, vz);
                if (l < 1e-6) continue;
                nx = -vx / l; nz = -vz / l;
            }
            Vector3d n = wTmp.set(nx, 0, nz);
            Vector3d rc = new Vector3d(rl);
            Vector3d vc = new Vector3d(b.w).cross(rc).add(b.v);
            double vn = vc.dot(n);
            if (vn < 0) {
                double kk = b.invM + Rigid.k(b, n, rc, new Vector3d());
                // The factor 1.15 reverses the inward velocity at that point and adds 15% rebound.
                Rigid.apply(b, new Vector3d(n).mul(-1.15 * vn / kk), rc, 1);
            }
            // The nudge applies even when the point already moves outward, so an embedded chassis
            // keeps moving out.
            b.p.add(nx * 0.03, 0, nz * 0.03);
        }
    }

    /** Aufrichtendes Moment gegen Kippen, Dämpfung der Roll-/Nickrate; ab starker Neigung direkt zurückdrehen. */
    private void stabilisiere(Rigid.Box b, Vector3d up, double dt) {
        // ang is the tilt of chassis up against world up, in radians.
        double ang = Math.acos(Math.max(-1, Math.min(1, up.y)));
        // The righting strength grows with the square of the tilt: at 0.12 rad it is 7 times the
        // base.
        double kR = masse * 9.81 * 2.5 * (1.0 + 6.0 * (ang / 0.12) * (ang / 0.12));
        // This is up × worldY, whose length is sin(ang), so rotating about it turns up back toward
        // vertical and vanishes when level.
        Vector3d achse = new Vector3d(-up.z, 0, up.x);
        Vector3d tm = new Vector3d(achse).mul(kR * dt);
        // Removes the spin about the chassis up axis, so only roll and pitch are damped and
        // steering yaw is left alone.
        Vector3d wrp = new Vector3d(b.w).fma(-b.w.dot(up), up);
        // Damping grows linearly with tilt: at 0.3 rad it is 4 times the base.
        double dR = 1.6 * Math.sqrt(masse * 9.81 * masse * 0.35) * (1.0 + 3.0 * ang / 0.3);
        tm.fma(-dR * dt, wrp);
        b.w.add(b.invI(tm, new Vector3d()));
        // Beyond 0.9 rad the orientation itself is turned back by 20% of the excess per pass;
        // example: 1.4 rad gives 0.1 rad.
        if (ang > 0.9 && achse.lengthSquared() > 1e-9) {
            Vector3d ax = new Vector3d(achse).normalize();
            b.q.premul(new Quaterniond().rotateAxis((ang - 0.9) * 0.2, ax.x, ax.y, ax.z)).normalize();
        }
    }

    /**
     * Called once per tick; each vehicle runs zeigeRaeder.
     */
    static void zeichne() {
        for (int i = 0; i < ALLE.size(); i++) ALLE.get(i).zeigeRaeder();
    }

    /**
     * Only the Sync owner reports, at most every 40th call, and only after moving at least 0.05
     * since the last report (0.05² = 0.0025).
     */
    private void meldeLage() {
        if (!Sync.besitzer(chassis)) return;
        if (++signalT < 40) return;
        signalT = 0;
        double dx = chassis.p.x - sx0, dy = chassis.p.y - sy0, dz = chassis.p.z - sz0;
        if (dx * dx + dy * dy + dz * dz < 0.0025) return;
        sx0 = chassis.p.x; sy0 = chassis.p.y; sz0 = chassis.p.z;
        sendeLage();
    }

    /** pos/yaw-Signal senden. */
    void sendeLage() {
        // Yaw uses the same formula as yawVon; position is rounded to two decimals and yaw to one.
        Vector3d fw = chassis.q.transform(new Vector3d(0, 0, 1));
        double yaw = Math.toDegrees(Math.atan2(-fw.x, fw.z));
        CryoClient.signal("fahrzeug:pos",
                "{\"id\":\"" + id + "\",\"x\":" + Math.round(chassis.p.x * 100) / 100.0
                        + ",\"y\":" + Math.round(chassis.p.y * 100) / 100.0
                        + ",\"z\":" + Math.round(chassis.p.z * 100) / 100.0
                        + ",\"yaw\":" + Math.round(yaw * 10) / 10.0 + "}");
    }

    /** Ereignis-Signal, höchstens 6 pro Sekunde. an: 1 an / 0 aus / -1 Momentan. */
    private void ereignis(String art, double s, int an) {
        // Events are counted per whole second of nanoTime; the seventh and later events in the
        // same second are dropped.
        int sek = (int) (System.nanoTime() / 1_000_000_000L);
        if (sek != evFenster) { evFenster = sek; evZahl = 0; }
        if (++evZahl > 6) return;
        StringBuilder sb = new StringBuilder("{\"id\":\"").append(id)
                .append("\",\"g\":\"").append(chassis.gruppe == null ? "" : chassis.gruppe)
                .append("\",\"x\":").append(Math.round(chassis.p.x * 100) / 100.0)
                .append(",\"y\":").append(Math.round(chassis.p.y * 100) / 100.0)
                .append(",\"z\":").append(Math.round(chassis.p.z * 100) / 100.0)
                .append(",\"s\":").append(Math.round(s * 100) / 100.0);
        // "a" appears only for start/stop events; the surface name comes from the first wheel, as
        // last set by kraft.
        if (an >= 0) sb.append(",\"a\":").append(an);
        if (!raeder.isEmpty()) sb.append(",\"f\":\"").append(raeder.get(0).flaeche).append("\"");
        CryoClient.signal("fahrzeug:" + art, sb.append("}").toString());
    }

    /** Fahrzeug nahe an der Kamera (unter 40 Blöcken)? */
    private static boolean naheGenug(Rigid.Box b) {
        // Compares squared distances, 40² = 1600.
        Vec3 c = Minecraft.getInstance().gameRenderer.mainCamera().position();
        double dx = c.x - b.p.x, dy = c.y - b.p.y, dz = c.z - b.p.z;
        return dx * dx + dy * dy + dz * dz < 40.0 * 40.0;
    }

    /**
     * Only this vehicle's rear hitch is tested, against other vehicles' front hitches. Both need a
     * group, the hitches must be within 0.6 (0.36 squared), and only the first match is signalled.
     */
    private void pruefeKupplung() {
        if (kHinten == null) return;
        if (kuppelCd-- > 0) return;
        if (!Sync.meldet(chassis) || chassis.remote) return;
        Vector3d mein = chassis.q.transform(new Vector3d(kHinten[0], kHinten[1], kHinten[2])).add(chassis.p);
        for (Vehicle b : ALLE) {
            if (b == this || b.kVorn == null || b.chassis.gruppe == null || chassis.gruppe == null) continue;
            Vector3d dein = b.chassis.q.transform(new Vector3d(b.kVorn[0], b.kVorn[1], b.kVorn[2])).add(b.chassis.p);
            if (mein.distanceSquared(dein) > 0.36) continue;
            // Must be set before the signal so the next 60 calls skip the check even if the
            // hitches stay close.
            kuppelCd = 60;
            CryoClient.signal("fahrzeug:kupplung", "{\"a\":\"" + id + "\",\"b\":\"" + b.id
                    + "\",\"ga\":\"" + chassis.gruppe + "\",\"ia\":" + chassis.idx + ",\"gb\":\"" + b.chassis.gruppe + "\",\"ib\":" + b.chassis.idx
                    + ",\"x\":" + Math.round(mein.x * 100) / 100.0 + ",\"y\":" + Math.round(mein.y * 100) / 100.0 + ",\"z\":" + Math.round(mein.z * 100) / 100.0
                    + ",\"id\":\"" + id + "\",\"ah\":[" + kHinten[0] + "," + kHinten[1] + "," + kHinten[2] + "],\"av\":[" + b.kVorn[0] + "," + b.kVorn[1] + "," + b.kVorn[2] + "]}");
            return;
        }
    }

    /** Fahr- und Landegeräusch nach dem Material unter den Rädern. */
    private void geraeusch(Rigid.Box b, boolean landung, double staerke) {
        // The sound comes from the first grounded wheel with a known surface; nothing plays if
        // that surface has no material.
        ClientLevel lv = Minecraft.getInstance().level;
        if (lv == null) return;
        // Fläche des ersten Rads mit Bodenkontakt
        Mat.Flaeche f = null;
        for (Rad r : raeder) if (r.boden && r.fo != null) { f = r.fo; break; }
        if (f == null || f.mat() == null) return;
        String snd = f.mat().sound();
        if (landung) {
            // Landing volume rises with impact speed: 0.3 + s/10, capped at 1.5.
            Ton.spielen(lv, snd, b.p.x, b.p.y - 0.3, b.p.z, Math.min(1.5, 0.3 + staerke / 10), 0.7, "block");
            return;
        }
        // Takt steigt mit dem Tempo, bei jedem vollen Takt ein Geräusch
        double v = b.v.length();
        if (v < 3.0) { rollT = 0; return; }
        rollT += v * 0.06;
        if (rollT >= 1.0) {
            rollT = 0;
            Ton.spielen(lv, snd, b.p.x, b.p.y - 0.3, b.p.z, Math.min(0.35, 0.04 + v * 0.01), 0.75 + Math.min(0.5, v * 0.015), "block");
        }
    }

    /**
     * Turns per-tick chassis state into events: air and landing, slide start and end, crash and
     * bottoming out.
     */
    private void meldeEreignisse() {
        Rigid.Box b = chassis;
        if (Sync.meldet(b) && !b.remote && !b.fest && !b.sleep) geraeusch(b, false, 0);
        // Vehicles not reported by this client, or remote or fixed, get all event state cleared so
        // no stale event fires later.
        if (!Sync.meldet(b) || b.remote || b.fest) { luftT = 0; luftAn = false; rutscht = false; rutschT = 0; schlagS = 0; pvDa = false; return; }
        int am = 0; for (Rad r : raeder) if (r.boden) am++;
        if (am == 0 && !b.sleep) {
            // "luft" fires exactly once, on the eighth airborne pass; letztesVy keeps the vertical
            // speed for the landing strength.
            if (++luftT == 8) { luftAn = true; ereignis("luft", b.v.length(), -1); }
            if (luftT > 0) letztesVy = b.v.y;
        } else {
            // A landing counts only after a full "luft" event, so short hops do not report one;
            // the impact sound needs a sink speed above 3.
            if (luftAn && am > 0) { ereignis("landung", Math.max(0, -letztesVy), -1);
                if (-letztesVy > 3) geraeusch(b, true, -letztesVy); } // Aufprall-Geräusch ab 3 m/s
            if (am > 0) { luftAn = false; luftT = 0; }
        }
        Vector3d side = b.q.transform(new Vector3d(1, 0, 0));
        double quer = Math.abs(b.v.dot(side)), tempo = b.v.length();
        // Hysteresis: six consecutive passes with sideways speed over 3 at speed over 4 start a
        // slide, and six passes with sideways speed under 1.5 or speed under 2 end it.
        if (am > 0 && tempo > 4.0 && quer > 3.0) { ruhigT = 0;
            if (!rutscht && ++rutschT >= 6) { rutscht = true; ereignis("rutschen", quer, 1); }
        } else { rutschT = 0;
            if (rutscht && (quer < 1.5 || tempo < 2.0) && ++ruhigT >= 6) { rutscht = false; ruhigT = 0; ereignis("rutschen", quer, 0); }
        }
        if (crashCd > 0) crashCd--;
        // A horizontal velocity change over 6 between two passes counts as a crash, then ten
        // passes of cooldown.
        double dvh = Math.hypot(b.v.x - pvx, b.v.z - pvz);
        if (pvDa && dvh > 6 && crashCd == 0) { ereignis("crash", dvh, -1); crashCd = 10; }
        pvx = b.v.x; pvz = b.v.z; pvDa = true;
        if (schlagCd > 0) schlagCd--;
        // schlagS is cleared even during cooldown, so bottoming out during cooldown is not
        // reported later.
        if (schlagS > 0) {
            if (schlagCd == 0) { ereignis("schlag", schlagS, -1); schlagCd = 10; }
            schlagS = 0;
        }
    }

    /**
     * Pro Tick: Pose merken, Meldungen, Kupplung, Motorsound; dann die Räder positionieren.
     */
    private void zeigeRaeder() {
        Rigid.Box b = chassis;
        // merkePose must run first each tick so kamera and sitzDarstellung interpolate from the
        // latest pose.
        merkePose();
        meldeLage();
        meldeEreignisse();
        pruefeKupplung();
        // The sound starts once, either from network velocity evx/evz over 1 or from own speed
        // over 1 on a local chassis, and only within 40 of the camera.
        if (klang == null && (Math.sqrt(b.evx * b.evx + b.evz * b.evz) > 1.0 || (!b.remote && b.v.lengthSquared() > 1.0)) && naheGenug(b))
            MotorSound.start(this);
        // fremd gesteuerte Fahrzeuge: Raddrehung aus der Netz-Geschwindigkeit längs der Fahrtrichtung
        boolean fremd = b.remote;
        Vector3d fwd = b.q.transform(new Vector3d(0, 0, 1));
        for (Rad r : raeder) {
            // kraft skips remote chassis, so here spin comes from network velocity along forward
            // times 0.05 over the radius, and spring length relaxes 30% per tick toward 0.7 × weg.
            if (fremd) { r.spin += (b.evx * fwd.x + b.evz * fwd.z) * 0.05 / r.r;
                r.laenge += (weg * 0.7 - r.laenge) * 0.3; }
            // The wheel centre hangs laenge below its mount along chassis down.
            Vector3d center = b.q.transform(new Vector3d(r.mx, r.my - r.laenge, r.mz)).add(b.p);
            Quaterniond qq = new Quaterniond(b.q);
            // Steering is applied before spin, so the wheel spins about its steered axle.
            if (r.lenk) qq.rotateY(r.lenkWinkel);
            qq.rotateX(r.spin);
            PhysRender.Part part = r.parts[0];
            // The transform is given relative to the part's anchor; scale is tire width by
            // diameter by diameter.
            Vector3f off = new Vector3f(
                    (float) (center.x - part.ax), (float) (center.y - part.ay), (float) (center.z - part.az));
            Phys.transformZ(part, off, new Quaternionf((float) qq.x, (float) qq.y, (float) qq.z, (float) qq.w),
                    new Vector3f((float) r.breite, (float) (2 * r.r), (float) (2 * r.r)));
        }
    }

    /**
     * Brings an angle into -180..180 degrees; example: 190 becomes -170.
     */
    private static double wrap(double d) { while (d > 180) d -= 360; while (d < -180) d += 360; return d; }
    private static double yawVon(Quaterniond q) { Vector3d fw = q.transform(new Vector3d(0, 0, 1)); return Math.toDegrees(Math.atan2(-fw.x, fw.z)); }

    /** Fahrzeug-Kamera: null, wenn wir nicht in einem Fahrzeug mit Pose sitzen.
     *  Sonst {x,y,z,yaw,pitch,dritte Person}. */
    static double[] kamera(ClientLevel lv, float partial, float yRot, float xRot) {
        Vehicle f = fahrer;
        if (f == null || !f.poseDa) return null;
        double t = Math.max(0, Math.min(1, partial));
        Vector3d c = new Vector3d(f.posPrev).lerp(f.posCur, t);
        Quaterniond q = new Quaterniond(f.qPrev).slerp(f.qCur, t);
        long jetzt = System.nanoTime();
        double dt = camInit ? Math.max(0.001, Math.min(0.1, (jetzt - camT) / 1e9)) : 0.05;
        camT = jetzt;
        double carYaw = yawVon(q);
        if (!camInit) { camSmooth = carYaw; camYs = c.y; camInit = true; mouseRef = yRot; }
        // Exponential smoothing with 0.35 s for yaw and 0.15 s for height. Example: dt 0.05 closes
        // about 13% of the yaw gap and 28% of the height gap.
        camSmooth += wrap(carYaw - camSmooth) * (1 - Math.exp(-dt / 0.35));
        camYs += (c.y - camYs) * (1 - Math.exp(-dt / 0.15));         // Hoehe, beruhigt Feder-Rattern
        // Mouse yaw relative to its value at entry, so looking around is added on top of the
        // vehicle heading.
        double off = wrap(yRot - mouseRef);
        // First person: eye 1.55 above the seat, unsmoothed vehicle yaw and pitch limited to ±85.
        if (ansicht == 1) {
            double[] st = f.sitze.get(Math.min(meinSitz, f.sitze.size() - 1));
            Vector3d a = q.transform(new Vector3d(st[0], st[1] + 1.55, st[2])).add(c);
            return new double[]{a.x, a.y, a.z, carYaw + off, Math.max(-85, Math.min(85, xRot)), 0};
        }
        double yr = Math.toRadians(camSmooth + off);
        // Chase pitch is limited to -30..60 degrees.
        double pr = Math.toRadians(Math.max(-30, Math.min(60, xRot)));
        // Verfolger: gewünschten Abstand entlang des Blickstrahls auf Hindernisse prüfen
        Vector3d ziel = new Vector3d(c.x, camYs + f.chassis.hy + 0.9, c.z);
        // Unit view direction from yaw and pitch; the camera sits behind the target along its
        // negative.
        Vector3d richt = new Vector3d(-Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr));
        // Example: hz 1.4 gives a wanted distance of 6.68. Probing starts at 0.4 in 0.3 steps; the
        // first block hit pulls the camera 0.4 in front of it, but never closer than 1.2.
        double want = 5.0 + f.chassis.hz * 1.2, frei = want;
        for (double d = 0.4; d <= want; d += 0.3) {
            Vector3d pt = new Vector3d(ziel).fma(-d, richt);
            if (NetHit.raus(lv, pt.x, pt.y, pt.z)) { frei = Math.max(1.2, d - 0.4); break; }
        }
        // an die Wand schnell heranrücken, frei gewordenen Raum langsam wieder öffnen
        kameraAbstand += (frei - kameraAbstand) * (frei < kameraAbstand ? 0.5 : 0.08);
        Vector3d cam = new Vector3d(ziel).fma(-kameraAbstand, richt);
        // The returned angles aim from the camera at the target point rather than reusing yr and
        // pr.
        Vector3d d = new Vector3d(ziel).sub(cam);
        double lyaw = Math.toDegrees(Math.atan2(-d.x, d.z));
        double lpitch = Math.toDegrees(-Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        return new double[]{cam.x, cam.y, cam.z, lyaw, lpitch, 1};
    }

    /**
     * Reads the raw key state by code; the codes used in tick are not remapped through the game
     * options.
     */
    private static boolean taste(int scancode) { return InputConstants.isKeyDown(scancode); }

    /**
     * Static, so the chase distance carries over between frames and rides.
     */
    private static double kameraAbstand = 5.5;
    private static boolean vorher;

    private static int logTick;
    /**
     * When set, it replaces keyboard driving input and disables the shift exit.
     */
    static double[] testEingabe; // Test-Eingabe {gas, lenkung, bremse} statt Tastatur
    private static boolean testWeit; // Test-Einstieg mit großer Reichweite
    /**
     * Used by tick, sitzDarstellung and sitztImFahrzeug, so the body sits this much under the seat
     * point.
     */
    private static final double SITZ_SENKE = 0.35; // Spieler sitzt so viel tiefer als der Sitzpunkt
    /**
     * testWeit is raised to 60 only for this single einsteigen call.
     */
    static void testEinsteigen() { LocalPlayer p = Minecraft.getInstance().player; if (p != null) { testWeit = true; einsteigen(p); testWeit = false; } }
    static void testAussteigen() { LocalPlayer p = Minecraft.getInstance().player; if (p != null) aussteigen(p); }

    /**
     * Runs each client tick: enter/exit and view toggles on key edges, driver input, ownership
     * claim, then pins the player to the seat.
     */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return;
        boolean frei = mc.gui.screen() == null;
        boolean v = frei && taste(25); // einsteigen/aussteigen
        // Acts on the press edge only; vorher holds the previous state so a held key toggles once.
        if (v && !vorher) {
            if (fahrer != null) aussteigen(p); else einsteigen(p);
        }
        vorher = v;
        // Shift = aussteigen, nicht während einer Test-Eingabe
        if (fahrer != null && frei && mc.options.keyShift.isDown() && testEingabe == null) { aussteigen(p); return; }
        // Ansicht umschalten (erste <-> dritte Person), nur wenn wir im Auto sitzen
        boolean c = frei && fahrer != null && taste(6);
        // The previous state is stored on every call; only the toggle is conditional.
        if (c && !ansichtVorher) ansicht = 1 - ansicht; ansichtVorher = c;
        if (fahrer == null) return;
        Vehicle f = fahrer;
        if (ichFahre) {
            // Script-mode log every 20th driver tick; the wheel debug values come from wheel index
            // 4, or the last wheel if there are fewer.
            if (System.getProperty("cryoclient.script") != null && ++logTick % 20 == 0)
                CryoClient.LOG.info("Fahrzeug: spieler=({}, {}, {}) pos=({}, {}, {}) tempo={} gas={} lenk={} masse={} neigung={} boden={} komp0={} sleep={} jf={} vf={} jmax={} gasW={} bEin={}",
                        Math.round(p.getX() * 100) / 100.0, Math.round(p.getY() * 100) / 100.0, Math.round(p.getZ() * 100) / 100.0, Math.round(f.chassis.p.x * 100) / 100.0, Math.round(f.chassis.p.y * 100) / 100.0, Math.round(f.chassis.p.z * 100) / 100.0, Math.round(f.chassis.v.length() * 100) / 100.0, Math.round(f.gas * 100) / 100.0, Math.round(f.lenkung * 100) / 100.0, f.masse, Math.round(Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, f.chassis.q.transform(new Vector3d(0, 1, 0)).y)))) * 10) / 10.0, f.raeder.stream().filter(r -> r.boden).count(), Math.round(f.raeder.get(0).kompression * 1000) / 1000.0, f.chassis.sleep, f.raeder.get(Math.min(4, f.raeder.size() - 1)).dbgJf, f.raeder.get(Math.min(4, f.raeder.size() - 1)).dbgVf, f.raeder.get(Math.min(4, f.raeder.size() - 1)).dbgJmax, f.gas, f.bremsEin);
            // Priority: test input, then zero input while a screen is open, then keyboard.
            if (testEingabe != null) { f.gas = testEingabe[0]; f.lenkung = testEingabe[1]; f.bremsEin = testEingabe[2]; }
            else if (!frei) { f.gas = 0; f.lenkung = 0; f.bremsEin = 0; } // Chat/Menue offen — sonst tippen = Gaskommando
            else {
                Options o = mc.options;
                double g = (o.keyUp.isDown() ? 1 : 0) - (o.keyDown.isDown() ? 1 : 0); // W/S
                double l = (o.keyLeft.isDown() ? 1 : 0) - (o.keyRight.isDown() ? 1 : 0); // A/D
                // First-order smoothing: holding W from rest gives gas 0.3, 0.51, 0.657 …;
                // steering closes 25% of its gap per tick.
                f.gas += (g - f.gas) * 0.3;
                f.lenkung += (l - f.lenkung) * 0.25;
                f.bremsEin = o.keyJump.isDown() ? 1 : 0; // Leertaste = Bremse
            }
            // A chassis that became fixed while still local forces the driver out.
            if (f.chassis.fest && !f.chassis.remote) { aussteigen(p); return; }
            // Claimed on every driver tick; when the chassis is remote, gas is zeroed.
            Sync.beanspruche(f.chassis);
            if (f.chassis.remote) f.gas = 0; // fremd verwaltet: kein Gas
        }
        // Seat index is clamped to the last seat in case the list is shorter than the chosen
        // index.
        double[] st = f.sitze.get(Math.min(meinSitz, f.sitze.size() - 1));
        Vector3d s = f.chassis.q.transform(new Vector3d(st[0], st[1], st[2])).add(f.chassis.p);
        p.setPos(s.x, s.y - SITZ_SENKE, s.z);
        p.setDeltaMovement(0, 0, 0);
        // Vorherige Position auf den vorherigen Sitzpunkt, damit zwischen den Ticks weich interpoliert wird
        if (letzteSitz != null) { p.xo = letzteSitz.x; p.yo = letzteSitz.y - SITZ_SENKE; p.zo = letzteSitz.z; }
        else { p.xo = s.x; p.yo = s.y - SITZ_SENKE; p.zo = s.z; }
        letzteSitz = new Vector3d(s);
        // Keeps fall damage from building up and treats the player as grounded while seated.
        p.resetFallDistance(); p.setOnGround(true);
    }

    /** Darstellung eines Mitfahrers: Position und Yaw seines Sitzes, interpoliert; null, wenn er in keinem bekannten Fahrzeug sitzt. */
    public static double[] sitzDarstellung(UUID id, float partial) {
        Sync.Sitz sz = Sync.sitzVon(id);
        if (sz == null) return null;
        for (Vehicle v : ALLE) {
            if (!sz.gruppe().equals(v.chassis.gruppe) || !v.poseDa) continue;
            double[] st = v.sitze.get(Math.min(sz.nr(), v.sitze.size() - 1));
            double t = Math.max(0, Math.min(1, partial));
            Vector3d c = new Vector3d(v.posPrev).lerp(v.posCur, t);
            Quaterniond q = new Quaterniond(v.qPrev).slerp(v.qCur, t);
            Vector3d s = q.transform(new Vector3d(st[0], st[1] - SITZ_SENKE, st[2])).add(c);
            return new double[]{s.x, s.y, s.z, yawVon(q)};
        }
        return null;
    }

    /** Liegt dieser Punkt auf einem Sitz irgendeines Fahrzeugs? */
    public static boolean sitztImFahrzeug(double x, double y, double z) {
        for (Vehicle v : ALLE) for (int i = 0; i < v.sitze.size(); i++) {
            Vector3d s = sitzWelt(v, i);
            double dx = s.x - x, dy = s.y - SITZ_SENKE - y, dz = s.z - z;
            if (dx * dx + dy * dy + dz * dz < 0.25) return true;
        }
        return false;
    }

    private static Vector3d sitzWelt(Vehicle v, int i) {
        double[] st = v.sitze.get(i);
        return v.chassis.q.transform(new Vector3d(st[0], st[1], st[2])).add(v.chassis.p);
    }

    /** Belegt? Laut Sync, sonst wenn ein anderer Spieler im Sitzradius steht. */
    private static boolean belegt(Vehicle v, int i, LocalPlayer me) {
        ClientLevel lv = Minecraft.getInstance().level;
        if (lv == null) return false;
        if (Sync.sitzBelegt(v.chassis.gruppe, i, me.getUUID())) return true;
        Vector3d s = sitzWelt(v, i);
        for (Player pl : lv.players())
            if (pl != me && pl.distanceToSqr(s.x, s.y, s.z) < 0.81) return true;
        return false;
    }

    /** Freien Sitz wählen: zuerst Fahrersitz (wenn niemand anderes fährt), sonst Beifahrersitz. */
    private static boolean besetze(Vehicle best, LocalPlayer p) {
        int wahl = -1;
        boolean fremdFaehrt = Sync.fremd(best.chassis);
        for (int i = 0; i < best.sitze.size() && wahl < 0; i++)
            if (best.sitze.get(i)[3] > 0.5 && !fremdFaehrt && !belegt(best, i, p)) wahl = i;
        for (int i = 0; i < best.sitze.size() && wahl < 0; i++)
            if (best.sitze.get(i)[3] < 0.5 && !belegt(best, i, p)) wahl = i;
        if (wahl < 0) { p.sendSystemMessage(Component.literal("§7Kein Sitz mehr frei")); return false; }
        fahrer = best; meinSitz = wahl; ichFahre = best.sitze.get(wahl)[3] > 0.5;
        // The player gets an empty ClientInput so movement keys only reach the vehicle.
        gemerkt = p.input; p.input = new ClientInput(); // Spieler-Eingabe während der Fahrt abklemmen
        // Clearing camInit makes kamera reseed its smoothing and mouse reference on its next call.
        best.letzterYaw = null; camInit = false;
        // Cleared so the first seated tick does not interpolate from the seat of an earlier ride.
        letzteSitz = null;
        if (ichFahre) {
            best.chassis.sleep = false;
            Sync.beanspruche(best.chassis);
            MotorSound.start(best);
        }
        Sync.meldeSitz(best.chassis.gruppe, wahl);
        p.sendSystemMessage(Component.literal(ichFahre
                ? "§7Fahrersitz: W/S Gas, A/D Lenken, Leertaste Bremse, C Ansicht, Umschalt/V aussteigen"
                : "§7Beifahrersitz: C Ansicht, Umschalt/V aussteigen"));
        return true;
    }

    /** Nächstes Fahrzeug in Reichweite wählen und einsteigen. */
    private static void einsteigen(LocalPlayer p) {
        Vehicle best = null; double bd = Double.MAX_VALUE;
        for (Vehicle v : ALLE) {
            double d2 = v.chassis.p.distanceSquared(p.getX(), p.getY(), p.getZ());
            double reach = testWeit ? 60 : v.chassis.reach + 2.5;
            if (d2 < reach * reach && d2 < bd) { bd = d2; best = v; }
        }
        if (best == null) { p.sendSystemMessage(Component.literal("§7Kein Fahrzeug in Reichweite (Rechtsklick oder V neben dem Fahrzeug)")); return; }
        besetze(best, p);
    }

    /** Rechtsklick auf ein Fahrzeug: Blickstrahl gegen die vergrößerte Chassis-Box, nächstes getroffenes Fahrzeug besetzen. */
    static boolean rechtsklick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || fahrer != null || mc.gui.screen() != null) return false;
        Vec3 o = p.getEyePosition(), d = p.getLookAngle();
        Vehicle best = null; double bt = 5.5;
        for (Vehicle v : ALLE) {
            Rigid.Box b = v.chassis;
            Vector3d lo = new Quaterniond(b.q).conjugate().transform(new Vector3d(o.x - b.p.x, o.y - b.p.y, o.z - b.p.z));
            Vector3d ld = new Quaterniond(b.q).conjugate().transform(new Vector3d(d.x, d.y, d.z));
            double[] h = {b.hx + 0.3, b.hy + 0.7, b.hz + 0.3}; // Insassen-Volumen
            double t0 = 0, t1 = bt;
            double[] lo3 = {lo.x, lo.y, lo.z}, ld3 = {ld.x, ld.y, ld.z};
            boolean treffer = true;
            for (int k = 0; k < 3 && treffer; k++) {
                // A ray parallel to a slab hits only if its origin lies between that slab's
                // planes.
                if (Math.abs(ld3[k]) < 1e-9) { if (Math.abs(lo3[k]) > h[k]) treffer = false; continue; }
                double a = (-h[k] - lo3[k]) / ld3[k], c = (h[k] - lo3[k]) / ld3[k];
                t0 = Math.max(t0, Math.min(a, c)); t1 = Math.min(t1, Math.max(a, c));
                if (t0 > t1) treffer = false;
            }
            if (treffer && t0 < bt) { bt = t0; best = v; }
        }
        if (best == null) return false;
        if (!besetze(best, p)) return true;
        return true;
    }

    /**
     * fahrer is cleared first so nothing rides on the vehicle during exit. A driver leaves zero
     * input and sends a final position signal.
     */
    private static void aussteigen(LocalPlayer p) {
        Vehicle f = fahrer; fahrer = null;
        if (gemerkt != null) { p.input = gemerkt; gemerkt = null; }
        if (f == null) return;
        if (ichFahre) { f.gas = 0; f.lenkung = 0; f.bremsEin = 0;
            f.sendeLage(); } // letzte Lage melden
        Sync.meldeSitz(f.chassis.gruppe, -1); ichFahre = false;
        double[] st = f.sitze.get(Math.min(meinSitz, f.sitze.size() - 1));
        // The exit point is beside the chassis on the seat's side; example: hx 0.8 puts the player
        // 1.8 out, at seat height plus 0.2.
        double seite = st[0] >= 0 ? f.chassis.hx + 1.0 : -(f.chassis.hx + 1.0); // auf der Seite des Sitzes neben das Chassis
        Vector3d s = f.chassis.q.transform(new Vector3d(seite, st[1] + 0.2, st[2])).add(f.chassis.p);
        p.setPos(s.x, s.y, s.z); // vorherige Position gleichsetzen -> nicht zurückinterpolieren
        p.setDeltaMovement(0, 0, 0); p.xo = s.x; p.yo = s.y; p.zo = s.z;
    }

    /**
     * True only for a registered vehicle that weg has not torn down.
     */
    static boolean laeuft(Vehicle v) { return ALLE.contains(v) && !v.abgezogen; }
    static boolean ichFahreJetzt() { return ichFahre; }
    static boolean faehrt(String gruppe) { return fahrer != null && gruppe != null && gruppe.equals(fahrer.chassis.gruppe); }
    static boolean sitzt() { return fahrer != null; }

    /**
     * Seeded with a fixed value, so its sequence is the same on every run.
     */
    static Random zufall = new Random(7L);
}
