/*
 * Builds one NeoForge client config spec in the static initializer and exposes its values through
 * static getters. The values fall into six sections: fx, bau, overlay, physik, feel and kamera.
 * Each value gets a translation key and a default, and numeric values also get an allowed range
 * that the config library enforces. Each getter reads its value through one of three fallback
 * helpers, which return a hard-coded default if the read throws. Those hard-coded defaults repeat
 * the builder defaults, so a changed default must be edited in both places.
 */
package de.draneren.cryocore.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client-Einstellungen: hier kann jeder die Client-Mods an die eigene Maschine anpassen.
 * Gilt nur für diesen Spieler.
 */
public final class Cfg {

    /**
     * Assigned only at the end of the static block by build(), so it covers exactly the values
     * defined before that call; the field is package-private rather than public.
     */
    static final ModConfigSpec SPEC;

    // --- Effekte ---
    private static final ModConfigSpec.BooleanValue FX_ON;
    /**
     * Multiplier with range 0.1 to 10; by its config comment, with the default 2.5 a requested
     * amount of 40 becomes 100.
     */
    private static final ModConfigSpec.DoubleValue FX_MULT;
    private static final ModConfigSpec.IntValue FX_MAX_PER_EFFECT;
    private static final ModConfigSpec.IntValue FX_MAX_BODIES;
    private static final ModConfigSpec.IntValue FX_PARTICLE_MAX;
    private static final ModConfigSpec.DoubleValue FX_LIFE;

    // --- Bauhilfe ---
    private static final ModConfigSpec.IntValue GRID_RADIUS;
    private static final ModConfigSpec.DoubleValue GRID_WIDTH;
    private static final ModConfigSpec.BooleanValue GRID_CHUNKS;

    // --- Overlay-Obergrenzen ---
    private static final ModConfigSpec.IntValue OV_MAX_BLOCKS;
    private static final ModConfigSpec.IntValue OV_MAX_LINES;
    private static final ModConfigSpec.IntValue OV_MAX_PARTICLES;

    /** Harte Partikel-Obergrenze aller Emitter je Sekunde (Schutz vor Modul-Fehlern). */
    private static final ModConfigSpec.IntValue EMITTER_RATE;

    /** Starrkörper: Rechenobergrenze je Tick (ms) – darüber senkt der Löser seine Durchläufe. */
    private static final ModConfigSpec.DoubleValue RIGID_BUDGET;

    /** Decals: Höchstzahl gleichzeitiger Spur-Stücke (ältestes fliegt raus). */
    private static final ModConfigSpec.IntValue DECAL_MAX;

    /** Game-Feel: 0 = aus, 1 = wie verlangt. */
    private static final ModConfigSpec.DoubleValue FEEL_ST;
    private static final ModConfigSpec.BooleanValue FEEL_ZEIT;

    // --- Physik (Stoff, Seile, Flaggen, Starrkörper, Wind) ---
    private static final ModConfigSpec.IntValue PHYS_CELLS;
    private static final ModConfigSpec.IntValue PHYS_BODIES;
    private static final ModConfigSpec.IntValue PHYS_FAR;
    private static final ModConfigSpec.DoubleValue PHYS_BUDGET;
    private static final ModConfigSpec.BooleanValue PHYS_WEATHER;
    private static final ModConfigSpec.BooleanValue PHYS_ENTITIES;
    private static final ModConfigSpec.DoubleValue PHYS_WIND;
    private static final ModConfigSpec.BooleanValue PHYS_GRAB;
    private static final ModConfigSpec.ConfigValue<String> PHYS_GRAB_KEY;

    // --- Kamera ---
    private static final ModConfigSpec.DoubleValue CAM_SPEED;

