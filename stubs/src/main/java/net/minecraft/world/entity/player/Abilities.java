// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
}
