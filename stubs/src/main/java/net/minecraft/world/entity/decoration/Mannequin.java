// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A player-shaped figure that is not a player. */
public class Mannequin extends Avatar {
    public Mannequin(EntityType<?> type, Level level) { super(type, level); }

    public static Mannequin create(EntityType<Mannequin> type, Level level) { return type.create(level); }
}
