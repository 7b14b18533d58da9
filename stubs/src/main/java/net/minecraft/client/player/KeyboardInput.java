// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.player;

import net.minecraft.client.Options;

/** Input read from the movement key mappings each tick. */
public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) { this.options = options; }

    @Override
    public void tick() {
        forwardImpulse = (options.keyUp.isDown() ? 1 : 0) - (options.keyDown.isDown() ? 1 : 0);
        leftImpulse = (options.keyLeft.isDown() ? 1 : 0) - (options.keyRight.isDown() ? 1 : 0);
        jumping = options.keyJump.isDown();
        shiftKeyDown = options.keyShift.isDown();
        sprinting = options.keySprint.isDown();
    }
}
