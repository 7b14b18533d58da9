/*
 * Collects the physics-event subscriptions and trigger zones of each overlay group and turns body
 * events and zone crossings into throttled signals for the server. Physics code calls los, ruhe,
 * aufprall and reisst as things happen. ereignis routes each call to the groups of the bodies
 * involved, and melde filters it per subscription by kind, body, minimum value and cooldown before
 * building the JSON. tick() must run once after each physics step: it advances the counter that
 * every cooldown compares against, refills the send budget, removes queued bodies and checks each
 * zone. Every outgoing signal passes through senden.
 */
package de.draneren.cryocore.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.joml.Vector3d;

/**
 * Physik-Ereignisse und Auslösezonen je Overlay-Gruppe; Meldungen gehen als Overlay-Signal an den
 * Server (Skriptereignis "overlaySignal"), höchstens 8 pro Sekunde.
 * <pre>
 * ["e", art, koerper?, min?, abstand?, name?]      Abo
 *   art      aufprall | ruhe | los | reisst | weg, ein Array davon oder "*"
 *   koerper  Index in der Gruppe (Zahl), Materialname (Text); "*"/null = alle Körper der Gruppe
 *   min      aufprall: Mindesttempo (Standard 2), reisst: Mindestfaktor (Standard 0)
 *   abstand  Ticks zwischen zwei Meldungen je Körper (Standard 10 bei aufprall, sonst 0)
 *   name     geht als "n" mit
 *   Signal "phys:&lt;art&gt;": {g,i,m,x,y,z,schlaeft,n?}; aufprall +s,nx,ny,nz,mit?; reisst +f,mit?
 *   (x,y,z = Kontakt- bzw. Ankerpunkt, mit = {g,i,m} des anderen Körpers).
 * ["z", name, x1, y1, z1, x2, y2, z2, wer?, abstand?]  Zone (Quader relativ zum Gruppenursprung)
 *   wer      spieler | koerper | alles (Standard); abstand: Ticks bis zum erneuten Eintritt (10)
 *   Signale "zone:ein" / "zone:aus": {g, zone, wer, x,y,z (Spieler) | k:{g,i,m,x,y,z,schlaeft}}
 * </pre>
 */
final class PhysEvents {
    private PhysEvents() {}

    /**
     * Event kinds a subscription may name; "*" expands to all five.
     */
    static final Set<String> ARTEN = Set.of("aufprall", "ruhe", "los", "reisst", "weg");
    /**
     * MAX_ABOS limits subscriptions per group, MAX_ZONEN limits zones across all groups together,
     * and MAX_LOG limits the lines kept for the inspector.
     */
    private static final int MAX_ABOS = 16, MAX_ZONEN = 64, MAX_LOG = 50;

    /**
     * One parsed ["e", ...] element. min stays NaN when unset, so melde can fall back to the
     * default of the event kind. zahl counts the signals this subscription has produced, for the
     * inspector.
     */
    private static final class Abo {
        final Set<String> arten = new LinkedHashSet<>();
        Object koerper; // null = alle, Integer = Index, String = Material
        double min = Double.NaN;
        int abstand, zahl;
        String name;
        /**
         * This map is shared by all kinds of the subscription. With ["aufprall","los"] and the
         * default interval of 10, a los within 10 ticks of a reported impact of the same body is
         * dropped.
         */
        final Map<Integer, Integer> letzte = new HashMap<>(); // Körper-id -> Tick der letzten Meldung
    }

    /**
     * One trigger box of a group. drin and zuletzt compare by identity, so the player marker and
     * each body object count as separate occupants whatever their equals says.
     */
    private static final class Zone {
        final String gruppe, name, wer;
        final int abstand;
        final double[] b = new double[6]; // Weltecken min/max beim Anlegen
        double[] ref; // Gruppenursprung beim Anlegen; fehlt er noch, wird er im ersten Tick geholt
        /**
         * Occupants currently reported as inside; this set changes only in zonen(), together with
         * the enter and exit signals.
         */
        final Set<Object> drin = Collections.newSetFromMap(new IdentityHashMap<>());
        final Map<Object, Integer> zuletzt = new IdentityHashMap<>(); // Insasse -> Tick des Eintritts

