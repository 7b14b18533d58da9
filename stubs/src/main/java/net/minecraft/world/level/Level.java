// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/** A world: block states in a map over a terrain function (e.g. a flat world), entities in a list. */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    /** The block at a position nobody has set; air everywhere unless the host gives terrain. */
    public Function<BlockPos, BlockState> terrain = p -> Blocks.AIR.defaultBlockState();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    /**
     * The height range is the same for every dimension here, unlike Minecraft, where the dimension
     * type sets it.
     */
    public int getMinY() { return -64; }
    public int getMaxY() { return 320; }
    /**
     * Every position counts as loaded here, unlike Minecraft, which checks for a loaded chunk.
     */
    public boolean hasChunkAt(BlockPos pos) { return true; }

    public <T> Registry<T> holderLookup(ResourceKey<? extends Registry<T>> registry) { return Registry.byKey(registry); }

    public BlockState getBlockState(BlockPos pos) {
        BlockState st = blocks.get(pos);
        return st != null ? st : terrain.apply(pos);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored here: no neighbour updates or client packets follow, unlike
        // Minecraft.
        if (pos.getY() < getMinY() || pos.getY() >= getMaxY() || getBlockState(pos) == state) return false;
        blocks.put(pos.immutable(), state);
        return true;
    }

    /**
     * Only block shapes are checked here; Minecraft also counts entities with collision boxes and
     * the world border.
     */
    public boolean noCollision(AABB box) {
        for (int x = (int) Math.floor(box.minX); x < box.maxX; x++)
            for (int y = (int) Math.floor(box.minY); y < box.maxY; y++)
                for (int z = (int) Math.floor(box.minZ); z < box.maxZ; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    VoxelShape s = getBlockState(p).getCollisionShape(this, p);
                    if (!s.isEmpty() && box.intersects(new AABB(s.min(Direction.Axis.X), s.min(Direction.Axis.Y), s.min(Direction.Axis.Z),
                            s.max(Direction.Axis.X), s.max(Direction.Axis.Y), s.max(Direction.Axis.Z)).move(x, y, z))) return false;
                }
        return true;
    }

    /** Walks the segment in 1/16 block steps and stops at the first collision shape. */
    public BlockHitResult clip(ClipContext c) {
        Vec3 a = c.getFrom(), b = c.getTo();
        int n = (int) Math.ceil(a.distanceTo(b) * 16) + 1;
        BlockPos prev = BlockPos.containing(a.x, a.y, a.z);
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            Vec3 p = new Vec3(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
            BlockPos bp = BlockPos.containing(p.x, p.y, p.z);
            // The block and fluid modes of the context are ignored here, unlike Minecraft; a shape
            // thinner than a 1/16 step can be passed over.
            if (getBlockState(bp).getCollisionShape(this, bp).contains(p.x - bp.getX(), p.y - bp.getY(), p.z - bp.getZ())) {
                // The face comes from the axis on which the block changed, X before Z before Y;
                // Minecraft computes the exact face hit.
                Direction d = prev.getX() != bp.getX() ? (prev.getX() < bp.getX() ? Direction.WEST : Direction.EAST)
                        : prev.getZ() != bp.getZ() ? (prev.getZ() < bp.getZ() ? Direction.NORTH : Direction.SOUTH)
                        : prev.getY() > bp.getY() ? Direction.UP : Direction.DOWN;
                return new BlockHitResult(p, d, bp, false);
            }
            prev = bp;
        }
        return new BlockHitResult(b, Direction.UP, BlockPos.containing(b.x, b.y, b.z), true);
    }

    /** Adds the entity unless it is already here or a join handler cancels it. */
    public boolean addFreshEntity(Entity e) {
        if (entities.contains(e) || e.isRemoved()) return false;
        e.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, this, false)).isCanceled()) return false;
        entities.add(e);
        return true;
    }

    /** Called by Entity.remove: drops the entity and tells the leave handlers. */
    public void removeEntity(Entity e) {
        if (entities.remove(e)) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
    }

    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entities); }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    public net.minecraft.core.RegistryAccess registryAccess() { return REGISTRIES; }
    private static final net.minecraft.core.RegistryAccess REGISTRIES = new net.minecraft.core.RegistryAccess();

    public net.minecraft.world.level.material.FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** No light engine: full sky light, no block light. */
    public int getBrightness(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY ? 15 : 0; }

    /**
     * Plays nothing here, unlike Minecraft, which sends the sound to nearby players.
     */
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }
}
