package de.draneren.cryocore.client.sync;

import java.util.ArrayDeque;

/**
 * Schätzt die Host-Uhr aus den Sende-Zeitstempeln der Pakete und liefert eine
 * um eine adaptive Verzögerung zurückversetzte Darstellungszeit.
 * <ul>
 *   <li>Offset: Minimum-Filter über die Differenzen (lokale Empfangszeit − Host-Zeit) im Zeitfenster, geglättet;</li>
 *   <li>Jitter: EMA der positiven Abweichungen vom Offset;</li>
 *   <li>Sende-Intervall: EMA der Abstände aufeinanderfolgender Host-Zeitstempel;</li>
 *   <li>die Verzögerung skaliert mit Intervall und Jitter.</li>
 * </ul>
 */
public final class NetClock {
    private static final long FENSTER_MS = 6_000;       // Zeitfenster des Minimum-Filters

    private final ArrayDeque<long[]> proben = new ArrayDeque<>(); // {lokaleZeit, diff}
    private double offset;            // lokale Empfangszeit − Host-Sende-Zeitstempel (minimal)
    private double jitter = 8;        // EMA positiver Abweichungen vom Offset [ms]
    private double intervall = 50;    // geschätztes Send-Intervall [ms]
    private double letzteSendeZeit = Double.NaN;
    private boolean hat;

    public boolean bereit() { return hat; }

    /** Host-Sende-Zeitstempel, lokale Empfangszeit. */
    public void probe(long tSender, double jetztMs) {
        // Difference includes both clock offset and one-way delay, so its minimum over the window
        // is the least-delayed packet.
        long diff = (long) (jetztMs - tSender);
        proben.addLast(new long[] { (long) jetztMs, diff });
        // Drops samples older than six seconds measured on the local clock, so the minimum can
        // rise again after a delay shift.
        while (!proben.isEmpty() && jetztMs - proben.peekFirst()[0] > FENSTER_MS) {
            proben.pollFirst();
        }
        long min = Long.MAX_VALUE;
        for (var p : proben) {
            if (p[1] < min) {
                min = p[1];
            }
        }
        if (!hat) {
            offset = min;            // erste Schätzung direkt übernehmen
            hat = true;
        } else {
            // Smoothing factor 0.1 moves the offset a tenth of the way per packet, e.g. offset
            // 100, min 110 gives 101.
            offset += (min - offset) * 0.1;   // danach langsam nachführen
        }
        // positive Abweichung vom Offset -> EMA-Jitter
        double abw = Math.max(0, diff - offset);
        // Only late arrivals count as jitter; early ones raise no jitter since the offset already
        // tracks the minimum.
        jitter += (abw - jitter) * 0.05;
        // Sende-Intervall schätzen
        if (!Double.isNaN(letzteSendeZeit)) {
            double dt = tSender - letzteSendeZeit;
            // Gaps of 5 ms or less or 500 ms or more are skipped; accepted gaps are capped at 100
            // ms before smoothing.
            if (dt > 5 && dt < 500) {         // Ausreißer (Pause/Lag) ignorieren
                intervall += (Math.min(dt, 100.0) - intervall) * 0.1;
            }
        }
        letzteSendeZeit = tSender;
    }

    /** Gewünschte Verzögerung [ms]: 1,5 Intervalle + doppelter Jitter + 10 ms, auf 60–300 ms geklemmt. */
    public double verzoegerung() {
        // Example: interval 50, jitter 8 gives 75 + 16 + 10 = 101 ms, within the 60–300 ms clamp.
        return Math.max(60, Math.min(300, 1.5 * intervall + 2.0 * jitter + 10));
    }

    /** Ziel-Darstellungszeit auf der Host-Uhr, um die Verzögerung zurückversetzt. */
    public double darstellung(double jetztMs) {
        return jetztMs - offset - verzoegerung();
    }

    /** Tatsächlich laufende Darstellungsuhr (monoton, geschwindigkeitsbegrenzt nachgeführt). */
    private double lauf = Double.NaN;
    private double letztJetzt;

    /** Jeden Frame rufen. */
    public double renderZeit(double jetztMs) {
        double ziel = darstellung(jetztMs);
        // Hard reset on first call, on an error above 400 ms, or when local time runs backwards,
        // so the clock never drifts in slowly from far away.
        if (Double.isNaN(lauf) || Math.abs(ziel - lauf) > 400 || jetztMs < letztJetzt) {
            lauf = ziel;             // Neustart / Sprung
            letztJetzt = jetztMs;
            return lauf;
        }
        double dt = jetztMs - letztJetzt;
        letztJetzt = jetztMs;
        double soll = ziel - (lauf + dt);          // Fehler dieses Frames
        // Correction is limited to 6 % of the frame step, e.g. 16 ms frame allows at most about 1
        // ms, so the render clock keeps advancing forward.
        double grenze = 0.06 * dt;                 // Korrektur höchstens 6 % von dt
        lauf += dt + Math.max(-grenze, Math.min(grenze, soll));
        return lauf;
    }

    public double offset()   { return offset; }
    public double jitter()   { return jitter; }
    public double intervall() { return intervall; }

    /**
     * Offset is left as is; it is overwritten by the next first sample because hat is cleared.
     */
    public void reset() {
        lauf = Double.NaN;
        proben.clear();
        hat = false;
        jitter = 8;
        intervall = 50;
        letzteSendeZeit = Double.NaN;
    }
}
