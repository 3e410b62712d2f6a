/*
 * Stand-in for the Bukkit API's HandlerList: removes a plugin's listeners from the stand-in
 * server.
 */
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import standin.StandInServer;

public class HandlerList {

	public static void unregisterAll(Plugin plugin) {
		((StandInServer) Bukkit.getServer()).unregisterAll(plugin);
	}
}
