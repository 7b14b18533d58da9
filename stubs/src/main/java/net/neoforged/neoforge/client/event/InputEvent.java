// Stand-in for the host (NeoForge): not the real class; only what CryoCore calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    /** A key press/release: key = scancode, keycode = GLFW key code, action 0 release / 1 press / 2 repeat. */
    public static class Key extends InputEvent {
        private final int key, keycode, action, modifiers;
        public Key(int key, int keycode, int action, int modifiers) { this.key = key; this.keycode = keycode; this.action = action; this.modifiers = modifiers; }
        public int getKey() { return key; }
        public int getKeycode() { return keycode; }
        public int getAction() { return action; }
    }

    public abstract static class MouseButton extends InputEvent {
        private final int button, action;
        protected MouseButton(int button, int action) { this.button = button; this.action = action; }
        public int getButton() { return button; }
        public int getAction() { return action; }
        public static class Post extends MouseButton { public Post(int b, int a) { super(b, a); } }
    }

    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double dx, dy;
        public MouseScrollingEvent(double dx, double dy) { this.dx = dx; this.dy = dy; }
        /**
         * dx is stored but has no getter here, while NeoForge also offers getScrollDeltaX and the
         * mouse position.
         */
        public double getScrollDeltaY() { return dy; }
    }

    /** Use/attack/pick through a key mapping; cancelling stops the action, swingHand the arm animation. */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        public enum Kind { ATTACK, USE_ITEM, PICK_BLOCK }
        private final Kind kind;
        private boolean swing = true;
        /**
         * Unlike NeoForge's event, this stub carries no hand or key mapping and has no isPickBlock
         * test.
         */
        public InteractionKeyMappingTriggered(Kind kind) { this.kind = kind; }
        public boolean isAttack() { return kind == Kind.ATTACK; }
        public boolean isUseItem() { return kind == Kind.USE_ITEM; }
        public void setSwingHand(boolean swing) { this.swing = swing; }
        public boolean shouldSwingHand() { return swing; }
    }
}
