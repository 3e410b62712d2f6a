/*
 * Splits each typed command on single spaces and dispatches on the first word without its slash.
 * Economy commands are considered only when ConfigHandler reports an Essentials economy, while
 * /seen is always considered. Each handler receives the event so it can stop the command from
 * running as typed.
 */
package net.ralmeza.essentials.mysql.events;

import net.ralmeza.essentials.mysql.EMS;
import net.ralmeza.essentials.mysql.commands.EssEcoCmds;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Hands the Essentials eco, balance, pay and seen commands that a player types to EssEcoCmds and
 * SeenCmds, which take over those whose target is not online. A line with fewer words than its
 * command needs is left to Essentials.
 */
public class CommandPreprocess implements Listener {

	private EMS ems;

	public CommandPreprocess(EMS ems) {
		this.ems = ems;
	}

	@EventHandler
	public void onCommand(PlayerCommandPreprocessEvent event) {
		// Splitting on one space means a double space makes an empty word. For example, "/pay  Bob
		// 5" gives an empty args[1].
		String[] args = event.getMessage().split(" ");
		// Only the leading slash is removed, so "/ECO" becomes "eco".
		String command = args[0].replaceFirst("/", "").toLowerCase();
		Player player = event.getPlayer();
		EssEcoCmds eco = ems.getEssEcoCmds();
		if (ems.getConfigHandler().isEconomyEnabled()) {
			// reset needs three words, as in "/eco reset Bob". give, take and set need four, so
			// "/eco give Bob" matches no branch and passes through untouched.
			if (command.matches("eco|economy") && args.length >= 3) {
				String action = args[1].toLowerCase();
				if (action.equals("reset")) {
					eco.reset(player, args[2], event);
				} else if (args.length >= 4 && action.equals("give")) {
					eco.give(player, args[2], args[3], event);
				} else if (args.length >= 4 && action.equals("take")) {
					eco.take(player, args[2], args[3], event);
				} else if (args.length >= 4 && action.equals("set")) {
					eco.set(player, args[2], args[3], event);
				}
			} else if (command.matches("balance|bal|money") && args.length >= 2) {
				eco.balance(player, args[1], event);
			} else if (command.equals("pay") && args.length >= 3) {
				eco.pay(player, args[1], args[2], event);
			}
		}
		// Not part of the economy chain: seen is checked after it, whether or not the economy is
		// enabled.
		if (command.equals("seen") && args.length >= 2) {
			ems.getSeenCmds().seen(player, args[1], event);
		}
	}
}
