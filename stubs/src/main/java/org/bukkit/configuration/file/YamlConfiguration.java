// Stand-in for the server API: settings loaded from a YAML file through snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads YAML into nested maps with string keys; a root that is not a map is dropped without a
 * message, and load errors go to System.err rather than the server logger.
 */
public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() {
        super(new LinkedHashMap<>());
    }

    /** Empty for a missing or unreadable file. Keys are read as strings, as dotted paths name them. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try {
            Object root = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            if (root instanceof Map<?, ?> map) config.map.putAll(stringKeys(map));
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }

    private static Map<String, Object> stringKeys(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(String.valueOf(key), convert(value)));
        return result;
    }

    private static Object convert(Object value) {
        if (value instanceof Map<?, ?> map) return stringKeys(map);
        if (value instanceof List<?> list) return list.stream().map(YamlConfiguration::convert).collect(Collectors.toList());
        return value;
    }
}
