/*
 * Stand-in for the Bukkit API's PluginManager: the members the plugin calls. The stand-in server
 * implements it.
 */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

	void registerEvents(Listener listener, Plugin plugin);

	Plugin getPlugin(String name);

	void callEvent(Event event);
}
