/*
 * Finds walking routes for residents over the blocks of a Minecraft server level, using an A*
 * search over standable block columns. suche parses options and positions and builds a Job with
 * its own block cache. Job.laufen snaps start and goal to standable spots, tries the shared route
 * cache, expands nodes through nachbarn (which uses saeule, stand and frei), and writes the
 * finished points into an Ergebnis via weg and glaetten. Work the synchronous call leaves open
 * stays in JOBS and is continued in time-sliced steps by tick(). Static state shared by all
 * searches includes the job queue, an LRU route cache, the tick counter, the time budgets and the
 * statistics counters. Folger repeats searches for one moving walker and keeps the old route until
 * the new one is done.
 */
package de.draneren.cryocore;

import de.draneren.cryocore.shadow.mozilla.javascript.NativeArray;
import de.draneren.cryocore.shadow.mozilla.javascript.Scriptable;
import de.draneren.cryocore.shadow.mozilla.javascript.ScriptableObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Wegfindung auf der Oberfläche, gedacht für Bewohner.
 *
 * Dieses Modul liest niemals Chunks, die nicht geladen sind. Alles, was nicht
 * geladen ist, wird wie ein fester Block behandelt und ist damit kein freier Raum.
 *
 * Eine Suche läuft zuerst synchron innerhalb eines Zeitbudgets; was dann noch
 * offen ist, wird in den folgenden Spielticks in Abschnitten fortgesetzt.
 */
public final class Nav {

    /**
     * The only instance; the private constructor prevents others.
     */
    public static final Nav INSTANCE = new Nav();
    private Nav() {}

