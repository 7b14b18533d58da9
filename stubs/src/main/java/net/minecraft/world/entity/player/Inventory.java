// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** 36 slots; add takes a whole stack into a free slot (the given stack is emptied). */
public class Inventory {
    private final List<ItemStack> items = new ArrayList<>();

    public boolean add(ItemStack stack) {
        // Minecraft also merges into matching stacks.
        if (stack.isEmpty() || items.size() >= 36) return false;
        items.add(stack.copy());
        stack.setCount(0);
        return true;
    }
}
