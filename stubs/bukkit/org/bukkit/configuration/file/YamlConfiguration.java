// Stand-in for the Minecraft server's Bukkit API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    YamlConfiguration(Map<?, ?> values) {
        super(values);
    }

    /** An unreadable file gives an empty configuration, so every getter falls back to its default. */
    public static YamlConfiguration loadConfiguration(File file) {
        // Malformed YAML throws here, while Bukkit logs it and returns an empty configuration.
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            return new YamlConfiguration(new Yaml().<Map<?, ?>>load(reader));
        } catch (IOException e) {
            return new YamlConfiguration(null);
        }
    }
}
