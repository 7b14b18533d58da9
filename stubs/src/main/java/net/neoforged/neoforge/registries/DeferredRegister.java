// Stand-in for the host (NeoForge): not the real class; only what CryoCore calls.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

/** Entries of one registry for one mod; each value is made once, on first get(). */
public final class DeferredRegister<T> {
    private DeferredRegister() {}

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registry, String namespace) {
        // Both arguments are ignored; NeoForge names entries by them.
        return new DeferredRegister<>();
    }

    public <I extends T> Supplier<I> register(String name, Supplier<? extends I> factory) {
        return new Supplier<>() {
            private I value;
            @Override public synchronized I get() { return value != null ? value : (value = factory.get()); }
        };
    }

    /** The stand-in needs no registration event: entries are made lazily. */
    public void register(IEventBus modBus) {
    }
}
