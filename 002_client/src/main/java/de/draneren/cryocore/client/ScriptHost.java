package de.draneren.cryocore.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.draneren.cryocore.client.shadow.mozilla.javascript.Callable;
import de.draneren.cryocore.client.shadow.mozilla.javascript.Context;
import de.draneren.cryocore.client.shadow.mozilla.javascript.ContextFactory;
import de.draneren.cryocore.client.shadow.mozilla.javascript.Function;
import de.draneren.cryocore.client.shadow.mozilla.javascript.RhinoException;
import de.draneren.cryocore.client.shadow.mozilla.javascript.Scriptable;
import de.draneren.cryocore.client.shadow.mozilla.javascript.ScriptableObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.InputEvent;

/**
 * JavaScript-Skripte aus dem Skript-Ordner, ausgeführt mit Rhino.
 *
 * <p>Ein Skript erreicht nur, was als Methode auf {@link ScriptApi} steht; andere
 * Java-Klassen sind per {@code setClassShutter} ausgesperrt.
 *
 * <h3>Was geschützt ist</h3>
 * <ul>
 *   <li>Jeder Aufruf endet nach 8 ms ({@code observeInstructionCount}).</li>
 *   <li>5 Fehler → Skript aus, und alle Overlays/Fenster, die es besaß, werden
 *       weggeräumt.</li>
 * </ul>
 *
 * @see ScriptApi
 */
public final class ScriptHost {
    /**
     * Only static members; never instantiated.
     */
    private ScriptHost() {}

    /**
     * Laufzeitgrenze pro Aufruf in <em>Nanosekunden</em>, gemessen an der Uhr
     * statt an Instruktionen.
     */
    private static final long LIMIT_NS = 8_000_000L;

    /** Beispiel-Skripte, die angelegt werden, wenn im Ordner noch keine .js-Datei liegt. */
    private static final String[] BEISPIELE = {
        "00-willkommen.js", "kompass.js", "rad-skript.js", "ereignisse.js",
    };

    /** Ein geladenes Skript. */
    static final class Skript {
        final String name;
        final Path datei;
        long mtime;
        Scriptable scope;
        ScriptApi api;
        /**
         * Until __events has answered, a script gets only tick.
         */
        Set<String> ereignisse = Set.of("tick");
        int fehler;
        boolean aus;

        Skript(String name, Path datei) {
            this.name = name;
            this.datei = datei;
        }
    }

    /** Abbruch bei Zeitüberschreitung; ohne Stacktrace, damit das Werfen billig bleibt. */
    static final class ScriptTimeout extends Error {
        ScriptTimeout() {
            // Suppression and a writable stack trace are turned off, so throwing carries no stack
            // capture.
            super("Zeitlimit", null, false, false);
        }
    }

    /** Kontext-Fabrik: Interpreter-Modus, Zeitlimit pro Aufruf, kein Java-Zugriff. */
    private static final class SafeFactory extends ContextFactory {
        /** Bis wann der aktuelle Aufruf laufen darf ({@link System#nanoTime}). */
        long frist;

        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            // Interpreter statt Übersetzung in JVM-Klassen.
            cx.setOptimizationLevel(-1);
            // Jede 2000. Anweisung die Uhr prüfen.
            cx.setInstructionObserverThreshold(2000);
            cx.setLanguageVersion(Context.VERSION_ES6);
            // Keine Java-Klassen vom Skript aus.
            cx.setClassShutter(name -> name.equals(ScriptApi.class.getName()));
            // Strings bleiben Strings, Zahlen bleiben Zahlen (kein NativeJavaObject).
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            return cx;
        }

        @Override
        protected void observeInstructionCount(Context cx, int count) {
            if (System.nanoTime() > frist) throw new ScriptTimeout();
        }

        @Override
        protected Object doTopCall(Callable c, Context cx, Scriptable scope,
                                   Scriptable thisObj, Object[] args) {
            frist = System.nanoTime() + LIMIT_NS;
            return super.doTopCall(c, cx, scope, thisObj, args);
        }

