/*
 * On quit, saves the player with DataHandler.saveDataToDB on an asynchronous task, passing true as
 * saveAndKick does.
 */
package net.ralmeza.essentials.mysql.events;

import net.ralmeza.essentials.mysql.EMS;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Saves a leaving player's file and balance as their last sync, so the next server may load them.
 */
public class PlayerDisconnect implements Listener {

	private EMS ems;

	public PlayerDisconnect(EMS ems) {
		this.ems = ems;
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		// The Player reference is kept for the task, which runs after the quit event has returned.
		final Player player = event.getPlayer();
		Bukkit.getScheduler().runTaskAsynchronously(ems, new Runnable() {
			public void run() {
				ems.getDataHandler().saveDataToDB(player, true);
			}
		});
	}
}
