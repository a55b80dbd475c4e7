// Stand-in for the Bukkit API: only the members ShadowReports and bStats call.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration read from and written to YAML with SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() {
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) {
            options = new YamlConfigurationOptions();
        }
        return (YamlConfigurationOptions) options;
    }

    @Override
    public String saveToString() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setSplitLines(false);
        dump.setAllowUnicode(true);
        Yaml yaml = new Yaml(new Representer(dump), dump);
        Map<String, Object> values = toMap();
        String body = values.isEmpty() ? "" : yaml.dump(values);
        String header = options().header();
        if (header == null || header.isEmpty()) {
            return body;
        }
        StringBuilder out = new StringBuilder();
        for (String line : header.split("\n", -1)) {
            out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        }
        return out.append('\n').append(body).toString();
    }

    /** Replaces the contents with the YAML text; map keys become strings and maps become sections. */
    public void loadFromString(String contents) {
        // YAML syntax errors and a top level that is not a map throw unchecked exceptions in this
        // stub, while Bukkit's loadFromString throws the checked InvalidConfigurationException.
        Object top = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        if (top != null && !(top instanceof Map)) {
            throw new IllegalArgumentException("Top level is not a Map.");
        }
        map.clear();
        if (top != null) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) top).entrySet()) {
                set(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
    }

    /** The file's configuration; a missing file gives an empty one, a broken one is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) {
            return config;
        }
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            logger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (BufferedReader in = new BufferedReader(reader)) {
            config.loadFromString(in.lines().collect(Collectors.joining("\n")));
        } catch (IOException | RuntimeException e) {
            logger().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    private static Logger logger() {
        return Bukkit.getServer() == null ? Logger.getLogger("Bukkit") : Bukkit.getLogger();
    }
}
