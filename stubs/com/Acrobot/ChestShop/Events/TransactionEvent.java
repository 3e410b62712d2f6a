/*
 * Stand-in for ChestShop's TransactionEvent: a client buys from (BUY) or sells to (SELL) an
 * owner's shop sign. It answers both the newer accessors (getOwnerAccount, getExactPrice) and the
 * older ones (getOwner, getPrice).
 */
package com.Acrobot.ChestShop.Events;

import com.Acrobot.ChestShop.Database.Account;

import java.math.BigDecimal;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.Event;

public class TransactionEvent extends Event {

	public enum TransactionType {
		BUY, SELL
	}

	private final TransactionType type;
	private final OfflinePlayer owner;
	private final BigDecimal price;

	public TransactionEvent(TransactionType type, OfflinePlayer owner, BigDecimal price) {
		this.type = type;
		this.owner = owner;
		this.price = price;
	}

	public TransactionType getTransactionType() {
		return type;
	}

	public Account getOwnerAccount() {
		return new Account(owner.getName(), owner.getUniqueId());
	}

	public BigDecimal getExactPrice() {
		return price;
	}

	public OfflinePlayer getOwner() {
		return owner;
	}

	public double getPrice() {
		return price.doubleValue();
	}
}
