/*
 * Keeps a client-side registry of locally spawned mannequin figures keyed by id, and builds and
 * drives them from JSON control lines passed to element. A line without "op" spawns a figure, or
 * replaces the one with that id, at its group origin plus an offset. A line with "op" goes to
 * steuern, which teleports, changes the pose, renames or shows timed speech text. tick must run
 * repeatedly to restore names once speech expires and to turn standing figures toward a nearby
 * player, while klick tests the figures against the world and signals the nearest hit to the
 * Overlay. All state lives in the static NPCS map, which vergiss empties by group and reset
 * empties entirely.
 */
package de.draneren.cryocore.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * NPCs: der Client spawnt je NPC ein lokales {@link Mannequin}-Entity und
 * steuert es selbst (Position, Blickrichtung, Pose, Name, Sprechtext).
 * Klicks auf eine Figur gehen als Signal {@code npc:klick} an das Overlay.
 */
public final class Npc {

    /**
     * Cap on registered figures; at the cap an id that is already present may still be respawned,
     * because it replaces its old entry.
     */
    private static final int MAX = 64;

    private Npc() {}

    // ---------- lokales Mannequin ----------

    private static final class N {
        /**
         * gruppe lets vergiss despawn a whole set at once and is sent along with click signals.
         */
        String id, gruppe;
        String name;            // aktueller Name
        Mannequin e;
        double ox, oy, oz;      // Ursprung der Gruppe
        float  yawZiel;         // Ziel-Blickrichtung
        long   sprichBis;       // nanoTime: bis wann das Reden greift (0 = inaktiv)
        String sprichText;
        boolean blickt = true;          // dreht sich zum Spieler, wenn es steht
        /**
         * NaN marks "no earlier sample", so tick never treats a figure as standing on its first
         * pass.
         */
        double lx = Double.NaN, ly, lz; // vorige Position, um Stillstand zu erkennen
    }

    private static final Map<String, N> NPCS = new HashMap<>();

    // ---------- Steuerzeile ----------

