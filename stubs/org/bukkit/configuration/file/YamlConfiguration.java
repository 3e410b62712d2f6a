/*
 * Stand-in for the Bukkit API's YamlConfiguration, on SnakeYAML: loads a file (a missing or broken
 * file gives an empty configuration, as Bukkit's does) and saves it in block style.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

	@SuppressWarnings("unchecked")
	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration config = new YamlConfiguration();
		if (file.isFile()) {
			try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
				Object loaded = new Yaml().load(reader);
				if (loaded instanceof Map) {
					// Keeps SnakeYAML's key types, so a numeric key is missed by its text; Bukkit
					// turns every key into a string.
					config.root = (Map<String, Object>) loaded;
				}
			} catch (Exception e) {
				Logger.getLogger("Bukkit").severe("Cannot load " + file + ": " + e.getMessage());
			}
		}
		return config;
	}

	@Override
	public String saveToString() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		return root.isEmpty() ? "" : new Yaml(options).dump(root);
	}
}
