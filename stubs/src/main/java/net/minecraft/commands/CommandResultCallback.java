// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.commands;

@FunctionalInterface
public interface CommandResultCallback {
    CommandResultCallback EMPTY = (success, result) -> {};

    void onResult(boolean success, int result);
}
