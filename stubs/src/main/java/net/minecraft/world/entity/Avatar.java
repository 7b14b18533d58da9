// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A human-shaped living entity: players and mannequins. */
public abstract class Avatar extends LivingEntity {
    protected Avatar(EntityType<?> type, Level level) { super(type, level); }

    /**
     * Ignores pose, unlike Minecraft.
     */
    @Override public float getEyeHeight() { return 1.62f; }
}