        Zone(String gruppe, String name, String wer, int abstand) {
            this.gruppe = gruppe;
            this.name = name;
            this.wer = wer;
            this.abstand = abstand;
        }
    }

    /**
     * Subscriptions per group name, in insertion order.
     */
    private static final Map<String, List<Abo>> ABOS = new LinkedHashMap<>();
    private static final List<Zone> ZONEN = new ArrayList<>();
    /**
     * Bodies waiting to be removed at the next tick().
     */
    private static final List<Rigid.Box> WEG = new ArrayList<>();
    private static final ArrayDeque<String> LOG = new ArrayDeque<>();
    /**
     * Marker for the local player in the zone sets; since those sets compare by identity, only
     * this exact reference counts.
     */
    private static final Object SPIELER = "spieler";
    /**
     * tick only ever grows, since reset leaves it alone, and it is the clock for every cooldown.
     * gesendet and gedrosselt count sent and throttled signals.
     */
    private static int tick, gesendet, gedrosselt;
    /**
     * Send budget: each signal costs one token, and the store holds at most 12.
     */
    private static double token = 12;

    /** Element ["e", ...]: die Gruppe abonniert Physik-Ereignisse ihrer Körper. */
    static void abo(String gruppe, JsonArray a) {
        Abo ab = new Abo();
        JsonArray arten = new JsonArray();
        // A single kind is wrapped into a one-element array, so strings and arrays go through the
        // same loop.
        if (a.get(1).isJsonArray()) arten = a.get(1).getAsJsonArray(); else arten.add(a.get(1));
        for (JsonElement e : arten) {
            String s = e.getAsString();
            if (s.equals("*")) ab.arten.addAll(ARTEN);
            else if (ARTEN.contains(s)) ab.arten.add(s);
            else CryoClient.LOG.warn("PhysEvents: unbekanntes Ereignis {}", s);
        }
        // If no kind was recognised, the whole element is dropped after the warnings above.
        if (ab.arten.isEmpty()) return;
        // A number selects a body by its index in the group, and any other text selects by
        // material name. A missing value, null or "*" leaves the filter open.
        JsonElement k = a.size() > 2 ? a.get(2) : null;
        if (k != null && !k.isJsonNull() && !"*".equals(k.getAsString()))
            ab.koerper = k.getAsJsonPrimitive().isNumber() ? (Object) k.getAsInt() : k.getAsString();
        if (a.size() > 3 && !a.get(3).isJsonNull()) ab.min = a.get(3).getAsDouble();
        boolean prall = ab.arten.contains("aufprall");
        // Without an explicit interval, any subscription that includes aufprall gets 10 ticks,
        // also for its other kinds. Negative values are raised to 0, which turns the cooldown off.
        ab.abstand = a.size() > 4 && !a.get(4).isJsonNull() ? Math.max(0, a.get(4).getAsInt()) : prall ? 10 : 0;
        if (a.size() > 5 && !a.get(5).isJsonNull()) ab.name = a.get(5).getAsString();
        List<Abo> l = ABOS.computeIfAbsent(gruppe, g -> new ArrayList<>());
        // Past 16 subscriptions in one group, the new one is discarded; the older ones stay.
        if (l.size() < MAX_ABOS) l.add(ab);
        else CryoClient.LOG.warn("PhysEvents: zu viele Abos in {}", gruppe);
    }

