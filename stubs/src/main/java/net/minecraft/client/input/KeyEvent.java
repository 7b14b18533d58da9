// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.input;

/** key = HID scancode, keycode = GLFW key code (letters 65-90 as GLFW.GLFW_KEY_A..Z, digits 48-57), modifiers as GLFW bits. */
public record KeyEvent(int key, int keycode, int modifiers) {
    public boolean hasShiftDown() { return (modifiers & 1) != 0; }
    public boolean hasControlDown() { return (modifiers & 2) != 0; }
    public boolean hasAltDown() { return (modifiers & 4) != 0; }
    public boolean isEscape() { return key == 41; }
}
