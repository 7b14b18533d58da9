/*
 * Loads script modules from folders under the root and keeps them running across edits. loadAll
 * lists folders with a main.js, orders them so module.json dependencies come first, and load runs
 * each main.js in its own scope, swaps the instance into MODULES and calls exports.setup. When
 * setup fails, the new version is cleared and a previously healthy version is revived from its old
 * scope and exports. Each tick runs due timers; endTick checks time against budgets, writes a
 * profile line each minute and saves stores every fifth minute. A daemon watcher only marks
 * changed folders; reloads run on the server thread after 300 ms of quiet and only when the
 * folder's hash changed.
 */
package de.draneren.cryocore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.draneren.cryocore.shadow.mozilla.javascript.BaseFunction;
import de.draneren.cryocore.shadow.mozilla.javascript.Context;
import de.draneren.cryocore.shadow.mozilla.javascript.Function;
import de.draneren.cryocore.shadow.mozilla.javascript.NativeJSON;
import de.draneren.cryocore.shadow.mozilla.javascript.NativeJavaObject;
import de.draneren.cryocore.shadow.mozilla.javascript.Script;
import de.draneren.cryocore.shadow.mozilla.javascript.Scriptable;
import de.draneren.cryocore.shadow.mozilla.javascript.ScriptableObject;
import de.draneren.cryocore.shadow.mozilla.javascript.Undefined;
import de.draneren.cryocore.shadow.mozilla.javascript.Wrapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

/**
 * Modul-Lebenszyklus: laden in Abhängigkeits-Reihenfolge,
 * entladen/neu laden, eigene Scopes mit require, Stores und Tests.
 *
 *   {@code modulname/
 *     main.js            Pflicht – muss module.exports setzen
 *     module.json        Beschreibung, Abhängigkeiten, Tick-Budget (optional)
 *     *.js               beliebig aufteilen, per const x = require('./datei')
 *     test.js            Tests (optional)
 *   }
 */
public final class Modules {
  /**
   * Insertion-ordered registry of live instances by name. A reload re-puts an existing name and so
   * keeps its position, and unload removes it; endTick, saveAllStores and a lib reload walk it in
   * this order.
   */
  static final Map<String, CryoModule> MODULES = new LinkedHashMap<>();
  /**
   * When true, endTick also posts budget overruns to ops chat; strike counting runs either way.
   */
  public static boolean budgetChat = false;

  private Modules() {}

  static Path modulesDir() {
    return CryoCore.ROOT.resolve("modules");
  }

  static Path libDir() {
    return CryoCore.ROOT.resolve("lib");
  }

  static Path dataDir() {
    return CryoCore.ROOT.resolve("data");
  }

  static void loadAll() {
    List<String> namen = new ArrayList<>();
    // Only direct children holding a regular main.js count as modules. If listing fails midway,
    // only the names collected so far are ordered and loaded.
    try (Stream<Path> s = Files.list(modulesDir())) {
      s.filter(p -> Files.isRegularFile(p.resolve("main.js")))
          .forEach(p -> namen.add(p.getFileName().toString()));
    } catch (IOException e) {
      CryoCore.LOG.error("Module nicht lesbar", e);
    }
    for (String n : ordne(namen)) load(n);
    CryoCore.LOG.info("CryoCore: {} Module geladen: {}", MODULES.size(), MODULES.keySet());
  }

  /** Topologische Sortierung über module.json.depends. */
  private static List<String> ordne(List<String> namen) {
    // Depth-first post-order, so every dependency lands before the modules naming it. Example:
    // names [a, b] with a depending on b visits a, then b, and yields [b, a]. Dependencies outside
    // the list are ignored, and a cycle a↔b still ends, here also yielding [b, a].
    List<String> out = new ArrayList<>();
    Set<String> besucht = new HashSet<>();
    for (String n : namen) besuche(n, namen, besucht, out);
    return out;
  }

  private static void besuche(String n, List<String> alle, Set<String> besucht, List<String> out) {
    if (!besucht.add(n)) return;
    // module.json is read afresh on each visit, so the order follows the files on disk, not the
    // depends lists of loaded instances.
    for (String d : readMeta(modulesDir().resolve(n)).depends()) {
      if (alle.contains(d)) besuche(d, alle, besucht, out);
    }
    out.add(n);
  }

  private record Meta(String description, List<String> depends, int budgetUs) {}

