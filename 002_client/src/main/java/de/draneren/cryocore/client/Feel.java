package de.draneren.cryocore.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Spielgefühl (Game Feel): Bildschirm-Wackeln, FOV-Kick, Zeitlupe und Hitstop.
 *
 * Wackeln wirkt als Kamera-Rotation; mit Radius bebt nur, was nahe ist, und ein
 * Pufferlimit begrenzt gleichzeitige Erschütterungen. Alle Effekte werden vom
 * Client selbst zeitlich ausgespielt.
 */
final class Feel {
    private Feel() {}

    // -- Bildschirm-Wackeln -----------------------------------------------------

    private static final class Shake {
        final double x;
        final double y;
        final double z;
        final double amp;
        final double dur;
        final double radius;
        final double phase;
        final long start = System.nanoTime();

        Shake(double x, double y, double z, double amp, double dur, double radius) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.amp = amp;
            this.dur = dur;
            this.radius = radius;
            // A random phase per shake keeps simultaneous shakes from moving in lockstep.
            this.phase = Math.random() * 100.0;
        }
    }

    private static final List<Shake> SHAKES = new ArrayList<>();
    private static final int MAX_SHAKES = 16;

    /** Fügt ein Wackeln bei (x,y,z) hinzu. radius <= 0 = global. */
    static void wackeln(double x, double y, double z, double amp, double dauer, double radius) {
        if (Cfg.feelStaerke() <= 0.0 || !(amp > 0.0) || !(dauer > 0.0)) return;
        // When full, the oldest shake is dropped so the newest always plays.
        if (SHAKES.size() >= MAX_SHAKES) SHAKES.remove(0);
        // Amplitude is capped at 8 and duration at 5 seconds; the negated checks above also reject
        // NaN.
        SHAKES.add(new Shake(x, y, z, Math.min(amp, 8.0), Math.min(dauer, 5.0), radius));
    }

    // -- FOV-Kick ----------------------------------------------------------------

    private static double fovDelta;
    private static double fovDauer;
    private static long fovStart;

    static void fov(double delta, double dauer) {
        if (Cfg.feelStaerke() <= 0.0) return;
        fovDelta = Math.max(-40.0, Math.min(40.0, delta));
        fovDauer = Math.max(0.05, Math.min(5.0, dauer));
        fovStart = System.nanoTime();
    }

    // -- Zeitlupe ---------------------------------------------------------------

    private static double zeitFaktor = 1.0;
    private static int zeitRest;

    static void zeitlupe(double faktor, double dauer) {
        if (!Cfg.feelZeit()) return;
        zeitFaktor = Math.max(0.05, Math.min(1.0, faktor));
        // Seconds become 20 ticks each, clamped to 1..200; 0.5 s gives 10 ticks.
        zeitRest = (int) Math.max(1, Math.min(200, Math.round(dauer * 20.0)));
    }

    // -- HITSTOP: der Treffmoment ----------------------------------------------
    // Ein Treffer friert die Welt für wenige Ticks ein (Faktor 0).
    private static int hitstopRest;

    static void hitstop(int ticks) {
        if (!Cfg.feelZeit()) return;
        // A new hitstop never shortens a running one; it keeps the longer remainder, at most 20
        // ticks.
        hitstopRest = Math.max(hitstopRest, Math.max(0, Math.min(20, ticks)));
    }

    /** Je Client-Tick: Zeitlupe/Hitstop weiterzählen. */
    static void tick() {
        // Slow motion does not count down while hitstop runs, so hitstop pauses it rather than
        // using it up.
        if (hitstopRest > 0) hitstopRest--;
        else if (zeitRest > 0) zeitRest--;
    }

    /** Aktueller Weltzeit-Faktor für den Client-Tick (0 im Hitstop, 1 wenn frei). */
    static double zeit() {
        if (hitstopRest > 0) return 0.0;
        if (zeitRest <= 0) return 1.0;
        // Weich hochfahren in den letzten 6 Ticks, damit die Freigabe nicht knallt.
        return zeitRest > 6 ? zeitFaktor : zeitFaktor + (1.0 - zeitFaktor) * (1.0 - zeitRest / 6.0);
    }

    /** Wendet das Wackeln auf die Kamerawinkel an. */
    static void onAngles(ViewportEvent.ComputeCameraAngles e) {
        if (SHAKES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        long jetzt = System.nanoTime();
        double yaw = 0, pitch = 0, roll = 0;
        double st = Cfg.feelStaerke();
        // Iterating backwards allows removing expired shakes while looping.
        for (int i = SHAKES.size() - 1; i >= 0; i--) {
            Shake s = SHAKES.get(i);
            double age = (jetzt - s.start) / 1e9;
            if (age >= s.dur) {
                SHAKES.remove(i);
                continue;
            }
            double f = 1.0;
            if (s.radius > 0) {
                double dx = cam.x - s.x, dy = cam.y - s.y, dz = cam.z - s.z;
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Falloff: at half the radius f is 0.25 after squaring; beyond the radius it is 0.
                f = Math.max(0.0, 1.0 - d / s.radius);
                f *= f; // Quadratischer Abfall: die Nähe trägt das Gefühl
            }
            // Quadratisches Abklingen, überlagerte Frequenzen.
            double k = 1.0 - age / s.dur;
            // Squared decay: halfway through the shake k = 0.5 leaves a quarter of the amplitude.
            double a = s.amp * k * k * f * st;
            yaw += a * (Math.sin(age * 53.0 + s.phase) + 0.5 * Math.sin(age * 91.0 + s.phase * 2.0));
            pitch += a * 0.8 * (Math.sin(age * 61.0 + s.phase * 3.0) + 0.4 * Math.sin(age * 83.0 + s.phase));
            roll += a * 0.5 * Math.sin(age * 43.0 + s.phase * 5.0);
        }
        e.setYaw((float) (e.getYaw() + yaw));
        e.setPitch((float) (e.getPitch() + pitch));
        e.setRoll((float) (e.getRoll() + roll));
    }

    static void onFov(ViewportEvent.ComputeFov e) {
        if (fovDelta == 0.0) return;
        double age = (System.nanoTime() - fovStart) / 1e9;
        if (age >= fovDauer) {
            fovDelta = 0.0;
            return;
        }
        double k = 1.0 - age / fovDauer;
        // Same squared fade as the shake; the kick drops to a quarter halfway through its
        // duration.
        e.setFOV((float) (e.getFOV() + fovDelta * k * k * Cfg.feelStaerke()));
    }

    /** Alles zurück auf Anfang. */
    static void reset() {
        SHAKES.clear();
        fovDelta = 0.0;
        hitstopRest = 0;
        zeitRest = 0;
        zeitFaktor = 1.0;
    }
}
