// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private final BiFunction<EntityType<T>, Level, T> factory;

    public EntityType(BiFunction<EntityType<T>, Level, T> factory) { this.factory = factory; }

    /** A new entity of this type, or null for types that cannot be made from data (players). */
    public T create(Level level) { return factory.apply(this, level); }

    public String toShortString() { return BuiltInRegistries.ENTITY_TYPE.getKey(this).getPath(); }

    /** Builds the entity named by "id" with its "Passengers"; null when the id is unknown. */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, EntitySpawnRequest request, Function<Entity, Entity> after) {
        if (!(tag.get("id") instanceof StringTag id)) return null;
        EntityType<?> type;
        try { type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(id.value())); }
        catch (IllegalArgumentException e) { return null; }
        Entity e = type == null ? null : type.create(level);
        if (e == null) return null;
        e.load(tag);
        e = after.apply(e);
        if (e != null && tag.get("Passengers") instanceof ListTag ps)
            for (Tag p : ps)
                if (p instanceof CompoundTag pt) {
                    Entity pe = loadEntityRecursive(pt, level, request, after);
                    if (pe != null) pe.startRiding(e, true, false);
                }
        return e;
    }
}
