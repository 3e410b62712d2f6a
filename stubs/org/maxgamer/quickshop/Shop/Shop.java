/*
 * Stand-in for QuickShop's shop (the org.maxgamer.quickshop.Shop form of its API): the members the
 * plugin calls. A stand-in shop is always valid.
 */
package org.maxgamer.quickshop.Shop;

import java.util.UUID;

public class Shop {

	private final UUID owner;
	private final ShopType shopType;
	private final double price;
	private final boolean unlimited;

	public Shop(UUID owner, ShopType shopType, double price, boolean unlimited) {
		this.owner = owner;
		this.shopType = shopType;
		this.price = price;
		this.unlimited = unlimited;
	}

	public UUID getOwner() {
		return owner;
	}

	public ShopType getShopType() {
		return shopType;
	}

	public double getPrice() {
		return price;
	}

	public boolean isValid() {
		return true;
	}

	public boolean isUnlimited() {
		return unlimited;
	}

	public boolean isBuying() {
		return shopType == ShopType.BUYING;
	}

	public boolean isSelling() {
		return shopType == ShopType.SELLING;
	}
}
