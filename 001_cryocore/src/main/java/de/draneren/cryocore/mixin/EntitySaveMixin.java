/*
 * Passes each entity to Rig.beforeSave at the start of Entity.saveWithoutId, before anything is
 * written to the ValueOutput.
 */
package de.draneren.cryocore.mixin;

import de.draneren.cryocore.Rig;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Vor dem Entity-Save (saveWithoutId): Rig bekommt das Wesen, bevor seine Daten geschrieben werden.
 */
@Mixin(Entity.class)
public abstract class EntitySaveMixin {
    @Inject(method = "saveWithoutId", at = @At("HEAD"))
    private void cryocore$rigData(ValueOutput output, CallbackInfo ci) {
        // Runs at HEAD, so anything Rig changes on the entity is part of the data written
        // afterwards.
        Rig.beforeSave((Entity) (Object) this);
    }
}
