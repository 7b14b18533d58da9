package de.draneren.cryocore.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;

/** Sequenzen: zeitgesteuerte Abfolgen von Befehlen.

    Ein Skript schickt eine Liste [t, [args…]]-Schritte, die clientseitig ausgeführt werden.
    Spezialbefehl: [t, ["v","signal",name]] feuert das Signal sequenz:schritt. */
final class Sequenz {
    private Sequenz() {}

    private static final class S {
        String id;
        String gruppe;
        double[] t;          // Startzeiten, sortiert
        JsonArray[] el;      // Schrittbefehle parallel
        double dauer;        // Periode im Modus schleife
        double verz;         // Verzögerung vor t=0
        double tempo = 1.0;  // Zeitfaktor
        double zeit;         // vergangene Zeit einschließlich Verzögerung
        boolean schleife;
        boolean pause;       // per op "pause" angehalten
        int naechster;       // Index des nächsten zu feuernden Schritts
    }

    private static final int MAX = 16; // parallele Sequenzen
    private static final int MAX_SCHRITTE = 256;
    private static final List<S> LISTE = new ArrayList<>();
    private static long letzte = System.nanoTime();

    /** Startet, ersetzt oder steuert (op: stop/pause/weiter) eine Sequenz. */
    static void element(String gruppe, JsonObject o) {
        String id = o.has("id") ? o.get("id").getAsString() : gruppe + "#seq";
        if (o.has("op")) {
            // Steuerung laufender Sequenzen
            String op = o.get("op").getAsString();
            for (int i = LISTE.size() - 1; i >= 0; i--) {
                S s = LISTE.get(i);
                if (!s.id.equals(id)) continue;
                switch (op) {
                    case "stop" -> LISTE.remove(i);
                    case "pause" -> s.pause = true;
                    case "weiter" -> s.pause = false;
                }
            }
            return;
        }
        if (!o.has("schritte") || !o.get("schritte").isJsonArray()) return;
        // Steps beyond MAX_SCHRITTE are dropped silently; invalid entries are skipped without
        // shifting later ones, so a sequence of only invalid steps starts nothing.
        JsonArray sa = o.getAsJsonArray("schritte");
        int n = Math.min(MAX_SCHRITTE, sa.size());
        List<double[]> zeiten = new ArrayList<>();
        List<JsonArray> elemente = new ArrayList<>();
        for (int i = 0; i < n; i++) { // ungültige Schritte überspringen, Rest bleibt gültig
            JsonElement je = sa.get(i);
            if (!je.isJsonArray() || je.getAsJsonArray().size() < 2) continue;
            if (!je.getAsJsonArray().get(1).isJsonArray()) continue;
            // Negative start times are clamped to 0, so such steps fire on the first frame after
            // the delay.
            zeiten.add(new double[]{Math.max(0, je.getAsJsonArray().get(0).getAsDouble())});
            elemente.add(je.getAsJsonArray().get(1).getAsJsonArray());
        }
        if (elemente.isEmpty()) return;
        // Zeit sortieren (nichtfallend, gleiche Zeit = Reihenfolge des Skripts)
        Integer[] ord = new Integer[elemente.size()];
        for (int i = 0; i < ord.length; i++) ord[i] = i;
        // Arrays.sort on objects is stable, so steps with equal times keep their script order.
        Arrays.sort(ord, (a, b) -> Double.compare(zeiten.get(a)[0], zeiten.get(b)[0]));
        S s = new S();
        s.id = id;
        s.gruppe = gruppe;
        s.t = new double[ord.length];
        s.el = new JsonArray[ord.length];
        for (int i = 0; i < ord.length; i++) {
            s.t[i] = zeiten.get(ord[i])[0];
            s.el[i] = elemente.get(ord[i]);
        }
        // Without "dauer" the loop period is the last step time; the 0.05 floor keeps a loop of
        // all-zero steps from refiring every frame without limit.
        s.dauer = o.has("dauer") ? Math.max(0.05, o.get("dauer").getAsDouble()) : Math.max(0.05, s.t[s.t.length - 1]);
        s.verz = o.has("verzoegerung") ? Math.max(0, o.get("verzoegerung").getAsDouble()) : 0;
        s.tempo = o.has("tempo") ? Math.max(0.05, Math.min(10, o.get("tempo").getAsDouble())) : 1.0;
        s.schleife = o.has("modus") && o.get("modus").getAsString().equals("schleife");
        // "ab": Startzeit — bereits vergangene Schritte nicht nachfeuern.
        if (o.has("ab")) {
            // "ab" is clamped to 0..3600 and counts the delay too: with verz 2 and ab 5, every
            // step up to t = 3 is skipped.
            s.zeit = Math.max(0, Math.min(3600, o.get("ab").getAsDouble()));
            double lt = s.zeit - s.verz;
            if (s.schleife && lt >= s.dauer) { // bereits vergangene Perioden überspringen
                double rest = lt % s.dauer;
                s.zeit -= lt - rest;
                lt = rest;
            }
            while (s.naechster < s.t.length && s.t[s.naechster] <= lt) s.naechster++;
        }
        // gleiche ID ersetzt die laufende Sequenz
        LISTE.removeIf(x -> x.id.equals(id));
        if (LISTE.size() >= MAX) { CryoClient.LOG.warn("CryoCore: zu viele Sequenzen"); return; }
        LISTE.add(s);
        // Resets the frame clock so the first frame after a start does not count the idle time
        // before it.
        letzte = System.nanoTime();
    }

