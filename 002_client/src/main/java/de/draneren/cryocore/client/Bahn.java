/*
 * Drives groups, NPCs, rigid bodies or the camera along splines built from JSON point lists given
 * relative to a group origin. element creates, replaces or controls a track, and frame advances
 * every track by the real frame time through schritt, which turns the clock into a spline
 * parameter, reports passed marks and writes the position to the target in anwenden. The camera
 * accessors read the shared track list to blend the player view, the HUD and letterbox bars with
 * the single camera track. Tracks are dropped on a world change, when they finish or on error; any
 * kinematically driven body is first handed back to physics.
 */
package de.draneren.cryocore.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/**
 * Bewegungsbahnen: Animation von Gruppen, NPCs, Koerpern und der
 * Kamera entlang eines Splines. Eine Bahn laeuft einmal, als Schleife
 * oder hin+her; mehrere gleichzeitig sind erlaubt, Kamera-Bahn gibt es
 * hoechstens eine.
 */
public final class Bahn {
    private Bahn() {}

    /**
     * Per-track state: the spline and its parsed options, plus the running clock, the last spline
     * parameter, the current round and the last sample in pos.
     */
    private static final class B {
        String id, gruppe, zielGruppe, zielKGruppe, zielNpc;
        int    zielKIdx = -1;
        double gruppenYaw;                 // letzte Ausrichtung der Zielgruppe
        boolean ausrichten;
        Spline  sp;
        double  ox, oy, oz;                // Komponenten-Origin
        double  dauer, verz, blende;
        DoubleUnaryOperator ease;
        int     modus;                     // 0 einmal, 1 Schleife, 2 hin+her
        boolean kamera, pause, fertig, nachlauf, gestartet;
        int     blickModus;                // 0 Bahn, 1 Spieler, 2 fester Punkt, 3 Gruppe
        double[] blickPunkt;               // absolut (Op-Koordinaten + Origin)
        String  blickGruppe;               // Blick folgt dem Origin dieser Gruppe
        boolean hudAus;
        double  balken;
        double[] markenU = new double[0];
        String[] markenName = new String[0];
        double t, prevU, tFertig, tKamera; // Bahn-Uhr, Nach-Uhr
        int    runde;                      // aktuelle Schleifenrunde
        /**
         * Spline sample filled by Spline.at: pos[0..2] is the world point and pos[3..5] is used as
         * a direction vector; pos[4] goes into asin, so it is expected to lie in -1..1.
         */
        double[] pos = new double[6];
        /**
         * NaN means the camera track has not been applied yet; the camera accessors skip the track
         * until anwenden sets a view.
         */
        double yaw = Double.NaN, pitch;
    }

    private static final List<B> BAHNEN = new ArrayList<>();
    private static final int MAX_BAHNEN = 16;
    private static final int MAX_MARKEN = 32;
    /**
     * Time of the last frame. element resets it because frame returns early on an empty list
     * without updating it, which would otherwise feed a huge first dt.
     */
    private static long    letzte = System.nanoTime();

