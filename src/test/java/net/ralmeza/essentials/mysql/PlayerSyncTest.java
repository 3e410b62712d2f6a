/*
 * Checks how the plugin moves a player's Essentials data between the local userdata file and the
 * MySQL row. It covers loading on join, saving on quit, on the timed save task, on disable and on
 * stop, and the sync_complete flag that tells a server whether the last one has finished saving.
 * Each test starts a server through ServerTest, seeds rows with row(), joins players and then
 * polls the table or the balance with await(), since the plugin does its database work off the
 * main thread.
 */
package net.ralmeza.essentials.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.ralmeza.essentials.mysql.utils.SyncCompleteTask;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class PlayerSyncTest extends ServerTest {

	/**
	 * Row userdata as saved by another server; its homes path lets the tests see whether the row,
	 * not the local file, ended up on disk.
	 */
	static final String ELSEWHERE = "money: '40.0'\nlastAccountName: Steve\nhomes:\n  base: world\n";

	@Test
	void firstJoinCreatesTheRow() throws Exception {
		// Essentials' config.yml is written before start, so the first join finds starting-balance
		// 25 and the new user file, and then the new row, hold money 25.
		new File("plugins/Essentials").mkdirs();
		Files.write(new File("plugins/Essentials/config.yml").toPath(), "starting-balance: 25\n".getBytes());
		start();
		joinInSync("Steve");
		assertTrue(((String) column("Steve", "userdata")).contains("lastAccountName: Steve"));
		assertEquals(25.0, column("Steve", "money"));
	}

	@Test
	void joinLoadsTheRowAndPaysOfflineMoney() throws Exception {
		start();
		// Balances after the join are money plus offline_money: 40 + 15 = 55 and 30 + (-10) = 20,
		// so a negative offline amount takes money away.
		row("Steve", ELSEWHERE, 40, 15, "true");
		row("Alex", "money: '30.0'\n", 30, -10, "true");
		joinInSync("Steve");
		joinInSync("Alex");
		await(() -> balance("Steve") == 55 && balance("Alex") == 20);
		// Once paid, offline_money is set back to 0.
		assertEquals(0.0, column("Steve", "offline_money"));
		await(() -> (Double) column("Alex", "offline_money") == 0);
		assertTrue(FileUtils.readFileToString(userFile("Steve"), "UTF-8").contains("base: world"));
		// While the player is online, the row stays marked as in use.
		assertEquals("false", column("Steve", "sync_complete"));
	}

	@Test
	void quitSavesTheRowAndRemovesTheFileWhenSet() throws Exception {
		start("Settings.RemoveUserFile", true);
		joinInSync("Steve");
		setBalance("Steve", 70);
		server.console("quit Steve");
		// With RemoveUserFile on, a finished quit save marks the row done and deletes the local
		// file.
		await(() -> "true".equals(column("Steve", "sync_complete")) && !userFile("Steve").exists());
		assertEquals(70.0, column("Steve", "money"));
		joinInSync("Carl");
		// Pointing the config at a table that does not exist makes the next quit save fail; the
		// test then waits for three log lines naming that table.
		ems.getConfig().set("Database.Mysql.TableName", "ems_missing");
		server.console("quit Carl");
		await(() -> log.stream().filter(line -> line.contains("ems_missing")).count() == 3);
		// The pause gives a late file removal time to happen, so the check below shows that a
		// failed save keeps the local file.
		Thread.sleep(100);
		assertTrue(userFile("Carl").exists());
		// The settings are put back for the last case: with RemoveUserFile off, a successful quit
		// leaves the file.
		ems.getConfig().set("Database.Mysql.TableName", TABLE);
		ems.getConfig().set("Settings.RemoveUserFile", false);
		joinInSync("Alex");
		server.console("quit Alex");
		await(() -> "true".equals(column("Alex", "sync_complete")));
		assertTrue(userFile("Alex").exists());
	}

	@Test
	void saveTaskSavesPlayersInSync() throws Exception {
		// An interval of 1 makes the timed save run soon after the join; it writes the new money
		// but leaves sync_complete false because the player is still online.
		start("Settings.SaveDataTask.interval", 1);
		joinInSync("Steve");
		setBalance("Steve", 33);
		await(() -> column("Steve", "money").equals(33.0) && log.contains("Data save complete!"));
		assertEquals("false", column("Steve", "sync_complete"));
	}

	@Test
	void saveFilterRemovesPathsBeforeTheSave() throws Exception {
		// With the default filter list, which the asserts expect to cover homes but not
		// lastAccountName, the filtered paths are dropped from the saved userdata.
		start("Settings.SaveFilter.enabled", true);
		row("Steve", ELSEWHERE, 40, 0, "true");
		joinInSync("Steve");
		server.console("quit Steve");
		await(() -> "true".equals(column("Steve", "sync_complete")));
		String saved = (String) column("Steve", "userdata");
		assertFalse(saved.contains("homes"));
		assertTrue(saved.contains("lastAccountName: Steve"));
	}

	@Test
	void reloadSyncsOnlinePlayersAndStopSavesThem() throws Exception {
		start();
		StandInPlayer steve = joinInSync("Steve");
		// Disable and enable run together in one main-thread call, so no scheduled tick runs
		// between them; disable must already have saved the player, marked the row done and
		// dropped them from playersInSync.
		server.getScheduler().callSync(() -> {
			ems.onDisable();
			assertFalse(ems.playersInSync.contains(steve.getUniqueId()));
			assertEquals("true", column("Steve", "sync_complete"));
			ems.onEnable();
			return null;
		});
		await(() -> ems.playersInSync.contains(steve.getUniqueId()));
		assertEquals("false", column("Steve", "sync_complete"));
		setBalance("Steve", 12);
		// These asserts run without await, so stop must finish its save before console returns.
		server.console("stop");
		assertEquals("true", column("Steve", "sync_complete"));
		assertEquals(12.0, column("Steve", "money"));
	}

	@Test
	void joinWaitsForTheLastServerToSave() throws Exception {
		start();
		// A row marked false means another server has not finished saving, so the join must wait
		// and leave the local balance at 0 until the flag turns true.
		row("Steve", ELSEWHERE, 40, 0, "false");
		StandInPlayer steve = join("Steve");
		Thread.sleep(300);
		assertFalse(ems.playersInSync.contains(steve.getUniqueId()));
		assertEquals(0.0, balance("Steve"));
		sql("UPDATE " + TABLE + " SET sync_complete = 'true'");
		await(() -> ems.playersInSync.contains(steve.getUniqueId()));
		assertEquals(40.0, balance("Steve"));
	}

	@Test
	void joinLoadsTheRowAfterTenSecondsWithoutSave() throws Exception {
		start();
		row("Steve", ELSEWHERE, 40, 0, "false");
		StandInPlayer steve = join("Steve");
		// The plugin's tasks, including the wait started by the join, are cancelled; the new
		// task's start time is 10000 ms back, so it loads the row although sync_complete is still
		// false.
		server.getScheduler().cancelTasks(ems);
		new SyncCompleteTask(ems, System.currentTimeMillis() - 10000, steve.getUniqueId()).runTaskTimerAsynchronously(ems, 0, 10);
		await(() -> ems.playersInSync.contains(steve.getUniqueId()));
		assertEquals(40.0, balance("Steve"));
		assertEquals("false", column("Steve", "sync_complete"));
	}

	@Test
	void aRowWithoutUserdataKeepsTheLocalFile() throws Exception {
		start();
		// A userdata of none keeps the local file, and money 50 is not applied: the balance is the
		// local 0 plus offline_money 5.
		row("Steve", "none", 50, 5, "true");
		joinInSync("Steve");
		await(() -> balance("Steve") == 5);
		assertFalse(FileUtils.readFileToString(userFile("Steve"), "UTF-8").contains("none"));
	}
}
