/*
 * Builds and drives figures made of Minecraft display entities: create spawns a block-display root
 * plus one block, item or text display per JSON part spec, and each part's transformation combines
 * the rig pose (yaw, pitch, roll) with that part's own translation, rotation and scale. Pose
 * changes only set a dirty flag and enter the rig in ACTIVE, and tickAll applies them later with
 * distance-based throttling, after running queued next-tick tasks and sweeping unbound entities.
 * Rig state is persisted twice: save writes the whole index to _rigs.json, and beforeSave copies
 * one rig's JSON onto its root entity so that joinRoot can rebuild it when the chunk loads.
 * Loading runs loadSaved first, then onJoin for each entity; onJoin binds parts and seats by their
 * tags, parks unmatched ones in UNBOUND and rejects entities of removed rigs. onLeave either drops
 * a rig whose root was destroyed or, on unload, clears its entity references.
 */
package de.draneren.cryocore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.math.Transformation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Eine animierte Figur aus Display-Entities: eine Block-Display-Wurzel trägt
 * die Teile als Passagiere (statische Rigs ausgenommen).
 */
public final class Rig {

    /** Alle bekannten Rigs nach ID, modulübergreifend. */
    static final java.util.Map<UUID, Rig> ALL = new java.util.LinkedHashMap<>();

    /** Rigs nach Wurzel-UUID. */
    private static final java.util.Map<UUID, Rig> BY_ROOT = new java.util.HashMap<>();
    /** Rigs nach Modul. */
    static final java.util.Map<String, java.util.LinkedHashSet<Rig>> BY_MODULE = new java.util.HashMap<>();

    /** Registriert ein Rig in allen Indizes (beim Erzeugen und beim Laden). */
    static void register(Rig r) {
        // The rig id is the root entity's UUID (create builds it from root.getUUID()), so the same
        // key serves both maps; registering an id again replaces the earlier entry in ALL and
        // BY_ROOT.
        ALL.put(r.id, r); BY_ROOT.put(r.id, r);
        BY_MODULE.computeIfAbsent(r.module, k -> new java.util.LinkedHashSet<>()).add(r);
    }
    /**
     * Reverses register for all three indexes; an empty module set is left in BY_MODULE rather
     * than removed.
     */
    static void unregister(Rig r) {
        ALL.remove(r.id); BY_ROOT.remove(r.id);
        java.util.Set<Rig> s = BY_MODULE.get(r.module); if (s != null) s.remove(r);
    }

    /**
     * One piece of the figure: the JSON spec it was built from, the decomposed base transform that
     * applyPart combines with the rig pose, and the display entity, which is null while unloaded
     * or before spawning.
     */
    static final class Part {
        /**
         * Position in Rig.parts; spawnPart writes it into the cryo.pi tag, and bindPart uses that
         * tag to reconnect the entity after loading.
         */
        final int index;
        final JsonObject spec;                 // Teil-Beschreibung (bearbeitbar)
        Matrix4f base;               // block-lokal → rig-lokal aus Form (ohne globale Pose)
        // Basis-Transform getrennt gespeichert – lässt sich gezielt überschreiben (setPartPose).
        final org.joml.Vector3f bt = new org.joml.Vector3f();
        final org.joml.Vector3f bs = new Vector3f();
        final Quaternionf bq = new Quaternionf();
        boolean hidden;                        // ausgeblendet (Skalierung 0.001)
        /**
         * Starts at -1, so the first applyPart call always sets the interpolation duration; later
         * calls set it only when the tick count changes.
         */
        int lastTicks = -1;                    // zuletzt gesetzte Interpolation
        final java.util.List<String> tags = new ArrayList<>();   // Tags zum Ansprechen des Teils
        Display entity;                        // gespawnte Display-Entity
        /**
         * Base matrix and decomposition are both derived from the spec here; any later spec edit
         * has to recompute them (setPart and setPartAt do).
         */
        Part(int index, JsonObject spec) {
            this.index = index; this.spec = spec;
            this.base = baseMatrix(spec);
            decompose(this);
            // Tags given under "tags" in the spec; setHidden, setPart and the other tag-based
            // setters select parts by them, and spawnPart copies them onto the entity.
            if (spec.has("tags")) for (var t : spec.getAsJsonArray("tags")) tags.add(t.getAsString());
        }
    }

    /** Reitpunkt; local ist rig-lokal. */
    static final class Seat {
        /**
         * Index in Rig.seats, written as the cryo.si tag on the carrier so bindLoose can find the
         * seat again.
         */
        final int index;
        /**
         * Seat position in rig-local block units; seat and tickAll place the carrier 0.6 above it,
         * turned with the current pose.
         */
        final Vector3f local;
        /**
         * Spawned lazily by seat() and discarded by tickAll once its passenger leaves, so null is
         * the normal state of an empty seat.
         */
        Display.BlockDisplay entity;   // unsichtbarer Trägerblock
        Seat(int index, Vector3f local) { this.index = index; this.local = local; }
    }

    /**
     * Order is significant: part index, cryo.pi tags and saved JSON all refer to positions in this
     * list.
     */
    final List<Part> parts = new ArrayList<>();
    final List<Seat> seats = new ArrayList<>();

    /**
     * Only create and fromJson construct rigs; both fill parts, seats and pose afterwards.
     */
    private Rig(UUID id, String module, String levelId) {
        this.id = id; this.module = module; this.levelId = levelId;
    }

    public final UUID id;
    public final String module;
    /**
     * Dimension identifier string of the level the rig was created in; saved in toJson and kept by
     * adopt.
     */
    final String levelId;
    /**
     * Null while the chunk is unloaded (onLeave clears it) and set again by joinRoot; most
     * accessors check for null.
     */
    Display.BlockDisplay root;
    float yaw, pitch, roll;   // Pose in Grad
    /**
     * For fixed rigs the parts are not passengers, so move() repositions them one by one and
     * bindLoose finds them by their cryo.rp tag.
     */
    boolean fixed;           // statisch: Teile reiten nicht, sondern tragen ein rp-Tag
    private final Quaternionf applied = new Quaternionf(); // zuletzt angewendete Rotation
    /**
     * Starts true so the first tick after creation or loading applies the pose.
     */
    private boolean dirty = true;                          // Pose noch nicht angewendet
    /**
     * Rigs with a pending pose or an occupied seat; tickAll drops a rig once neither holds.
     */
    static final Set<Rig> ACTIVE = new LinkedHashSet<>();  // Rigs, die im Tick bearbeitet werden
    /**
     * Base interpolation in ticks for ticked pose changes; apply multiplies it by the LOD factor.
     */
    public int interpolation = 2;
    /**
     * Free-form string stored with the rig; joinRoot passes it to Clear.clearBlocks when a
     * tombstoned root is reloaded.
     */
    String data = "";

    public String getData() { return data; }

    /**
     * Null is stored as the empty string; the index is marked unsaved only when the value actually
     * changes.
     */
    public void setData(String d) {
        if (d == null) d = "";
        if (!d.equals(data)) {
            data = d;
            markDirty();
        }
    }

    /**
     * Erzeugt ein Rig. parts = JSON-Array: [{"block":"minecraft:oak_planks","from":[0,0,0],"size":[1,1,1],"rot":[y,p,r]}, ...]
     * (rot in Grad oder als Quaternion).
     */
    static Rig create(ServerLevel level, double x, double y, double z, float yaw, String partsJson, String module) {
        // Shorthand for a non-static rig whose parts ride the root.
        return create(level, x, y, z, yaw, partsJson, module, false);
    }


    /**
     * Parses, validates, registers and spawns in that order, so a bad spec or a refused root
     * leaves no entry in the indexes; a parts string that is not a JSON array throws before any
     * entity exists.
     */
    static Rig create(ServerLevel level, double x, double y, double z, float yaw, String partsJson, String module, boolean fixed) {
        JsonArray arr = JsonParser.parseString(partsJson).getAsJsonArray();
        // The root has no block state set here; it acts as the anchor for the parts and carries
        // the rig tags.
        Display.BlockDisplay root = new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, level);
        root.setPos(x, y, z);
        root.setPosRotInterpolationDuration(2);   // Client glättet Bewegungen der Wurzel
        root.addTag("cryo.rig");
        root.addTag("cryo." + module);

        // Taking the id from the root's UUID ties the rig to that entity across saves.
        Rig r = new Rig(root.getUUID(), module, level.dimension().identifier().toString());
        r.root = root;
        r.yaw = yaw;
        r.fixed = fixed;
        // Building each Part parses its transform immediately, so malformed from, size or rot
        // arrays throw before any entity is spawned.
        for (int i = 0; i < arr.size(); i++) r.parts.add(new Part(i, arr.get(i).getAsJsonObject()));

        // VOR dem Spawn komplett prüfen: ein fehlender/unbekannter Block wirft
        // IllegalArgumentException mit Teilnummer.
        for (Part p : r.parts) {
            JsonObject s = p.spec;
            // Parts without "kind" are treated as block displays, matching the default branch in
            // spawnPart.
            String kind = s.has("kind") ? s.get("kind").getAsString() : "block";
            if (kind.equals("text") || kind.equals("item")) continue;
            if (!s.has("block")) throw new IllegalArgumentException("Teil " + p.index + ": 'block' fehlt");
            // Called only for its exception; the parsed state goes into the BLOCKS cache, so
            // spawnPart's second lookup reads from the cache.
            blockState(level, s.get("block").getAsString(), p.index);
        }