    /** Legt eine Bahn an, ersetzt sie oder steuert sie per op (stop, pause, weiter). */
    static void element(String gruppe, double ox, double oy, double oz,
                         JsonObject o) {
        String id = o.has("id") ? o.get("id").getAsString() : gruppe + "#bahn";
        if (o.has("op")) {
            // Steuerbefehl an alle Bahnen dieser id
            String op = o.get("op").getAsString();
            // Runs backwards so that removing entry i does not skip the next match.
            for (int i = BAHNEN.size() - 1; i >= 0; i--) {
                B b = BAHNEN.get(i);
                if (!b.id.equals(id)) continue;
                switch (op) {
                    case "stop" -> {
                        // A running camera track is not cut off; it enters the fade-out phase and
                        // is removed later by schritt once blende has elapsed.
                        if (b.kamera && !b.fertig) {
                            b.fertig = true; b.tFertig = b.t; b.nachlauf = true;
                        } else if (loslassen(b)) BAHNEN.remove(i);
                    }
                    case "pause"  -> b.pause = true;
                    case "weiter" -> b.pause = false;
                    default -> {}
                }
            }
            return;
        }
        double[][] pts = punkte(o.get("punkte"), ox, oy, oz);
        Spline sp = Spline.bauen(pts, o.has("typ") ? o.get("typ").getAsString() : "catmull",
            o.has("geschlossen") && o.get("geschlossen").getAsBoolean());
        // A missing point array, an unknown type or a zero-length curve all reject the definition
        // with a warning.
        if (sp == null || sp.laenge < 1.0e-6) {
            CryoClient.LOG.warn("CryoCore: Bahn '{}' unbrauchbar (Punkte?)", id);
            return;
        }
        // Re-sending an id replaces the track; loslassen always returns true, so the body release
        // happens as a side effect of the filter.
        BAHNEN.removeIf(x -> x.id.equals(id) && loslassen(x)); // Update = Neu-Anlage
        if (BAHNEN.size() >= MAX_BAHNEN) { CryoClient.LOG.warn("CryoCore: zu viele Bahnen"); return; }
        B b = new B();
        b.id = id; b.gruppe = gruppe; b.sp = sp;
        b.ox = ox; b.oy = oy; b.oz = oz;
        double tempo = o.has("tempo") ? Math.max(0.05, o.get("tempo").getAsDouble()) : 4.0;
        // Without an explicit duration it follows from length and speed: a 20-block spline at the
        // default tempo 4 gives dauer 5 s.
        b.dauer  = o.has("dauer") ? Math.max(0.05, o.get("dauer").getAsDouble()) : sp.laenge / tempo;
        b.verz   = o.has("verzoegerung") ? Math.max(0.0, o.get("verzoegerung").getAsDouble()) : 0.0;
        b.blende = o.has("blende") ? Math.max(0, Math.min(5, o.get("blende").getAsDouble())) : 0.6;
        b.ease   = Ease.get(o.has("ease") ? o.get("ease").getAsString() : "linear");
        String m = o.has("modus") ? o.get("modus").getAsString() : "einmal";
        b.modus = m.equals("schleife") ? 1 : m.equals("hinher") ? 2 : 0;
        b.ausrichten = o.has("ausrichten") && o.get("ausrichten").getAsBoolean();
        String z = o.has("ziel") ? o.get("ziel").getAsString() : "";
        if (z.equals("kamera")) b.kamera = true;
        else if (z.startsWith("gruppe:")) b.zielGruppe = z.substring(7);
        else if (z.startsWith("npc:"))    b.zielNpc = z.substring(4);
        else if (z.startsWith("koerper:")) {               // "koerper:gruppe/idx"
            int sl = z.lastIndexOf('/');
            // Requires a non-empty group name between the prefix and the last slash; a non-numeric
            // index clears the group, so no body is driven.
            if (sl > "koerper:".length()) {
                try { b.zielKGruppe = z.substring("koerper:".length(), sl);
                      b.zielKIdx = Integer.parseInt(z.substring(sl + 1)); }
                catch (NumberFormatException e) { b.zielKGruppe = null; }
            }
        }
        // Blickziel
        JsonElement bl = o.get("blick");
        // A three-element array is a fixed look-at point, shifted by the origin like the track
        // points.
        if (bl != null && bl.isJsonArray() && bl.getAsJsonArray().size() >= 3) {
            b.blickModus = 2;
            JsonArray ba = bl.getAsJsonArray();
            b.blickPunkt = new double[]{ox + ba.get(0).getAsDouble(),
                                        oy + ba.get(1).getAsDouble(),
                                        oz + ba.get(2).getAsDouble()};
        } else if (bl != null && bl.isJsonPrimitive()
                && bl.getAsString().equals("spieler")) {
            b.blickModus = 1;
        } else if (bl != null && bl.isJsonPrimitive()
                && bl.getAsString().startsWith("gruppe:")) {
            b.blickModus = 3;
            b.blickGruppe = bl.getAsString().substring("gruppe:".length());
        }
        // The HUD is hidden only when "hud" is explicitly false.
        b.hudAus = o.has("hud") && !o.get("hud").getAsBoolean();
        b.balken = o.has("balken") ? Math.max(0, Math.min(0.25, o.get("balken").getAsDouble())) : 0.0;
        if (o.has("marken") && o.get("marken").isJsonArray()) {
            JsonArray ma = o.getAsJsonArray("marken");
            int n = Math.min(MAX_MARKEN, ma.size());
            b.markenU = new double[n]; b.markenName = new String[n];
            for (int i = 0; i < n; i++) {
                JsonArray e = ma.get(i).getAsJsonArray();
                // Marks are positions on the spline parameter, clamped to 0..1; unnamed marks are
                // called m0, m1, and so on.
                b.markenU[i] = Mth.clamp(e.get(0).getAsDouble(), 0.0, 1.0);
                b.markenName[i] = e.size() > 1 ? e.get(1).getAsString() : ("m" + i);
            }
        }
        // Starting clock offset in seconds, so a track can begin part-way through. It also runs
        // against verzoegerung.
        b.t = o.has("ab") ? Math.max(0, Math.min(3600, o.get("ab").getAsDouble())) : 0.0;
        // Only one camera track may exist, so a new one evicts the old one without a fade.
        if (b.kamera) BAHNEN.removeIf(x -> x.kamera);    // genau EINE Kamera
        BAHNEN.add(b);
        letzte = System.nanoTime();
    }

