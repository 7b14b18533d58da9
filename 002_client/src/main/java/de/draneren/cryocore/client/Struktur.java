/*
 * Keeps a bounded set of destructible voxel structures on the client, each a grid of
 * block-textured parts built from JSON. element either builds a structure from fill boxes and
 * single blocks, or applies an operation by id to one that already exists. Damage removes every
 * voxel whose center lies inside a sphere and launches some of them as splinter bodies. statik
 * then finds the pieces no longer connected to the anchor rows, and stürzen turns each one into a
 * single rigid body. All methods share the static list LISTE, so voxel totals and budgets are
 * counted across every structure.
 */
package de.draneren.cryocore.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/** Voxel-Strukturen aus echten Blöcken, zerstörbar: Treffer entfernen Voxel und werfen Splitter,
 *  nicht mehr getragene Stücke stürzen als starre Körper. Budget-begrenzt. */
final class Struktur {
    private Struktur() {}
    /** Voxel je Struktur, Voxel insgesamt, Anzahl Strukturen. */
    private static final int MAX_VOX = 1500, MAX_GESAMT = 4000, MAX_STRUKTUREN = 12;
    /** Höchstzahl Splitter pro Treffer. */
    private static final int MAX_SPLITTER = 18;

    /** Ein einzelner Voxel: Gitter-Index + Block-ID + CryoCore-Teil. */
    private static final class Stein { int ix,iy,iz; String blk; PhysRender.Part t; }
    /**
     * Per-structure state. kb is the voxel edge length in metres and ox/oy/oz is the world corner
     * of cell (0,0,0), so cell i has its center at ox+(i+0.5)*kb. Every stone with iy <= anker
     * counts as supported. The grid maps key() to a stone and holds each cell at most once.
     */
    private static final class Eintrag { String id, gruppe; double kb=0.5; double ox,oy,oz; int anker; final Map<Long,Stein> gitter = new HashMap<>(); }
    /**
     * Shifts each index by 100000 and packs it into its own 20-bit field, so indices in
     * -100000..948575 give distinct keys. For example, (0,0,0) becomes 100000<<40 | 100000<<20 |
     * 100000.
     */
    private static long key(int i,int j,int k){ return ((long)(i+100000)<<40)|((long)(j+100000)<<20)|(k+100000); }
    /** Gitter-Index auf den Bereich begrenzen, den key() eindeutig abbildet. */
    private static int idx(int v){ return Math.max(-100000, Math.min((1 << 20) - 1 - 100000, v)); }
    /**
     * Holds all live structures in creation order. suche scans it linearly by id, and
     * MAX_STRUKTUREN caps its length.
     */
    private static final List<Eintrag> LISTE = new ArrayList<>();
    /** Zufall für Splitter- und Sturzbewegung (fester Seed). */
    private static final Random RND = new Random(7L);

    /**
     * Sums the voxels of all structures; element uses this to keep a new structure within
     * MAX_GESAMT.
     */
    private static int gesamt() {
        int n = 0;
        for (Eintrag e : LISTE) n += e.gitter.size();
        return n;
    }

