/*
 * Stand-in for PlayerShopGUI+'s PurchaseItemLotEvent: a player buys quantity items of a seller's
 * lot.
 */
package net.brcdev.playershopgui.event;

import net.brcdev.playershopgui.shop.ShopItem;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.Event;

public class PurchaseItemLotEvent extends Event {

	private final OfflinePlayer seller;
	private final ShopItem shopItem;
	private final int quantity;

	public PurchaseItemLotEvent(OfflinePlayer seller, ShopItem shopItem, int quantity) {
		this.seller = seller;
		this.shopItem = shopItem;
		this.quantity = quantity;
	}

	public OfflinePlayer getSeller() {
		return seller;
	}

	public ShopItem getShopItem() {
		return shopItem;
	}

	public int getQuantity() {
		return quantity;
	}
}
