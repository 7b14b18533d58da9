// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

/** Anything in a level: id, uuid, position, rotation, tags, riding, removal, attachments. */
public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = IDS.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private final Set<String> tags = new LinkedHashSet<>();
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private RemovalReason removalReason;
    private Component customName;
    private boolean shiftKeyDown;
    private final SynchedEntityData entityData = new SynchedEntityData();
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    /** Position and rotation at the last tick (xo...) and before the last move (xOld...), for interpolation. */
    public double xo, yo, zo, xOld, yOld, zOld;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround, noGravity, customNameVisible;
    private float fallDistance;
    private Pose pose = Pose.STANDING;
    private byte sharedFlags;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public SynchedEntityData getEntityData() { return entityData; }
    public boolean is(TagKey<EntityType<?>> tag) { return tag.contains(type); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); setOldPosAndRot(); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
        setOldPosAndRot();
    }

    /** Remembers the current position and rotation as the previous ones (no interpolation across a jump). */
    public void setOldPosAndRot() {
        xo = xOld = x; yo = yOld = y; zo = zOld = z;
        yRotO = yRot; xRotO = xRot;
    }

    /**
     * Every entity is 0.6 by 1.8 blocks in this stub; Minecraft takes the size from the entity
     * type's dimensions.
     */
    public float getBbWidth() { return 0.6f; }
    public float getBbHeight() { return 1.8f; }
    public float getEyeHeight() { return getBbHeight() * 0.85f; }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }

    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick + getEyeHeight(), zo + (z - zo) * partialTick);
    }

    /** Unit vector of the view direction (yaw 0 looks to +z). */
    public Vec3 getLookAngle() {
        double yr = Math.toRadians(yRot), xr = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yr) * Math.cos(xr), -Math.sin(xr), Math.cos(yr) * Math.cos(xr));
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void resetFallDistance() { fallDistance = 0; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public boolean isSpectator() { return false; }
    public boolean isAlive() { return !isRemoved(); }

    /** Flag bits (6 = glowing outline). */
    private void setSharedFlag(int flag, boolean on) { sharedFlags = (byte) (on ? sharedFlags | 1 << flag : sharedFlags & ~(1 << flag)); }
    /**
     * Nothing in this stub sets flag 6, so this stays false; Minecraft reports glowing from the
     * entity's glowing tag.
     */
    public boolean isCurrentlyGlowing() { return (sharedFlags & 1 << 6) != 0; }

    public double distanceToSqr(double px, double py, double pz) { return position().distanceToSqr(px, py, pz); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }

    public Set<String> entityTags() { return Collections.unmodifiableSet(tags); }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    /** Ticks lived; the host calls tick() once per server tick unless the tick event is cancelled. */
    public int tickCount;
    /**
     * Here tick only counts; Minecraft's entity tick also runs the base tick with fire, portals
     * and fluid checks.
     */
    public void tick() { tickCount++; }

    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    /**
     * Without a custom name this gives the registry path as literal text; Minecraft gives the
     * type's translatable description.
     */
    public Component getName() { return customName != null ? customName : Component.literal(type.toShortString()); }

    // --- riding

    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public List<Entity> getPassengers() { return Collections.unmodifiableList(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }

    /** Mounts the vehicle (leaving any earlier one) unless a mount handler cancels. */
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        // force and sendEvent are ignored: the mount event is always posted and no canRide or
        // canAddPassenger checks run, whereas Minecraft applies them unless forced.
        if (vehicle == this || vehicle == this.vehicle || vehicle.getRootVehicle() == this) return false;
        if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, true)).isCanceled()) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle == null || NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, false)).isCanceled()) return;
        vehicle.passengers.remove(this);
        vehicle = null;
    }

    public void ejectPassengers() {
        for (Entity p : new ArrayList<>(passengers)) p.stopRiding();
    }

    // --- removal

    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }

    /** Marks the entity removed, unlinks its riding and takes it out of its level. */
    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        ejectPassengers();
        stopRiding();
        if (level != null) level.removeEntity(this);
    }

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) { this.destroy = destroy; }

        public boolean shouldDestroy() { return destroy; }
    }

    /** Drops a stack as an item entity at this position. */
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity it = new ItemEntity(EntityTypes.ITEM, level);
        it.setItem(stack.copy());
        // No pickup delay is set, whereas Minecraft gives items dropped this way its default
        // pickup delay.
        it.setPos(x, y, z);
        return level.addFreshEntity(it) ? it : null;
    }

    // --- data attachments

    public boolean hasData(Supplier<? extends AttachmentType<?>> type) { return attachments.containsKey(type.get()); }

    @SuppressWarnings("unchecked")
    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return (T) attachments.computeIfAbsent(type.get(), t -> type.get().createDefault());
    }

    @SuppressWarnings("unchecked")
    public <T> T setData(Supplier<AttachmentType<T>> type, T data) { return (T) attachments.put(type.get(), data); }

    // --- saving and loading

    public void saveWithoutId(ValueOutput output) {
        // Saves less than Minecraft, which also writes motion, fall distance, fire and air, and
        // stores UUID as an int array rather than a string.
        ListTag pos = new ListTag();
        for (double d : new double[]{x, y, z}) pos.add(new NumericTag(d));
        output.store("Pos", pos);
        ListTag rot = new ListTag();
        rot.add(new NumericTag(yRot));
        rot.add(new NumericTag(xRot));
        output.store("Rotation", rot);
        output.putString("UUID", uuid.toString());
        ListTag t = new ListTag();
        for (String s : tags) t.add(new StringTag(s));
        if (!t.isEmpty()) output.store("Tags", t);
        if (customName != null) output.putString("CustomName", customName.getString());
    }

    public void load(ValueInput input) { load(input.tag()); }

    /** Reads what a spawn SNBT may carry: Pos, Rotation, Tags and CustomName. */
    public void load(CompoundTag tag) {
        // UUID is not read back, so a loaded entity keeps its fresh random one; Minecraft restores
        // a saved UUID.
        if (tag.get("Pos") instanceof ListTag p && p.size() == 3)
            setPos(num(p.get(0)), num(p.get(1)), num(p.get(2)));
        if (tag.get("Rotation") instanceof ListTag r && r.size() == 2) { yRot = (float) num(r.get(0)); xRot = (float) num(r.get(1)); }
        if (tag.get("Tags") instanceof ListTag l) for (Tag t : l) if (t instanceof StringTag s) addTag(s.value());
        if (tag.get("CustomName") instanceof StringTag n) customName = Component.literal(n.value());
    }

    private static double num(Tag t) { return t instanceof NumericTag n ? n.value().doubleValue() : 0; }

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
