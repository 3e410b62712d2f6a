/*
 * Stand-in for the Bukkit API's JavaPlugin. The stand-in server gives each plugin its name, its
 * data folder plugins/<name>/, a logger and the commands its plugin.yml declares.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

	private Server server;
	private String name;
	private File dataFolder;
	private Logger logger;
	private Map<String, PluginCommand> commands;
	private FileConfiguration config;

	public final void init(Server server, String name, Map<String, PluginCommand> commands) {
		this.server = server;
		this.name = name;
		this.commands = commands;
		dataFolder = new File("plugins", name);
		logger = Logger.getLogger(name);
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public String getName() {
		return name;
	}

	public Server getServer() {
		return server;
	}

	public Logger getLogger() {
		return logger;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public PluginCommand getCommand(String name) {
		// Unlike Bukkit, tries only the lowercased name, not the plugin-prefixed form.
		return commands.get(name.toLowerCase());
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			// Loads the file alone, unlike Bukkit, which also sets the jar's config.yml as
			// defaults for missing paths.
			config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
		}
		return config;
	}

	/**
	 * Copies config.yml from the plugin's jar into its data folder, unless one is there.
	 */
	public void saveDefaultConfig() {
		File file = new File(dataFolder, "config.yml");
		if (file.exists()) {
			return;
		}
		dataFolder.mkdirs();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
			Files.copy(in, file.toPath());
		} catch (IOException e) {
			throw new IllegalStateException("Cannot save config.yml of " + name, e);
		}
	}
}
