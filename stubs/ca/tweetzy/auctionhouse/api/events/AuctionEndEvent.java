/*
 * Stand-in for AuctionHouse's AuctionEndEvent: an auction of the original owner's item ends in a
 * sale.
 */
package ca.tweetzy.auctionhouse.api.events;

import ca.tweetzy.auctionhouse.auction.AuctionedItem;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class AuctionEndEvent extends Event implements Cancellable {

	private final OfflinePlayer originalOwner;
	private final AuctionedItem auctionItem;
	private boolean cancelled;

	public AuctionEndEvent(OfflinePlayer originalOwner, AuctionedItem auctionItem) {
		this.originalOwner = originalOwner;
		this.auctionItem = auctionItem;
	}

	public OfflinePlayer getOriginalOwner() {
		return originalOwner;
	}

	public AuctionedItem getAuctionItem() {
		return auctionItem;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}
}
