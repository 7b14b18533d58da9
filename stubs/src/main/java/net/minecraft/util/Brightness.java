// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.util;

public record Brightness(int block, int sky) {
}
