/*
 * Starts a SyncCompleteTask for a joining player, except when EMS.is17Bukkit is set or the UUID is
 * already in playersInSync.
 */
package net.ralmeza.essentials.mysql.events;

import net.ralmeza.essentials.mysql.EMS;
import net.ralmeza.essentials.mysql.utils.SyncCompleteTask;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Loads a joining player's data from the database, as DataHandler.checkForPlayersOnLoad does for
 * players already online.
 */
public class PlayerJoin implements Listener {

	private EMS ems;

	public PlayerJoin(EMS ems) {
		this.ems = ems;
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		Player player = event.getPlayer();
		if (EMS.is17Bukkit == false && !ems.playersInSync.contains(player.getUniqueId())) {
			// The task first runs after 5 ticks and then every 10 ticks, half a second at 20 ticks
			// per second, until it cancels itself.
			new SyncCompleteTask(ems, System.currentTimeMillis(), player.getUniqueId()).runTaskTimerAsynchronously(ems, 5, 10);
		}
	}
}