  private static Meta readMeta(Path dir) {
    // Defaults when module.json is absent: empty description, no dependencies, 2000 µs per tick.
    List<String> deps = new ArrayList<>();
    String desc = "";
    int budget = 2000;
    Path f = dir.resolve("module.json");
    if (Files.isRegularFile(f)) {
      // Fields are read as description, budgetUs, depends; a parse error keeps what was read
      // before it, so a valid description followed by a non-numeric budgetUs yields that
      // description, the default budget and no dependencies.
      try {
        JsonObject o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
        if (o.has("description")) desc = o.get("description").getAsString();
        if (o.has("budgetUs")) budget = o.get("budgetUs").getAsInt();
        if (o.has("depends")) for (JsonElement e : o.getAsJsonArray("depends")) deps.add(e.getAsString());
      } catch (Exception e) {
        CryoCore.LOG.warn("module.json von {} fehlerhaft: {}", dir.getFileName(), e.getMessage());
      }
    }
    return new Meta(desc, deps, budget);
  }

  static String load(String name) {
    // The new instance is built and its main.js run before the old instance is touched, so a
    // broken file leaves the old version in MODULES running.
    Path dir = modulesDir().resolve(name);
    // A vanished main.js is treated as removal, which is how deleting a module through the watcher
    // ends in an unload.
    if (!Files.isRegularFile(dir.resolve("main.js"))) {
      unload(name);
      return "Modul '" + name + "' hat keine main.js – entladen.";
    }
    CryoModule neu = new CryoModule(name, dir);
    Meta meta = readMeta(dir);
    neu.description = meta.description();
    neu.depends = meta.depends();
    neu.tickBudgetUs = meta.budgetUs();

    Context cx = Engine.cx();
    try {
      neu.scope = newScope(cx, neu);
      Object ex = runFile(cx, neu, dir.resolve("main.js"), name + "/main.js");
      // Exports must be an object so setup and teardown can be looked up on it; a primitive or
      // undefined module.exports is rejected.
      if (!(ex instanceof Scriptable exports))
        throw new IllegalStateException("main.js muss module.exports setzen");
      neu.exports = exports;
    } catch (Throwable e) {
      Log.error(neu, e);
      Log.ops("§c[CryoCore] " + name + " NICHT neu geladen (alte Fassung läuft weiter): " + Log.kurz(e));
      return "Fehler beim Laden von " + name + ": " + Log.kurz(e);
    }

    CryoModule alt = MODULES.get(name);
    // The old version is torn down only now, after the new one ran; from here the new instance
    // owns the name.
    if (alt != null) teardown(alt);
    neu.ctx = new Ctx(neu);
    MODULES.put(name, neu);
    Object setup = ScriptableObject.getProperty(neu.exports, "setup");
    if (setup instanceof Function f) Engine.callSetup(neu, f, neu.ctx);
    // Only a status still at LOADING is promoted; any other status left by setup stays.
    if (neu.status == CryoModule.Status.LOADING) neu.status = CryoModule.Status.ACTIVE;
    neu.tickNs = 0; // setup zählt nicht gegen das Tick-Budget
    // fehlgeschlagene Setups starten nicht still weiter
    if (!neu.lastError.isEmpty()) {
      neu.status = CryoModule.Status.FAILED;
      String fehler = neu.lastError;
      Object td = ScriptableObject.getProperty(neu.exports, "teardown");
      if (td instanceof Function f) {
        // Status is ACTIVE only for the length of this teardown call and set back to FAILED right
        // after.
        neu.status = CryoModule.Status.ACTIVE;
        Engine.callSetup(neu, f, neu.ctx); // die neue Fassung räumt ihre Artefakte selbst ab
        neu.status = CryoModule.Status.FAILED;
      }
      clearRegistrations(neu);
      // Revival needs an old version that had exports and no error of its own. That instance was
      // already torn down above, so revive builds a fresh instance around its scope and exports.
      if (alt != null && alt.exports != null && alt.lastError.isEmpty()) {
        String zurueck = revive(alt);
        Log.ops("§c[CryoCore] " + name + ": setup() der neuen Fassung schlug fehl ("
            + fehler + ") – " + zurueck);
        return "Modul " + name + ": setup() schlug fehl: " + fehler + " – " + zurueck;
      }
      return "Modul " + name + " geladen, aber setup() schlug fehl: " + fehler;
    }
    // Only a successful setup resends commands and fires the loaded event.
    Commands.resendToPlayers();
    Events.fireModuleLoaded(neu);
    return "Modul " + name + (alt == null ? " geladen." : " neu geladen.");
  }