    static {
        // The builder is used only inside this block; every push must be matched by a pop before
        // the next section, or the following section would nest inside the previous one in the
        // config file.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // comment and translation here describe the section opened by the chained push, not a
        // value.
        b.comment("Effekte (Trümmer, Konfetti, Funken, Tropfen, Staub), rein lokale Optik")
         .translation("cryoclient.configuration.fx").push("fx");
        FX_ON = b.comment("Effekte anzeigen").translation("cryoclient.configuration.fx.an")
                .define("an", true);
        // defineInRange clamps or rejects out-of-range file values, so the getter never sees a
        // factor below 0.1 or above 10 once loaded.
        FX_MULT = b.comment("Faktor auf die Menge, die der Server verlangt (1 = wie verlangt, 3 = dreimal so viel)")
                .translation("cryoclient.configuration.fx.menge")
                .defineInRange("mengenFaktor", 2.5, 0.1, 10.0);
        FX_MAX_PER_EFFECT = b.comment("Höchstzahl Körper/Partikel je einzelnem Effekt")
                .translation("cryoclient.configuration.fx.jeEffekt")
                .defineInRange("maxJeEffekt", 150, 1, 600);
        FX_MAX_BODIES = b.comment("Höchstzahl Körper (Trümmer/Konfetti) gleichzeitig im ganzen Bild; mehr kostet Leistung")
                .translation("cryoclient.configuration.fx.koerper")
                .defineInRange("maxKoerper", 400, 10, 2000);
        FX_PARTICLE_MAX = b.comment("Höchstzahl normaler Partikel (Funken, Tropfen, Staub) je Effekt")
                .translation("cryoclient.configuration.fx.partikel")
                .defineInRange("maxPartikel", 150, 1, 1000);
        FX_LIFE = b.comment("Faktor auf die Lebensdauer der Körper (1 = Standard)")
                .translation("cryoclient.configuration.fx.dauer")
                .defineInRange("dauerFaktor", 1.0, 0.3, 4.0);
        // Closes the fx section; the bau values below would otherwise end up under fx.bau.
        b.pop();

        b.comment("Bauhilfen (/cbau)").translation("cryoclient.configuration.bau").push("bau");
        // Half edge length, so the default 24 gives an edge of 48 blocks and the maximum 48 gives
        // 96.
        GRID_RADIUS = b.comment("Raster: halbe Kantenlänge in Blöcken (größer = größere Fläche, mehr Linien)")
                .translation("cryoclient.configuration.bau.radius")
                .defineInRange("rasterRadius", 24, 4, 48);
        GRID_WIDTH = b.comment("Raster: Linienbreite in Blöcken (dicker = ruhiger, dünner = dezenter)")
                .translation("cryoclient.configuration.bau.breite")
                .defineInRange("rasterBreite", 0.045, 0.01, 0.15);
        // Chunk boundaries fall on every 16th block.
        GRID_CHUNKS = b.comment("Raster: Chunkgrenzen (alle 16 Blöcke) golden hervorheben")
                .translation("cryoclient.configuration.bau.chunks")
                .define("chunkgrenzen", true);
        b.pop();

        b.comment("Overlay-Obergrenzen (Dinge, die der Server anzeigen lässt)")
         .translation("cryoclient.configuration.overlay").push("overlay");
        OV_MAX_BLOCKS = b.comment("Geisterblöcke gleichzeitig")
                .translation("cryoclient.configuration.overlay.bloecke")
                .defineInRange("maxBloecke", 4000, 100, 20000);
        // By the comment, each box counts as 12 lines, so the default 600 allows at most 50 boxes
        // if nothing else is drawn.
        OV_MAX_LINES = b.comment("Linien und Boxkanten gleichzeitig (eine Box zählt 12)")
                .translation("cryoclient.configuration.overlay.linien")
                .defineInRange("maxLinien", 600, 50, 5000);
        OV_MAX_PARTICLES = b.comment("Dauerhaft ausgesendete Partikel-Quellen gleichzeitig")
                .translation("cryoclient.configuration.overlay.partikel")
                .defineInRange("maxPartikelQuellen", 2000, 50, 10000);
        b.pop();

        b.comment("Physik (Flaggen, Seile, Ketten): rein lokale Optik")
         .translation("cryoclient.configuration.phys").push("physik");
        PHYS_CELLS = b.comment("Höchstzahl Stoff-Kacheln/Seil-Glieder gleichzeitig (jede ist eine kleine Anzeige-Entity)")
                .translation("cryoclient.configuration.phys.zellen")
                .defineInRange("maxZellen", 800, 20, 4000);
        PHYS_BODIES = b.comment("Höchstzahl Starrkörper (Kisten, Fässer, Dominos …) gleichzeitig")
                .translation("cryoclient.configuration.phys.koerper")
                .defineInRange("maxStarrkoerper", 60, 1, 400);
        // Range 24 to 256 blocks; the default is 96.
        PHYS_FAR = b.comment("Entfernung in Blöcken, ab der Physik-Objekte gar nicht mehr gerechnet werden (nah = voll flüssig, mittel = seltener)")
                .translation("cryoclient.configuration.phys.fern")
                .defineInRange("fernGrenze", 96, 24, 256);
        PHYS_BUDGET = b.comment("Rechenzeit-Budget je Tick in Millisekunden; wird es überschritten, rechnen ferne Objekte automatisch seltener")
                .translation("cryoclient.configuration.phys.budget")
                .defineInRange("zeitBudgetMs", 2.0, 0.3, 10.0);
        PHYS_WEATHER = b.comment("Wind folgt Wetter, Tageszeit und Höhe (Regen/Gewitter stärker, Nacht ruhiger, in der Höhe windiger)")
                .translation("cryoclient.configuration.phys.wetter")
                .define("windNachWetter", true);
        PHYS_ENTITIES = b.comment("Spieler, Tiere/Mobs und Gegenstände schieben Stoff, Seile, Squishys und Kisten an (lokal, sehr billig)")
                .translation("cryoclient.configuration.phys.entitaeten")
                .define("entitaetenSchieben", true);
        PHYS_GRAB = b.comment("Greifen: Taste halten, um Kisten/Seile/Stoff vor dir zu packen und zu tragen; an einer Lampe/einem Pendel hängen und schwingen")
                .translation("cryoclient.configuration.phys.greifen")
                .define("greifen", true);
        // The validator accepts only a one-character String that is a letter or digit, so "hh", ""
        // or "-" are rejected. Character.isLetterOrDigit also accepts upper-case and non-ASCII
        // letters.
        PHYS_GRAB_KEY = b.comment("Taste zum Greifen: ein Buchstabe a-z oder eine Ziffer (Standard h)")
                .translation("cryoclient.configuration.phys.greiftaste")
                .define("greifTaste", "h",
                        o -> o instanceof String t
                                && (t.length() == 1 && Character.isLetterOrDigit(t.charAt(0))));
        // This value is defined while the physik section is still pushed, so its path in the file
        // is physik.emitterMaxProSekunde, whatever its translation key says.
        EMITTER_RATE = b.comment("Harte Obergrenze: Partikel pro Sekunde, die alle Emitter zusammen erzeugen (Schutz vor Modul-Fehlern; darüber werden Partikel gedrosselt)")
                .translation("cryoclient.configuration.overlay.emitterRate")
                .defineInRange("emitterMaxProSekunde", 1500, 50, 20000);
        // Also defined inside the physik section, together with DECAL_MAX and PHYS_WIND below,
        // before the pop at the end.
        RIGID_BUDGET = b.comment("Rechenzeit-Grenze der Starrkörper in ms je Tick: darüber senkt der Löser seine Durchläufe (nie unter 3) und stellt sie wieder her, sobald es ruhiger wird; darunter keine Änderung")
                .translation("cryoclient.configuration.phys.starrbudget")
                .defineInRange("starrkoerperBudgetMs", 8.0, 2.0, 40.0);
        DECAL_MAX = b.comment("Höchstzahl Spur-/Decal-Stücke (Reifenspuren, Kratzer, Flecken) gleichzeitig; das älteste verschwindet zuerst")
                .translation("cryoclient.configuration.phys.decals")
                .defineInRange("maxDecals", 400, 20, 4000);
        // A range floor of 0.0 allows a factor of exactly zero, which the comment describes as no
        // wind.
        PHYS_WIND = b.comment("Windstärke (1 = Standard, 0 = windstill)")
                .translation("cryoclient.configuration.phys.wind")
                .defineInRange("wind", 1.0, 0.0, 4.0);
        b.pop();

        b.comment("Game-Feel: Kamerawackeln, FOV-Stoß, Zeitlupe/Hit-Stop der Physik (vom Server oder von Ereignissen ausgelöst)")
         .translation("cryoclient.configuration.feel").push("feel");
        // Range 0 to 2, so the strength can at most double what is requested.
        FEEL_ST = b.comment("Stärke von Kamerawackeln und FOV-Stoß (1 = wie verlangt, 0 = aus; bei Übelkeit/Bewegungsempfindlichkeit senken)")
                .translation("cryoclient.configuration.feel.staerke")
                .defineInRange("staerke", 1.0, 0.0, 2.0);
        FEEL_ZEIT = b.comment("Zeitlupe und Hit-Stop der Physik erlauben")
                .translation("cryoclient.configuration.feel.zeit")
                .define("zeit", true);
        b.pop();

        b.comment("Kameramodus (/cfoto)").translation("cryoclient.configuration.kamera").push("kamera");
        CAM_SPEED = b.comment("Start-Tempo der freien Kamera in Blöcken pro Sekunde")
                .translation("cryoclient.configuration.kamera.tempo")
                .defineInRange("tempo", 8.0, 1.0, 60.0);
        b.pop();

        // Freezes the spec; values defined after this call would not belong to it.
        SPEC = b.build();
    }

