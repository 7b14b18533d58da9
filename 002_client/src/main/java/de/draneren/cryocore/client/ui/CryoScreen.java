/*
 * Shows a widget tree as a non-pausing client screen and turns mouse, keyboard and scripted input
 * into events passed to a Sink. Each frame resolves variables in the tree, re-runs Layout only
 * when the tree or the view changed, picks the hovered node and hands it, with the other
 * interaction fields, to the Painter. Input handlers divide screen coordinates by the view scale
 * to get virtual units, update per-node state such as scroll, slider value, text buffer or
 * selection, and mirror it into "ui."+id local variables. The interaction fields are the state
 * these methods share; adopt re-binds them by id when a new tree arrives. A runtime error in any
 * wrapped handler closes the window once through fail.
 */
package de.draneren.cryocore.client.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.draneren.cryocore.client.Safe;
import de.draneren.cryocore.client.Vars;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * The widget window built from a node tree. Interactions are reported through the {@link Sink};
 * rendering and input handling run wrapped, so a broken tree closes only this window.
 *
 * <p>All interaction is simulatable through {@link #simulate(String)}: `click:path`, `type:path:text`,
 * `enter:path`, `scroll:path:amount`, `select:path:index`, `open:path`, `focus:path`,
 * `mouse:path:x,y|...`, `tap:path:x,y|...`, `draw:path:stroke`.</p>
 */
public final class CryoScreen extends Screen {

    /** Named keys for hotkey specs; single letters and digits are matched directly. */
    private static final Map<String, Integer> NAMED = Map.ofEntries(
            Map.entry("enter", 40), Map.entry("escape", 41),
            Map.entry("esc", 41), Map.entry("backspace", 42),
            Map.entry("tab", 43), Map.entry("space", 44),
            Map.entry("delete", 76), Map.entry("del", 76),
            Map.entry("home", 74), Map.entry("end", 77),
            Map.entry("pageup", 75), Map.entry("pagedown", 78),
            Map.entry("left", 80), Map.entry("right", 79),
            Map.entry("up", 82), Map.entry("down", 81),
            Map.entry("f1", 58), Map.entry("f2", 59), Map.entry("f3", 60),
            Map.entry("f4", 61), Map.entry("f5", 62), Map.entry("f6", 63),
            Map.entry("f7", 64), Map.entry("f8", 65), Map.entry("f9", 66),
            Map.entry("f10", 67), Map.entry("f11", 68),
            Map.entry("f12", 69));

    /** Receives the window's interactions. */
    public interface Sink {
        /**
         * screenId is always this window's id; nodeId is empty for "closed" and can be a raw path
         * that matches no node when a click or hotkey targets an unknown id.
         */
        void send(String screenId, String nodeId, String event, String data);
    }

    /**
     * Sent as the screenId of every event, so the receiver can tell windows apart.
     */
    public final String id;
    /**
     * Replaced by adopt; every find, pick and scrollableAt walks from this node.
     */
    private Node root;
    private final Sink sink;

    /**
     * Set whenever the tree, a scroll offset or a resolved variable changes; extractRenderState0
     * re-runs Layout once and clears it.
     */
    private boolean dirty = true;
    /**
     * Only closeFromServer sets this, and fail resets it, so removed reports "closed" for every
     * close the server did not request.
     */
    private boolean silentClose;
    private Node hover;
    private Node pressed; // node that received mousedown; only it receives mouseup
    private Node dragging; // slider in drag
    private Node focus; // input with cursor
    private Node open; // opened dropdown
    private Node scrollDrag; // scrollbar stroke
    private Node drawing; // drawpad with stroke in progress
    private double dragOff; // grip position during scrollbar stroke
    /**
     * One throttle clock shared by all sliders (100 ms) and live inputs (150 ms), so a live send
     * from one node also delays the next one from another.
     */
    private long lastLive;
    private final long shownAt = System.currentTimeMillis(); // animation clock
    /**
     * Replaced every frame; input handlers use the scale from the last rendered frame to convert
     * event coordinates.
     */
    private View view = new View(1.0, 1, 1);
    private final Painter painter;

    /** Crashed once means dead for good: the window is closed and not reopened by a crash loop. */
    private boolean failed;

    public CryoScreen(String id, Node root, Sink sink) {
        super(Component.literal(root.str("title", "")));
        this.painter = new Painter(Minecraft.getInstance().font);
        this.id = id;
        this.root = root;
        this.sink = sink;
        // Variables are published before the first frame, so ${ui.x} references and initVar
        // defaults already resolve when the tree is first drawn.
        publishState(root);
    }

    /** New tree from a setUi: input keeps its cursor, list its scroll, the dragged ones keep their grip, variables are published. */
    public void adopt(Node neu) {
        // Old nodes indexed by non-empty id; if ids repeat, the node visited later in depth-first
        // order wins.
        Map<String, Node> old = new HashMap<>();
        collect(root, old);
        // remember interaction state by id so it can be handed over to the new tree
        String dragId = dragging != null ? dragging.id : null;
        // The slider value is captured because the new tree carries the server's value; writing it
        // back keeps an ongoing drag from jumping.
        double dragVal = dragging != null ? dragging.value : 0;
        String pressId = pressed != null ? pressed.id : null;
        String focusId = focus != null ? focus.id : null;
        String openId = open != null ? open.id : null;
        // State is copied into the new nodes before root is swapped, while the old tree is still
        // reachable through the map.
        carry(neu, old);
        this.root = neu;
        // Every reference still points into the old tree, so all are cleared; a scrollbar drag is
        // not restored and simply ends with the rebuild.
        this.scrollDrag = null;
        this.open = null;
        this.focus = null;
        this.hover = null;
        this.pressed = null;
        this.dragging = null;
        Node drawKeep = drawing;
        this.drawing = null;
        // Each reference is looked up again by id in the new tree; if the id is gone the field
        // stays null.
        if (dragId != null && !dragId.isEmpty()) {
            Node d = find(neu, dragId);
            if (d != null) {
                d.value = dragVal;
                this.dragging = d;
            }
        }
        if (pressId != null && !pressId.isEmpty()) {
            this.pressed = find(neu, pressId);
        }
        if (drawKeep != null && !drawKeep.id.isEmpty()) {
            this.drawing = find(neu, drawKeep.id);
        }
        // the changed tree keeps the focus or loses it together with the text input
        if (focusId != null && !focusId.isEmpty()) {
            this.focus = find(neu, focusId);
        }
        // Text input is stopped only if something was focused before and the new node is missing
        // or no longer an input, so a kept input does not flicker off and on.
        if (focusId != null && (this.focus == null || !"input".equals(this.focus.type))) {
            Minecraft.getInstance().textInputManager().stopTextInput(this);
        }
        if (openId != null && !openId.isEmpty()) {
            this.open = find(neu, openId);
        }
        // Republishing exposes the new tree's values and sets initVar defaults for nodes that only
        // the new tree has.
        publishState(neu);
        dirty = true;
    }

    /**
     * Depth-first walk; unnamed nodes are skipped but their children are still visited.
     */
    private static void collect(Node n, Map<String, Node> out) {
        if (!n.id.isEmpty()) {
            out.put(n.id, n);
        }
        for (Node k : n.kids) {
            collect(k, out);
        }
    }

    /**
     * State carries over only for the same id with the same type and without "reset": a list "log"
     * keeps its scrollY, while the same list sent with reset:true starts from the server's values.
     */
    private static void carry(Node n, Map<String, Node> old) {
        Node o = n.id.isEmpty() ? null : old.get(n.id);
        if (o != null && o.type.equals(n.type) && !n.bool("reset", false)) {
            switch (n.type) {
                case "scroll", "list" -> {
                    n.scrollY = o.scrollY;
                    n.selId = o.selId;
                }
                case "select" -> n.selId = o.selId;
                case "drawpad" -> n.pad = o.pad; // strokes survive the rebuild
                case "input" -> {
                    // The user's typed text replaces the text in the new tree, and cursor and
                    // anchor are clamped to the copied length.
                    n.buf.setLength(0);
                    n.buf.append(o.buf);
                    n.cursor = Math.min(o.cursor, n.buf.length());
                    n.anchor = Math.min(o.anchor, n.buf.length());
                    n.textScroll = o.textScroll;
                    n.dirtyText = o.dirtyText;
                }
            }
        }
        for (Node k : n.kids) {
            carry(k, old);
        }
    }

    /**
     * Steering from outside, the same lever as the player has through the mouse: click:path, type:path:text,
     * enter:path, scroll:path:42, select:path:index, open:path, focus:path.
     */
    public void simulate(String act) {
        // Limit 3 keeps later colons in the value: "type:name:a:b" gives path "name" and text
        // "a:b".
        String[] p = act.split(":", 3);
        // Without a path part n is null; most cases then do nothing.
        Node n = p.length > 1 ? find(root, p[1]) : null;
        String v = p.length > 2 ? p[2] : "";
        switch (p[0]) {
            case "click" -> {
                if (n == null) {
                    sink.send(id, p[1], "click", ""); // unknown node: forward the click as is
                } else {
                    activate(n);
                }
            }
            case "type" -> {
                if (n != null && n.type.equals("input")) {
                    setFocus(n);
                    insert(n, v);
                }
            }
            case "enter" -> {
                if (n != null && n.type.equals("input")) {
                    submit(n);
                }
            }
            case "scroll" -> {
                if (n != null) {
                    // A value that is not a number throws NumberFormatException out of simulate,
                    // which is not wrapped like the input handlers.
                    scrollBy(n, Double.parseDouble(v));
                }
            }
            case "select" -> {
                if (n != null) {
                    // choose ignores an index outside the item list, so no event is sent.
                    choose(n, Integer.parseInt(v));
                }
            }
            // Opens the dropdown directly without a click sound or event; an unknown path sets
            // null and closes any open dropdown.
            case "open" -> open = n;
            case "mouse", "tap" -> {
                if (n != null && n.type.equals("drawpad")) {
                    // replays the points as press, drags and release through the normal mouse handlers;
                    // "mouse" points are in pad view units, "tap" points are local to the node
                    net.minecraft.client.input.MouseButtonInfo info =
                            new net.minecraft.client.input.MouseButtonInfo(0, 0);
                    // Points are separated by "|" and coordinates by ",", as in "0,0|10,5|20,5".
                    String[] pts = v.split("\\|");
                    net.minecraft.client.input.MouseButtonEvent last = null;
                    for (int i = 0; i < pts.length; i++) {
                        String[] xy = pts[i].split(",");
                        double gx = Double.parseDouble(xy[0]), gy = Double.parseDouble(xy[1]);
                        if (p[0].equals("mouse")) {
                            // Maps pad view units onto the node: with vw 100 and w 200, gx 50
                            // becomes n.x + 100.
                            gx = n.x + (gx / Drawpad.vw(n)) * n.w;
                            gy = n.y + (gy / Drawpad.vh(n)) * Drawpad.padH(n);
                        } else {
                            gx = n.x + gx;                 // locally on the node
                            // "tap" value -5 lands 5 units above the node's lower edge.
                            gy = gy < 0 ? n.y + n.h + gy : n.y + gy; // negative counts from the lower edge
                        }
                        // Multiplied by the view scale because the mouse handlers divide by it
                        // again.
                        last = new net.minecraft.client.input.MouseButtonEvent(gx * view.s(), gy * view.s(), info);
                        if (i == 0) {
                            // The first point is a press, the rest are drags, and the last point
                            // gets a release; an empty value still parses as one point.
                            mouseClicked(last, false);
                        } else {
                            mouseDragged(last, 0, 0);
                        }
                    }
                    if (last != null) {
                        mouseReleased(last);
                    }
                }
            }
            case "draw" -> {
                if (n != null && n.type.equals("drawpad")) {
                    // vector path directly, without going through the mouse handlers
                    for (String[] m : Drawpad.simulateStroke(n, v)) {
                        sink.send(id, n.id, m[0], m[1]);
                    }
                }
            }
            // An unknown path passes null, which blurs the current input and leaves nothing
            // focused.
            case "focus" -> setFocus(n);
            default -> { }
        }
    }

    public void closeFromServer() {
        // Set before closing so removed does not echo "closed" back to the server.
        silentClose = true;
        onClose();
    }

    /** Reports "closed" unless the server closed the window itself. */
    @Override
    public void removed() {
        // blur runs first so a pending text change is sent before "closed".
        blur();
        if (!silentClose) {
            sink.send(id, "", "closed", "");
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape closes the window unless the root sets closable:false.
        return root.bool("closable", true);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // Called again on resize, so a new window size always forces a layout.
        dirty = true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        // The mark taken before drawing is handed to Safe.restore if drawing fails, and then the
        // window is closed.
        int[] mark = Safe.mark(g);
        try {
            extractRenderState0(g, mx, my, partialTick);
        } catch (RuntimeException | StackOverflowError ex) {
            Safe.restore(g, mark);
            fail(ex);
        }
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent e, boolean dbl) {
        try {
            return mouseClicked0(e, dbl);
        } catch (RuntimeException | StackOverflowError ex) {
            fail(ex);
            // The event counts as handled, so it does not reach the default screen handling after
            // the window has failed.
            return true;
        }
    }

    @Override
    public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent e, double dx, double dy) {
        try {
            return mouseDragged0(e, dx, dy);
        } catch (RuntimeException | StackOverflowError ex) {
            fail(ex);
            return true;
        }
    }

    @Override
    public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent e) {
        try {
            return mouseReleased0(e);
        } catch (RuntimeException | StackOverflowError ex) {
            fail(ex);
            return true;
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        try {
            return mouseScrolled0(mx, my, sx, sy);
        } catch (RuntimeException | StackOverflowError ex) {
            fail(ex);
            return true;
        }
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent e) {
        try {
            return keyPressed0(e);
        } catch (RuntimeException | StackOverflowError ex) {
            fail(ex);
            return true;
        }
    }

    @Override
    public boolean charTyped(net.minecraft.client.input.CharacterEvent e) {
        try {
            return charTyped0(e);
        } catch (RuntimeException | StackOverflowError ex) {
            fail(ex);
            return true;
        }
    }

    private void fail(Throwable ex) {
        // Only the first failure is reported and acted on; errors raised while the window is
        // closing are ignored.
        if (failed) {
            return;
        }
        failed = true;
        Safe.report("Fenster '" + id + "'", ex);
        silentClose = false; // the close is reported as "closed"
        // Clearing the screen triggers removed, which sends "closed" because silentClose was just
        // reset.
        Minecraft.getInstance().gui.setScreen(null);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        // dim ramps up with the pop animation
        double dim = root.dbl("dim", 0.35) * Anim.progress(root, shownAt, "pop");
        if (dim > 0) {
            // Alpha only, so the fill is black: dim 0.35 at half of the pop animation gives 0.175,
            // alpha round(44.6) = 45; values above 1 cap at 255.
            g.fill(0, 0, width, height, ((int) Math.round(Math.min(1.0, dim) * 255)) << 24);
        }
    }

    private void extractRenderState0(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        // ${var} in strings are resolved every frame; a changed value forces a new layout
        // Rebuild the layout before drawing only when structure or window size actually changed.
        if (root.resolve(Vars.INSTANCE)) {
            // resolve reports whether any resolved text changed, because new text can change
            // sizes.
            dirty = true;
        }
        // View.of derives the virtual width, height and scale for this window size; any difference
        // from the last frame forces a layout.
        View v = View.of(root, width, height);
        if (dirty || v.w() != view.w() || v.h() != view.h() || v.s() != view.s()) {
            new Layout(font).run(root, v.w(), v.h());
            dirty = false;
        }
        this.view = v;

        // Screen pixels to virtual units: at scale 2, mouse x 300 becomes 150.
        double ux = mx / v.s(), uy = my / v.s();
        // While a dropdown is open nothing underneath is hovered, so widgets below it do not
        // highlight or show tips.
        this.hover = open != null ? null : pick(root, ux, uy);

        painter.hover = hover;
        painter.pressed = pressed;
        // A scrollbar drag is shown as dragging when no slider is dragged, so the thumb stays
        // highlighted.
        painter.dragging = dragging != null ? dragging : scrollDrag;
        painter.focus = focus;
        painter.open = open;
        painter.mx = ux;
        painter.my = uy;

        // Geometry and hit testing run in virtual units; rendering scales the whole tree by the view factor.
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.scale((float) v.s(), (float) v.s());
        boolean an = Anim.begin(g, root, shownAt, "pop");
        painter.paint(g, root, true);
        if (an) {
            pose.popMatrix(); // the dropdown is drawn without the animation transform
        }
        // the open dropdown is drawn last, on top of everything, with the root theme
        if (open != null) {
            // Theme state is pushed from the root and popped in finally, so a popup failure does
            // not leave the root theme applied.
            Theme.State th = Theme.push(root);
            try {
                Widgets.popup(painter, g, font, open, v.h());
            } finally {
                Theme.pop(th);
            }
        }
        // Pops the scale matrix pushed before painting.
        pose.popMatrix();

        // The hover tooltip belongs to the vanilla layer after all normal widgets and dropdowns.
        if (hover != null && hover.has("tip")) {
            // Uses the raw screen mouse position, not virtual units, because the tooltip is drawn
            // outside the scaled pose.
            g.setTooltipForNextFrame(font, Component.literal(hover.str("tip", "")), mx, my);
        }
    }

    // --- Hit testing and mouse -----------------------------------------------------------

    /** The deepest interactive node under the point: children before parents, topmost child first. */
    private static Node pick(Node n, double mx, double my) {
        // An invisible node hides its whole subtree from hit testing.
        if (!n.visible || !n.contains(mx, my)) {
            return null;
        }
        // Children are tested from last to first, because later children are painted on top.
        for (int i = n.kids.size() - 1; i >= 0; i--) {
            Node r = pick(n.kids.get(i), mx, my);
            if (r != null) {
                return r;
            }
        }
        // A child that is not interactive returns null, so a click falls through to the nearest
        // interactive ancestor.
        return n.interactive() ? n : null;
    }

    /**
     * Same walk as pick, but it returns the innermost scrollable container, so nested scroll areas
     * take the wheel first.
     */
    private static Node scrollableAt(Node n, double mx, double my, boolean strip) {
        if (!n.visible || !n.contains(mx, my)) {
            return null;
        }
        for (int i = n.kids.size() - 1; i >= 0; i--) {
            Node r = scrollableAt(n.kids.get(i), mx, my, strip);
            if (r != null) {
                return r;
            }
        }
        if (!Widgets.scrollable(n)) {
            return null;
        }
        // The strip is the last 8 units of the width: for x 100 and w 50 only mx from 142 on
        // counts.
        return !strip || mx >= n.x + n.w - 6 - 2 ? n : null; // strip: only on the rail itself
    }

    private boolean mouseClicked0(net.minecraft.client.input.MouseButtonEvent e, boolean dbl) {
        // Only button 0 (left) is handled; other buttons go to the default screen handling.
        if (e.button() != 0) {
            return super.mouseClicked(e, dbl);
        }
        double x = e.x() / view.s(), y = e.y() / view.s();

        // An open dropdown takes any left click: a row chooses that item, anywhere else just
        // closes it, and the click goes no further.
        if (open != null) {
            Node o = open;
            int row = Widgets.popupRow(o, x, y, view.h());
            open = null;
            if (row >= 0) {
                choose(o, row);
            }
            return true;
        }
        // The scrollbar strip is tested before widgets, so a widget reaching under the rail cannot
        // take the press.
        Node sb = scrollableAt(root, x, y, true);
        if (sb != null) {
            // t[1] is used as the thumb top and t[3] as its height: thumb at 40 with height 20, a
            // press at 45 keeps dragOff 5; a press at 80 on the rail uses 10 and centers the
            // thumb.
            int[] t = Widgets.thumb(sb);
            scrollDrag = sb;
            // grabbing the thumb keeps the grip offset, a click on the rail centers the thumb under the cursor
            dragOff = t != null && y >= t[1] && y < t[1] + t[3] ? y - t[1] : (t != null ? t[3] / 2.0 : 0);
            dragScrollbar(sb, y);
            return true;
        }
        Node h = pick(root, x, y);
        // Pressing anywhere other than the focused node blurs it, which sends its pending change.
        if (focus != null && focus != h) {
            blur();
        }
        if (h == null) {
            return super.mouseClicked(e, dbl);
        }
        // Remembered so the release goes only to this node, even if the mouse has moved off it.
        pressed = h;

        switch (h.type) {
            case "drawpad" -> {
                for (String[] m : Drawpad.down(h, font, x, y)) {
                    sink.send(id, h.id, m[0], m[1]);
                }
                // drawing stays null when Drawpad.down started no stroke, so later drags and the
                // release are not routed to the pad.
                drawing = Drawpad.state(h).cur != null ? h : null; // only a started stroke is tracked until release
            }
            case "slider" -> {
                click(h);
                dragging = h;
                // The press already moves the slider to the cursor, but without a live send; the
                // "change" event follows on release.
                setSlider(h, x, false);
            }
            case "input" -> {
                setFocus(h);
                if (dbl) {
                    h.anchor = 0;
                    h.cursor = h.buf.length(); // Double Click: select everything
                } else {
                    // A single click places the cursor and collapses the selection at the clicked
                    // character.
                    h.cursor = h.anchor = Widgets.cursorAt(font, h, x);
                }
            }
            case "list" -> {
                int row = Widgets.rowAt(h, y);
                if (row >= 0) {
                    click(h);
                    // rowAt gives an index into rows(), and its item id becomes the selection.
                    Node.Item it = h.rows().get(row);
                    h.selId = it.id();
                    Vars.INSTANCE.setLocalText("ui." + h.id, it.id());
                    // A double click on a row sends "activate" instead of "select".
                    sink.send(id, h.id, dbl ? "activate" : "select", it.id());
                }
            }
            case "select" -> {
                click(h);
                open = h;
            }
            default -> click(h);
        }
        return true;
    }

    private boolean mouseDragged0(net.minecraft.client.input.MouseButtonEvent e, double dx, double dy) {
        double x = e.x() / view.s(), y = e.y() / view.s();
        // Only one drag kind is active at a time, checked in this order: scrollbar, draw stroke,
        // slider, then text selection.
        if (scrollDrag != null) {
            dragScrollbar(scrollDrag, y);
            return true;
        }
        if (drawing != null) {
            Drawpad.drag(drawing, x, y);
            return true;
        }
        if (dragging != null) {
            // The slider sends while dragging only with live:true, throttled to one send per 100
            // ms.
            setSlider(dragging, x, dragging.bool("live", false));
            return true;
        }
        if (pressed != null && pressed == focus && focus.type.equals("input")) {
            // The anchor stays where the press set it, so moving the cursor extends the selection.
            focus.cursor = Widgets.cursorAt(font, focus, x); // selection follows the stroke
            return true;
        }
        return super.mouseDragged(e, dx, dy);
    }

    private boolean mouseReleased0(net.minecraft.client.input.MouseButtonEvent e) {
        if (e.button() != 0) {
            return super.mouseReleased(e);
        }
        if (scrollDrag != null) {
            // Releasing a scrollbar drag sends no event.
            scrollDrag = null;
            return true;
        }
        if (drawing != null) {
            Node d = drawing;
            drawing = null;
            // pressed is cleared with the stroke so the release is not handled a second time
            // below.
            pressed = null;
            for (String[] m : Drawpad.up(d)) {
                sink.send(id, d.id, m[0], m[1]);
            }
            return true;
        }
        if (pressed != null) {
            Node n = pressed;
            Node over = pick(root, e.x() / view.s(), e.y() / view.s());
            pressed = null;
            switch (n.type) {
                case "button", "toggle" -> {
                    // A button or toggle fires only when released over the node it was pressed on,
                    // so dragging off cancels the click.
                    if (over == n) {
                        activate(n);
                    }
                }
                case "slider" -> {
                    dragging = null;
                    // The final value is always sent on release, even after live sends during the
                    // drag.
                    sink.send(id, n.id, "change", fmt(n));
                }
                default -> {
                    // other nodes: the release is consumed
                }
            }
            return true;
        }
        return super.mouseReleased(e);
    }

    private boolean mouseScrolled0(double mx, double my, double sx, double sy) {
        Node sc = scrollableAt(root, mx / view.s(), my / view.s(), false);
        if (sc != null && open == null) {
            // sy -1 (wheel down) adds 20 to scrollY; nothing scrolls while a dropdown is open.
            scrollBy(sc, -sy * 20); // wheel down moves the content up
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    private void scrollBy(Node n, double d) {
        n.scrollY += d;
        // Widgets.clamp is applied after each step before the layout is marked dirty.
        Widgets.clamp(n);
        dirty = true;
    }

    private void dragScrollbar(Node n, double my) {
        int[] t = Widgets.thumb(n);
        if (t == null) {
            return;
        }
        // 2 units of padding at each end of the track.
        int track = n.h - 4, th = t[3];
        // Max(1, ...) avoids dividing by zero when the thumb fills the track. Example: y 0, h 104,
        // thumb 20, mouse 45, dragOff 5 gives f = (45-5-2)/80 = 0.475.
        double f = ((my - dragOff - (n.y + 2)) / Math.max(1, track - th));
        // Continuing the example with content height 300: scrollY = 0.475 * (300 - 104) = 93.1; f
        // is clamped to 0..1 first.
        n.scrollY = Math.max(0, Math.min(1, f)) * Math.max(0, Widgets.contentH(n) - n.h);
        dirty = true;
    }

    // Actions -----------------------------------------------------------------------------

    private void activate(Node n) {
        switch (n.type) {
            case "toggle" -> {
                n.on = !n.on;
                // Toggle state is mirrored as 1 or 0 so it can be used as a numeric variable.
                n.value = n.on ? 1 : 0;
                Vars.INSTANCE.setLocal("ui." + n.id, n.value);
                sink.send(id, n.id, "change", Boolean.toString(n.on));
            }
            case "button" -> {
                // set:{var,value}: sets a local variable without a server round trip
                if (n.has("set") && n.p.get("set").isJsonObject()) {
                    // A "value" that is not numeric throws in getAsDouble, which the input
                    // wrappers turn into a closed window.
                    JsonObject s = n.p.getAsJsonObject("set");
                    if (s.has("var") && s.has("value")) {
                        Vars.INSTANCE.setLocal(s.get("var").getAsString(), s.get("value").getAsDouble());
                    }
                }
                if (n.has("emit")) {
                    // "emit" replaces the default click: event name, target id (defaulting to this
                    // node) and data all come from the node.
                    sink.send(id, n.str("emitId", n.id), n.str("emit", "click"), n.str("emitValue", ""));
                } else {
                    sink.send(id, n.id, "click", "");
                }
            }
            default -> sink.send(id, n.id, "click", "");
        }
    }

    private void choose(Node n, int index) {
        if (index < 0 || index >= n.items.size()) {
            return;
        }
        Node.Item it = n.items.get(index);
        n.selId = it.id();
        Vars.INSTANCE.setLocalText("ui." + n.id, it.id());
        // The same "ui."+id name gets the item id as text and the index as number: choosing index
        // 2 of items a, b, c sets "c" and 2.
        Vars.INSTANCE.setLocal("ui." + n.id, index); // the numeric variable is the selected index
        // Lists report "select" and dropdowns "change", matching what a mouse click on each sends.
        if (n.type.equals("list")) {
            sink.send(id, n.id, "select", it.id());
        } else {
            sink.send(id, n.id, "change", it.id());
        }
    }

    private void setSlider(Node n, double mx, boolean live) {
        double min = n.dbl("min", 0), max = n.dbl("max", 1), step = n.dbl("step", 0);
        // 4 units of inset on each side: with x 10, w 108 and mouse at 64, f = (64-14)/100 = 0.5.
        double f = (mx - n.x - 4) / Math.max(1, n.w - 8);
        f = Math.max(0, Math.min(1, f));
        double v = min + (max - min) * f;
        if (step > 0) {
            // Continuing with min 0, max 10, step 2: v is 5, round(2.5) = 3 steps, so 6.
            v = min + Math.round((v - min) / step) * step;
            v = Math.max(min, Math.min(max, v));
        }
        // An unchanged value sets no variable and sends nothing, so dragging within one step is
        // silent.
        if (v == n.value) {
            return;
        }
        n.value = v;
        Vars.INSTANCE.setLocal("ui." + n.id, v);
        long now = System.currentTimeMillis();
        // Only live sliders send here; a throttled update is still stored and sent on release.
        if (live && now - lastLive >= 100) {
            lastLive = now;
            sink.send(id, n.id, "change", fmt(n));
        }
    }

    private static String fmt(Node n) {
        double step = n.dbl("step", 0);
        // Step 2 and value 6 gives "6"; step 0.25 and value 0.25 gives "0.250"; ROOT keeps the
        // decimal point independent of the system locale.
        return step >= 1 ? Long.toString(Math.round(n.value)) : String.format(java.util.Locale.ROOT, "%.3f", n.value);
    }

    private void click(Node n) {
        String s = n == null ? "" : n.str("sound", "");
        // sound:"none" silences the node.
        if (s.equals("none")) {
            return;
        }
        net.minecraft.client.sounds.SoundManager mgr = Minecraft.getInstance().getSoundManager();
        if (!s.isEmpty()) {
            net.minecraft.resources.Identifier rl = net.minecraft.resources.Identifier.tryParse(s);
            net.minecraft.sounds.SoundEvent ev = rl == null ? null
                    : net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.getValue(rl);
            if (ev != null) {
                // Played with the node's pitch, default 1.
                mgr.play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                        .forUI(ev, (float) n.dbl("pitch", 1)));
                return;
            }
        }
        // An empty, unparsable or unregistered sound id falls back to the standard button click at
        // pitch 1.
        mgr.play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                .forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }

    // --- Keyboard and text ------------------------------------------------------------------

    private void setFocus(Node n) {
        // The old focus is blurred first so its pending change is sent before focus moves.
        if (focus != null && focus != n) {
            blur();
        }
        // Focus can land on a non-input, for example through simulate "focus"; then no text input
        // is started.
        focus = n;
        // text input is only started for input nodes
        if (n != null && "input".equals(n.type)) {
            Minecraft.getInstance().textInputManager().startTextInput(this);
        }
    }

    private void blur() {
        // Only an unsent edit produces a "change" event, so focusing and leaving an untouched
        // input is silent.
        if (focus != null && focus.dirtyText) {
            focus.dirtyText = false;
            sink.send(id, focus.id, "change", clip(focus.buf.toString()));
        }
        if (focus != null) {
            Minecraft.getInstance().textInputManager().stopTextInput(this);
        }
        focus = null;
    }

    private void submit(Node n) {
        // Cleared so a later blur does not send the same text again as "change".
        n.dirtyText = false;
        sink.send(id, n.id, "submit", clip(n.buf.toString()));
    }

    /**
     * Applied to every outgoing text event, while maxLen limits what can be typed.
     */
    private static String clip(String s) {
        // outgoing text is capped at 400 characters
        return s.length() > 400 ? s.substring(0, 400) : s;
    }

    private void edited(Node n) {
        n.dirtyText = true;
        Vars.INSTANCE.setLocalText("ui." + n.id, n.buf.toString());
        long now = System.currentTimeMillis();
        // Only live inputs send while typing, at most once per 150 ms; a throttled edit keeps
        // dirtyText so blur still sends it.
        if (n.bool("live", false) && now - lastLive >= 150) {
            lastLive = now;
            n.dirtyText = false;
            sink.send(id, n.id, "change", clip(n.buf.toString()));
        }
    }

    private void deleteSel(Node n) {
        // anchor can lie after cursor after a backward selection, so the range is normalized
        // first.
        int a = Math.min(n.anchor, n.cursor), b = Math.max(n.anchor, n.cursor);
        if (a != b) {
            n.buf.delete(a, b);
            n.anchor = n.cursor = a;
        }
    }

    private void insert(Node n, String s) {
        if (n.bool("numeric", false)) {
            // Keeps digits, dot and minus: "12a-3.4" becomes "12-3.4"; text that filters to
            // nothing changes nothing.
            s = s.replaceAll("[^0-9.\\-]", "");
        }
        if (s.isEmpty()) {
            return;
        }
        // The selection is deleted before the length check, so replacing a selection frees room
        // first.
        deleteSel(n);
        int max = n.num("maxLen", 200);
        // With the default maxLen 200 and 198 characters present, inserting "abcd" keeps only
        // "ab".
        if (n.buf.length() + s.length() > max) {
            s = s.substring(0, Math.max(0, max - n.buf.length()));
        }
        n.buf.insert(n.cursor, s);
        n.cursor += s.length();
        n.anchor = n.cursor;
        edited(n);
    }

    /**
     * Matches the key code against the character first, then falls back to the physical key
     * position for letters and digits.
     */
    private static boolean isKey(net.minecraft.client.input.KeyEvent e, char c) {
        char ch = Character.toLowerCase(c);
        // First compares the key code with the lowercase character's code.
        if (e.keycode() == ch) {
            return true;
        }
        if (ch >= 'a' && ch <= 'z') {
            // Letters map to a consecutive run of key values starting at 4: 'c' matches 6.
            return e.key() == 4 + (ch - 'a');
        }
        if (ch >= '1' && ch <= '9') {
            // Digits '1' to '9' map to 30 to 38, and '0' to 39 after them.
            return e.key() == 30 + (ch - '1');
        }
        return ch == '0' && e.key() == 39;
    }

    private boolean keyPressed0(net.minecraft.client.input.KeyEvent e) {
        // A focused node gets every key first, so hotkeys and escape-to-close do not fire while
        // typing.
        if (focus != null && editKey(focus, e)) {
            return true;
        }
        // Escape with an open dropdown closes only the dropdown, not the window.
        if (open != null && e.isEscape()) {
            open = null;
            return true;
        }
        if (focus == null && hotkey(e)) {
            return true;
        }
        // The default handling includes escape closing the window when shouldCloseOnEsc allows it.
        return super.keyPressed(e);
    }

    private boolean editKey(Node n, net.minecraft.client.input.KeyEvent e) {
        boolean ctrl = e.hasControlDown(), shift = e.hasShiftDown();
        int len = n.buf.length();
        // Ctrl+A selects everything: anchor at 0, cursor at the end.
        if (ctrl && isKey(e, 'a')) {
            n.anchor = 0;
            n.cursor = len;
            return true;
        }
        // Copy and cut with an empty selection do nothing, but the key is still consumed.
        if (ctrl && (isKey(e, 'c') || isKey(e, 'x'))) {
            int a = Math.min(n.anchor, n.cursor), b = Math.max(n.anchor, n.cursor);
            if (a != b) {
                Minecraft.getInstance().keyboardHandler.setClipboard(n.buf.substring(a, b));
            }
            if (isKey(e, 'x') && a != b) {
                deleteSel(n);
                edited(n);
            }
            return true;
        }
        if (ctrl && isKey(e, 'v')) {
            insert(n, Minecraft.getInstance().keyboardHandler.getClipboard()
                    .replace("\r", "").replace("\n", " "));
            return true;
        }
        switch (e.key()) {
            // Submitting keeps the focus, so the user can go on typing.
            case 40, 88 -> submit(n); // enter, keypad enter
            // Escape only blurs the input and is consumed, so the first escape leaves the field
            // and a second one can close the window.
            case 41 -> blur(); // escape
            case 42 -> { // backspace
                if (n.anchor != n.cursor) {
                    deleteSel(n);
                } else if (n.cursor > 0) {
                    // Backspace removes the character before the cursor and moves the cursor back
                    // by one.
                    n.buf.deleteCharAt(--n.cursor);
                }
                n.anchor = n.cursor;
                edited(n);
            }
            case 76 -> { // delete
                if (n.anchor != n.cursor) {
                    deleteSel(n);
                } else if (n.cursor < len) {
                    // Delete removes the character at the cursor; the cursor stays in place.
                    n.buf.deleteCharAt(n.cursor);
                }
                n.anchor = n.cursor;
                edited(n);
            }
            case 80 -> { // left
                n.cursor = Math.max(0, n.cursor - 1);
                // With shift held the anchor stays put, so the arrow keys extend the selection.
                if (!shift) {
                    n.anchor = n.cursor;
                }
            }
            case 79 -> { // right
                n.cursor = Math.min(len, n.cursor + 1);
                if (!shift) {
                    n.anchor = n.cursor;
                }
            }
            case 74 -> { // home
                n.cursor = 0;
                if (!shift) {
                    n.anchor = 0;
                }
            }
            case 77 -> { // end
                n.cursor = len;
                if (!shift) {
                    n.anchor = len;
                }
            }
            default -> {
                // Returning false lets tab and ctrl combinations reach the default screen
                // handling.
                return e.key() != 43 && !ctrl; // other keys are consumed while typing; tab and ctrl combinations pass on
            }
        }
        return true;
    }

    private boolean charTyped0(net.minecraft.client.input.CharacterEvent e) {
        // printable characters only
        if (focus != null && e.codepoint() >= 32 && e.codepoint() != 127) {
            // Goes through insert, so numeric filtering, maxLen and selection replacement apply to
            // typed characters too.
            insert(focus, e.codepointAsString());
            return true;
        }
        return super.charTyped(e);
    }

    /** Global hotkeys from the root element: `keys:{"ctrl+k":"path"}` - only without keyboard focus. */
    private boolean hotkey(net.minecraft.client.input.KeyEvent e) {
        // Hotkeys are read from the root node's raw properties on every key press.
        if (root.has("keys") && root.p.get("keys").isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : root.p.getAsJsonObject("keys").entrySet()) {
                // Entries are tried in the JSON object's order, and the first match wins.
                if (matches(e, en.getKey())) {
                    String target = en.getValue().getAsString();
                    Node n = find(root, target);
                    if (n != null) {
                        activate(n);
                    } else {
                        // A target that names no node is sent as a raw click, with the target as
                        // node id.
                        sink.send(id, target, "click", "");
                    }
                    return true;
                }
            }
        }
        return false;
    }

    static boolean matches(net.minecraft.client.input.KeyEvent e, String spec) {
        // "Ctrl+Shift+K" splits into "ctrl", "shift" and "k"; every part but the last is a
        // modifier.
        String[] parts = spec.toLowerCase().split("\\+");
        boolean ctrl = false, shift = false, alt = false;
        for (int i = 0; i < parts.length - 1; i++) {
            switch (parts[i].trim()) {
                case "ctrl", "strg" -> ctrl = true;
                case "shift" -> shift = true;
                case "alt" -> alt = true;
                default -> { }
            }
        }
        // Modifiers must match exactly: spec "k" does not fire while ctrl is held, and "ctrl+k"
        // does not fire with shift also held.
        if (ctrl != e.hasControlDown() || shift != e.hasShiftDown() || alt != e.hasAltDown()) {
            return false;
        }
        String key = parts[parts.length - 1].trim();
        Integer sc = NAMED.get(key);
        // Named keys are checked first; any other name longer than one character, such as "f13",
        // never matches.
        return sc != null ? e.key() == sc : key.length() == 1 && isKey(e, key.charAt(0));
    }

    /**
     * Depth-first, so the first node with the id in tree order is returned, starting with the node
     * itself.
     */
    private static Node find(Node n, String id) {
        if (n.id.equals(id)) {
            return n;
        }
        for (Node k : n.kids) {
            Node r = find(k, id);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /** Publishes the current widget values as local "ui." + id variables. */
    private static void publishState(Node n) {
        Vars v = Vars.INSTANCE;
        if (!n.id.isEmpty()) {
            switch (n.type) {
                case "slider", "toggle" -> v.setLocal("ui." + n.id, n.value);
                case "input" -> v.setLocalText("ui." + n.id, n.buf.toString());
                case "list", "select" -> {
                    v.setLocalText("ui." + n.id, n.selId);
                    // also publish the index of the selected item
                    for (int i = 0; i < n.items.size(); i++) {
                        // The numeric index is set for each item whose id equals selId; with no
                        // match only the text is published.
                        if (n.items.get(i).id().equals(n.selId)) {
                            v.setLocal("ui." + n.id, i);
                        }
                    }
                }
                default -> { }
            }
        }
        // initVar is only set when the variable does not exist yet
        if (n.has("initVar") && !v.hasLocal(n.str("initVar", ""))) {
            // Existing variables are left alone, so a rebuilt tree does not reset values the user
            // has already changed.
            v.setLocal(n.str("initVar", ""), n.dbl("initVal", 0));
        }
        for (Node k : n.kids) {
            publishState(k);
        }
    }
}
