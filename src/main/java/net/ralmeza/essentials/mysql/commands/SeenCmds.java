/*
 * Intercepts /seen from players and from the console. When the named player is not online, it
 * keeps the event from running as typed and answers asynchronously from the database row. Player
 * senders also hear a success or failure sound. Both seen overloads end in offlineSeen and differ
 * only in how they stop the event.
 */
package net.ralmeza.essentials.mysql.commands;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import net.ralmeza.essentials.mysql.EMS;
import net.ralmeza.essentials.mysql.storage.MysqlSetup.DatabaseConnections;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Answers /seen for players who are not online from the last_seen time in the database. An online
 * target is left to the normal command.
 */
public class SeenCmds {

	private EMS pl;

	public SeenCmds(EMS pl) {
		this.pl = pl;
	}

	public void seen(Player target, String targetPlayer, PlayerCommandPreprocessEvent e) {
		// A player without essentials.seen is left alone, and the event passes through untouched.
		if (target.hasPermission("essentials.seen")) {
			Player targetP = Bukkit.getPlayer(targetPlayer);
			if (targetP == null || !targetP.isOnline()) {
				// When EMS.isKcauldron is set, the message is blanked to a single space instead of
				// cancelling the event.
				if (EMS.isKcauldron) {
					e.setMessage(" ");
				} else {
					e.setCancelled(true);
				}
				offlineSeen(target, targetPlayer);
			}
		}
	}

	/**
	 * Console version of seen. There is no permission gate.
	 */
	public void seen(CommandSender target, String targetPlayer, ServerCommandEvent e) {
		Player targetP = Bukkit.getPlayer(targetPlayer);
		if (targetP == null || !targetP.isOnline()) {
			// Same choice as the player overload, applied to the console command text.
			if (EMS.isKcauldron) {
				e.setCommand(" ");
			} else {
				e.setCancelled(true);
			}
			offlineSeen(target, targetPlayer);
		}
	}

	private void offlineSeen(CommandSender target, String targetPlayer) {
		Bukkit.getScheduler().runTaskAsynchronously(pl, new Runnable() {

			@Override
			public void run() {
				// A name with no known UUID skips the row lookup and ends in the same not-found
				// reply as a missing row.
				UUID uuid = pl.getStorageHandler().getUUID(targetPlayer);
				String[] data = uuid == null ? null : pl.getStorageHandler().getData(pl.getMysqlSetup().getConnection(DatabaseConnections.GetData), uuid);
				if (data == null) {
					if (target instanceof Player) {
						pl.getSoundsHandler().playFailSound((Player) target);
					}
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PlayerNotFound"));
					return;
				}
				// last_seen holds epoch milliseconds as text.
				String lastSeen = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(data[2])));
				if (target instanceof Player) {
					pl.getSoundsHandler().playCompleteSound((Player) target);
				}
				target.sendMessage(pl.getConfigHandler().getStringWithColorAndPlaceholders("ChatMessages.SeenCmd", lastSeen, targetPlayer));
			}
		});
	}
}
