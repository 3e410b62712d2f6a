/*
 * Handles the eco reset, set, give and take commands, plus balance and pay, when they name a
 * player who is not online, working on the MySQL table through the plugin's storage handler; a
 * target that Bukkit.getPlayer finds online leaves the event alone. Most commands come in a Player
 * form, which checks a permission and works on a PlayerCommandPreprocessEvent, and a console form
 * that takes a ServerCommandEvent; both stop the event and pass the work to a private method on an
 * async task. A target of two or more asterisks starts a job that walks every stored row instead.
 * That job updates online players through their Essentials User and offline ones through the same
 * single-row method with no sender. The volatile flag allows one whole-table job at a time;
 * balance and pay never read it.
 */
package net.ralmeza.essentials.mysql.commands;

import com.earth2me.essentials.Essentials;
import com.earth2me.essentials.User;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.ralmeza.essentials.mysql.EMS;
import net.ralmeza.essentials.mysql.storage.MysqlSetup.DatabaseConnections;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class EssEcoCmds {

	/**
	 * Plugin instance. Every handler used here (storage, config, sounds, data, MySQL connections)
	 * is reached through it, and it is the owner passed to the scheduler for each async task.
	 */
	private EMS pl;
	/**
	 * Guards the whole-table jobs so that only one runs at a time. The command methods read it
	 * before scheduling, and it is set at the moment of scheduling, so a second command issued
	 * before the async task starts is refused.
	 */
	private volatile boolean databaseGlobalTaskRunning = false;

	/**
	 * Stores the plugin instance; nothing else is set up, and the busy flag starts false.
	 */
	public EssEcoCmds(EMS pl) {
		this.pl = pl;
	}

	/**
	 * Does nothing without essentials.eco, so the event goes on unchanged. A target of exactly "*"
	 * returns at once, two or more asterisks start a table-wide reset unless one is already
	 * running, and any other name is reset from storage only when no online player matches it.
	 */
	public void reset(Player target, String targetPlayer, PlayerCommandPreprocessEvent e) {
		if (target.hasPermission("essentials.eco")) {
			// \\* matches only the one-character string "*", so it has to be tested before the
			// wider pattern below, which would also match "*".
			if (targetPlayer.matches("\\*")) {
				return;
			}
			// \\** means an asterisk repeated any number of times; with the single "*" already
			// handled, this catches "**", "***" and so on.
			if (targetPlayer.matches("\\**")) {
				// With the isKcauldron flag, the event text is overwritten with a blank instead of
				// the event being cancelled; both keep the command from going on as typed.
				if (EMS.isKcauldron) {
					e.setMessage(" ");
				} else {
					e.setCancelled(true);
				}
				// The test runs on the calling thread, and resetEntireDatabase sets the flag
				// before it schedules anything, so a second request made before the async task
				// begins still finds it true.
				if (databaseGlobalTaskRunning == false) {
					pl.getSoundsHandler().playConfirmSound(target);
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.DatabaseTaskStart"));
					resetEntireDatabase();
				} else {
					pl.getSoundsHandler().playFailSound(target);
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.DatabaseTaskRunning"));
				}
			} else {
				// Bukkit.getPlayer matches online players by the start of their name, so a partial
				// name of someone online counts as online, and the event is left to continue
				// untouched.
				Player targetP = Bukkit.getPlayer(targetPlayer);
				boolean playerExist = false;
				if (targetP != null && targetP.isOnline()) {
					playerExist = true;
				}
				// Only the not-online case is taken over here. The database work is scheduled
				// async, and the sender is passed along so the result message reaches them.
				if (!playerExist) {
					if (EMS.isKcauldron) {
						e.setMessage(" ");
					} else {
						e.setCancelled(true);
					}
					Bukkit.getScheduler().runTaskAsynchronously(pl, new Runnable() {

						@Override
						public void run() {
							offlineReset(target, targetPlayer);
						}
					});
				}
			}
		}
	}

	/**
	 * Sets the busy flag, then on an async task reads every row of the configured table and resets
	 * each player to the Essentials starting balance. Online players found by exact name get it on
	 * their Essentials User; all others go through offlineReset with a null sender, so no per-row
	 * messages or sounds are sent. The flag is cleared after the loop and cleanup, including after
	 * a caught exception.
	 */
	private void resetEntireDatabase() {
		databaseGlobalTaskRunning = true;
		Bukkit.getScheduler().runTaskAsynchronously(pl, new Runnable() {

			@Override
			public void run() {
				int processedPlayersOffline = 0;
				int processedPlayersOnline = 0;
				// progressRate is the next combined count to log at; triggerAmount is the next
				// offline count at which to pause.
				int progressRate = 100;
				int triggerAmount = 10000;
				// Declared outside the try so finally can close whichever of them was opened, even
				// when prepareStatement or executeQuery throws.
				PreparedStatement statement = null;
				ResultSet result = null;
				try {
					// The table name comes from config and is wrapped in backticks. Of the
					// selected columns, only player_uuid and player_name are read.
					String queryString = "SELECT * FROM `" + pl.getConfigHandler().getString("Database.Mysql.TableName") + "`";
					// Rows are read on the GetData connection, while offlineReset checks each
					// account over the SendData connection.
					statement = pl.getMysqlSetup().getConnection(DatabaseConnections.GetData).prepareStatement(queryString);
					result = statement.executeQuery();
					// The result set stays open for the whole walk, including any pauses, because
					// each row is handled before the next one is fetched.
					while (result.next()) {
						String uuidString = result.getString("player_uuid");
						String playerName = result.getString("player_name");
						try {
							// Rows are matched to players by the whole stored name. The uuid column
							// is used only in the error message below.
							Player player = Bukkit.getPlayerExact(playerName);
							boolean playerExist = false;
							if (player != null && player.isOnline()) {
								playerExist = true;
							}
							// A row whose name belongs to an online player counts as online and
							// has its Essentials balance set directly; the inner isOnline test
							// repeats the check above.
							if (playerExist == true) {
								//offline reset only for non-bukkit player on the server.
								if (player.isOnline()) {
									processedPlayersOnline++;
									// If no plugin is registered under this name, or it is of
									// another type, the exception is caught by the per-row catch
									// below and only this row is skipped.
									Essentials ess = (Essentials) Bukkit.getPluginManager().getPlugin("Essentials");
									User user = ess.getUser(player);
									// The starting balance is passed as the BigDecimal Essentials
									// returns, while offlineReset converts it to a double.
									user.setMoney(ess.getSettings().getStartingBalance());
								}
							} else {
								// With a null sender, offlineReset stays silent on a missing
								// account or a negative starting balance, yet the row is still
								// counted as offline here.
								offlineReset(null, playerName);
								processedPlayersOffline++;
							}
							// Logs when the combined count hits 100, 200 and so on; at 100 it logs
							// and moves the mark to 200. The total rises by one for each row that
							// doesn't throw and stays put on a failed row, so it cannot step past
							// a mark.
							if ((processedPlayersOffline + processedPlayersOnline) == progressRate) {
								EMS.log.info("Progress: Eco reset complete for " + (processedPlayersOffline + processedPlayersOnline) + " players. Working...");
								progressRate += 100;
							}
						} catch (Exception e) {
							// One failed row is logged with its uuid and the loop moves on; that
							// row adds to neither counter.
							EMS.log.warning("Error resseting eco data for user: " + uuidString + " ! Error: " + e.getMessage());
							e.printStackTrace();
						}
						// Only offline rows count toward the pause: after the 10,000th, 20,000th
						// and later offline row, the task sleeps 5 seconds. triggerAmount is
						// raised before sleeping, so a following failed row, which leaves the
						// count unchanged, can't pause again at the same mark.
						if (processedPlayersOffline == triggerAmount) {
							triggerAmount += 10000;
							EMS.log.warning("Pausing database eco reset for 5 seconds to free up resources... ");
							try {
								Thread.sleep(5000);
							} catch (Exception e) {
								e.printStackTrace();
							}
							EMS.log.warning("Resuming eco reset...");
						}
					}
				} catch (Exception e) {
					EMS.log.warning("Error reseting database eco data! Error: " + e.getMessage());
					e.printStackTrace();
				} finally {
					// Closes the result set before its statement; the connection itself is not
					// closed here.
					try {
						if (result != null) {
							result.close();
						}
						if (statement != null) {
							statement.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Cleared on the async thread; because the field is volatile, the command methods
				// on the main thread see the change.
				databaseGlobalTaskRunning = false;
				EMS.log.info("Eco reset for all users in database is complete! " + processedPlayersOffline + " users in database and "  + processedPlayersOnline + " online users.");
			}
		});
	}

	/**
	 * Resets one stored player to the Essentials starting balance, off the main thread. The sender
	 * is present when one name was given and null during a whole-table run, where all feedback is
	 * skipped. It answers PlayerNotFound when hasAccount finds no row and PayAmountPositive when
	 * the starting balance is negative; otherwise it writes the difference described below and
	 * answers PayComplete.
	 */
	private void offlineReset(Player target, String targetPlayer) {
		if (pl.getStorageHandler().hasAccount(pl.getMysqlSetup().getConnection(DatabaseConnections.SendData), targetPlayer)) {
			Essentials ess = (Essentials) Bukkit.getPluginManager().getPlugin("Essentials");
			// The BigDecimal starting balance becomes a boxed Double, and the comparisons below
			// unbox it.
			Double defaultValue = ess.getSettings().getStartingBalance().doubleValue();
			if (defaultValue >= 0) {
				double offlineBalance = pl.getStorageHandler().getRawMoney(targetPlayer);
				// setOfflineMoney receives the difference between the starting balance and the raw
				// stored value, not the new balance. With a start of 100: stored 30 gives +70,
				// stored 250 gives -150. With a start of 0, stored 40 gives -40. When the stored
				// value already equals the start, 0 is written, so no amount stays pending.
				if (defaultValue == 0) {
					pl.getStorageHandler().setOfflineMoney(targetPlayer, -offlineBalance);
				} else if (defaultValue >= offlineBalance) {
					double balanceChange = defaultValue - offlineBalance;
					pl.getStorageHandler().setOfflineMoney(targetPlayer, balanceChange);
				} else if (defaultValue < offlineBalance) {
					double balanceChange = offlineBalance - defaultValue;
					pl.getStorageHandler().setOfflineMoney(targetPlayer, -balanceChange);
				}
				// A null target means a whole-table run, so nothing is sent.
				if (target != null) {
					pl.getSoundsHandler().playCompleteSound(target);
					// The message gets the starting balance as text, e.g. "100.0" for a start of
					// 100, along with the target name.
					target.sendMessage(pl.getConfigHandler().getStringWithColorAndPlaceholders("ChatMessages.PayComplete", defaultValue.toString(), targetPlayer));
				}
			} else {
				if (target != null) {
					pl.getSoundsHandler().playFailSound(target);
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayAmountPositive"));
				}
			}
		} else {
			if (target != null) {
				pl.getSoundsHandler().playFailSound(target);
				target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PlayerNotFound"));
			}
		}
	}

	/**
	 * Console form of reset: no permission check and no sounds, and the ServerCommandEvent is
	 * blanked with setCommand or cancelled. It routes "*", runs of asterisks, online names and
	 * other names the same way as the player form.
	 */
	public void reset(CommandSender target, String targetPlayer, ServerCommandEvent e) {
		if (targetPlayer.matches("\\*")) {
			return;
		}
		if (targetPlayer.matches("\\**")) {
			if (EMS.isKcauldron) {
				e.setCommand(" ");
			} else {
				e.setCancelled(true);
			}
			if (databaseGlobalTaskRunning == false) {
				target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.DatabaseTaskStart"));
				resetEntireDatabase();
			} else {
				target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.DatabaseTaskRunning"));
			}
		} else {
			Player targetP = Bukkit.getPlayer(targetPlayer);
			boolean playerExist = false;
			if (targetP != null && targetP.isOnline()) {
				playerExist = true;
			}
			if (!playerExist) {
				if (EMS.isKcauldron) {
					e.setCommand(" ");
				} else {
					e.setCancelled(true);
				}
				Bukkit.getScheduler().runTaskAsynchronously(pl, new Runnable() {

					@Override
					public void run() {
						// The CommandSender is kept so the result goes back to the console.
						offlineReset(target, targetPlayer);
					}
				});
			}
		}
	}

	/**
	 * Same checks and the same written difference as the Player form, only without sounds.
	 */
	private void offlineReset(CommandSender target, String targetPlayer) {
		if (pl.getStorageHandler().hasAccount(pl.getMysqlSetup().getConnection(DatabaseConnections.SendData), targetPlayer)) {
			Essentials ess = (Essentials) Bukkit.getPluginManager().getPlugin("Essentials");
			Double defaultValue = ess.getSettings().getStartingBalance().doubleValue();
			if (defaultValue >= 0) {
				double offlineBalance = pl.getStorageHandler().getRawMoney(targetPlayer);
				if (defaultValue == 0) {
					pl.getStorageHandler().setOfflineMoney(targetPlayer, -offlineBalance);
				} else if (defaultValue >= offlineBalance) {
					double balanceChange = defaultValue - offlineBalance;
					pl.getStorageHandler().setOfflineMoney(targetPlayer, balanceChange);
				} else if (defaultValue < offlineBalance) {
					double balanceChange = offlineBalance - defaultValue;
					pl.getStorageHandler().setOfflineMoney(targetPlayer, -balanceChange);
				}
				if (target != null) {
					target.sendMessage(pl.getConfigHandler().getStringWithColorAndPlaceholders("ChatMessages.PayComplete", defaultValue.toString(), targetPlayer));
				}
			} else {
				if (target != null) {
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayAmountPositive"));
				}
			}
		} else {
			if (target != null) {
				target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PlayerNotFound"));
			}
		}
	}

	/**
	 * Sets a balance. For the whole table, the amount is parsed here first, so a bad number gives
	 * PayFormatError and a negative one PayAmountPositive before any job starts; the job gets the
	 * raw string and parses it again per row. For one offline name, parsing is left to offlineSet
	 * on the async task.
	 */
	public void set(Player target, String targetPlayer, String value, PlayerCommandPreprocessEvent e) {
		if (target.hasPermission("essentials.eco")) {
			if (targetPlayer.matches("\\*")) {
				return;
			}
			if (targetPlayer.matches("\\**")) {
				if (EMS.isKcauldron) {
					e.setMessage(" ");
				} else {
					e.setCancelled(true);
				}
				if (databaseGlobalTaskRunning == false) {
					// Starts at 0.0 and is replaced by Double.valueOf; any parse failure,
					// including a null value, returns at the catch below.
					Double addValue = 0.0;
					try {
						addValue = Double.valueOf(value);
					} catch (Exception e1) {
						pl.getSoundsHandler().playFailSound(target);
						target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayFormatError"));
						return;
					}
					// Zero passes, so an amount of 0 sets every account to 0, while -5 is refused.
					if (addValue >= 0) {
						pl.getSoundsHandler().playConfirmSound(target);
						target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.DatabaseTaskStart"));
						setEntireDatabase(value);
					} else {
						pl.getSoundsHandler().playFailSound(target);
						target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayAmountPositive"));
					}
				} else {
					pl.getSoundsHandler().playFailSound(target);
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.DatabaseTaskRunning"));
				}
			} else {
				Player targetP = Bukkit.getPlayer(targetPlayer);
				boolean playerExist = false;
				if (targetP != null && targetP.isOnline()) {
					playerExist = true;
				}
				if (!playerExist) {
					if (EMS.isKcauldron) {
						e.setMessage(" ");
					} else {
						e.setCancelled(true);
					}
					// Passes the string unparsed; offlineSet reports a format error to this sender
					// itself.
					Bukkit.getScheduler().runTaskAsynchronously(pl, new Runnable() {

						@Override
						public void run() {
							offlineSet(target, targetPlayer, value);
						}
					});
				}
			}
		}
	}

	/**
	 * Same walk as resetEntireDatabase, but with the given amount: online players get setMoney
	 * with the parsed value, and others go through offlineSet with a null sender. The caller has
	 * already parsed the string, so the per-row parse of the same string succeeds.
	 */
	private void setEntireDatabase(String value) {
		databaseGlobalTaskRunning = true;
		Bukkit.getScheduler().runTaskAsynchronously(pl, new Runnable() {

			@Override
			public void run() {
				int processedPlayersOffline = 0;
				int processedPlayersOnline = 0;
				int progressRate = 100;
				int triggerAmount = 10000;
				PreparedStatement statement = null;
				ResultSet result = null;
				try {
					String queryString = "SELECT * FROM `" + pl.getConfigHandler().getString("Database.Mysql.TableName") + "`";
					statement = pl.getMysqlSetup().getConnection(DatabaseConnections.GetData).prepareStatement(queryString);
					result = statement.executeQuery();
					while (result.next()) {
						String uuidString = result.getString("player_uuid");
						String playerName = result.getString("player_name");
						try {
							Player player = Bukkit.getPlayerExact(playerName);
							boolean playerExist = false;
							if (player != null && player.isOnline()) {
								playerExist = true;
							}
							if (playerExist == true) {
								//offline set only for non-bukkit player on the server.
								if (player.isOnline()) {
									processedPlayersOnline++;
									Essentials ess = (Essentials) Bukkit.getPluginManager().getPlugin("Essentials");
									User user = ess.getUser(player);
									// BigDecimal.valueOf uses the double's canonical string form,
									// so 12.5 becomes exactly 12.5 rather than its binary
									// expansion.
									user.setMoney(BigDecimal.valueOf(Double.parseDouble(value)));
								}
							} else {
								offlineSet(null, playerName, value);
								processedPlayersOffline++;
							}
							// Same mark every 100 rows as the reset job; >= acts the same as
							// equality there, since the total grows by one per row that doesn't
							// throw.
							if ((processedPlayersOffline + processedPlayersOnline) >= progressRate) {
								EMS.log.info("Progress: Eco set complete for " + (processedPlayersOffline + processedPlayersOnline) + " players. Working...");
								progressRate += 100;
							}
						} catch (Exception e) {
							EMS.log.warning("Error setting eco balance data for user: " + uuidString + " ! Error: " + e.getMessage());
							e.printStackTrace();
						}
						// Same 5-second pause after each 10,000 offline rows as in the reset job.
						if (processedPlayersOffline == triggerAmount) {
							triggerAmount += 10000;
							EMS.log.warning("Pausing database eco set for 5 seconds to free up resources... ");
							try {
								Thread.sleep(5000);
							} catch (Exception e) {
								e.printStackTrace();
							}
							EMS.log.warning("Resuming eco set...");
						}
					}
				} catch (Exception e) {
					EMS.log.warning("Error setting database eco data! Error: " + e.getMessage());
					e.printStackTrace();
				} finally {
					try {
						if (result != null) {
							result.close();
						}
						if (statement != null) {
							statement.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				databaseGlobalTaskRunning = false;
				EMS.log.info("Eco set balance for all users in database is complete! " + processedPlayersOffline + " users in database and "  + processedPlayersOnline + " online users.");
			}
		});
	}

	/**
	 * Sets one stored player's balance to value. It checks the account over SendData, parses the
	 * value, refuses negatives, then writes the difference from getRawMoney. With value 50, a
	 * stored 80 gives -30 and a stored 20 gives +30; value 0 with a stored 40 gives -40. With a
	 * null target, every failure is silent.
	 */
	private void offlineSet(Player target, String targetPlayer, String value) {
		if (pl.getStorageHandler().hasAccount(pl.getMysqlSetup().getConnection(DatabaseConnections.SendData), targetPlayer)) {
			Double addValue = 0.0;
			try {
				addValue = Double.valueOf(value);
			} catch (Exception e) {
				if (target != null) {
					pl.getSoundsHandler().playFailSound(target);
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayFormatError"));
				}
				return;
			}
			if (addValue >= 0) {
				double offlineBalance = pl.getStorageHandler().getRawMoney(targetPlayer);
				if (addValue == 0) {
					pl.getStorageHandler().setOfflineMoney(targetPlayer, -offlineBalance);
				} else if (addValue >= offlineBalance) {
					double balanceChange = addValue - offlineBalance;
					pl.getStorageHandler().setOfflineMoney(targetPlayer, balanceChange);
				} else if (addValue < offlineBalance) {
					double balanceChange = offlineBalance - addValue;
					pl.getStorageHandler().setOfflineMoney(targetPlayer, -balanceChange);
				}
				if (target != null) {
					pl.getSoundsHandler().playCompleteSound(target);
					// The reply echoes the value string as typed, e.g. "50", not the parsed
					// double.
					target.sendMessage(pl.getConfigHandler().getStringWithColorAndPlaceholders("ChatMessages.PayComplete", value, targetPlayer));
				}
			} else {
				if (target != null) {
					pl.getSoundsHandler().playFailSound(target);
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayAmountPositive"));
				}
			}
		} else {
			if (target != null) {
				pl.getSoundsHandler().playFailSound(target);
				target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PlayerNotFound"));
			}
		}
	}

	/**
	 * Console form of set: the same checks and routing as the Player form, with replies but no
	 * sounds.
	 */
	public void set(CommandSender target, String targetPlayer, String value, ServerCommandEvent e) {
		if (targetPlayer.matches("\\*")) {
			return;
		}
		if (targetPlayer.matches("\\**")) {
			if (EMS.isKcauldron) {
				e.setCommand(" ");
			} else {
				e.setCancelled(true);
			}
			if (databaseGlobalTaskRunning == false) {
				Double addValue = 0.0;
				try {
					addValue = Double.valueOf(value);
				} catch (Exception e1) {
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayFormatError"));
					return;
				}
				if (addValue >= 0) {
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.DatabaseTaskStart"));
					setEntireDatabase(value);
				} else {
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayAmountPositive"));
				}
			} else {
				target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.DatabaseTaskRunning"));
			}
		} else {
			Player targetP = Bukkit.getPlayer(targetPlayer);
			boolean playerExist = false;
			if (targetP != null && targetP.isOnline()) {
				playerExist = true;
			}
			if (!playerExist) {
				if (EMS.isKcauldron) {
					e.setCommand(" ");
				} else {
					e.setCancelled(true);
				}
				Bukkit.getScheduler().runTaskAsynchronously(pl, new Runnable() {

					@Override
					public void run() {
						offlineSet(target, targetPlayer, value);
					}
				});
			}
		}
	}

	/**
	 * Same difference as the Player form of offlineSet; only the sounds are left out.
	 */
	private void offlineSet(CommandSender target, String targetPlayer, String value) {
		if (pl.getStorageHandler().hasAccount(pl.getMysqlSetup().getConnection(DatabaseConnections.SendData), targetPlayer)) {
			Double addValue = 0.0;
			try {
				addValue = Double.valueOf(value);
			} catch (Exception e) {
				if (target != null) {
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayFormatError"));
				}
				return;
			}
			if (addValue >= 0) {
				double offlineBalance = pl.getStorageHandler().getRawMoney(targetPlayer);
				if (addValue == 0) {
					pl.getStorageHandler().setOfflineMoney(targetPlayer, -offlineBalance);
				} else if (addValue >= offlineBalance) {
					double balanceChange = addValue - offlineBalance;
					pl.getStorageHandler().setOfflineMoney(targetPlayer, balanceChange);
				} else if (addValue < offlineBalance) {
					double balanceChange = offlineBalance - addValue;
					pl.getStorageHandler().setOfflineMoney(targetPlayer, -balanceChange);
				}
				if (target != null) {
					target.sendMessage(pl.getConfigHandler().getStringWithColorAndPlaceholders("ChatMessages.PayComplete", value, targetPlayer));
				}
			} else {
				if (target != null) {
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayAmountPositive"));
				}
			}
		} else {
			if (target != null) {
				target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PlayerNotFound"));
			}
		}
	}

	/**
	 * Takes an amount. The whole-table path accepts 0 here, but online rows then pass 0 to
	 * takeMoney, and offline rows meet the strict > 0 check in offlineTake and, with no sender,
	 * are left unchanged without a message.
	 */
	public void take(CommandSender target, String targetPlayer, String value, ServerCommandEvent e) {
		if (targetPlayer.matches("\\*")) {
			return;
		}
		if (targetPlayer.matches("\\**")) {
			if (EMS.isKcauldron) {
				e.setCommand(" ");
			} else {
				e.setCancelled(true);
			}
			if (databaseGlobalTaskRunning == false) {
				Double addValue = 0.0;
				try {
					addValue = Double.valueOf(value);
				} catch (Exception e1) {
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayFormatError"));
					return;
				}
				if (addValue >= 0) {
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.DatabaseTaskStart"));
					takeEntireDatabase(value);
				} else {
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayAmountPositive"));
				}
			} else {
				target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.DatabaseTaskRunning"));
			}
		} else {
			Player targetP = Bukkit.getPlayer(targetPlayer);
			boolean playerExist = false;
			if (targetP != null && targetP.isOnline()) {
				playerExist = true;
			}
			if (!playerExist) {
				if (EMS.isKcauldron) {
					e.setCommand(" ");
				} else {
					e.setCancelled(true);
				}
				Bukkit.getScheduler().runTaskAsynchronously(pl, new Runnable() {

					@Override
					public void run() {
						offlineTake(target, targetPlayer, value);
					}
				});
			}
		}
	}

	/**
	 * Walks the table like the other jobs. Online players lose the amount through Essentials
	 * User.takeMoney, and offline rows go to offlineTake with no sender, so the amount is
	 * subtracted rather than set.
	 */
	private void takeEntireDatabase(String value) {
		databaseGlobalTaskRunning = true;
		Bukkit.getScheduler().runTaskAsynchronously(pl, new Runnable() {

			@Override
			public void run() {
				int processedPlayersOffline = 0;
				int processedPlayersOnline = 0;
				int progressRate = 100;
				int triggerAmount = 10000;
				PreparedStatement statement = null;
				ResultSet result = null;
				try {
					String queryString = "SELECT * FROM `" + pl.getConfigHandler().getString("Database.Mysql.TableName") + "`";
					statement = pl.getMysqlSetup().getConnection(DatabaseConnections.GetData).prepareStatement(queryString);
					result = statement.executeQuery();
					while (result.next()) {
						String uuidString = result.getString("player_uuid");
						String playerName = result.getString("player_name");
						try {
							Player player = Bukkit.getPlayerExact(playerName);
							boolean playerExist = false;
							if (player != null && player.isOnline()) {
								playerExist = true;
							}
							if (playerExist == true) {
								//offline take only for non-bukkit player on the server.
								if (player.isOnline()) {
									processedPlayersOnline++;
									Essentials ess = (Essentials) Bukkit.getPluginManager().getPlugin("Essentials");
									User user = ess.getUser(player);
									user.takeMoney(BigDecimal.valueOf(Double.parseDouble(value)));
								}
							} else {
								offlineTake(null, playerName, value);
								processedPlayersOffline++;
							}
							if ((processedPlayersOffline + processedPlayersOnline) >= progressRate) {
								EMS.log.info("Progress: Eco take complete for " + (processedPlayersOffline + processedPlayersOnline) + " players. Working...");
								progressRate += 100;
							}
						} catch (Exception e) {
							EMS.log.warning("Error eco take command for user: " + uuidString + " ! Error: " + e.getMessage());
							e.printStackTrace();
						}
						if (processedPlayersOffline == triggerAmount) {
							triggerAmount += 10000;
							EMS.log.warning("Pausing database eco take for 5 seconds to free up resources... ");
							try {
								Thread.sleep(5000);
							} catch (Exception e) {
								e.printStackTrace();
							}
							EMS.log.warning("Resuming eco take...");
						}
					}
				} catch (Exception e) {
					EMS.log.warning("Error eco take command! Error: " + e.getMessage());
					e.printStackTrace();
				} finally {
					try {
						if (result != null) {
							result.close();
						}
						if (statement != null) {
							statement.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				databaseGlobalTaskRunning = false;
				EMS.log.info("Eco take command for all users in database is complete! " + processedPlayersOffline + " users in database and "  + processedPlayersOnline + " online users.");
			}
		});
	}

	/**
	 * Subtracts value from one stored player. It checks the account over the GetData connection,
	 * parses the value and requires a strictly positive amount, then reads getOfflineMoney and
	 * writes back that value minus the amount. Example: 100 read, take 30 gives 70 written; 100
	 * read, take 130 gives -30 written.
	 */
	private void offlineTake(CommandSender target, String targetPlayer, String value) {
		if (pl.getStorageHandler().hasAccount(pl.getMysqlSetup().getConnection(DatabaseConnections.GetData), targetPlayer)) {
			Double addValue = 0.0;
			try {
				addValue = Double.valueOf(value);
			} catch (Exception e) {
				if (target != null) {
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayFormatError"));
				}
				return;
			}
			// Strictly above zero: 0 is refused here with PayAmountPositive, unlike the >= 0 test
			// at the whole-table entry.
			if (addValue > 0) {
				// Tasks that change the same row take turns, so none of them writes over another's
				// change between the read and the write.
				synchronized (pl.getStorageHandler()) {
					double currentBalance = pl.getStorageHandler().getOfflineMoney(targetPlayer);
					double balanceChange = currentBalance - addValue;
					pl.getStorageHandler().setOfflineMoney(targetPlayer, balanceChange);
				}
				if (target != null) {
					// The reply shows the parsed amount, e.g. "30.0" for an input of "30".
					target.sendMessage(pl.getConfigHandler().getStringWithColorAndPlaceholders("ChatMessages.TakeComplete", addValue.toString(), targetPlayer));
				}
			} else {
				if (target != null) {
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayAmountPositive"));
				}
			}
		} else {
			if (target != null) {
				target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PlayerNotFound"));
			}
		}
	}

	/**
	 * Player form of take: the console routing plus the essentials.eco check. Its whole-table
	 * branch sends replies but plays no sounds, while the single-name path through offlineTake
	 * does play them.
	 */
	public void take(Player target, String targetPlayer, String value, PlayerCommandPreprocessEvent e) {
		if (target.hasPermission("essentials.eco")) {
			if (targetPlayer.matches("\\*")) {
				return;
			}
			if (targetPlayer.matches("\\**")) {
				if (EMS.isKcauldron) {
					e.setMessage(" ");
				} else {
					e.setCancelled(true);
				}
				if (databaseGlobalTaskRunning == false) {
					Double addValue = 0.0;
					try {
						addValue = Double.valueOf(value);
					} catch (Exception e1) {
						target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayFormatError"));
						return;
					}
					if (addValue >= 0) {
						target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.DatabaseTaskStart"));
						takeEntireDatabase(value);
					} else {
						target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayAmountPositive"));
					}
				} else {
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.DatabaseTaskRunning"));
				}
			} else {
				Player targetP = Bukkit.getPlayer(targetPlayer);
				boolean playerExist = false;
				if (targetP != null && targetP.isOnline()) {
					playerExist = true;
				}
				if (!playerExist) {
					if (EMS.isKcauldron) {
						e.setMessage(" ");
					} else {
						e.setCancelled(true);
					}
					Bukkit.getScheduler().runTaskAsynchronously(pl, new Runnable() {

						@Override
						public void run() {
							offlineTake(target, targetPlayer, value);
						}
					});
				}
			}
		}
	}

	/**
	 * Same read, subtract and write as the console form, under the same lock, with sounds when a
	 * sender is present.
	 */
	private void offlineTake(Player target, String targetPlayer, String value) {
		if (pl.getStorageHandler().hasAccount(pl.getMysqlSetup().getConnection(DatabaseConnections.GetData), targetPlayer)) {
			Double addValue = 0.0;
			try {
				addValue = Double.valueOf(value);
			} catch (Exception e) {
				if (target != null) {
					pl.getSoundsHandler().playFailSound(target);
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayFormatError"));
				}
				return;
			}
			if (addValue > 0) {
				synchronized (pl.getStorageHandler()) {
					double currentBalance = pl.getStorageHandler().getOfflineMoney(targetPlayer);
					double balanceChange = currentBalance - addValue;
					pl.getStorageHandler().setOfflineMoney(targetPlayer, balanceChange);
				}
				if (target != null) {
					pl.getSoundsHandler().playCompleteSound(target);
					target.sendMessage(pl.getConfigHandler().getStringWithColorAndPlaceholders("ChatMessages.TakeComplete", addValue.toString(), targetPlayer));
				}
			} else {
				if (target != null) {
					pl.getSoundsHandler().playFailSound(target);
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayAmountPositive"));
				}
			}
		} else {
			if (target != null) {
				pl.getSoundsHandler().playFailSound(target);
				target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PlayerNotFound"));
			}
		}
	}

	/**
	 * Gives an amount, with the same routing and parse checks as take; giveEntireDatabase covers
	 * the whole table and offlineGive covers one offline name.
	 */
	public void give(CommandSender target, String targetPlayer, String value, ServerCommandEvent e) {
		if (targetPlayer.matches("\\*")) {
			return;
		}
		if (targetPlayer.matches("\\**")) {
			if (EMS.isKcauldron) {
				e.setCommand(" ");
			} else {
				e.setCancelled(true);
			}
			if (databaseGlobalTaskRunning == false) {
				Double addValue = 0.0;
				try {
					addValue = Double.valueOf(value);
				} catch (Exception e1) {
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayFormatError"));
					return;
				}
				if (addValue >= 0) {
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.DatabaseTaskStart"));
					giveEntireDatabase(value);
				} else {
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayAmountPositive"));
				}
			} else {
				target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.DatabaseTaskRunning"));
			}
		} else {
			Player targetP = Bukkit.getPlayer(targetPlayer);
			boolean playerExist = false;
			if (targetP != null && targetP.isOnline()) {
				playerExist = true;
			}
			if (!playerExist) {
				if (EMS.isKcauldron) {
					e.setCommand(" ");
				} else {
					e.setCancelled(true);
				}
				Bukkit.getScheduler().runTaskAsynchronously(pl, new Runnable() {

					@Override
					public void run() {
						offlineGive(target, targetPlayer, value);
					}
				});
			}
		}
	}

	/**
	 * Adds the amount to every row: online players through Essentials User.giveMoney, others
	 * through offlineGive with no sender. An amount of 0 passes the entry check, but offlineGive
	 * skips such rows with no message.
	 */
	private void giveEntireDatabase(String value) {
		databaseGlobalTaskRunning = true;
		Bukkit.getScheduler().runTaskAsynchronously(pl, new Runnable() {

			@Override
			public void run() {
				int processedPlayersOffline = 0;
				int processedPlayersOnline = 0;
				int progressRate = 100;
				int triggerAmount = 10000;
				PreparedStatement statement = null;
				ResultSet result = null;
				try {
					String queryString = "SELECT * FROM `" + pl.getConfigHandler().getString("Database.Mysql.TableName") + "`";
					statement = pl.getMysqlSetup().getConnection(DatabaseConnections.GetData).prepareStatement(queryString);
					result = statement.executeQuery();
					while (result.next()) {
						String uuidString = result.getString("player_uuid");
						String playerName = result.getString("player_name");
						try {
							Player player = Bukkit.getPlayerExact(playerName);
							boolean playerExist = false;
							if (player != null && player.isOnline()) {
								playerExist = true;
							}
							if (playerExist == true) {
								//offline give only for non-bukkit player on the server.
								if (player.isOnline()) {
									processedPlayersOnline++;
									Essentials ess = (Essentials) Bukkit.getPluginManager().getPlugin("Essentials");
									User user = ess.getUser(player);
									user.giveMoney(BigDecimal.valueOf(Double.parseDouble(value)));
								}
							} else {
								offlineGive(null, playerName, value);
								processedPlayersOffline++;
							}
							if ((processedPlayersOffline + processedPlayersOnline) >= progressRate) {
								EMS.log.info("Progress: Eco give complete for " + (processedPlayersOffline + processedPlayersOnline) + " players. Working...");
								progressRate += 100;
							}
						} catch (Exception e) {
							EMS.log.warning("Error eco give command for user: " + uuidString + " ! Error: " + e.getMessage());
							e.printStackTrace();
						}
						if (processedPlayersOffline == triggerAmount) {
							triggerAmount += 10000;
							EMS.log.warning("Pausing database eco give for 5 seconds to free up resources... ");
							try {
								Thread.sleep(5000);
							} catch (Exception e) {
								e.printStackTrace();
							}
							EMS.log.warning("Resuming eco give...");
						}
					}
				} catch (Exception e) {
					EMS.log.warning("Error eco give command! Error: " + e.getMessage());
					e.printStackTrace();
				} finally {
					try {
						if (result != null) {
							result.close();
						}
						if (statement != null) {
							statement.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				databaseGlobalTaskRunning = false;
				EMS.log.info("Eco give command for all users in database is complete! " + processedPlayersOffline + " users in database and "  + processedPlayersOnline + " online users.");
			}
		});
	}

	/**
	 * Adds value to one stored player. The account is checked over GetData, and the amount must be
	 * above zero; then getOfflineMoney plus the amount is written back. Example: 20 read, give 5
	 * gives 25 written, while give 0 or give -5 answers PayAmountPositive.
	 */
	private void offlineGive(CommandSender target, String targetPlayer, String value) {
		if (pl.getStorageHandler().hasAccount(pl.getMysqlSetup().getConnection(DatabaseConnections.GetData), targetPlayer)) {
			Double addValue = 0.0;
			try {
				addValue = Double.valueOf(value);
			} catch (Exception e) {
				if (target != null) {
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayFormatError"));
				}
				return;
			}
			if (addValue > 0) {
				// Same lock as take and pay, so a give and a take on the same row can't both read
				// 20 and have one change overwrite the other.
				synchronized (pl.getStorageHandler()) {
					double currentBalance = pl.getStorageHandler().getOfflineMoney(targetPlayer);
					double balanceChange = currentBalance + addValue;
					pl.getStorageHandler().setOfflineMoney(targetPlayer, balanceChange);
				}
				if (target != null) {
					target.sendMessage(pl.getConfigHandler().getStringWithColorAndPlaceholders("ChatMessages.PayComplete", addValue.toString(), targetPlayer));
				}
			} else {
				if (target != null) {
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayAmountPositive"));
				}
			}
		} else {
			if (target != null) {
				target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PlayerNotFound"));
			}
		}
	}

	/**
	 * Player form of give: the console routing plus the essentials.eco check; the whole-table
	 * branch replies without sounds.
	 */
	public void give(Player target, String targetPlayer, String value, PlayerCommandPreprocessEvent e) {
		if (target.hasPermission("essentials.eco")) {
			if (targetPlayer.matches("\\*")) {
				return;
			}
			if (targetPlayer.matches("\\**")) {
				if (EMS.isKcauldron) {
					e.setMessage(" ");
				} else {
					e.setCancelled(true);
				}
				if (databaseGlobalTaskRunning == false) {
					Double addValue = 0.0;
					try {
						addValue = Double.valueOf(value);
					} catch (Exception e1) {
						target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayFormatError"));
						return;
					}
					if (addValue >= 0) {
						target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.DatabaseTaskStart"));
						giveEntireDatabase(value);
					} else {
						target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayAmountPositive"));
					}
				} else {
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.DatabaseTaskRunning"));
				}
			} else {
				Player targetP = Bukkit.getPlayer(targetPlayer);
				boolean playerExist = false;
				if (targetP != null && targetP.isOnline()) {
					playerExist = true;
				}
				if (!playerExist) {
					if (EMS.isKcauldron) {
						e.setMessage(" ");
					} else {
						e.setCancelled(true);
					}
					Bukkit.getScheduler().runTaskAsynchronously(pl, new Runnable() {

						@Override
						public void run() {
							offlineGive(target, targetPlayer, value);
						}
					});
				}
			}
		}
	}

	/**
	 * Player-sender form of offlineGive: the same arithmetic and lock, with sounds added.
	 */
	private void offlineGive(Player target, String targetPlayer, String value) {
		if (pl.getStorageHandler().hasAccount(pl.getMysqlSetup().getConnection(DatabaseConnections.GetData), targetPlayer)) {
			Double addValue = 0.0;
			try {
				addValue = Double.valueOf(value);
			} catch (Exception e) {
				if (target != null) {
					pl.getSoundsHandler().playFailSound(target);
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayFormatError"));
				}
				return;
			}
			if (addValue > 0) {
				synchronized (pl.getStorageHandler()) {
					double currentBalance = pl.getStorageHandler().getOfflineMoney(targetPlayer);
					double balanceChange = currentBalance + addValue;
					pl.getStorageHandler().setOfflineMoney(targetPlayer, balanceChange);
				}
				if (target != null) {
					pl.getSoundsHandler().playCompleteSound(target);
					target.sendMessage(pl.getConfigHandler().getStringWithColorAndPlaceholders("ChatMessages.PayComplete", addValue.toString(), targetPlayer));
				}
			} else {
				if (target != null) {
					pl.getSoundsHandler().playFailSound(target);
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayAmountPositive"));
				}
			}
		} else {
			if (target != null) {
				pl.getSoundsHandler().playFailSound(target);
				target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PlayerNotFound"));
			}
		}
	}

	/**
	 * Acts only with essentials.balance.others. If getPlayer finds nobody, or finds someone not
	 * online, the event is cancelled and the stored balance is read async; an online match leaves
	 * the event alone. Unlike the eco commands, there is no isKcauldron branch here.
	 */
	public void balance(Player target, String targetPlayer, PlayerCommandPreprocessEvent e) {
		if (target.hasPermission("essentials.balance.others")) {
			Player targetP = Bukkit.getPlayer(targetPlayer);
			if (targetP == null) {
				e.setCancelled(true);
				offlineBalance(target, targetPlayer);
			} else if (!targetP.isOnline()) {
				e.setCancelled(true);
				offlineBalance(target, targetPlayer);
			}
		}
	}

	/**
	 * Console form: it doesn't test whether the name is online, touches no event, and answers from
	 * storage on an async task.
	 */
	public void balance(CommandSender target, String targetPlayer) {
		Bukkit.getScheduler().runTaskAsynchronously(pl, new Runnable() {

			@Override
			public void run() {
				if (pl.getStorageHandler().hasAccount(pl.getMysqlSetup().getConnection(DatabaseConnections.GetData), targetPlayer)) {
					// getMoney, not getRawMoney or getOfflineMoney, supplies the figure shown,
					// printed with Double.toString, e.g. "250.0".
					Double balance = pl.getStorageHandler().getMoney(targetPlayer);
					target.sendMessage(pl.getConfigHandler().getStringWithColorAndPlaceholders("ChatMessages.BalanceCmd", balance.toString(), targetPlayer));
				} else {
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PlayerNotFound"));
				}
			}
		});
	}

	/**
	 * Called by balance for a Player sender; same lookup as the console form, with a sound for
	 * found or not found.
	 */
	public void offlineBalance(Player target, String targetPlayer) {
		Bukkit.getScheduler().runTaskAsynchronously(pl, new Runnable() {

			@Override
			public void run() {
				if (pl.getStorageHandler().hasAccount(pl.getMysqlSetup().getConnection(DatabaseConnections.GetData), targetPlayer)) {
					Double balance = pl.getStorageHandler().getMoney(targetPlayer);
					pl.getSoundsHandler().playCompleteSound(target);
					target.sendMessage(pl.getConfigHandler().getStringWithColorAndPlaceholders("ChatMessages.BalanceCmd", balance.toString(), targetPlayer));
				} else {
					pl.getSoundsHandler().playFailSound(target);
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PlayerNotFound"));
				}
			}
		});
	}

	/**
	 * Pays another player from the sender's own money when the recipient isn't online. Any target
	 * made only of asterisks returns here, so pay has no whole-table form, and an online recipient
	 * found by getPlayer leaves the event to continue.
	 */
	public void pay(Player target, String targetPlayer, String value, PlayerCommandPreprocessEvent e) {
		if (target.hasPermission("essentials.pay")) {
			if (targetPlayer.matches("\\*") || targetPlayer.matches("\\**")) {
				return;
			}
			Player targetP = Bukkit.getPlayer(targetPlayer);
			if (targetP == null) {
				// Cancelled before the async payment starts, so the typed command stops whatever
				// the payment's outcome.
				e.setCancelled(true);
				offlinePay(target, targetPlayer, value);
			} else if (!targetP.isOnline()) {
				e.setCancelled(true);
				offlinePay(target, targetPlayer, value);
			}
		}
	}

	/**
	 * Runs on an async task. It checks the recipient's account, parses the amount and requires it
	 * above zero; then, under the storage-handler lock, it checks and charges the sender and
	 * credits the recipient. Example: a sender with 100 pays 40, the sender is charged 40 and the
	 * recipient's getOfflineMoney value rises by 40; paying 150 instead answers PayNoMoney and
	 * changes nothing.
	 */
	private void offlinePay(Player target, String targetPlayer, String value) {
		Bukkit.getScheduler().runTaskAsynchronously(pl, new Runnable() {

			@Override
			public void run() {
				if (pl.getStorageHandler().hasAccount(pl.getMysqlSetup().getConnection(DatabaseConnections.GetData), targetPlayer)) {
					Double addValue = 0.0;
					try {
						addValue = Double.valueOf(value);
					} catch (Exception e) {
						pl.getSoundsHandler().playFailSound(target);
						target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayFormatError"));
						return;
					}
					if (addValue > 0) {
						// The sender's balance comes from the data handler, while the recipient's
						// comes from the storage handler.
						// The check, the charge and the credit take turns with other payments and
						// changes of stored money, so two payments can't both pass the check.
						synchronized (pl.getStorageHandler()) {
							Double currentBalance = pl.getDataHandler().getBalance(target);
							// Equality is enough: a sender holding exactly 40 may pay 40.
							if (currentBalance >= addValue) {
								pl.getDataHandler().takeMoney(target, addValue);
								double offlineBalance = pl.getStorageHandler().getOfflineMoney(targetPlayer);
								double balanceChange = offlineBalance + addValue;
								pl.getStorageHandler().setOfflineMoney(targetPlayer, balanceChange);
								pl.getSoundsHandler().playCompleteSound(target);
								// The reply shows the parsed amount, e.g. "40.0" for an input of
								// "40".
								target.sendMessage(pl.getConfigHandler().getStringWithColorAndPlaceholders("ChatMessages.PayComplete", addValue.toString(), targetPlayer));
							} else {
								pl.getSoundsHandler().playFailSound(target);
								target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayNoMoney"));
							}
						}
					} else {
						pl.getSoundsHandler().playFailSound(target);
						target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PayAmountPositive"));
					}
				} else {
					pl.getSoundsHandler().playFailSound(target);
					target.sendMessage(pl.getConfigHandler().getStringWithColor("ChatMessages.PlayerNotFound"));
				}
			}
		});
	}

}
