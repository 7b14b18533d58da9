/*
 * Runs scripted client steps for GUI development, driven once per client tick through tick and
 * counted only while a player exists. In script mode each semicolon-separated step runs on the
 * tick whose number it names, and the timed mode is skipped entirely. Otherwise a fixed timeline
 * applies: vars at tick 1, a command or a local JSON screen at 100, simulated actions at 130, a
 * screenshot at 140+WAIT, a click at 150+WAIT, then either teleport screenshots or a stop at
 * 200+WAIT.
 */
package de.draneren.cryocore.client;

/**
 * Nur für GUI-Entwicklung: System-Property cryoclient.demo=name lädt nach
 * 5 s ein lokales JSON, macht danach einen Screenshot und beendet.
 */
final class DevDemo {
  private DevDemo() {}

  /**
   * Either DEMO (a JSON name under config/cryocore-gui) or CMD (a command sent instead) switches
   * the timed mode on.
   */
  private static final String DEMO = System.getProperty("cryoclient.demo");
  private static final String CMD = System.getProperty("cryoclient.cmd");
  private static final String CLICK = System.getProperty("cryoclient.click");
  private static final String ACT = System.getProperty("cryoclient.act");

  /** Teleport-Ziele, ;-getrennt, je 50 Ticks ein Bild. */
  private static final String SHOTS = System.getProperty("cryoclient.shots");
  /** Zusätzliche Wartezeit in Ticks. */
  private static final long WAIT = Long.getLong("cryoclient.wait", 0);
  /** Skriptmodus: ;-getrennte Schritte "schritt:aktion:arg[:arg]" (cmd, key, shot, overlay, log, quit). */
  private static final String SCRIPT = System.getProperty("cryoclient.script");
  /**
   * Script tick counter; script step numbers are compared against it.
   */
  private static int st;

  /**
   * Timed-mode tick counter, shared by every scheduled step in tick.
   */
  private static int t;

  /** Führt die Skriptschritte des aktuellen Ticks aus. */
  private static void script(net.minecraft.client.Minecraft mc) {
    if (mc.player == null) return;
    st++;
    // The script is split again on each tick, so several steps with the same number run in written
    // order within one tick.
    for (String stepStr : SCRIPT.split(";")) {
      // At most four parts; any further colons stay in the fourth part, which only key reads.
      String[] p = stepStr.trim().split(":", 4);
      if (p.length < 2 || !p[0].matches("\\d+") || Integer.parseInt(p[0]) != st) continue;
      CryoClient.LOG.info("DevDemo-Skript {}: {}", st, stepStr);
      switch (p[1]) {
        case "shot" -> net.minecraft.client.Screenshot.grab(mc.gameDirectory, p[2] + ".png",
            mc.gameRenderer.mainRenderTarget(), 1, c -> CryoClient.LOG.info("Bild: {}", c.getString()));
        case "overlay" -> {
          // "@P" durch die Position 5 Blöcke vor dem Spieler ersetzen
          try {
            var pl = mc.player;
            var lk = pl.getLookAngle();
            // Floors x and z five blocks along the look vector and y at the player's feet; e.g.
            // standing at (10.3, 64, -2.7) looking along +x gives "[15.0,64.0,-3.0]".
            String o = "[" + Math.floor(pl.getX() + lk.x * 5) + "," + Math.floor(pl.getY()) + ","
                + Math.floor(pl.getZ() + lk.z * 5) + "]";
            // The quotes are replaced as well, so the JSON string "@P" becomes a bare array.
            Overlay.apply(java.nio.file.Files.readString(java.nio.file.Path.of(p[2]))
                .replace("\"@P\"", o));
          } catch (java.io.IOException e) { CryoClient.LOG.warn("Overlay-Datei: {}", e.toString()); }
        }
        case "cmd" -> mc.player.connection.sendCommand(p[2]);
        // A step with no fourth part or with "down" presses the key; any other fourth value
        // releases it.
        case "key" -> key(mc, p[2], p.length < 4 || p[3].equals("down"));
        case "log" -> CryoClient.LOG.info("DevDemo-Log: {}", p[2]);
        case "quit" -> mc.stop();
        default -> CryoClient.LOG.warn("DevDemo: unbekannte Aktion {}", p[1]);
      }
    }
  }

