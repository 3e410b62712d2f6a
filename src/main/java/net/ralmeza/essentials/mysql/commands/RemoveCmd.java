/*
 * Deletes one player's database row by name. The lookup and the delete run on an asynchronous
 * task, and the reply is sent from that task.
 */
package net.ralmeza.essentials.mysql.commands;

import net.ralmeza.essentials.mysql.EMS;
import net.ralmeza.essentials.mysql.storage.MysqlSetup.DatabaseConnections;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class RemoveCmd {

	private EMS ems;

	public RemoveCmd(EMS ems) {
		this.ems = ems;
	}

	/**
	 * args are /ems's arguments, so the player's name is args[1].
	 */
	public void remove(CommandSender sender, String[] args) {
		// With no name given, only the usage message is sent and nothing is scheduled.
		if (args.length < 2) {
			sender.sendMessage(ems.getConfigHandler().getStringWithColor("ChatMessages.RemoveUsage"));
			return;
		}
		String playerName = args[1];
		Bukkit.getScheduler().runTaskAsynchronously(ems, new Runnable() {
			public void run() {
				// The existence check uses the read connection and the delete uses the write
				// connection, following MysqlSetup's split. The name is passed to both exactly as
				// typed.
				if (ems.getStorageHandler().hasAccount(ems.getMysqlSetup().getConnection(DatabaseConnections.GetData), playerName)) {
					ems.getStorageHandler().removeUser(ems.getMysqlSetup().getConnection(DatabaseConnections.SendData), playerName);
					// Both placeholders receive the name, so %value% and %player% show the same
					// text.
					sender.sendMessage(ems.getConfigHandler().getStringWithColorAndPlaceholders("ChatMessages.RemoveComplete", playerName, playerName));
				} else {
					sender.sendMessage(ems.getConfigHandler().getStringWithColor("ChatMessages.PlayerNotFound"));
				}
			}
		});
	}
}