    /**
     * Static-only holder; never instantiated.
     */
    private Cfg() {}

    // Werte defensiv lesen: ist die Konfiguration noch nicht geladen, gelten die Standardwerte.

    private static int intOr(ModConfigSpec.IntValue v, int def) {
        // IllegalStateException and NullPointerException fall back to def; any other exception
        // still propagates to the caller.
        try { return v.getAsInt(); } catch (IllegalStateException | NullPointerException e) { return def; }
    }

    private static double doubleOr(ModConfigSpec.DoubleValue v, double def) {
        try { return v.getAsDouble(); } catch (IllegalStateException | NullPointerException e) { return def; }
    }

    private static boolean boolOr(ModConfigSpec.BooleanValue v, boolean def) {
        try { return v.getAsBoolean(); } catch (IllegalStateException | NullPointerException e) { return def; }
    }


    /**
     * Each fallback here must equal the default passed to the builder, for example true for "an"
     * and 2.5 for "mengenFaktor".
     */
    public static boolean fxAn() { return boolOr(FX_ON, true); }
    public static double fxMenge() { return doubleOr(FX_MULT, 2.5); }
    public static int fxMaxJeEffekt() { return intOr(FX_MAX_PER_EFFECT, 150); }
    public static int fxMaxKoerper() { return intOr(FX_MAX_BODIES, 400); }
    public static int fxMaxPartikel() { return intOr(FX_PARTICLE_MAX, 150); }
    public static double fxDauer() { return doubleOr(FX_LIFE, 1.0); }

