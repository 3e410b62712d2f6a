/*
 * Stand-in for ShopChest's ShopBuySellEvent: a player buys from (BUY) or sells to (SELL) a shop.
 * Other plugins may cancel it.
 */
package de.epiceric.shopchest.event;

import de.epiceric.shopchest.shop.Shop;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class ShopBuySellEvent extends Event implements Cancellable {

	public enum Type {
		BUY, SELL
	}

	private final Type type;
	private final Shop shop;
	private boolean cancelled;

	public ShopBuySellEvent(Type type, Shop shop) {
		this.type = type;
		this.shop = shop;
	}

	public Type getType() {
		return type;
	}

	public Shop getShop() {
		return shop;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}
}