  /**
   * Wenn die neue Fassung nicht startet, wird die alte Fassung mit ihrem Scope
   * und ihren Exports in einer neuen Instanz per setup() wieder gestartet.
   */
  private static String revive(CryoModule alt) {
    // Reusing the old scope and exports keeps module-level JavaScript variables, while
    // registrations, counters and the context object start fresh. This instance replaces the
    // failed new one in MODULES.
    CryoModule m = new CryoModule(alt.name, alt.dir);
    m.scope = alt.scope;
    m.exports = alt.exports;
    m.description = alt.description;
    m.depends = alt.depends;
    m.tickBudgetUs = alt.tickBudgetUs;
    m.ctx = new Ctx(m);
    MODULES.put(m.name, m);
    Object setup = ScriptableObject.getProperty(m.exports, "setup");
    if (setup instanceof Function f) Engine.callSetup(m, f, m.ctx);
    // If the old setup fails too, the revived instance stays in MODULES as FAILED with its
    // registrations cleared.
    if (!m.lastError.isEmpty()) {
      m.status = CryoModule.Status.FAILED;
      clearRegistrations(m);
      return "auch die alte Fassung startet nicht mehr: " + m.lastError;
    }
    m.status = CryoModule.Status.ACTIVE;
    m.tickNs = 0;
    Commands.resendToPlayers();
    return "alte Fassung läuft weiter.";
  }

  static String unload(String name) {
    // Runs before the lookup, so it is called even for a name that is not loaded.
    Zonen.entferneVon(name);
    CryoModule m = MODULES.remove(name);
    if (m == null) return "Modul '" + name + "' ist nicht geladen.";
    teardown(m);
    Commands.resendToPlayers();
    return "Modul " + name + " entladen.";
  }

  private static void teardown(CryoModule m) {
    // The JavaScript teardown runs only for an ACTIVE instance, but the store is saved and
    // registrations cleared for any status. Example: a module left FAILED by a failed setup skips
    // teardown on unload and is only saved and cleared.
    Object td = m.exports == null ? null : ScriptableObject.getProperty(m.exports, "teardown");
    if (td instanceof Function f && m.status == CryoModule.Status.ACTIVE) Engine.callSetup(m, f, m.ctx);
    saveStore(m);
    clearRegistrations(m);
    m.status = CryoModule.Status.UNLOADED;
  }

  /** Einheitlich beim Abräumen – egal ob entladen, gefallen oder neu gestartet. */
  private static void clearRegistrations(CryoModule m) {
    // Shared cleanup for unload, failed setup and failed revival: empties the instance's own lists
    // and lib cache and reports the name to Ext.moduleGone.
    Ext.moduleGone(m.name);
    m.handlers.clear();
    m.filters.clear();
    m.itemHandlers.clear();
    m.commands.clear();
    m.timers.clear();
    m.libCache.clear();
  }

  /** Module, die von diesem abhängen, starten mit (sonst referenzieren sie eine tote Instanz). */
  static List<String> reloadWithDependents(String name) {
    // Reloads the module, then each module whose depends list names it directly, over a copy
    // because load replaces entries. Example: with b depending on a and c on b, reloading a
    // reloads a and b but not c. Dependents reload even when the module's own load failed.
    List<String> msgs = new ArrayList<>();
    msgs.add(load(name));
    for (CryoModule m : new ArrayList<>(MODULES.values()))
      if (!m.name.equals(name) && m.depends.contains(name)) msgs.add(load(m.name));
    return msgs;
  }

  static void unloadAll() {
    for (String n : new ArrayList<>(MODULES.keySet())) unload(n);
  }

  /** Frischer Scope pro Modul; cryo ist Host-Objekt. */
  private static Scriptable newScope(Context cx, CryoModule m) {
    // Own standard objects per module, so globals of one module are invisible to another; require
    // is bound to this instance so resolution and its cache stay per module.
    ScriptableObject scope = cx.initStandardObjects();
    ScriptableObject.putProperty(scope, "cryo", Context.javaToJS(Api.INSTANCE, scope));
    ScriptableObject.putProperty(scope, "require", new Require(m));
    ScriptableObject.putProperty(scope, "__module", m.name);
    return scope;
  }

  /** Datei als CommonJS-Datei ausführen; liefert module.exports. */
  static Object runFile(Context cx, CryoModule m, Path file, String sourceName) throws IOException {
    String src = Files.readString(file);
    // Wrapping in a function expression makes module, exports, require and __dir parameters; the
    // newline before the closing brace keeps a trailing line comment in the file from swallowing
    // it. Executing the script only yields the function.
    Script script = compile(cx,
        "(function(module, exports, require, __dir){" + src + "\n})", sourceName);
    Function wrapper = (Function) script.exec(cx, m.scope);
    Scriptable module = cx.newObject(m.scope);
    Scriptable exports = cx.newObject(m.scope);
    ScriptableObject.putProperty(module, "exports", exports);
    // The scope serves as both scope and this. Since module.exports is read afterwards, a file may
    // replace module.exports entirely, while assigning to the exports parameter only rebinds a
    // local name.
    wrapper.call(cx, m.scope, m.scope, new Object[] {
        module, exports, new Require(m), file.getParent().toString()
    });
    return ScriptableObject.getProperty(module, "exports");
  }

