// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    @Override public ListTag copy() {
        ListTag c = new ListTag();
        for (Tag t : this) c.add(t.copy());
        return c;
    }
}
