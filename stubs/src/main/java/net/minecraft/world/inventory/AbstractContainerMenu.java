// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.inventory;

/** An open container screen on the server side. */
public class AbstractContainerMenu {
}
