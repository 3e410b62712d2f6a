/*
 * Wraps the plugin's Bukkit configuration in typed getters and chat-colour helpers, and caches the
 * economy check. The constructor writes the default file before anything reads it, so the getters
 * always have the bundled values to fall back on. Chat messages are looked up by their full path,
 * such as "ChatMessages.NoPermission".
 */
package net.ralmeza.essentials.mysql;

import java.util.List;

import org.bukkit.ChatColor;

/**
 * Reads config.yml, which saveDefaultConfig writes from the jar on the first start. Whether the
 * economy commands and shop integrations run is decided once, when the handler is created.
 */
public class ConfigHandler {

	private EMS ems;
	/**
	 * Set once in the constructor. A later change of economy plugin is only seen by a new
	 * ConfigHandler.
	 */
	private boolean economyEnabled;

	public ConfigHandler(EMS ems) {
		this.ems = ems;
		ems.saveDefaultConfig();
		// Only the Essentials economy keeps balances in the userdata files this plugin stores.
		economyEnabled = ems.checkEconomyType().contains("Essentials");
	}

	public boolean isEconomyEnabled() {
		return economyEnabled;
	}

	public boolean getBoolean(String path) {
		return ems.getConfig().getBoolean(path);
	}

	public String getString(String path) {
		return ems.getConfig().getString(path);
	}

	public Integer getInteger(String path) {
		return ems.getConfig().getInt(path);
	}

	public Double getDouble(String path) {
		return ems.getConfig().getDouble(path);
	}

	public List<String> getStringList(String path) {
		return ems.getConfig().getStringList(path);
	}

	/**
	 * Turns '&' codes into Bukkit colour codes, so "&aSteve" in the config becomes green "Steve".
	 */
	public String getStringWithColor(String path) {
		return ChatColor.translateAlternateColorCodes('&', getString(path));
	}

	/**
	 * Placeholders are replaced after colouring, so an '&' inside a value or a name is never read
	 * as a colour code. For example, value "115.0" and player "Bob" fill %value% and %player%.
	 */
	public String getStringWithColorAndPlaceholders(String path, String value, String player) {
		return getStringWithColor(path).replace("%value%", value).replace("%player%", player);
	}
}
