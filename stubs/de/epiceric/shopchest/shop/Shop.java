/*
 * Stand-in for ShopChest's shop: the members the plugin calls.
 */
package de.epiceric.shopchest.shop;

import org.bukkit.OfflinePlayer;

public class Shop {

	public enum ShopType {
		NORMAL, ADMIN
	}

	private final ShopType shopType;
	private final OfflinePlayer vendor;
	private final double buyPrice;
	private final double sellPrice;

	public Shop(ShopType shopType, OfflinePlayer vendor, double buyPrice, double sellPrice) {
		this.shopType = shopType;
		this.vendor = vendor;
		this.buyPrice = buyPrice;
		this.sellPrice = sellPrice;
	}

	public ShopType getShopType() {
		return shopType;
	}

	public OfflinePlayer getVendor() {
		return vendor;
	}

	public double getBuyPrice() {
		return buyPrice;
	}

	public double getSellPrice() {
		return sellPrice;
	}
}
