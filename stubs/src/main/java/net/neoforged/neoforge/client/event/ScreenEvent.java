// Stand-in for the host (NeoForge): not the real class; only what CryoCore calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
    private final Screen screen;
    protected ScreenEvent(Screen screen) { this.screen = screen; }
    public Screen getScreen() { return screen; }
    /** Fired before a screen opens; cancelling keeps the old one. */
    public static class Opening extends ScreenEvent implements ICancellableEvent {
        private final Screen current;
        private Screen newScreen;
        public Opening(Screen current, Screen screen) { super(screen); this.current = current; this.newScreen = screen; }
        public Screen getCurrentScreen() { return current; }
        public Screen getNewScreen() { return newScreen; }
        public void setNewScreen(Screen s) { newScreen = s; }
    }
}
