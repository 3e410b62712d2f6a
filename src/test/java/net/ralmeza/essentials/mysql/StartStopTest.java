/*
 * Checks plugin start and stop on a running server. It covers the table and its columns, the
 * server flags chosen from the Bukkit version, the usermap written on stop and the closing of
 * connections, plus what happens without the Essentials economy and with no database.
 */
package net.ralmeza.essentials.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.milkbowl.vault.economy.Economy;
import net.ralmeza.essentials.mysql.storage.MysqlSetup.DatabaseConnections;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class StartStopTest extends ServerTest {

	@Test
	void startLoadsThePluginAndCreatesTheTable() throws Exception {
		start();
		assertTrue(log.contains("EssentialsMysqlStorage loaded successfully!"));
		ResultSet columns = db.createStatement().executeQuery("SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = 'test' AND TABLE_NAME = '" + TABLE + "' ORDER BY ORDINAL_POSITION");
		List<String> names = new ArrayList<String>();
		while (columns.next()) {
			names.add(columns.getString(1));
		}
		// ServerTest.row inserts its values in this same column order.
		assertEquals(Arrays.asList("player_uuid", "player_name", "userdata", "money", "offline_money", "last_seen", "sync_complete"), names);
	}

	@Test
	void stopRegeneratesTheUserMapAndClosesTheConnections() throws Exception {
		start();
		row("Steve", "none", 0, 0, "true");
		row("ALEX", "none", 0, 0, "true");
		File usermap = new File("plugins/Essentials/usermap.csv");
		usermap.getParentFile().mkdirs();
		// A line for a name with no row; stop rewrites the file from the rows alone, so this line
		// is gone afterwards.
		Files.write(usermap.toPath(), "gone,00000000-0000-0000-0000-000000000000\n".getBytes());
		// The connections are taken before stop so the test can check afterwards that those same
		// objects were closed.
		Connection getData = ems.getMysqlSetup().getConnection(DatabaseConnections.GetData);
		Connection sendData = ems.getMysqlSetup().getConnection(DatabaseConnections.SendData);
		server.console("stop");
		// Names are written lowercased with their row's UUID, so ALEX appears as alex.
		assertEquals(new HashSet<String>(Arrays.asList("steve," + uuid("Steve"), "alex," + uuid("ALEX"))), new HashSet<String>(Files.readAllLines(usermap.toPath())));
		assertTrue(getData.isClosed() && sendData.isClosed());
		assertTrue(log.contains("EssentialsMysqlStorage is disabled!"));
	}

	@Test
	void bukkitVersionSetsTheServerFlags() throws Exception {
		// version, is13Server, is19Server, is17Bukkit, mcCompatible
		Object[][] cases = {{"1.12.2", false, true, false, true}, {"1.16.5", true, true, false, true}, {"1.8.8", false, false, false, true},
				{"1.7.10", false, false, true, true}, {"1.21", true, true, false, false}};
		// Each case resets the statics, since the flags are set only at start, and stops its
		// server before the next case starts another.
		for (Object[] expected : cases) {
			resetStatics();
			System.setProperty("standin.bukkitVersion", expected[0] + "-R0.1-SNAPSHOT");
			start();
			server.console("stop");
			// Listing the version with the flags lets a failure show which case broke.
			assertEquals(Arrays.asList(expected), Arrays.asList(expected[0], EMS.is13Server, EMS.is19Server, EMS.is17Bukkit, EMS.mcCompatible));
		}
	}

	@Test
	void economyCommandsNeedTheEssentialsEconomy() throws Exception {
		// A different Economy service is registered before start, so the plugin finds a foreign
		// economy and turns its economy handling off.
		create().services.put(Economy.class, (Economy) () -> "Other Economy");
		server.start();
		ems = (EMS) server.plugins.get(EMS.pluginName);
		assertFalse(ems.getConfigHandler().isEconomyEnabled());
		row("Bob", "none", 10, 0, "true");
		server.console("eco give Bob 5");
		// With the economy off, the eco command is not registered and the stored total stays at
		// 10.
		assertEquals("Unknown command: eco", server.consoleMessages.get(0));
		assertEquals(10.0, stored("Bob"));
		// checkEconomyType reports NoEconomy when no service is registered and VaultNotFound once
		// the Vault plugin is gone.
		server.services.clear();
		assertEquals("NoEconomy", ems.checkEconomyType());
		server.plugins.remove("Vault");
		assertEquals("VaultNotFound", ems.checkEconomyType());
	}

	@Test
	void aFailedConnectionIsLoggedAndStartupGoesOn() throws Exception {
		// Port 1 makes the connection fail, yet startup still finishes and the GetData connection
		// stays null.
		start("Database.Mysql.Port", 1);
		assertTrue(log.contains("EssentialsMysqlStorage loaded successfully!"));
		assertTrue(log.stream().anyMatch(line -> line.startsWith("Could not connect to the MySQL database")));
		assertNull(ems.getMysqlSetup().getConnection(DatabaseConnections.GetData));
		StandInPlayer steve = join("Steve");
		// Without a database, a joining player is still put in playersInSync.
		await(() -> ems.playersInSync.contains(steve.getUniqueId()));
		server.console("quit Steve");
	}
}
