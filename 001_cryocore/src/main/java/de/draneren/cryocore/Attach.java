package de.draneren.cryocore;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** NeoForge Data Attachments: Daten, die an einer Entity hängen und mit der Welt gespeichert werden. */
public final class Attach {

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "cryocore");

    /** Rig-JSON als String; ein leerer Wert wird nicht gespeichert. */
    public static final Supplier<AttachmentType<String>> RIG = Attach.TYPES.register("rig",
            () -> AttachmentType.builder(() -> "")
                    .serialize(Codec.STRING.fieldOf("json"), s -> !s.isEmpty())
                    .build());

    private Attach() {
    }

    /** Registriert die Typen am Mod-Bus. */
    static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }
}
