/*
 * Reads JSON overlay commands from the server or from local code and keeps a registry of named
 * groups. Each group holds client-only display entities, particle emitters, physics objects,
 * decals and other effects, all placed relative to the group's origin and yaw. apply parses a
 * command and hands it to set, move, add, del or clear: set rebuilds a group from scratch, while
 * add appends elements through feuern and einzel, which check shared budgets built by totals. A
 * group can hang under a parent group; weltLage derives the child's world pose from the parent's
 * pose and the child's stored relative pose, and moving a group re-places its entities and,
 * recursively, its children. tick must run once per client tick: it advances the counter behind
 * ttl, emit intervals and delayed decals, and removes expired groups. All state is static and
 * bound to one ClientLevel, and ensureLevel wipes it when the level changes.
 */
package de.draneren.cryocore.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.draneren.cryocore.net.CryoNet;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-seitiger Leser des Overlay-Kanals.
 *
 * Befehl: {op, g, o?, p?, ry?, ttl?, e}
 * op        set | move | add | del | clear (Standard: set)
 * g         Gruppenname (~-Gruppen sind lokal, der Server darf sie nicht anfassen)
 * o         Basispunkt [x, y, z]
 * p         Elterngruppe, ry Gierwinkel relativ zum Elternteil
 * ttl       Lebensdauer in Client-Ticks; 0 = bis reset
 * e         Elemente: [b x y z blockstate #farbe?], [l x1 y1 z1 x2 y2 z2 #farbe? breite? umriss?],
 * [x x1 y1 z1 x2 y2 z2 #farbe? breite?], [t x y z text #farbe? scale?],
 * [p partikel x y z dx dy dz menge alle_n_ticks], [v ...], [k ...], [s ...], [f ...],
 * [e ...], [z ...], [ebene ebene maske?]
 */
public final class Overlay {

    /**
     * Budget constants. MAX_T caps text labels across all groups in einzel; blocks, lines and
     * particles are capped there by Cfg values instead.
     */
    static final int MAX_B = 4000;
    static final int MAX_XL = 500;
    static final int MAX_T = 100;
    static final int MAX_P = 2000;
    /**
     * Checked in set and add before a group is inserted. set removes the old group first, so
     * replacing an existing name never runs into this limit.
     */
    static final int MAX_GROUPS = 192;

    private Overlay() {
    }

    /**
     * Shared source for the positional jitter in emit.
     */
    private static final Random RND = new Random();

    /**
     * Ein Partikelbefehl: alle interval Ticks (0 = einmal),
     * relativ zum Ursprung der Gruppe.
     */
    private record Emit(ParticleOptions opt, double x, double y, double z,
                        double dx, double dy, double dz, int count, int interval) {
    }

    /**
     * Eine Entity (Display) mit Relativposition zum Ursprung, fuer verschiebbare Gruppen.
     */
    private record Part(Entity e, double rx, double ry, double rz, float yaw0) {
    }

    /**
     * Per-group state. The lists own everything the group created, so remove() can tear it all
     * down.
     */
    private static final class Group {
        final List<Part> parts = new ArrayList<>();
        final List<Emit> emits = new ArrayList<>();
        final List<Phys.Obj> phys = new ArrayList<>();
        final List<PhysRender.Part> decals = new ArrayList<>();
        final List<Kugel> kugeln = new ArrayList<>();
        /**
         * Each entry pairs an absolute due tick (long) with the original "s" element array. tick()
         * splats the entry once the counter reaches the due tick.
         */
        final List<Object[]> spaeter = new ArrayList<>(); // {zeit, [s-element]} aufgeschobene Decals
        // Absolute Weltlage (das, worauf alles rechnet). Bei Eltern ist sie nur abgeleitet.
        double ox, oy, oz, gyaw;
        // Eichmasse: Elternname (oder null) + Lage relativ zum Elternrahmen.
        String parent;
        /**
         * Relative pose in the parent's frame. It only matters while parent is set, and eltern,
         * move and setOrigin keep it in step with ox/oy/oz/gyaw.
         */
        double lx, ly, lz, lyaw;
        long expires; // Client-Tick; 0 = bis reset
        /**
         * Counts charged against the global budgets. A box adds 12 to nxl. totals() sums these
         * from the live groups, so a removed group frees its share automatically.
         */
        int nb, nxl, nt, np; // Budgets
    }
    /**
     * Maximale Tiefe der Elternkette.
     */
    private static final int MAX_TIEFE = 8;

    /**
     * Insertion order decides the order in which clear, tick and kinderNachziehen visit groups.
     * set removes and reinserts a name, which moves it to the end.
     */
    private static final Map<String, Group> GROUPS = new LinkedHashMap<>();
    /**
     * Next entity id handed out by add(...Entity...). It is incremented once per display entity.
     */
    private static int nextId = 0x3F000000;
    /**
     * Read once from a JVM system property when the class loads. It turns on extra logging in add
     * and glowAn.
     */
    private static final boolean DEBUG = Boolean.getBoolean("cryoclient.overlaydebug");
    /**
     * Client tick counter, advanced only in tick(). ttl expiry, emit intervals and delayed decals
     * are all compared against it.
     */
    private static long tick;
    /**
     * The level that the current state belongs to. ensureLevel compares it by identity.
     */
    private static ClientLevel levelRef;

    /**
     * Overlay-Befehl vom Server; ~-Gruppen bleiben unangetastet.
     */
    public static void apply(String json) {
        apply(json, false);
    }

    /**
     * Lokaler Overlay-Befehl; darf auch ~-Gruppen aendern.
     */
    public static void applyLocal(String json) {
        apply(json, true);
    }

    /**
     * Ob eine Gruppe existiert.
     */
    public static boolean has(String group) {
        return GROUPS.containsKey(group);
    }

    /**
     * Any RuntimeException from parsing or from a handler, such as a missing "g" or a non-object
     * payload, is caught here and logged, and the command is dropped.
     */
    private static void apply(String json, boolean local) {
        try {
            Minecraft mc = Minecraft.getInstance();
            // With no level loaded the command is discarded, not queued.
            if (mc.level == null) return;
            // Runs before parsing, so the first command in a new world starts from empty state.
            ensureLevel(mc.level);
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            String op = o.has("op") ? o.get("op").getAsString() : "set";
            // The filter only applies when "g" is present. A server "clear" has no group and
            // reaches clear(false), which skips ~ groups on its own.
            if (!local && o.has("g") && o.get("g").getAsString().startsWith("~")) {
                return; // ~-Gruppen sind rein lokal
            }
            switch (op) {
                case "set" -> set(mc.level, o);
                case "move" -> move(o);
                // Elemente an bestehende Gruppe anhaengen (neu anlegen wenn fehlend)
                case "add" -> add(mc.level, o);
                case "del" -> {
                    // Kinder vom geloeschten Elternteil loesen
                    String dn = o.get("g").getAsString();
                    // Children are detached before removal. Their ox/oy/oz are absolute, so they
                    // stay where they are and become root groups.
                    for (Group k : GROUPS.values()) if (dn.equals(k.parent)) k.parent = null;
                    remove(dn);
                }
                // A server clear keeps ~ groups; a local clear removes every group.
                case "clear" -> clear(local);
                default -> CryoClient.LOG.warn("CryoCore: Overlay-Befehl unbekannt: {}", op);
            }
        } catch (RuntimeException e) {
            CryoClient.LOG.warn("CryoCore: Overlay unlesbar: {}", e.toString());
        }
    }

    /**
     * Triggered from both apply and tick. reset() additionally resets Feel, Prefabs and Gizmos but
     * skips Phys.clearAll; once reset() nulls levelRef, the next call here clears Phys as well.
     */
    private static void ensureLevel(ClientLevel level) {
        if (levelRef != level) {
            // Neue Welt: alle Render-Zustände des Cores gehören genau wie die Gruppen zur vorigen Welt.
            Decals.reset();
            PhysEvents.reset();
            Bahn.reset();
            Sequenz.reset();
            Emitter.reset();
            Struktur.reset();
            Npc.reset();
            Billboard.reset();
            GROUPS.clear();
            Phys.clearAll();
            levelRef = level;
        }
    }

    /**
     * Basispunkt der Gruppe: Elemente sind relativ dazu ("o"), default Weltursprung.
     */
    private static double[] origin(JsonObject o) {
        // Without "o" the origin is 0,0,0. An array shorter than three entries or with non-numeric
        // entries throws, and the caller's catch handles it.
        if (!o.has("o")) return new double[]{0, 0, 0};
        JsonArray arr = o.getAsJsonArray("o");
        return new double[]{arr.get(0).getAsDouble(), arr.get(1).getAsDouble(), arr.get(2).getAsDouble()};
    }

    private static void set(ClientLevel level, JsonObject o) {
        String g = o.get("g").getAsString();
        // Happens before the limit check, so rebuilding an existing name frees its own slot first.
        remove(g); // ersetzen heisst: frisch aufbauen
        if (GROUPS.size() >= MAX_GROUPS) {
            CryoClient.LOG.warn("CryoCore: Overlay: zu viele Gruppen");
            return;
        }
        Group grp = new Group();
        double[] orig = origin(o);
        grp.ox = orig[0];
        grp.oy = orig[1];
        grp.oz = orig[2];
        // Runs after the origin is read. For a valid parent, eltern reinterprets "o" as an offset
        // in the parent's frame and overwrites ox/oy/oz with the derived world position.
        eltern(g, grp, o);
        // A ttl of zero, a negative ttl or no ttl gives 0, meaning the group lives until del,
        // clear or reset. Example: tick 1000 with ttl 200 gives expires 1200, and tick() removes
        // the group when the counter reaches 1200.
        grp.expires = o.has("ttl") && o.get("ttl").getAsLong() > 0
                ? tick + o.get("ttl").getAsLong() : 0;
        // Computed once, before this group is in GROUPS. einzel adds the group's own counters on
        // top, so the limit covers the other groups plus this one.
        int[] total = totals();
        // Holds the group name only while its elements are processed; it is cleared again right
        // after the loop.
        Sync.aktuelleGruppe = g;
        // Defaults are 1 and -1. The last "ebene" element wins, and Sync.ebenen is only called
        // when a value differs from its default.
        int ebene = 1;
        int maske = -1;
        for (JsonElement el : o.getAsJsonArray("e")) {
            try {
                JsonArray a = el.getAsJsonArray();
                switch (a.get(0).getAsString()) {
                    case "e" -> PhysEvents.abo(g, a);
                    case "z" -> PhysEvents.zone(g, grp.ox, grp.oy, grp.oz, a);
                    case "ebene" -> {
                        ebene = (int) d(a, 1);
                        maske = a.size() > 2 ? (int) d(a, 2) : -1;
                    }
                    default -> einzel(level, grp, a, total);
                }
            } catch (RuntimeException e) {
                CryoClient.LOG.warn("CryoCore: Overlay-Element übersprungen: {}", e.toString());
            }
        }
        Sync.aktuelleGruppe = null;
        if (ebene != 1 || maske != -1) Sync.ebenen(g, ebene, maske);
        // The group is inserted only after its elements are built, so nothing looking in GROUPS
        // sees a half-built group.
        GROUPS.put(g, grp);
        // Bei gedrehtem Elternrahmen: Teile und Kinder sofort auf die gedrehte Weltlage setzen
        if (grp.parent != null && grp.gyaw != 0) setOrigin(g, grp.ox, grp.oy, grp.oz, grp.gyaw);
        // After this notification, one-shot emits (interval 0) fire once. They stay in the emits
        // list, and tick() skips them because it only fires positive intervals.
        Sync.neuAngelegt(g);
        // Einmalige Partikel (interval 0) sofort ausgeben
        for (Emit e : grp.emits) if (e.interval() == 0) emit(level, grp, e);
    }

    /**
     * Eltern aus dem Befehl buchen; ungueltige aendern nichts.
     */
    private static void eltern(String name, Group grp, JsonObject o) {
        // An invalid parent (the group itself, an unknown group, a cycle or a chain that is too
        // deep) leaves the group as a root, with "o" as plain world coordinates.
        if (!o.has("p")) return;
        String pn = o.get("p").getAsString();
        if (pn.equals(name) || !GROUPS.containsKey(pn)) return;
        // The walk goes up from pn and fails if it meets name. Example: B already has parent A;
        // setting A with p=B walks B, then A, which equals name, so it returns -1.
        if (tiefe(pn, name) < 0) return; // Zykel oder zu tief: ignorieren
        grp.parent = pn;
        // The command's "o" becomes the offset in the parent's frame. weltLage then replaces
        // ox/oy/oz and gyaw with world values.
        grp.lx = grp.ox;
        grp.ly = grp.oy;
        grp.lz = grp.oz;
        grp.lyaw = o.has("ry") ? o.get("ry").getAsDouble() : 0;
        weltLage(grp);
    }

    /**
     * Länge der Elternkette ab start; -1, wenn sie gesucht erreicht (Zykel) oder zu tief wird.
     */
    private static int tiefe(String start, String gesucht) {
        // Counts the groups on the chain. A name missing from GROUPS ends the chain but is still
        // counted. Because of the n > MAX_TIEFE check, chains of up to nine groups pass, and a
        // cycle that does not contain gesucht also ends in -1.
        int n = 0;
        for (String c = start; c != null; n++) {
            if (c.equals(gesucht) || n > MAX_TIEFE) return -1;
            Group g = GROUPS.get(c);
            c = g == null ? null : g.parent;
        }
        return n;
    }

    /**
     * Absolute Weltlage eines Kindes aus Eltern + Eichmassen.
     */
    private static void weltLage(Group k) {
        // With no parent, or a parent name no longer in GROUPS, the world pose is left unchanged.
        Group e = k.parent == null ? null : GROUPS.get(k.parent);
        if (e == null) return;
        // Rotates the offset about Y by the parent's yaw. Example: parent at (10,64,0) with yaw 90
        // and child offset (2,1,0) gives c=0, sn=1, so the child lands at (10,65,2) with gyaw = 90
        // + lyaw.
        double r = Math.toRadians(e.gyaw);
        double c = Math.cos(r), sn = Math.sin(r);
        k.ox = e.ox + k.lx * c - k.lz * sn;
        k.oy = e.oy + k.ly;
        k.oz = e.oz + k.lx * sn + k.lz * c;
        k.gyaw = e.gyaw + k.lyaw;
    }

    /**
     * Direkte Kinder nachziehen und darunter rekursiv (bis MAX_TIEFE).
     */
    private static void kinderNachziehen(String name, int tiefe) {
        // The depth guard stops runaway recursion. The map is only read and never structurally
        // changed during recursion, so iterating entrySet here is sound.
        if (tiefe > MAX_TIEFE) return;
        for (Map.Entry<String, Group> en : GROUPS.entrySet()) {
            Group k = en.getValue();
            if (!name.equals(k.parent)) continue;
            // The world pose must be updated before setOriginRoh, because that method places
            // entities from ox/oy/oz and gyaw.
            weltLage(k);
            setOriginRoh(en.getKey(), k);
            kinderNachziehen(en.getKey(), tiefe + 1);
        }
    }

    private static void einzel(ClientLevel level, Group grp, JsonArray a, int[] total) {
        switch (a.get(0).getAsString()) {
            case "b" -> {
                // Budget rules differ by type. A box needs room for all 12 edges. Example: limit
                // 500 with 490 used gives 502 > 500, so the box is skipped, yet ten single lines
                // still fit.
                if (total[0] + grp.nb < Cfg.ovMaxBloecke()) {
                    block(level, grp, a);
                    grp.nb++;
                }
            }
            case "x" -> {
                if (total[1] + grp.nxl + 12 <= Cfg.ovMaxLinien()) {
                    box(level, grp, a);
                    grp.nxl += 12; // 12 Kanten
                }
            }
            case "l" -> {
                if (total[1] + grp.nxl < Cfg.ovMaxLinien()) {
                    line(level, grp, a);
                    grp.nxl++;
                }
            }
            case "t" -> {
                if (total[2] + grp.nt < MAX_T) {
                    label(level, grp, a);
                    grp.nt++;
                }
            }
            case "p" -> {
                if (total[3] + grp.np < Cfg.ovMaxPartikel()) {
                    particle(grp, a);
                    grp.np++;
                }
            }
            case "v" -> verlet(level, grp, a);
            // Position indices 1 to 3 are offset by the group origin. Indices 4 to 8 and the
            // string at 9 are passed through unchanged. Spheres carry no budget.
            case "k" -> grp.kugeln.add(new Kugel(level, grp.ox + d(a, 1), grp.oy + d(a, 2),
                    grp.oz + d(a, 3), d(a, 4), d(a, 5), d(a, 6), d(a, 7), d(a, 8), a.get(9).getAsString()));
            case "s" -> {
                // Mit Verzögerung (Index 10): Decal erst später setzen
                if (a.size() > 10 && d(a, 10) > 0) {
                    grp.spaeter.add(new Object[]{tick + (long) d(a, 10), a});
                } else {
                    // The returned surfaces are kept on the group, so remove() discards them with
                    // it.
                    grp.decals.addAll(Decals.splat(level, grp.ox + d(a, 1), grp.oy + d(a, 2), grp.oz + d(a, 3),
                            (int) d(a, 4), (int) d(a, 5), (int) d(a, 6), d(a, 7), a.get(8).getAsString(),
                            a.size() > 9 ? a.get(9).getAsLong() : 0L));
                }
            }
            // The spawned effect is not recorded on the group, so remove() does not touch it.
            case "f" -> Fx.spawn(level, a.get(1).getAsString(), grp.ox + d(a, 2), grp.oy + d(a, 3),
                    grp.oz + d(a, 4), (int) d(a, 5), a.size() > 6 ? a.get(6).getAsLong() : 0L);
            // Unknown types, and "ebene" when it arrives through feuern, are ignored without a log
            // entry.
            default -> {
            }
        }
    }

    /**
     * Ein einzelnes Element auf eine bestehende Gruppe anwenden; Partikel mit
     * interval 0 werden sofort ausgegeben. Liefert, ob die Gruppe existierte.
     */
    static boolean feuern(String gruppe, JsonArray a) {
        Group grp = GROUPS.get(gruppe);
        ClientLevel level = Minecraft.getInstance().level;
        // Returns false only when the group or the level is missing. A failing element is logged
        // and still returns true.
        if (grp == null || level == null) return false;
        String typ = a.get(0).getAsString();
        // Cleared in finally, so an exception cannot leave the group name set.
        Sync.aktuelleGruppe = gruppe;
        try {
            switch (typ) {
                case "e" -> PhysEvents.abo(gruppe, a);
                case "z" -> PhysEvents.zone(gruppe, grp.ox, grp.oy, grp.oz, a);
                case "p" -> {
                    int[] n = totals();
                    if (n[3] + grp.np < Cfg.ovMaxPartikel()) {
                        // np is charged only when particle() actually appended an emitter; an
                        // unknown particle id appends nothing. A one-shot emitter is played at
                        // once and dropped from the list, but its np charge remains until the
                        // group is removed.
                        int vor = grp.emits.size();
                        particle(grp, a);
                        if (grp.emits.size() > vor) {
                            grp.np++;
                            Emit e = grp.emits.get(vor); // einmalige Partikel sofort ausgeben, nicht merken
                            if (e.interval() == 0) {
                                emit(level, grp, e);
                                grp.emits.remove(vor);
                            }
                        }
                    }
                }
                default -> einzel(level, grp, a, totals());
            }
        } catch (RuntimeException e) {
            CryoClient.LOG.warn("CryoCore: Sequenz-Element übersprungen: {}", e.toString());
        } finally {
            Sync.aktuelleGruppe = null;
        }
        return true;
    }

    /**
     * Elemente anhaengen; unbekannte Gruppe wird gleich angelegt.
     */
    private static void add(ClientLevel level, JsonObject o) {
        // Unlike set, a newly created group is inserted before its elements are processed, so
        // feuern can find it. Sync.neuAngelegt is not called, and "ebene" elements have no effect.
        String g = o.get("g").getAsString();
        // An existing group keeps its origin, parent and expiry; "o", "p" and "ttl" in the command
        // are ignored.
        if (!GROUPS.containsKey(g)) {
            if (GROUPS.size() >= MAX_GROUPS) {
                CryoClient.LOG.warn("CryoCore: Overlay: zu viele Gruppen");
                return;
            }
            Group grp = new Group();
            double[] orig = origin(o);
            grp.ox = orig[0];
            grp.oy = orig[1];
            grp.oz = orig[2];
            eltern(g, grp, o);
            grp.expires = o.has("ttl") && o.get("ttl").getAsLong() > 0
                    ? tick + o.get("ttl").getAsLong() : 0;
            GROUPS.put(g, grp);
        }
        for (JsonElement el : o.getAsJsonArray("e")) {
            try {
                feuern(g, el.getAsJsonArray()); // reicht an einzel(); Budgets gelten weiter
            } catch (RuntimeException e) {
                CryoClient.LOG.warn("CryoCore: Overlay-add-Element übersprungen: {}", e.toString());
            }
        }
    }

    /**
     * Slot order is 0 blocks, 1 lines (a box counts as 12), 2 labels, 3 particles.
     */
    private static int[] totals() {
        int[] t = new int[4];
        for (Group g : GROUPS.values()) {
            t[0] += g.nb;
            t[1] += g.nxl;
            t[2] += g.nt;
            t[3] += g.np;
        }
        return t;
    }

    private static void move(JsonObject o) {
        Group g = GROUPS.get(o.get("g").getAsString());
        if (g == null) return;
        // Without "o" this yields 0,0,0, so the group moves to the world origin, or onto its
        // parent's origin for a child.
        double[] org = origin(o);
        String name = o.get("g").getAsString();
        // For a child, "o" and "ry" are relative to the parent. For a root, "o" is in world
        // coordinates and the yaw stays as it is.
        if (g.parent != null && GROUPS.containsKey(g.parent)) {
            // Eichmasse nachziehen, Weltlage neu ableiten
            g.lx = org[0];
            g.ly = org[1];
            g.lz = org[2];
            if (o.has("ry")) g.lyaw = o.get("ry").getAsDouble();
            weltLage(g);
        } else {
            g.ox = org[0];
            g.oy = org[1];
            g.oz = org[2];
        }
        setOriginRoh(name, g);
        kinderNachziehen(name, 0); // Kinder nachziehen
    }

    /**
     * Ursprung einer Gruppe in Weltkoordinaten setzen und Teile sowie Kinder nachziehen.
     */
    static void setOrigin(String name, double x, double y, double z) {
        // NaN is the sentinel that the overload below checks with isNaN.
        setOrigin(name, x, y, z, Double.NaN); // NaN = Yaw bleibt, wie er ist
    }
    /**
     * Wie oben, optional mit Welt-Gierwinkel: die Teile drehen dann um den Ursprung mit.
     */
    static void setOrigin(String name, double x, double y, double z, double yawDeg) {
        Group g = GROUPS.get(name);
        if (g == null) return;
        g.ox = x;
        g.oy = y;
        g.oz = z;
        if (!Double.isNaN(yawDeg)) g.gyaw = yawDeg;
        // Applies the inverse of weltLage by rotating by -parent yaw. Example: parent at (10,64,0)
        // with yaw 90 and new world x=10, z=2 gives dx=0, dz=2, c=0, sn=-1, so lx=2, lz=0, which
        // matches the weltLage example.
        if (g.parent != null) { // Lage relativ zum Elternteil zurueckrechnen
            Group e = GROUPS.get(g.parent);
            if (e != null) {
                double r = Math.toRadians(-e.gyaw), c = Math.cos(r), sn = Math.sin(r);
                double dx = x - e.ox, dz = z - e.oz;
                g.lx = dx * c - dz * sn;
                g.ly = y - e.oy;
                g.lz = dx * sn + dz * c;
                g.lyaw = g.gyaw - e.gyaw;
            }
        }
        setOriginRoh(name, g);
        kinderNachziehen(name, 0); // ziehen Kinder nach (Rekursion bis MAX_TIEFE)
    }

    /**
     * Works from the unrotated offsets stored in each Part, so repeated moves or turns never
     * accumulate rounding from earlier rotations.
     */
    private static void setOriginRoh(String name, Group g) {
        double x = g.ox, y = g.oy, z = g.oz;
        double r = Math.toRadians(g.gyaw), c = Math.cos(r), sn = Math.sin(r);
        // Positions are only rotated when the yaw is not 0. Each part's yaw is always set to its
        // yaw0 plus the group yaw.
        boolean dreh = g.gyaw != 0;
        for (Part p : g.parts) {
            // Drehung um Y rechnen, Bauteil-Yaw mitdrehen
            double rx = dreh ? p.rx() * c - p.rz() * sn : p.rx();
            double rz = dreh ? p.rx() * sn + p.rz() * c : p.rz();
            p.e().setPos(x + rx, y + p.ry(), z + rz);
            p.e().setYRot(p.yaw0() + (float) g.gyaw);
            // Makes the previous position equal to the new one, so the client does not interpolate
            // the entity across the jump.
            p.e().setOldPosAndRot();
        }
    }

    /**
     * Ursprung einer Gruppe; null, wenn die Gruppe fehlt.
     */
    static double[] origin(String name) {
        // Accepts null and returns a new array on each call.
        Group g = name == null ? null : GROUPS.get(name);
        return g == null ? null : new double[]{g.ox, g.oy, g.oz};
    }

    /**
     * Removal order matters: subsystems forget the name first, then decals and spheres go even
     * without a level. Children are not detached here; only the "del" path in apply does that.
     */
    private static void remove(String name) {
        Group g = GROUPS.remove(name);
        if (g == null) return;
        PhysEvents.vergiss(name);
        Bahn.vergiss(name);
        Sequenz.vergiss(name);
        Npc.vergiss(name);
        Billboard.vergiss(name);
        Emitter.vergiss(name);
        Struktur.vergiss(name);
        for (PhysRender.Part dp : g.decals) dp.discard();
        for (Kugel k : g.kugeln) k.entfernen();
        // With no level loaded, the display entities and physics objects are left alone.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        for (Part p : g.parts) level.removeEntity(p.e().getId(), Entity.RemovalReason.DISCARDED);
        for (Phys.Obj o : g.phys) Phys.entfernen(o);
    }

    /**
     * Decal-Flaechen an eine bestehende Gruppe haengen; ohne Gruppe werden sie verworfen.
     */
    static void decalsHinzu(String gruppe, List<PhysRender.Part> teile) {
        // Without a matching group the surfaces are discarded right away, so nothing is left
        // without an owner.
        Group g = gruppe == null ? null : GROUPS.get(gruppe);
        if (g == null) {
            for (PhysRender.Part p : teile) p.discard(); // keine Gruppe zum Anhaengen
            return;
        }
        g.decals.addAll(teile);
    }

    /**
     * Alle Gruppen entfernen; ~-Gruppen nur beim lokalen clear.
     */
    private static void clear(boolean alles) {
        // Eine Kopie der Schluessel: remove() mutiert die Map waehrend des Laufs sonst unter dem Iterator weg
        for (String n : new ArrayList<>(GROUPS.keySet())) {
            // When alles is false, local ~ groups survive.
            if (!alles && n.startsWith("~")) continue;
            remove(n);
        }

    }

    /**
     * Komplett-Reset aller Subsysteme und Gruppen.
     */
    public static void reset() {
        // Setting levelRef to null makes the next apply or tick run ensureLevel, which also clears
        // Phys.
        PhysEvents.reset();
        Feel.reset();
        Decals.reset();
        Prefabs.reset();
        Gizmos.reset();
        Bahn.reset();
        Sequenz.reset();
        Emitter.reset();
        Struktur.reset();
        Npc.reset();
        Billboard.reset();
        GROUPS.clear();
        levelRef = null;
    }

    /**
     * Ein Overlay-Signal an den Server senden; zu lange Eingaben werden verworfen.
     */
    public static void signal(String kind, String json) {
        try {
            // Over-long input is dropped silently. Exceptions, including one from a null argument,
            // are caught and logged.
            if (kind.length() > 128 || json.length() > 512) return;
            ClientPacketDistributor.sendToServer(new CryoNet.OverlaySignal(kind, json));
        } catch (RuntimeException e) {
            CryoClient.LOG.warn("CryoCore: Overlay-Signal nicht gesendet: {}", e.toString());
        }
    }

    /**
     * Laeuft an jedem Client-Tick: Lebensdauern pruefen, Dauerpartikel emittieren.
     */
    public static void tick() {
        // The counter advances even with no groups, keeping ttl and interval timing on one
        // continuous clock.
        tick++;
        if (GROUPS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a level the groups are dropped without remove(), and levelRef is reset so the
        // next level starts from scratch.
        if (level == null) {
            GROUPS.clear();
            levelRef = null;
            return;
        }
        ensureLevel(level);
        // Expired names are collected and removed after the loop, because remove() changes GROUPS
        // and would break the entrySet iteration.
        List<String> weg = null;
        for (Map.Entry<String, Group> en : GROUPS.entrySet()) {
            Group g = en.getValue();
            if (g.expires > 0 && tick >= g.expires) {
                (weg == null ? (weg = new ArrayList<>()) : weg).add(en.getKey());
                continue;
            }
            for (Emit e : g.emits) {
                // Intervals follow the global counter, not the group's creation time. Example: an
                // interval of 20 fires on ticks 20, 40, 60 and so on.
                if (e.interval() > 0 && tick % e.interval() == 0) emit(level, g, e);
            }
            if (!g.kugeln.isEmpty()) g.kugeln.removeIf(Kugel::fertig);
            // A due entry is removed whether or not its splat succeeds; a failing entry is logged
            // and not retried. The position uses the current origin without the group yaw.
            if (!g.spaeter.isEmpty()) g.spaeter.removeIf(sp -> {
                if (tick < (long) sp[0]) return false;
                JsonArray a = (JsonArray) sp[1];
                try {
                    g.decals.addAll(Decals.splat(level, g.ox + d(a, 1), g.oy + d(a, 2), g.oz + d(a, 3),
                            (int) d(a, 4), (int) d(a, 5), (int) d(a, 6), d(a, 7), a.get(8).getAsString(),
                            a.size() > 9 ? a.get(9).getAsLong() : 0));
                } catch (RuntimeException ex) {
                    CryoClient.LOG.warn("CryoCore: Overlay-Element übersprungen: {}", ex.toString());
                }
                return true;
            });
        }
        if (weg != null) {
            for (String n : weg) remove(n);
        }
    }

    private static void emit(ClientLevel level, Group g, Emit e) {
        // At most 40 particles per emission. With more than one particle, each axis gets jitter
        // within ±0.075; a single particle appears exactly at the offset. Offsets are not rotated
        // by the group yaw.
        int n = Math.min(e.count(), 40);
        for (int i = 0; i < n; i++) {
            double j = n > 1 ? 0.15 : 0;
            level.addParticle(e.opt(),
                    g.ox + e.x() + (RND.nextDouble() - 0.5) * j,
                    g.oy + e.y() + (RND.nextDouble() - 0.5) * j,
                    g.oz + e.z() + (RND.nextDouble() - 0.5) * j,
                    e.dx(), e.dy(), e.dz());
        }
    }

    // -- Rendering: alles laeuft ueber Display-Entities.

    /**
     * Betonfarben (16 Farben) fuer die Linienfarbe.
     */
    private static final String[][] BETON = {
            {"white", "207,213,214"}, {"orange", "224,97,0"}, {"magenta", "169,48,159"},
            {"light_blue", "35,137,198"}, {"yellow", "240,175,21"}, {"lime", "94,168,24"},
            {"pink", "213,101,142"}, {"gray", "55,58,62"}, {"light_gray", "125,125,115"},
            {"cyan", "21,119,136"}, {"purple", "100,32,156"}, {"blue", "45,47,143"},
            {"brown", "96,60,32"}, {"green", "73,91,36"}, {"red", "142,33,33"},
            {"black", "8,10,15"},
    };

    /**
     * Accepts hex with or without '#' and masks it to 24 bits. Example: "#ff8800" gives 0xFF8800.
     * Null, an empty string or unparsable text returns def.
     */
    private static int rgb(String s, int def) {
        if (s == null || s.isEmpty()) return def;
        try {
            return Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Naechster Betonblock zur Farbe.
     */
    static String betonNah(int c) {
        // Picks the entry with the smallest squared RGB distance, and ties keep the earlier entry.
        // Example: 0xFF0000 is 10370 from orange and 14947 from red, so it maps to orange
        // concrete.
        int r = (c >> 16) & 0xFF, gr = (c >> 8) & 0xFF, b = c & 0xFF;
        int best = Integer.MAX_VALUE;
        String name = "white";
        for (String[] t : BETON) {
            String[] v = t[1].split(",");
            int dr = r - Integer.parseInt(v[0]), dg = gr - Integer.parseInt(v[1]), db = b - Integer.parseInt(v[2]);
            int d = dr * dr + dg * dg + db * db;
            if (d < best) {
                best = d;
                name = t[0];
            }
        }
        return "minecraft:" + name + "_concrete";
    }

    private static ListTag floats(float... f) {
        ListTag l = new ListTag();
        for (float v : f) l.add(FloatTag.valueOf(v));
        return l;
    }

    private static ListTag doubles(double... d) {
        ListTag l = new ListTag();
        for (double v : d) l.add(DoubleTag.valueOf(v));
        return l;
    }

    /**
     * left_rotation takes the quaternion in x, y, z, w order, and right_rotation is always the
     * identity.
     */
    private static CompoundTag transform(float tx, float ty, float tz, float sx, float sy, float sz,
                                         float qx, float qy, float qz, float qw) {
        CompoundTag t = new CompoundTag();
        t.put("translation", floats(tx, ty, tz));
        t.put("scale", floats(sx, sy, sz));
        t.put("left_rotation", floats(qx, qy, qz, qw));
        t.put("right_rotation", floats(0, 0, 0, 1));
        return t;
    }

    /**
     * Shared entity path for blocks, lines and labels. The local offset is rotated by the group
     * yaw, written into the tag and set again after load. Full sky and block brightness keeps the
     * displays independent of world lighting.
     */
    private static void add(ClientLevel level, Group g, Entity e, CompoundTag tag, double rx, double ry, double rz) {
        double r = Math.toRadians(g.gyaw), c = Math.cos(r), sn = Math.sin(r);
        double wx = rx * c - rz * sn, wz = rx * sn + rz * c;
        tag.put("Pos", doubles(g.ox + wx, g.oy + ry, g.oz + wz));
        tag.putFloat("view_range", 4.0f);
        CompoundTag brightness = new CompoundTag();
        brightness.putInt("sky", 15);
        brightness.putInt("block", 15);
        tag.put("brightness", brightness);
        e.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
        // Umriss zusaetzlich direkt ueber das Entity-Flag setzen
        if (tag.getBooleanOr("Glowing", false)) glowAn(e, true);
        // The yaw after loading is kept unrotated in Part, so setOriginRoh can later add the
        // current group yaw to it.
        float yaw0 = e.getYRot();
        e.setYRot(yaw0 + (float) g.gyaw);
        e.setPos(g.ox + wx, g.oy + ry, g.oz + wz);
        // The id is set before addEntity, so the level indexes the entity under it, and remove()
        // later discards the entity by that id.
        e.setId(nextId++); // eigener ID-Bereich fuer Overlay-Entities
        level.addEntity(e);
        if (DEBUG)
            CryoClient.LOG.info("Overlay-Entity {} {} bei {} sichtbar={} imLevel={}", e.getId(), e.getType(), e.position(), e.isAlive(), level.getEntity(e.getId()) != null);
        g.parts.add(new Part(e, rx, ry, rz, yaw0));
    }

    /**
     * Besides the tag's Glowing flag, add also sets the outline directly through glowAn.
     */
    private static void glow(CompoundTag tag, int color) {
        tag.putBoolean("Glowing", true);
        tag.put("glow_color_override", IntTag.valueOf(color));
    }

    /**
     * Per Reflexion geholtes Entity.setSharedFlag; Flag 6 schaltet den Umriss.
     */
    private static Method sharedFlag;

    /**
     * The reflective method is looked up once and cached in sharedFlag. Any failure is swallowed
     * and only logged when DEBUG is on.
     */
    private static void glowAn(Entity e, boolean an) {
        try {
            if (sharedFlag == null) {
                sharedFlag = Entity.class.getDeclaredMethod("setSharedFlag", int.class, boolean.class);
                sharedFlag.setAccessible(true);
            }
            sharedFlag.invoke(e, 6, an);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            if (DEBUG) CryoClient.LOG.warn("Overlay: Umriss nicht setzbar: {}", ex.toString());
        }
    }

    /**
     * "minecraft:stone" (+ optional [key=value,...]) als Blockzustand-Tag.
     */
    private static Tag blockState(String s) {
        // Example: "oak_log[axis=y]" becomes {id:"minecraft:oak_log", properties:{axis:"y"}},
        // while "stone" becomes the string "minecraft:stone". If '[' appears without a trailing
        // ']', the properties are dropped, and pairs without a key before '=' are skipped.
        int k = s.indexOf('[');
        String id = (k < 0 ? s : s.substring(0, k)).trim();
        if (!id.contains(":")) id = "minecraft:" + id;
        if (k < 0 || !s.endsWith("]")) return StringTag.valueOf(id);
        CompoundTag t = new CompoundTag();
        CompoundTag props = new CompoundTag();
        t.putString("id", id);
        for (String kv : s.substring(k + 1, s.length() - 1).split(",")) {
            int e = kv.indexOf('=');
            if (e > 0) props.putString(kv.substring(0, e).trim(), kv.substring(e + 1).trim());
        }
        t.put("properties", props);
        return t;
    }

    /**
     * An index past the end throws, and each caller's catch turns that into a skipped element.
     */
    private static double d(JsonArray a, int i) {
        return a.get(i).getAsDouble();
    }

    private static void block(ClientLevel level, Group g, JsonArray a) {
        CompoundTag t = new CompoundTag();
        // Index 4 holds the block state and index 5 an optional outline colour. A JSON null at
        // index 5 means no outline, and unparsable colour text falls back to 0x66CCFF.
        t.put("block_state", blockState(a.get(4).getAsString()));
        t.put("transformation", transform(0, 0, 0, 1, 1, 1, 0, 0, 0, 1));
        if (a.size() > 5 && !a.get(5).isJsonNull()) glow(t, rgb(a.get(5).getAsString(), 0x66CCFF));
        add(level, g, new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, level), t,
                d(a, 1), d(a, 2), d(a, 3));
    }

    /**
     * 12 Kanten als Linien, Box normalisiert (Ecken in beliebiger Reihenfolge).
     */
    private static void box(ClientLevel level, Group g, JsonArray a) {
        double x1 = d(a, 1), y1 = d(a, 2), z1 = d(a, 3), x2 = d(a, 4), y2 = d(a, 5), z2 = d(a, 6);
        String col = a.size() > 7 ? a.get(7).getAsString() : "#ffffff";
        double w = a.size() > 8 ? a.get(8).getAsDouble() : 0.05;
        // x1, y1 and z1 are overwritten first, so the max is taken from the original array values.
        // This puts the corners in min/max order whatever order they were given in.
        x1 = Math.min(x1, x2);
        x2 = Math.max(a.get(1).getAsDouble(), x2);
        y1 = Math.min(y1, y2);
        y2 = Math.max(a.get(2).getAsDouble(), y2);
        z1 = Math.min(z1, z2);
        z2 = Math.max(a.get(3).getAsDouble(), z2);
        // Four bottom edges, four top edges and four verticals. Each becomes an "l" array with an
        // explicit colour and width and is drawn by line() directly; einzel charged all 12 at
        // once.
        double[][] e = {
                {x1, y1, z1, x2, y1, z1}, {x1, y1, z2, x2, y1, z2}, {x1, y1, z1, x1, y1, z2}, {x2, y1, z1, x2, y1, z2},
                {x1, y2, z1, x2, y2, z1}, {x1, y2, z2, x2, y2, z2}, {x1, y2, z1, x1, y2, z2}, {x2, y2, z1, x2, y2, z2},
                {x1, y1, z1, x1, y2, z1}, {x2, y1, z1, x2, y2, z1}, {x1, y1, z2, x1, y2, z2}, {x2, y1, z2, x2, y2, z2}
        };
        for (double[] c : e) {
            JsonArray lineArr = new JsonArray();
            lineArr.add("l");
            for (double v : c) lineArr.add(v);
            lineArr.add(col);
            lineArr.add(w);
            line(level, g, lineArr);
        }
    }

    /**
     * Dicker Balken von (x1,y1,z1) nach (x2,y2,z2), gedreht per Transformation des Displays.
     */
    private static void line(ClientLevel level, Group g, JsonArray a) {
        Vector3f p1 = new Vector3f((float) d(a, 1), (float) d(a, 2), (float) d(a, 3));
        Vector3f p2 = new Vector3f((float) d(a, 4), (float) d(a, 5), (float) d(a, 6));
        Vector3f dir = new Vector3f(p2).sub(p1);
        float len = dir.length();
        // Lines shorter than 1e-4 produce no entity.
        if (len < 1e-4F) return;
        // Width is clamped to [0.01, 1]; without index 8 it is 0.06.
        float w = a.size() > 8 ? (float) Math.max(0.01, Math.min(1.0, a.get(8).getAsDouble())) : 0.06F;
        // Turns +Z onto the line direction. With scale (w, w, len), the block extends from p1
        // along the line.
        Quaternionf q = new Quaternionf().rotationTo(new Vector3f(0, 0, 1), dir.normalize());
        // Querschnitt um die Linie zentrieren
        Vector3f off = new Vector3f(-w / 2, -w / 2, 0).rotate(q);
        int col = rgb(a.size() > 7 ? a.get(7).getAsString() : null, 0xFFFFFF);
        CompoundTag t = new CompoundTag();
        t.put("block_state", blockState(betonNah(col)));
        t.put("transformation", transform(off.x, off.y, off.z, w, w, len, q.x, q.y, q.z, q.w));
        // Only a 0 at index 9 turns off the outline; any other value, or no index 9 at all,
        // outlines the bar in its colour.
        if (a.size() > 9 && a.get(9).getAsInt() == 0) {
            // matt: kein Umriss
        } else glow(t, col);
        add(level, g, new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, level), t,
                p1.x, p1.y, p1.z);
    }

    /**
     * Text als Billboard-Display; der Inhalt wird zusaetzlich als Komponente gesetzt.
     */
    private static void label(ClientLevel level, Group g, JsonArray a) {
        // Colour comes from index 5 and defaults to white. Scale comes from index 6 and is clamped
        // to [0.2, 8].
        int col = rgb(a.size() > 5 ? a.get(5).getAsString() : null, 0xFFFFFF);
        float scale = a.size() > 6 ? (float) Math.max(0.2, Math.min(8.0, a.get(6).getAsDouble())) : 1.0F;
        CompoundTag txt = new CompoundTag();
        txt.putString("text", a.get(4).getAsString());
        // Formats as lowercase six-digit hex, for example 0xFF8800 becomes "#ff8800".
        txt.putString("color", String.format("#%06x", col));
        CompoundTag t = new CompoundTag();
        t.put("text", txt);
        t.putString("billboard", "center");
        t.putInt("background", 0x40000000);
        t.put("transformation", transform(0, 0, 0, scale, scale, scale, 0, 0, 0, 1));
        // Erst das Display laden, dann den Text als Komponente setzen.
        Display.TextDisplay td =
                new Display.TextDisplay(EntityTypes.TEXT_DISPLAY, level);
        // The entity must be loaded and added first; only then is the coloured component set on
        // it.
        add(level, g, td, t, d(a, 1), d(a, 2), d(a, 3));
        try {
            Method m = Display.TextDisplay.class.getDeclaredMethod("setText", Component.class);
            m.setAccessible(true);
            m.invoke(td, Component.literal(a.get(4).getAsString()).withColor(col));
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // If reflection fails, the label keeps the text that was loaded from the tag.
            CryoClient.LOG.warn("Overlay: Text nicht setzbar: {}", ex.toString());
        }
    }

    /**
     * Physik-Element an Phys uebergeben und der Gruppe zuordnen.
     */
    private static void verlet(ClientLevel level, Group g, JsonArray a) {
        // The returned objects are kept on the group, so remove() can pass each one to
        // Phys.entfernen.
        g.phys.addAll(Phys.element(level, a, g.ox, g.oy, g.oz));
    }

    private static void particle(Group g, JsonArray a) {
        String id = a.get(1).getAsString();
        // An id without a namespace gets "minecraft:", and an unparsable id adds no emitter.
        Identifier key = Identifier.tryParse(id.contains(":") ? id : "minecraft:" + id);
        if (key == null) return;
        Object type = BuiltInRegistries.PARTICLE_TYPE.getValue(key);
        // Only particle types that are themselves ParticleOptions are accepted. Count is raised to
        // at least 1 and interval to at least 0, both truncated to int.
        if (type instanceof ParticleOptions opt) {
            g.emits.add(new Emit(opt, d(a, 2), d(a, 3), d(a, 4),
                    d(a, 5), d(a, 6), d(a, 7),
                    (int) Math.max(1, d(a, 8)), (int) Math.max(0, d(a, 9)))
            );
        } // Partikeltypen, die keine ParticleOptions sind, still ignorieren
    }
}
