/*
 * Runs at the end of alignWithEntity and writes new values into the camera's shadowed rotation,
 * position and detached fields. The first source that returns a pose wins, and each such branch
 * returns early. Pose arrays hold x, y, z, yaw and pitch at indices 0 to 4. Every branch that
 * positions the camera itself sets detached to true, except the vehicle branch when its sixth
 * field says otherwise. CryoCam is asked only when the camera is not detached. An exception it
 * throws switches it off and leaves the vanilla pose for that frame.
 */
package de.draneren.cryocore.client.mixin;

import de.draneren.cryocore.client.Bahn;
import de.draneren.cryocore.client.CryoCam;
import de.draneren.cryocore.client.FreeCam;
import de.draneren.cryocore.client.Safe;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Überschreibt nach {@code alignWithEntity} Position und Rotation der Kamera.
 * Reihenfolge: {@link FreeCam}, {@link Bahn}, Fahrzeugkamera, {@link CryoCam}.
 *
 * <p>Der Roll von {@link CryoCam#roll} wird auch dann angewendet, wenn keine
 * eigene Stellung berechnet wird. Ist die Kamera bereits abgelöst
 * (Third-Person), wird nur der Roll gesetzt.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow
    private @Nullable Level level;
    @Shadow
    private boolean detached;
    @Shadow
    private float xRot;
    @Shadow
    private float yRot;

    @Shadow
    protected abstract void setPosition(double x, double y, double z);

    @Shadow
    protected abstract void setRotation(float yaw, float xRot, float roll);

    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void cryoclient$orbit(final float partialTicks, final CallbackInfo ci) {
        // Free cam uses its own roll, while the Bahn and CryoCam poses take CryoCam's roll.
        if (FreeCam.on()) {
            Vec3 p = FreeCam.frame(yRot, xRot);
            setRotation(yRot, xRot, (float) FreeCam.roll());
            setPosition(p.x, p.y, p.z);
            detached = true;
            return;
        }
        final Vec3 np = ((Camera) (Object) this).position();
        // Bahn gets the vanilla position and angles that alignWithEntity produced, and returns
        // null when it does not apply.
        final double[] bk = Bahn.kamera(np.x, np.y, np.z, yRot, xRot);
        if (bk != null) {
            setRotation((float) bk[3], (float) bk[4], (float) CryoCam.INSTANCE.roll());
            setPosition(bk[0], bk[1], bk[2]);
            detached = true;
            return;
        }
        // The vehicle camera needs a ClientLevel and always uses zero roll.
        if (FreeCam.imFahrzeug() && level instanceof ClientLevel cl) {
            final double[] vc = FreeCam.fahrzeugKamera(cl, partialTicks, yRot, xRot);
            if (vc != null) {
                setRotation((float) vc[3], (float) vc[4], 0f);
                setPosition(vc[0], vc[1], vc[2]);
                // Optionales sechstes Feld entscheidet über die Ablösung.
                detached = vc.length < 6 || vc[5] > 0.5;
                return;
            }
        }
        final float roll = (float) CryoCam.INSTANCE.roll();
        if (detached) {
            // A zero roll leaves the vanilla rotation completely untouched.
            if (roll != 0f) {
                setRotation(yRot, xRot, roll);
            }
            return;
        }
        final double[] r;
        try {
            r = CryoCam.INSTANCE.compute(level, partialTicks, yRot, xRot);
        } catch (final RuntimeException e) {
            // Fehlerhafte Kamera abschalten und melden, Vanilla-Stellung bleibt.
            CryoCam.INSTANCE.off();
            Safe.report("Kamera", e);
            return;
        }
        // null means CryoCam has no pose for this frame.
        if (r == null) {
            if (roll != 0f) {
                setRotation(yRot, xRot, roll);
            }
            return;
        }
        setRotation((float) r[3], (float) r[4], roll);
        setPosition(r[0], r[1], r[2]);
        detached = true;
    }
}