    /** Element ["z", ...]: Auslösezone; Ecken relativ zu (ox,oy,oz), gleicher Name ersetzt. */
    static void zone(String gruppe, double ox, double oy, double oz, JsonArray a) {
        String name = a.get(1).getAsString();
        // A zone of the same name in the same group is removed first, so redefining it does not
        // count against the 64-zone limit.
        ZONEN.removeIf(z -> z.gruppe.equals(gruppe) && z.name.equals(name));
        if (ZONEN.size() >= MAX_ZONEN) {
            CryoClient.LOG.warn("PhysEvents: zu viele Zonen");
            return;
        }
        String wer = a.size() > 8 && !a.get(8).isJsonNull() ? a.get(8).getAsString() : "alles";
        // Any other value, including an unknown one, is treated as alles.
        if (!wer.equals("spieler") && !wer.equals("koerper")) wer = "alles";
        Zone z = new Zone(gruppe, name, wer, a.size() > 9 ? Math.max(0, a.get(9).getAsInt()) : 10);
        double[] o = {ox, oy, oz};
        // Corners are made absolute and sorted per axis, so they may come in any order. Origin x
        // 10 with corners 2 and -1 gives 12 and 9, stored as min 9 and max 12.
        for (int i = 0; i < 3; i++) {
            double p = o[i] + a.get(2 + i).getAsDouble(), q = o[i] + a.get(5 + i).getAsDouble();
            z.b[i] = Math.min(p, q);
            z.b[3 + i] = Math.max(p, q);
        }
        // The origin at creation is the reference from which lage later measures how far the group
        // has moved; it may still be null here.
        z.ref = Overlay.origin(gruppe);
        ZONEN.add(z);
    }

    /** Gruppe entfernt: ihre Abos und Zonen fallen weg. */
    static void vergiss(String gruppe) {
        // Bodies already queued in WEG, and the log, are kept.
        ABOS.remove(gruppe);
        ZONEN.removeIf(z -> z.gruppe.equals(gruppe));
    }

    static void reset() {
        ABOS.clear();
        ZONEN.clear();
        WEG.clear();
        LOG.clear();
        gesendet = gedrosselt = 0;
        token = 12;
    }

    /** Lebensdauer abgelaufen: nach der Körperschleife in {@link #tick()} entfernen. */
    static void entferneSpaeter(Rigid.Box b) {
        // The linear check keeps each body in the queue at most once.
        if (!WEG.contains(b)) WEG.add(b);
    }

    static void los(Rigid.Box b) {
        ereignis("los", b, null, 0, null, null);
    }

    static void ruhe(Rigid.Box b) {
        ereignis("ruhe", b, null, 0, null, null);
    }

    static void aufprall(Rigid.Box a, Rigid.Box b, Vector3d punkt, Vector3d normale, double tempo) {
        // Both bodies are passed on. ereignis asks the groups of both, and melde turns the normal
        // around when it reports b.
        ereignis("aufprall", a, b, tempo, punkt, normale);
    }

    static void reisst(Rigid.Box a, Rigid.Box b, Vector3d anker, double faktor) {
        ereignis("reisst", a, b, faktor, anker, null);
    }

    /** Nach der Physik: Entfernungen abarbeiten, Zonen prüfen. */
    static void tick() {
        tick++;
        // The refill happens before the zones are checked. Once a burst has emptied the budget,
        // the next signal can go out on the third tick (0.4, 0.8, 1.2).
        token = Math.min(12, token + 0.4); // 8 Signale pro Sekunde, Stoss bis 12
        if (!WEG.isEmpty()) {
            // The queue is copied and cleared first. Bodies queued while these are being removed
            // wait for the next tick instead of changing the list being walked.
            List<Rigid.Box> l = new ArrayList<>(WEG);
            WEG.clear();
            for (Rigid.Box b : l) {
                if (b.dead) continue;
                // The weg event is reported before the body is handed to Phys.entfernen; bodies
                // already marked dead get neither.
                ereignis("weg", b, null, 0, null, null);
                Phys.entfernen(b);
            }
        }
        if (!ZONEN.isEmpty()) zonen();
    }

    /** Weltquader min/max aller Zonen (für die Gizmos). */
    static List<double[]> zonenBoxen() {
        // For a zone whose group has not moved, the list holds the zone's own bounds array, not a
        // copy.
        List<double[]> l = new ArrayList<>(ZONEN.size());
        for (Zone z : ZONEN) l.add(lage(z));
        return l;
    }

    // -- Ereignisse

