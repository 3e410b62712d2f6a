/*
 * Drives /ems through the test server's console, where a "Name: " prefix sends the line as that
 * player. It then checks the replies, the log and the table columns. Asynchronous subcommands are
 * awaited by polling for their log line or message before anything is asserted.
 */
package net.ralmeza.essentials.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.bukkit.ChatColor;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class EmsCommandTest extends ServerTest {

	@Test
	void helpListsTheSubcommands() throws Exception {
		start();
		StandInPlayer steve = join("Steve");
		// The three lines cover explicit help, no argument and an unknown subcommand. Each must
		// give the same seven lines.
		for (String line : Arrays.asList("Steve: /ems help", "Steve: /ems", "Steve: /ems what")) {
			steve.messages.clear();
			server.console(line);
			assertEquals(7, steve.messages.size());
			assertEquals(ChatColor.YELLOW + "/ems remove <player>" + ChatColor.GRAY + " - deletes a player's row.", steve.messages.get(6));
		}
	}

	@Test
	void importCopiesTheUserdataFiles() throws Exception {
		start();
		// Known already has a row, so the import must keep its money of 99.
		row("Known", "kept", 99, 0, "false");
		File folder = new File("plugins/Essentials/userdata");
		// Steve has both login 900 and logout 1000, and 1000 is expected as last_seen.
		FileUtils.write(userFile("Steve"), "money: '12.5'\nlastAccountName: Steve\ntimestamps:\n  login: 900\n  logout: 1000\n", "UTF-8");
		// With no lastAccountName, the row is expected under the name noneFound. Its last_seen
		// comes from login, since there is no logout.
		FileUtils.write(userFile("Nameless"), "money: 3\ntimestamps:\n  login: 2000\n", "UTF-8");
		// A file marked npc must produce no row.
		FileUtils.write(userFile("Npc"), "npc: true\nlastAccountName: Npc\n", "UTF-8");
		// A file whose name is not a UUID must be skipped as well.
		FileUtils.write(new File(folder, "notauuid.yml"), "lastAccountName: Odd\n", "UTF-8");
		FileUtils.write(userFile("Known"), "money: '1.0'\nlastAccountName: Known\n", "UTF-8");
		server.console("ems import");
		assertEquals(msg("ImportStarted"), server.consoleMessages.get(0));
		// Two new users, Steve and Nameless. The npc, the badly named file and the already stored
		// Known are not counted.
		await(() -> log.stream().anyMatch(line -> line.startsWith("Importing Essentials userdata is complete! Imported 2 new users")));
		assertEquals(12.5, column("Steve", "money"));
		assertEquals("1000", column("Steve", "last_seen"));
		assertEquals("true", column("Steve", "sync_complete"));
		assertTrue(((String) column("Steve", "userdata")).contains("lastAccountName: Steve"));
		assertEquals("2000", column("noneFound", "last_seen"));
		assertEquals(3.0, column("noneFound", "money"));
		assertNull(column("Npc", "money"));
		assertNull(column("Odd", "money"));
		assertEquals(99.0, column("Known", "money"));
	}

	@Test
	void exportWritesTheRowsAsFiles() throws Exception {
		start();
		row("Steve", "money: '5.0'\nlastAccountName: Steve\nnick: '&aSteve'\n", 5, 0, "true");
		row("Alex", "money: '7.0'\n", 7, 0, "true");
		FileUtils.write(userFile("Alex"), "money: '1.0'\n", "UTF-8");
		server.console("ems export");
		await(() -> log.stream().anyMatch(line -> line.startsWith("Exporting Essentials userdata is complete! Exported 1 users")));
		// The stored "&aSteve" is expected on disk with the section sign, so the export writes
		// colour codes translated.
		assertEquals("money: '5.0'\nlastAccountName: Steve\nnick: '\u00A7aSteve'\n", FileUtils.readFileToString(userFile("Steve"), "UTF-8"));
		// Alex already had a file, which must stay as it was. The count of 1 exported users
		// reflects that.
		assertEquals("money: '1.0'\n", FileUtils.readFileToString(userFile("Alex"), "UTF-8"));
	}

	@Test
	void baltopShowsTheTenHighestBalances() throws Exception {
		start();
		server.console("ems baltop");
		// With an empty table, the only expected reply is BalTopEmptyDB.
		await(() -> server.consoleMessages.contains(msg("BalTopEmptyDB")));
		resetStatics();
		// The balances run from 1000.5 to 11005.5, so P11 comes first, P2 tenth, and P1 falls
		// outside the ten.
		for (int i = 1; i <= 11; i++) {
			row("P" + i, "none", i * 1000.5, 0, "true");
		}
		server.consoleMessages.clear();
		server.console("ems baltop");
		// Fourteen messages are expected: the title at index 2 and the ten entries at indices 3 to
		// 12.
		await(() -> server.consoleMessages.size() == 14);
		assertEquals(msg("BalTopTitle"), server.consoleMessages.get(2));
		// 11 × 1000.5 = 11005.5, shown with a thousands separator and two decimals as "11,005.50
		// $".
		assertEquals(ChatColor.GRAY + " 1. " + ChatColor.YELLOW + "P11" + ChatColor.GRAY + ": " + ChatColor.GREEN + "11,005.50 $", server.consoleMessages.get(3));
		assertTrue(server.consoleMessages.get(12).contains(" 10. " + ChatColor.YELLOW + "P2"));
	}

	@Test
	void saveAndKickSavesAndKicksEveryone() throws Exception {
		start();
		joinInSync("Steve");
		joinInSync("Alex");
		setBalance("Steve", 8);
		server.console("ems saveandkick");
		await(() -> server.consoleMessages.contains(msg("SaveAndKickComplete")));
		assertTrue(server.getOnlinePlayers().isEmpty());
		// Steve's balance of 8 must reach the table, and both rows must be marked complete by the
		// save.
		assertEquals(8.0, column("Steve", "money"));
		assertEquals("true", column("Steve", "sync_complete"));
		assertEquals("true", column("Alex", "sync_complete"));
	}

	@Test
	void removeDeletesTheRowAndAnswersMistakes() throws Exception {
		start();
		row("Alex", "none", 0, 0, "true");
		// Making Steve an operator lets his ems.admin check pass.
		server.console("op Steve");
		StandInPlayer steve = join("Steve");
		server.console("Steve: /ems remove");
		server.console("Steve: /ems remove Nobody");
		// The usage reply comes at once and the not-found reply asynchronously, hence the wait for
		// two messages.
		await(() -> steve.messages.size() == 2);
		server.console("Steve: /ems remove Alex");
		await(() -> steve.messages.size() == 3);
		assertEquals(Arrays.asList(msg("RemoveUsage"), msg("PlayerNotFound"), ems.getConfigHandler().getStringWithColorAndPlaceholders("ChatMessages.RemoveComplete", "Alex", "Alex")), steve.messages);
		assertNull(column("Alex", "money"));
	}

	@Test
	void importNeedsEmsAdmin() throws Exception {
		start();
		FileUtils.write(userFile("Bob"), "money: '1.0'\nlastAccountName: Bob\n", "UTF-8");
		StandInPlayer bob = join("Bob");
		server.console("Bob: /ems import");
		// Bob is not an operator, so NoPermission is his only reply and the import never logs its
		// start.
		assertEquals(Arrays.asList(msg("NoPermission")), bob.messages);
		assertFalse(log.contains("Importing Essentials userdata..."));
	}
}
