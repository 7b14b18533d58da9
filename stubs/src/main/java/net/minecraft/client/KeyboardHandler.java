// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Keyboard input: held keys, key mappings, the open screen, then InputEvent.Key; plus a clipboard. */
public class KeyboardHandler {
    private final Minecraft mc;
    private String clipboard = "";

    public KeyboardHandler(Minecraft mc) { this.mc = mc; }

    /** action: 0 release, 1 press, 2 repeat. */
    public void keyPress(long window, int action, KeyEvent e) {
        boolean down = action != InputConstants.RELEASE;
        InputConstants.setKeyDown(e.key(), down);
        Screen s = mc.gui.screen();
        if (s != null) {
            if (down) {
                boolean used = s.keyPressed(e);
                // Typed characters come from key codes here; Minecraft gets them from a separate
                // GLFW character callback.
                if (!used && e.keycode() >= 32 && e.keycode() < 127) { // printable GLFW keys; letters come upper case
                    int cp = e.hasShiftDown() ? e.keycode() : Character.toLowerCase(e.keycode());
                    s.charTyped(new CharacterEvent(cp, e.modifiers()));
                }
            } else {
                s.keyReleased(e);
            }
        }
        // presses reach the key mappings only in game; releases always do, so no key sticks
        if (action == InputConstants.RELEASE || (action == InputConstants.PRESS && s == null))
            KeyMapping.set(InputConstants.key(e.key(), ""), down);
        NeoForge.EVENT_BUS.post(new InputEvent.Key(e.key(), e.keycode(), action, e.modifiers()));
    }

    public void setClipboard(String s) { clipboard = s == null ? "" : s; }
    public String getClipboard() { return clipboard; }
}
