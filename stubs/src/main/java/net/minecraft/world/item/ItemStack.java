// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this.item = item; this.count = count; }

    public Item getItem() { return item; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public boolean isEmpty() {
        return item == null || count <= 0 || BuiltInRegistries.ITEM.getKey(item).getPath().equals("air");
    }
    public boolean is(TagKey<Item> tag) { return tag.contains(item); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) { return (T) components.put(type, value); }

    /**
     * Unlike Minecraft, which returns EMPTY for an empty stack, this copies an empty stack too.
     */
    public ItemStack copy() {
        ItemStack c = new ItemStack(item, count);
        c.components.putAll(components);
        return c;
    }

    @Override public String toString() { return count + " " + (item == null ? "air" : BuiltInRegistries.ITEM.getKey(item)); }
}
