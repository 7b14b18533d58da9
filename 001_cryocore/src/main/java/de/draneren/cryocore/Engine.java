package de.draneren.cryocore;

import de.draneren.cryocore.shadow.mozilla.javascript.Context;
import de.draneren.cryocore.shadow.mozilla.javascript.ContextFactory;
import de.draneren.cryocore.shadow.mozilla.javascript.Function;
import de.draneren.cryocore.shadow.mozilla.javascript.RhinoException;
import de.draneren.cryocore.shadow.mozilla.javascript.Scriptable;

import java.util.function.Supplier;

/** Rhino-Anbindung: Kontexte, Modulaufrufe und Zeitlimits. */
public final class Engine {

    /** Eine einzelne Ereignis-Aufruf-Phase darf diese Zeit am Stück laufen —
     *  darüber wird das Modul mit einem Fehler gestoppt (Anti-Endlosschleife).
     *  Ein langlebiges Modul verteilt seine Arbeit über mehrere Ticks (every/after). */
    static final long HARD_LIMIT_NS = 250_000_000; // 250 ms

    /** Großzügigeres Limit für Einrichtungsaufrufe ({@link #callSetup}). */
    static final long SETUP_LIMIT_NS = 2_000_000_000; // 2 s

    private static long callStart;
    private static long limitNs = HARD_LIMIT_NS;
    private static CryoModule current;

    /** Kontextfabrik mit Zeitwächter für Modulaufrufe. */
    static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected boolean hasFeature(Context cx, int feature) {
            if (feature == 21) return true;
            return super.hasFeature(cx, feature);
        }

        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setLanguageVersion(Context.VERSION_ES6);
            // Rhino übersetzt Skripte in JVM-Bytecode; der Zähler s.u.
            // erkennt die Endlosschleifen.
            cx.setOptimizationLevel(9);
            cx.setGenerateObserverCount(true);
            cx.setInstructionObserverThreshold(10_000);
            cx.setApplicationClassLoader(CryoCore.class.getClassLoader());
            // JS sees Java numbers as numbers, Strings as Strings —
            // not as wrapper objects.
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            return cx;
        }

        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            // callStart of 0 means no call is being timed, or the watchdog has already fired for
            // this call.
            if (callStart != 0 && System.nanoTime() - callStart > limitNs) {
                String wer = current == null ? "?" : current.name;
                callStart = 0; // Wächterhund pfeift nur einmal
                // An Error is thrown, not an exception, so script try/catch cannot catch it;
                // call() catches it and stops the module.
                throw new Error("CryoCore: Modul '" + wer + "' lief länger als "
                    + (limitNs / 1_000_000) + " ms am Stück und wurde abgebrochen (Endlosschleife?)");
            }
        }
    };

    private Engine() {}

    static String currentModuleName() {
        return current == null ? "" : current.name;
    }

    static Context cx() {
        Context c = Context.getCurrentContext();
        // Enters a context on this thread only if none is active yet; the entered context is never
        // exited here.
        return c != null ? c : FACTORY.enterContext();
    }

    /** Aufruf eines Moduls — setzt {@code current}, schützt Skriptfehler und rechnet Laufzeit. */
    static Object call(CryoModule m, Function fn, Object... args) {
        if (m == null || !m.active()) return null;
        Context c = cx();
        CryoModule vorher = current;
        long vorherStart = callStart;
        current = m;
        long t0 = System.nanoTime();
        // Nested calls keep the outer start time, so the limit covers the whole outermost call and
        // not each inner call.
        if (vorherStart == 0) callStart = t0; // äußerster Aufruf setzt das Limit
        try {
            Scriptable scope = m.scope;
            Object[] jsArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++)
                jsArgs[i] = Context.javaToJS(args[i], scope);
            return fn.call(c, scope, scope, jsArgs);
        } catch (RhinoException e) {
            m.error(e);
            return null;
        } catch (Error | RuntimeException e) {
            // Auch Error: der Zeitwächter wirft Error, und ein Modulfehler
            // darf den Server nicht mitreißen.
            m.error(e);
            return null;
        } finally {
            // Time is charged to the module even when the call fails, and the outer state is
            // restored so nesting unwinds correctly.
            m.addTime(System.nanoTime() - t0);
            current = vorher;
            callStart = vorherStart;
        }
    }

    /** Wie {@link #call}, verbucht die Laufzeit zusätzlich in {@code oneOffNs} des Moduls. */
    static Object callOneOff(CryoModule m, Function fn, Object... args) {
        long t0 = System.nanoTime();
        try {
            return call(m, fn, args);
        } finally {
            if (m != null) m.oneOffNs += System.nanoTime() - t0;
        }
    }

    /** Führt Java-Arbeit aus und nimmt die Zeit dafür aus der
     *  Wächterhund-Messung des laufenden Aufrufs heraus. */
    static <T> T untimed(Supplier<T> work) {
        long t0 = System.nanoTime();
        try {
            return work.get();
        } finally {
            // Moving the start forward by the Java time leaves only script time counted, e.g. 40
            // ms of Java work gives the script 40 ms more before the limit.
            if (callStart != 0) callStart += System.nanoTime() - t0;
        }
    }

    /** Wie {@link #call}, aber unter dem großzügigen Setup-Limit. */
    static Object callSetup(CryoModule m, Function fn, Object... args) {
        long vorher = limitNs;
        // The higher limit also applies to calls nested inside this one and is restored
        // afterwards.
        limitNs = SETUP_LIMIT_NS;
        try {
            return call(m, fn, args);
        } finally {
            limitNs = vorher;
        }
    }

    /** true/false aus einem Rückgabewert (null und alles andere = false). */
    static boolean truthy(Object o) {
        // Only Boolean.TRUE counts, so JS truthy values such as 1 or "yes" give false.
        return Boolean.TRUE.equals(o);
    }
}
