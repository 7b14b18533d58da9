// Stand-in for the host (NeoForge): not the real class; only what CryoCore calls.
package net.neoforged.neoforge.network.event;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    /** Everything registered through this event's registrars. */
    public final List<PayloadRegistrar.Entry> entries = new ArrayList<>();

    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(entries, version, false); }
}
