/*
 * Stand-in for QuickShop's ShopPurchaseEvent (the org.maxgamer.quickshop.Shop form of its API): a
 * player trades amount items with a shop.
 */
package org.maxgamer.quickshop.Shop;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class ShopPurchaseEvent extends Event implements Cancellable {

	private final Shop shop;
	private final Player player;
	private final int amount;
	private boolean cancelled;

	public ShopPurchaseEvent(Shop shop, Player player, int amount) {
		this.shop = shop;
		this.player = player;
		this.amount = amount;
	}

	public Shop getShop() {
		return shop;
	}

	public Player getPlayer() {
		return player;
	}

	public int getAmount() {
		return amount;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}
}
