// Stand-in for the host (NeoForge): not the real class; only what CryoCore calls.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** A built config: typed values under dotted paths; get() returns the default until a file sets it. */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) { this.values = Collections.unmodifiableList(values); }

    public List<ConfigValue<?>> getValues() { return values; }

    /** Reads a plain TOML file ([section] headers, key = value); unknown or invalid entries are skipped. */
    public void load(Path file) {
        // NeoForge reads config files itself and has no such method; here a rejected entry leaves
        // the value unchanged, while NeoForge corrects an invalid entry to its default.
        if (!Files.isRegularFile(file)) return;
        List<String> lines;
        try { lines = Files.readAllLines(file); } catch (IOException e) { return; }
        String section = "";
        for (String raw : lines) {
            String l = raw.strip();
            if (l.isEmpty() || l.startsWith("#")) continue;
            if (l.startsWith("[") && l.endsWith("]")) { section = l.substring(1, l.length() - 1).strip(); continue; }
            int eq = l.indexOf('=');
            if (eq < 0) continue;
            String key = (section.isEmpty() ? "" : section + ".") + l.substring(0, eq).strip();
            String v = l.substring(eq + 1).strip();
            for (ConfigValue<?> cv : values) if (String.join(".", cv.getPath()).equals(key)) cv.parse(v);
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /** Comments and translation keys only label the file and the config screen. */
        public Builder comment(String... lines) { return this; }
        /**
         * Here translation, like comment, drops its argument, so nothing labels the file or the
         * screen.
         */
        public Builder translation(String key) { return this; }
        public Builder push(String section) { path.add(section); return this; }
        public Builder pop() { path.remove(path.size() - 1); return this; }

        private <V extends ConfigValue<?>> V add(V v) {
            values.add(v);
            return v;
        }

        private List<String> at(String name) { List<String> p = new ArrayList<>(path); p.add(name); return p; }

        public BooleanValue define(String name, boolean def) { return add(new BooleanValue(at(name), def)); }

        public <T> ConfigValue<T> define(String name, T def, Predicate<Object> validator) {
            return add(new ConfigValue<>(at(name), def, validator));
        }

        public IntValue defineInRange(String name, int def, int min, int max) { return add(new IntValue(at(name), def, min, max)); }

        public DoubleValue defineInRange(String name, double def, double min, double max) { return add(new DoubleValue(at(name), def, min, max)); }

        public ModConfigSpec build() { return new ModConfigSpec(new ArrayList<>(values)); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T def;
        private final Predicate<Object> validator;
        private T value;

        ConfigValue(List<String> path, T def, Predicate<Object> validator) {
            this.path = List.copyOf(path);
            this.def = def;
            this.validator = validator;
            this.value = def;
        }

        public List<String> getPath() { return path; }
        public T getDefault() { return def; }
        /**
         * NeoForge throws here until its config is loaded; this stub returns the default at once.
         */
        @Override public T get() { return value; }

        /** Sets the value if the validator accepts it; returns whether it did. */
        public boolean set(T v) {
            // NeoForge's set returns nothing and skips the validator, while this stub tests the
            // value and reports the outcome.
            if (v == null || !validator.test(v)) return false;
            value = v;
            return true;
        }

        @SuppressWarnings("unchecked")
        void parse(String raw) {
            Object v;
            if (raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")) v = raw.substring(1, raw.length() - 1);
            else if (raw.equals("true") || raw.equals("false")) v = Boolean.parseBoolean(raw);
            else try {
                v = def instanceof Integer ? (Object) Integer.parseInt(raw) : (Object) Double.parseDouble(raw);
            } catch (NumberFormatException e) { return; }
            if (def != null && def.getClass().isInstance(v)) set((T) v);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(List<String> path, boolean def) { super(path, def, o -> o instanceof Boolean); }
        @Override public boolean getAsBoolean() { return get(); }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        IntValue(List<String> path, int def, int min, int max) {
            super(path, def, o -> o instanceof Integer i && i >= min && i <= max);
        }
        @Override public int getAsInt() { return get(); }
    }

    public static class DoubleValue extends ConfigValue<Double> implements DoubleSupplier {
        DoubleValue(List<String> path, double def, double min, double max) {
            super(path, def, o -> o instanceof Double d && d >= min && d <= max);
        }
        @Override public double getAsDouble() { return get(); }
    }
}