    private static void ereignis(String art, Rigid.Box a, Rigid.Box b, double wert, Vector3d p, Vector3d n) {
        // Without any subscription nothing is built at all; a null first body is ignored.
        if (ABOS.isEmpty() || a == null) return;
        melde(art, a, b, wert, p, n, a.gruppe);
        // The second group is asked only when it differs. Within one group, melde picks a single
        // body per subscription, so each subscription sends at most one signal per call, even when
        // both bodies match.
        if (b != null && b.gruppe != null && !b.gruppe.equals(a.gruppe)) melde(art, a, b, wert, p, n, b.gruppe);
    }

    private static void melde(String art, Rigid.Box a, Rigid.Box b, double wert, Vector3d p, Vector3d n, String g) {
        List<Abo> l = g == null ? null : ABOS.get(g);
        if (l == null) return;
        for (Abo ab : l) {
            if (!ab.arten.contains(art)) continue;
            // Der Körper dieser Gruppe, auf den der Filter passt (a zuerst).
            Rigid.Box k = passt(ab, a, g) ? a : passt(ab, b, g) ? b : null;
            if (k == null || !Sync.meldet(k)) continue; // fremd gerechnete Körper meldet ihr Besitzer
            // Impacts need a tempo of at least min (default 2.0, so 1.9 is dropped and 2.0
            // reported), and tears need a factor of at least min (default 0). Other kinds ignore
            // min.
            if (art.equals("aufprall") && wert < (Double.isNaN(ab.min) ? 2.0 : ab.min)) continue;
            if (art.equals("reisst") && wert < (Double.isNaN(ab.min) ? 0 : ab.min)) continue;
            Integer t = ab.letzte.get(k.id);
            // The cooldown is counted per body and subscription. With abstand 10 and a report at
            // tick 100, the next report can come at tick 110.
            if (ab.abstand > 0 && t != null && tick - t < ab.abstand) continue;
            // Above 256 remembered bodies, the map is emptied completely, which also forgets every
            // running cooldown.
            if (ab.letzte.size() > 256) ab.letzte.clear();
            ab.letzte.put(k.id, tick);
            ab.zahl++;
            Rigid.Box mit = k == a ? b : a;
            // The body description is the base. The point fields below overwrite any x, y, z
            // already in it, because Gson's addProperty replaces existing keys.
            JsonObject o = PhysQuery.koerper(k);
            if (ab.name != null) o.addProperty("n", ab.name);
            if (p != null) {
                o.addProperty("x", r2(p.x));
                o.addProperty("y", r2(p.y));
                o.addProperty("z", r2(p.z));
            }
            // Example: a normal of (0,1,0) reported for b is sent as (0,-1,0).
            if (n != null) {
                double s = k == a ? 1 : -1; // Normale aus Sicht des gemeldeten Körpers
                o.addProperty("nx", r2(n.x * s));
                o.addProperty("ny", r2(n.y * s));
                o.addProperty("nz", r2(n.z * s));
            }
            if (art.equals("aufprall")) o.addProperty("s", r2(wert));
            if (art.equals("reisst")) o.addProperty("f", r2(wert));
            if (mit != null) {
                JsonObject m = new JsonObject();
                // A missing group or material is sent as an empty string.
                m.addProperty("g", mit.gruppe == null ? "" : mit.gruppe);
                m.addProperty("i", mit.idx);
                m.addProperty("m", mit.mat == null ? "" : mit.mat.name());
                o.add("mit", m);
            }
            senden("phys:" + art, o);
        }
    }

    private static boolean passt(Abo ab, Rigid.Box b, String g) {
        // A body only matches subscriptions of its own group, and a null body never matches.
        if (b == null || !g.equals(b.gruppe)) return false;
        if (ab.koerper == null) return true;
        if (ab.koerper instanceof Integer i) return b.idx == i;
        // The material filter compares the material name with the subscribed text exactly.
        return b.mat != null && b.mat.name().equals(ab.koerper);
    }

    // -- Zonen

