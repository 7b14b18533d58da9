// Stand-in for the host (NeoForge): not the real class; only what CryoCore calls.
package net.neoforged.fml.config;

import java.nio.file.Path;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

/** A registered config file of a mod. */
public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() { return type; }
    public ModConfigSpec getSpec() { return spec; }
    public ModContainer getModContainer() { return container; }
    public String getFileName() { return fileName; }

    /** Reads the values from configDir/fileName if that file exists. */
    public void load(Path configDir) { spec.load(configDir.resolve(fileName)); }
}
