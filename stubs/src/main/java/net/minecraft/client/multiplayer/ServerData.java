// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.multiplayer;

public class ServerData {
    public enum ServerPackStatus { ENABLED, DISABLED, PROMPT }

    public final String name, ip;
    private ServerPackStatus packStatus = ServerPackStatus.PROMPT;

    public ServerData(String name, String ip) { this.name = name; this.ip = ip; }

    public ServerPackStatus getResourcePackStatus() { return packStatus; }
    public void setResourcePackStatus(ServerPackStatus s) { packStatus = s; }
}
