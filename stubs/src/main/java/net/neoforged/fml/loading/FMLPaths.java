// Stand-in for the host (NeoForge): not the real class; only what CryoCore calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Folders relative to the game directory (the working directory). */
public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String rel;
    FMLPaths(String rel) { this.rel = rel; }

    public Path get() { return Path.of("").toAbsolutePath().resolve(rel); }
}
