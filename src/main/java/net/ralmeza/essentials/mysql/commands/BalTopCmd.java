/*
 * Runs DataHandler.printBalTop on an asynchronous Bukkit task, so the database query stays off the
 * main thread. The sender receives the list from that task.
 */
package net.ralmeza.essentials.mysql.commands;

import net.ralmeza.essentials.mysql.EMS;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class BalTopCmd {

	private EMS ems;

	public BalTopCmd(EMS ems) {
		this.ems = ems;
	}

	public void balTop(CommandSender sender) {
		Bukkit.getScheduler().runTaskAsynchronously(ems, new Runnable() {
			public void run() {
				ems.getDataHandler().printBalTop(sender);
			}
		});
	}
}