  /** Tastendruck synthetisieren (Buchstaben, Ziffern, space, shift, ctrl, enter, escape). */
  private static void key(net.minecraft.client.Minecraft mc, String name, boolean down) {
    int scan, code;
    if (name.length() == 1 && Character.isLetter(name.charAt(0))) {
      // Letters map to scan codes 4 to 29, e.g. "c" gives 6.
      scan = 4 + Character.toLowerCase(name.charAt(0)) - 'a';
      // E.g. "w" gives key code 87.
      code = Character.toUpperCase(name.charAt(0)); // GLFW key codes: letters upper case
    } else if (name.length() == 1 && Character.isDigit(name.charAt(0))) {
      int d = name.charAt(0) - '0';
      scan = d == 0 ? 39 : 29 + d; // 1..9 → 30..38, 0 → 39
      code = name.charAt(0);
    } else {
      scan = switch (name) {
        case "space" -> 44; case "shift" -> 225; case "ctrl" -> 224;
        case "enter" -> 40; case "escape" -> 41;
        default -> throw new IllegalArgumentException("Taste " + name);
      };
      // Shift and ctrl carry only a scan code; their key code stays 0.
      code = switch (name) { case "space" -> 32; case "enter" -> 13; case "escape" -> 27; default -> 0; };
    }
    mc.keyboardHandler.keyPress(mc.getWindow().handle(), down ? 1 : 0,
        new net.minecraft.client.input.KeyEvent(scan, code, 0));
  }

  static void tick(net.minecraft.client.Minecraft mc) {
    // Script mode and the timed mode never run together.
    if (SCRIPT != null) { script(mc); return; }
    if (DEMO == null && CMD == null) return;

    if (mc.player == null) return; // erst ab joined Welt zählen
    t++;
    // Logs every 100 counted ticks; the entity count is -1 without a level.
    if (t % 100 == 0) CryoClient.LOG.info("DevDemo FPS {} Entities {}", mc.getFps(),
        mc.level == null ? -1 : mc.level.getEntityCount());
    // Vorgaben für Vars aus cryoclient.vars (name=wert, kommagetrennt)
    if (t == 1 && System.getProperty("cryoclient.vars") != null) {
      for (String kv : System.getProperty("cryoclient.vars").split(",")) {
        String[] p = kv.split("=", 2);
        if (p.length == 2) Vars.INSTANCE.setServer(p[0], p[1]);
      }
    }
    if (t == 100) {
      if (CMD != null) {
        mc.player.connection.sendCommand(CMD);
      } else {
		  try {
            // E.g. DEMO "menu" reads config/cryocore-gui/menu.json under the game directory.
            var f = mc.gameDirectory.toPath().resolve("config").resolve("cryocore-gui").resolve(DEMO + ".json");
            CryoClient.show("local:" + DEMO, java.nio.file.Files.readString(f), (s, e, k, v) ->
                CryoClient.LOG.info("GUI-Ereignis {} {} {}", e, k, v));
          } catch (Exception e) {
            CryoClient.LOG.error("Demo nicht ladbar", e);
            // A screen that cannot be loaded ends the client instead of waiting for the
            // screenshot.
            mc.stop();
          }
      }
    }
    // Actions are simulated only when a CryoScreen is open at tick 130; blank entries are skipped.
    if (t == 130 && ACT != null && (mc.gui.screen() instanceof de.draneren.cryocore.client.ui.CryoScreen cs)) {
      for (String a : ACT.split(";")) if (!a.isBlank()) cs.simulate(a.trim());
    }
    if (t == 140 + WAIT) {
      String name = DEMO != null ? DEMO : "server";
      net.minecraft.client.Screenshot.grab(mc.gameDirectory, "cryogui-" + name + ".png",
          mc.gameRenderer.mainRenderTarget(), 1, c -> CryoClient.LOG.info("Bild: {}", c.getString()));
      CryoClient.LOG.info("Fenster offen: {}", mc.gui.screen() instanceof de.draneren.cryocore.client.ui.CryoScreen);
    }
    if (t == 150 + WAIT && CLICK != null && (mc.gui.screen() instanceof de.draneren.cryocore.client.ui.CryoScreen cs)) {
      cs.simulate("click:" + CLICK);
    }
    // Each target gets a teleport and, 35 ticks later, a screenshot; with two targets and WAIT 0
    // that means teleports at 150 and 200, shots at 185 and 235, and a stop at 270.
    if (SHOTS != null) {
      String[] shots = SHOTS.split(";");
      long start = 150 + WAIT;
      for (int i = 0; i < shots.length; i++) {
        long at = start + i * 50L;
        if (t == at) mc.player.connection.sendCommand("tp @s " + shots[i].trim());
        if (t == at + 35) {
          final int nr = i;
          net.minecraft.client.Screenshot.grab(mc.gameDirectory, "shot-" + nr + ".png",
              mc.gameRenderer.mainRenderTarget(), 1, c -> CryoClient.LOG.info("Bild {}: {}", nr, c.getString()));
        }
      }
      if (t == start + shots.length * 50L + 20) mc.stop();
      // Returning here means the stop at 200+WAIT never applies while SHOTS is set.
      return;
    }
    if (t == 200 + WAIT) mc.stop();
  }
}
