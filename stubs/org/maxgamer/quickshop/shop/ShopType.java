/*
 * Stand-in for QuickShop's ShopType (the org.maxgamer.quickshop.shop form of its API).
 */
package org.maxgamer.quickshop.shop;

public enum ShopType {
	SELLING, BUYING
}
