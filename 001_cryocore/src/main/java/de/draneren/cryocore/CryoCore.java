/*
 * NeoForge mod entry point: the constructor subscribes Events on the game event bus and hooks Gui
 * and Attach registration into the mod bus.
 */
package de.draneren.cryocore;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

@Mod(CryoCore.MODID)
public class CryoCore {
    public static final String MODID = "cryocore";
    public static final org.slf4j.Logger LOG = LogUtils.getLogger();
    /** Arbeitsverzeichnis der Mod, relativ zum Arbeitsverzeichnis des Servers. */
    public static final Path ROOT = Path.of("cryocore");
    /**
     * Shared server reference; Commands.resendToPlayers returns early while it is null.
     */
    public static net.minecraft.server.MinecraftServer SERVER;

    public CryoCore(IEventBus modBus) {
        NeoForge.EVENT_BUS.register(Events.class);
        modBus.addListener(de.draneren.cryocore.Gui::register);
        de.draneren.cryocore.Attach.register(modBus);
    }
}
