package de.draneren.cryocore;

import de.draneren.cryocore.shadow.mozilla.javascript.Function;
import de.draneren.cryocore.shadow.mozilla.javascript.Scriptable;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Ein JS-Modul zur Laufzeit: Zustand, Handler, Timer, Limits. */
public final class CryoModule {
    final String name;
    final Path dir;
    Scriptable scope;
    Scriptable exports;
    Ctx ctx;

    enum Status { LOADING, ACTIVE, PAUSED, FAILED, UNLOADED }
    Status status = Status.LOADING;
    String description = "";
    List<String> depends = new ArrayList<>();
    /**
     * Default per-tick budget of 2000 µs (2 ms), shown by /cryo profile.
     */
    int tickBudgetUs = 2000;

    // Registrierte Handler je Ereignis
    final Map<String, List<Function>> handlers = new HashMap<>();
    // Filter je Handler-Funktion (nach Identität)
    final java.util.Map<Function, EventFilter> filters = new IdentityHashMap<>();
    // Item-Handler, getrennt von den Ereignis-Handlern
    final Map<String, List<Function>> itemHandlers = new HashMap<>();

    final Map<String, Function> commands = new HashMap<>();

    /** Timer: einmalig oder wiederholend, Intervall in Ticks. */
    static final class Timer {
        final int id;
        final Function fn;
        final int interval; // Intervall in Ticks
        final boolean repeat;
        long next; // absoluter Tick

        Timer(int id, Function fn, int interval, boolean repeat, long next) {
            this.id = id; this.fn = fn; this.interval = interval; this.repeat = repeat; this.next = next;
        }
    }

    final List<Timer> timers = new ArrayList<>();

    // Cache für Bibliotheken (lib/)
    final Map<String, Object> libCache = new HashMap<>();

    // Verbrauch: Rechenzeit je Tick (Budget 2 ms), je Minute, seit Laden, Aufrufe, Maximum
    long tickNs, minuteNs, totalNs, calls, maxTickNs, lastBudgetWarn;
    int strikes;
    // Ladezeitpunkt (ms)
    final long loadedAt = System.currentTimeMillis();
    int heavyTicks;
    // Rechenzeit einmaliger Aufrufe (z. B. /cr-Befehle)
    long oneOffNs;
    // Fehlerzeitpunkte für das automatische Anhalten
    final java.util.ArrayDeque<Long> errorTimes = new java.util.ArrayDeque<>();
    String lastError = "";

    CryoModule(String name, Path dir) {
        this.name = name;
        this.dir = dir;
    }

    /**
     * LOADING counts as active so that code running while a module loads, such as its own
     * registrations, is not rejected.
     */
    boolean active() {
        return status == Status.ACTIVE || status == Status.LOADING;
    }

    /** Verbucht die Rechenzeit eines Aufrufs. */
    void addTime(long ns) {
        tickNs += ns;
        totalNs += ns;
        minuteNs += ns;
        calls++;
    }

    void error(Throwable e) {
        Log.error(this, e);
        long jetzt = System.currentTimeMillis();
        errorTimes.addLast(jetzt);
        while (!errorTimes.isEmpty() && jetzt - errorTimes.peekFirst() > 10_000) errorTimes.removeFirst();
        // Only an ACTIVE module is paused; a LOADING or FAILED one keeps its status even after
        // many errors.
        if (errorTimes.size() >= 20 && status == Status.ACTIVE) {
            status = Status.PAUSED; // /cryo resume hebt das auf
            Log.ops("§c[CryoCore] Modul '" + name + "' angehalten: 20 Fehler in 10 s. /cryo resume " + name);
        }
    }
}
