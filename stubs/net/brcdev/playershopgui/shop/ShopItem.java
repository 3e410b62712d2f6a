/*
 * Stand-in for PlayerShopGUI+'s ShopItem: a lot offered at a price for each item.
 */
package net.brcdev.playershopgui.shop;

public class ShopItem {

	private final double unitPrice;

	public ShopItem(double unitPrice) {
		this.unitPrice = unitPrice;
	}

	public double getPrice(int quantity) {
		return unitPrice * quantity;
	}
}
