// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** The stand-in's entity types; most mobs are plain living entities. */
public final class EntityTypes {
    private EntityTypes() {}

    /**
     * Arrows, snowballs, markers and interactions here are plain Projectile or Entity objects,
     * unlike Minecraft, where each has its own class.
     */
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = reg("block_display", Display.BlockDisplay::new);
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = reg("item_display", Display.ItemDisplay::new);
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = reg("text_display", Display.TextDisplay::new);
    public static final EntityType<ItemEntity> ITEM = reg("item", ItemEntity::new);
    public static final EntityType<ServerPlayer> PLAYER = reg("player", (t, l) -> null);
    public static final EntityType<net.minecraft.world.entity.decoration.Mannequin> MANNEQUIN = reg("mannequin", net.minecraft.world.entity.decoration.Mannequin::new);
    public static final EntityType<Entity> MARKER = reg("marker", Entity::new);
    public static final EntityType<Entity> INTERACTION = reg("interaction", Entity::new);
    public static final EntityType<Projectile> ARROW = reg("arrow", Projectile::new);
    public static final EntityType<Projectile> SNOWBALL = reg("snowball", Projectile::new);

    static {
        // Each of these mobs is a plain LivingEntity here, unlike Minecraft, where every mob has
        // its own class.
        for (String n : "armor_stand pig cow sheep chicken horse wolf cat villager zombie skeleton creeper spider".split(" "))
            reg(n, LivingEntity::new);
    }

    /** Called by BuiltInRegistries so that the types exist before the first lookup. */
    public static void bootstrap() {}

    private static <T extends Entity> EntityType<T> reg(String name, BiFunction<EntityType<T>, Level, T> factory) {
        return BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(name), new EntityType<>(factory));
    }
}
