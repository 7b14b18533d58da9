package de.draneren.cryocore.client.ui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

/**
 * Die UI skaliert proportional zur Fenstergröße, bezogen auf eine Referenzhöhe: maßgeblich ist die Höhe
 * oder die Breite (geteilt durch 1.6), je nachdem, was kleiner ausfällt.
 */
public record View(double s, int w, int h) {
    /** Globaler Skalierungsfaktor, mit dem jede Ansicht multipliziert wird. */
    public static volatile double global = 1.0;

    public static View of(final Node root, final int guiW, final int guiH) {
        final Window win = Minecraft.getInstance().getWindow();
        // Referenzhöhe für die Basis-Skalierung — pro Ansicht via "ref" änderbar (Standard 480).
        final double ref = Math.max(120, root.dbl("ref", 480));
        // Example: a 1920x1080 window with ref 480 gives min(2.25, 2.5) = 2.25, so height is the
        // limiting side.
        double px = Math.min(win.getHeight() / ref, win.getWidth() / (ref * 1.6));
        // Skalierung der Ansicht und globaler Faktor
        px *= Math.max(0.25, root.dbl("uiScale", 1.0)) * global;
        // Physische Pixel pro UI-Pixel: auf 0.5er Schritte gerundet, mindestens 1.5.
        px = Math.max(1.5, Math.round(px * 2.0) / 2.0);
        final double s = px / Math.max(1, win.getGuiScale());       // s so, dass UI-Pixel = px × physisch
        // The logical UI size is the GUI size divided by s, rounded down so the content fits.
        return new View(s, (int) Math.floor(guiW / s), (int) Math.floor(guiH / s));
    }
}