    /** Punkte als Weltpunkte aus {x,y,z}-Arrays relativ zum Origin; null ohne Array. */
    private static double[][] punkte(JsonElement je, double ox, double oy, double oz) {
        if (je == null || !je.isJsonArray()) return null;
        JsonArray a = je.getAsJsonArray();
        double[][] p = new double[a.size()][];
        for (int i = 0; i < a.size(); i++) {
            JsonArray q = a.get(i).getAsJsonArray();
            p[i] = new double[]{ox + q.get(0).getAsDouble(), oy + q.get(1).getAsDouble(),
                                oz + q.get(2).getAsDouble()};
        }
        return p;
    }

    // --- Frame-Schleife ---------------------------------------------------

    static void frame() {
        if (BAHNEN.isEmpty()) return;
        long jetzt = System.nanoTime();
        // Capped at 0.1 s so a stall does not make tracks jump ahead.
        double dt = Math.min(0.1, (jetzt - letzte) / 1.0e9);
        letzte = jetzt;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) { BAHNEN.clear(); return; }   // Weltenwechsel
        // The clock stamp has already been advanced, so time spent in a menu is dropped rather
        // than caught up later.
        if (mc.isPaused()) return;                          // Menue friert die Uhr ein
        for (int i = BAHNEN.size() - 1; i >= 0; i--) {
            B b = BAHNEN.get(i);
            try {
                // A track that reports false is released and removed. Any exception also removes
                // only that track and is reported, while the others keep running.
                if (!schritt(b, dt) && loslassen(b)) BAHNEN.remove(i);
            } catch (RuntimeException e) {
                BAHNEN.remove(i);
                loslassen(b);
                Safe.report("Bahn", e);
            }
        }
    }

    /** Gibt den gefuehrten Koerper an die Physik zurueck; immer true (fuer removeIf und Bedingungen). */
    private static boolean loslassen(B b) {
        if (b.zielKGruppe != null) Rigid.kinematikEnde(Sync.box(b.zielKGruppe, b.zielKIdx));
        return true;
    }

    /** Einen Schritt fahren; false = Bahn raus. */
    private static boolean schritt(B b, double dt) {
        // Fade-out phase: the target is no longer moved and only the clock advances. The track
        // survives until blende seconds have passed since tFertig, and with blende 0 it goes at
        // once.
        if (b.fertig) {                                     // Ausklang: Wirkung steht, Nach-Uhr laeuft
            b.t += dt;
            return b.nachlauf && b.t - b.tFertig < b.blende;
        }
        if (b.pause) return true;
        b.t += dt;
        b.tKamera += dt;
        double lt = b.t - b.verz;
        double u;
        if (lt <= 0) {
            u = 0;
        } else {
            // Phase and parameter, for example dauer 4, verz 1 and t 6 give lt 5, ph 1.25, pass 1
            // and f 0.25. In back-and-forth mode the odd pass runs backwards, so ease gets 0.75.
            double ph = lt / b.dauer;
            int pass = (int) Math.floor(ph);
            double f = ph - pass;
            if (b.modus == 0 && ph >= 1) { f = 1; pass = 0; }
            boolean rueck = b.modus == 2 && (pass & 1) == 1;
            // When a loop wraps, marks between the last position and 1.0 are reported first, then
            // the round signal, and the new round counts from 0.
            if (b.modus == 1 && pass > b.runde) {            // Rundenwechsel: restliche Marken melden
                marken(b, b.prevU, 1.0, false);
                b.runde = pass; b.prevU = 0; meldung(b, "bahn:runde", null, 1.0, false);
            } else if (b.modus == 2 && pass > b.runde) {
                // In back-and-forth mode the turn is at either end: the rest of the run is
                // reported towards whichever end prevU was nearer.
                marken(b, b.prevU, b.prevU > 0.5 ? 1.0 : 0.0, b.prevU <= 0.5);
                b.runde = pass; b.prevU = b.prevU > 0.5 ? 1.0 : 0.0;
            }
            u = b.ease.applyAsDouble(rueck ? 1.0 - f : f);
            // On the first moving step prevU is taken from u, so marks skipped by a start offset
            // or the first jump are not reported.
            if (!b.gestartet) { b.gestartet = true; b.prevU = u; b.runde = pass; }
            marken(b, b.prevU, u, u < b.prevU);
            b.prevU = u;
            if (b.modus == 0 && ph >= 1) {                   // Ende
                b.sp.at(1.0, b.pos);
                // Passing dt 1.0 makes the camera smoothing factor reach 1, so the final view
                // lands exactly on the target.
                anwenden(b, 1.0);
                meldung(b, "bahn:ende", null, 1.0, false);
                // The camera track stays alive in fade-out so the view blends back to the player;
                // other tracks end at once.
                if (b.kamera) { b.fertig = true; b.nachlauf = true; b.tFertig = b.t; return true; }
                return false;
            }
        }
        b.sp.at(u, b.pos);
        anwenden(b, dt);
        return true;
    }

    private static void anwenden(B b, double dt) {
        if (b.zielGruppe != null) {
            // The heading is updated only when the horizontal direction is not near zero, so a
            // vertical section keeps the last yaw.
            if (b.ausrichten && b.pos[3] * b.pos[3] + b.pos[5] * b.pos[5] > 1e-8)
                b.gruppenYaw = Math.toDegrees(Math.atan2(-b.pos[3], b.pos[5]));
            Overlay.setOrigin(b.zielGruppe, b.pos[0], b.pos[1], b.pos[2],
                b.ausrichten ? b.gruppenYaw : Double.NaN);
        }
        if (b.zielNpc != null)
            Npc.setze(b.zielNpc, b.pos[0], b.pos[1], b.pos[2],
                (float) Math.toDegrees(Math.atan2(-b.pos[3], b.pos[5])), false);
        if (b.zielKGruppe != null)
            // Koerper kinematisch fuehren
            Rigid.kinematik(Sync.box(b.zielKGruppe, b.zielKIdx),
                b.pos[0], b.pos[1], b.pos[2],
                b.ausrichten ? Math.atan2(b.pos[3], b.pos[5]) : Double.NaN);
        if (b.kamera) {
            double[] bg = b.blickModus == 3 ? Overlay.origin(b.blickGruppe) : null;
            if (bg != null) b.blickPunkt = bg;               // Blick folgt der Gruppe
            // If the followed group has no origin and no point is known yet, the view falls back
            // to looking along the track.
            if (b.blickModus == 3 && b.blickPunkt == null) b.blickModus = 0;
            double ty, tp;
            if (b.blickModus == 2 || b.blickModus == 3) {    // auf den Blickpunkt sehen
                double dx = b.blickPunkt[0] - b.pos[0], dy = b.blickPunkt[1] - b.pos[1],
                       dz = b.blickPunkt[2] - b.pos[2];
                ty = Math.toDegrees(Math.atan2(-dx, dz));
                tp = -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
            } else {
                ty = Math.toDegrees(Math.atan2(-b.pos[3], b.pos[5]));
                tp = -Math.toDegrees(Math.asin(
                    Mth.clamp(b.pos[4], -1.0, 1.0)));
            }
            if (Double.isNaN(b.yaw)) { b.yaw = ty; b.pitch = tp; }
            else {
                // Exponential follow: at dt 0.05 the view closes 35% of the gap per frame. Yaw
                // uses the wrapped difference so it turns the short way around 180.
                double k = Math.min(1.0, dt * 7.0);          // Nachlaufen, nie Einrasten
                b.yaw   += Mth.wrapDegrees(ty - b.yaw) * k;
                b.pitch += (tp - b.pitch) * k;
            }
        }
    }

    private static void marken(B b, double von, double bis, boolean rueck) {
        // Forward runs use (lo, hi] and backward runs [lo, hi), so a mark sitting exactly on a
        // step boundary fires once, not twice.
        if (von == bis) return;
        double lo = Math.min(von, bis), hi = Math.max(von, bis);
        for (int i = 0; i < b.markenU.length; i++) {
            double m = b.markenU[i];
            if (rueck ? (m >= lo && m < hi) : (m > lo && m <= hi))
                meldung(b, "bahn:marke", b.markenName[i], m, rueck);
        }
    }

    private static void meldung(B b, String kind, String marke, double u, boolean rueck) {
        double[] p = new double[6];
        // The report carries the spline point at u, not the target's current position.
        b.sp.at(u, p);
        JsonObject o = new JsonObject();
        o.addProperty("id", b.id);
        o.addProperty("g", b.gruppe == null ? "" : b.gruppe);
        if (marke != null) o.addProperty("m", marke);
        // u is rounded to three decimals and coordinates to two before being sent as JSON through
        // Overlay.signal.
        o.addProperty("u", Math.round(u * 1000) / 1000.0);
        if (rueck) o.addProperty("r", 1);
        o.addProperty("x", Math.round(p[0] * 100) / 100.0);
        o.addProperty("y", Math.round(p[1] * 100) / 100.0);
        o.addProperty("z", Math.round(p[2] * 100) / 100.0);
        Overlay.signal(kind, o.toString());
    }

    // --- Kamera-Zugriff ---------------------------------------------------

    public static boolean kameraAktiv() {
        // Counts only a camera track that has already produced a view.
        for (B b : BAHNEN)
            if (b.kamera && !Double.isNaN(b.yaw)) return true;
        return false;
    }

    /**
     * Kameraposition samt Blick (yaw,pitch), ueber die Blende zwischen
     * Spielerkamera und Bahn gemischt. {@code null}, solange keine
     * Kamera-Bahn faehrt oder die Blende bei null steht.
     */
    public static double[] kamera(double nx, double ny, double nz, double nyaw, double npitch) {
        for (B b : BAHNEN) {
            if (!b.kamera || Double.isNaN(b.yaw)) continue;
            double w;
            // While running, the blend ramps from 0 to 1 over blende seconds after verz, with
            // blende 0 as a hard cut. In fade-out it ramps back down.
            if (b.fertig) w = 1.0 - (b.t - b.tFertig) / Math.max(0.001, b.blende);
            else w = b.blende <= 0 ? (b.t >= b.verz ? 1 : 0)
                                   : (b.t - b.verz) / b.blende;
            w = Mth.clamp(w, 0.0, 1.0);
            if (w <= 0) return null;                         // Vanilla
            // Smoothstep easing: w 0.25 gives s 0.15625 and w 0.5 gives 0.5.
            double s = w * w * (3 - 2 * w);                  // smooth
            // In player-look mode the track moves only the position and the player keeps control
            // of yaw and pitch.
            double yaw = b.blickModus == 1 ? nyaw : b.yaw;
            double pit = b.blickModus == 1 ? npitch : b.pitch;
            return new double[]{
                nx + (b.pos[0] - nx) * s,
                ny + (b.pos[1] - ny) * s,
                nz + (b.pos[2] - nz) * s,
                nyaw + Mth.wrapDegrees(yaw - nyaw) * s,
                npitch + (pit - npitch) * s
            };
        }
        return null;
    }

    /**
     * HUD-Gating: eine Kamera-Bahn will das HUD weg und ist in Fahrt
     * oder hat noch weniger als die halbe Blende Ausklang hinter sich.
     */
    public static boolean hudAus() {
        // The HUD returns halfway through the fade-out, not at its end.
        for (B b : BAHNEN)
            if (b.kamera && b.hudAus && !Double.isNaN(b.yaw)
                    && !(b.fertig && b.t - b.tFertig >= b.blende * 0.5)) return true;
        return false;
    }

    /** Cinemascope-Balken der Kamera-Bahn (0..0,25 der Hoehe pro Seite). */
    public static void balken(GuiGraphicsExtractor g, int gw, int gh) {
        for (B b : BAHNEN) {
            if (!b.kamera || b.balken <= 0 || Double.isNaN(b.yaw)) continue;
            double w = b.fertig ? (1.0 - (b.t - b.tFertig) / Math.max(0.001, b.blende))
                : b.blende <= 0 ? 1.0 : (b.t - b.verz) / b.blende;
            w = Mth.clamp(w, 0.0, 1.0);
            if (w <= 0) continue;
            // Bar height per side uses the same smoothstep weight as the camera: gh 480, balken
            // 0.1 and full weight give 48 pixels top and bottom.
            int h = (int) Math.round(gh * b.balken * w * w * (3 - 2 * w));
            if (h > 0) {
                g.fill(0, 0, gw, h, 0xFF000000);
                g.fill(0, gh - h, gw, gh, 0xFF000000);
            }
            // Only the first camera track with bars is drawn.
            return;
        }
    }

    /** Die Bahnen der Gruppe gehen mit (Kamera-Bahnen enden sanft). */
    static void vergiss(String gruppe) {
        // Non-camera tracks of the group are released and removed now. Camera tracks are switched
        // to fade-out and left for frame to remove.
        BAHNEN.removeIf(b -> {
            if (!gruppe.equals(b.gruppe)) return false;
            if (!b.kamera) return loslassen(b);
            if (!b.fertig) { b.fertig = true; b.tFertig = b.t; b.nachlauf = true; }
            return false;
        });
    }

    static int  anzahl() { return BAHNEN.size(); }
    /**
     * Clears without loslassen, so any kinematically driven body is not handed back here.
     */
    static void reset()  { BAHNEN.clear(); }
}
