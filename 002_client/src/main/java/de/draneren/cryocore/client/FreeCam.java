package de.draneren.cryocore.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Freie Kamera zum Filmen: frei fliegen, das echte HUD verstecken,
 * Sichtfeld und Tempo verstellen.
 *
 * Technik:
 *   - Spieler-Input wird auf einen leeren ClientInput getauscht, damit der
 *     Spieler stehen bleibt, solange die Kamera fliegt.
 *   - Position wird selbst gerechnet aus den gedrückten Bewegungstasten und
 *     der übergebenen Blickrichtung (yaw/pitch).
 *   - Befehle fürs Drumherum: Sichtfeld, Tempo, Rolle, HUD, Platz.
 *
 * Alles, was du anschaust, muss schon geladen sein.
 */
public final class FreeCam {
    private FreeCam() {}

    private static boolean an;
    private static Vec3 pos = Vec3.ZERO;
    /**
     * Negative means no speed chosen yet; the first an() then takes the configured camera speed,
     * and later calls keep the last one set.
     */
    private static double tempo = -1;
    private static double fov = -1;       // -1 = Spieleinstellung
    private static double rolle = 0;      // Grad
    private static long frameNs;
    private static ClientInput gemerkt;
    private static boolean hudVersteckt;
    public  static boolean on()           { return an; }

    public static String an() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer spieler = mc.player;
        if (spieler == null) return "Nicht im Spiel";
        if (an) return "Kamera läuft schon";
        an = true;
        if (tempo < 0) tempo = Cfg.kameraTempo();
        // The camera starts where the view currently is, so switching on causes no jump.
        pos = mc.gameRenderer.mainCamera().position();
        // The real input is kept so aus() can put it back; the empty ClientInput stops the player
        // moving while the camera flies.
        gemerkt = spieler.input;
        spieler.input = new ClientInput();
        // Resets the frame clock so the first frame does not move by the whole time since the last
        // run.
        frameNs = System.nanoTime();
        return "Freie Kamera an · WASD fliegen, Leertaste hoch, Umschalt runter, Sprint = schnell, Mausrad = Tempo";
    }

    public static String aus() {
        Minecraft mc = Minecraft.getInstance();
        if (!an) return "Kamera ist nicht an";
        an = false;
        // Eingabe nur zurückgeben, wenn noch ein Spieler da ist.
        if (mc.player != null && gemerkt != null) mc.player.input = gemerkt;
        gemerkt = null;
        fov = -1;
        rolle = 0;
        // Only undoes an HUD hide that this class made, so an HUD the user hid with F1 alone is
        // left alone.
        if (hudVersteckt) { mc.gui.hud.toggle(); hudVersteckt = false; }
        return "Freie Kamera aus";
    }

    public static String fov(double wert) { fov = Math.max(10, Math.min(110, wert)); return "Sichtfeld " + (int) fov; }

    public static String roll(double grad) { rolle = grad; return "Rolle " + grad + "°"; }

    public static String speed(double wert) { tempo = Math.max(1, Math.min(60, wert)); return "Tempo " + tempo + " Blöcke/s"; }

    /** HUD an/aus. */
    public static String hud() {
        Minecraft mc = Minecraft.getInstance();
        mc.gui.hud.toggle();
        hudVersteckt = !hudVersteckt;
        return hudVersteckt ? "HUD aus (/cfoto hud oder F1 bringt es zurück)" : "HUD an";
    }

    public static String platz() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return "Nicht im Spiel";
        pos = mc.player.getEyePosition();
        return "Kamera am Spieler";
    }

    /** Kamerarolle in Grad. */
    public static double roll() { return rolle; }

    /** Kameradaten des eigenen Fahrzeugs. */
    public static double[] fahrzeugKamera(ClientLevel lv, float partial, float yaw, float pitch) {
        return Vehicle.kamera(lv, partial, yaw, pitch);
    }

    /** Ob ich gerade in einem Fahrzeug sitze. */
    public static boolean imFahrzeug() { return Vehicle.sitzt(); }

    /** Liefert true, wenn das Mausrad für die Kamera gebraucht wird. */
    public static boolean scroll(double unten) {
        if (!an) return false;
        // Each wheel step changes speed by a factor, clamped to 1..60 blocks per second: 10
        // becomes 12.5 downward or 8 upward.
        tempo = Math.max(1, Math.min(60, tempo * (unten > 0 ? 1.25 : 0.8)));
        return true;
    }

    /**
     * Einmal pro Frame: bewegt die Kamera anhand der gedrückten Tasten und
     * der Blickrichtung und liefert die neue Position. Bei offenem Bildschirm
     * bleibt sie stehen.
     */
    public static Vec3 frame(float yaw, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        long jetzt = System.nanoTime();
        // Frame time is capped at 0.1 s, so after a pause or a slow frame the camera moves at most
        // tempo * 0.1 blocks (sprint times four).
        double dt = Math.min(0.1, (jetzt - frameNs) / 1_000_000_000.0);
        // The clock also advances while a screen is open, so closing it does not cause a catch-up
        // jump.
        frameNs = jetzt;
        if (mc.gui.screen() == null && mc.player != null) {
            double lr = Math.toRadians(yaw), pr = Math.toRadians(pitch);
            // Forward vector from yaw and pitch: yaw 0, pitch 0 gives (0, 0, 1); pitch 90 gives
            // straight down.
            Vec3 vor = new Vec3(-Math.sin(lr) * Math.cos(pr), -Math.sin(pr), Math.cos(lr) * Math.cos(pr));
            // Right stays horizontal, so strafing never changes height.
            Vec3 rechts = new Vec3(-Math.cos(lr), 0, -Math.sin(lr));
            Vec3 w = Vec3.ZERO;
            if (mc.options.keyUp.isDown())    w = w.add(vor);
            if (mc.options.keyDown.isDown())  w = w.subtract(vor);
            if (mc.options.keyRight.isDown()) w = w.add(rechts);
            if (mc.options.keyLeft.isDown())  w = w.subtract(rechts);
            if (mc.options.keyJump.isDown())  w = w.add(0, 1, 0);
            if (mc.options.keyShift.isDown()) w = w.add(0, -1, 0);
            // Normalising keeps diagonal and vertical combinations at the same speed; the
            // threshold skips opposite keys that cancel out, which cannot be normalised.
            if (w.lengthSqr() > 1.0e-6) pos = pos.add(w.normalize().scale(tempo * (mc.options.keySprint.isDown() ? 4 : 1) * dt));
        }
        return pos;
    }

    /** Setzt das eigene Sichtfeld, falls eins gewählt ist. */
    public static void onFov(ViewportEvent.ComputeFov e) {
        if (an && fov > 0) e.setFOV((float) fov);
    }

    /**
     * Unlike aus(), returns neither the player input nor the HUD state; tempo is kept.
     */
    public static void reset() { an = false; gemerkt = null; fov = -1; rolle = 0; }
}