    /** Pro Frame: alle Sequenzen um den Frame-dt vorschieben. */
    static void frame() {
        if (LISTE.isEmpty()) return;
        long jetzt = System.nanoTime();
        // dt is capped at 0.1 s so a stall does not jump a sequence far ahead in one step.
        double dt = Math.min(0.1, (jetzt - letzte) / 1.0e9);
        letzte = jetzt;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            LISTE.clear(); // Welt weg: Sequenzen enden mit ihr
            return;
        }
        if (mc.isPaused()) return; // Pause friert Sequenzen ein
        // Runs backwards so remove(i) does not shift entries that are still to be visited.
        for (int i = LISTE.size() - 1; i >= 0; i--) {
            S s = LISTE.get(i);
            if (s.pause) continue; // per op "pause" eingefroren
            try {
                if (!schritt(s, dt)) LISTE.remove(i);
            } catch (RuntimeException e) { // defekte Sequenz darf nichts mitreißen
                LISTE.remove(i);
                Safe.report("Sequenz", e);
            }
        }
    }

    /** @return false wenn die Sequenz beendet ist. */
    private static boolean schritt(S s, double dt) {
        s.zeit += dt * s.tempo;
        double lt = s.zeit - s.verz;
        // Still inside the delay; nothing fires before lt reaches 0.
        if (lt < 0) return true;
        // Loops so a large lt can wrap through several periods in one frame; dauer of at least
        // 0.05 guarantees it ends.
        for (;;) {
            // fällige Schritte feuern
            while (s.naechster < s.t.length && s.t[s.naechster] <= lt) {
                if (!abfeuern(s, s.el[s.naechster++])) return false;
            }
            if (s.naechster < s.t.length) return true; // nächster Schritt liegt in der Zukunft
            // Ende erreicht
            if (!s.schleife) {
                ende(s);
                return false;
            }
            // In loop mode, once all steps have fired, the sequence waits until lt reaches dauer;
            // if dauer is below the last step time, the wrap happens right after that step.
            if (lt < s.dauer) return true; // »dauer« als Loop-Periode
            // Schleife: eine Periode abziehen und von vorn beginnen
            lt -= s.dauer;
            // zeit drops by the same period so lt stays consistent on the next frame; the delay is
            // not replayed.
            s.zeit -= s.dauer;
            s.naechster = 0;
        }
    }

    /** Ein Sequenzschritt. Spezialfall ["v","signal",name] feuert sequenz:schritt ({id,g,n}).
        @return false wenn der Schritt die Sequenz abgebrochen hat. */
    private static boolean abfeuern(S s, JsonArray a) {
        // Signal steps need three elements; shorter arrays go to Overlay.feuern as normal
        // commands.
        if (a.size() >= 3 && "v".equals(a.get(0).getAsString())
                && "signal".equals(a.get(1).getAsString())) {
            JsonObject o = new JsonObject();
            o.addProperty("id", s.id);
            o.addProperty("g", s.gruppe == null ? "" : s.gruppe);
            o.addProperty("n", a.get(2).getAsString());
            Overlay.signal("sequenz:schritt", o.toString());
            // Gruppe nicht mehr vorhanden: Sequenz abbrechen
            return Overlay.has(s.gruppe);
        }
        return Overlay.feuern(s.gruppe, a);
    }

    /** Signal sequenz:ende mit Payload {id,g}. */
    private static void ende(S s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("g", s.gruppe == null ? "" : s.gruppe);
        Overlay.signal("sequenz:ende", o.toString());
    }

    /** Gruppe weg → ihre Sequenzen entsorgen. */
    static void vergiss(String gruppe) {
        // gruppe must not be null here, because equals is called on it.
        LISTE.removeIf(s -> gruppe.equals(s.gruppe));
    }

    static void reset() {
        LISTE.clear();
    }
}
