/*
 * Attaches part animations to display entities. When the renderer extracts a display's render
 * state, the animation parsed from the entity's custom name is stored on that state. When the
 * renderer later asks for the state's transformation, the result is passed through the stored
 * animation.
 */
package de.draneren.cryocore.client.mixin;

import com.mojang.math.Transformation;

import de.draneren.cryocore.client.AnimHolder;
import de.draneren.cryocore.client.PartAnim;

import net.minecraft.client.renderer.entity.DisplayRenderer;
import net.minecraft.client.renderer.entity.state.DisplayEntityRenderState;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Part-Animationen: der Name mit cryo~-Praefix wird beim Auslesen des Renderzustands
 * gelesen ({@link DisplayStateMixin}) und beim Zeichnen auf die Transformation angewendet.
 */
@Mixin(DisplayRenderer.class)
public abstract class DisplayAnimMixin {

    /**
     * Runs at the end of extraction and stores, through the AnimHolder cast, the animation
     * together with whether the entity is a block display; apply later receives that flag.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Display;Lnet/minecraft/client/renderer/entity/state/DisplayEntityRenderState;F)V", at = @At("TAIL"))
    private void cryoclient$anim(Display entity, DisplayEntityRenderState state, float partialTicks, CallbackInfo ci) {
        ((AnimHolder) state).cryoclient$set(PartAnim.of(entity.getCustomName()), entity instanceof Display.BlockDisplay);
    }

    @Inject(method = "transformation", at = @At("RETURN"), cancellable = true)
    private void cryoclient$drehen(DisplayEntityRenderState state, CallbackInfoReturnable<Transformation> cir) {
        // The returned transformation is replaced only when an animation is stored and the
        // original is not null; otherwise the renderer's own result stands.
        AnimHolder h = (AnimHolder) state;
        if (h.cryoclient$anim() != null && cir.getReturnValue() != null)
            cir.setReturnValue(h.cryoclient$anim().apply(cir.getReturnValue(), h.cryoclient$block()));
    }
}
