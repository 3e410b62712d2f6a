/*
 * Stand-in for the Bukkit API's Server: the members the plugin reaches through Bukkit and
 * JavaPlugin.getServer(). The stand-in server (standin.StandInServer) implements it.
 */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

	String getBukkitVersion();

	BukkitScheduler getScheduler();

	PluginManager getPluginManager();

	ServicesManager getServicesManager();

	Collection<? extends Player> getOnlinePlayers();

	Player getPlayer(String name);

	Player getPlayerExact(String name);

	Player getPlayer(UUID uuid);
}
