// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

/** Key constants; scancodes are USB HID usage codes, keys held down are tracked for isKeyDown. */
public final class InputConstants {
    public static final int RELEASE = 0, PRESS = 1, REPEAT = 2;
    private static final Set<Integer> HELD = new HashSet<>();

    private InputConstants() {}

    /**
     * Unlike the game, which asks GLFW, this only knows keys passed to setKeyDown.
     */
    public static boolean isKeyDown(int scancode) { synchronized (HELD) { return HELD.contains(scancode); } }

    /** Called by the keyboard handler on press/release. */
    public static void setKeyDown(int scancode, boolean down) {
        synchronized (HELD) { if (down) HELD.add(scancode); else HELD.remove(scancode); }
    }

    public enum Type { KEYBOARD, MOUSE }

    public record Key(Type type, int value, String name) {
        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return name; }
    }

    /** Keyboard key by HID scancode and name ("key.keyboard.w"). */
    public static Key key(int scancode, String name) { return new Key(Type.KEYBOARD, scancode, name); }

    /** Mouse button 0 left, 1 right, 2 middle (GLFW). */
    public static Key mouse(int button) { return new Key(Type.MOUSE, button, "key.mouse." + button); }
}
