// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The stand-in's game content: the blocks in Blocks (each with its item), a few more items, entity types, particles. */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, "air");
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, "air");
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE, null);
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(Registries.SOUND_EVENT, null);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>(Registries.PARTICLE_TYPE, null);

    static {
        Blocks.bootstrap();
        EntityTypes.bootstrap();
        net.minecraft.sounds.SoundEvents.bootstrap();
        net.minecraft.core.particles.ParticleTypes.bootstrap();
        // Only the item and particle names listed in these two loops are registered, and each
        // particle here is a SimpleParticleType; the game's registries hold every vanilla item and
        // particle type.
        for (String n : ("paper stick diamond emerald iron_ingot gold_ingot apple bread carrot bone string feather "
                + "stone_sword iron_sword diamond_sword bow arrow compass clock map book writable_book").split(" "))
            ITEM.register(Identifier.withDefaultNamespace(n), new Item());
        for (String n : ("flame heart smoke large_smoke cloud crit enchanted_hit end_rod happy_villager angry_villager "
                + "note portal explosion firework bubble enchant soul_fire_flame witch poof totem_of_undying "
                + "electric_spark falling_water").split(" "))
            PARTICLE_TYPE.register(Identifier.withDefaultNamespace(n), new SimpleParticleType());
    }
}
