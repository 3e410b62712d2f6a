/*
 * Stand-in for the main class of the old AuctionHouse plugin. No public API of that plugin could
 * be consulted: this class and its sale event hold only what the plugin calls.
 */
package net.cfilatov.auctionhouse;

import org.bukkit.plugin.java.JavaPlugin;

public class AuctionHouse extends JavaPlugin {
}
