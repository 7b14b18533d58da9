package de.draneren.cryocore.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.component.CustomData;

/**
 * Erzwingt die Ego-Sicht, solange der Spieler einen Gegenstand mit dem Tag
 * "cryo_ego" in der Haupthand hält und kein Fahrzeug steuert; danach wird die
 * zuvor gewählte Perspektive wiederhergestellt.
 */
final class Ego {
  private Ego() {}

  private static boolean aktiv;
  /**
   * Holds the perspective chosen before the forced first-person view, so it can be restored
   * afterwards.
   */
  private static CameraType vorher;

  static void tick(Minecraft mc) {
    var p = mc.player;
    // With no player the state resets without restoring anything, and vorher is kept.
    if (p == null) { aktiv = false; return; }
    boolean ego = Vehicle.fahrer == null && Ego.haelt(p);
    if (ego) {
      if (!aktiv) {
        aktiv = true;
        // Captured only on entry, so the forced first-person view is never stored as the previous
        // state.
        vorher = mc.options.getCameraType();
        CryoClient.LOG.info("Ego-Sicht erzwungen (vorher {})", vorher);
      }
      // Forced on every tick, so a manual perspective switch is undone right away.
      if (mc.options.getCameraType() != CameraType.FIRST_PERSON) {
        mc.options.setCameraType(CameraType.FIRST_PERSON);
      }
    } else if (aktiv) {
      aktiv = false;
      CryoClient.LOG.info("Ego-Sicht beendet");
      if (vorher != null) mc.options.setCameraType(vorher);
    }
  }

  private static boolean haelt(net.minecraft.client.player.LocalPlayer p) {
    CustomData cd = p.getMainHandItem().get(DataComponents.CUSTOM_DATA);
    return cd != null && cd.copyTag().contains("cryo_ego");
  }
}