  /**
   * Quellen, die der Bytecode-Compiler ablehnt und die deshalb im Interpreter
   * (optimizationLevel = -1) laufen.
   */
  static final Set<String> INTERPRETED = new TreeSet<>();
  /**
   * Compiled scripts keyed by source name and fixed source text joined with "|".
   */
  private static final Map<String, Script> COMPILED = new ConcurrentHashMap<>();

  /**
   * Kompilierte Skripte werden nach Quellname und Quelltext zwischengespeichert.
   */
  static Script compile(Context cx, String src, String sourceName) {
    // The key includes the full source, so an edited file compiles anew while unchanged ones reuse
    // their script. Past 400 entries the whole cache is dropped before adding, so it holds at most
    // 401.
    src = Source.fix(src);
    String key = sourceName + "|" + src;
    Script cached = COMPILED.get(key);
    if (cached != null) return cached;
    if (COMPILED.size() > 400) COMPILED.clear();
    Script s = compileNew(cx, src, sourceName);
    COMPILED.put(key, s);
    return s;
  }

  private static Script compileNew(Context cx, String src, String sourceName) {
    try {
      return cx.compileString(src, sourceName, 1, null);
    } catch (IllegalStateException | VerifyError | ClassFormatError e) {
      // For these errors the source is compiled again at level -1; finally restores the previous
      // level so the shared context does not stay in interpreter mode for later compiles.
      int vorher = cx.getOptimizationLevel();
      cx.setOptimizationLevel(-1);
      try {
        Script s = cx.compileString(src, sourceName, 1, null);
        // The warning appears only the first time a source name enters INTERPRETED, since add
        // returns false afterwards.
        if (INTERPRETED.add(sourceName))
          CryoCore.LOG.warn("CryoCore: {} läuft im Interpreter (Rhino-Bytecode-Fehler: {})", sourceName, e.getMessage());
        return s;
      } finally {
        cx.setOptimizationLevel(vorher);
      }
    }
  }

  /** CommonJS-require für 'lib/...' und './...'. Cache pro Modul. */
  static final class Require extends BaseFunction {
    private final CryoModule m;

    Require(CryoModule m) {
      this.m = m;
    }

