/*
 * Adds a long field to every Entity and exposes it through Static.Holder, so code elsewhere can
 * cast an Entity to that interface to read or set it.
 */
package de.draneren.cryocore.mixin;

import de.draneren.cryocore.Static;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Static (Entity-Profil-Verankerung) als Fields — Details in de.draneren.cryocore.Static. */
@Mixin(Entity.class)
public abstract class EntityStaticMixin implements Static.Holder {
    @Unique
    private long cryocore$static = -1;

    @Override
    public long cryocore$staticUntil() {
        return cryocore$static;
    }

    @Override
    public void cryocore$setStaticUntil(long tick) {
        cryocore$static = tick;
    }
}
