// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/** JSON text components: a string, an array (joined) or an object with text/translate, color, bold and extra. */
public final class ComponentSerialization {
    private ComponentSerialization() {}

    public static final Codec<Component> CODEC = in -> {
        try { return DataResult.success(read((JsonElement) in)); }
        catch (RuntimeException e) { return DataResult.error("Not a text component: " + e.getMessage()); }
    };

    private static Component read(JsonElement j) {
        if (j.isJsonPrimitive()) return Component.literal(j.getAsString());
        if (j.isJsonArray()) {
            Component c = Component.literal("");
            for (JsonElement e : j.getAsJsonArray()) c.append(read(e));
            return c;
        }
        JsonObject o = j.getAsJsonObject();
        // Only text, translate, color, bold and extra are read here, and a translate key becomes
        // literal text; the game builds a translatable component and reads the other style fields
        // too.
        String text = o.has("text") ? o.get("text").getAsString() : o.has("translate") ? o.get("translate").getAsString() : null;
        if (text == null && !o.has("extra")) throw new IllegalArgumentException("no text: " + o);
        Component c = Component.literal(text == null ? "" : text);
        Style st = Style.EMPTY;
        if (o.has("color")) st = st.withColor(TextColor.parseColor(o.get("color").getAsString()).getOrThrow());
        if (o.has("bold")) st = st.withBold(o.get("bold").getAsBoolean());
        c.withStyle(st);
        if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) c.append(read(e));
        return c;
    }
}
