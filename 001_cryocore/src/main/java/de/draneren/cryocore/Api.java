package de.draneren.cryocore;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import de.draneren.cryocore.shadow.mozilla.javascript.Context;
import de.draneren.cryocore.shadow.mozilla.javascript.NativeJSON;
import de.draneren.cryocore.shadow.mozilla.javascript.Scriptable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec2;

import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * Das Skript-Objekt `cryo` – ein Objekt, alles Wichtige dran. Im Server-Thread.
 */
public final class Api {

    public static final Api INSTANCE = new Api();

    private Api() {}

    //  Welt

    public MinecraftServer server() {
        return CryoCore.SERVER;
    }

    /** Dimension per id ('overworld', 'nether', 'end' oder voll qualifiziert); leer = overworld. */
    public ServerLevel level(String id) {
        if (id == null || id.isEmpty() || id.equals("overworld")) {
            return CryoCore.SERVER.overworld();
        }
        if (id.equals("nether") || id.equals("end")) { id = "the_" + id; }
        Identifier rl = Identifier.parse(id.contains(":") ? id : "minecraft:" + id);
        return CryoCore.SERVER.getLevel(ResourceKey.create(Registries.DIMENSION, rl));
    }

    public ServerLevel level() {
        return CryoCore.SERVER.overworld();
    }

    public ServerPlayer[] players() {
        return CryoCore.SERVER.getPlayerList().getPlayers().toArray(new ServerPlayer[0]);
    }

    public ServerPlayer player(String name) {
        return CryoCore.SERVER.getPlayerList().getPlayerByName(name);
    }

    public ServerPlayer nearestPlayer(Entity e, double radius) {
        ServerPlayer best = null;
        // The radius is compared squared, e.g. radius 16 allows distanceToSqr up to 256; the bound
        // shrinks with each closer player, and on a tie the later player wins.
        double bd = radius * radius;
        net.minecraft.world.level.Level lv = e.level();
        for (ServerPlayer p : CryoCore.SERVER.getPlayerList().getPlayers()) {
            // Players in another dimension are skipped, since a distance across levels means
            // nothing.
            if (p.level() != lv) {
                continue;
            }
            double d = p.distanceToSqr(e);
            if (d <= bd) {
                bd = d;
                best = p;
            }
        }
        return best;
    }

    /** Gibt dem Spieler etwas – im Inventar, sonst vor die Füße. */
    public void giveItem(ServerPlayer p, ItemStack st) {
        // If the inventory takes only part of the stack, add shrinks st and the rest is dropped; a
        // stack already empty is never dropped.
        if (!p.getInventory().add(st) && !st.isEmpty()) {
            p.spawnAtLocation(p.level(), st);
        }
    }

    //  Bereiche

    /** GUI-Fenster je Spieler – s. Gui. */
    public Gui getGui() {
        return Gui.INSTANCE;
    }

    public Zonen getZone() {
        return Zonen.INSTANCE;
    }

    public Nav getNav() {
        return Nav.INSTANCE;
    }

    //  Messen

    /** Durchschnittliche Server-Tick-Dauer in ms – fürs Lastmessen. */
    public double mspt() {
        return CryoCore.SERVER.getAverageTickTimeNanos() / 1_000_000.0;
    }

    /** Gesamte Tracker-Zeit seit dem letzten tick-Ende, in ms. */
    public double trackerMs() {
        return Health.trackerMsSince();
    }

    /** Genaue Uhr (ns). */
    public long nanos() {
        return System.nanoTime();
    }

    /** Ein Check des laufenden Servers – s. Health.check. */
    public String health() {
        return Health.check();
    }

    /** Version der JS-Engine. */
    public String engine() {
        return Context.getCurrentContext().getImplementationVersion();
    }

    /** Aktueller Tickzähler der Module. */
    public long now() {
        return Modules.tick;
    }

    //  Entities finden

    public Entity[] byTag(String tag) {
        return TagIndex.byTag(tag);
    }

    public Entity firstByTag(String tag) {
        return TagIndex.first(tag);
    }

    public int countTag(String tag) {
        return TagIndex.count(tag);
    }

    //  Spawnen (SNBT)

    public Entity spawn(ServerLevel level, double x, double y, double z, String snbt) throws Exception {
        CompoundTag tag = net.minecraft.nbt.TagParser.parseCompoundFully(snbt);
        // Spawnen läuft außerhalb der Skript-Zeitmessung
        return Engine.untimed(() -> spawnTag(level, x, y, z, tag, snbt));
    }

