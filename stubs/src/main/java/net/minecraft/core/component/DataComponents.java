// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("custom_data");
    public static final DataComponentType<Identifier> ITEM_MODEL = new DataComponentType<>("item_model");
}
