/*
 * Tests the interception of Essentials economy and seen commands against rows for two offline
 * players, Bob with 100 and Carl with 50. An operator, Op, is online and in sync. Essentials'
 * starting balance is written as 25 before the server starts, and eco reset is expected to use it.
 */
package net.ralmeza.essentials.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class OfflineEcoTest extends ServerTest {

	StandInPlayer op;

	@BeforeEach
	void startWithTwoOfflinePlayers() throws Exception {
		new File("plugins/Essentials").mkdirs();
		Files.write(new File("plugins/Essentials/config.yml").toPath(), "starting-balance: 25\n".getBytes());
		start();
		row("Bob", "none", 100, 0, "true");
		row("Carl", "none", 50, 0, "true");
		server.console("op Op");
		op = joinInSync("Op");
	}

	String placeholders(String key, String value, String player) {
		return ems.getConfigHandler().getStringWithColorAndPlaceholders("ChatMessages." + key, value, player);
	}

	@Test
	void ecoChangesTheStoredBalance() throws Exception {
		// Ten separate gives of 1 must all land: 100 + 10 = 110.
		for (int i = 0; i < 10; i++) {
			server.console("eco give Bob 1");
		}
		await(() -> stored("Bob") == 110);
		server.console("Op: /eco take Bob 30");
		await(() -> stored("Bob") == 80);
		server.console("eco set Bob 100");
		await(() -> stored("Bob") == 100);
		server.console("economy set Bob 500");
		await(() -> stored("Bob") == 500);
		server.console("Op: /eco reset Bob");
		// Only the take and the reset came from Op, so he receives two replies. The reset is
		// answered with the PayComplete text and 25.0.
		await(() -> stored("Bob") == 25 && op.messages.size() == 2);
		assertEquals(Arrays.asList(placeholders("TakeComplete", "30.0", "Bob"), placeholders("PayComplete", "25.0", "Bob")), op.messages);
	}

	@Test
	void ecoOnTheWholeTable() throws Exception {
		row("Dave", "none", 25, 0, "true");
		joinInSync("Bobby");
		// "**" targets every row and also the online Bobby. From 100, 50 and 25, give 5 makes
		// 105/55/30 and take 5 brings them back. set 20 makes all 20, and reset returns all to 25.
		// Bobby's balance must match Dave's.
		String[][] steps = {{"eco give ** 5", "Eco give command", "105", "55", "30"}, {"Op: /eco take ** 5", "Eco take command", "100", "50", "25"},
				{"eco set ** 20", "Eco set balance", "20", "20", "20"}, {"Op: /eco reset **", "Eco reset", "25", "25", "25"}};
		for (String[] step : steps) {
			server.console(step[0]);
			await(() -> log.stream().anyMatch(line -> line.startsWith(step[1]) && line.contains("complete!")));
			assertEquals(Double.parseDouble(step[2]), stored("Bob"));
			assertEquals(Double.parseDouble(step[3]), stored("Carl"));
			assertEquals(Double.parseDouble(step[4]), stored("Dave"));
			assertEquals(Double.parseDouble(step[4]), balance("Bobby"));
			// Cleared so the next step waits for its own completion line.
			log.clear();
		}
	}

	@Test
	void balanceShowsMoneyPlusOfflineMoney() throws Exception {
		// The balance must include offline_money: 100 + 15 = 115.0. The console and Op must
		// receive the same text.
		sql("UPDATE " + TABLE + " SET offline_money = 15 WHERE player_name = 'Bob'");
		server.console("balance Bob");
		server.console("Op: /bal Bob");
		await(() -> op.messages.size() == 1 && server.consoleMessages.size() == 1);
		assertEquals(placeholders("BalanceCmd", "115.0", "Bob"), op.messages.get(0));
		assertEquals(op.messages, server.consoleMessages);
	}

	@Test
	void payMovesMoneyToAnOfflinePlayer() throws Exception {
		setBalance("Op", 100);
		// Paying 30 from Op's 100 leaves Bob with 130 and Op with 70. Paying 500 then exceeds 70,
		// so it must leave Op at 70 and reply PayNoMoney.
		server.console("Op: /pay Bob 30");
		await(() -> stored("Bob") == 130);
		await(() -> balance("Op") == 70 && op.messages.size() == 1);
		server.console("Op: /pay Bob 500");
		await(() -> op.messages.size() == 2);
		assertEquals(Arrays.asList(placeholders("PayComplete", "30.0", "Bob"), msg("PayNoMoney")), op.messages);
		assertEquals(70.0, balance("Op"));
	}

	@Test
	void seenShowsTheStoredLastSeenTime() throws Exception {
		server.console("seen Bob");
		server.console("Op: /seen Bob");
		await(() -> op.messages.size() == 1 && server.consoleMessages.size() == 1);
		// The expected time is formatted with the same pattern and default time zone as SeenCmds
		// uses.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L));
		assertEquals(placeholders("SeenCmd", time, "Bob"), op.messages.get(0));
		assertEquals(op.messages, server.consoleMessages);
		server.console("seen Nobody");
		await(() -> server.consoleMessages.size() == 2);
		assertEquals(msg("PlayerNotFound"), server.consoleMessages.get(1));
	}

	@Test
	void mistakesAreAnsweredAndOthersLeftToEssentials() throws Exception {
		// Console eco on an unknown name answers PlayerNotFound. A non-numeric amount and a
		// negative pay get the format error and the positive-amount error.
		server.console("eco give Nobody 10");
		server.console("Op: /eco give Bob abc");
		await(() -> op.messages.size() == 1);
		server.console("Op: /pay Bob -5");
		await(() -> server.consoleMessages.size() == 1 && op.messages.size() == 2);
		assertEquals(msg("PlayerNotFound"), server.consoleMessages.get(0));
		assertEquals(Arrays.asList(msg("PayFormatError"), msg("PayAmountPositive")), op.messages);
		// Dan is not an operator, so his /eco passes through and the test server reports it
		// unknown. Console eco on the online Dan passes through the same way.
		StandInPlayer dan = joinInSync("Dan");
		server.console("Dan: /eco give Bob 10");
		assertEquals(Arrays.asList("Unknown command: eco"), dan.messages);
		server.console("eco give Dan 10");
		assertEquals("Unknown command: eco", server.consoleMessages.get(1));
		// A short pause lets any stray asynchronous write land before the test checks that Bob
		// stays at 100 and Dan at 25.
		Thread.sleep(100);
		assertEquals(100.0, stored("Bob"));
		assertEquals(25.0, stored("Dan"));
	}
}
