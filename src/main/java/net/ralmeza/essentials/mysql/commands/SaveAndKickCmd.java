/*
 * Takes a snapshot of the online players and saves each one to the database on an asynchronous
 * task. When every save has returned, it schedules the kicks and the reply back onto the main
 * thread.
 */
package net.ralmeza.essentials.mysql.commands;

import java.util.ArrayList;
import java.util.List;

import net.ralmeza.essentials.mysql.EMS;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Saves every online player as a quit would, off the main thread, then kicks them on it, so the
 * table holds their latest data before another server loads it.
 */
public class SaveAndKickCmd {

	private EMS ems;

	public SaveAndKickCmd(EMS ems) {
		this.ems = ems;
	}

	public void saveAndKick(CommandSender sender) {
		// Copied on the main thread, so both loops work on the same fixed set. A player who joins
		// meanwhile is neither saved nor kicked.
		List<Player> onlinePlayers = new ArrayList<Player>(Bukkit.getOnlinePlayers());
		Bukkit.getScheduler().runTaskAsynchronously(ems, new Runnable() {
			public void run() {
				for (Player player : onlinePlayers) {
					ems.getDataHandler().saveDataToDB(player, true);
				}
				// Scheduled from inside the asynchronous task, so it runs only after the whole
				// save loop has finished. Kicking is a Bukkit entity call and goes through runTask
				// onto the main thread.
				Bukkit.getScheduler().runTask(ems, new Runnable() {
					public void run() {
						for (Player player : onlinePlayers) {
							player.kickPlayer(ems.getConfigHandler().getStringWithColor("ChatMessages.KickMessage"));
						}
						sender.sendMessage(ems.getConfigHandler().getStringWithColor("ChatMessages.SaveAndKickComplete"));
					}
				});
			}
		});
	}
}
