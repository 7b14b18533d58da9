package de.draneren.cryocore.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Motorklang eines Fahrzeugs (BEE_LOOP als Quelle): folgt dem Chassis per tick(),
 * Tonhöhe aus Tempo und Gas, Lautstärke aus Tempo und Gas. Der Klang endet, wenn das
 * Fahrzeug nicht mehr läuft, zu lange stillsteht oder außer Hörweite ist.
 */
final class MotorSound extends AbstractTickableSoundInstance {
    /** Hörweite des Motors in Blöcken. */
    static final double HOER_WEITE = 40.0;

    private final Vehicle v;
    private double glatt;     // das Fahrzeug-Tempo durch einen Tiefpass (klingt ruhiger)
    private int leer;         // Ticks in Folge ohne Bewegung und Gas

    private MotorSound(Vehicle v) {
        super(SoundEvents.BEE_LOOP, SoundSource.NEUTRAL, RandomSource.create());
        this.v = v;
        this.looping = true;
        this.delay = 0;
        this.volume = 0.3f;
        this.pitch = 0.5f;
        place();
    }

    private void place() {
        x = v.chassis.p.x; y = v.chassis.p.y; z = v.chassis.p.z;
    }

    /** Tempo des Chassis; bei Fernkörpern aus der übertragenen Geschwindigkeit. */
    private double tempo() {
        Rigid.Box b = v.chassis;
        // Remote bodies use the transmitted velocity, since their local velocity is not simulated.
        return b.remote ? Math.sqrt(b.evx * b.evx + b.evy * b.evy + b.evz * b.evz) : b.v.length();
    }

    @Override
    public void tick() {
        Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
        double dx = cam.x - v.chassis.p.x, dy = cam.y - v.chassis.p.y, dz = cam.z - v.chassis.p.z;
        double tempo = tempo();
        boolean eigenerFahrer = Vehicle.fahrer == v && Vehicle.ichFahreJetzt();
        // Throttle only counts for the local driver's own vehicle; for others it is 0.
        double last = eigenerFahrer ? Math.abs(v.gas) : 0.0;
        // mehr als 40 Ticks völliger Ruhe stellen den Motor ab, ebenso das Verlassen der Hörweite
        if (tempo < 0.4 && last < 0.05) leer++; else leer = 0;
        // Clearing v.klang before stopping lets start() create a fresh sound once the vehicle runs
        // again or comes back into range.
        if (!Vehicle.laeuft(v) || leer > 40 || dx*dx + dy*dy + dz*dz > HOER_WEITE*HOER_WEITE) {
            v.klang = null;
            stop();
            return;
        }
        place();
        // Low-pass with factor 0.15 per tick toward speed/20 capped at 1; from 0 at speed 20, the
        // first tick gives 0.15.
        glatt += (Math.min(1.0, tempo / 20.0) - glatt) * 0.15;
        // Pitch stays within 0.5 to 2.0; full speed and full throttle give 0.5+1.1+0.25 = 1.85.
        pitch = (float) Math.max(0.5, Math.min(2.0, 0.5 + glatt * 1.1 + last * 0.25));
        volume = (float) (0.2 + 0.35 * glatt + 0.25 * last);
    }

    /** Startet den Klang fuer ein Fahrzeug — genau einmal; endet von selbst, wenn das
     *  Fahrzeug nicht mehr laeuft. */
    static void start(Vehicle v) {
        // At most one sound per vehicle while v.klang is set.
        if (v.klang != null) return;
        v.klang = new MotorSound(v);
        Minecraft.getInstance().getSoundManager().play(v.klang);
        if (System.getProperty("cryoclient.script") != null)
            CryoClient.LOG.info("Motorsound gestartet fuer {} (eigener Fahrer: {})", v.id,
                Vehicle.fahrer == v);
    }

}
