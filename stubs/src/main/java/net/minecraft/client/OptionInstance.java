// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client;

/** One option value. */
public class OptionInstance<T> {
    private T value;
    public OptionInstance(T value) { this.value = value; }
    public T get() { return value; }
    public void set(T value) { this.value = value; }
}
