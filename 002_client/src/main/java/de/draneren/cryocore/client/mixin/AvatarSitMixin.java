/*
 * Runs after the vanilla renderer has filled a player's render state and makes players in a
 * vehicle render seated. When Vehicle supplies seat data, that data sets the body rotation and the
 * position. Otherwise a position check against vehicles can still mark the player as a passenger.
 */
package de.draneren.cryocore.client.mixin;

import de.draneren.cryocore.client.Vehicle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lässt Spieler in Fahrzeugen sitzend rendern: Position und Körperdrehung
 * kommen aus {@link Vehicle}, der Renderzustand wird als Passagier markiert.
 */
@Mixin(AvatarRenderer.class)
public abstract class AvatarSitMixin {

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V", at = @At("TAIL"))
    private void cryoclient$sitzen(Avatar entity, AvatarRenderState state, float partialTicks, CallbackInfo ci) {
        // Sitzdarstellung aus Vehicle; der eigene Spieler behält seine Position.
        double[] sd = Vehicle.sitzDarstellung(entity.getUUID(), partialTicks);
        // sd holds x, y, z and the body rotation in that order.
        if (sd != null) {
            if (entity != Minecraft.getInstance().player) {
                state.x = sd[0];
                state.y = sd[1];
                state.z = sd[2];
            }
            state.bodyRot = (float) sd[3];
            state.isPassenger = true;
        } else if (Vehicle.sitztImFahrzeug(entity.getX(), entity.getY(), entity.getZ())) {
            state.isPassenger = true;
        }
    }
}