    /**
     * Resolves "lib/x" to x.js under libDir and "./sub/y" to sub/y.js under the module folder; an
     * id already ending in .js gets no second suffix. Results are cached per module, so a lib
     * required by two modules runs once in each scope. Any other id, including a missing argument
     * read as "", throws a script error.
     */
    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
      String id = Context.toString(args.length > 0 ? args[0] : "");
      Object cached = m.libCache.get(id);
      if (cached != null) return cached;
      Path file;
      if (id.startsWith("lib/"))
        file = libDir().resolve(id.substring(4) + (id.endsWith(".js") ? "" : ".js"));
      else if (id.startsWith("./"))
        file = m.dir.resolve(id.substring(2) + (id.endsWith(".js") ? "" : ".js"));
      else throw Context.reportRuntimeError("require('" + id + "'): nur 'lib/...' oder './...' erlaubt");
      if (!Files.isRegularFile(file))
        throw Context.reportRuntimeError("require('" + id + "'): Datei fehlt: " + file);
      // Caching a placeholder before running means a require cycle back to this id returns that
      // empty object instead of recursing; it is replaced by the real exports once the file
      // finishes.
      m.libCache.put(id, cx.newObject(m.scope)); // gegen Zyklen
      try {
        // Lib ids keep their form with .js added; local ids get the module name as prefix, e.g.
        // "./util" in module foo becomes "foo/util".
        Object ex = runFile(cx, m, file,
            id.startsWith("lib/") ? id + (id.endsWith(".js") ? "" : ".js") : m.name + "/" + id.substring(2));
        m.libCache.put(id, ex);
        return ex;
      } catch (IOException e) {
        throw Context.reportRuntimeError("require('" + id + "'): " + e.getMessage());
      }
    }
  }

  /** state ist flüchtig. */
  private static final Map<String, Scriptable> STATE = new HashMap<>();

  static Scriptable stateOf(CryoModule m) {
    // Keyed by module name and never removed in this class, so state survives reloads of the same
    // name in memory; the object is created in the scope of the first instance that asks.
    return STATE.computeIfAbsent(m.name, k -> Engine.cx().newObject(m.scope));
  }

  /** store überlebt Neustarts (data/<modul>.json). */
  private static final Map<String, Scriptable> STORE = new HashMap<>();

  static Scriptable storeOf(CryoModule m) {
    // Read lazily from data/<name>.json on first request, then kept by name so reloads reuse the
    // in-memory object. A missing file, unreadable content or a top-level value that is not a
    // script object, such as a number, yields a fresh empty object.
    return STORE.computeIfAbsent(m.name, k -> {
      Path f = dataDir().resolve(m.name + ".json");
      Context cx = Engine.cx();
      try {
        if (Files.isRegularFile(f)) {
          // The reviver returns args[1], the value being revived, so every value passes through
          // unchanged.
          Object o = NativeJSON.parse(cx, m.scope, Files.readString(f), (c, s, t, args) -> args[1]);
          if (o instanceof Scriptable sc) return sc;
        }
      } catch (Exception e) {
        CryoCore.LOG.warn("Store von {} unlesbar: {}", m.name, e.getMessage());
      }
      return cx.newObject(m.scope);
    });
  }

  static void saveStore(CryoModule m) {
    // Nothing is written for a module whose store was never requested.
    Scriptable s = STORE.get(m.name);
    if (s == null) return;
    try {
      Files.createDirectories(dataDir());
      Object j = NativeJSON.stringify(Engine.cx(), m.scope, s, null, 1);
      // Writing a .tmp file and moving it over the target replaces the .json in one step, so a
      // failed write leaves the previous file in place.
      Path tmp = dataDir().resolve(m.name + ".json.tmp");
      Files.writeString(tmp, String.valueOf(j));
      Files.move(tmp, dataDir().resolve(m.name + ".json"),
          StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (Exception e) {
      CryoCore.LOG.warn("Store von {} nicht gespeichert: {}", m.name, e.getMessage());
    }
  }

  static void saveAllStores() {
    for (CryoModule m : MODULES.values()) saveStore(m);
  }

  // ===== Host-Tick: Timer, Budgets, Profile, Dateiwächter =====

  static long tick;

  static void tick() {
    // Timer next values are absolute tick numbers compared against this counter.
    tick++;
    // Both loops walk copies, so callbacks may add or remove timers and modules while they run.
    for (CryoModule m : new ArrayList<>(MODULES.values())) {
      if (!m.active() || m.timers.isEmpty()) continue;
      for (CryoModule.Timer t : new ArrayList<>(m.timers)) {
        if (t.next > tick) continue;
        // A timer is due when next ≤ tick; a repeating one is rescheduled and a one-shot removed
        // before its callback runs. Example: interval 20 and next 100 fires at tick 100 and next
        // becomes 120.
        if (t.repeat) t.next = tick + t.interval; else m.timers.remove(t);
        Engine.call(m, t.fn);
      }
    }
    // File changes are also applied here each tick, besides the watcher's scheduled task.
    processFileChanges();
  }

  private static long minutes;

  static void endTick() {
    // oneOffNs is subtracted first, so that time never counts toward the budget or the pause rule.
    // Example: tickNs 3,500,000 and oneOffNs 500,000 give 3000 µs, above the default 2000, so
    // strikes rises; any tick within budget resets strikes to 0.
    for (CryoModule m : MODULES.values()) {
      long us = (m.tickNs - m.oneOffNs) / 1000;
      if (m.tickNs > m.maxTickNs) m.maxTickNs = m.tickNs;
      if (us > m.tickBudgetUs) {
        m.strikes++;
        // A chat warning needs budgetChat, at least three consecutive strikes, over 10 s since
        // loadedAt and over 60 s since the last warning.
        if (budgetChat && m.strikes >= 3 && System.currentTimeMillis() - m.loadedAt > 10_000
            && System.currentTimeMillis() - m.lastBudgetWarn > 60_000) {
          m.lastBudgetWarn = System.currentTimeMillis();
          Log.ops("§e[CryoCore] " + m.name + " über Budget: " + us + " µs/Tick (Budget " + m.tickBudgetUs + ")");
        }
      } else if (m.strikes > 0) {
        m.strikes = 0;
      }
      // Counts consecutive ticks above 20 ms of non-one-off time; two in a row pause an ACTIVE
      // module, other statuses are left alone.
      m.heavyTicks = (m.tickNs - m.oneOffNs) > 20_000_000 ? m.heavyTicks + 1 : 0;
      if (m.heavyTicks >= 2 && m.status == CryoModule.Status.ACTIVE) {
        m.status = CryoModule.Status.PAUSED;
        Log.ops("§c[CryoCore] " + m.name + " angehalten: " + (m.tickNs / 1_000_000) + " ms in einem Tick. /cryo resume " + m.name);
      }
      m.tickNs = 0;
      m.oneOffNs = 0;
    }
    // Once 60 s have passed since lastMinute, one JSON line goes to profile.jsonl with a
    // timestamp, Health.minute under _server, and per module ms per minute, peak tick ms and
    // calls; calls is not reset here.
    long jetzt = System.currentTimeMillis();
    if (jetzt - lastMinute >= 60_000) {
      JsonObject z = new JsonObject();
      z.addProperty("t", Instant.now().toString());
      z.add("_server", Health.minute());
      for (CryoModule m : MODULES.values()) {
        JsonObject o = new JsonObject();
        o.addProperty("msPerMin", m.minuteNs / 1e6);
        o.addProperty("maxTickMs", m.maxTickNs / 1e6);
        o.addProperty("calls", m.calls);
        z.add(m.name, o);
        m.minuteNs = 0;
        m.maxTickNs = 0;
      }
      Log.line("profile.jsonl", z.toString());
      // Every fifth profile minute also saves all stores, in addition to the saves done on
      // teardown.
      if (++minutes % 5 == 0) saveAllStores();
      lastMinute = jetzt;
    }
  }

  /**
   * Set at class initialisation, so the first profile line follows about a minute after first use
   * of this class.
   */
  private static long lastMinute = System.currentTimeMillis();

  // ===== Dateiwächter mit Inhaltsprüfung =====

  private static WatchService watcher;
  /**
   * Folder name, or "*lib" for the lib folder, mapped to the time of its latest event; each new
   * event moves the time forward, which makes the 300 ms debounce.
   */
  private static final Map<String, Long> PENDING = new ConcurrentHashMap<>();
  /**
   * Last known content hash per PENDING key.
   */
  private static final Map<String, String> HASHES = new ConcurrentHashMap<>();
  /**
   * Keeps at most one processFileChanges task queued on the server at a time.
   */
  private static final AtomicBoolean SCHEDULED = new AtomicBoolean();

  static void startWatcher() {
    // Hashes are seeded before watching, so first events compare against startup content. A
    // registration covers only that one directory, hence each module folder is registered
    // separately; the daemon thread does not keep the JVM alive.
    try {
      watcher = FileSystems.getDefault().newWatchService();
      seedHashes();
      register(modulesDir());
      register(libDir());
      try (Stream<Path> s = Files.list(modulesDir())) {
        s.filter(Files::isDirectory).forEach(Modules::register);
      }
      Thread t = new Thread(Modules::watchLoop, "CryoCore-Watcher");
      t.setDaemon(true);
      t.start();
    } catch (IOException e) {
      CryoCore.LOG.error("Dateiwächter nicht gestartet", e);
    }
  }

  /** Hash über alle Dateien im Ordner samt Unterordnern. */
  private static String hashDir(Path dir) {
    // Sorting makes the digest independent of listing order, and each relative path goes in before
    // its bytes, so renaming a file changes the hash. Any error, including a missing folder,
    // returns null.
    try (Stream<Path> s = Files.walk(dir)) {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      for (Path f : s.filter(Files::isRegularFile).sorted().toList()) {
        // Temp-, versteckte und Sicherungsdateien zählen nicht
        String n = f.getFileName().toString();
        if (n.endsWith(".tmp") || n.startsWith(".") || n.endsWith("~")) continue;
        md.update(dir.relativize(f).toString().getBytes(StandardCharsets.UTF_8));
        md.update(Files.readAllBytes(f));
      }
      return HexFormat.of().formatHex(md.digest());
    } catch (Exception e) {
      return null;
    }
  }

  private static void seedHashes() {
    // String.valueOf turns a null hash into the text "null", which never equals a hex digest, so
    // such a folder reloads on its first change.
    HASHES.put("*lib", String.valueOf(hashDir(libDir())));
    try (Stream<Path> s = Files.list(modulesDir())) {
      s.filter(Files::isDirectory)
          .forEach(p -> HASHES.put(p.getFileName().toString(), String.valueOf(hashDir(p))));
    } catch (IOException ignored) {}
  }

  private static void register(Path dir) {
    try {
      dir.register(watcher,
          StandardWatchEventKinds.ENTRY_CREATE,
          StandardWatchEventKinds.ENTRY_MODIFY,
          StandardWatchEventKinds.ENTRY_DELETE);
    } catch (IOException e) {
      CryoCore.LOG.warn("Ordner nicht überwacht: {}", dir);
    }
  }

  private static void watchLoop() {
    // Only records changes; reloading happens on the server thread. An interrupt ends the loop.
    while (true) {
      WatchKey key;
      try {
        key = watcher.poll(250, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        return;
      }
      // A null key means 250 ms without events, the moment to look for ripe entries. Example: an
      // event at 1000 ms is not ripe at a check near 1250 ms but is near 1500 ms.
      if (key == null) {
        // Debounce abgelaufen? Dann auf den Tick einplanen
        long jetzt = System.currentTimeMillis();
        boolean reif = false;
        for (long t : PENDING.values()) if (jetzt - t >= 300) reif = true;
        // The task clears the flag before processing so later changes can schedule again; nothing
        // is scheduled while SERVER is null.
        if (reif && CryoCore.SERVER != null && !SCHEDULED.getAndSet(true)) {
          CryoCore.SERVER.execute(() -> {
            SCHEDULED.set(false);
            processFileChanges();
          });
        }
        continue;
      }
      Path dir = (Path) key.watchable();
      for (WatchEvent<?> ev : key.pollEvents()) {
        if (ev.context() == null) continue;
        Path p = dir.resolve((Path) ev.context());
        String name;
        // Anything in lib maps to "*lib", an entry directly in the modules folder to its own name
        // (a new folder is registered at once), and anything inside a module folder to the first
        // path element below modulesDir.
        if (dir.equals(libDir())) name = "*lib"; // startet alle
        else if (dir.equals(modulesDir())) {
          name = p.getFileName().toString();
          if (Files.isDirectory(p)) register(p); // neues Modul
        } else name = modulesDir().relativize(dir).getName(0).toString();
        String f = p.getFileName().toString();
        // Temporary, hidden and backup names are skipped by the same rule as in hashDir.
        if (f.endsWith(".tmp") || f.startsWith(".") || f.endsWith("~")) continue;
        PENDING.put(name, System.currentTimeMillis());
      }
      key.reset();
    }
  }

  /** Auf dem Server-Thread: nach 300 ms Ruhe, nur bei echtem Inhaltswechsel. */
  private static void processFileChanges() {
    // Entries younger than 300 ms stay in PENDING for a later call. A vanished folder hashes as
    // "", which differs from any stored hash, so deleting a module leads through load to unload.
    if (PENDING.isEmpty()) return;
    long jetzt = System.currentTimeMillis();
    for (var e : new ArrayList<>(PENDING.entrySet())) {
      if (jetzt - e.getValue() < 300) continue;
      PENDING.remove(e.getKey());
      Path quelle = e.getKey().equals("*lib") ? libDir() : modulesDir().resolve(e.getKey());
      String h = Files.exists(quelle) ? hashDir(quelle) : "";
      // An equal hash means only filtered or unchanged content was touched, so nothing reloads; a
      // null hash drops the stored value and still reloads.
      if (h != null && h.equals(HASHES.get(e.getKey()))) continue;
      if (h != null) HASHES.put(e.getKey(), h); else HASHES.remove(e.getKey());
      // lib-Änderung lädt alle Module neu, sonst das Modul samt abhängigen Modulen
      List<String> msgs = new ArrayList<>();
      if (e.getKey().equals("*lib")) {
        // Reloads every loaded module, in dependency order over the current names.
        for (String n : ordne(new ArrayList<>(MODULES.keySet()))) msgs.add(load(n));
      } else {
        msgs.addAll(reloadWithDependents(e.getKey()));
      }
      for (String s : msgs) {
        CryoCore.LOG.info("CryoCore: {}", s);
        Log.ops("§7[CryoCore] " + s);
      }
    }
  }

  // ===== Konsole & Tests =====

  private static Scriptable consoleScope;

  static Scriptable console() {
    // Created once and shared by all eval calls, so declarations persist between inputs; it has
    // cryo but no require or __module.
    if (consoleScope == null) {
      Context cx = Engine.cx();
      ScriptableObject s = cx.initStandardObjects();
      ScriptableObject.putProperty(s, "cryo", Context.javaToJS(Api.INSTANCE, s));
      consoleScope = s;
    }
    return consoleScope;
  }

  /** Konsolen-Eingabe: erst als Ausdruck versuchen, sonst als Anweisung. */
  static String eval(String code) {
    // Input is first tried as a returned expression, e.g. "1+2" gives "3"; a statement such as
    // "var x = 1" fails that wrap and runs below as a plain script in the console scope. The
    // pseudo instance lets Engine.call work on the console scope.
    Context cx = Engine.cx();
    Scriptable s = console();
    CryoModule pseudo = new CryoModule("console", CryoCore.ROOT);
    pseudo.scope = s;
    pseudo.status = CryoModule.Status.ACTIVE;
    try {
      Script sc = cx.compileString(Source.fix("(function(){ return (" + code + "\n); })"), "eval", 1, null);
      Function fn = (Function) sc.exec(cx, s);
      Object r = Engine.call(pseudo, fn);
      if (!pseudo.lastError.isEmpty()) return "FEHLER: " + pseudo.lastError;
      return toJson(cx, s, r);
    } catch (Throwable e) {
      try {
        Script sc = cx.compileString(Source.fix(code), "eval", 1, null);
        Object r = sc.exec(cx, s);
        return toJson(cx, s, r);
      } catch (Throwable e2) {
        return "FEHLER: " + Log.kurz(e2);
      }
    }
  }

  static String toJson(Context cx, Scriptable s, Object r) {
    // null and undefined print as undefined; script objects other than wrapped Java objects go
    // through JSON.stringify, e.g. {a:1} gives {"a":1}. A failing stringify falls through to
    // unwrapping; Java arrays print element by element, anything else via String.valueOf.
    if (r == null || r instanceof Undefined) return "undefined";
    if (r instanceof Scriptable sc && !(r instanceof NativeJavaObject)) {
      try {
        return String.valueOf(NativeJSON.stringify(cx, s, sc, null, null));
      } catch (Throwable ignored) {}
    }
    Object j = r instanceof Wrapper w ? w.unwrap() : r;
    if (j instanceof Object[] arr) return Arrays.toString(arr);
    return String.valueOf(j);
  }

  /** Führt test.js eines Moduls aus und liefert das Ergebnis als JSON. */
  static String test(String name) {
    // A throwaway instance named name:test with its own scope, so relative requires resolve
    // against the module folder without touching the live instance's cache. run is called with the
    // TestApi and the live exports, or null when the module is not loaded.
    CryoModule m = MODULES.get(name);
    Path f = modulesDir().resolve(name).resolve("test.js");
    if (!Files.isRegularFile(f))
      return "{\"modul\":\"" + name + "\",\"fehler\":\"keine test.js\"}";
    CryoModule t = new CryoModule(name + ":test", modulesDir().resolve(name)); // eigene Instanz, danach verworfen
    t.status = CryoModule.Status.ACTIVE;
    Context cx = Engine.cx();
    TestApi api = new TestApi();
    try {
      t.scope = newScope(cx, t);
      Object ex = runFile(cx, t, f, name + "/test.js");
      Object run = ex instanceof Scriptable s ? ScriptableObject.getProperty(s, "run") : null;
      if (!(run instanceof Function fn))
        return "{\"modul\":\"" + name + "\",\"fehler\":\"test.js braucht module.exports.run(t)\"}";
      Engine.call(t, fn, api, m == null ? null : m.exports);
    } catch (Throwable e) {
      api.fail("Ausnahme: " + Log.kurz(e));
    }
    // Errors recorded on the instance count as failures like thrown ones.
    if (!t.lastError.isEmpty()) api.fail("Ausnahme: " + t.lastError);
    JsonObject o = new JsonObject();
    o.addProperty("modul", name);
    // ok is true exactly when nothing failed, so a run with no checks reports ok.
    o.addProperty("ok", api.failed.isEmpty());
    o.addProperty("pruefungen", api.checks);
    JsonArray fl = new JsonArray();
    api.failed.forEach(fl::add);
    o.add("fehler", fl);
    JsonArray lg = new JsonArray();
    api.log.forEach(lg::add);
    o.add("log", lg);
    return o.toString();
  }

  /** API für test.js: t.check(bedingung, text). */
  public static final class TestApi {
    /**
     * Scripts reach only public members; these lists and the counter stay package-private for
     * test() to read.
     */
    final List<String> failed = new ArrayList<>();
    final List<String> log = new ArrayList<>();
    int checks;
    /** Bezugspunkt für Tests. */
    public final double[] origin = { 0.5, 251, 0.5 };

    public void check(boolean ok, String text) {
      checks++;
      if (!ok) failed.add(text);
    }

    public void eq(Object a, Object b, String text) {
      checks++;
      // Both values become Java objects first. Numbers match within 1e-6 whatever their boxed
      // type, so 3 and 3.0000001 pass; otherwise equals decides, and null matches only null. The
      // message names b as expected and a as actual.
      Object ja = Context.jsToJava(a, Object.class);
      Object jb = Context.jsToJava(b, Object.class);
      boolean ok = ja == null ? jb == null
          : (ja instanceof Number na && jb instanceof Number nb)
              ? Math.abs(na.doubleValue() - nb.doubleValue()) < 1e-6
              : ja.equals(jb);
      if (!ok) failed.add(text + ": erwartet " + jb + ", war " + ja);
    }

    public void fail(String text) {
      failed.add(text);
    }

    public void log(Object text) {
      log.add(String.valueOf(text));
    }
  }
}
