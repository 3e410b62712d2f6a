/*
 * Stand-in for QuickShop's ShopType (the org.maxgamer.quickshop.Shop form of its API).
 */
package org.maxgamer.quickshop.Shop;

public enum ShopType {
	SELLING, BUYING
}
