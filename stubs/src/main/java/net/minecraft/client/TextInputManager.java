// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client;

/** Which screen currently takes text input (IME); only the owner is tracked. */
public class TextInputManager {
    private Object owner;
    public void startTextInput(Object owner) { this.owner = owner; }
    public void stopTextInput(Object owner) { if (this.owner == owner) this.owner = null; }
    public boolean isActive() { return owner != null; }
}
