// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Holds the open screen, the chat lines and the HUD switch. */
public class Gui {
    private final Minecraft mc;
    private Screen screen;
    public final Hud hud = new Hud();
    private final List<Component> chat = new ArrayList<>();

    public Gui(Minecraft mc) { this.mc = mc; }

    public Screen screen() { return screen; }

    /** Opens a screen (null closes): fires ScreenEvent.Opening, calls removed() on the old one, sizes the new one. */
    public void setScreen(Screen next) {
        if (next != null) {
            ScreenEvent.Opening ev = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, next));
            if (ev.isCanceled()) return;
            next = ev.getNewScreen();
        }
        Screen old = screen;
        screen = next;
        if (old != null && old != next) old.removed();
        if (next != null) next.init(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
    }

    /** A chat line: kept (last 100) and printed to the host's output. */
    public void addMessage(Component message) {
        chat.add(message);
        if (chat.size() > 100) chat.remove(0);
        CommandSourceStack.OUTPUT.accept(message.getString());
    }

    public List<Component> messages() { return chat; }

    /** HUD visibility (F1). */
    public static class Hud {
        private boolean hidden;
        public void toggle() { hidden = !hidden; }
        public boolean isHidden() { return hidden; }
    }
}
