package de.draneren.cryocore.client;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * Fehler-Isolation für GUI-Fenster: sichert Pose- und Scissor-Stapel per Reflection, damit ein Fehler
 * in einem Fenster den Frame nicht stört, und meldet Fehler gedrosselt.
 */
public final class Safe {
    private Safe() {}

    /** Zeit der letzten Meldung je Bereich; höchstens eine Meldung pro 10 Sekunden. */
    private static final Map<String, Long> LAST = new HashMap<>();

    /** Per Reflection gelesene Stapelzustände; CURR == null schaltet die Sicherung ab. */
    private static java.lang.reflect.Field CURR, SCISSOR, SCISSOR_LIST;

    static {
        try {
            // Private fields of the pose and scissor stacks; if any lookup fails, saving is
            // switched off entirely.
            CURR = Matrix3x2fStack.class.getDeclaredField("curr");
            CURR.setAccessible(true);
            SCISSOR = GuiGraphicsExtractor.class.getDeclaredField("scissorStack");
            SCISSOR.setAccessible(true);
            SCISSOR_LIST = SCISSOR.getType().getDeclaredField("stack");
            SCISSOR_LIST.setAccessible(true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            CryoClient.LOG.warn("CryoCore: Zeichenzustand nicht sicherbar ({}) – Fehler im Fenster können dann den Frame stören", e.toString());
            CURR = null; // ohne Reflection keine Sicherung
        }
    }

    /**
     * Merkt sich Tiefe des Pose-Stapels und Größe des Scissor-Stapels, um sie mit {@link #restore}
     * wiederherzustellen. Liefert null, wenn das nicht möglich ist.
     */
    public static int[] mark(GuiGraphicsExtractor g) {
        if (CURR == null) return null;
        try {
            return new int[] { CURR.getInt(g.pose()), ((Collection<?>) SCISSOR_LIST.get(SCISSOR.get(g))).size() };
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null; // ungesichert weitermachen
        }
    }

    public static void restore(GuiGraphicsExtractor g, int[] m) {
        if (m == null || CURR == null) return;
        try {
            // Pops at most 64 levels, so a corrupt depth cannot loop forever.
            for (int i = 0; i < 64 && CURR.getInt(g.pose()) > m[0]; i++) {
                g.pose().popMatrix();
            }
            Collection<?> sc = (Collection<?>) SCISSOR_LIST.get(SCISSOR.get(g));
            // Scissor is disabled until the recorded size is reached, also capped at 64.
            for (int i = 0; i < 64 && sc.size() > m[1]; i++) {
                g.disableScissor();
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Zustand nicht wiederherstellbar, ohne Rücksetzen weiter
        }
    }

    /**
     * Reports are limited to one per area every 10 seconds; suppressed errors are neither logged
     * nor shown to the player.
     */
    public static void report(String bereich, Throwable e) {
        long jetzt = System.currentTimeMillis();
        Long letzter = LAST.get(bereich);
        if (letzter != null && jetzt - letzter < 10_000) return;
        LAST.put(bereich, jetzt);
        CryoClient.LOG.error("CryoCore: Fehler in {} – abgeschaltet", bereich, e);
        Minecraft mc = Minecraft.getInstance();
        // A chat message is shown only while a player exists.
        if (mc.player != null)
            mc.player.sendSystemMessage(Component.literal("§c[CryoCore] " + bereich + " abgeschaltet: " + e));
    }
}
