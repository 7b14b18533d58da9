// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.level.material;

public class Fluid {
    public static final Fluid EMPTY = new Fluid(), WATER = new Fluid(), LAVA = new Fluid();
}
