// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
