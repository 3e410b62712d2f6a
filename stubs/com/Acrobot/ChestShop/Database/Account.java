/*
 * Stand-in for ChestShop's Account: the name and UUID of a shop's owner.
 */
package com.Acrobot.ChestShop.Database;

import java.util.UUID;

public class Account {

	private final String name;
	private final UUID uuid;

	public Account(String name, UUID uuid) {
		this.name = name;
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public UUID getUuid() {
		return uuid;
	}
}
