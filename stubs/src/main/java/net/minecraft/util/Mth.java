// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static double lerp(double t, double a, double b) { return a + t * (b - a); }

    /** Interpolates angles the short way round. */
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }

    /** The angle in -180..180. */
    public static float wrapDegrees(float deg) {
        float f = deg % 360f;
        if (f >= 180f) f -= 360f;
        if (f < -180f) f += 360f;
        return f;
    }

    public static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
}
