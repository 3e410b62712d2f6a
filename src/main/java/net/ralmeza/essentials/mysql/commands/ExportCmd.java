/*
 * Replies at once that the export started, then hands the work to StorageHandler.exportData on an
 * asynchronous task. No completion message goes back to the sender from here.
 */
package net.ralmeza.essentials.mysql.commands;

import net.ralmeza.essentials.mysql.EMS;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * The export reads the whole table, so it runs off the main thread and reports in the log.
 */
public class ExportCmd {

	private EMS ems;

	public ExportCmd(EMS ems) {
		this.ems = ems;
	}

	public void exportData(CommandSender sender) {
		sender.sendMessage(ems.getConfigHandler().getStringWithColor("ChatMessages.ExportStarted"));
		Bukkit.getScheduler().runTaskAsynchronously(ems, new Runnable() {
			public void run() {
				ems.getStorageHandler().exportData();
			}
		});
	}
}
