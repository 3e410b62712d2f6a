/*
 * Stand-in for the old AuctionHouse plugin's sale event: a seller's item is bought at a price. No
 * public API of that plugin could be consulted: this holds only what the plugin calls.
 */
package net.cfilatov.auctionhouse.events;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class AuctionPurchaseEvent extends Event implements Cancellable {

	private final OfflinePlayer seller;
	private final double price;
	private boolean cancelled;

	public AuctionPurchaseEvent(OfflinePlayer seller, double price) {
		this.seller = seller;
		this.price = price;
	}

	public OfflinePlayer getSeller() {
		return seller;
	}

	public double getPrice() {
		return price;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}
}
