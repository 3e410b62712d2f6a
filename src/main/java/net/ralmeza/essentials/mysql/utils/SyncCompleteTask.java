/*
 * Polls the player's row until it can be loaded. It then writes the stored userdata into the
 * Essentials file, reloads the balance, adds offline money and marks the player in sync. Each run
 * makes one query. The task cancels itself when the player has left, when no row exists, or once
 * the row has been loaded.
 */
package net.ralmeza.essentials.mysql.utils;

import java.io.File;
import java.util.UUID;

import net.ralmeza.essentials.mysql.EMS;
import net.ralmeza.essentials.mysql.storage.MysqlSetup.DatabaseConnections;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Loads a player's data from the database once the server they came from has saved it
 * (sync_complete "true"), or after 10 seconds without that. Until then the player is not in
 * playersInSync, so nothing of theirs is saved over the row.
 */
public class SyncCompleteTask extends BukkitRunnable {

	private EMS ems;
	/**
	 * The join time in milliseconds. The 10-second limit counts from this value, not from the
	 * first run.
	 */
	private long startMillis;
	private UUID uuid;

	public SyncCompleteTask(EMS ems, long startMillis, UUID uuid) {
		this.ems = ems;
		this.startMillis = startMillis;
		this.uuid = uuid;
	}

	@Override
	public void run() {
		Player player = Bukkit.getPlayer(uuid);
		// A player who leaves before loading is dropped without being added to playersInSync.
		if (player == null || !player.isOnline()) {
			cancel();
			return;
		}
		String[] data = ems.getStorageHandler().getData(ems.getMysqlSetup().getConnection(DatabaseConnections.GetData), uuid);
		if (data == null) {
			// First join on any server: the current file becomes the row.
			ems.playersInSync.add(uuid);
			ems.getDataHandler().saveDataToDB(player, false);
			cancel();
		} else if ("true".equals(data[1]) || System.currentTimeMillis() - startMillis >= 10000) {
			// The row is marked "false" before the file is written and stays so until this server
			// saves the player again.
			ems.getStorageHandler().setSyncStatus(ems.getMysqlSetup().getConnection(DatabaseConnections.SendData), uuid, "false");
			// A row made by createAccount holds no file yet.
			if (!"none".equals(data[0])) {
				File userFile = new File("plugins" + System.getProperty("file.separator") + "Essentials" + System.getProperty("file.separator") + "userdata" + System.getProperty("file.separator") + uuid + ".yml");
				ems.getDataHandler().deployConfigFromDatabase(userFile, data[0], uuid);
				// data[3] is the money column, parsed as a double for the reload.
				ems.getDataHandler().reloadEssentialsDataFile(uuid, Double.parseDouble(data[3]));
			}
			ems.getDataHandler().addOfflineMoney(uuid);
			// Added last, after the file, the balance and the offline money are in place.
			ems.playersInSync.add(uuid);
			cancel();
		}
	}
}
