package de.draneren.cryocore.client;

import de.draneren.cryocore.client.ui.Layout;
import de.draneren.cryocore.client.ui.Node;
import de.draneren.cryocore.client.ui.Painter;
import de.draneren.cryocore.client.ui.View;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

/**
 * The HUD layer: named windows, each a {@link Node} tree, laid out and painted every frame.
 * Windows are drawn in insertion order.
 */
public final class Hud {

  private Hud() {}

  private static final class Entry {

    Node root;
    /** The tree changed: layout runs again. */
    boolean dirty = true;
    /** The view of the last layout; a different view triggers a new layout. */
    View view;
    /** Creation time, for the intro animation. */
    final long shownAt = System.currentTimeMillis();
  }

  /** Insertion order is drawing order. */
  private static final Map<String, Entry> WINDOWS = new LinkedHashMap<>();

  /** Created lazily, shared by all windows. */
  private static Painter painter;

  // === Facade ===========================================================

  /** Open a window with this id, or replace the tree of an open one. */
  public static void show(String id, Node root) {
    // An existing id keeps its entry, so its draw position and intro start time stay the same.
    Entry e = WINDOWS.computeIfAbsent(id, k -> new Entry());
    e.root = root;
    e.dirty = true;
  }

  /** Close by id. Empty id closes everything. */
  public static void close(String id) {
    // An empty id closes every window. A null id throws here.
    if (id.isEmpty()) WINDOWS.clear();
    else WINDOWS.remove(id);
  }

  /** Is the window open right now. */
  public static boolean isOpen(String id) {
    return WINDOWS.containsKey(id);
  }

  public static void clear() {
    WINDOWS.clear();
  }

  // === Render ===========================================================

  static void render(final GuiGraphicsExtractor g, final DeltaTracker dt) {
    // Drawn even when no window is open.
    int w0 = Minecraft.getInstance().getWindow().getGuiScaledWidth();
    int h0 = Minecraft.getInstance().getWindow().getGuiScaledHeight();
    // The bar is drawn before the empty check so it shows even with no windows.
    Bahn.balken(g, w0, h0);
    if (WINDOWS.isEmpty()) return;
    final Minecraft mc = Minecraft.getInstance();
    if (painter == null) painter = new Painter(mc.font);
    final int gw = mc.getWindow().getGuiScaledWidth();
    final int gh = mc.getWindow().getGuiScaledHeight();
    final Iterator<Map.Entry<String, Entry>> it = WINDOWS.entrySet().iterator();
    while (it.hasNext()) {
      final Map.Entry<String, Entry> en = it.next();
      final Entry e = en.getValue();
      final Matrix3x2fStack pose = g.pose();
      int pushed = 0;
      // ISOLATE: one bad window must neither take the frame down nor leak its transform
      // into the ones after it.
      final int[] mark = Safe.mark(g);
      try {
        // Bind variable values; a change forces a new layout.
        if (e.root.resolve(Vars.INSTANCE)) e.dirty = true;
        final View v = View.of(e.root, gw, gh);
        if (e.dirty || !v.equals(e.view)) {
          new Layout(mc.font).run(e.root, v.w(), v.h());
          e.view = v;
          e.dirty = false;
        }
        // Own transform, scaled to the view.
        pose.pushMatrix();
        // The count tracks exactly how many matrices to pop in finally, whichever step threw.
        pushed++;
        pose.scale((float) v.s(), (float) v.s());
        // The intro animation may push one more matrix.
        if (Painter.animate(g, e.root, e.shownAt)) pushed++;
        painter.paint(g, e.root, true);
      } catch (final RuntimeException | StackOverflowError err) {
        // Removing through the iterator keeps the loop valid during the removal.
        it.remove(); // the failing window is removed, not retried
        Safe.restore(g, mark);
        // restore already unwound the transform, so popping again would pop matrices that belong
        // to other windows.
        pushed = 0;
        Safe.report("HUD '" + en.getKey() + "'", err);
      } finally {
        for (int i = 0; i < pushed; i++) pose.popMatrix();
      }
    }
  }
}
