/*
 * Stand-in for the Bukkit API's Player: the members the plugin calls. The stand-in server's
 * standin.StandInPlayer implements it.
 */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {

	void playSound(Location location, Sound sound, float volume, float pitch);

	Location getLocation();

	void kickPlayer(String message);
}
