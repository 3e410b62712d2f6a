/*
 * Sends the fixed help text: a green title, then one line per /ems subcommand with the command in
 * yellow and its description in grey.
 */
package net.ralmeza.essentials.mysql.commands;

import net.ralmeza.essentials.mysql.EMS;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class HelpCmd {

	private EMS ems;

	public HelpCmd(EMS ems) {
		this.ems = ems;
	}

	/**
	 * Reached for no argument or any unknown subcommand, with no permission check, so players also
	 * see the admin commands. Exactly seven lines are sent, with remove last, and EmsCommandTest
	 * depends on that count and that order.
	 */
	public void help(CommandSender sender) {
		sender.sendMessage(ChatColor.GREEN + EMS.pluginName + " commands:");
		sender.sendMessage(ChatColor.YELLOW + "/ems help" + ChatColor.GRAY + " - shows this list.");
		sender.sendMessage(ChatColor.YELLOW + "/ems baltop" + ChatColor.GRAY + " - the ten highest balances in the database.");
		sender.sendMessage(ChatColor.YELLOW + "/ems import" + ChatColor.GRAY + " - copies the Essentials userdata files into the database.");
		sender.sendMessage(ChatColor.YELLOW + "/ems export" + ChatColor.GRAY + " - writes the database rows as Essentials userdata files.");
		sender.sendMessage(ChatColor.YELLOW + "/ems saveandkick" + ChatColor.GRAY + " - saves every online player and kicks them.");
		sender.sendMessage(ChatColor.YELLOW + "/ems remove <player>" + ChatColor.GRAY + " - deletes a player's row.");
	}
}
