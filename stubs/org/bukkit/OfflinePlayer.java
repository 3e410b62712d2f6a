/*
 * Stand-in for the Bukkit API's OfflinePlayer: the members the plugin calls.
 */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

	boolean isOnline();

	UUID getUniqueId();

	String getName();
}
