/*
 * Holds one object's state at a host time in milliseconds: position, velocity, angular velocity,
 * orientation and a flag bitmask. set copies every field into the existing vectors, so buffers can
 * reuse instances instead of keeping references.
 */
package de.draneren.cryocore.client.sync;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Ein Zustandsabbild eines Objekts zu einer Host-Zeit: Position, Geschwindigkeit,
 * Winkelgeschwindigkeit und Orientierung.
 */
public final class NetState {
    public static final int SLEEP = 1;

    public long t;            // Host-Zeit [ms]
    public int flags;
    public final Vector3d p = new Vector3d();
    public final Vector3d v = new Vector3d();
    public final Vector3d w = new Vector3d();
    public final Quaterniond q = new Quaterniond();

    /**
     * Tests only bit 0; other flag bits are ignored here.
     */
    public boolean schlaf() { return (flags & SLEEP) != 0; }

    public NetState set(NetState o) {
        t = o.t;
        flags = o.flags;
        p.set(o.p);
        v.set(o.v);
        w.set(o.w);
        q.set(o.q);
        return this;
    }
}
