// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.resources.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Server resource packs: which are active (nothing is reloaded). */
public class DownloadedPackSource {
    private final Map<UUID, Path> packs = new LinkedHashMap<>();
    private boolean allowed = true;

    public void allowServerPacks() { allowed = true; }
    public boolean serverPacksAllowed() { return allowed; }
    public void pushLocalPack(UUID id, Path file) { packs.put(id, file); }
    public Map<UUID, Path> packs() { return packs; }
}