    /** Aktuelle Weltlage einer Zone: sie folgt Verschiebungen ihrer Gruppe. */
    private static double[] lage(Zone z) {
        // The stored bounds are shifted by how far the origin has moved since the reference was
        // taken. When the origin is unknown or unchanged, the stored array is returned as is.
        double[] o = Overlay.origin(z.gruppe);
        if (z.ref == null) z.ref = o;
        if (o == null || z.ref == null || (o[0] == z.ref[0] && o[1] == z.ref[1] && o[2] == z.ref[2])) return z.b;
        double[] k = z.b.clone();
        // i % 3 gives the min and max of an axis the same offset: with reference (0,0,0) and
        // origin (2,0,0), both x bounds move by 2.
        for (int i = 0; i < 6; i++) k[i] += o[i % 3] - z.ref[i % 3];
        return k;
    }

    private static void zonen() {
        // When there is no player, only bodies are checked.
        LocalPlayer pl = Minecraft.getInstance().player;
        // One identity set serves all zones and is cleared per zone.
        Set<Object> jetzt = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Zone z : ZONEN) {
            double[] k = lage(z);
            jetzt.clear();
            // Wer schon drin ist, muss 0.1 weiter hinaus, um auszutreten (kein Flattern am Rand).
            if (!z.wer.equals("koerper") && pl != null && spielerIn(pl, k, z.drin.contains(SPIELER) ? 0.1 : 0))
                jetzt.add(SPIELER);
            if (!z.wer.equals("spieler")) for (Rigid.Box b : Rigid.alle())
                if (Sync.meldet(b) && koerperIn(b, k, z.drin.contains(b) ? 0.1 : 0)) jetzt.add(b);
            // Exits are handled before entries, and exits have no cooldown.
            for (Iterator<Object> it = z.drin.iterator(); it.hasNext(); ) {
                Object o = it.next();
                if (jetzt.contains(o)) continue;
                it.remove(); // auch entfernte Körper treten aus
                zonenSignal("zone:aus", z, o, pl);
            }
            for (Object o : jetzt) {
                if (z.drin.contains(o)) continue;
                Integer t = z.zuletzt.get(o);
                // Example: with abstand 10, an occupant that entered at tick 100, left at 103 and
                // came back at 105 stays out of drin. It gets its zone:ein at tick 110 if it is
                // still inside then.
                if (t != null && tick - t < z.abstand) continue; // später erneut versuchen
                z.drin.add(o);
                z.zuletzt.put(o, tick);
                zonenSignal("zone:ein", z, o, pl);
            }
            // Above 128 entries, the entries whose cooldown has run out are pruned; they would no
            // longer block an entry anyway.
            if (z.zuletzt.size() > 128) z.zuletzt.values().removeIf(t -> tick - t >= z.abstand);
        }
    }

    private static boolean spielerIn(LocalPlayer pl, double[] k, double r) {
        // The player is taken as a box 0.6 wide and 1.8 high standing on its y, and r widens the
        // zone. Because the comparisons are strict, merely touching a face does not count.
        double x = pl.getX(), y = pl.getY(), z = pl.getZ();
        return x + 0.3 > k[0] - r && x - 0.3 < k[3] + r && y + 1.8 > k[1] - r && y < k[4] + r
                && z + 0.3 > k[2] - r && z - 0.3 < k[5] + r;
    }

    private static boolean koerperIn(Rigid.Box b, double[] k, double r) {
        // A quick rejection uses a cube of half-size reach around b.p. Only bodies that pass it
        // reach the finer Rigid.schneidet test with the same widened bounds.
        if (b.p.x + b.reach < k[0] - r || b.p.x - b.reach > k[3] + r || b.p.y + b.reach < k[1] - r
                || b.p.y - b.reach > k[4] + r || b.p.z + b.reach < k[2] - r || b.p.z - b.reach > k[5] + r) return false;
        return Rigid.schneidet(b, k[0] - r, k[1] - r, k[2] - r, k[3] + r, k[4] + r, k[5] + r);
    }

    private static void zonenSignal(String kind, Zone z, Object o, LocalPlayer pl) {
        JsonObject j = new JsonObject();
        j.addProperty("g", z.gruppe);
        j.addProperty("zone", z.name);
        // Any occupant that is not a body is the player marker.
        if (o instanceof Rigid.Box b) {
            j.addProperty("wer", "koerper");
            j.add("k", PhysQuery.koerper(b));
        } else {
            j.addProperty("wer", "spieler");
            if (pl != null) {
                j.addProperty("x", r2(pl.getX()));
                j.addProperty("y", r2(pl.getY()));
                j.addProperty("z", r2(pl.getZ()));
            }
        }
        senden(kind, j);
    }

    // -- Versand und Inspektor

    private static void senden(String kind, JsonObject o) {
        // The JSON is serialised before the throttle check, so throttled signals appear in the log
        // with the same text.
        String json = o.toString();
        boolean frei = token >= 1;
        if (frei) {
            token--;
            gesendet++;
            CryoClient.signal(kind, json);
        } else gedrosselt++;
        // The log keeps the newest 50 lines, and long JSON is cut to 110 characters plus an
        // ellipsis.
        if (LOG.size() >= MAX_LOG) LOG.removeFirst();
        LOG.addLast("[" + tick + "] " + kind + (frei ? " " : " (gedrosselt) ")
                + (json.length() > 110 ? json.substring(0, 110) + "…" : json));
    }

    private static double r2(double v) {
        // Rounds to two decimals: 3.14159 becomes 3.14.
        return Math.round(v * 100.0) / 100.0;
    }

    /** /cphys events [n|gruppe]: die letzten n Meldungen, oder Abos und Zonen einer Gruppe. */
    static String inspektor(String arg) {
        int n;
        try {
            // Any integer is clamped to 1..50, so 0 or a negative number shows one line. Text that
            // is not an integer is taken as a group name.
            n = Math.max(1, Math.min(MAX_LOG, Integer.parseInt(arg)));
        } catch (NumberFormatException e) {
            return gruppe(arg);
        }
        int abos = 0;
        for (List<Abo> l : ABOS.values()) abos += l.size();
        StringBuilder sb = new StringBuilder("Ereignisse: " + abos + " Abos in " + ABOS.size() + " Gruppen, "
                + ZONEN.size() + " Zonen, " + gesendet + " gesendet, " + gedrosselt + " gedrosselt");
        if (!WEG.isEmpty()) sb.append(", ").append(WEG.size()).append(" Körper warten aufs Entfernen");
        if (LOG.isEmpty()) return sb.append("\nnoch keine Meldungen").toString();
        // Example: with 30 lines logged and n = 10, skip is 20, and the newest 10 lines are
        // printed oldest first.
        int skip = Math.max(0, LOG.size() - n), i = 0;
        sb.append("\nletzte ").append(LOG.size() - skip).append(':');
        for (String s : LOG) if (i++ >= skip) sb.append('\n').append(s);
        return sb.toString();
    }

    private static String gruppe(String g) {
        // A group with zones but no subscriptions still lists its zones below.
        List<Abo> l = ABOS.getOrDefault(g, List.of());
        StringBuilder sb = new StringBuilder("Gruppe " + g + ": " + l.size() + " Abos");
        for (Abo ab : l) {
            sb.append("\n e ").append(String.join(",", ab.arten)).append(", Körper ")
                    .append(ab.koerper == null ? "*" : ab.koerper);
            if (!Double.isNaN(ab.min)) sb.append(", min ").append(ab.min);
            sb.append(", abstand ").append(ab.abstand);
            if (ab.name != null) sb.append(", n=").append(ab.name);
            sb.append(": ").append(ab.zahl).append(" gemeldet");
        }
        for (Zone z : ZONEN) {
            if (!z.gruppe.equals(g)) continue;
            // Zones are shown at their current, shifted position.
            double[] k = lage(z);
            sb.append(String.format("\n z %s [%.1f %.1f %.1f .. %.1f %.1f %.1f] %s, abstand %d, drin %d%s",
                    z.name, k[0], k[1], k[2], k[3], k[4], k[5], z.wer, z.abstand, z.drin.size(),
                    z.drin.contains(SPIELER) ? " (Spieler)" : ""));
        }
        return sb.toString();
    }
}
