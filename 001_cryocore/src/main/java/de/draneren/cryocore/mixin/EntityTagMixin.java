/*
 * Keeps TagIndex in step with entity tags. It hooks the return of addTag and removeTag and
 * forwards the entity and tag only when the vanilla call reports a change.
 */
package de.draneren.cryocore.mixin;

import de.draneren.cryocore.TagIndex;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pflegt den Tag-Index (de.draneren.cryocore.TagIndex) bei jeder echten Tag-Änderung.
 */
@Mixin(Entity.class)
public abstract class EntityTagMixin {
    @Inject(method = "addTag", at = @At("RETURN"))
    private void cryocore$addTag(String tag, CallbackInfoReturnable<Boolean> cir) {
        // A false result means nothing was added, for example when the tag was already present, so
        // TagIndex never sees duplicate adds.
        if (cir.getReturnValueZ()) TagIndex.added((Entity) (Object) this, tag);
    }

    @Inject(method = "removeTag", at = @At("RETURN"))
    private void cryocore$removeTag(String tag, CallbackInfoReturnable<Boolean> cir) {
        // Removing a tag the entity does not have returns false and is not forwarded.
        if (cir.getReturnValueZ()) TagIndex.removed((Entity) (Object) this, tag);
    }
}
