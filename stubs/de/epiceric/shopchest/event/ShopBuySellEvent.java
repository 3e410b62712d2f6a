/*
 * Stand-in for ShopChest's ShopBuySellEvent: a player buys from (BUY) or sells to (SELL) a shop.
 */
package de.epiceric.shopchest.event;

import de.epiceric.shopchest.shop.Shop;

import org.bukkit.event.Event;

public class ShopBuySellEvent extends Event {

	public enum Type {
		BUY, SELL
	}

	private final Type type;
	private final Shop shop;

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
}