    static void element(String gruppe, double ox, double oy, double oz, JsonObject o) {
        // Lines with "op" are handed to steuern before the limit check, so control lines never
        // count against the cap and never spawn anything.
        ClientLevel lv = Minecraft.getInstance().level;
        if (lv == null || !o.has("id")) return;
        String id = o.get("id").getAsString();
        if (o.has("op")) { steuern(id, o, lv); return; }

        // A new id at 64 figures is refused with a warning; a known id passes because it is
        // replaced below.
        if (NPCS.size() >= MAX && !NPCS.containsKey(id)) {
            CryoClient.LOG.warn("CryoCore: zu viele NPCs");
            return;
        }
        // Despawns any previous figure with this id first, so repeating a spawn line leaves no
        // orphaned entity in the level.
        entfernen(id);                       // ersetzen = neu spawnen
        N n = new N();
        n.id = id; n.gruppe = gruppe;
        n.ox = ox; n.oy = oy; n.oz = oz;
        n.name = o.has("name") ? o.get("name").getAsString() : id;
        // Facing the player is on unless "blickt" is given and false.
        n.blickt = !o.has("blickt") || o.get("blickt").getAsBoolean();
        // Offsets are relative to the group origin, e.g. origin x 100 with "x": 2.5 puts the
        // figure at 102.5; missing offsets count as 0.
        double x = ox + num(o, "x", 0), y = oy + num(o, "y", 0), z = oz + num(o, "z", 0);
        float yaw = (float) num(o, "yaw", 0);

        // If no entity can be created, nothing is registered and the old figure with this id stays
        // removed.
        Mannequin m = Mannequin.create(EntityTypes.MANNEQUIN, lv);
        if (m == null) return;
        CompoundTag tag = new CompoundTag();
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x)); pos.add(DoubleTag.valueOf(y)); pos.add(DoubleTag.valueOf(z));
        tag.put("Pos", pos);
        // An object profile is copied field by field into a nested tag; any other value is stored
        // as a plain string.
        if (o.has("profil")) {
            if (o.get("profil").isJsonObject()) {
                // Objekt-Profil: textur/modell/name einzeln uebernehmen
                JsonObject p = o.getAsJsonObject("profil");
                CompoundTag pt = new CompoundTag();
                if (p.has("textur")) pt.putString("texture", p.get("textur").getAsString());
                if (p.has("modell")) pt.putString("model", p.get("modell").getAsString());
                if (p.has("name"))   pt.putString("name", p.get("name").getAsString());
                tag.put("profile", pt);
            } else {
                tag.putString("profile", o.get("profil").getAsString());  // Profil als Name
            }
        }
        tag.putString("pose", o.has("pose") ? o.get("pose").getAsString() : "standing");
        tag.putBoolean("immovable", true);          // wir bewegen die Figur selbst
        tag.putBoolean("hide_description", true);  // Beschreibung ausblenden
        tag.putFloat("view_range", 2.0F);
        // A load failure is logged and returns before addEntity, so nothing is spawned or stored.
        try {
            m.load(TagValueInput.create(ProblemReporter.DISCARDING, lv.registryAccess(), tag));
        } catch (RuntimeException e) {
            CryoClient.LOG.warn("CryoCore: NPC '{}' nicht ladbar: {}", id, e.toString());
            return;
        }
        // Position and every current and previous rotation are set after loading, so the first
        // rendered frame does not interpolate from a default angle.
        m.setPos(x, y, z);
        m.setYRot(yaw); m.yRotO = yaw; m.setYHeadRot(yaw); m.setYBodyRot(yaw); m.yBodyRotO = yaw; m.yHeadRotO = yaw;
        m.setNoGravity(true);                 // Idle ohne Server-Movement → nicht fallen
        // Ids come from a private counter so local figures get their own range of entity ids; each
        // spawn, replacements included, uses a new one.
        m.setId(nextId());
        lv.addEntity(m);
        n.e = m;
        setzeBeschriftung(n, n.name);
        n.yawZiel = yaw;
        NPCS.put(id, n);
    }

    private static int idZaehler = 0x3E000000;   // eigener ID-Bereich
    private static int nextId() { return idZaehler++; }

    /**
     * A missing key yields the default, which keeps every spawn and control field optional.
     */
    private static double num(JsonObject o, String k, double def) {
        return o.has(k) ? o.get(k).getAsDouble() : def;
    }

    /**
     * Unknown ids and unknown op values are silently ignored.
     */
    private static void steuern(String id, JsonObject o, ClientLevel lv) {
        N n = NPCS.get(id);
        if (n == null) return;
        switch (o.get("op").getAsString()) {
            case "entfernen" -> entfernen(id);
            // Teleport positions are offsets from the group origin like spawns; without "yaw" the
            // last target yaw is kept, and the move is immediate.
            case "tele"      -> setze(id, n.ox + num(o, "x", 0), n.oy + num(o, "y", 0),
                                      n.oz + num(o, "z", 0),
                                      o.has("yaw") ? (float) num(o, "yaw", 0) : n.yawZiel, true);
            case "pose"      -> pose(n, o.get("pose").getAsString());
            // Renaming ends any running speech, so the new name shows at once and tick has nothing
            // left to restore.
            case "name"      -> { n.name = o.get("name").getAsString(); n.sprichBis = 0; setzeBeschriftung(n, n.name); }
            case "sprich"    -> { n.sprichText = o.get("text").getAsString();
                                  // Speech lasts "sek" seconds, 4 by default; e.g. 2.5 sets the
                                  // deadline to now plus 2.5e9 ns, after which tick shows the name
                                  // again.
                                  n.sprichBis = System.nanoTime() + (long) (num(o, "sek", 4) * 1e9);
                                  setzeBeschriftung(n, n.sprichText); }
        }
    }

    private static void pose(N n, String name) {
        // Pose names are matched case-insensitively against the Pose enum, e.g. "sleeping" becomes
        // SLEEPING; a name with no match leaves the pose as it is.
        try { n.e.setPose(Pose.valueOf(name.toUpperCase(Locale.ROOT))); }
        catch (IllegalArgumentException ignored) { /* Unbekannte Pose → ignorieren */ }
    }

    private static void setzeBeschriftung(N n, String text) {
        // A null or empty text hides the name tag instead of showing an empty one.
        boolean leer = text == null || text.isEmpty();
        n.e.setCustomName(leer ? null : Component.literal(text));   // leer → kein Schild
        n.e.setCustomNameVisible(!leer);
    }

    /** Setzt die Welt-Position der Figur. Mit sofort springt auch der Yaw,
     *  sonst wird er weich nachgezogen. */
    static void setze(String id, double x, double y, double z, float yaw, boolean sofort) {
        N n = NPCS.get(id);
        if (n == null || n.e == null) return;
        Mannequin m = n.e;
        m.setPos(x, y, z);
        // An immediate move also resets the previous position, so the renderer does not glide the
        // figure from its old spot.
        if (sofort) m.setOldPosAndRot();
        float cur = m.getYRot();
        // A gradual turn covers a quarter of the shortest angular difference per call, e.g.
        // current 170 and target -170 wrap to a difference of 20, giving 175, so the figure turns
        // through 180 instead of the long way round.
        float neu = sofort ? yaw : cur + Mth.wrapDegrees(yaw - cur) * 0.25F;
        m.setYRot(neu); m.setYHeadRot(neu); m.setYBodyRot(neu);
        if (sofort) { m.yRotO = neu; m.yHeadRotO = neu; m.yBodyRotO = neu; }
        // The target is stored even when only partly reached; a "tele" without yaw reuses it.
        n.yawZiel = yaw;
    }

    /** Welt-Position der Figur (oder null). */
    static double[] position(String id) {
        N n = NPCS.get(id);
        return (n == null || n.e == null) ? null
                : new double[] { n.e.getX(), n.e.getY(), n.e.getZ() };
    }

    /** Existiert diese NPC-ID hier. */
    static boolean gibt(String id) { return NPCS.containsKey(id); }

    private static void entfernen(String id) {
        // The entry is removed from the map even when no level exists to remove the entity from.
        N n = NPCS.remove(id);
        if (n == null || n.e == null) return;
        ClientLevel lv = Minecraft.getInstance().level;
        if (lv != null) lv.removeEntity(n.e.getId(), Entity.RemovalReason.DISCARDED);
    }

    // ---------- Tick: Sprechtext und Blicken ----------

    /** Nach Ablauf des Sprechtexts wieder den Namen zeigen; stehende Figuren blicken zum Spieler. */
    static void tick() {
        if (NPCS.isEmpty()) return;
        long jetzt = System.nanoTime();
        LocalPlayer me = Minecraft.getInstance().player;
        for (N n : NPCS.values()) {
            // Speech expiry is checked before the entity test, so the shown label switches back to
            // the name in the same tick the deadline passes.
            if (n.sprichBis != 0 && jetzt > n.sprichBis) {
                n.sprichBis = 0;
                setzeBeschriftung(n, n.name);
            }
            if (n.e == null) continue;
            double x = n.e.getX(), y = n.e.getY(), z = n.e.getZ();
            // Standing means the figure moved less than 1e-4 in summed axis distance since the
            // last tick; a figure moved by setze every tick counts as walking and keeps its path
            // heading.
            boolean steht = !Double.isNaN(n.lx)
                    && Math.abs(x - n.lx) + Math.abs(y - n.ly) + Math.abs(z - n.lz) < 1e-4;
            n.lx = x; n.ly = y; n.lz = z;
            // Blicken: stehende, nahe Figuren folgen dem Spieler (weich, nur Yaw);
            // laufende bleiben beim Weg.
            if (n.blickt && steht && me != null) {
                double dx = me.getX() - x, dz = me.getZ() - z;
                // Turns only toward a player within a horizontal distance of 0.5 to 6 blocks (0.25
                // and 36 squared); closer than that the angle would be unstable.
                if (dx * dx + dz * dz < 36 && dx * dx + dz * dz > 0.25) {
                    // Converts the offset to a yaw in degrees, e.g. a player straight along +Z (dx
                    // 0, dz 1) gives 0, and one along -X gives 90.
                    float ziel = (float) Math.toDegrees(Math.atan2(-dx, dz));
                    float cur = n.e.getYRot();
                    // Closes 12 percent of the remaining angle each tick, so the turn eases out
                    // instead of snapping.
                    float neu = cur + Mth.wrapDegrees(ziel - cur) * 0.12F;
                    n.e.setYRot(neu); n.e.setYHeadRot(neu); n.e.setYBodyRot(neu);
                }
            }
        }
    }

    // ---------- Klick (Strahl gegen die Figuren) ----------

    /**
     * Blockt der Welt-Raytrace naeher, geht der Klick an die Welt (kein NPC).
     * @return true = ein NPC wurde getroffen + signalisiert
     */
    static boolean klick(boolean benutzen) {
        // Returns false without a player or level and while a screen is open, so the click stays
        // with the normal handling.
        if (NPCS.isEmpty()) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.screen() != null || mc.level == null) return false;
        Vec3 o = mc.player.getEyePosition();
        Vec3 d = mc.player.getLookAngle();
        // Both the block raycast and the figure tests reach 5 blocks from the eyes.
        Vec3 end = o.add(d.scale(5.0));
        double blockDist = 5.0;
        HitResult h = mc.level.clip(new ClipContext(o, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        // A block hit shortens the allowed distance, so a figure counts only if it is strictly
        // nearer than the first solid block.
        if (h.getType() != HitResult.Type.MISS) blockDist = h.getLocation().distanceTo(o);
        N best = null;
        double bd = blockDist;
        for (N n : NPCS.values()) {
            if (n.e == null) continue;
            // Boxes are widened by 0.15 on each side to make figures easier to hit; the entry
            // point on the box gives the distance.
            Optional<Vec3> t = n.e.getBoundingBox().inflate(0.15).clip(o, end);
            if (t.isPresent()) {
                double dist = t.get().distanceTo(o);
                // Among all hits the nearest figure wins.
                if (dist < bd) { bd = dist; best = n; }
            }
        }
        if (best == null) return false;
        JsonObject j = new JsonObject();
        j.addProperty("id", best.id);
        j.addProperty("g", best.gruppe == null ? "" : best.gruppe);
        j.addProperty("a", benutzen ? "use" : "attack");
        // Coordinates are rounded to two decimals, e.g. 12.3456 becomes 12.35.
        j.addProperty("x", Math.round(best.e.getX() * 100.0) / 100.0);
        j.addProperty("y", Math.round(best.e.getY() * 100.0) / 100.0);
        j.addProperty("z", Math.round(best.e.getZ() * 100.0) / 100.0);
        Overlay.signal("npc:klick", j.toString());
        return true;
    }

    /** Alle NPCs dieser Gruppe despawnen. */
    static void vergiss(String gruppe) {
        // Iterates over a copy of the keys because entfernen removes entries from the map during
        // the loop.
        for (String id : new ArrayList<>(NPCS.keySet())) {
            // Figures spawned without a group never match.
            if (gruppe.equals(NPCS.get(id).gruppe)) entfernen(id);
        }
    }

    /** Alle despawnen + vergessen. */
    static void reset() {
        ClientLevel lv = Minecraft.getInstance().level;
        // Entities are removed only when a level exists, but the map is cleared in every case.
        if (lv != null) for (N n : NPCS.values()) {
            if (n.e != null) lv.removeEntity(n.e.getId(), Entity.RemovalReason.DISCARDED);
        }
        NPCS.clear();
    }
}
