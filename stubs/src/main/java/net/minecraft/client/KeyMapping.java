// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;

/** A bound key: held state and queued clicks. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Key key) {
        this.name = name;
        this.key = key;
        synchronized (ALL) { ALL.add(this); }
    }

    public String getName() { return name; }
    public InputConstants.Key getKey() { return key; }
    public boolean isDown() { return down; }
    public void setDown(boolean down) { this.down = down; }
    public void click() { clickCount++; }

    /** Takes one queued click; false when none is left. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Press/release of a physical key: sets every mapping bound to it and queues a click on press. */
    public static void set(InputConstants.Key key, boolean down) {
        synchronized (ALL) {
            for (KeyMapping m : ALL) {
                if (m.key.getType() == key.getType() && m.key.getValue() == key.getValue()) {
                    m.setDown(down);
                    // Queues the click here; Minecraft does this in a separate static click call.
                    if (down) m.click();
                }
            }
        }
    }
}