        @Override
        protected boolean hasFeature(Context cx, int f) {
            if (f == 13) return false;
            return super.hasFeature(cx, f);
        }
    }

    private static final SafeFactory FACTORY = new SafeFactory();

    /**
     * LinkedHashMap keeps the load order, which is also the order scripts receive events.
     */
    private static final Map<String, Skript> SKRIPTE = new LinkedHashMap<>();
    private static String prelude;
    private static long tickNr;
    private static boolean gestartet;

    /** Der Skript-Ordner unter {@code config/}; wird bei Bedarf angelegt. */
    public static Path dir() {
        Path d = Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config").resolve("cryoclient-skripte");
        try {
            Files.createDirectories(d);
        } catch (IOException ignored) {
        }
        return d;
    }

    /** Liest eine Ressource als UTF-8-Text. */
    private static String res(String name) throws IOException {
        try (var in = ScriptHost.class.getResourceAsStream("/" + name)) {
            if (in == null) throw new IOException("Ressource fehlt: " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Samples are written only into a folder with no .js files, so deleted samples do not come
     * back while any script is left.
     */
    private static void beispieleAnlegen(Path d) {
        // Nur, wenn noch keine .js-Datei im Ordner liegt.
        try (var s = Files.newDirectoryStream(d, "*.js")) {
            if (s.iterator().hasNext()) return;
        } catch (IOException e) {
            return;
        }
        for (String n : BEISPIELE) {
            try {
                Files.writeString(d.resolve(n), res("skripte/" + n));
            } catch (IOException e) {
                CryoClient.LOG.warn("Beispiel-Skript {}: {}", n, e.getMessage());
            }
        }
    }

    // ----------------------------------------------------------------- Laden

    private static void laden(Path f) {
        String fn = f.getFileName().toString();
        // Strips ".js", which the "*.js" filter guarantees is the suffix.
        String name = fn.substring(0, fn.length() - 3);
        Skript alt = SKRIPTE.get(name);
        // An older instance is cleaned up first so its overlays and windows do not linger after a
        // reload.
        if (alt != null) entladen(alt);

        Skript s = new Skript(name, f);
        // Registered before evaluation so a failing script still shows in the list, marked off,
        // and is not reloaded until its file changes.
        SKRIPTE.put(name, s);
        try {
            // mtime is set first; a failure later still stores it, so the same broken file is not
            // reloaded every 40 ticks.
            s.mtime = Files.getLastModifiedTime(f).toMillis();
            String src = Files.readString(f);
            // The prelude is read once and cached for all scripts.
            if (prelude == null) prelude = res("cryoclient_prelude.js");

            Context cx = FACTORY.enterContext();
            try {
                ScriptableObject scope = cx.initSafeStandardObjects();
                s.api = new ScriptApi(name);
                scope.put("__api", scope, Context.javaToJS(s.api, scope));
                scope.put("__skript", scope, name);
                cx.evaluateString(scope, prelude, "prelude", 1, null);
                // The prelude runs first so the script can use what it defines.
                cx.evaluateString(scope, src, fn, 1, null);
                s.scope = scope;

                // Welche Ereignisse will das Skript?
                Function ev = (Function) scope.get("__events", scope);
                JsonArray arr = JsonParser.parseString(
                        Context.toString(ev.call(cx, scope, scope, new Object[0]))).getAsJsonArray();
                Set<String> set = new HashSet<>();
                for (JsonElement e : arr) set.add(e.getAsString());
                s.ereignisse = set;
            } finally {
                Context.exit();
            }
            CryoClient.LOG.info("CryoClient-Skript geladen: {}", name);
        } catch (IOException | RuntimeException | ScriptTimeout e) {
            s.aus = true;
            meldeFehler(s, "beim Laden: " + e);
        }
    }

    /** Räumt ein Skript vollständig auf: Overlays, Fenster, alles, was es besaß. */
    private static void entladen(Skript s) {
        if (s.api != null) s.api.aufraeumen();
        SKRIPTE.remove(s.name);
    }

    private static void meldeFehler(Skript s, String text) {
        CryoClient.LOG.warn("Skript {}: {}", s.name, text);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.literal("§c[Skript " + s.name + "] " + text));
        }
    }

    // -------------------------------------------------------------- Bedienung

    /** Lädt alle Skripte neu vom Datenträger. */
    public static String neuLaden() {
        // Copy because entladen removes from SKRIPTE.
        for (Skript s : new ArrayList<>(SKRIPTE.values())) entladen(s);
        int n = 0;
        Path d = dir();
        beispieleAnlegen(d);
        try (var s = Files.newDirectoryStream(d, "*.js")) {
            for (Path f : s) {
                laden(f);
                n++;
            }
        } catch (IOException e) {
            return "Ordner nicht lesbar: " + e.getMessage();
        }
        return n + " Skript(e) geladen aus " + d;
    }

    /** Alle Skripte mit ihrem Zustand. */
    public static String liste() {
        if (SKRIPTE.isEmpty()) return "keine Skripte (Ordner: " + dir() + ")";
        StringBuilder b = new StringBuilder();
        for (Skript s : SKRIPTE.values()) b.append(s.name).append(s.aus ? " [aus]" : " [an]").append(" ");
        return b.toString().trim();
    }

    /** Schaltet ein Skript an oder aus. */
    public static String schalten(String name, boolean an) {
        Skript s = SKRIPTE.get(name);
        if (s == null) return "Unbekannt: " + name;
        // Turning a script on also clears its error count so it gets five fresh attempts.
        s.aus = !an;
        s.fehler = 0;
        if (!an && s.api != null) s.api.aufraeumen();
        return name + (an ? " an" : " aus");
    }

    // ----------------------------------------------------------- Ereignisse

    /** Ruft eine Skript-Funktion auf, mit Zeitlimit und Fehlerzählung. */
    private static void aufrufen(Skript s, String fn, Object... args) {
        // Disabled or never fully loaded scripts are skipped.
        if (s.aus || s.scope == null) return;
        Context cx = FACTORY.enterContext();
        try {
            Function f = (Function) s.scope.get(fn, s.scope);
            f.call(cx, s.scope, s.scope, args);
        } catch (ScriptTimeout t) {
            fehler(s, "Zeitlimit (" + (LIMIT_NS / 1_000_000) + " ms) überschritten");
        } catch (RhinoException e) {
            fehler(s, e.details() + " (Zeile " + e.lineNumber() + ")");
        } catch (RuntimeException e) {
            fehler(s, e.toString());
        } finally {
            Context.exit();
        }
    }

    private static void fehler(Skript s, String text) {
        meldeFehler(s, text);
        // The fifth error disables the script and clears what it owns; the count resets only
        // through schalten or reload.
        if (++s.fehler >= 5) {
            s.aus = true;
            if (s.api != null) s.api.aufraeumen();
            meldeFehler(s, "nach 5 Fehlern abgeschaltet (/cskript an " + s.name + ")");
        }
    }

    /** Schickt ein Ereignis an die Skripte, die es wollen. */
    public static void fire(String ereignis, String json) {
        for (Skript s : SKRIPTE.values()) {
            if (s.ereignisse.contains(ereignis)) aufrufen(s, "__dispatch", ereignis, json);
        }
    }

    /** Wie {@link #fire}, aber an genau ein Skript — für die GUI-Rückmeldung. */
    static void fireTo(String name, String ereignis, String json) {
        Skript s = SKRIPTE.get(name);
        if (s != null) aufrufen(s, "__dispatch", ereignis, json);
    }

    /** Eine Wahl im Rad, das dieses Skript geöffnet hat. */
    static void wheel(String spec) {
        // The spec is "script|a|b"; the limit of 3 keeps further bars inside the last part, and
        // shorter specs are dropped.
        String[] p = spec.split("\\|", 3);
        if (p.length < 3) return;
        Skript s = SKRIPTE.get(p[0]);
        if (s != null) aufrufen(s, "__wheel", p[1] + "|" + p[2]);
    }

    /** Pro Spiel-Tick: erster Start, Nachladen, {@code tick}-Ereignis. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // The first load waits for the first tick, when the game directory and client are set up.
        if (!gestartet) {
            gestartet = true;
            neuLaden();
        }
        tickNr++;
        // Alle 40 Ticks nach Dateiänderungen sehen.
        if (tickNr % 40L == 0L) nachladen();
        // Without a level no tick event is sent, but reloading above still happens.
        if (SKRIPTE.isEmpty() || mc.level == null) return;
        for (Skript s : SKRIPTE.values()) aufrufen(s, "__dispatch", "tick", "{}");
    }

    private static void nachladen() {
        Path d = dir();
        Set<String> da = new HashSet<>();
        try (var s = Files.newDirectoryStream(d, "*.js")) {
            for (Path f : s) {
                String fn = f.getFileName().toString();
                String name = fn.substring(0, fn.length() - 3);
                da.add(name);
                Skript vorhanden = SKRIPTE.get(name);
                long m = Files.getLastModifiedTime(f).toMillis();
                // Only new files or a changed modification time are reloaded.
                if (vorhanden == null || vorhanden.mtime != m) laden(f);
            }
        } catch (IOException ignored) {
            return;
        }
        // Gelöschte Dateien räumen ihr Skript mit (inkl. aller Overlays).
        for (Skript s : new ArrayList<>(SKRIPTE.values())) {
            if (!da.contains(s.name)) entladen(s);
        }
    }

    /** Tasten — nur Buchstaben und Ziffern, und nie, solange ein Bildschirm offen ist. */
    public static void onKey(InputEvent.Key e) {
        // An action of -1 or 2 (key repeat) is ignored; release and press fire, with down true only for 1.
        if (SKRIPTE.isEmpty() || e.getAction() == -1 || e.getAction() == 2) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.screen() != null) return;
        int kc = e.getKeycode();
        String k = null;
        // Buchstaben-Tasten kommen als Großbuchstaben-Codes; an Skripte gehen sie klein.
        if (kc >= 65 && kc <= 90) k = String.valueOf((char) (kc + 32));
        else if (kc >= 48 && kc <= 57) k = String.valueOf((char) kc);
        if (k == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("key", k);
        o.addProperty("down", e.getAction() == 1);
        fire("key", o.toString());
    }

    /** Chat-Nachricht an die Skripte. */
    public static void onChat(String text) {
        if (SKRIPTE.isEmpty()) return;
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        fire("chat", o.toString());
    }

    public static boolean aktiv() {
        return !SKRIPTE.isEmpty();
    }

    /**
     * Clears what every script owns but keeps them loaded and their state untouched.
     */
    public static void reset() {
        for (Skript s : new ArrayList<>(SKRIPTE.values())) {
            if (s.api != null) s.api.aufraeumen();
        }
    }
}
