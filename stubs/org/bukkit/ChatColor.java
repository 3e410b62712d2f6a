/*
 * Stand-in for the Bukkit API's ChatColor: the colours the plugin names and the '&' code
 * translation. A colour prints as the section sign and its code.
 */
package org.bukkit;

public enum ChatColor {
	GRAY('7'), YELLOW('e'), GREEN('a');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}

	/**
	 * Unlike Bukkit, keeps the code letter's case instead of lowercasing it.
	 */
	public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
		return textToTranslate.replaceAll(altColorChar + "([0-9a-fk-orA-FK-OR])", "\u00A7$1");
	}
}
