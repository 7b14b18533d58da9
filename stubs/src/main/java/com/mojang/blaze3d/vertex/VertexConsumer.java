// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3x2fc;
import org.joml.Vector3f;

/** Receives vertices; the stand-in draws nothing, so implementations only count or ignore them. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer setColor(int argb);
    VertexConsumer setUv(float u, float v);
    VertexConsumer setOverlay(int overlay);
    VertexConsumer setLight(int light);
    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f v = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x, v.y, v.z);
    }

    default VertexConsumer addVertexWith2DPose(Matrix3x2fc pose, float x, float y) {
        org.joml.Vector2f v = pose.transformPosition(x, y, new org.joml.Vector2f());
        return addVertex(v.x, v.y, 0f);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        // Unlike the game, the transformed normal is never renormalized here.
        Vector3f n = pose.normal().transform(x, y, z, new Vector3f());
        return setNormal(n.x, n.y, n.z);
    }

    /** Counts vertices and drops them. */
    final class Counter implements VertexConsumer {
        public int vertices;
        public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
        public VertexConsumer setColor(int argb) { return this; }
        public VertexConsumer setUv(float u, float v) { return this; }
        public VertexConsumer setOverlay(int overlay) { return this; }
        public VertexConsumer setLight(int light) { return this; }
        public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }
}