        // Index NACH den Prüfungen: ein fehlgeschlagenes create legt nichts an.
        register(r);
        // Nimmt die Welt die Wurzel nicht auf, wird das Rig wieder ausgetragen.
        if (!level.addFreshEntity(root)) {
            // The root was never added, so only the index needs undoing.
            unregister(r);
            throw new IllegalStateException("Rig nicht erzeugt: Minecraft hat die Wurzel bei "
                    + Math.round(x) + " " + Math.round(y) + " " + Math.round(z)
                    + " nicht aufgenommen (Chunk nicht geladen?)");
        }

        // Jedes Teil reitet direkt auf der Wurzel (außer bei statischen Rigs).
        try {
            // Each part entity is stored right after spawning, so cleanup in the catch block finds
            // every part spawned so far.
            for (Part p : r.parts) {
                p.entity = spawnPart(level, p, r, x, y, z);
            }
        } catch (RuntimeException ex) {
            // Teil nicht erzeugbar: bereits gespawnte Entities und Index wieder räumen
            r.removing = true;
            r.removeLoadedParts();
            // Passengers are ejected before the discard so that part and seat entities are not
            // left mounted on a removed root.
            root.ejectPassengers(); root.discard();
            unregister(r);
            throw ex;
        }
        // Needs the part entities, so it runs after spawning; it calls Static.set on root and
        // parts.
        if (fixed) r.markStatic();
        // Zero interpolation ticks: the first pose is set without animation.
        r.apply(true);   // Pose sofort setzen
        // Flags the index so the new rig reaches _rigs.json on the next save.
        markDirty();
        return r;
    }

    /** Ein Teil als Block-/Item-/Text-Display, als direkter Root-Passagier. */
    private static Display spawnPart(ServerLevel level, Part p, Rig r, double x, double y, double z) {
        // Kind selection matches create's validation, so the block branch only runs for specs
        // already checked to contain "block".
        JsonObject s = p.spec;
        String kind = s.has("kind") ? s.get("kind").getAsString() : "block";
        // "item" and "text" get their own display types; any other kind value is spawned as a
        // block display.
        Display o = switch (kind) {
            // Without "item" the stack falls back to paper; the optional model component only
            // overrides the rendered model.
            case "item" -> {
                Display.ItemDisplay it = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, level);
                // The item id is parsed from the spec and resolved through the built-in item
                // registry.
                net.minecraft.world.item.ItemStack st = new net.minecraft.world.item.ItemStack(
                        net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(
                                net.minecraft.resources.Identifier.parse(
                                        s.has("item") ? s.get("item").getAsString() : "minecraft:paper")));
                // optionales ITEM_MODEL: ein normales Item bekommt ein eigenes Modell
                if (s.has("model")) st.set(net.minecraft.core.component.DataComponents.ITEM_MODEL,
                        net.minecraft.resources.Identifier.parse(s.get("model").getAsString()));
                // The finished stack is set on the display.
                it.setItemStack(st);
                yield it; }
            // Text parts: style from color and bold, then optional line width, alignment,
            // background and shadow.
            case "text" -> {
                Display.TextDisplay tx = new Display.TextDisplay(EntityTypes.TEXT_DISPLAY, level);
                // Style is built up from the empty style; it applies only to plain text, not to
                // JSON text.
                net.minecraft.network.chat.Style st = net.minecraft.network.chat.Style.EMPTY;
                if (s.has("color"))
                    st = st.withColor(net.minecraft.network.chat.TextColor.parseColor(
                            s.get("color").getAsString()).getOrThrow());
                if (s.has("bold")) st = st.withBold(s.get("bold").getAsBoolean());
                // string → literal (mit Style), JSON → volle Component
                String roh = s.get("text").getAsString();
                // Text starting with { or [ is handed to Api.INSTANCE.component and the color and
                // bold style is not applied; everything else becomes a literal with that style.
                tx.setText((roh.startsWith("{") || roh.startsWith("["))
                        ? Api.INSTANCE.component(roh)
                        : net.minecraft.network.chat.Component.literal(roh).withStyle(st));
                // Line width is set only when the spec gives one.
                if (s.has("lineWidth")) tx.setLineWidth(s.get("lineWidth").getAsInt());
                // Only "left" and "right" set a bit; any other value leaves both cleared, which is
                // centered.
                if (s.has("alignment")) {   // Flags: bit3=links, bit4=rechts, sonst mittig
                    // Current flag byte is read so that bits other than alignment are preserved.
                    byte flags = tx.getFlags();
                    String al = s.get("alignment").getAsString();
                    // Clears both alignment bits (0x08 and 0x10) first, so e.g. "right" yields
                    // exactly 0x10 and never 0x18.
                    flags &= (byte) ~0x18;
                    // Example: "left" after the clear gives flags with 0x08 set and 0x10 cleared.
                    if (al.equals("left")) flags |= 0x08;
                    else if (al.equals("right")) flags |= 0x10;
                    tx.setFlags(flags);
                }
                // Parsed as long so eight-digit hex values above 0x7fffffff fit before the int
                // cast; for example "ff000000" becomes 4278190080 and then the int -16777216. A
                // leading # is stripped first.
                if (s.has("background")) tx.setBackgroundColor((int) Long.parseLong(
                        s.get("background").getAsString().replace("#", ""), 16));
                // Shadow toggles bit 0x1 only and keeps alignment bits set above.
                if (s.has("shadow")) {
                    byte flags = tx.getFlags();
                    // true sets bit 0x1, false clears it.
                    tx.setFlags(s.get("shadow").getAsBoolean() ? (byte)(flags | 0x1) : (byte)(flags & ~0x1));
                }
                yield tx; }
            // Block displays: the state comes from the BLOCKS cache filled during validation in
            // create.
            default -> {
                Display.BlockDisplay b = new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, level);
                // Parse errors report the part index, since blockState wraps them.
                b.setBlockState(blockState(level, s.get("block").getAsString(), p.index));
                yield b; }
        };
        // All parts start at the root position; their offset within the figure lives entirely in
        // the transformation.
        o.setPos(x, y, z);
        // The anim spec is carried as a custom name with the cryo~ prefix followed by its JSON
        // text; setAnim writes the same form.
        if (s.has("anim")) o.setCustomName(net.minecraft.network.chat.Component.literal("cryo~" + s.get("anim").toString()));
        // fester Helligkeitswert
        if (s.has("bright")) {
            // Same value for both light channels.
            int b = s.get("bright").getAsInt();
            o.setBrightnessOverride(new net.minecraft.util.Brightness(b, b));
        }
        // Sichtweite, Standard 3.0
        float vr = s.has("view") ? s.get("view").getAsFloat() : 3.0f;
        // Read as a float; without "view" the range is 3.0.
        o.setViewRange(vr);
        // Marks the entity as a rig part so onJoin routes it to binding when it loads again.
        o.addTag("cryo.rig.part");
        // Index tag used by bindPart to put the entity back into the same slot.
        o.addTag("cryo.pi." + p.index);           // Teil-Index
        o.addTag("cryo." + r.module);           // Modul
        for (String t : p.tags) o.addTag(t);
        // statisch: das rp-Tag ordnet das Teil beim Laden dem Rig zu, statt zu reiten
        if (r.fixed) o.addTag("cryo.rp." + r.id);
        // Added to the level before riding, because a passenger must already be in the world.
        level.addFreshEntity(o);                   // erst aufnehmen, dann reiten
        // Fixed parts stay unmounted and are later found through their cryo.rp tag instead.
        if (!r.fixed) o.startRiding(r.root, true, false);
        return o;
    }

    // Cache geparster Blockzustände
    private static final java.util.Map<String, net.minecraft.world.level.block.state.BlockState> BLOCKS = new java.util.HashMap<>();
    /**
     * Set by remove() and by create's cleanup before entities are discarded; onLeave checks it so
     * an intended removal is not logged as a lost rig.
     */
    boolean removing;

    /**
     * Parses a block-state string once per id and reuses it; the cache is keyed only by the id
     * string and is shared across levels. Failed parses are not cached and are rethrown as
     * IllegalArgumentException naming the part.
     */
    static net.minecraft.world.level.block.state.BlockState blockState(ServerLevel level, String id, int teil) {
        // A cache hit returns without parsing.
        net.minecraft.world.level.block.state.BlockState st = BLOCKS.get(id);
        if (st != null) return st;
        try {
            // The boolean false is passed to BlockStateParser.parseForBlock with the level's block
            // registry lookup.
            st = net.minecraft.commands.arguments.blocks.BlockStateParser.parseForBlock(
                    level.holderLookup(Registries.BLOCK), id, false).blockState();
        } catch (Exception unknown) {
            throw new IllegalArgumentException("Teil " + teil + ": Block '" + id + "' unbekannt");
        }
        // Stored only after a successful parse.
        BLOCKS.put(id, st);
        return st;
    }

    /** Basis-Transform eines Teils block-lokal → rig-lokal in Blockeinheiten,
     *  ohne die globale Rig-Pose. FROM ist die Ecke (kleinstes xyz), ROT dreht
     *  um den Mittelpunkt des Teils. */
    static Matrix4f baseMatrix(JsonObject s) {
        // Missing "from" defaults to the origin and missing "size" to a full block.
        float[] from = vec(s, "from", 0), size = vec(s, "size", 1);
        // Moves to the part's center so that rot turns the part around its middle, not its corner.
        Matrix4f m = new Matrix4f()
                .translate(from[0] + size[0] / 2, from[1] + size[1] / 2, from[2] + size[2] / 2);
        // ohne rot: keine Drehung
        if (s.has("rot")) {
            // A four-element rot is taken as a quaternion as given, anything else as yaw, pitch,
            // roll in degrees.
            var ra = s.getAsJsonArray("rot");
            // Quaternion values are used directly without normalizing.
            if (ra.size() == 4)   // vier Komponenten = Quaternion
                m.rotate(new Quaternionf(ra.get(0).getAsFloat(), ra.get(1).getAsFloat(),
                        ra.get(2).getAsFloat(), ra.get(3).getAsFloat()));
            else { float[] r = vec(s, "rot", 0); m.rotate(quat(r[0], r[1], r[2])); }
        }
        // Moves back to the corner, then scales the unit block to size; a zero axis becomes 0.001
        // so the matrix stays invertible and the part still renders thin.
        m.translate(-size[0] / 2, -size[1] / 2, -size[2] / 2)
                .scale(size[0] == 0 ? 0.001f : size[0], size[1] == 0 ? 0.001f : size[1], size[2] == 0 ? 0.001f : size[2]);
        return m;
    }

    /** Berechnet Verschiebung, Drehung und Skalierung des Teils direkt aus der Spec. */
    static void decompose(Part p) {
        // Produces the same transform as baseMatrix but as separate translation (bt), rotation
        // (bq) and scale (bs), which applyPart can recombine with the pose and setPartPose can
        // overwrite.
        JsonObject s = p.spec;
        float[] from = vec(s, "from", 0), size = vec(s, "size", 1);
        Quaternionf q = new Quaternionf();
        if (s.has("rot")) {
            var ra = s.getAsJsonArray("rot");
            if (ra.size() == 4)
                q.set(ra.get(0).getAsFloat(), ra.get(1).getAsFloat(), ra.get(2).getAsFloat(), ra.get(3).getAsFloat());
            else { float[] r = vec(s, "rot", 0); q.set(quat(r[0], r[1], r[2])); }
        }
        // Same zero-to-0.001 rule as baseMatrix, applied before the half size is computed.
        for (int i = 0; i < 3; i++) if (size[i] == 0) size[i] = 0.001f;
        // Drehung um die Mitte, Verschiebung so, dass die Ecke bei from bleibt
        org.joml.Vector3f halb = new org.joml.Vector3f(size[0]/2, size[1]/2, size[2]/2);
        // Rotating the half-size vector shows where the center lands if the corner stays fixed.
        org.joml.Vector3f gedreht = new org.joml.Vector3f(halb).rotate(q);
        // Corrects the translation so the rotation pivots on the center; example from [0,0,0],
        // size [2,1,1], yaw 180: half (1,0.5,0.5) rotates to (-1,0.5,-0.5), so bt = (2,0,1).
        p.bt.set(from[0] + halb.x - gedreht.x, from[1] + halb.y - gedreht.y, from[2] + halb.z - gedreht.z);
        // Scale is the size itself, since the display renders a unit block.
        p.bq.set(q); p.bs.set(size[0], size[1], size[2]);
    }

    /**
     * Reads three floats from a JSON array; a missing key gives all three the default, and an
     * array shorter than three throws from Gson.
     */
    private static float[] vec(JsonObject s, String key, float def) {
        // Each call returns a new array, so decompose may alter its size values in place.
        if (!s.has(key)) return new float[]{ def, def, def };
        JsonArray a = s.getAsJsonArray(key);
        // Elements beyond the third are ignored.
        return new float[]{ a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat() };
    }

    // ---------- Pose ----------

    /** Dreh-Quaternion aus yaw/pitch/roll in Grad. */
    static Quaternionf quat(float yaw, float pitch, float roll) {
        // Applies Y then X then Z; yaw is negated so that a positive yaw turns the opposite way
        // around Y from JOML's default, and every pose and rot triple in this class uses this same
        // order.
        return new Quaternionf()
                .rotateY((float) Math.toRadians(-yaw))
                .rotateX((float) Math.toRadians(pitch))
                .rotateZ((float) Math.toRadians(roll));
    }

    /** Setzt Yaw/Pitch/Roll; angewendet wird die Pose im nächsten Tick. */
    public void pose(double yaw, double pitch, double roll) {
        // Changes below 0.01 degrees on all three axes are ignored, which keeps repeated identical
        // calls from re-sending transformations.
        if (Math.abs(this.yaw - yaw) < 0.01 && Math.abs(this.pitch - pitch) < 0.01
                && Math.abs(this.roll - roll) < 0.01) return;
        // Values are only stored; entity updates happen when tickAll calls apply.
        this.yaw = (float) yaw; this.pitch = (float) pitch; this.roll = (float) roll;
        dirty = true;
        // Putting the rig into ACTIVE is what makes tickAll look at it.
        ACTIVE.add(this);
    }

    /** Versetzt die Wurzel; bei statischen Rigs werden die Teile mitversetzt und aufgeweckt. */
    public void move(double x, double y, double z) {
        // Riding parts follow the root by themselves; seat carriers are repositioned by tickAll.
        if (root != null) root.setPos(x, y, z);
        // Fixed parts do not ride, so each has to be moved to the same position.
        if (fixed) {
            // Static.wake is called with 10 for the root and each part.
            Static.wake(root, 10);
            // Parts that are not loaded are skipped.
            for (Part f : parts) if (f.entity != null) { f.entity.setPos(x, y, z); Static.wake(f.entity, 10); }
        }
    }

    /**
     * Calls Static.set with true on the root and every spawned part.
     */
    void markStatic() {
        Static.set(root, true);
        for (Part p : parts) if (p.entity != null) Static.set(p.entity, true);
    }

    // ---------- Laufzeitzugriff ----------
    public double getX() { return root == null ? 0 : root.getX(); }
    /**
     * Like getX and getZ, returns 0 while the root is unloaded.
     */
    public double getY() { return root == null ? 0 : root.getY(); }

    public double getZ() { return root == null ? 0 : root.getZ(); }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public float getRoll() { return roll; }
    public Entity getRoot() { return root; }
    /**
     * False both when the chunk is unloaded (root null) and when the root entity has been removed.
     */
    public boolean isLoaded() { return root != null && !root.isRemoved(); }

    public boolean isFixed() { return fixed; }

    /** Rig-UUID als String. */
    public String getId() { return id.toString(); }

    /** Rig-lokal → Welt (yaw→pitch→roll, dann Wurzelposition). */
    public double[] toWorld(double lx, double ly, double lz) {
        // Uses the stored pose, which may be ahead of what apply has already sent to clients.
        org.joml.Vector3f v = new org.joml.Vector3f((float) lx, (float) ly, (float) lz)
                .rotate(quat(yaw, pitch, roll));
        // Example: yaw 180 with local (1,0,0) rotates to (-1,0,0) and is added to the root
        // position.
        return new double[]{ getX() + v.x, getY() + v.y, getZ() + v.z };
    }

    /** Teile mit Tag ein-/ausblenden (Skalierung 0.001). */
    public void setHidden(String tag, boolean hidden, int ticks) {
        // Parts already in the requested state are skipped, so no transformation is re-sent for
        // them.
        for (Part p : parts) if (p.tags.contains(tag) && p.hidden != hidden) {
            p.hidden = hidden; applyPart(p, ticks);
        }
    }

    /** Die neue Spec wird in die gespeicherte der Teile mit Tag gemerged
     *  (fehlende Schlüssel bleiben) und die Transformation neu gesetzt. */
    public void setPart(String tag, String specJson, int ticks) {
        // Only top-level keys are merged: each key in the new object replaces the stored value as
        // a whole.
        JsonObject neu = JsonParser.parseString(specJson).getAsJsonObject();
        for (Part p : parts) if (p.tags.contains(tag)) {
            // The stored spec is changed in place, so toJson and later saves carry the merge.
            for (var e : neu.entrySet()) p.spec.add(e.getKey(), e.getValue());
            // Only the transform is rebuilt; block, item or text content is not changed here.
            p.base = baseMatrix(p.spec); decompose(p);
            applyPart(p, ticks);
        }
    }

    /** Ändert ein Teil per Index: Spec mergen, bei neuem Block den Blockzustand tauschen. */
    public void setPartAt(int index, String specJson, int ticks) {
        // The index is checked first, before the spec JSON is parsed.
        if (index < 0 || index >= parts.size())
            throw new IllegalArgumentException("Teil " + index + " gibt es nicht");
        Part p = parts.get(index);
        JsonObject neu = JsonParser.parseString(specJson).getAsJsonObject();
        // alten Block merken, um einen Wechsel zu erkennen
        String altBlock = p.spec.has("block") ? p.spec.get("block").getAsString() : null;
        // Same shallow merge as setPart, limited to one part.
        for (var e : neu.entrySet()) p.spec.add(e.getKey(), e.getValue());
        p.base = baseMatrix(p.spec); decompose(p);
        // Compares the merged block id with the previous one, so resending the same block leaves
        // the display untouched.
        if (p.entity instanceof Display.BlockDisplay b && p.spec.has("block")
                && !p.spec.get("block").getAsString().equals(altBlock)) {
            // Parsed directly rather than through the BLOCKS cache; a failure aborts after the
            // spec has already been merged.
            try { b.setBlockState(net.minecraft.commands.arguments.blocks.BlockStateParser.parseForBlock(
                    ((ServerLevel) b.level()).holderLookup(net.minecraft.core.registries.Registries.BLOCK),
                    p.spec.get("block").getAsString(), false).blockState()); }
            catch (Exception unknown) {
                throw new IllegalArgumentException("Block '" + p.spec.get("block") + "' unbekannt");
            }
        }
        // Item-Modell neu setzen
        if (p.entity instanceof Display.ItemDisplay idp && neu.has("model")) {
            // Rebuilt from the merged item id (paper when missing) only when the update itself
            // contains "model".
            net.minecraft.world.item.ItemStack st = new net.minecraft.world.item.ItemStack(
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(
                            net.minecraft.resources.Identifier.parse(
                                    p.spec.has("item") ? p.spec.get("item").getAsString() : "minecraft:paper")));
            st.set(net.minecraft.core.component.DataComponents.ITEM_MODEL,
                    net.minecraft.resources.Identifier.parse(p.spec.get("model").getAsString()));
            idp.setItemStack(st);
        }
        // Helligkeit nachziehen; negativ löscht
        if (p.entity != null && neu.has("bright")) {
            // A negative value removes the brightness override, any other value sets it on both
            // channels.
            int br = neu.get("bright").getAsInt();
            // The new value stays in the merged spec, including a negative one.
            p.entity.setBrightnessOverride(br < 0 ? null
                    : new net.minecraft.util.Brightness(br, br));
        }
        // Reapplies the pose with the rebuilt transform over the given ticks.
        applyPart(p, ticks);
    }

    /** Anzahl der Teile. */
    public int getPartCount() { return parts.size(); }

    /** Setzt die Basis-Pose der Teile mit Tag (from und Drehung, rig-lokal in Blöcken). */
    public void setPartPose(String tag, double fx, double fy, double fz,
                            double yaw, double pitch, double roll, int ticks) {
        // Built once, since every matching part gets the same rotation.
        Quaternionf q = quat((float) yaw, (float) pitch, (float) roll);
        // The size bs is kept; only translation and rotation are replaced.
        for (Part p : parts) if (p.tags.contains(tag)) {
            // derselbe Zug wie decompose
            org.joml.Vector3f halb = new org.joml.Vector3f(p.bs).mul(0.5f);
            org.joml.Vector3f gedreht = new org.joml.Vector3f(halb).rotate(q);
            // Example with size (2,1,1), from (0,0,0) and yaw 180: bt = (2,0,1), the same result
            // decompose gives for that spec.
            p.bt.set((float) fx + halb.x - gedreht.x, (float) fy + halb.y - gedreht.y,
                     (float) fz + halb.z - gedreht.z);
            p.bq.set(q);
            // Spec nachführen, damit das Speichern die neue Pose enthält
            JsonArray from = new JsonArray(); from.add(fx); from.add(fy); from.add(fz);
            // Stored as a three-element array, so decompose reads it as degrees when the rig is
            // loaded again.
            JsonArray rot = new JsonArray(); rot.add(yaw); rot.add(pitch); rot.add(roll);
            // Overwrites from and rot in the spec; Part.base is not rebuilt here.
            p.spec.add("from", from); p.spec.add("rot", rot);
            applyPart(p, ticks);
        }
    }

    /** Setzt den Text der Text-Teile mit Tag; die Spec wird mitgeführt. */
    public void setText(String tag, String text, String color) {
        // Only parts whose entity is currently a text display are touched; unloaded parts keep
        // their old text.
        for (Part p : parts) if (p.tags.contains(tag) && p.entity instanceof Display.TextDisplay tx) {
            net.minecraft.network.chat.Style st = net.minecraft.network.chat.Style.EMPTY;
            // An explicit color wins, otherwise the spec color is used; with neither the text
            // stays uncolored.
            String c = color != null ? color : (p.spec.has("color") ? p.spec.get("color").getAsString() : null);
            if (c != null) st = st.withColor(net.minecraft.network.chat.TextColor.parseColor(c).getOrThrow());
            if (p.spec.has("bold")) st = st.withBold(p.spec.get("bold").getAsBoolean());
            // JSON text ignores the computed style, as in spawnPart.
            tx.setText((text.startsWith("{") || text.startsWith("["))
                    ? Api.INSTANCE.component(text)     // JSON → volle Component
                    : net.minecraft.network.chat.Component.literal(text).withStyle(st));
            // Text and explicit color go into the spec so reloads keep them.
            p.spec.addProperty("text", text);
            if (color != null) p.spec.addProperty("color", color);
        }
    }

    /** Setzt die Animation der Teile mit Tag; null oder leer löscht sie. */
    public void setAnim(String tag, String specJson) {
        // Blank or null input means removal; any other string must parse as a JSON object.
        JsonObject neu = (specJson == null || specJson.isBlank()) ? null
                : JsonParser.parseString(specJson).getAsJsonObject();
        // The spec is updated even when the entity is not loaded.
        for (Part p : parts) if (p.tags.contains(tag)) {
            // Without "anim" in the spec, spawnPart does not set a custom name.
            if (neu == null) p.spec.remove("anim");
            else p.spec.add("anim", neu);
            if (p.entity != null) {
                p.entity.setCustomName(neu == null ? null
                        : net.minecraft.network.chat.Component.literal("cryo~" + neu));
                // statische Teile aufwecken
                if (fixed) Static.wake(p.entity, 3);
            }
        }
        // Only the index is flagged as unsaved; the anim change is already on the entities.
        markDirty();
    }

    /** Block der Teile mit Tag live tauschen. */
    public void setBlock(String tag, String block) {
        // Only loaded block displays are changed; an unloaded matching part keeps its old spec
        // block.
        for (Part p : parts) if (p.tags.contains(tag) && p.entity instanceof Display.BlockDisplay b) {
            try {
                // An unknown id throws at the first matching part and stops the loop.
                b.setBlockState(net.minecraft.commands.arguments.blocks.BlockStateParser.parseForBlock(
                        ((ServerLevel) b.level()).holderLookup(net.minecraft.core.registries.Registries.BLOCK),
                        block, false).blockState());
                // The spec is written only after the state was set.
                p.spec.addProperty("block", block);
            } catch (Exception unknown) {
                throw new IllegalArgumentException("Block '" + block + "' unbekannt");
            }
        }
    }
    /**
     * Negative bright removes the override, other values set both channels; only loaded parts are
     * affected.
     */
    public void setBright(String tag, int bright) {
        for (Part p : parts) if (p.tags.contains(tag) && p.entity != null) {
            p.entity.setBrightnessOverride(bright < 0 ? null
                    : new net.minecraft.util.Brightness(bright, bright));
            // The spec keeps the value even when negative.
            p.spec.addProperty("bright", bright);  // in der Spec mitführen
        }
    }

    /** Entities der Teile, gefiltert nach Tag (null = alle). */
    public Entity[] parts(String tag) {
        // Collected into a fresh array, so callers cannot change the rig's lists through it.
        List<Entity> l = new ArrayList<>();
        // Unloaded parts (entity null) are skipped, so the result can be shorter than
        // getPartCount().
        for (Part p : parts) if (p.entity != null && (tag == null || p.tags.contains(tag))) l.add(p.entity);
        return l.toArray(new Entity[0]);
    }

    /** Fügt einen Reitpunkt an (rig-lokal, Blöcke). Gibt den Index zurück. */
    public int addSeat(double lx, double ly, double lz) {
        // The index is the list size before adding, so seats are numbered 0, 1, 2 in order of
        // creation.
        Seat s = new Seat(seats.size(), new Vector3f((float) lx, (float) ly, (float) lz));
        seats.add(s);
        markDirty();
        return s.index;
    }

    public int getSeatCount() { return seats.size(); }

    /** Reiter eines Platzes oder null. */
    public Entity rider(int i) {
        // An invalid index throws IndexOutOfBoundsException from the list.
        Seat s = seats.get(i);
        // A seat counts as free when its carrier does not exist or has no passenger.
        return s.entity == null || s.entity.getPassengers().isEmpty() ? null : s.entity.getFirstPassenger();
    }

    /** Setzt e auf Platz i; der Trägerblock wird bei Bedarf erst gespawnt. */
    public boolean seat(Entity e, int i) {
        // Invalid indexes throw from the list before any check.
        Seat s = seats.get(i);
        // Refuses an occupied seat and a rig whose root is not loaded.
        if (rider(i) != null || root == null) return false;
        // A carrier that was discarded or never spawned is created anew.
        if (s.entity == null || s.entity.isRemoved()) {
            ServerLevel level = (ServerLevel) root.level();
            Display.BlockDisplay d = new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, level);
            // Placed 0.6 above the seat position, turned with the current pose; tickAll keeps the
            // same offset.
            double[] w = toWorld(s.local.x, s.local.y + 0.6, s.local.z);
            d.setPos(w[0], w[1], w[2]);
            d.setPosRotInterpolationDuration(2);
            d.addTag("cryo.rig.seat");
            d.addTag("cryo.r." + id);
            d.addTag("cryo.si." + i);
            d.addTag("cryo." + module);
            level.addFreshEntity(d);
            s.entity = d;
        }
        // Registers the rig with tickAll so the carrier follows it every tick.
        ACTIVE.add(this);
        // The result is whatever startRiding returns; a new carrier stays in place until tickAll
        // discards it as empty.
        return e.startRiding(s.entity, true, true);
    }

    /** Nächster freie Platz ab start, -1 wenn voll. */
    public int freeSeat(int start) {
        // Tries each seat once in wrapped order; example with 3 seats and start 2 checks 2, 0, 1.
        for (int k = 0; k < seats.size(); k++) {
            // Starting beyond the end wraps around, so start 5 with 3 seats begins at 2.
            int i = (start + k) % seats.size();
            if (rider(i) == null) return i;
        }
        // Also returned when the rig has no seats at all.
        return -1;
    }

    /** Setzt einen Passagier direkt auf die Wurzel. */
    public boolean mount(Entity e) { return root != null && e.startRiding(root, true, true); }

    /** Jedes sichtbare Teil als {Matrix (rig-lokal, mit Pose), Display, Spec}. */
    List<Object[]> worldParts() {
        // Used for callers that need geometry without touching the entities; entity may be null
        // for unloaded parts.
        List<Object[]> l = new ArrayList<>();
        // Same pose quaternion as applyPart uses.
        Quaternionf q = quat(yaw, pitch, roll);
        for (Part p : parts) {
            // Hidden parts are left out rather than reported at 0.001 scale.
            if (p.hidden) continue;
            // Same composition as applyPart (pose, then bt, then bq, then bs) as one matrix,
            // without the root's world position.
            Matrix4f m = new Matrix4f().rotate(q).translate(p.bt).rotate(p.bq).scale(p.bs);
            l.add(new Object[]{ m, p.entity, p.spec });
        }
        return l;
    }

    /** Spieler, der auf der Wurzel reitet. */
    public Player driver() {
        // Null while the root is unloaded.
        if (root == null) return null;
        // Returns the first player among the root's passengers; non-player passengers are skipped.
        for (Entity e : root.getPassengers()) if (e instanceof Player p) return p;
        return null;
    }

    /**
     * Logs, flags removal, discards parts, accessories and root, then unregisters; for an unloaded
     * rig a tombstone makes the entities be discarded when their chunk loads.
     */
    public void remove() {
        CryoCore.LOG.info("CryoCore: Rig {} ({}, {} Teile) entfernt bei {} {} {}",
                id.toString().substring(0, 8), module, parts.size(),
                Math.round(getX()), Math.round(getY()), Math.round(getZ()));
        // Read before anything is discarded, since discarding changes isLoaded.
        boolean geladen = isLoaded();
        Log.line("rigs.jsonl", "{\"t\":\"" + java.time.Instant.now() + "\",\"rig\":\"" + id
                + "\",\"modul\":\"" + module + "\",\"was\":\"entfernt\",\"geladen\":" + geladen + "}");
        removing = true;   // vor dem Discard: onLeave wertet das nicht als Verlust
        removeLoadedParts();
        String sid = id.toString();
        // Accessories are found by the of, o and vh tags carrying the rig id; accessoryOf reads
        // the same three prefixes.
        for (String pre : new String[]{ "cryo.of.", "cryo.o.", "cryo.vh." }) for (Entity e : TagIndex.byTag(pre + sid)) e.discard();
        if (root != null) { root.ejectPassengers(); root.discard(); }
        if (!geladen) REMOVED.put(id, System.currentTimeMillis());   // nicht geladen: Grabstein, die Entities werden beim Laden entsorgt
        // Happens after the discards so that onLeave still finds the rig in BY_ROOT and sees the
        // removing flag.
        unregister(this);
        markDirty();
    }

    /** Entsorgt die geladenen Teile und Sitzträger. */
    void removeLoadedParts() {
        // Discards parts and seat carriers that are loaded; unloaded entities are not reached
        // here.
        for (Part p : parts) if (p.entity != null) p.entity.discard();
        // Riders are ejected from each carrier first so they are not discarded with it.
        for (Seat s : seats) if (s.entity != null) { s.entity.ejectPassengers(); s.entity.discard(); }
    }

    // --- Aufgaben für den nächsten Tick ---
    private static final java.util.List<Runnable> NEXT_TICK = new java.util.ArrayList<>();
    /**
     * Tasks run at the start of the next tickAll in order of queuing; tasks queued while they run
     * wait one more tick.
     */
    static void nextTick(Runnable r) { NEXT_TICK.add(r); }

    /** Pro Tick: Nachtick-Aufgaben, lose Teile aufräumen, Posen der aktiven Rigs anwenden. */
    static void tickAll() {
        // Skips copying when nothing is queued.
        if (!NEXT_TICK.isEmpty()) {
            // The copy and clear let a task queue new tasks without changing the list being
            // iterated.
            var jetzt = new java.util.ArrayList<>(NEXT_TICK);
            // Cleared before running, so a failing task is not retried.
            NEXT_TICK.clear();
            for (var r : jetzt) {
                try { r.run(); }
                catch (RuntimeException e) { CryoCore.LOG.warn("CryoCore: Nachtick-Aufgabe fehlgeschlagen: {}", e.toString()); }
            }
        }
        // Runs once every 20 values of Modules.tick.
        if (Modules.tick % 20 == 0) sweepUnbound();   // alle 20 Ticks
        // Nothing else to do without active rigs.
        if (ACTIVE.isEmpty()) return;
        var it = ACTIVE.iterator();
        while (it.hasNext()) {
            Rig r = it.next();
            // Drops rigs whose root is gone or that were unregistered.
            if (r.root == null || r.root.isRemoved() || !ALL.containsKey(r.id)) { it.remove(); continue; }
            // With LOD on, lodFactor picks f from player distance.
            if (r.dirty) {
                // LOD: ferne Rigs nur alle f Ticks, mit gedehnter Interpolation
                int f = LOD ? r.lodFactor() : 1;
                // Adding the rig's hash staggers throttled rigs across ticks; a skipped rig stays
                // dirty and tries again next tick.
                if (f <= 1 || (Modules.tick + r.id.hashCode()) % f == 0)
                    r.apply(false, f);
            }
            // Belegte Sitzträger folgen dem Rig; leere werden entsorgt.
            boolean belegt = false;
            // Carriers follow the current pose, not only the last applied one.
            for (Seat s : r.seats) {
                if (s.entity == null || s.entity.isRemoved()) continue;
                // An empty carrier is discarded, so seats only hold entities while ridden.
                if (s.entity.getPassengers().isEmpty()) { s.entity.discard(); s.entity = null; continue; }
                // Same 0.6 offset as when the carrier was spawned in seat().
                double[] w = r.toWorld(s.local.x, s.local.y + 0.6, s.local.z);
                s.entity.setPos(w[0], w[1], w[2]);
                belegt = true;
            }
            // ohne Reiter und ohne offene Pose: nicht mehr aktiv
            if (!belegt && !r.dirty) it.remove();
        }
    }

    /** LOD nach Entfernung zum nächsten Spieler. */
    public static boolean LOD = true;

    /**
     * Cached LOD factor, reused until 20 ticks have passed.
     */
    private int lodF = 1;
    /**
     * Starts at -100 so the first call computes the factor instead of using the initial 1.
     */
    private long lodAt = -100;

    /**
     * Uses squared distance to the nearest player in the same level: up to 48 blocks gives 1, up
     * to 96 gives 2, up to 160 gives 4, beyond that 8.
     */
    private int lodFactor() {
        // An unloaded rig is not throttled.
        if (root == null) return 1;
        // Recomputed at most once per 20 ticks to avoid scanning players every tick.
        if (Modules.tick - lodAt >= 20) {
            lodAt = Modules.tick;
            double best = Double.MAX_VALUE;
            // Iterates every player on the server and keeps the smallest squared distance.
            for (var p : CryoCore.SERVER.getPlayerList().getPlayers()) {
                // Players in another level are ignored; with none left best stays at
                // Double.MAX_VALUE and the factor becomes 8.
                if (p.level() != root.level()) continue;
                best = Math.min(best, p.distanceToSqr(root));
            }
            // Example: nearest player 100 blocks away gives 10000, above 96*96 = 9216 and below
            // 160*160 = 25600, so the factor is 4.
            lodF = best <= 48 * 48 ? 1 : best <= 96 * 96 ? 2 : best <= 160 * 160 ? 4 : 8;
        }
        return lodF;
    }

    /**
     * Unthrottled form, used by create with sofort true.
     */
    private void apply(boolean sofort) { apply(sofort, 1); }

    /**
     * sofort uses zero ticks; otherwise the duration is interpolation times faktor, e.g. 2 x 4 = 8
     * ticks for a factor-4 rig, so the move stretches over the skipped ticks.
     */
    private void apply(boolean sofort, int faktor) {
        Quaternionf q = quat(yaw, pitch, roll);
        // Rotation goes only into the part transforms; a rotated root would turn its riding parts
        // again.
        if (root != null && root.getYRot() != 0) root.setYRot(0);  // Wurzel bleibt ungedreht; die Pose liegt in den Teilen
        // All parts share the one quaternion computed above.
        for (Part p : parts) applyPart(p, sofort ? 0 : interpolation * faktor, q);
        applied.set(q);
        // Cleared after every part was updated, which lets tickAll drop the rig from ACTIVE.
        dirty = false;
    }

    /** Setzt die Transformation eines Teils mit der aktuellen Pose. */
    private void applyPart(Part p, int ticks) { applyPart(p, ticks, quat(yaw, pitch, roll)); }

    /**
     * Builds the part's transformation from the pose q and its base transform; unloaded parts are
     * skipped and will get the pose on their next apply.
     */
    private void applyPart(Part p, int ticks, Quaternionf q) {
        if (p.entity == null) return;
        // Static.wake is called with the interpolation ticks plus 3.
        if (fixed) Static.wake(p.entity, ticks + 3);   // aufwecken für diese Bewegung

        // The base translation is turned with the pose, so parts orbit the root rather than
        // turning in place.
        org.joml.Vector3f t = new org.joml.Vector3f(p.bt).rotate(q);
        // Pose first, then the part's own rotation.
        Quaternionf r = new Quaternionf(q).mul(p.bq);
        // ausgeblendet → Skalierung 0.001
        org.joml.Vector3f sc = p.hidden ? new org.joml.Vector3f(p.bs).mul(0.001f) : new org.joml.Vector3f(p.bs);
        // Left rotation is q*bq, scale is bs, and the right rotation is passed as null.
        p.entity.setTransformation(new Transformation(t, r, sc, null));
        // A delay of 0 starts the interpolation at once.
        p.entity.setTransformationInterpolationDelay(0);
        // Duration is sent only when it differs from the last one sent for this part.
        if (p.lastTicks != ticks) { p.entity.setTransformationInterpolationDuration(ticks); p.lastTicks = ticks; }
    }

    // ---------- Persistenz (_rigs.json im Datenordner) ----------

    static Path file() { return Modules.dataDir().resolve("_rigs.json"); }

    // Grabsteine: UUID → Löschzeitpunkt für Rigs, die ungeladen entfernt wurden.
    private static final java.util.Map<UUID, Long> REMOVED = new java.util.HashMap<>();
    /** Teil-/Sitz-Displays, die noch keinem Rig zugeordnet sind, mit Zeitpunkt. */
    private static final java.util.Map<Entity, Long> UNBOUND = new java.util.IdentityHashMap<>();
    /**
     * Set by loadSaved; before that, onJoin and joinRoot do not reject entities whose rig is
     * unknown, since the index may still be incomplete.
     */
    private static boolean indexLoaded;
    /**
     * Size of the unbound-entity map, for reporting.
     */
    static int unboundCount() { return UNBOUND.size(); }
    static int removedCount() { return REMOVED.size(); }

    /** Index als ungespeichert markieren. */
    static void markDirty() { unsaved = true; }

    /**
     * Writes only when something marked the index unsaved.
     */
    static void saveIfDirty() { if (unsaved) save(); }

    /**
     * Serializes id, module, level, pose, data, fixed flag, part specs and seat positions; the
     * world position is not included and comes from the root entity.
     */
    JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id.toString());
        o.addProperty("module", module);
        o.addProperty("level", levelId);
        o.addProperty("yaw", yaw); o.addProperty("pitch", pitch); o.addProperty("roll", roll);
        o.addProperty("data", data);
        // Written only when true; fromJson treats a missing key as false.
        if (fixed) o.addProperty("fixed", true);
        JsonArray ps = new JsonArray();
        for (Part p : parts) {
            // A copy, so the _hidden marker added next stays out of the live spec.
            JsonObject spec = p.spec.deepCopy();
            if (p.hidden) spec.addProperty("_hidden", true);    // mitspeichern, sonst nach dem Laden wieder sichtbar
            ps.add(spec);
        }
        o.add("parts", ps);
        JsonArray ss = new JsonArray();
        // Each seat becomes a plain [x,y,z] array; carriers are not stored.
        for (Seat s : seats) {
            JsonArray v = new JsonArray();
            v.add(s.local.x); v.add(s.local.y); v.add(s.local.z);
            ss.add(v);
        }
        o.add("seats", ss);
        return o;
    }

    /** Übernimmt den Zustand eines aus dem Anhang gelesenen Rigs; id, Modul und Welt bleiben. */
    private void adopt(Rig neu) {
        // Keeps id, module, level and root; takes pose, data and fixed from the attached state.
        yaw = neu.yaw; pitch = neu.pitch; roll = neu.roll;
        data = neu.data; fixed = neu.fixed;
        // The new parts and seats come from fromJson with no entities, so joinRoot's bindPart
        // fills them again afterwards.
        parts.clear(); parts.addAll(neu.parts);
        seats.clear(); seats.addAll(neu.seats);
        // Dirty plus ACTIVE makes the next tick re-send the adopted pose.
        dirty = true;
        ACTIVE.add(this);
    }

    /**
     * Reverses toJson; missing id, module, level, yaw, pitch, roll, parts or seats throw, which
     * loadSaved and joinRoot catch and log.
     */
    static Rig fromJson(JsonObject o) {
        Rig r = new Rig(UUID.fromString(o.get("id").getAsString()), o.get("module").getAsString(),
                o.get("level").getAsString());
        // The pose is read as stored and is not normalized.
        r.yaw = o.get("yaw").getAsFloat(); r.pitch = o.get("pitch").getAsFloat(); r.roll = o.get("roll").getAsFloat();
        // Data is optional and defaults to the empty string.
        r.data = o.has("data") ? o.get("data").getAsString() : "";
        r.fixed = o.has("fixed") && o.get("fixed").getAsBoolean();
        JsonArray ps = o.getAsJsonArray("parts");
        for (int i = 0; i < ps.size(); i++) {
            JsonObject spec = ps.get(i).getAsJsonObject();
            // _hidden is removed from the spec before Part reads it, so the live spec never
            // contains it.
            boolean hidden = spec.has("_hidden") && spec.remove("_hidden").getAsBoolean();
            Part p = new Part(i, spec);
            p.hidden = hidden;
            r.parts.add(p);
        }
        // Seat indexes follow array order, matching the cryo.si tags written by seat().
        JsonArray ss = o.getAsJsonArray("seats");
        for (int i = 0; i < ss.size(); i++) {
            JsonArray v = ss.get(i).getAsJsonArray();
            r.seats.add(new Seat(i, new Vector3f(v.get(0).getAsFloat(), v.get(1).getAsFloat(), v.get(2).getAsFloat())));
        }
        return r;
    }

    /** Indexdatei: alle Rigs plus Grabsteine (max. 90 Tage), atomar geschrieben. */
    private static boolean unsaved;

    /**
     * Writes ALL plus tombstones younger than 90 days; the JSON goes to a temporary file and is
     * moved over _rigs.json in one step.
     */
    static void save() {
        // Cleared first, so changes made during writing mark it again; a failed write does not set
        // it back.
        unsaved = false;
        JsonObject top = new JsonObject();
        JsonArray arr = new JsonArray();
        for (Rig r : ALL.values()) arr.add(r.toJson());
        top.add("rigs", arr);
        JsonArray rem = new JsonArray();
        // 90 days in milliseconds: 90 x 86,400,000 = 7,776,000,000.
        long alt = System.currentTimeMillis() - 90L * 86_400_000;
        // Older tombstones are dropped from memory as well, not only from the file.
        REMOVED.values().removeIf(t -> t < alt);
        for (var en : REMOVED.entrySet()) {
            JsonArray g = new JsonArray();
            g.add(en.getKey().toString());
            g.add(en.getValue());
            rem.add(g);
        }
        top.add("removed", rem);
        // Errors are only logged.
        try {
            Files.createDirectories(Modules.dataDir());
            // Written next to the target so the move stays in one directory.
            Path tmp = file().resolveSibling("_rigs.json.tmp");
            Files.writeString(tmp, top.toString());
            // ATOMIC_MOVE keeps readers from ever seeing a half-written index; it throws where the
            // file system cannot move atomically.
            Files.move(tmp, file(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) { CryoCore.LOG.warn("Rigs nicht gespeichert: {}", e.getMessage()); }
    }

    /**
     * Resets every index and rebuilds from _rigs.json; must run before onJoin can judge orphaned
     * entities.
     */
    static void loadSaved() {
        ALL.clear();
        BY_ROOT.clear();
        BY_MODULE.clear();
        REMOVED.clear();
        UNBOUND.clear();
        // Set even when the file is missing, so an empty index is treated as authoritative.
        indexLoaded = true;
        // No file means no rigs and no tombstones.
        if (!Files.isRegularFile(file())) return;
        try {
            JsonElement top = JsonParser.parseString(Files.readString(file()));
            // Accepts either a bare array of rigs or an object with "rigs" and "removed".
            JsonArray rigs = top.isJsonArray() ? top.getAsJsonArray()
                    : top.getAsJsonObject().getAsJsonArray("rigs");
            // Tombstones are read first; each is a two-element [uuid, millis] array.
            if (top.isJsonObject() && top.getAsJsonObject().has("removed"))
                for (JsonElement g : top.getAsJsonObject().getAsJsonArray("removed")) {
                    try {
                        JsonArray a = g.getAsJsonArray();
                        // uuid() returns null for strings that are not 36 characters or fail to
                        // parse; such entries are skipped.
                        UUID u = uuid(a.get(0).getAsString());
                        if (u != null) REMOVED.put(u, a.get(1).getAsLong());
                    } catch (RuntimeException ex) { CryoCore.LOG.warn("CryoCore: Grabstein-Eintrag unlesbar: {}", g); }
                }
            // A bad rig entry is skipped and logged, and the remaining entries still load.
            for (var el : rigs) {
                try { register(fromJson(el.getAsJsonObject())); }
                catch (RuntimeException ex) { CryoCore.LOG.warn("CryoCore: Rig-Eintrag unlesbar, übersprungen: {}", ex.getMessage()); }
            }
        } catch (Exception e) { CryoCore.LOG.error("_rigs.json unlesbar", e); }
    }

    // --- Chunk-Events ---


    /** Vor dem Speichern einer Entity: die Rig-Wurzel bekommt den Rig-Zustand als Anhang. */
    public static void beforeSave(Entity e) {
        // Roots are block displays, so other entities return at once.
        if (!(e instanceof Display.BlockDisplay)) return;
        // Only a registered rig whose root entity is this very UUID is attached.
        Rig r = BY_ROOT.get(e.getUUID());
        // The cryo.rig tag check keeps part displays that share nothing with BY_ROOT out as well.
        if (r == null || !hasTag(e, "cryo.rig")) return;
        // The whole rig JSON goes into the Attach.RIG data, which joinRoot reads when the chunk
        // loads.
        try { e.setData(Attach.RIG, r.toJson().toString()); }
        catch (RuntimeException ex) {
            CryoCore.LOG.warn("CryoCore: Rig {} nicht an die Entity gehängt: {}", r.id, ex.getMessage());
        }
    }


    /**
     * Exact match on the entity's tag set.
     */
    private static boolean hasTag(Entity e, String t) { return e.entityTags().contains(t); }

    /**
     * Entity ist neu geladen. Erkennt Rig-Entities und stellt bei Bedarf das Rig wieder her.
     * → true = Entity wird abgewiesen.
     */
    static boolean onJoin(Entity e) {
        // Roots, parts and seats are recognised by their tags; non-display entities are checked as
        // accessories.
        if (e instanceof Display d) {
            if (hasTag(d, "cryo.rig")) return joinRoot(d);
            if (hasTag(d, "cryo.rig.part") || hasTag(d, "cryo.rig.seat")) {
                // Parts and seats of tombstoned or buried rigs are rejected.
                if (ofBuried(d)) return true;
                // When binding fails, for example because the root is not loaded yet, the entity
                // waits in UNBOUND for sweepUnbound.
                if (!bindLoose(d)) UNBOUND.put(d, System.currentTimeMillis());
            }
            return false;
        }
        // Only entities carrying an of, o or vh tag can be rejected here.
        return attachmentOrphan(e);
    }

    /** Zubehör (of/o/vh), dessen Rig nicht mehr existiert; geprüft erst nach geladenem Index. */
    private static boolean attachmentOrphan(Entity e) {
        // Until loadSaved ran, ALL may lack saved rigs, so nothing is rejected.
        if (!indexLoaded) return false;
        UUID id = accessoryOf(e);
        // Entities without an accessory tag, or whose rig is known, are accepted.
        if (id == null || ALL.containsKey(id)) return false;
        CryoCore.LOG.info("CryoCore: verwaistes Rig-Zubehör ({}) ohne Rig {} – abgewiesen",
                e.getType().toShortString(), id.toString().substring(0, 8));
        return true;
    }

    /**
     * Checks length before parsing, so short or long strings return null without an exception.
     */
    static UUID uuid(String s) {
        // 36 characters is the dashed UUID form.
        if (s == null || s.length() != 36) return null;
        try { return UUID.fromString(s); } catch (IllegalArgumentException e) { return null; }
    }

    /** UUID-String → Rig oder null. */
    static Rig byId(String s) { UUID u = uuid(s); return u == null ? null : ALL.get(u); }

    /** Rig-UUID eines Zubehörs (of/o/vh-Tag), sonst null. */
    static UUID accessoryOf(Entity e) {
        // Returns the first accessory tag that parses as a UUID; others are skipped.
        for (String t : e.entityTags()) {
            // Prefix lengths: cryo.of. and cryo.vh. have 8 characters, cryo.o. has 7.
            String id = t.startsWith("cryo.of.") ? t.substring(8)
                    : t.startsWith("cryo.o.") ? t.substring(7)
                    : t.startsWith("cryo.vh.") ? t.substring(8) : null;
            // A 36-character value that still fails to parse is skipped.
            if (id != null && id.length() == 36) try { return UUID.fromString(id); } catch (IllegalArgumentException ignored) {}
        }
        return null;
    }

    /** Beim Laden entsorgte Rig-Wurzeln (zwei Minuten lang), damit ihre Teile ebenfalls abgewiesen werden. */
    private static final java.util.Map<UUID, Long> BURIED = new java.util.HashMap<>();

    /** Gehört das Teil/der Sitz zu einem entfernten Rig? */
    private static boolean ofBuried(Entity d) {
        // Nothing to check when there are no tombstones or buried roots.
        if (REMOVED.isEmpty() && BURIED.isEmpty()) return false;
        // Static parts carry cryo.rp and seat carriers carry cryo.r with the rig id.
        for (String t : d.entityTags()) {
            // The cryo.rp. prefix is tested first; it does not match cryo.r., whose seventh
            // character is a dot.
            String id = t.startsWith("cryo.rp.") ? t.substring(8)
                    : t.startsWith("cryo.r.") ? t.substring(7) : null;
            if (id != null && id.length() == 36) {
                UUID u = uuid(id);
                if ((u != null && (REMOVED.containsKey(u) || BURIED.containsKey(u)))) return true;
            }
        }
        // Riding parts are matched through the UUID of the root they sit on.
        var v = d.getVehicle();
        return v != null && (REMOVED.containsKey(v.getUUID()) || BURIED.containsKey(v.getUUID()));
    }

    /** Rig-Wurzel geladen: Grabstein entsorgen, Zustand aus dem Anhang übernehmen,
     *  Teile binden. true = Wurzel wird abgewiesen. */
    private static boolean joinRoot(Display d) {
        // Root entity joined: handles tombstones first, then restores state from the attachment,
        // then binds parts and seats.
        Rig r = BY_ROOT.get(d.getUUID());
        // The same entity joining again needs no work.
        if (r != null && r.root == d) return false;
        // Removing the tombstone here means a root is disposed of only once.
        boolean grabstein = REMOVED.remove(d.getUUID()) != null;
        if (grabstein) {
            // Buried entries last two minutes (120,000 ms) so parts loading in the same stretch
            // are rejected too.
            long jetzt = System.currentTimeMillis();
            // Entries older than two minutes are pruned before the new one is added.
            BURIED.values().removeIf(t -> jetzt - t > 120_000);
            BURIED.put(d.getUUID(), jetzt);
            CryoCore.LOG.info("CryoCore: Rig {} war entfernt – Entities beim Laden entsorgt", d.getUUID().toString().substring(0, 8));
            Log.line("rigs.jsonl", "{\"t\":\"" + java.time.Instant.now() + "\",\"rig\":\"" + d.getUUID() + "\",\"was\":\"grabstein-entsorgt\"}");
            // Blöcke des entfernten Rigs im nächsten Tick aus den Daten des Anhangs räumen
            if (d.hasData(Attach.RIG) && d.level() instanceof ServerLevel sl) {
                try {
                    JsonObject a = JsonParser.parseString(d.getData(Attach.RIG)).getAsJsonObject();
                    String dt = a.has("data") ? a.get("data").getAsString() : "";
                    // Deferred to the next tick; the data string and root UUID are captured now
                    // because the root is rejected.
                    nextTick(() -> {
                        int n = Clear.clearBlocks(sl, dt, d.getUUID().toString());
                        CryoCore.LOG.info("CryoCore: Grabstein {}: {} Blöcke entfernt", d.getUUID().toString().substring(0, 8), n);
                    });
                } catch (RuntimeException ex) {
                    CryoCore.LOG.warn("CryoCore: Grabstein {}: Daten unlesbar ({})", d.getUUID().toString().substring(0, 8), ex.getMessage());
                }
            } else {
                CryoCore.LOG.info("CryoCore: Grabstein {}: kein Rig-Anhang an der Wurzel", d.getUUID().toString().substring(0, 8));
            }
            // Passengers are handled in the next tick.
            rejectPassengers(d);
            markDirty();    // Grabstein-Index
            return true;
        }

        // Empty when the root has no Attach.RIG data.
        String att = d.hasData(Attach.RIG) ? d.getData(Attach.RIG) : "";
        if (!att.isEmpty()) {
            try {
                Rig neu = fromJson(JsonParser.parseString(att).getAsJsonObject());
                // Same module: the existing rig object takes over the state, so references to it
                // stay valid.
                if (r != null && r.module.equals(neu.module)) {
                    r.adopt(neu);
                } else {
                    // Different module or unknown rig: the attachment's rig replaces any old
                    // entry.
                    if (r != null) unregister(r);

                    r = neu;
                    register(r);
                }
                markDirty();
            } catch (RuntimeException ex) {
                CryoCore.LOG.warn("CryoCore: Rig-Anhang von {} unlesbar ({}), nutze Verzeichnis", d.getUUID(), ex.getMessage());
            }
        }
        // With no rig from index or attachment, the root is rejected only after loadSaved has run.
        if (r == null) {
            if (indexLoaded) {
                CryoCore.LOG.warn("CryoCore: verwaiste Rig-Wurzel {} bei {} {} {} (keine Daten) – entsorgt",
                        d.getUUID().toString().substring(0, 8), Math.round(d.getX()), Math.round(d.getY()), Math.round(d.getZ()));
                Log.line("rigs.jsonl", "{\"t\":\"" + java.time.Instant.now() + "\",\"rig\":\"" + d.getUUID() + "\",\"was\":\"verwaist-entsorgt\"}");
                rejectPassengers(d);
                return true;
            }
            // Accepted for now; a later load of the index does not revisit it here.
            return false;   // Index noch nicht geladen: nichts entscheiden

        }
        // Rebinds the root; the rig object now refers to the loaded entity.
        r.root = (Display.BlockDisplay) d;
        // Riding parts are reconnected by their cryo.pi tag.
        for (Entity pe : d.getPassengers()) bindPart(r, pe);     // Teile wieder ankoppeln
        // lose Teile und Sitze erneut zuordnen
        if (!UNBOUND.isEmpty()) for (var u : new java.util.ArrayList<>(UNBOUND.keySet()))
            if (bindLoose(u)) UNBOUND.remove(u);
        // Marks the pose for reapplication so the loaded entities get the saved pose.
        r.dirty = true; ACTIVE.add(r);
        if (r.fixed) r.markStatic();
        // Events.fireRigLoaded is called only after root, parts and seats are bound.
        de.draneren.cryocore.Events.fireRigLoaded(r);

        return false;
    }

    /** Versucht ein loses Teil/einen Sitz seinem Rig zuzuordnen; true = erledigt. */
    private static boolean bindLoose(Entity d) {
        // A removed entity counts as handled so callers drop it from UNBOUND.
        if (d.isRemoved()) return true;
        if (hasTag(d, "cryo.rig.part")) {
            // reitendes Teil: über die Wurzel
            var v = d.getVehicle();
            // A riding part belongs only to a rig whose current root is that vehicle.
            if (v != null) {
                Rig r = BY_ROOT.get(v.getUUID());
                // Binds by index via bindPart.
                if (r != null && r.root == v) { bindPart(r, d); return true; }
                // Root found but not registered as a rig root: still unbound.
                return false;
            }
            // statisches Teil: über das rp-Tag
            for (String t : d.entityTags())
                if (t.startsWith("cryo.rp.")) {
                    Rig r = byId(t.substring(8));
                    if (r != null && r.root != null) { bindPart(r, d); return true; }
                }
            return false;
        }
        // Seats: the cryo.r tag names the rig and cryo.si the seat index.
        for (String t : d.entityTags()) {
            if (t.startsWith("cryo.r.")) {
                Rig r = byId(t.substring(7));
                if (r != null && r.root != null) {
                    for (String t2 : d.entityTags()) {
                        if (!t2.startsWith("cryo.si.")) continue;
                        int i; try { i = Integer.parseInt(t2.substring(8)); }
                        catch (NumberFormatException ex) { continue; }
                        // A valid index binds the carrier to that seat; an out-of-range index or a
                        // non-block-display entity is discarded next tick.
                        if (i >= 0 && i < r.seats.size() && d instanceof Display.BlockDisplay bd) {
                            Seat s = r.seats.get(i);
                            // A second live carrier for the same seat is discarded next tick so
                            // only one remains.
                            if (s.entity != null && s.entity != bd && !s.entity.isRemoved()) later(bd);
                            else s.entity = bd;

                        } else later(d);
                    }
                    // Returns true once the rig is found, even if no valid cryo.si tag was
                    // present.
                    return true;
                }
                // Only the first cryo.r tag decides; a missing or unloaded rig leaves the entity
                // unbound.
                return false;

            }
        }
        return false;
    }

    /** Entsorgt lose Teile/Sitze, die nach 10 s keinem bekannten Rig zugeordnet sind. */
    static void sweepUnbound() {
        // Keeps the every-20-ticks call cheap when nothing is waiting.
        if (UNBOUND.isEmpty()) return;
        long jetzt = System.currentTimeMillis();
        int n = 0;
        var it = UNBOUND.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            Entity d = en.getKey();
            // Entities removed in the meantime are just forgotten.
            if (d.isRemoved()) { it.remove(); continue; }
            // Retried on every sweep, so entities whose rig loaded later get bound.
            if (bindLoose(d)) { it.remove(); continue; }
            // Entities younger than 10 seconds (10,000 ms) are left to wait.
            if (jetzt - en.getValue() < 10_000) continue;
            it.remove();
            // Dropped from tracking but kept when a rig in ALL still claims it.
            if (knownRigOf(d)) continue;
            // Passengers are ejected first so they are not discarded with the entity.
            d.ejectPassengers();
            d.discard();
            n++;
        }
        if (n > 0) {
            CryoCore.LOG.info("CryoCore: {} verwaiste Rig-Teile/Sitze entsorgt", n);
            Log.line("rigs.jsonl", "{\"t\":\"" + java.time.Instant.now() + "\",\"was\":\"teile-verwaist-entsorgt\",\"anzahl\":" + n + "}");
        }
    }

    /** Gehört die Entity zu einem bekannten Rig? */
    private static boolean knownRigOf(Entity d) {
        // Matches the vehicle's UUID, the cryo.rp tag or the cryo.r tag against rigs in ALL.
        var v = d.getVehicle();
        if (v != null && ALL.containsKey(v.getUUID())) return true;
        for (String t : d.entityTags()) {
            if (t.startsWith("cryo.rp.") && byId(t.substring(8)) != null) return true;
            if (t.startsWith("cryo.r.") && byId(t.substring(7)) != null) return true;
        }
        return false;
    }

    /** Im nächsten Tick: Spieler absteigen lassen, andere Passagiere entsorgen. */
    private static void rejectPassengers(Entity d) {
        // Copied now because the list is read in the next tick, after the root was rejected.
        var ps = new java.util.ArrayList<>(d.getPassengers());
        // Nothing is scheduled without passengers or outside a server level.
        if (ps.isEmpty() || !(d.level() instanceof ServerLevel sl)) return;
        nextTick(() -> {
            for (Entity p : ps) {
                // Players are dismounted; other passengers are discarded if not already removed.
                if (p instanceof Player) p.stopRiding();
                else if (!p.isRemoved()) p.discard();
            }
        });
    }

    /** Entity im nächsten Tick entsorgen. */
    private static void later(Entity e) {
        // Outside a server level nothing is scheduled.
        if (!(e.level() instanceof ServerLevel sl)) return;
        nextTick(() -> {
            // Skips entities already removed by the time the task runs.
            if (e.isRemoved()) return;
            e.ejectPassengers();
            e.discard();
        });
    }

    /** Ordnet ein Teil-Display über sein pi-Tag dem Rig zu; Doppelte und ungültige Indizes werden entsorgt. */
    private static void bindPart(Rig r, Entity pe) {
        // Non-display entities are ignored; each cryo.pi tag on the display is processed.
        if (!(pe instanceof Display pd)) return;
        for (String t : pd.entityTags()) {
            if (!t.startsWith("cryo.pi.")) continue;
            int i; try { i = Integer.parseInt(t.substring(8)); }
            catch (NumberFormatException ex) { continue; }
            // Index outside the current parts list: the entity has no slot and is discarded next
            // tick.
            if (i < 0 || i >= r.parts.size()) { later(pd); continue; }
            Part p = r.parts.get(i);
            // A live, different entity already fills the slot, so this one is the duplicate and is
            // discarded next tick.
            if (p.entity != null && p.entity != pd && !p.entity.isRemoved()) { later(pd); continue; }
            p.entity = pd;
            // Static.set is called for parts of fixed rigs, as markStatic does.
            if (r.fixed) Static.set(pd, true);
        }
    }

    /** Entity verlässt die Welt: bei zerstörter Wurzel wird das Rig ausgetragen,
     *  sonst (Entladen) bleibt es und verliert nur seine Entity-Referenzen. */
    static void onLeave(Entity e) {
        // Any leaving entity is dropped from UNBOUND, whatever its type.
        UNBOUND.remove(e);
        if (!(e instanceof Display d)) return;
        // Only roots are handled further; part and seat references are cleared when their root
        // leaves.
        if (!d.entityTags().contains("cryo.rig")) return;
        Rig r = BY_ROOT.get(d.getUUID());
        // Ignores a root that is not the one currently bound to the rig.
        if (r == null || r.root != d) return;
        // A destroying removal that remove() did not start counts as loss; unloading and other
        // non-destroying reasons go to the else branch.
        if (d.isRemoved() && d.getRemovalReason() != null && d.getRemovalReason().shouldDestroy() && !r.removing) {
            CryoCore.LOG.warn("CryoCore: Rig {} ({}) verloren – Wurzel zerstört ({})",
                    r.id.toString().substring(0, 8), r.module, d.getRemovalReason());
            Log.line("rigs.jsonl", "{\"t\":\"" + java.time.Instant.now() + "\",\"rig\":\"" + r.id
                    + "\",\"modul\":\"" + r.module + "\",\"was\":\"wurzel-zerstoert\"}");
            // Loaded parts and carriers go with the lost root.
            r.removeLoadedParts();

            unregister(r);
            markDirty();
        } else {

            // Unload: the rig stays registered with its specs, and joinRoot rebinds these
            // references when the chunk loads.
            r.root = null;
            for (Part p : r.parts) p.entity = null;
            for (Seat s : r.seats) s.entity = null;
        }
    }
}
