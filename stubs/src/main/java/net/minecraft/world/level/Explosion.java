// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.level;

/** An explosion in a level; scripts receive it as is. */
public class Explosion {
}
