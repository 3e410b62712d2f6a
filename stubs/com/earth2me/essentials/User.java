/*
 * Stand-in for an Essentials user: the balance and the userdata file behind it (money,
 * lastAccountName, timestamps.login, timestamps.logout). Every change of money saves the file.
 */
package com.earth2me.essentials;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;

import org.bukkit.configuration.file.YamlConfiguration;

public class User {

	private final File file;
	private YamlConfiguration config;

	User(File file) {
		this.file = file;
		reloadConfig();
	}

	public synchronized void reloadConfig() {
		config = YamlConfiguration.loadConfiguration(file);
	}

	public synchronized BigDecimal getMoney() {
		String money = config.getString("money");
		return money == null ? BigDecimal.ZERO : new BigDecimal(money);
	}

	/**
	 * Unlike Essentials, whose setMoney and giveMoney throw the checked MaxMoneyException above
	 * the configured maximum balance, this stub sets no limit.
	 */
	public synchronized void setMoney(BigDecimal money) {
		config.set("money", money.toPlainString());
		save();
	}

	public synchronized void giveMoney(BigDecimal amount) {
		setMoney(getMoney().add(amount));
	}

	public synchronized void takeMoney(BigDecimal amount) {
		setMoney(getMoney().subtract(amount));
	}

	synchronized void join(String name, BigDecimal startingBalance) {
		reloadConfig();
		if (!file.exists()) {
			config.set("money", startingBalance.toPlainString());
		}
		config.set("lastAccountName", name);
		config.set("timestamps.login", System.currentTimeMillis());
		save();
	}

	synchronized void quit() {
		config.set("timestamps.logout", System.currentTimeMillis());
		save();
	}

	private void save() {
		try {
			config.save(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
