/*
 * Copies Essentials per-player YAML userdata to and from the MySQL store behind the storage
 * handler, and serves a cached balance ranking. On a save, the player's userdata file is first
 * stripped of configured paths by applyFilter, then read whole and passed to setData with the
 * player's balance, a last-sync flag and a timestamp. Going the other way, text from the database
 * is written back to a file and the Essentials user is reloaded from it. Saves depend on the
 * playersInSync set shared with EMS, and a shutdown save removes the player from it. Pending
 * offline balance changes are applied one second after addOfflineMoney is called.
 */
package net.ralmeza.essentials.mysql;

import com.earth2me.essentials.Essentials;
import com.earth2me.essentials.User;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import net.ralmeza.essentials.mysql.storage.MysqlSetup;
import net.ralmeza.essentials.mysql.utils.SyncCompleteTask;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class DataHandler {
	
	private EMS ems;
	/**
	 * Holds name to balance in the order getBalTop inserts rows, so the rank numbers printed by
	 * printBalTop follow that order.
	 */
	private Map<String, Double> balTop = new LinkedHashMap<String, Double>();
	/**
	 * Static, so every DataHandler instance shares one cooldown; 0 means the ranking has never
	 * been loaded.
	 */
	private static long topUpdate = 0;
	private Essentials ess;
	
	public DataHandler(EMS ems) {
		this.ems = ems;
		saveDataTask();
		ess = (Essentials) Bukkit.getPluginManager().getPlugin("Essentials");
	}
	
	public User getEssentialsUserData(Player player) {
		return ess.getUser(player);
	}
	
	
	/**
	 * Not on 1.7 Bukkit. One second (20 ticks) after the call, an async task starts a
	 * SyncCompleteTask for each online player not yet in playersInSync, first after 5 ticks and
	 * then every 10 ticks.
	 */
	public void checkForPlayersOnLoad() {
		if (EMS.is17Bukkit == false) {
			Bukkit.getScheduler().runTaskLaterAsynchronously(ems, new Runnable() {
				public void run() {
					if (!Bukkit.getOnlinePlayers().isEmpty()) {
						List<Player> onlinePlayers = new ArrayList<Player>(Bukkit.getOnlinePlayers());
					    for (Player player : onlinePlayers) {
					    	if (!ems.playersInSync.contains(player.getUniqueId())) new SyncCompleteTask(ems, System.currentTimeMillis(), player.getUniqueId()).runTaskTimerAsynchronously(ems, 5, 10);
					    }
					    onlinePlayers.clear();
					}
				}
			}, 20L);
		}
	}
	
	/**
	 * Queries again when the cache was never filled or is at least 300 seconds old; for example,
	 * if the last load was 200 s ago, the cached map is printed with no query. Each entry is shown
	 * with two decimals and grouping, so 1234.5 prints as "1,234.50".
	 */
	public void printBalTop(CommandSender sender) {
		if (topUpdate == 0) {
			sender.sendMessage(ems.getConfigHandler().getStringWithColor("ChatMessages.BalTopUpdate"));
			if (sender instanceof Player) {
				ems.getSoundsHandler().playConfirmSound((Player) sender);
			}
			updateBalTop();
		} else {
			long cooldownDiff = (System.currentTimeMillis() - topUpdate) / 1000;
			if (cooldownDiff >= 300) {
				sender.sendMessage(ems.getConfigHandler().getStringWithColor("ChatMessages.BalTopUpdate"));
				if (sender instanceof Player) {
					ems.getSoundsHandler().playConfirmSound((Player) sender);
				}
				updateBalTop();	
			}
		}
		// An empty map means the query returned no rows, so the sender gets the fail sound and the
		// empty-database message instead of a list.
		if (!balTop.isEmpty()) {
			int i = 1;
			if (sender instanceof Player) {
				ems.getSoundsHandler().playCompleteSound((Player) sender);
			}
			DecimalFormat df = new DecimalFormat("#,##0.00");
			sender.sendMessage(" ");
			sender.sendMessage(ems.getConfigHandler().getStringWithColor("ChatMessages.BalTopTitle"));
			for (String name : balTop.keySet()) {
				sender.sendMessage(ChatColor.GRAY + " " + i + ". " + ChatColor.YELLOW + name + ChatColor.GRAY + ": "
						+ ChatColor.GREEN + df.format(balTop.get(name)) + " " + ems.getConfigHandler().getStringWithColor("ChatMessages.MoneySymbol"));
				i++;
			}
			sender.sendMessage(" ");
		} else {
			if (sender instanceof Player) {
				ems.getSoundsHandler().playFailSound((Player) sender);
			}
			sender.sendMessage(ems.getConfigHandler().getStringWithColor("ChatMessages.BalTopEmptyDB"));
		}
	}
	
	/**
	 * The map is cleared and the timestamp set before the query, so a query that adds nothing
	 * still starts the 300 s cooldown with an empty ranking.
	 */
	private void updateBalTop() {
		balTop.clear();
		topUpdate = System.currentTimeMillis();
		ems.getStorageHandler().getBalTop(ems.getMysqlSetup().getConnection(MysqlSetup.DatabaseConnections.GetData), balTop);
	}	
	
	/**
	 * The interval is in minutes and Bukkit runs 20 ticks per second, so 1200 ticks make one
	 * minute; an interval of 5 gives a first delay and a period of 6000 ticks. Each run saves
	 * every online player with shutdownSave false.
	 */
	private void saveDataTask() {
		if (ems.getConfigHandler().getBoolean("Settings.SaveDataTask.enabled")) {
			if (EMS.is17Bukkit) {
				EMS.log.warning("Data save task is disabled, not supported on bukkit/spigot 1.7.10!");
			} else {
				EMS.log.info("Data save task will run each " + ems.getConfigHandler().getInteger("Settings.SaveDataTask.interval") + " minutes.");
				Bukkit.getScheduler().runTaskTimerAsynchronously(ems, new Runnable() {
					public void run() {
						if (!Bukkit.getOnlinePlayers().isEmpty()) {
							if (!ems.getConfigHandler().getBoolean("Settings.SaveDataTask.hideLogMessages")) EMS.log.info("Data save task started...");
							for (Player player : Bukkit.getOnlinePlayers()) {
								 saveDataToDB(player, false);
							}
							if (!ems.getConfigHandler().getBoolean("Settings.SaveDataTask.hideLogMessages")) EMS.log.info("Data save complete!");
						}
					}
				}, 1200L * ems.getConfigHandler().getInteger("Settings.SaveDataTask.interval"), 1200L * ems.getConfigHandler().getInteger("Settings.SaveDataTask.interval"));
			}
		} else {
			EMS.log.info("Data save task is disabled.");
		}
	}
	
	public void deleteUserFile(UUID uuid) {
		if (ems.getConfigHandler().getBoolean("Settings.RemoveUserFile")) {
			// The path is relative to the working directory:
			// plugins/Essentials/userdata/<uuid>.yml.
			File userFile = new File("plugins" + System.getProperty("file.separator") + "Essentials" + System.getProperty("file.separator") + "userdata" + System.getProperty("file.separator") + uuid + ".yml");
			if (userFile.exists()) {
				FileUtils.deleteQuietly(userFile);
			}
		}
	}
	
	/**
	 * The "deleted" message is logged even when the folder did not exist.
	 */
	public void removeUserdataFolder() {
		if (ems.getConfigHandler().getBoolean("Settings.RemoveUserDataFolder")) {
			EMS.log.info("Removing userdata folder...");
			File file = new File("plugins" + System.getProperty("file.separator") + "Essentials" + System.getProperty("file.separator") + "userdata");
			if (file.exists()) {
				FileUtils.deleteQuietly(file);
			}
			EMS.log.info("Userdata folder deleted!");
		}
	}
	
	public void importData() {
		EMS.log.info("Importing Essentials userdata...");
		File dataDir = new File("plugins" + System.getProperty("file.separator") + "Essentials" + System.getProperty("file.separator") + "userdata");
		if (dataDir.exists()) {
			int i = 0;
			int progress = 10;
			// Walks the folder recursively, so files in subfolders are also considered.
			Collection<File> files = FileUtils.listFiles(dataDir, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
			EMS.log.info("Found " + files.size() + " data files.");
			EMS.log.info("Scanning files...");
			if (!files.isEmpty()) {
				// Import count at which the next pause happens
				int nextPause = 10000;
				for (Iterator<File> itr = files.iterator(); itr.hasNext();) {
					File file = itr.next();
					if (file.isFile()) {
						// The name must hold exactly one dot with the extension "yml"; "a.b.yml"
						// splits into three parts and is skipped.
						String[] fileNameData = file.getName().split("\\.");
						if (fileNameData.length == 2 && fileNameData[1].matches("yml")) {
							try {
								// The filter rewrites the file before it is loaded, so filtered
								// paths are never imported.
								applyFilter(file);
								FileConfiguration conf = YamlConfiguration.loadConfiguration(file);
								if (conf.contains("npc") == false) {
									// A file name that is not a UUID throws here, and the catch
									// below logs it and moves on to the next file.
									UUID uuid = UUID.fromString(fileNameData[0]);
									boolean dataCreated = ems.getStorageHandler().hasAccount(ems.getMysqlSetup().getConnection(MysqlSetup.DatabaseConnections.GetData), uuid);
									if (dataCreated == false) {
										String name = null;
										String lastLogout = null;
										double balance = 0;
										if (conf.contains("lastAccountName")) {
											name = conf.getString("lastAccountName");
										} else {
											name = "noneFound";
										}
										// Falls back from the logout time to the login time, then
										// to the current time.
										if (conf.contains("timestamps.logout")) {
											lastLogout = conf.getString("timestamps.logout");
										} else if (conf.contains("timestamps.login")) {
											lastLogout = conf.getString("timestamps.login");
										} else {
											lastLogout = String.valueOf(System.currentTimeMillis());
										}
										// Without economy enabled the balance stays 0.
										if (conf.contains("money") && ems.getConfigHandler().isEconomyEnabled()) {
											balance = Double.parseDouble(conf.getString("money"));
										}
										// Characters U+FFFD are stored as '&', which
										// deployConfigFromDatabase turns into '§' when writing
										// back. Imported rows carry the sync flag "true".
										ems.getStorageHandler().setData(ems.getMysqlSetup().getConnection(MysqlSetup.DatabaseConnections.SendData), uuid, name, FileUtils.readFileToString(file, "UTF-8").replaceAll("\ufffd", "&"), balance, "true", lastLogout);
										i++;
										// Logs once per ten imports, at 10, 20, 30 and so on.
										if (i == progress) {
											EMS.log.info("Progress: Imported " + i + " data files. Working...");
											progress = progress + 10;
										}
										conf = null;
									} else {
										conf = null;
									}
								} else {
									conf = null;
								}
							} catch (Exception e) {
								EMS.log.warning("Could not load file: " + file.getName() + " .Error: " + e.getMessage());
							}
						}
					}
					// After every 10000 new imports, this thread sleeps for 25 s. The counter only
					// moves on successful imports, and nextPause is raised so each threshold pauses once.
					if (i == nextPause) {
						nextPause = nextPause + 10000;
						EMS.log.warning("Pausing import for 25 seconds to free up resources... ");
						try {
							Thread.sleep(25000);
						} catch (Exception e){
							e.printStackTrace();
						}
						EMS.log.warning("Resuming import...");
					}
				}
			}
			// Counts every file not imported, so it includes files with existing accounts, npc
			// files and non-yml files as well as failures.
			int corruptFiles = files.size() - i;
			EMS.log.info("Importing Essentials userdata is complete! Imported " + i + " new users to database. Skipped " + corruptFiles + " files.");
			files = null;
		} else {
			EMS.log.warning("Could not find the /plugins/Essentials/userdata folder! Import canceled!");
		}
	}
	
	/**
	 * Runs on the calling thread. Each player is saved with shutdownSave true, which takes them
	 * out of playersInSync and deletes their userdata file once the write succeeds.
	 */
	public void saveDataOnShutdown() {
		if (EMS.is17Bukkit) {
			EMS.log.warning("Data save task not supported on bukkit/spigot 1.7.10!");
		} else {
			if (!Bukkit.getOnlinePlayers().isEmpty()) {
				EMS.log.info("Saving online players data...");
				for (Player player : Bukkit.getOnlinePlayers()) {
					 saveDataToDB(player, true);
				}
				EMS.log.info("Data save complete!");
			}
		}
	}
	
	public void cleanUserMap() {
		File usermapFile = new File("plugins" + System.getProperty("file.separator") + "Essentials" + System.getProperty("file.separator") + "usermap.csv");
		if (usermapFile.exists()) {
			EMS.log.info("Deleting essentials usermap file...");
			FileUtils.deleteQuietly(usermapFile);
		}
	}
	
	/**
	 * Every '&' in the data becomes '§', including any that were plain ampersands in the stored
	 * text.
	 */
	public void deployConfigFromDatabase(File file, String data, UUID uuid) {
		if (file.exists()) FileUtils.deleteQuietly(file);
		try {
			FileUtils.writeStringToFile(file, data.replaceAll("&", "\u00A7"), "UTF-8");
		} catch (Exception e) {
			EMS.log.warning("Failed to deploy data file from database for: " + uuid + " .Error: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("deprecation")
	public void reloadEssentialsDataFile(UUID uuid, double money) {
		try {
			User user = ess.getUser(uuid);
			user.reloadConfig();
			if (user.getMoney().doubleValue() != money && money != 0 && ems.getConfigHandler().isEconomyEnabled()) {
				user.setMoney(BigDecimal.valueOf(money));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("deprecation")
	public void saveDataToDB(Player player, boolean shutdownSave) {
		if (!ems.playersInSync.contains(player.getUniqueId())) return;
		File userFile = new File("plugins" + System.getProperty("file.separator") + "Essentials" + System.getProperty("file.separator") + "userdata" + System.getProperty("file.separator") + player.getUniqueId() + ".yml");
		// The filter runs before the read and rewrites the file on disk, so filtered paths are
		// dropped locally as well as from the saved data.
		applyFilter(userFile);
		boolean lastSync = false;
		if (shutdownSave) {
			lastSync = true;
			// Removal happens before the write, so later saves for this player are skipped even if
			// this one fails.
			ems.playersInSync.remove(player.getUniqueId());
		}
		boolean saved = false;
		try {
			String data = FileUtils.readFileToString(userFile, "UTF-8");
			double balance = getBalance(player);
			// saved takes setData's result, which gates the file deletion below.
			saved = ems.getStorageHandler().setData(ems.getMysqlSetup().getConnection(MysqlSetup.DatabaseConnections.SendData), player.getUniqueId(), player.getName(), data.replaceAll("\ufffd", "&"), balance, "" + lastSync, String.valueOf(System.currentTimeMillis()));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// With RemoveUserFile enabled the local file is deleted only once the database write
			// has run, so a failed save keeps the player's latest data.
			if (shutdownSave && saved) deleteUserFile(player.getUniqueId());
			userFile = null;
		}
	}
	
	private void applyFilter(File playerData) {
		// Leaves the file untouched when the filter is off, the file is missing or the list is
		// empty.
		if (ems.getConfigHandler().getBoolean("Settings.SaveFilter.enabled") == false || playerData.exists() == false || ems.getConfigHandler().getStringList("Settings.SaveFilter.preventSaveOf").isEmpty()) return;
		FileConfiguration file = YamlConfiguration.loadConfiguration(playerData);
		boolean hasChanged = false;
		for (String path : ems.getConfigHandler().getStringList("Settings.SaveFilter.preventSaveOf")) {
			if (file.contains(path)) {
				// Setting a path to null removes it from the loaded configuration; the file is
				// saved only if at least one path was removed.
				file.set(path, null);
				hasChanged = true;
			}
		}
		if (hasChanged == true) {
			try {
				file.save(playerData);
			} catch (Exception e) {
				EMS.log.warning("Error on filter module! Error: " + e.getMessage());
				e.printStackTrace();
			}
		}
		file = null;
	}
	
	@SuppressWarnings("deprecation")
	public double getBalance(Player player) {
		Essentials essAPI = (Essentials) Bukkit.getPluginManager().getPlugin("Essentials");
		return essAPI.getUser(player).getMoney().doubleValue();
	}
	
	@SuppressWarnings("deprecation")
	private void addMoney(Player player, double amount) {
		try {
			Essentials ess = (Essentials) Bukkit.getPluginManager().getPlugin("Essentials");
			double currentBal = ess.getUser(player).getMoney().doubleValue();
			ess.getUser(player).setMoney(BigDecimal.valueOf(currentBal + amount));
			Bukkit.getScheduler().runTask(ems, new Runnable() {
				public void run() {
					ems.getStorageHandler().setOfflineMoney(player.getUniqueId(), 0);
				}
			});
		} catch (Exception e) {
			EMS.log.warning("Error adding money for: " + player.getName() + " Error: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("deprecation")
	public void takeMoney(Player player, double amount) {
		try {
			Essentials ess = (Essentials) Bukkit.getPluginManager().getPlugin("Essentials");
			double currentBal = ess.getUser(player).getMoney().doubleValue();
			ess.getUser(player).setMoney(BigDecimal.valueOf(currentBal - amount));
			Bukkit.getScheduler().runTask(ems, new Runnable() {
				public void run() {
					ems.getStorageHandler().setOfflineMoney(player.getUniqueId(), 0);
				}
			});
		} catch (Exception e) {
			EMS.log.warning("Error taking money for: " + player.getName() + " Error: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * A pending amount of 0 returns at once. Otherwise, after 20 ticks on the main thread, a
	 * positive amount is added and a negative one is taken by its absolute value, so -30 calls
	 * takeMoney with 30. If the player has gone offline by then, nothing is applied and the stored
	 * amount is kept.
	 */
	public void addOfflineMoney(UUID uuid) {
		final double offlineBal = ems.getStorageHandler().getOfflineMoney(uuid); 
		if (offlineBal == 0) return;
		Bukkit.getScheduler().runTaskLater(ems, new Runnable() {
			public void run() {
				Player player = Bukkit.getPlayer(uuid);
				if (player != null && player.isOnline()) {
					if (offlineBal > 0) {	
						addMoney(player, offlineBal);
					} else if (offlineBal < 0) {
						takeMoney(player, Math.abs(offlineBal));
					}
				}
			}
		}, 20l);
	}
	
}
