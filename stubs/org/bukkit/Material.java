// Stand-in for the Paper server API, not the real one: only what SeasonFlow and the stand-in console call.
package org.bukkit;

import java.util.Locale;

/** Block and item types: only those that config.yml and the tests name. */
public enum Material {
    DIAMOND_ORE,
    DEEPSLATE_DIAMOND_ORE,
    BREAD,
    DIRT;

    /** Finds a material by name in any case, with or without the minecraft: namespace. */
    public static Material matchMaterial(String name) {
        // Bukkit also strips other non-word characters from the name; this stub keeps them.
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        key = key.startsWith("MINECRAFT:") ? key.substring("MINECRAFT:".length()) : key;
        for (Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }
}
