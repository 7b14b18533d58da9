// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.item;

public class Item {
    @Override public String toString() {
        return "Item{" + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this) + "}";
    }
}
