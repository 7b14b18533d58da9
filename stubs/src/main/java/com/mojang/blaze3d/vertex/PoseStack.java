// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

/** A real matrix stack: each entry holds a pose matrix and its normal matrix. */
public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.add(new Pose(new Matrix4f(), new Matrix3f())); }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;
        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }
        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
        Pose copy() { return new Pose(new Matrix4f(pose), new Matrix3f(normal)); }
    }

    public Pose last() { return stack.getLast(); }
    public void pushPose() { stack.addLast(last().copy()); }
    public void popPose() { stack.removeLast(); }
    public boolean isEmpty() { return stack.size() == 1; }
    public void setIdentity() { last().pose.identity(); last().normal.identity(); }

    public void translate(double x, double y, double z) { last().pose.translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }

    public void scale(float x, float y, float z) {
        Pose p = last();
        p.pose.scale(x, y, z);
        // Unlike the game, uniform scales also rescale the normal, and a zero factor skips it.
        if (x != 0 && y != 0 && z != 0) p.normal.scale(1 / x, 1 / y, 1 / z);
    }

    public void mulPose(Quaternionfc q) { Pose p = last(); p.pose.rotate(q); p.normal.rotate(q); }
}