    /**
     * The fallback 24 matches the rasterRadius default.
     */
    public static int rasterRadius() { return intOr(GRID_RADIUS, 24); }
    public static double rasterBreite() { return doubleOr(GRID_WIDTH, 0.045); }
    public static boolean chunkgrenzen() { return boolOr(GRID_CHUNKS, true); }

    /**
     * The fallbacks 4000, 600 and 2000 mirror the overlay defaults.
     */
    public static int ovMaxBloecke() { return intOr(OV_MAX_BLOCKS, 4000); }
    public static int ovMaxLinien() { return intOr(OV_MAX_LINES, 600); }
    public static int ovMaxPartikel() { return intOr(OV_MAX_PARTICLES, 2000); }

    /**
     * The fallbacks 800, 60, 96 and 2.0 mirror the physik defaults in the same order.
     */
    public static int physMaxZellen() { return intOr(PHYS_CELLS, 800); }
    public static int physMaxKoerper() { return intOr(PHYS_BODIES, 60); }
    public static int physFern() { return intOr(PHYS_FAR, 96); }
    public static double physBudgetMs() { return doubleOr(PHYS_BUDGET, 2.0); }
    public static boolean physWetterWind() { return boolOr(PHYS_WEATHER, true); }
    public static boolean physGreifen() { return boolOr(PHYS_GRAB, true); }
    public static String physGreifTaste() {
        // Catches any RuntimeException, which is wider than the helpers, and lowercases the result
        // so a stored "H" is returned as "h".
        try { return PHYS_GRAB_KEY.get().toLowerCase(); } catch (RuntimeException e) { return "h"; }
    }
    public static boolean physEntitaeten() { return boolOr(PHYS_ENTITIES, true); }
    public static double physWind() { return doubleOr(PHYS_WIND, 1.0); }

    /**
     * The fallback 1500 matches the emitterMaxProSekunde default.
     */
    public static int emitterMaxRate() { return intOr(EMITTER_RATE, 1500); }

    /**
     * The fallback 8.0 matches the starrkoerperBudgetMs default.
     */
    public static double starrBudgetMs() { return doubleOr(RIGID_BUDGET, 8.0); }
    public static int decalMax() { return intOr(DECAL_MAX, 400); }

    /**
     * The fallback 1.0 means full requested strength when the config is not yet readable.
     */
    public static double feelStaerke() { return doubleOr(FEEL_ST, 1.0); }
    public static boolean feelZeit() { return boolOr(FEEL_ZEIT, true); }

    /**
     * The fallback 8.0 blocks per second matches the tempo default.
     */
    public static double kameraTempo() { return doubleOr(CAM_SPEED, 8.0); }
}
