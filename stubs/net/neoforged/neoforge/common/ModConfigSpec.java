// Stand-in for NeoForge's config spec: values with defaults and comments, written to and loaded from
// a TOML file with night-config.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

public class ModConfigSpec
{
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values)
    {
        this.values = values;
    }

    /** Loads the values from the file; a missing file is written first with the defaults and their comments. */
    public void load(Path file) throws IOException
    {
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance()).preserveInsertionOrder().sync().build())
        {
            if (Files.exists(file))
            {
                config.load();
            }
            else
            {
                for (ConfigValue<?> value : values)
                {
                    config.set(value.path, value.defaultValue);
                    config.setComment(value.path, value.comment);
                }
                Files.createDirectories(file.getParent());
                config.save();
            }
            for (ConfigValue<?> value : values)
            {
                value.loaded = config.get(value.path);
            }
        }
    }

    public static class Builder
    {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        /** The comment of the next value defined. */
        public Builder comment(String comment)
        {
            this.comment = comment;
            return this;
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator)
        {
            ConfigValue<List<? extends T>> value = new ConfigValue<>(path, defaultValue, comment, loaded -> loaded instanceof List<?> list && list.stream().allMatch(elementValidator));
            values.add(value);
            comment = null;
            return value;
        }

        public ModConfigSpec build()
        {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T>
    {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> validator;
        private Object loaded;

        private ConfigValue(String path, T defaultValue, String comment, Predicate<Object> validator)
        {
            this.path = List.of(path);
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
        }

        /** The value loaded from the file, or the default where the file has none or an invalid one. */
        @SuppressWarnings("unchecked")
        public T get()
        {
            return validator.test(loaded) ? (T) loaded : defaultValue;
        }
    }
}
