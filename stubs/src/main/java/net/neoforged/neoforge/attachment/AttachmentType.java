// Stand-in for the host (NeoForge): not the real class; only what CryoCore calls.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.MapCodec;

import java.util.function.Predicate;
import java.util.function.Supplier;

/** A kind of data attached to entities: a default value and, if saved, a codec and a should-save test. */
public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final MapCodec<T> codec;
    private final Predicate<? super T> shouldSerialize;

    private AttachmentType(Builder<T> b) {
        defaultValue = b.defaultValue; codec = b.codec; shouldSerialize = b.shouldSerialize;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(defaultValue); }

    public T createDefault() { return defaultValue.get(); }
    public MapCodec<T> codec() { return codec; }
    public boolean shouldSerialize(T value) { return codec != null && shouldSerialize.test(value); }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private MapCodec<T> codec;
        private Predicate<? super T> shouldSerialize = v -> true;

        private Builder(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }

        public Builder<T> serialize(MapCodec<T> codec, Predicate<? super T> shouldSerialize) {
            this.codec = codec;
            this.shouldSerialize = shouldSerialize;
            return this;
        }

        public AttachmentType<T> build() { return new AttachmentType<>(this); }
    }
}
