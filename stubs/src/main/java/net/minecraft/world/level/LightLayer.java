// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
