package de.draneren.cryocore.mixin;

import de.draneren.cryocore.Events;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Input;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Jeder echte Wertewechsel der letzten Client-Eingabe wird erkannt und mit neuer und
 * vorheriger Eingabe an Events gemeldet.
 */
@Mixin(ServerPlayer.class)
public abstract class PlayerInputMixin {
    @Unique
    private Input cryocore$before;

    /**
     * Reads the input still stored before setLastClientInput overwrites it.
     */
    @Shadow
    public abstract Input getLastClientInput();

    // require=0: bei einem Minecraft-Update darf dieses Einzelstück höchstens ausfallen, nicht
    // den ganzen Server beim Mod-Laden umbringen.
    @Inject(method = "setLastClientInput", at = @At("HEAD"), require = 0)
    private void cryocore$before(Input e, CallbackInfo ci) {
        // Must run at HEAD; after the setter the getter would return the new input and every
        // change would look like no change.
        cryocore$before = getLastClientInput();
    }

    @Inject(method = "setLastClientInput", at = @At("TAIL"), require = 0)
    private void cryocore$after(Input e, CallbackInfo ci) {
        Input vorher = cryocore$before;
        // Cleared first, so a later call whose HEAD hook did not run cannot compare against this
        // older input.
        cryocore$before = null;
        // A null previous input is never reported, so the first input a player sends raises no
        // event.
        if (vorher == null || vorher.equals(e)) return; // keine Vorher-Eingabe oder keine Änderung
        Events.inputChanged((ServerPlayer) (Object) this, e, vorher);
    }
}
