// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The view: position and rotation (yaw, pitch, roll in degrees), following an entity each frame. */
public class Camera {
    private Level level;
    private Entity entity;
    private boolean detached;
    private float xRot, yRot, roll;
    private Vec3 position = Vec3.ZERO;
    private final Vector3f forwards = new Vector3f(0, 0, 1), left = new Vector3f(1, 0, 0), up = new Vector3f(0, 1, 0);

    /** Called once per frame by the client. */
    public void setup(Level level, Entity entity, boolean detached, float partialTicks) {
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        alignWithEntity(partialTicks);
    }

    /**
     * Yaw, pitch and eye position are read without smoothing, and detached is only stored;
     * Minecraft interpolates rotation by partialTicks and, when detached, pulls the camera back
     * from the eyes.
     */
    protected void alignWithEntity(float partialTicks) {
        if (entity == null) return;
        setRotation(entity.getYRot(), entity.getXRot(), 0f);
        setPosition(entity.getEyePosition(partialTicks));
    }

    protected void setPosition(Vec3 p) { position = p; }
    protected void setPosition(double x, double y, double z) { position = new Vec3(x, y, z); }

    protected void setRotation(float yaw, float pitch, float roll) {
        this.yRot = yaw;
        this.xRot = pitch;
        this.roll = roll;
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        forwards.set((float) (-Math.sin(y) * Math.cos(p)), (float) -Math.sin(p), (float) (Math.cos(y) * Math.cos(p)));
        left.set((float) Math.cos(y), 0f, (float) Math.sin(y));
        forwards.cross(left, up).normalize();
        if (roll != 0f) {
            Quaternionf r = new Quaternionf().rotateAxis((float) Math.toRadians(roll), forwards);
            r.transform(left);
            r.transform(up);
        }
    }

    public Vec3 position() { return position; }
    public boolean isDetached() { return detached; }
    public float xRot() { return xRot; }
    public float yRot() { return yRot; }
    public float roll() { return roll; }
    public Vector3f forwardVector() { return forwards; }
    public Vector3f leftVector() { return left; }
    public Vector3f upVector() { return up; }
}
