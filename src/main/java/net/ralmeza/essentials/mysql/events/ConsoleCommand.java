/*
 * Applies CommandPreprocess's split and dispatch to console commands, passing the CommandSender
 * and the ServerCommandEvent. pay is not routed here, and balance is handled differently from the
 * player side.
 */
package net.ralmeza.essentials.mysql.events;

import net.ralmeza.essentials.mysql.EMS;
import net.ralmeza.essentials.mysql.commands.EssEcoCmds;

import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * The console counterpart of CommandPreprocess. The console's balance always answers from the
 * database, so that command is always taken over.
 */
public class ConsoleCommand implements Listener {

	private EMS ems;

	public ConsoleCommand(EMS ems) {
		this.ems = ems;
	}

	@EventHandler
	public void onCommand(ServerCommandEvent event) {
		String[] args = event.getCommand().split(" ");
		// Console input normally has no slash, but one is stripped if present, so "/eco" and "eco"
		// match alike.
		String command = args[0].replaceFirst("/", "").toLowerCase();
		CommandSender sender = event.getSender();
		EssEcoCmds eco = ems.getEssEcoCmds();
		if (ems.getConfigHandler().isEconomyEnabled()) {
			if (command.matches("eco|economy") && args.length >= 3) {
				String action = args[1].toLowerCase();
				if (action.equals("reset")) {
					eco.reset(sender, args[2], event);
				} else if (args.length >= 4 && action.equals("give")) {
					eco.give(sender, args[2], args[3], event);
				} else if (args.length >= 4 && action.equals("take")) {
					eco.take(sender, args[2], args[3], event);
				} else if (args.length >= 4 && action.equals("set")) {
					eco.set(sender, args[2], args[3], event);
				}
			} else if (command.matches("balance|bal|money") && args.length >= 2) {
				// Cancelled here because eco.balance takes no event to cancel itself. The command
				// is therefore taken over even when the target is online.
				event.setCancelled(true);
				eco.balance(sender, args[1]);
			}
		}
		if (command.equals("seen") && args.length >= 2) {
			ems.getSeenCmds().seen(sender, args[1], event);
		}
	}
}
