// Stand-in for the host (NeoForge): not the real class; only what CryoCore calls.
package net.neoforged.neoforge.client.event;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    private Component message;
    protected ClientChatReceivedEvent(Component message) { this.message = message; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    /** Chat from a player. */
    public static class Player extends ClientChatReceivedEvent {
        private final UUID sender;
        public Player(Component message, UUID sender) { super(message); this.sender = sender; }
        public UUID getSender() { return sender; }
    }
}
