package de.draneren.cryocore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.draneren.cryocore.shadow.mozilla.javascript.Context;
import de.draneren.cryocore.shadow.mozilla.javascript.Function;
import de.draneren.cryocore.shadow.mozilla.javascript.NativeJSON;
import de.draneren.cryocore.shadow.mozilla.javascript.Scriptable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;

/** Der Kontext eines Moduls.
 *  Sammelt alle Einhakpunkte und Hilfsfunktionen. */
public final class Ctx {

    private final CryoModule m;
    private static int timerIds;

    Ctx(CryoModule m) {
        this.m = m;
    }

    /* ---------- Identität ---------- */

    public String getName() {
        return m.name;
    }

    public String getTag() {
        return "cryo." + m.name;
    }

    /* ---------- Zustand ---------- */

    /** Transient module state. */
    public Scriptable getState() {
        return Modules.stateOf(m);
    }

    /** Persistent module store. */
    public Scriptable getStore() {
        return Modules.storeOf(m);
    }

    /** Saves the store right away. */
    public void save() {
        Modules.saveStore(m);
    }

    /* ---------- Zonen ---------- */

    public void zone(String id, Object def) {
        Zonen.anlegen(m.name, id, def);
    }

    public void zoneEntfernen(String id) {
        Zonen.entfernen(m.name, id);
    }

    /* ---------- Einhakpunkte ---------- */

    public void on(String event, Function fn) {
        if (!Events.NAMES.contains(event))
            throw new IllegalArgumentException("Unbekanntes Ereignis '" + event + "'. Erlaubt: " + Events.NAMES);
        m.handlers.computeIfAbsent(event, k -> new ArrayList<>()).add(fn);
    }

    /** {@code on(name, handler, filter)} — registers the handler together with a filter for its calls. */
    public void on(String event, Function fn, Scriptable filter) {
        on(event, fn);
        if (filter != null) m.filters.put(fn, EventFilter.parse(filter));
    }

    /** When a player uses an item whose custom_data contains this key. */
    public void onItemUse(String customDataKey, Function fn) {
        m.itemHandlers.computeIfAbsent(customDataKey, k -> new ArrayList<>()).add(fn);
    }

    /** Registers the in-game command /&lt;name&gt;. */
    public void command(String name, Function fn) {
        m.commands.put(name, fn);
    }

    /* ---------- Timer ---------- */

    /** Call {@code fn} every {@code ticks} game ticks. Returns an id for {@link #cancel}. */
    public int every(int ticks, Function fn) {
        // Ids come from one static counter shared by all modules, so an id is unique across
        // modules and cancel only ever removes this module's own timer.
        int id = ++timerIds;
        m.timers.add(new CryoModule.Timer(
            id, fn, Math.max(1, ticks), true, Modules.tick + Math.max(1, ticks)));
        return id;
    }

    /** Call {@code fn} exactly once, after {@code ticks} game ticks. */
    public int after(int ticks, Function fn) {
        int id = ++timerIds;
        m.timers.add(new CryoModule.Timer(
            id, fn, Math.max(1, ticks), false, Modules.tick + Math.max(1, ticks)));
        return id;
    }

    public void cancel(int id) {
        // Unknown or already finished ids remove nothing and raise no error.
        m.timers.removeIf(t -> t.id == id);
    }

    /* ---------- Budget ---------- */

    public int getBudget() {
        return m.tickBudgetUs;
    }

    /** Wie viele Mikrosekunden pro Tick dieses Modul verbrauchen darf (mindestens 100). */
    public void setBudget(int micros) {
        // Values below 100 are raised to 100, e.g. setBudget(20) stores 100.
        m.tickBudgetUs = Math.max(100, micros);
    }

    /* ---------- Daten & Log ---------- */

    /** Data recording: appends one JSON line to data-&lt;module&gt;.jsonl. */
    public void record(String kind, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("t", Instant.now().toString());
        o.addProperty("tick", Modules.tick);
        o.addProperty("kind", kind);
        try {
            // A string is parsed as JSON text as it stands; anything else is first turned into
            // JSON by the API.
            o.add("data", JsonParser.parseString(data instanceof String s ? s : Api.INSTANCE.json(data)));
        } catch (RuntimeException e) {
            // If parsing fails, the data is kept as its plain string form so the line is still
            // written.
            o.addProperty("data", String.valueOf(data));
        }
        Log.line("data-" + m.name + ".jsonl", o.toString());
    }

    public void log(Object msg) {
        CryoCore.LOG.info("[{}] {}", m.name, str(msg));
    }

    public void warn(Object msg) {
        CryoCore.LOG.warn("[{}] {}", m.name, str(msg));
        // Warnings go to the server log and also to operators, shown in yellow.
        Log.ops("§e[" + m.name + "] " + str(msg));
    }

    /* ---------- Statische Ressourcen ---------- */

    /** Load a data file inside the module folder as JSON (e.g. "data/emoticons.json"). */
    public Object readJson(String relPath) throws Exception {
        // Normalizing before the prefix check means "../" segments cannot lead out of the module
        // folder.
        Path p = m.dir.resolve(relPath).normalize();
        if (!p.startsWith(m.dir)) throw new IllegalArgumentException("Pfad außerhalb des Moduls");
        return NativeJSON.parse(
            Engine.cx(), m.scope, Files.readString(p),
            (cx, scope, thisObj, args) -> args[1]);
    }

    /** Read a file inside the module folder as raw text. */
    public String readText(String relPath) throws Exception {
        Path p = m.dir.resolve(relPath).normalize();
        if (!p.startsWith(m.dir)) throw new IllegalArgumentException("Pfad außerhalb des Moduls");
        return Files.readString(p);
    }

    private String str(Object o) {
        // Script objects are logged as JSON, other values by their Java string form.
        if (o instanceof Scriptable s) {
            return String.valueOf(NativeJSON.stringify(Engine.cx(), m.scope, s, null, null));
        }
        return String.valueOf(Context.jsToJava(o, Object.class));
    }
}
