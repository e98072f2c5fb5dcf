// Stand-in for the Paper server API, not the real one: only what SeasonFlow and the stand-in console call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * A YAML file read into memory. Paths are dotted keys through nested sections; a value that is
 * missing or of the wrong type gives the default.
 */
public class FileConfiguration {

    private final Object root;

    private FileConfiguration(Object root) {
        this.root = root;
    }

    /** Reads the file; a missing file gives an empty configuration. */
    public static FileConfiguration load(File file) {
        if (!file.exists()) {
            return new FileConfiguration(null);
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return new FileConfiguration(new Yaml().load(reader));
        } catch (IOException exception) {
            // Bukkit's loader logs a read error and gives an empty configuration; this stub
            // throws.
            throw new UncheckedIOException(exception);
        }
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> section)) {
                return null;
            }
            node = section.get(key);
        }
        return node;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    /** The entries of the list at the path that are sections; an absent list gives an empty one. */
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) {
                    result.add(map);
                }
            }
        }
        return result;
    }

    /** The entries of the list at the path as strings; an absent list gives an empty one. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item != null) {
                    // Bukkit keeps only strings, numbers, booleans and characters; this stub turns
                    // any entry into text.
                    result.add(item.toString());
                }
            }
        }
        return result;
    }
}
