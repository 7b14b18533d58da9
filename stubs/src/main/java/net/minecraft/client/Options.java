// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** Key mappings (HID scancodes) and option values. */
public class Options {
    /**
     * These are HID usage codes (W 26, space 44), which KeyboardHandler matches against
     * KeyEvent.key; Minecraft's default bindings use GLFW key codes (W 87, space 32).
     */
    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.key(26, "key.keyboard.w"));
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.key(4, "key.keyboard.a"));
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.key(22, "key.keyboard.s"));
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.key(7, "key.keyboard.d"));
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.key(44, "key.keyboard.space"));
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.key(225, "key.keyboard.left.shift"));
    public final KeyMapping keySprint = new KeyMapping("key.sprint", InputConstants.key(224, "key.keyboard.left.control"));
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.mouse(0));
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.mouse(1));
    public final KeyMapping[] keyMappings = { keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift,
            keySprint };

    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> fov() { return fov; }
    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType t) { cameraType = t; }
}