    /**
     * Handed back at once and filled in later by the job that owns it. weg holds [x, y, z] points
     * at block centers (x+0.5, z+0.5) and standing height.
     */
    public static final class Ergebnis {
        public int id;
        public String status = "laeuft"; // laeuft | fertig | teil | keinweg | zeit
        public double[][] weg = new double[0][];
        public int knoten;
        public double ms;
        public double kosten;
        public boolean zwischengespeichert;
        @Override public String toString() {
            return "nav#"+id+" "+status+" "+weg.length+" Punkte, "+knoten+" Knoten, "
                + String.format("%.2f", ms)+" ms";
        }
        /**
         * Builds a JSON array of triples, with each coordinate rounded by r to two decimals, e.g.
         * 12.345 -> round(1234.5)=1235 -> 12.35.
         */
        public String wegJson() {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < weg.length; i++)
                sb.append(i>0?",":"").append('[').append(r(weg[i][0])).append(',')
                  .append(r(weg[i][1])).append(',').append(r(weg[i][2])).append(']');
            return sb.append(']').toString();
        }
        private static String r(double v) { return String.valueOf(Math.round(v*100)/100.0); }
    }

    // --- Einstellungen ---

    private static final int MAX_JOBS = 32;
    /**
     * Once the size passes this, removeEldestEntry drops the entry that has gone longest without
     * being read.
     */
    private static final int CACHE_MAX = 256;
    /**
     * 600 ticks; an entry older than this by tickNo difference is ignored in initialisieren.
     */
    private static final int CACHE_TTL = 10*60; // in Ticks

    /**
     * tick is the tickNo at the time of storing; weg is the same array the result was given, not a
     * copy.
     */
    private record Cached(double[][] weg, String status, double kosten, int tick) {}
    /**
     * Unfinished jobs, served round-robin by tick0: taken from the front and appended again if not
     * done.
     */
    private static final List<Job> JOBS = new ArrayList<>();
    /**
     * The third constructor argument true makes iteration order access order, so get also
     * refreshes an entry against eviction.
     */
    private static final Map<String, Cached> CACHE = new LinkedHashMap<>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String,Cached> e) { return size() > CACHE_MAX; }
    };
    /**
     * Shared among all queued jobs within one tick0 run.
     */
    private static final long TICK_BUDGET_NS = 2_500_000; // 2.5 ms aller offenen Suchen je Tick
    /**
     * idZaehler is pre-incremented, so the first id is 1; tickNo only advances in tick().
     */
    private static int idZaehler, tickNo;
    // Obergrenze für die Zeit, die alle synchronen Suchen zusammen in einem Spieltick verbrauchen dürfen.
    private static final long SYNC_BUDGET_NS = 4_000_000;
    /**
     * Synchronous time used by suche calls in the current tick; tick() resets it.
     */
    private static long syncNs;

    // Zählwerk für statistik().
    private static long statSuchen, statCache, statFertig, statTeil, statKein, statNs, statTickNs, statMaxTickNs, statSyncMax;

    /**
     * Holds the defaults. key() encodes every option except zeitMs, so searches that differ only
     * in time budget share cache entries; the defaults give "110113/6000".
     */
    private static final class Opt {
        boolean sprung = true, tuer = true, wasser = false, glatt = true, teilweise = true;
        int fall = 3, maxKnoten = 6000;
        double zeitMs = 2.0; // gewünschte synchrone Suchzeit beim Aufruf
        String key() { return ""+(sprung?1:0)+(tuer?1:0)+(wasser?1:0)+(glatt?1:0)+(teilweise?1:0)+fall+"/"+maxKnoten; }
    }

    /**
     * Anything that is not a Scriptable, null included, yields the defaults. Clamps fall to 0..12,
     * maxKnoten to 50..40000 and zeitMs to 0..20, e.g. maxKnoten 10 becomes 50.
     */
    private static Opt opt(Object o) {
        Opt p = new Opt();
        if (!(o instanceof Scriptable s)) return p;
        p.sprung = bool(s,"sprung",p.sprung);
        p.tuer = bool(s,"tuer",p.tuer);
        p.wasser = bool(s,"wasser",p.wasser);
        p.glatt = bool(s,"glatt",p.glatt);
        p.teilweise = bool(s,"teilweise",p.teilweise);
        p.fall = (int) Math.max(0, Math.min(12, num(s,"fall",p.fall)));
        p.maxKnoten = (int) Math.max(50, Math.min(40000, num(s,"maxKnoten",p.maxKnoten)));
        p.zeitMs = Math.max(0, Math.min(20, num(s,"zeitMs",p.zeitMs)));
        return p;
    }
    /**
     * Missing or null gives the default; a Boolean is used as is, a Number is true when non-zero,
     * and any other type gives the default.
     */
    private static boolean bool(Scriptable s, String k, boolean d) {
        Object v = ScriptableObject.getProperty(s,k);
        return v == Scriptable.NOT_FOUND || v == null ? d : v instanceof Boolean b ? b : v instanceof Number n ? n.doubleValue()!=0 : d;
    }
    /**
     * Only Number values count; strings and everything else fall back to the default.
     */
    private static double num(Scriptable s, String k, double d) {
        Object v = ScriptableObject.getProperty(s,k);
        return v instanceof Number n ? n.doubleValue() : d;
    }

    /**
     * A double[] with at least three entries is returned itself, not copied. NativeArray elements
     * must be Numbers, otherwise the cast throws ClassCastException. A BlockPos becomes its
     * horizontal center at the block's bottom y.
     */
    private static double[] vec(Object o) {
        if (o instanceof double[] d && d.length>=3) return d;
        if (o instanceof NativeArray a && a.getLength()>=3)
            return new double[]{((Number)a.get(0)).doubleValue(),((Number)a.get(1)).doubleValue(),((Number)a.get(2)).doubleValue()};
        if (o instanceof Vec3 v) return new double[]{v.x,v.y,v.z};
        if (o instanceof BlockPos p) return new double[]{p.getX()+0.5,p.getY(),p.getZ()+0.5};
        throw new IllegalArgumentException("Position erwartet: [x,y,z]");
    }

    // --- Weltkarte ------------------------------------------------------------------

    /** Lesezeiger über genau die Chunks, die das Spiel ohnehin geladen hat. Merkt sich Ungeladenes. */
    private static final class Welt {
        final ServerLevel lv;
        /**
         * Memoizes every state read, keyed by packed coordinates. A job therefore keeps seeing the
         * states from its first read, even if blocks change while it runs over several ticks.
         */
        final Map<Long, BlockState> cache = new HashMap<>();
        final BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        /**
         * Set once any read fell outside the height range or into an unloaded chunk.
         */
        boolean unbekannt;
        Welt(ServerLevel lv) { this.lv = lv; }

        BlockState st(int x, int y, int z) {
            // Packs the low 26 bits of x at bit 38, the low 26 bits of z at bit 12, and y+2048 in
            // 12 bits; e.g. x=1, z=2, y=64 -> (1<<38)|(2<<12)|2112.
            long k = ((long)(x&0x3ff_ffff)<<38) | ((long)(z&0x3ff_ffff)<<12) | ((y + 2048)&0xfff);
            BlockState b = cache.get(k);
            if (b != null) return b;
            mp.set(x,y,z);
            // hasChunkAt is checked before getBlockState so no chunk is loaded; such positions and
            // ones outside the height range are treated as bedrock, which is solid.
            if (y < lv.getMinY() || y >= lv.getMaxY() || !lv.hasChunkAt(mp)) {
                unbekannt = true;
                b = Blocks.BEDROCK.defaultBlockState(); // im Zweifel: fester Block
            } else {
                b = lv.getBlockState(mp);
            }
            cache.put(k, b);
            return b;
        }
        /** Oberkante der Kollisionsform des Blocks, sonst 0. */
        double oben(int x, int y, int z) {
            BlockState b = st(x,y,z);
            if (b.isAir()) return 0;
            mp.set(x,y,z);
            // Top of the collision shape, e.g. 0.5 for a bottom slab and 1.0 for a full block;
            // fences reach 1.5.
            VoxelShape sh = b.getCollisionShape(lv, mp);
            return sh.isEmpty() ? 0 : sh.max(Direction.Axis.Y);
        }
    }

    // --- Örtliche Begehbarkeit ------------------------------------------------------

    /** Dinge, in denen ein Bewohner nicht stehen will, obwohl sie weich sind oder wie Luft aussehen. */
    private static boolean gefahr(BlockState b) {
        // Used both for the floor in stand and for the body blocks in frei, so a hazard rejects a
        // spot in either role.
        return b.getFluidState().is(FluidTags.LAVA)
            || b.is(BlockTags.FIRE)
            || b.is(Blocks.CACTUS) || b.is(Blocks.MAGMA_BLOCK) || b.is(Blocks.SWEET_BERRY_BUSH)
            || b.is(Blocks.WITHER_ROSE) || b.is(Blocks.POWDER_SNOW)
            || b.is(Blocks.CAMPFIRE) || b.is(Blocks.SOUL_CAMPFIRE) || b.is(Blocks.COBWEB);
    }

    /**
     * Prüft, ob ein einzelner Block durchquert werden kann.
     * @return Kosten des Durchquerens (Tür, Wasser), -1 wenn nicht passierbar
     */
    private static double frei(Welt w, int x, int y, int z, Opt o) {
        BlockState b = w.st(x,y,z);
        if (gefahr(b)) return -1;
        double h = w.oben(x,y,z);
        double zusatz = 0;
        // The 0.1 threshold lets thin shapes such as carpets (height 0.0625) pass for free; above
        // it, only wooden doors and fence gates pass, at extra cost 1.5.
        if (h > 0.1) {
            if (o.tuer && (b.is(BlockTags.WOODEN_DOORS) || b.is(BlockTags.FENCE_GATES))) zusatz = 1.5;
            else return -1; // fester Körper im Weg
        }
        // Water adds 2.0 on top, so a flooded gate costs 3.5.
        if (b.getFluidState().is(FluidTags.WATER)) {
            if (!o.wasser) return -1;
            zusatz += 2.0;
        }
        return zusatz;
    }

    /**
     * Begehbarkeit für einen Stand auf dem Block bei ys, die Füße bei ys+1, der Kopf bei ys+2.
     * @return Bodenhöhe oder NaN, kosten im Parameter
     */
    private static double stand(Welt w, int x, int ys, int z, Opt o, double[] kosten) {
        double top = w.oben(x,ys,z);
        BlockState sb = w.st(x,ys,z);
        // A floor lower than 0.4 does not count, but a bottom slab at 0.5 does. With wasser, a
        // water block carries at a virtual height of 0.5.
        if (top < 0.4 || gefahr(sb)) { // kein fester Boden
            if (!o.wasser || !sb.getFluidState().is(FluidTags.WATER)) return Double.NaN;
            top = 0.5; // Wasser trägt
        }
        // Feet and head blocks must both be passable; their costs are summed.
        double k1 = frei(w,x,ys+1,z,o); if (k1 < 0) return Double.NaN;
        double k2 = frei(w,x,ys+2,z,o); if (k2 < 0) return Double.NaN;
        if (top > 0.95 && w.oben(x,ys+1,z) > 0.1 && k1 == 0) return Double.NaN; // Fußblock hat eine Kollisionsform
        // kosten[0] is written only on success, so after a NaN it still holds an earlier value.
        kosten[0] = k1 + k2;
        // E.g. a full block at ys=63 gives 64.0 and a bottom slab gives 63.5.
        return ys + top;
    }

    /** Sucht in einer Säule von vonY abwärts bis minY den ersten begehbaren Stand. */
    private static int saeule(Welt w, int x, int z, int vonY, int minY, Opt o, double[] k) {
        // Scans downward, so the highest standable spot in the range wins; Integer.MIN_VALUE means
        // none. On a hit, k holds that spot's cost.
        for (int ys = vonY; ys >= minY; ys--)
            if (!Double.isNaN(stand(w,x,ys,z,o,k))) return ys;
        return Integer.MIN_VALUE;
    }

    // --- Öffentliche Fragen ohne Zeitdruck ----------------------------------------

    /** Bodenhöhe unter einer Lotlinie, über oder auf dem Boden, NaN wenn darunter kein Stand ist. */
    public double stehhoehe(ServerLevel level, double x, double y, double z) {
        Welt w = new Welt(level);
        double[] k = new double[1];
        // For y=64.2 this checks floor blocks 65 down to 61, so a walker standing at 64.0 on block
        // 63 is found.
        int ys = saeule(w, (int)Math.floor(x), (int)Math.floor(z), (int)Math.floor(y)+1, (int)Math.floor(y)-3, new Opt(), k);
        // saeule returns only the block index, so stand is called again to get the height.
        return ys == Integer.MIN_VALUE ? Double.NaN : stand(w, (int)Math.floor(x), ys, (int)Math.floor(z), new Opt(), k);
    }

    /** Nächster begehbarer Stand im Umkreis von höchstens 8 Blöcken, nur im geladenen Land. */
    public double[] naechster(ServerLevel level, Object pos, int radius) {
        double[] p = vec(pos);
        // The radius is clamped to 0..8.
        return naechsteMitte(new Welt(level), p, Math.max(0,Math.min(8,radius)), new Opt());
    }
    /**
     * Scans (2r+1)^2 columns, each from by+2 down to by-4. The score is squared horizontal
     * distance plus twice the height difference: a neighbor 0.5 off scores 1+1=2 and beats the own
     * column 1.5 off (3). Ties keep the first column because the test is strict <. Returns null if
     * no column has a spot.
     */
    private static double[] naechsteMitte(Welt w, double[] p, int r, Opt o) {
        int bx = (int)Math.floor(p[0]), bz = (int)Math.floor(p[2]), by = (int)Math.floor(p[1]);
        double best = Double.MAX_VALUE; double[] res = null;
        double[] k = new double[1];
        for (int dx=-r; dx<=r; dx++) for (int dz=-r; dz<=r; dz++) {
            int ys = saeule(w, bx+dx, bz+dz, by+2, by-4, o, k);
            if (ys == Integer.MIN_VALUE) continue;
            double h = stand(w, bx+dx, ys, bz+dz, o, k);
            double d = dx*dx + dz*dz + 2*Math.abs(h - p[1]);
            if (d < best) { best = d; res = new double[]{bx+dx+0.5, h, bz+dz+0.5}; }
        }
        return res;
    }

    // --- Die Suche, in Abschnitten für den Spieltick ---------------------

    private static final class Knoten implements Comparable<Knoten> {
        /**
         * ys is the floor block, h the standing height, g the cost so far, f = g + heuristic, von
         * the predecessor and zu the closed mark.
         */
        final int x, ys, z; final double h; double g, f; Knoten von; boolean zu;
        Knoten(int x,int ys,int z,double h){this.x=x;this.ys=ys;this.z=z;this.h=h;}
        /**
         * Orders by f alone.
         */
        @Override public int compareTo(Knoten o){ return Double.compare(f,o.f); }
    }
    /**
     * Four straight steps first, then four diagonal steps.
     */
    private static final int[][] RICHT = {{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}};

    private static final class Job {
        final Ergebnis erg;
        final Welt w;
        final Opt o;
        final ServerLevel level;
        final double[] von, nach;
        int sx,sys,sz, gx,gz,gy;
        String key;
        boolean init;
        /**
         * Every node ever created, by packed key; its size is the node count checked against
         * maxKnoten.
         */
        final Map<Long,Knoten> alle = new HashMap<>();
        /**
         * A node may be added again when its cost improves; closed nodes are skipped when polled.
         */
        final PriorityQueue<Knoten> offen = new PriorityQueue<>();
        /**
         * The closed node with the smallest heuristic so far; it is the target of a partial path.
         */
        Knoten naechster; double naechsterH = Double.MAX_VALUE;
        /**
         * Accumulated over all slices; turned into erg.ms.
         */
        long nsGesamt;

        Job(ServerLevel level, Opt o, double[] von, double[] nach, Ergebnis erg) {
            this.level = level;
            // Each job gets its own Welt, so block caches are not shared between jobs.
            this.w = new Welt(level);
            this.o = o; this.von = von; this.nach = nach; this.erg = erg;
        }

        /** @return false wenn Start, Ziel oder eine identische Strecke sofort entschieden sind */
        boolean initialisieren() {
            // Set first, so laufen never runs initialization twice.
            init = true;
            long t0 = System.nanoTime();
            // The start snaps within radius 1 and the goal within radius 2; the goal is only
            // looked up if a start was found.
            double[] s = naechsteMitte(w, von, 1, o);
            double[] z = s==null ? null : naechsteMitte(w, nach, 2, o);
            if (s == null || z == null) { erg.status = "keinweg"; nsGesamt += System.nanoTime()-t0; erg.ms = nsGesamt/1e6; return false; }

            // Built from dimension, snapped integer endpoints and options, e.g.
            // "<dimension>|10,64,-3>20,65,4|110113/6000", so raw positions that snap to the same
            // spots share an entry.
            key = level.dimension().identifier()+"|"
                + (int)Math.floor(s[0])+","+(int)Math.floor(s[1])+","+(int)Math.floor(s[2])+">"
                + (int)Math.floor(z[0])+","+(int)Math.floor(z[1])+","+(int)Math.floor(z[2])+"|"+o.key();
            Cached c = CACHE.get(key);
            // A hit needs an age of at most CACHE_TTL ticks, and every segment must still pass
            // sichtStat in lenient mode; the cached array itself is handed out.
            if (c != null && tickNo - c.tick() <= CACHE_TTL && gueltig(w, o, c.weg())) {
                erg.status = c.status(); erg.weg = c.weg(); erg.kosten = c.kosten();
                erg.zwischengespeichert = true; statCache += 1;
                nsGesamt += System.nanoTime()-t0; erg.ms = nsGesamt/1e6;
                return false;
            }
            // The goal height is rounded, and heur and ziel compare against it.
            gy = (int)Math.round(z[1]);
            double[] k = new double[1];
            // Finds the start's floor block from one above the snapped height down to two below.
            // If nothing is found, floor(s[1]-1e-3) is used, e.g. 64.0 -> 63.
            int sysReal = saeule(w, (int)Math.floor(s[0]), (int)Math.floor(s[2]), (int)Math.floor(s[1])+1, (int)Math.floor(s[1])-2, o, k);
            sx=(int)Math.floor(s[0]); sz=(int)Math.floor(s[2]);
            sys = sysReal == Integer.MIN_VALUE ? (int)Math.floor(s[1]-1e-3) : sysReal;
            gx=(int)Math.floor(z[0]); gz=(int)Math.floor(z[2]);
            // Uses the snapped height s[1] as the start height.
            Knoten st = new Knoten(sx,sys,sz,s[1]); st.g=0; st.f=heur(st);
            alle.put(kk(sx,sys,sz), st); offen.add(st);
            nsGesamt += System.nanoTime()-t0;
            return true;
        }

        /**
         * Straight steps cost 1 and diagonals 1.414, approximated as max + 0.41*min; height counts
         * half, e.g. dx=3, dz=1, dy=2 -> 3+0.41+1 = 4.41.
         */
        double heur(Knoten n){ double dx=Math.abs(n.x-gx), dz=Math.abs(n.z-gz), dy=Math.abs(n.h-gy);
            return Math.max(dx,dz) + 0.41*Math.min(dx,dz) + 0.5*dy; }

        /**
         * The same packing as Welt.st, with the floor block y.
         */
        static long kk(int x,int y,int z){ return ((long)(x&0x3ff_ffff)<<38)|((long)(z&0x3ff_ffff)<<12)|((y+2048)&0xfff); }

        /**
         * The goal column must match exactly; the height only needs to be within 1.6.
         */
        boolean ziel(Knoten n){ return n.x==gx && n.z==gz && Math.abs(n.h-gy) <= 1.6; }

        /** Läuft maximal ns lang. @return true wenn die Suche beendet ist */
        boolean laufen(long ns) {
            long ende = System.nanoTime() + ns;
            long t0 = System.nanoTime();
            // If initialization already decided the result, the search counts as done. t0 is reset
            // because initialisieren adds its own time to nsGesamt.
            if (!init) { if (!initialisieren()) return true; t0 = System.nanoTime(); }
            int n = 0;
            while (!offen.isEmpty()) {
                // The clock is read only every 8th iteration. On timeout the status stays "laeuft"
                // and the open set survives for the next slice.
                if ((++n & 7) == 0 && System.nanoTime() > ende) { nsGesamt += System.nanoTime()-t0; erg.knoten = alle.size(); return false; }
                // alle also counts open nodes, so the cap limits every node created; hitting it
                // ends the search as "zeit".
                if (alle.size() > o.maxKnoten) { nsGesamt += System.nanoTime()-t0; abschluss("zeit"); return true; }
                Knoten k = offen.poll();
                if (k.zu) continue;
                k.zu = true;
                double hd = heur(k);
                if (hd < naechsterH) { naechsterH = hd; naechster = k; }
                if (ziel(k)) { nsGesamt += System.nanoTime()-t0; weg(k,"fertig"); return true; }
                nachbarn(k);
            }
            // The open set ran empty without reaching the goal.
            nsGesamt += System.nanoTime()-t0; abschluss("keinweg"); return true;
        }

        /**
         * With teilweise and a closest node other than the start (von != null), both callers'
         * statuses become "teil" with a path to that node. Otherwise only the status is set and
         * weg stays as it was, initially empty.
         */
        void abschluss(String status) {
            if (o.teilweise && naechster != null && naechster.von != null) weg(naechster, status.equals("zeit")||status.equals("keinweg") ? "teil" : status);
            else { erg.status = status; erg.knoten = alle.size(); erg.ms = nsGesamt/1e6; }
        }

        /**
         * Walks the predecessor chain back to the start. kosten is the end node's g, taken before
         * smoothing.
         */
        void weg(Knoten ende, String status) {
            List<Knoten> pfad = new ArrayList<>();
            for (Knoten k = ende; k != null; k = k.von) pfad.add(0,k);
            erg.kosten = ende.g;
            List<double[]> pts = new ArrayList<>();
            for (Knoten k : pfad) pts.add(new double[]{k.x+0.5, k.h, k.z+0.5});
            // Smoothing needs at least three points.
            if (o.glatt && pts.size() > 2) pts = glaetten(pts);
            erg.weg = pts.toArray(new double[0][]);
            erg.status = status; erg.knoten = alle.size(); erg.ms = nsGesamt/1e6;
        }

        /** Lässt Zwischenpunkte weg, solange der nächste Punkt auf gerader Linie erreichbar ist. */
        private List<double[]> glaetten(List<double[]> in) {
            // Greedy: from point i, try the farthest point and step back until there is a clear
            // line; i+1 is taken without a check. E.g. with 5 points, if 0->4 is blocked but 0->3
            // is clear, the output is 0, 3, 4.
            List<double[]> out = new ArrayList<>();
            out.add(in.get(0));
            for (int i=0; i<in.size()-1; ) {
                int j = in.size()-1;
                while (j > i+1 && !sicht(in.get(i), in.get(j))) j--;
                out.add(in.get(j)); i = j;
            }
            return out;
        }
        private boolean sicht(double[] a, double[] b) {
            // Strict mode, so shortcuts need all three lines and never cross doors or water.
            return sichtStat(w, o, a, b, false);
        }

        /**
         * Tries all eight directions and relaxes the costs of the neighbor nodes.
         */
        void nachbarn(Knoten k) {
            // Reused for every direction; saeule and stand leave the spot's cost in it.
            double[] kost = new double[1];
            for (int[] d : RICHT) {
                int nx=k.x+d[0], nz=k.z+d[1];
                boolean diag = d[0]!=0 && d[1]!=0;
                // From one above the current floor down to fall+1 below; e.g. h=64.0 and fall=3
                // scans floors 65 down to 60, i.e. heights 66 down to 61.
                int von = (int)Math.floor(k.h)+1, bis=(int)Math.floor(k.h)-o.fall-1;
                int ys = saeule(w, nx, nz, von, bis, o, kost);
                if (ys == Integer.MIN_VALUE) continue;
                double h = stand(w, nx, ys, nz, o, kost);
                double zusatz = kost[0];
                double dh = h - k.h;
                // Rises above 1.05 are never allowed, rises of 0.6 to 1.05 only with sprung, and
                // drops only up to fall.
                if (dh > 1.05) continue;
                if (dh > 0.6 && !o.sprung) continue;
                if (-dh > o.fall+0.01) continue;
                if (dh > 0.6) { // Sprung: darüber braucht es Platz
                    // A jump needs the block three above the current floor to be free too, so the
                    // head clears it on the way up.
                    if (frei(w,k.x,k.ys+3,k.z,o) < 0) continue;
                    zusatz += 0.7;
                }
                // E.g. a 3-block drop adds 0.75.
                if (dh < -0.6) zusatz += 0.25*(-dh); // Fallen tut weh, ein wenig jedenfalls.
                if (diag) { // diagonal nur, wenn beide Ecken frei sind
                    // The floor block under the higher of the two heights, e.g. 64.0 -> 63 and
                    // 64.5 -> 64.
                    int hy = (int)Math.floor(Math.max(h, k.h) - 0.01);
                    // Stops diagonal moves from cutting corners past solid blocks.
                    if (!eckeFrei(k.x+d[0], k.z, hy) || !eckeFrei(k.x, k.z+d[1], hy)) continue;
                }
                double schritt = diag ? 1.414 : 1.0;
                long key = kk(nx,ys,nz);
                Knoten n = alle.get(key);
                double g = k.g + schritt + zusatz;
                if (n == null) {
                    n = new Knoten(nx,ys,nz,h); n.g=g; n.von=k; n.f=g+heur(n);
                    alle.put(key, n); offen.add(n);
                } else if (g < n.g && !n.zu) { n.g=g; n.von=k; n.f=g+heur(n); offen.add(n); }
            }
        }
        private boolean eckeFrei(int x, int z, int yFuss) {
            // Both body blocks must be passable, and the lower one must be free of cost, so no
            // door or water at a corner.
            return frei(w,x,yFuss+1,z,o) >= 0 && frei(w,x,yFuss+2,z,o) >= 0 && frei(w,x,yFuss+1,z,o)==0;
        }
    }

    /** @param tuerOk true: nur die Mittellinie, größere Höhensprünge und Türen/Wasser erlaubt; false: auch die Seitenlinien, strenger */
    static boolean sichtStat(Welt w, Opt o, double[] a, double[] b, boolean tuerOk) {
        // Points at the same spot horizontally count as visible.
        double dx=b[0]-a[0], dz=b[2]-a[2], len=Math.sqrt(dx*dx+dz*dz);
        if (len < 1e-6) return true;
        // With samples every 0.35, the allowed height change is 0.55 per sample plus 1; e.g. len
        // 3.5 -> 10 samples -> 6.5.
        if (Math.abs(b[1]-a[1]) > 0.55*(len/0.35) + 1.0) return false; // Höhenunterschied zu groß für die Strecke
        // A sideways offset of 0.30, perpendicular to the line, for the two side lines.
        double nx=-dz/len*0.30, nz=dx/len*0.30;
        double hVor = a[1];
        double[] k = new double[1];
        // E.g. len 1.0 -> 3 samples at t = 0.35, 0.7, 1.0; the last sample is clamped to the
        // endpoint.
        for (int s=1,schritte=(int)Math.ceil(len/0.35); s<=schritte; s++) {
            double t = Math.min(1, s*0.35/len);
            double px=a[0]+dx*t, pz=a[2]+dz*t;
            for (int side=-1; side<=1; side++) {
                if (side != 0 && tuerOk) continue;
                int cx=(int)Math.floor(px+nx*side), cz=(int)Math.floor(pz+nz*side);
                // A narrow column window around the previous center height; unloaded columns yield
                // no spot and fail the line.
                int ys = saeule(w, cx, cz, (int)Math.floor(hVor)+1, (int)Math.floor(hVor)-1, o, k);
                if (ys == Integer.MIN_VALUE) return false;
                double h = stand(w, cx, ys, cz, o, k);
                // Side lines are also compared against the center height, since only the center
                // line updates hVor.
                if (Math.abs(h-hVor) > (tuerOk ? 1.1 : 0.55)) return false;
                if (side == 0) hVor = h;
                // Doors and water on the center line block a shortcut, so smoothing keeps the
                // points around them.
                if (!tuerOk && k[0] > 0 && side==0) return false; // Tür oder Wasser
            }
        }
        return true;
    }

    private static boolean gueltig(Welt w, Opt o, double[][] weg) {
        // Checked in lenient mode, so a segment shortened in strict mode passes as long as the
        // terrain has not changed.
        for (int i=0; i+1<weg.length; i++) if (!sichtStat(w,o,weg[i],weg[i+1],true)) return false;
        return true;
    }

    // --- Aufrufe ------------------------------------------------------------------

    /**
     * @return Ergebnis; status "laeuft", solange die Suche in den folgenden Spielticks weiterläuft
     */
    public Ergebnis suche(ServerLevel level, Object von, Object nach, Object optionen) {
        Opt o = opt(optionen);
        Ergebnis erg = new Ergebnis(); erg.id = ++idZaehler;
        Job j = new Job(level, o, vec(von), vec(nach), erg);
        statSuchen += 1;
        // zeitMs ist ein Wunsch; begrenzt wird er durch das restliche synchrone Budget dieses Ticks.
        long erlaubt = Math.max(0, Math.min((long)(o.zeitMs * 1e6), SYNC_BUDGET_NS - syncNs));
        boolean fertig = false;
        if (erlaubt > 0) { long t0 = System.nanoTime(); fertig = j.laufen(erlaubt); syncNs += System.nanoTime()-t0; statSyncMax = Math.max(statSyncMax, syncNs); }
        if (fertig) {
            // Done synchronously: counted, and stored in the cache when it qualifies.
            statNs += (long)(erg.ms*1e6); zaehle(erg.status); ablegen(j);
            return erg;
        }
        // Such a result is never run and keeps status "zeit".
        if (JOBS.size() >= MAX_JOBS) { erg.status = "zeit"; return erg; } // zu viele laufende Suchen
        JOBS.add(j);
        return erg;
    }

    private static void zaehle(String status){
        // Every status other than fertig and teil counts as no route, including "zeit".
        if (status.equals("fertig")) statFertig += 1; else if (status.equals("teil")) statTeil += 1; else statKein += 1;
    }
    private static void ablegen(Job j) {
        // Only fresh results with a path are stored; cache hits are not stored again.
        if (!j.erg.zwischengespeichert && (j.erg.status.equals("fertig") || j.erg.status.equals("teil")))
            CACHE.put(j.key, new Cached(j.erg.weg, j.erg.status, j.erg.kosten, tickNo));
    }

    /**
     * Momentaufnahme der Zählwerke seit dem letzten Leeren.
     */
    public String statistik() {
        // The cache share is guarded against division by zero when no search has run.
        return String.format(
            "nav: %d Suchen (%d aus dem Cache = %.0f %%), %d fertig / %d teil / %d kein Weg, Suchzeit gesamt %.1f ms, Nav.tick gesamt %.1f ms (größter Tick %.2f ms), größte synchrone Zeit je Tick %.2f ms, %d laufend",
            statSuchen, statCache, statSuchen == 0 ? 0 : 100.0*statCache/statSuchen,
            statFertig, statTeil, statKein, statNs/1e6, statTickNs/1e6, statMaxTickNs/1e6, statSyncMax/1e6, JOBS.size());
    }
    /** Setzt die Zählwerke auf Null. */
    public void statistikLeeren() { statSuchen=statCache=statFertig=statTeil=statKein=statNs=statTickNs=statMaxTickNs=statSyncMax=0; }

    /**
     * Removes a queued job; its result keeps status "laeuft".
     */
    public void abbrechen(Object ergebnis) { if (ergebnis instanceof Ergebnis e) JOBS.removeIf(j -> j.erg == e); }

    /**
     * Erklärt in Worten, ob und warum ein Weg im Cache steht oder nicht.
     */
    public String pruefeCache(ServerLevel level, Object von, Object nach, Object optionen) {
        // Uses the same snapping and key as initialisieren, but only reports the age instead of
        // checking CACHE_TTL; the get also refreshes the entry's LRU position.
        Opt o = opt(optionen);
        Welt w = new Welt(level);
        double[] s = naechsteMitte(w, vec(von), 1, o), z = naechsteMitte(w, vec(nach), 2, o);
        if (s == null || z == null) return "Start/Ziel nicht begehbar";
        String key = level.dimension().identifier()+"|"
            + (int)Math.floor(s[0])+","+(int)Math.floor(s[1])+","+(int)Math.floor(s[2])+">"
            + (int)Math.floor(z[0])+","+(int)Math.floor(z[1])+","+(int)Math.floor(z[2])+"|"+o.key();
        Cached c = CACHE.get(key);
        if (c == null) return "kein Eintrag, Schlüssel "+key+", Cache: "+CACHE.keySet();
        for (int i=0; i+1<c.weg().length; i++) if (!sichtStat(w,o,c.weg()[i],c.weg()[i+1],true)) return "ungültig bei Segment "+i;
        return "gültig, Alter "+(tickNo-c.tick())+" Ticks";
    }

    // --- Der laufende Bewohnerweg ----------------------------------------------

    public static final class Folger {
        private final ServerLevel level;
        private final Object opt;
        /**
         * planZiel is the goal the current plan was made for.
         */
        private double[] ziel, planZiel;
        private Ergebnis erg, pending;
        /**
         * idx points at the current waypoint in erg.weg.
         */
        private int idx, planTick = -1000;
        /**
         * Created through folger().
         */
        Folger(ServerLevel level, Object opt) { this.level = level; this.opt = opt; }

        public void ziel(Object pos) { ziel = Nav.vec(pos); }
        public String status() { return erg == null ? "keinziel" : erg.status; }
        public Ergebnis ergebnis() { return erg; }

        public boolean angekommen(Object pos) {
            if (ziel == null) return false;
            double[] p = Nav.vec(pos);
            // Arrived means within 1 block horizontally and 2 vertically of the goal.
            return Math.abs(p[0]-ziel[0]) < 1.0 && Math.abs(p[2]-ziel[2]) < 1.0 && Math.abs(p[1]-ziel[1]) < 2.0;
        }

        /** Gibt den nächsten Wegpunkt, oder null wenn es zur Zeit keinen gibt. Plant selbst nach. */
        public double[] schritt(Object pos) {
            if (ziel == null) return null;
            double[] p = Nav.vec(pos);
            if (angekommen(pos)) return null;
            // Replan when there is no plan, the plan is over 100 ticks old, the goal moved 2 or
            // more blocks (Manhattan, horizontal), or a failed result is over 40 ticks old.
            boolean neu = erg == null || planZiel == null
                || tickNo - planTick > 100
                || Math.abs(planZiel[0]-ziel[0]) + Math.abs(planZiel[2]-ziel[2]) >= 2.0
                || ((erg.status.equals("keinweg") || erg.status.equals("zeit")) && tickNo - planTick > 40);
            // No new search is started while the current result is still running.
            if (neu && (erg == null || !erg.status.equals("laeuft"))) {
                Ergebnis alt = erg;
                Ergebnis e = INSTANCE.suche(level, p, ziel, opt);
                planTick = tickNo; planZiel = ziel.clone();
                // The old path is followed until the pending result leaves "laeuft".
                if (e.status.equals("laeuft") && alt != null && alt.weg.length > 0) pending = e; // alten Weg weiter nutzen, bis der neue fertig ist
                else { erg = e; idx = 0; pending = null; }
            }
            // A finished pending result replaces the route from its first point.
            if (pending != null && !pending.status.equals("laeuft")) { erg = pending; idx = 0; pending = null; }
            if (erg == null || erg.weg.length == 0) return null;
            while (idx < erg.weg.length-1 && Math.abs(p[0]-erg.weg[idx][0]) < 0.6 && Math.abs(p[2]-erg.weg[idx][2]) < 0.6) idx++;
            // The loop above skips waypoints already within 0.6 horizontally but never passes the
            // last one.
            return erg.weg[Math.min(idx, erg.weg.length-1)];
        }
    }
    /**
     * Each call returns a new follower with its own plan state.
     */
    public Folger folger(ServerLevel level, Object optionen) { return new Folger(level, optionen); }

    // --- Spieltick ----------------------------------------------------------

    public int laufende() { return JOBS.size(); }
    /**
     * Running jobs keep their results; only stored routes are dropped.
     */
    public void cacheLeeren() { CACHE.clear(); }
    /**
     * Reports the queue length and cache size.
     */
    public String info() { return "nav: "+JOBS.size()+" laufende Suchen, "+CACHE.size()+" Wege im Cache"; }

    /**
     * tickNo and syncNs change on every tick, even with no jobs; time is only measured when jobs
     * exist.
     */
    static void tick() {
        tickNo++;
        syncNs = 0; // das synchrone Budget gilt je Spieltick neu
        if (JOBS.isEmpty()) return;
        long tickStart = System.nanoTime();
        try { tick0(); } finally {
            long d = System.nanoTime() - tickStart;
            statTickNs += d; statMaxTickNs = Math.max(statMaxTickNs, d);
        }
    }
    /**
     * Each job gets the remaining budget divided by the jobs still due, but at least 0.3 ms; e.g.
     * 2.5 ms with 4 jobs gives the first job 0.625 ms.
     */
    private static void tick0() {
        long rest = TICK_BUDGET_NS;
        int n = JOBS.size();
        // Limited to the initial count, so a re-appended job does not run twice in one tick. Jobs
        // not reached stay at the front for the next tick.
        for (int i=0; i<n && rest > 0 && !JOBS.isEmpty(); i++) {
            Job j = JOBS.remove(0);
            long t0 = System.nanoTime();
            boolean fertig = j.laufen(Math.max(300_000, rest/Math.max(1, n-i)));
            rest -= System.nanoTime()-t0;
            // A finished job is counted, cached when it qualifies, and announced as a "navFertig"
            // event with its result.
            if (fertig) { statNs += (long)(j.erg.ms*1e6); zaehle(j.erg.status); ablegen(j); Events.fire("navFertig", j.erg); }
            else JOBS.add(j);
        }
    }
}
