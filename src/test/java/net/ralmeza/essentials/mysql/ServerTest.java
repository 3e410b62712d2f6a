/*
 * Sets up and drives one plugin run per test. cleanUp clears files, the table and the plugin's
 * static flags; create writes the plugin's config.yml; start boots the server. The helpers then
 * join players, fire events on the main thread, and read or write the MySQL table directly.
 * Because the plugin works on other threads, assertions go through await, which polls a condition,
 * and messages from the plugin's logger are gathered in log for tests to search.
 */
package net.ralmeza.essentials.mysql;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.earth2me.essentials.Essentials;

import org.apache.commons.io.FileUtils;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Each test runs the plugin on a new stand-in server in target/server, against the table of the
 * default config.yml, emptied first.
 */
abstract class ServerTest {

	static final String TABLE = "ems_userdata";
	StandInServer server;
	EMS ems;
	Connection db;
	/**
	 * A copy-on-write list, because the logger publishes from scheduler threads while the test
	 * thread reads it.
	 */
	final List<String> log = new CopyOnWriteArrayList<String>();
	private final Handler logHandler = new Handler() {
		public void publish(LogRecord record) {
			log.add(record.getMessage());
		}

		public void flush() {
		}

		public void close() {
		}
	};

	@BeforeEach
	void cleanUp() throws Exception {
		// Paths are relative to the working directory, so this removes every plugin's files left
		// by the last test.
		FileUtils.deleteDirectory(new File("plugins"));
		db = DriverManager.getConnection("jdbc:mysql://localhost:3306/test", "root", "");
		// Dropping the table makes each start create it again from scratch.
		db.createStatement().execute("DROP TABLE IF EXISTS " + TABLE);
		resetStatics();
		Logger.getLogger(EMS.pluginName).addHandler(logHandler);
	}

	@AfterEach
	void stopServer() throws Exception {
		if (server != null && !server.isStopped()) {
			server.console("stop");
		}
		// Removing the handler keeps a later test from gathering each message twice.
		Logger.getLogger(EMS.pluginName).removeHandler(logHandler);
		// Some tests set this property to pick a server version; clearing it keeps it out of the
		// next test.
		System.clearProperty("standin.bukkitVersion");
		db.close();
	}

	/** Each real server starts in a new JVM, with the plugin's static state at its start values. */
	static void resetStatics() throws Exception {
		EMS.is13Server = false;
		EMS.is19Server = true;
		EMS.isKcauldron = false;
		EMS.is17Bukkit = false;
		EMS.mcCompatible = true;
		EMS.quickShopSupport = EMS.chestShopEnabled = EMS.playerShopGuiEnabled = EMS.auctionHouseEnabled = EMS.shopChestEnabled = false;
		// topUpdate is private, so it is reached by reflection and set back to 0.
		Field topUpdate = DataHandler.class.getDeclaredField("topUpdate");
		topUpdate.setAccessible(true);
		topUpdate.set(null, 0L);
	}

	/** A server whose plugin has the default config.yml with these path, value pairs set; not started. */
	StandInServer create(Object... settings) throws Exception {
		File config = new File("plugins/EssentialsMysqlStorage/config.yml");
		config.getParentFile().mkdirs();
		// Files.copy throws if the target exists, so any old config is deleted first.
		config.delete();
		Files.copy(getClass().getResourceAsStream("/config.yml"), config.toPath());
		YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config);
		// Settings come as path, value pairs; an odd count throws ArrayIndexOutOfBoundsException,
		// and a path that is not a String throws ClassCastException.
		for (int i = 0; i < settings.length; i += 2) {
			yaml.set((String) settings[i], settings[i + 1]);
		}
		yaml.save(config);
		server = new StandInServer();
		return server;
	}

	/**
	 * Starts the server, then waits until the plugin's look for players online at its start
	 * (20 ticks on) is past, as on a real server before the first player can join.
	 */
	void start(Object... settings) throws Exception {
		create(settings).start();
		ems = (EMS) server.plugins.get(EMS.pluginName);
		CountDownLatch startLookPast = new CountDownLatch(1);
		// The task runs 25 ticks after start, past the plugin's look at tick 20, and the wait for
		// it is capped at 15 s.
		server.getScheduler().runTaskLaterAsynchronously(ems, startLookPast::countDown, 25);
		startLookPast.await(15, TimeUnit.SECONDS);
	}

	StandInPlayer join(String name) throws Exception {
		server.console("join " + name);
		return server.getPlayer(name);
	}

	/** Joins and waits until the player's data is loaded and the row, new or old, marked as in use. */
	StandInPlayer joinInSync(String name) throws Exception {
		StandInPlayer player = join(name);
		// Both checks are needed: playersInSync shows the data is loaded, and false in
		// sync_complete shows the row was written as in use.
		await(() -> ems.playersInSync.contains(player.getUniqueId()) && "false".equals(column(name, "sync_complete")));
		return player;
	}

	void fire(Event event) throws Exception {
		server.getScheduler().callSync(() -> {
			server.callEvent(event);
			return null;
		});
	}

	static UUID uuid(String name) {
		// Bukkit's offline-mode UUID, a name-based UUID of "OfflinePlayer:" plus the name; it is
		// case-sensitive, so "ALEX" and "Alex" differ.
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	static File userFile(String name) {
		return new File("plugins/Essentials/userdata/" + uuid(name) + ".yml");
	}

	double balance(String name) {
		// getUser creates the user on first use, so the balance of a player who never joined can
		// also be read and set.
		return ((Essentials) server.plugins.get("Essentials")).getUser(uuid(name)).getMoney().doubleValue();
	}

	void setBalance(String name, double money) {
		((Essentials) server.plugins.get("Essentials")).getUser(uuid(name)).setMoney(java.math.BigDecimal.valueOf(money));
	}

	String msg(String key) {
		return ems.getConfigHandler().getStringWithColor("ChatMessages." + key);
	}

	void row(String name, String userdata, double money, double offlineMoney, String syncComplete) throws Exception {
		// Values go in the table's column order: player_uuid, player_name, userdata, money,
		// offline_money, last_seen, sync_complete; sync_complete is the text true or false.
		PreparedStatement insert = db.prepareStatement("INSERT INTO " + TABLE + " VALUES (?, ?, ?, ?, ?, ?, ?)");
		Object[] values = {uuid(name).toString(), name, userdata, money, offlineMoney, "1700000000000", syncComplete};
		for (int i = 0; i < values.length; i++) {
			insert.setObject(i + 1, values[i]);
		}
		insert.executeUpdate();
	}

	/** A column of the player's row, or null when there is no row. */
	Object column(String name, String column) throws Exception {
		// The column text goes straight into the SQL, so it may be an expression, as in stored.
		PreparedStatement query = db.prepareStatement("SELECT " + column + " FROM " + TABLE + " WHERE player_name = ?");
		query.setString(1, name);
		ResultSet res = query.executeQuery();
		// Only the first matching row is read.
		return res.next() ? res.getObject(1) : null;
	}

	/** What the plugin's balance shows: money plus offline_money. */
	double stored(String name) throws Exception {
		return ((Number) column(name, "money + offline_money")).doubleValue();
	}

	void sql(String statement) throws Exception {
		db.createStatement().executeUpdate(statement);
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 10 ms for up to 15 s; an exception from the condition, such as unboxing a
		// null column, ends the wait at once instead of being retried.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			if (condition.call()) {
				return;
			}
		}
		fail("condition not met in 15 s");
	}
}
