// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {}
