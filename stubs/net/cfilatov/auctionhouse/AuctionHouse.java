/*
 * Stand-in for the main class of the old AuctionHouse plugin. No public API of that plugin could
 * be consulted: this class and its sale event hold only what the plugin calls. The plugin looks
 * for this class to choose the old plugin's listener; the server does not create it.
 */
package net.cfilatov.auctionhouse;

import org.bukkit.plugin.java.JavaPlugin;

public class AuctionHouse extends JavaPlugin {
}