    /**
     * Handles one JSON element of a group whose origin is gx,gy,gz, and every "pos" in the object
     * is relative to that origin. An object without "id" is ignored.
     */
    static void element(String gruppe, double gx, double gy, double gz, JsonObject o) {
        String id = o.has("id") ? o.get("id").getAsString() : null; if (id == null) return;
        if (o.has("op")) {                                           // Operation auf einer bestehenden Struktur
            // Unknown ids and unknown op values are ignored without any effect.
            String op = o.get("op").getAsString(); Eintrag e = suche(id); if (e == null) return;
            if (op.equals("schaden") && o.has("pos") && o.get("pos").isJsonArray()) {
                JsonArray p = o.getAsJsonArray("pos"); schaden(e, gx+p.get(0).getAsDouble(), gy+p.get(1).getAsDouble(),
                    gz+p.get(2).getAsDouble(), o.has("radius") ? o.get("radius").getAsDouble() : 1.0);
            } else if (op.equals("entfernen")) { loeschen(e); LISTE.remove(e); }
            return;
        }
        var world = Minecraft.getInstance().level; if (world == null || gruppe == null) return;
        // The old structure with the same id is removed before the count check, so replacing an
        // existing id is not blocked by the structure limit.
        Eintrag alt = suche(id); if (alt != null) { loeschen(alt); LISTE.remove(alt); }   // ersetzen
        if (LISTE.size() >= MAX_STRUKTUREN) return;
        Eintrag ein = new Eintrag(); ein.id = id; ein.gruppe = gruppe;
        // The edge length defaults to 0.5 and is clamped to 0.2..1.0.
        ein.kb = Math.max(0.2, Math.min(1.0, o.has("groesse") ? o.get("groesse").getAsDouble() : 0.5));
        ein.anker = o.has("anker") ? o.get("anker").getAsInt() : 0;
        double px=0,py=0,pz=0;
        if (o.has("pos") && o.get("pos").isJsonArray()) { JsonArray p = o.getAsJsonArray("pos"); px=p.get(0).getAsDouble(); py=p.get(1).getAsDouble(); pz=p.get(2).getAsDouble(); }
        ein.ox = gx+px; ein.oy = gy+py; ein.oz = gz+pz;
        // The budget is computed after any replaced structure is gone. With 3000 voxels elsewhere
        // it is min(1500, 1000) = 1000. At 4000 or more it is zero or below, so no voxel is added
        // and the empty structure is dropped.
        int budget = Math.min(MAX_VOX, MAX_GESAMT - gesamt());
        if (o.has("fuell") && o.get("fuell").isJsonArray()) {                       // Quader von..bis mit einem Block füllen
            for (JsonElement el : o.getAsJsonArray("fuell")) {
                JsonObject r = el.getAsJsonObject(); JsonArray lo = r.getAsJsonArray("von"), hi = r.getAsJsonArray("bis");
                String blk = r.has("block") ? r.get("block").getAsString() : "minecraft:stone_bricks";
                int i0 = idx(lo.get(0).getAsInt()), i1 = idx(hi.get(0).getAsInt());
                int j0 = idx(lo.get(1).getAsInt()), j1 = idx(hi.get(1).getAsInt());
                int k0 = idx(lo.get(2).getAsInt()), k1 = idx(hi.get(2).getAsInt());
                // Boxes whose von corner exceeds bis on any axis are skipped rather than swapped.
                if (i0 > i1 || j0 > j1 || k0 > k1) continue;
                // The budget is rechecked at every loop level. neu leaves occupied cells as they
                // are without growing the grid, so where boxes overlap the first block wins.
                for (int i = i0; i <= i1 && ein.gitter.size() < budget; i++)
                for (int j = j0; j <= j1 && ein.gitter.size() < budget; j++)
                for (int k = k0; k <= k1 && ein.gitter.size() < budget; k++)
                    neu(world, ein, i, j, k, blk);
            }
        }
        if (o.has("bloecke") && o.get("bloecke").isJsonArray()) {                   // Einzelblöcke [i, j, k, block]
            for (JsonElement el : o.getAsJsonArray("bloecke")) {
                // Each entry must be an array [i, j, k, block]. Once the budget is reached, the
                // rest of the list is ignored.
                JsonArray b = el.getAsJsonArray(); if (ein.gitter.size() >= budget) break;
                neu(world, ein, b.get(0).getAsInt(), b.get(1).getAsInt(), b.get(2).getAsInt(), b.get(3).getAsString());
            }
        }
        if (ein.gitter.isEmpty()) return;                     // leere Strukturen nicht behalten
        LISTE.add(ein);
    }

    /**
     * Creates one voxel part at the cell center and scales it uniformly by kb. With kb 0.5, ox 10
     * and i 2, the center is wx = 10 + 2.5*0.5 = 11.25.
     */
    private static void neu(ClientLevel world, Eintrag ein, int i, int j, int k, String blk) {
        long kk = key(i,j,k); if (ein.gitter.containsKey(kk)) return;     // belegte Zelle bleibt
        double wx = ein.ox + (i+0.5)*ein.kb, wy = ein.oy + (j+0.5)*ein.kb, wz = ein.oz + (k+0.5)*ein.kb;
        Stein st = new Stein(); st.blk=blk; st.ix=i; st.iy=j; st.iz=k;
        st.t = Phys.tile(world, wx, wy, wz, blk);
        Phys.transformZ(st.t, new Vector3f(0,0,0), new Quaternionf(), new Vector3f((float)ein.kb,(float)ein.kb,(float)ein.kb));
        ein.gitter.put(kk, st);
    }

