/*
 * Replies at once that the import started, then runs DataHandler.importData on an asynchronous
 * task. The sender gets no completion message from here.
 */
package net.ralmeza.essentials.mysql.commands;

import net.ralmeza.essentials.mysql.EMS;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * The import reads every userdata file, so it runs off the main thread and reports in the log.
 */
public class ImportCmd {

	private EMS ems;

	public ImportCmd(EMS ems) {
		this.ems = ems;
	}

	public void importData(CommandSender sender) {
		sender.sendMessage(ems.getConfigHandler().getStringWithColor("ChatMessages.ImportStarted"));
		Bukkit.getScheduler().runTaskAsynchronously(ems, new Runnable() {
			public void run() {
				ems.getDataHandler().importData();
			}
		});
	}
}