    private Entity spawnTag(
            ServerLevel level, double x, double y, double z, CompoundTag tag, String snbt) {
        Entity e = EntityType.loadEntityRecursive(tag, level, new EntitySpawnRequest(EntitySpawnReason.COMMAND, false), en -> {
            en.snapTo(x, y, z, en.getYRot(), en.getXRot());
            return en;
        });
        if (e == null) {
            throw new IllegalArgumentException("spawn: SNBT ergibt keine Entity: " + snbt);
        }
        level.tryAddFreshEntityWithPassengers(e);
        return e;
    }

    //  Befehle ausführen

    /** Ein Serverbefehl (mit oder ohne führenden '/'). Gibt das Callback-Ergebnis zurück
     *  (Erfolg: >= 1). */
    public int run(String command) {
        return runWith(CryoCore.SERVER.createCommandSourceStack().withSuppressedOutput(), command);
    }

    /** Wie run, aber als Entity – für relative Koordinaten (~) und Zielauswahlen (@s):
     *  Position, Drehung und die Welt kommen von der Entity. */
    public int runAs(Entity e, String command) {
        CommandSourceStack src = CryoCore.SERVER.createCommandSourceStack()
                .withSuppressedOutput()
                .withEntity(e)
                .withPosition(e.position())
                .withRotation(new Vec2(e.getXRot(), e.getYRot()))
                .withLevel((ServerLevel) e.level());
        return runWith(src, command);
    }

    /** Gemeinsamer Lauf außerhalb der Skript-Zeitmessung. */
    private int runWith(CommandSourceStack src, String command) {
        // Engine.untimed keeps the command's run time out of the script timing.
        return Engine.untimed(() -> runWith2(src, command));
    }

    private int runWith2(CommandSourceStack src, String command) {
        // A one-element array, because the lambda below cannot assign to a local variable; it
        // stays 0 if the callback never fires.
        int[] r = {0};
        CommandSourceStack s = src.withCallback(
                (ok, result) -> r[0] = ok ? Math.max(1, result) : 0);
        CryoCore.SERVER.getCommands().performPrefixedCommand(
                s, command.startsWith("/") ? command.substring(1) : command);
        return r[0];
    }

    //  Welt lesen

    public boolean solid(ServerLevel level, double x, double y, double z) {
        BlockPos p = BlockPos.containing(x, y, z);
        return !level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }

    /** Oberkante des Blocks unter (x,y,z), maximal maxDrop weit nach unten gesucht.
     *  NaN, wo nichts ist, oder wenn der Chunk nicht geladen ist. */
    public double groundY(ServerLevel level, double x, double y, double z, int maxDrop) {
        net.minecraft.core.BlockPos.MutableBlockPos p =
                new net.minecraft.core.BlockPos.MutableBlockPos(Math.floor(x), Math.floor(y), Math.floor(z));
        // The chunk is only read if it is already loaded (getChunkNow does not load it), so a
        // request here never loads or generates a chunk.
        if (level.getChunkSource().getChunkNow(p.getX() >> 4, p.getZ() >> 4) == null) {
            return Double.NaN;
        }
        // This checks maxDrop + 1 blocks, from the start block downwards; with maxDrop 0 only the
        // start block is read.
        for (int i = 0; i <= maxDrop; i++) {
            net.minecraft.world.level.block.state.BlockState st = level.getBlockState(p);
            net.minecraft.world.phys.shapes.VoxelShape shape = st.getCollisionShape(level, p);
            if (!shape.isEmpty()) {
                // The result is the top of the collision shape, e.g. a bottom slab at y 64 gives
                // 64.5.
                return p.getY() + shape.max(net.minecraft.core.Direction.Axis.Y);
            }
            p.move(0, -1, 0);
        }
        return Double.NaN;
    }

    /** Frei = keine Blöcke mit Kollision im Quader. */
    public boolean free(ServerLevel level, double x1, double y1, double z1, double x2, double y2, double z2) {
        return level.noCollision(new net.minecraft.world.phys.AABB(x1, y1, z1, x2, y2, z2));
    }

    /** Sichtstrahl gegen Blöcke mit Kollision; null, wenn nichts getroffen wird. */
    public net.minecraft.world.phys.BlockHitResult raycast(
            ServerLevel level, double x1, double y1, double z1, double x2, double y2, double z2) {
        net.minecraft.world.phys.BlockHitResult h = level.clip(new net.minecraft.world.level.ClipContext(
                new net.minecraft.world.phys.Vec3(x1, y1, z1), new net.minecraft.world.phys.Vec3(x2, y2, z2),
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE,
                net.minecraft.world.phys.shapes.CollisionContext.empty()));
        return h.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? null : h;
    }

