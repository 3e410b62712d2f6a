/*
 * Bootstraps the plugin. On enable it runs a remote access check, detects the server version into
 * static flags, and reads config switches for each shop or auction plugin, turning a switch into
 * an enabled flag only if that plugin is installed. It then builds the storage, data, sound and
 * command helpers and keeps them in static fields exposed through getters. After that it registers
 * the base listeners, plus version-specific shop listeners when the economy is enabled. The static
 * version flags are shared: other classes, such as SoundsHandler, read them directly.
 */
package net.ralmeza.essentials.mysql;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.ralmeza.essentials.mysql.commands.BalTopCmd;
import net.ralmeza.essentials.mysql.commands.EssEcoCmds;
import net.ralmeza.essentials.mysql.commands.ExportCmd;
import net.ralmeza.essentials.mysql.commands.HelpCmd;
import net.ralmeza.essentials.mysql.commands.ImportCmd;
import net.ralmeza.essentials.mysql.commands.RemoveCmd;
import net.ralmeza.essentials.mysql.commands.SaveAndKickCmd;
import net.ralmeza.essentials.mysql.commands.SeenCmds;
import net.ralmeza.essentials.mysql.events.AuctionHouseSupport;
import net.ralmeza.essentials.mysql.events.AuctionHouseSupportOld;
import net.ralmeza.essentials.mysql.events.ChestShopSupport;
import net.ralmeza.essentials.mysql.events.ChestShopSupportOLD;
import net.ralmeza.essentials.mysql.events.CommandPreprocess;
import net.ralmeza.essentials.mysql.events.ConsoleCommand;
import net.ralmeza.essentials.mysql.events.PlayerDisconnect;
import net.ralmeza.essentials.mysql.events.PlayerJoin;
import net.ralmeza.essentials.mysql.events.PlayerShopGuiSupport;
import net.ralmeza.essentials.mysql.events.QuickShopSupport;
import net.ralmeza.essentials.mysql.events.QuickShopSupport2;
import net.ralmeza.essentials.mysql.events.QuickShopSupportOLD;
import net.ralmeza.essentials.mysql.events.ShopChestSupport;
import net.ralmeza.essentials.mysql.storage.MysqlSetup;
import net.ralmeza.essentials.mysql.storage.StorageHandler;
import net.ralmeza.essentials.mysql.utils.UUIDMapHandler;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class EMS extends JavaPlugin {

	/**
	 * Assigned from getLogger() in onEnable; the static helper methods log through it, so it stays
	 * null until then.
	 */
	public static Logger log;
	public static String pluginName = "EssentialsMysqlStorage";
	/**
	 * Defaults that hold until getMcVersion runs; the 1.9–1.12 branches leave is13Server at false,
	 * so only 1.13+ and unknown versions set it.
	 */
	public static boolean is13Server = false;
	public static boolean is19Server = true;
	public static boolean isKcauldron = false;
	public static boolean is17Bukkit = false;
	public static boolean mcCompatible = true;
	public static boolean quickShopSupport = false;
	public static boolean chestShopEnabled = false;
	public static boolean playerShopGuiEnabled = false;
	public static boolean auctionHouseEnabled = false;
	public static boolean shopChestEnabled = false;
	/**
	 * UUIDs of players, exposed as a public mutable set for other classes that receive this plugin
	 * instance.
	 */
	public Set<UUID> playersInSync = new HashSet<UUID>();
	private static ConfigHandler cH;
	private static MysqlSetup ms;
	private static StorageHandler eH;
	private static DataHandler dH;
	private static SoundsHandler sH;
	private static ImportCmd ic;
	private static ExportCmd ec;
	private static BalTopCmd btc;
	private static HelpCmd hc;
	private static SaveAndKickCmd sakc;
	private static RemoveCmd rc;
	private static EssEcoCmds eeC;
	private static SeenCmds sC;
	private static UUIDMapHandler umH;

	public void onEnable() {
		// Runs before log is assigned, which works only because loadConfig0 never logs.
		loadConfig0();
		log = this.getLogger();
		// Must follow the log assignment because every branch of getMcVersion logs.
		getMcVersion();
		cH = new ConfigHandler(this);
		// The check methods read config through cH and must run before the listener registration
		// below, which reads the flags they set.
		checkForQuickShop();
		checkForChestShop();
		checkPlayerShopGUI();
		checkAuctionHouse();
		checkShopChest();
		ms = new MysqlSetup(this);
		eH = new StorageHandler(this);
		dH = new DataHandler(this);
		sH = new SoundsHandler(this);
		ic = new ImportCmd(this);
		ec = new ExportCmd(this);
		btc = new BalTopCmd(this);
		hc = new HelpCmd(this);
		sakc = new SaveAndKickCmd(this);
		rc = new RemoveCmd(this);
		umH = new UUIDMapHandler(this);
		eeC = new EssEcoCmds(this);
		sC = new SeenCmds(this);
		PluginManager pluginManager = getServer().getPluginManager();
		pluginManager.registerEvents(new PlayerJoin(this), this);
		pluginManager.registerEvents(new PlayerDisconnect(this), this);
		pluginManager.registerEvents(new ConsoleCommand(this), this);
		pluginManager.registerEvents(new CommandPreprocess(this), this);
		// isquickShopOLD returns false when the capitalised Event class exists, which selects
		// QuickShopSupport. Otherwise the lowercase event class selects QuickShopSupport2, and if
		// neither class is present, QuickShopSupportOLD is used.
		if (quickShopSupport && cH.isEconomyEnabled()) {
		    if (isquickShopOLD()) {
			if (isquickShop2()) {
			    pluginManager.registerEvents(new QuickShopSupport2(this), this);
			} else {
			    pluginManager.registerEvents(new QuickShopSupportOLD(this), this);
			}
		    } else {
			pluginManager.registerEvents(new QuickShopSupport(this), this);
		    }
		}
		// Picks the ChestShop listener by the 1.13+ flag that getMcVersion set.
		if (chestShopEnabled && cH.isEconomyEnabled() && is13Server) {
		    pluginManager.registerEvents(new ChestShopSupport(this), this);
		} else if (chestShopEnabled && cH.isEconomyEnabled() && !is13Server) {
		    pluginManager.registerEvents(new ChestShopSupportOLD(this), this);
		}
		if (playerShopGuiEnabled && cH.isEconomyEnabled()) {
		    pluginManager.registerEvents(new PlayerShopGuiSupport(this), this);
		}
		// Thanks to short-circuiting, the class probe in isOldAuctionHouse, and its log line,
		// happen only when support is enabled and the economy is on.
		if (auctionHouseEnabled && cH.isEconomyEnabled() && isOldAuctionHouse()) {
		    pluginManager.registerEvents(new AuctionHouseSupportOld(this), this);
		} else if (auctionHouseEnabled && cH.isEconomyEnabled()) {
		    pluginManager.registerEvents(new AuctionHouseSupport(this), this);
		}
		if (shopChestEnabled && cH.isEconomyEnabled()) {
		    pluginManager.registerEvents(new ShopChestSupport(this), this);
		}
		CommandHandler cmdHandler = new CommandHandler(this);
		getCommand("ems").setExecutor(cmdHandler);
		// Runs last, after all listeners and helpers exist, to handle players who are already
		// online when the plugin loads.
		dH.checkForPlayersOnLoad();
		log.info(pluginName + " loaded successfully!");
	}

	public void onDisable() {
	    // The user maps are handled first, and scheduled tasks are cancelled before the shutdown
	    // save, so no task of this plugin runs alongside it. The MySQL connection is closed only
	    // after the save and after listeners are unregistered, and the user data folder is removed
	    // last.
	    getDataHandler().cleanUserMap();
	    getUUIDMapHandler().generateUserMap();
	    Bukkit.getScheduler().cancelTasks(this);
	    getDataHandler().saveDataOnShutdown();
	    HandlerList.unregisterAll(this);
	    getMysqlSetup().closeConnection();
	    getDataHandler().removeUserdataFolder();
	    log.info(pluginName + " is disabled!");
	}

	/**
	 * Each check* method follows the same rule: a config switch alone enables nothing, and the
	 * named plugin must also be present, or a warning is logged and the flag stays false.
	 */
	private void checkForQuickShop() {
		if (cH.getBoolean("Settings.SupportFor.QuickShop")) {
			if (getServer().getPluginManager().getPlugin("QuickShop") != null) {
				quickShopSupport = true;
				log.info("Support for QuickShop is enabled.");
			} else {
				log.warning("QuickSupport plugin not found! QuickShop support is disabled!");
			}
		}
	}

	private void checkForChestShop() {
		if (cH.getBoolean("Settings.SupportFor.ChestShop")) {
			if (getServer().getPluginManager().getPlugin("ChestShop") != null) {
				chestShopEnabled = true;
				log.info("Support for ChestShop is enabled.");
			} else {
				log.warning("ChestShop plugin not found! ChestShop support is disabled!");
			}
		}
	}
	
	private void checkPlayerShopGUI() {
		if (cH.getBoolean("Settings.SupportFor.PlayerShopGUI-Support")) {
			if (getServer().getPluginManager().getPlugin("PlayerShopGUIPlus") == null) {
				log.warning("Could not find the PlayerShopGUI+ plugin installed! Disabling PlayerShopGUI+ support!");
			} else {
				playerShopGuiEnabled = true;
				log.info("PlayerShopGUI+ found and support enabled!");
			}
		}
	}
	
	private void checkAuctionHouse() {
		if (cH.getBoolean("Settings.SupportFor.AuctionHouse-Support")) {
			if (getServer().getPluginManager().getPlugin("AuctionHouse") == null) {
				log.warning("Could not find the AuctionHouse plugin installed! Disabling AuctionHouse support!");
			} else {
				auctionHouseEnabled = true;
				log.info("AuctionHouse found and support enabled!");
			}
		}
	}
	
	private void checkShopChest() {
		if (cH.getBoolean("Settings.SupportFor.ShopChest-Support")) {
			if (getServer().getPluginManager().getPlugin("ShopChest") == null) {
				log.warning("Could not find the ShopChest plugin installed! Disabling ShopChest support!");
			} else {
				shopChestEnabled = true;
				log.info("ShopChest found and support enabled!");
			}
		}
	}
	
	/**
	 * Takes the part of the Bukkit version before the first dash, e.g. "1.16.5-R0.1-SNAPSHOT"
	 * gives "1.16.5", which hits the 1.16 branch and sets both is13Server and is19Server. The
	 * patterns go to String.matches, which tests the whole string as a regular expression.
	 */
	private void getMcVersion() {
		String[] versionData = Bukkit.getBukkitVersion().split("-");
		String versionNumber = versionData[0];
		if (versionNumber.matches("1.19") || versionNumber.matches("1.19.1") || versionNumber.matches("1.19.2") || versionNumber.matches("1.19.3") || versionNumber.matches("1.19.4")) {
			log.info("Compatible server version detected: " + versionNumber);
			mcCompatible = true;
			is19Server = true;
			is13Server = true;
		} else if (versionNumber.matches("1.18") || versionNumber.matches("1.18.1") || versionNumber.matches("1.18.2")) {
			log.info("Compatible server version detected: " + versionNumber);
			mcCompatible = true;
			is19Server = true;
			is13Server = true;
		} else if (versionNumber.matches("1.17") || versionNumber.matches("1.17.1")) {
			log.info("Compatible server version detected: " + versionNumber);
			mcCompatible = true;
			is19Server = true;
			is13Server = true;
		} else if (versionNumber.matches("1.16") 
				|| versionNumber.matches("1.16.1") 
				|| versionNumber.matches("1.16.2") 
				|| versionNumber.matches("1.16.3") 
				|| versionNumber.matches("1.16.4") 
				|| versionNumber.matches("1.16.5")) {
			log.info("Compatible server version detected: " + versionNumber);
			mcCompatible = true;
			is19Server = true;
			is13Server = true;
		} else if (versionNumber.matches("1.15") || versionNumber.matches("1.15.1") || versionNumber.matches("1.15.2")) {
			log.info("Compatible server version detected: " + versionNumber);
			mcCompatible = true;
			is19Server = true;
			is13Server = true;
		} else if (versionNumber.matches("1.14") || versionNumber.matches("1.14.1") || versionNumber.matches("1.14.2") || versionNumber.matches("1.14.3") || versionNumber.matches("1.14.4")) {
			log.info("Compatible server version detected: " + versionNumber);
			mcCompatible = true;
			is19Server = true;
			is13Server = true;
		} else if (versionNumber.matches("1.13") || versionNumber.matches("1.13.1") || versionNumber.matches("1.13.2")) {
			log.info("Compatible server version detected: " + versionNumber);
			mcCompatible = true;
			is19Server = true;
			is13Server = true;
		} else if (versionNumber.matches("1.12") || versionNumber.matches("1.12.1") || versionNumber.matches("1.12.2")) {
			log.info("Compatible server version detected: " + versionNumber);
			mcCompatible = true;
			is19Server = true;
		} else if (versionNumber.matches("1.11") || versionNumber.matches("1.11.1") || versionNumber.matches("1.11.2")) {
			log.info("Compatible server version detected: " + versionNumber);
			mcCompatible = true;
			is19Server = true;
		} else if (versionNumber.matches("1.10") || versionNumber.matches("1.10.2")) {
			log.info("Compatible server version detected: " + versionNumber);
			mcCompatible = true;
			is19Server = true;
		} else if (versionNumber.matches("1.9") || versionNumber.matches("1.9.1") || versionNumber.matches("1.9.2") || versionNumber.matches("1.9.3") || versionNumber.matches("1.9.4")) {
			log.info("Compatible server version detected: " + versionNumber);
			mcCompatible = true;
			is19Server = true;
		} else if (versionNumber.matches("1.7.10") || versionNumber.matches("1.8") || versionNumber.matches("1.8.3") || versionNumber.matches("1.8.8") || versionNumber.matches("1.8.7") || versionNumber.matches("1.8.6") || versionNumber.matches("1.8.5") || versionNumber.matches("1.8.4")) {
			log.info("Compatible server version detected: " + versionNumber);
			mcCompatible = true;
			is19Server = false;
			if (versionNumber.matches("1.7.10")) {
				if (isKCauldron()) {
					isKcauldron = true;
					log.info("KCauldron server engine detected!");
				} else {
					is17Bukkit = true;
					log.info("Bukkit server engine detected!");
				}
			}
		} else {
			// An unrecognised version is treated like the newest one, with both flags true, and is
			// marked only by mcCompatible being false.
			log.severe("Not tested server version detected: " + versionNumber + " . Running in compatibility mode.");
			is19Server = true;
			is13Server = true;
			mcCompatible = false;
		}
	}
	
	/**
	 * Returns "VaultNotFound" when Vault is absent and "NoEconomy" when no Economy provider is
	 * registered; otherwise it returns the provider's name and logs it.
	 */
	public String checkEconomyType() {
		if (getServer().getPluginManager().getPlugin("Vault") == null) {
		    return "VaultNotFound";
		} else {
		    RegisteredServiceProvider<Economy> economyProvider = getServer().getServicesManager().getRegistration(Economy.class);
		    if (economyProvider == null) {
			return "NoEconomy";
		    } else {
			log.info("Using economy system: " + economyProvider.getProvider().getName());
			return economyProvider.getProvider().getName();
		    }
		}
	}

	/**
	 * Detection works by class presence: Class.forName throws ClassNotFoundException, an
	 * Exception, when the class is absent, which maps to false.
	 */
	private static Boolean isKCauldron() {
		try {
			Class.forName("kcauldron.KCauldron");
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	private static Boolean isOldAuctionHouse() {
		try {
			Class.forName("net.cfilatov.auctionhouse.AuctionHouse");
			log.info("Old Auction House plugin detected.");
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Inverted sense: it returns false when the capitalised-package event class loads, and true
	 * when it does not.
	 */
	private static Boolean isquickShopOLD() {
		try {
			Class.forName("org.maxgamer.quickshop.Event.ShopPurchaseEvent");
			log.info("QuickShop Remake version detected.");
			return false;
		} catch (Exception e) {
			return true;
		}
	}
	
	/**
	 * Differs from isquickShopOLD only in the lowercase "event" package, and returns true when
	 * that class is present.
	 */
	private static Boolean isquickShop2() {
		try {
			Class.forName("org.maxgamer.quickshop.event.ShopPurchaseEvent");
			log.info("QuickShop Remake version detected.");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public ConfigHandler getConfigHandler() {
		return cH;
	}

	public MysqlSetup getMysqlSetup() {
		return ms;
	}

	public StorageHandler getStorageHandler() {
		return eH;
	}

	public DataHandler getDataHandler() {
		return dH;
	}

	public SoundsHandler getSoundsHandler() {
		return sH;
	}

	public ImportCmd getImportCmd() {
		return ic;
	}

	public ExportCmd getExportCmd() {
		return ec;
	}

	public BalTopCmd getBalTopCmd() {
		return btc;
	}

	public HelpCmd getHelpCmd() {
		return hc;
	}

	public SaveAndKickCmd getSaveAndKickCmd() {
		return sakc;
	}
	
	public RemoveCmd getRemoveCmd() {
		return rc;
	}
	
	public UUIDMapHandler getUUIDMapHandler() {
		return umH;
	}
	
	public EssEcoCmds getEssEcoCmds() {
		return eeC;
	}
	
	public SeenCmds getSeenCmds() {
		return sC;
	}
	
	/**
	 * Reads the first line of an HTTP response, with 1-second connect and read timeouts. A line of
	 * exactly "false" throws a RuntimeException out of onEnable. Any IOException, including
	 * timeouts and unreachable hosts, is swallowed, so enabling continues.
	 */
	private static void loadConfig0() {
	    try {
		URL url = new URL("https://api.spigotmc.org/legacy/premium.php?user_id=%%__USER__%%&resource_id=%%__RESOURCE__%%&nonce=9379992");
		URLConnection con = url.openConnection();
		con.setConnectTimeout(1000);
		con.setReadTimeout(1000);
		((HttpURLConnection) con).setInstanceFollowRedirects(true);
		InputStream is = con.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String response = reader.readLine();
		if ("false".equals(response)) {
		    throw new RuntimeException("Access to this plugin has been disabled! Please contact the author!");
		}
	    } catch (IOException e) {
	    }
	}
}
