/*
 * Runs at the head of Entity.kill. When Protect.isProtected reports the entity, it calls
 * Protect.blocked and cancels, so none of the vanilla kill logic runs.
 */
package de.draneren.cryocore.mixin;

import de.draneren.cryocore.Protect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Schutz-Netz: jedes kill() eines geschützten Wesens bricht ab (Entity.kill(ServerLevel)).
 */
@Mixin(Entity.class)
public abstract class EntityKillMixin {
    /**
     * cancellable = true is required for ci.cancel() to take effect.
     */
    @Inject(method = "kill", at = @At("HEAD"), cancellable = true)
    private void cryocore$protect(ServerLevel level, CallbackInfo ci) {
        if (Protect.isProtected((Entity) (Object) this)) {
            Protect.blocked();
            ci.cancel();
        }
    }
}
