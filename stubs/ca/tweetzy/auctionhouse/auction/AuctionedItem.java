/*
 * Stand-in for AuctionHouse's AuctionedItem: its current price.
 */
package ca.tweetzy.auctionhouse.auction;

public class AuctionedItem {

	private final double currentPrice;

	public AuctionedItem(double currentPrice) {
		this.currentPrice = currentPrice;
	}

	public double getCurrentPrice() {
		return currentPrice;
	}
}
