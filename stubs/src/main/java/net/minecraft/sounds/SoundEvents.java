// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.sounds;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The stand-in's sounds, registered in BuiltInRegistries.SOUND_EVENT. */
public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent UI_BUTTON_CLICK = reg("ui.button.click");
    public static final SoundEvent BEE_LOOP = reg("entity.bee.loop");

    static {
        // Only these names and the two fields exist here.
        for (String n : ("block.wood.hit block.stone.hit block.glass.hit block.wool.hit block.copper.hit "
                + "block.slime_block.hit block.anvil.land entity.experience_orb.pickup entity.player.levelup "
                + "entity.generic.explode block.note_block.pling").split(" ")) reg(n);
    }

    /** Called by BuiltInRegistries so that the sounds exist before the first lookup. */
    public static void bootstrap() {}

    private static SoundEvent reg(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return BuiltInRegistries.SOUND_EVENT.register(id, SoundEvent.createVariableRangeEvent(id));
    }
}
