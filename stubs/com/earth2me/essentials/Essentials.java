/*
 * Stand-in for the Essentials plugin: only what the plugin calls. One User a UUID, kept in
 * plugins/Essentials/userdata/<uuid>.yml; a player's file is written when they join (with the
 * starting balance when they have none) and when they leave. The starting balance is
 * starting-balance in plugins/Essentials/config.yml, 0 when absent.
 */
package com.earth2me.essentials;

import java.io.File;
import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Essentials extends JavaPlugin implements Listener {

	private final Map<UUID, User> users = new ConcurrentHashMap<UUID, User>();

	@Override
	public void onEnable() {
		getServer().getPluginManager().registerEvents(this, this);
	}

	public User getUser(Player player) {
		return getUser(player.getUniqueId());
	}

	public User getUser(UUID uuid) {
		return users.computeIfAbsent(uuid, id -> new User(new File(new File(getDataFolder(), "userdata"), id + ".yml")));
	}

	public ISettings getSettings() {
		// Reads config.yml on every call; Essentials itself loads its settings at start and on
		// reload, not on each call.
		return () -> BigDecimal.valueOf(YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml")).getDouble("starting-balance"));
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		getUser(event.getPlayer()).join(event.getPlayer().getName(), getSettings().getStartingBalance());
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		getUser(event.getPlayer()).quit();
	}
}