    /**
     * Returns the first entry with this id, or null.
     */
    private static Eintrag suche(String id){ for (Eintrag e : LISTE) if (e.id.equals(id)) return e; return null; }
    /** Schaden von außen (Kugel um einen Sprengpunkt, radius in Metern). Gleiche Logik wie ein Treffer. */
    static void schaden(String id, double cx, double cy, double cz, double radius) {
        Eintrag e = suche(id); if (e != null) schaden(e, cx, cy, cz, radius);
    }
    /**
     * Treffer-Zerstörung: ein Einschlag entfernt jeden Stein in Reichweite sofort. Ein Teil davon
     * fliegt als Physik-Splitter weg (höchstens etwa MAX_SPLITTER je Treffer); danach wird geprüft,
     * welche Stücke nicht mehr getragen werden.
     */
    private static void schaden(Eintrag e, double cx, double cy, double cz, double regRad) {
        var w = Minecraft.getInstance().level; if (w == null) return;
        // The radius is clamped to 0.2..6.0 metres. Membership is tested by voxel center, so a
        // voxel that is only partly inside is kept.
        regRad = Math.max(0.2, Math.min(6.0, regRad));
        List<Stein> inReich = new ArrayList<>();
        for (Stein s : e.gitter.values()) {
            double sx = e.ox+(s.ix+0.5)*e.kb, sy = e.oy+(s.iy+0.5)*e.kb, sz = e.oz+(s.iz+0.5)*e.kb;
            double d2 = (sx-cx)*(sx-cx)+(sy-cy)*(sy-cy)+(sz-cz)*(sz-cz);
            if (d2 <= regRad*regRad) inReich.add(s);
        }
        if (inReich.isEmpty()) return;                             // nichts getroffen
        // Every schritt-th hit voxel becomes a splinter. 17 hits give schritt 1 and 17 splinters,
        // while 40 hits give schritt 2 and 20 splinters, so the cap is approximate.
        int schritt = Math.max(1, inReich.size() / MAX_SPLITTER);
        for (int n = 0; n < inReich.size(); n++) {
            // The stone leaves the grid before statik runs, so the support search sees the hole.
            Stein s = inReich.get(n); e.gitter.remove(key(s.ix,s.iy,s.iz));
            double sx = e.ox+(s.ix+0.5)*e.kb, sy = e.oy+(s.iy+0.5)*e.kb, sz = e.oz+(s.iz+0.5)*e.kb;
            if (n % schritt == 0) splitter(w, s.blk, sx, sy, sz, e.kb, cx, cy, cz);
            s.t.discard();
        }
        statik(w, e, cx, cy, cz);            // nicht mehr getragene Stücke stürzen
    }

