// Stand-in for the host (NeoForge): not the real class; only what CryoCore calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

public abstract class ViewportEvent extends Event {
    private final Camera camera;
    private final double partialTick;
    /**
     * The stub keeps no game renderer, while NeoForge's ViewportEvent also gives one through
     * getRenderer.
     */
    protected ViewportEvent(Camera camera, double partialTick) { this.camera = camera; this.partialTick = partialTick; }
    public Camera getCamera() { return camera; }
    public double getPartialTick() { return partialTick; }

    public static class ComputeCameraAngles extends ViewportEvent {
        private float yaw, pitch, roll;
        public ComputeCameraAngles(Camera c, double pt, float yaw, float pitch, float roll) { super(c, pt); this.yaw = yaw; this.pitch = pitch; this.roll = roll; }
        public float getYaw() { return yaw; }
        public float getPitch() { return pitch; }
        public float getRoll() { return roll; }
        public void setYaw(float v) { yaw = v; }
        public void setPitch(float v) { pitch = v; }
        public void setRoll(float v) { roll = v; }
    }

    public static class ComputeFov extends ViewportEvent {
        private final boolean usedConfiguredFov;
        private float fov;
        public ComputeFov(Camera c, double pt, float fov, boolean usedConfiguredFov) { super(c, pt); this.fov = fov; this.usedConfiguredFov = usedConfiguredFov; }
        public float getFOV() { return fov; }
        public void setFOV(float v) { fov = v; }
        public boolean usedConfiguredFov() { return usedConfiguredFov; }
    }
}
