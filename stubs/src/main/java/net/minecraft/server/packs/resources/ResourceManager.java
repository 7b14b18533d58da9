// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** Finds assets/<namespace>/<path>: first in a folder, then on the class path (the mods' jars). */
public class ResourceManager {
    private final Path root;

    public ResourceManager(Path root) { this.root = root; }

    public Optional<Resource> getResource(Identifier id) {
        String rel = "assets/" + id.getNamespace() + "/" + id.getPath();
        Path f = root.resolve(rel);
        if (Files.isRegularFile(f)) return Optional.of(() -> Files.newInputStream(f));
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = ResourceManager.class.getClassLoader();
        if (cl.getResource(rel) == null) return Optional.empty();
        ClassLoader l = cl;
        return Optional.of(() -> {
            InputStream in = l.getResourceAsStream(rel);
            if (in == null) throw new java.io.FileNotFoundException(rel);
            return in;
        });
    }
}