    /** Tragwerk-Prüfung: Steine bis zur Anker-Lage tragen; was über Nachbarn keine Verbindung
     *  dorthin mehr hat, stürzt je zusammenhängendem Stück als ein starrer Körper. */
    private static void statik(ClientLevel w, Eintrag e, double cx, double cy, double cz) {
        // The first pass is a breadth-first flood over the six face neighbours, starting from all
        // stones at or below the anchor row. haelt.add also serves as the visited check.
        Set<Long> haelt = new HashSet<>();
        ArrayDeque<Stein> bfs = new ArrayDeque<>();
        for (Stein s : e.gitter.values()) {
            if (s.iy <= e.anker) { haelt.add(key(s.ix, s.iy, s.iz)); bfs.add(s); }
        }
        int[][] dir = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};
        while (!bfs.isEmpty()) {
            Stein s = bfs.poll();
            for (int[] d : dir) {
                long k = key(s.ix + d[0], s.iy + d[1], s.iz + d[2]);
                Stein n = e.gitter.get(k);
                if (n != null && haelt.add(k)) bfs.add(n);
            }
        }
        // Every stone not reached is unsupported. The second pass splits these into face-connected
        // pieces, removing keys from offen as they are claimed, so each stone lands in exactly one
        // piece.
        Set<Long> offen = new HashSet<>();
        for (Map.Entry<Long, Stein> en : e.gitter.entrySet()) if (!haelt.contains(en.getKey())) offen.add(en.getKey());
        while (!offen.isEmpty()) {
            long start = offen.iterator().next();
            List<Stein> stück = new ArrayList<>();
            ArrayDeque<Stein> zs = new ArrayDeque<>();
            zs.add(e.gitter.get(start)); offen.remove(start);
            while (!zs.isEmpty()) {
                Stein s = zs.poll(); stück.add(s);
                for (int[] d : dir) {
                    long k = key(s.ix + d[0], s.iy + d[1], s.iz + d[2]);
                    if (offen.remove(k)) zs.add(e.gitter.get(k));
                }
            }
            // The stones leave the grid before stürzen, so later damage and statik calls no longer
            // see them.
            for (Stein s : stück) e.gitter.remove(key(s.ix, s.iy, s.iz));
            stürzen(w, e, stück, cx, cy, cz);
        }
    }

    private static void stürzen(ClientLevel w, Eintrag e, List<Stein> stück,
                                double cx, double cy, double cz) {
        int x0 = Integer.MAX_VALUE, y0 = x0, z0 = x0, x1 = Integer.MIN_VALUE, y1 = x1, z1 = x1;
        for (Stein s : stück) {
            x0 = Math.min(x0, s.ix); y0 = Math.min(y0, s.iy); z0 = Math.min(z0, s.iz);
            x1 = Math.max(x1, s.ix); y1 = Math.max(y1, s.iy); z1 = Math.max(z1, s.iz);
        }
        // Half extents and center come from the cell bounds. With x0=2, x1=4 and kb=0.5, hx =
        // 3*0.5/2 = 0.75 and mx = ox+7*0.25 = ox+1.75, midway between the outer faces at ox+1.0
        // and ox+2.5.
        double hx = (x1 - x0 + 1) * e.kb / 2, hy = (y1 - y0 + 1) * e.kb / 2, hz = (z1 - z0 + 1) * e.kb / 2;
        double mx = e.ox + (x0 + x1 + 1) * e.kb / 2, my = e.oy + (y0 + y1 + 1) * e.kb / 2, mz = e.oz + (z0 + z1 + 1) * e.kb / 2;
        // Mass grows with voxel volume: 8 stones of edge 0.5 give 0.2 + 8*0.125*3 = 3.2.
        double masse = 0.2 + stück.size() * e.kb * e.kb * e.kb * 3.0;
        Rigid.Box b = Rigid.neuMasse(w, stück.get(0).blk, mx, my, mz, hx, hy, hz, 0.10, 0.6, masse);
        // If no body is created, the piece's parts are discarded so they do not stay hanging in
        // place.
        if (b == null) { for (Stein s : stück) s.t.discard(); return; }
        b.hauptSichtbar = false;             // der Körper wird nur über die Voxel-Teile dargestellt
        b.e.discard();
        // Each stone's existing part is attached at its offset from the box center with half-edge
        // kb/2, so the piece keeps its shape while it moves.
        for (Stein s : stück) {
            double dx = e.ox + (s.ix + 0.5) * e.kb - mx, dy = e.oy + (s.iy + 0.5) * e.kb - my, dz = e.oz + (s.iz + 0.5) * e.kb - mz;
            b.vis.add(new Rigid.Box.Vis(s.t, dx, dy, dz, e.kb / 2, e.kb / 2, e.kb / 2));   // Versatz zum Mittelpunkt + Halbkanten
        }
        Vector3d sr = new Vector3d(mx - cx, my - cy, mz - cz);
        // Pushes the piece away from the impact point at a speed between 1.0 and 2.0. If the
        // center coincides with the impact point, the velocity keeps the value set by neuMasse.
        if (sr.lengthSquared() > 1e-6) b.v.set(sr.normalize().mul(1.0 + RND.nextDouble()));
        // The lifetime is 1200..1799. ebene and maske get values that differ from those of
        // splinters.
        b.ttl = 1200 + RND.nextInt(600);
        b.ebene = 2; b.maske = 3;
    }

    /** Alle Voxel einer Struktur entfernen. */
    private static void loeschen(Eintrag e) {
        // Every part is discarded before the grid is cleared, so no voxel outlives its entry.
        for (Stein s : e.gitter.values()) s.t.discard(); e.gitter.clear();
    }

    /** Trümmer-Splitter eines Treffers: kleiner Physik-Würfel aus dem Block des Voxels, fliegt
     *  von der Einschlagsstelle weg (leicht nach oben) und dreht sich zufällig. */
    private static void splitter(ClientLevel world, String blk, double px, double py, double pz,
                                 double gr, double cx, double cy, double cz) {
        double mass = 0.15;
        // The half-edge is 0.3 of the voxel edge, for example 0.15 for kb 0.5.
        double he = gr * 0.3;
        Rigid.Box b = Rigid.neuMasse(world, blk, px, py, pz, he, he, he, 0.2, 0.6, mass);
        if (b == null) return;
        // The extra 0.3 tilts the direction upward. Only if the resulting vector is near zero does
        // the direction fall back to straight up.
        Vector3d richt = new Vector3d(px - cx, py - cy + 0.3, pz - cz);
        if (richt.lengthSquared() < 1e-6) richt.set(0, 1, 0);
        // The launch speed is 2.5..6.0.
        richt.normalize().mul(2.5 + RND.nextDouble() * 3.5);
        b.v.set(richt);
        // Each spin component lies in -4..4.
        b.w.set((RND.nextDouble() - 0.5) * 8, (RND.nextDouble() - 0.5) * 8, (RND.nextDouble() - 0.5) * 8);
        // Splinters live 300..499, far shorter than falling pieces.
        b.ttl = 300 + RND.nextInt(200);
        b.ebene = 4; b.maske = 1;
    }

    /** Alle Strukturen einer Gruppe entfernen. */
    static void vergiss(String gruppe) {
        // Walks backwards so that removing by index does not skip the entry that follows.
        for (int i = LISTE.size() - 1; i >= 0; i--) {
            if (LISTE.get(i).gruppe.equals(gruppe)) { loeschen(LISTE.get(i)); LISTE.remove(i); }
        }
    }

    static void reset() {
        // Every structure's parts are discarded before the list is emptied.
        for (Eintrag e : LISTE) loeschen(e);
        LISTE.clear();
    }

    /** Anzahl aller Voxel. */
    static int anzahl() {
        return gesamt();
    }
}