    //  Blöcke setzen – Ergebnis immer true/false

    public boolean setBlock(ServerLevel level, double x, double y, double z, String block, boolean onlyIfAir) throws Exception {
        BlockPos p = BlockPos.containing(x, y, z);
        // With onlyIfAir, anything that is not air (water too) blocks the placement, and the block
        // string is never parsed.
        if (onlyIfAir && !level.getBlockState(p).isAir()) {
            return false;
        }
        BlockState st = BlockStateParser.parseForBlock(
                level.holderLookup(Registries.BLOCK), block, false).blockState();
        return level.setBlock(p, st, Block.UPDATE_ALL);
    }

    /** Entfernt den Block nur, wenn er exakt expected ist. true = stand (und ist weg). */
    public boolean clearBlock(ServerLevel level, double x, double y, double z, String expected) {
        BlockPos p = BlockPos.containing(x, y, z);
        // The registry id must match exactly in full form, e.g. "minecraft:barrier"; a short id
        // like "barrier" never matches.
        if (!BuiltInRegistries.BLOCK.getKey(level.getBlockState(p).getBlock()).toString().equals(expected)) {return false;}
        return level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    //  Snapshot – Vorschaubild eines Rigs

    /** Zeichnet das Rig als PNG-Vorschau und gibt den Dateipfad zurück. */
    public String snapshot(Rig r) throws Exception {
        return Engine.untimed(() -> {
            try { return Snapshot.render(r); } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    //  Welt lesen – der eine nötige Rest

    public String blockId(ServerLevel level, double x, double y, double z) {
        return BuiltInRegistries.BLOCK.getKey(level.getBlockState(BlockPos.containing(x, y, z)).getBlock()).toString();
    }

    //  Sound & Partikel

    private static final Map<String, SoundEvent> SOUNDS = new HashMap<>();
    private static final Map<String, ParticleOptions> PARTIKEL = new HashMap<>();

    /** Spielt den Ton id ('minecraft:ui.button.click' oder kurz) an der Stelle. */
    public void sound(ServerLevel level, double x, double y, double z, String id, double vol, double pitch) {
        SoundEvent ev = SOUNDS.computeIfAbsent(id, k -> {
            // Unknown ids are cached as a variable-range event, so the client can still play a
            // sound that only a resource pack defines.
            SoundEvent h = BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse(k.contains(":") ? k : "minecraft:" + k));
            return h != null ? h : SoundEvent.createVariableRangeEvent(Identifier.parse(k.contains(":") ? k : "minecraft:" + k));
        });
        level.playSound(null, x, y, z, ev, net.minecraft.sounds.SoundSource.MASTER, (float) vol, (float) pitch);
    }

    /** Einfache Partikel an einer Stelle (z.B. flame, heart, smoke). */
    public void particle(ServerLevel level, String id, double x, double y, double z, double dx, double dy, double dz, double speed, int count) {
        ParticleOptions p = PARTIKEL.computeIfAbsent(id, k -> {
            ParticleType<?> t = BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse(k.contains(":") ? k : "minecraft:" + k));
            // Only particles without extra data can be built from the id alone; a type that needs
            // data throws before anything is stored in the cache.
            if (t instanceof SimpleParticleType s)
                return s;
            throw new IllegalArgumentException("Partikel '" + k + "' braucht Zusatzdaten – per cryo.run(\"particle ...\") senden");
        });
        level.sendParticles(p, true, true, x, y, z, count, dx, dy, dz, speed, ClientboundLevelParticlesPacket.RandomizationType.DEFAULT);
    }

    //  Rigs bauen

    /** Vektor (x, y, z). */
    public Vector3d vec(double x, double y, double z) {
        return new Vector3d(x, y, z);
    }

    /** Drehung (yaw, pitch, roll) → Quaternion. */
    public Quaternionf rot(double yaw, double pitch, double roll) {
        return Rig.quat((float) yaw, (float) pitch, (float) roll);
    }

    /**
     * Baut ein Rig des Moduls an (x, y, z) mit Drehung yaw; parts als JSON-String oder JS-Objekt.
     */
    public Rig rig(String module, ServerLevel level, double x, double y, double z, double yaw, Object parts) {
        // A string is passed through unchanged as JSON; any other value is stringified by the JS
        // engine first.
        String json = (parts instanceof String s) ? s : json(parts);
        return Engine.untimed(() -> Rig.create(level, x, y, z, (float) yaw, json, module));
    }

    /** Wie rig(), zusätzlich mit fixed-Flag. */
    public Rig rig(String module, ServerLevel level, double x, double y, double z, double yaw, Object parts, boolean fixed) {
        String json = (parts instanceof String s) ? s : json(parts);
        return Engine.untimed(() -> Rig.create(level, x, y, z, (float) yaw, json, module, fixed));
    }

    /** Alle Rigs eines Moduls (null = alle). */
    public Rig[] rigs(String module) {
        if (module == null) {
            return Rig.ALL.values().toArray(new Rig[0]);
        }
        java.util.Set<Rig> s = Rig.BY_MODULE.get(module);
        return s == null ? new Rig[0] : s.toArray(new Rig[0]);
    }

    /** Rigs eines Moduls (null = alle) in horizontalem Abstand <= radius zu (x, z) – geladene Rigs,
     *  nächstliegende zuerst. */
    public Rig[] rigsNear(String module, double x, double z, double radius) {
        java.util.Collection<Rig> quelle = (module == null) ? Rig.ALL.values()
                : Rig.BY_MODULE.getOrDefault(module, new java.util.LinkedHashSet<>());
        double r2 = radius * radius;
        java.util.List<Rig> out = new java.util.ArrayList<>();
        java.util.List<Double> ds = new java.util.ArrayList<>();
        for (Rig r : quelle) {
            if (!r.isLoaded())
                continue;
            double dx = r.getX() - x, dz = r.getZ() - z;
            double d = dx * dx + dz * dz;
            if (d > r2)
                continue;
            // Insertion sort on the squared distance; equal distances keep the order in which they
            // were found, so the result runs from nearest to farthest.
            int i = 0;
            while (i < ds.size() && ds.get(i) <= d)
                i++;
            out.add(i, r);
            ds.add(i, d);
        }
        return out.toArray(new Rig[0]);
    }

    //  Diagnose

    /** Ops-Chat der Module an/aus – s. Log.opsChat. */
    public boolean opsChat() {
        return Log.opsChat;
    }

    /** Entities unter cryo-Tags: {"entities":N, "stufe":"gruen|gelb|rot", "rigs":N,
     *  "module":{"blackjack":238,...}}. */
    public String entityStats() {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        com.google.gson.JsonObject mods = new com.google.gson.JsonObject();
        // Rigs: Wurzel + Parts je Modul
        int rigs = 0;
        for (Rig r : Rig.ALL.values()) {
            if (!r.isLoaded())
                continue;
            rigs++;
            // Each loaded rig counts its parts plus one for the root entity towards its module.
            mods.addProperty(r.module, (mods.has(r.module) ? mods.get(r.module).getAsInt() : 0)
                    + r.getPartCount() + 1);
        }
        // alle eigenen Entities (Tag-Präfix cryo.)
        int n = TagIndex.countPrefix("cryo.");
        o.addProperty("entities", n);
        // Thresholds: below 1500 tagged entities is "gruen", below 3000 is "gelb", anything above
        // is "rot".
        o.addProperty("stufe", n < Health.ENTITY_GELB ? "gruen" : n < Health.ENTITY_ROT ? "gelb" : "rot");
        o.addProperty("rigs", rigs);
        o.add("module", mods);
        return o.toString();
    }

    /** Entity statisch setzen oder wieder freigeben – s. Static. */
    public void setStatic(Entity e, boolean on) {
        Static.set(e, on);
    }

    /** Rig zur UUID (36 Zeichen) oder null. */
    public Rig rigById(String id) {
        // The length check turns away anything that is not a 36-character UUID before fromString
        // is tried; a malformed one gives null too.
        if (id == null || id.length() != 36) {
            return null;
        }
        try {
            return Rig.ALL.get(java.util.UUID.fromString(id));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Gehört die Entity zu diesem Modul? (Tag cryo.<module>) */
    public boolean owns(String module, Entity e) {
        return e != null && module != null && e.entityTags().contains("cryo." + module);
    }

    /** Welchem Modul gehört die Entity? Erst über ihr Rig, sonst über einen Tag cryo.<modul>
     *  eines bekannten Moduls; sonst null. */
    public String ownerOf(Entity e) {
        if (e == null)
            return null;
        Rig r = rigOf(e);
        if (r != null)
            return r.module;
        for (String t : e.entityTags()) {
            if (!t.startsWith("cryo."))
                continue;
            // Characters after "cryo." (5 of them) name the module; only modules listed in
            // Modules.MODULES count, so rig tags like cryo.r.<id> do not match.
            String m = t.substring(5);
            if (Modules.MODULES.containsKey(m))
                return m;
        }
        return null;
    }

    /**
     * Das Rig, an dem die Entity hängt – gesucht an der untersten Entity der Vehikel-Kette:
     *  1. selbst Wurzel ({@link Rig#ALL} per UUID),
     *  2. cryo.r.<id>,
     *  3. cryo.rp.<id>,
     *  4. cryo.o.<id>,
     *  5. cryo.vh.<id>.
     * Sonst null.
     */
    public Rig rigOf(Entity e) {
        if (e == null)
            return null;
        // Rigs are looked up on the bottom entity of the vehicle chain, so a part riding on a root
        // resolves to that root's rig.
        Entity w = e; // Vehikel-Kette bis ganz nach unten
        while (w.getVehicle() != null)
            w = w.getVehicle();
        Rig r = Rig.ALL.get(w.getUUID());
        if (r != null)
            return r;
        // The first tag with a matching prefix decides; a tag with an id that is not a valid UUID
        // gives null and no other tag is tried.
        for (String t : w.entityTags()) {
            if (t.startsWith("cryo.r."))
                return rigById(t.substring(7));
            if (t.startsWith("cryo.rp."))
                return rigById(t.substring(8));
            if (t.startsWith("cryo.o."))
                return rigById(t.substring(7));
            // Unlike the other prefixes, cryo.vh. only counts when exactly 36 characters follow
            // it, 8 + 36 = 44; shorter or longer tags are skipped.
            if (t.startsWith("cryo.vh.") && t.length() == 8 + 36) {
                return rigById(t.substring(8));
            }
        }
        return null;
    }

    //  Text

    /** Actionbar (über der Hotbar). */
    public void actionbar(ServerPlayer p, String text) {
        p.connection.send(new ClientboundSetActionBarTextPacket(component(text)));
    }

    /** Chat-Zeile. */
    public void tell(ServerPlayer p, String text) {
        p.sendSystemMessage(component(text));
    }

    /**
     * JSON-Text → Komponente, sonst literal.
     */
    public Component component(String text) {
        // Only text beginning with { or [ is tried as component JSON; if parsing fails it falls
        // back to plain text, and null shows as "null".
        if (text != null && (text.startsWith("{") || text.startsWith("["))) {
            try {
                return ComponentSerialization.CODEC
                        .parse(CryoCore.SERVER.registryAccess().createSerializationContext(JsonOps.INSTANCE),
                                JsonParser.parseString(text))
                        .getOrThrow();
            } catch (Exception ignored) { /* kein Komponenten-JSON – literal */ }
        }
        return Component.literal(String.valueOf(text));
    }

    //  JSON – Rig-Parts gehen als JS-Objekt rein, JS-Objekte kommen als String raus

    public String json(Object o) {
        // JS-Objekte über NativeJSON stringifizieren
        Context cx = Engine.cx();
        Scriptable scope = Modules.console();
        return String.valueOf(NativeJSON.stringify(cx, scope, o, null, null));
    }

    public Object parse(String json) {
        // The reviver returns each value as it is, so the result matches a plain JSON.parse.
        return NativeJSON.parse(Engine.cx(), Modules.console(), json,
                (c, s, t, a) -> a[1]);
    }

    //  Modulübergreifende Merkbox

    private static final Map<String, Object> SHARED = new ConcurrentHashMap<>();

    /** Gemeinsame Map für alle Module. */
    public Map<String, Object> shared() {
        return SHARED;
    }

    //  Java-Zugriff

    public Class<?> java(String className) throws ClassNotFoundException {
        // Classes load through the mod's class loader, so scripts can reach mod and game classes
        // by name.
        return Class.forName(className, true, CryoCore.class.getClassLoader());
    }

    //  Log

    public void log(Object msg) {
        CryoCore.LOG.info("[js] {}", msg);
    }

    //  Rechte

    public boolean isOp(ServerPlayer p) {
        return net.minecraft.commands.Commands.hasPermission(
                        net.minecraft.commands.Commands.LEVEL_GAMEMASTERS)
                .test(p.createCommandSourceStack());
    }
}
