// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.network.syncher;

/** Whether an entity's synced values changed since they were last sent. */
public class SynchedEntityData {
    private boolean dirty;

    public boolean isDirty() { return dirty; }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
}
