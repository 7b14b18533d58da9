// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.network.chat;

import com.mojang.serialization.DataResult;

import java.util.List;

/** An RGB text color; parsed from "#RRGGBB" or one of the 16 named chat colors. */
public record TextColor(int value) {
    private static final List<String> NAMES = List.of("black", "dark_blue", "dark_green", "dark_aqua", "dark_red",
            "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white");
    private static final int[] RGB = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    public static DataResult<TextColor> parseColor(String s) {
        if (s.startsWith("#")) {
            // Values beyond 0xFFFFFF are masked in this stub, where Minecraft rejects them as out
            // of range.
            try { return DataResult.success(new TextColor(Integer.parseInt(s.substring(1), 16) & 0xFFFFFF)); }
            catch (NumberFormatException e) { return DataResult.error("Invalid color: " + s); }
        }
        int i = NAMES.indexOf(s);
        return i < 0 ? DataResult.error("Invalid color name: " + s) : DataResult.success(new TextColor(RGB[i]));
    }
}
