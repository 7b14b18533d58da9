// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {
}
