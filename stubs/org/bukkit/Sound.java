/*
 * Stand-in for the Bukkit API's Sound: the names the plugin plays, including the older names it
 * looks up with valueOf on servers before 1.9 and 1.13.
 */
package org.bukkit;

public enum Sound {
	BLOCK_NOTE_BLOCK_PLING, ENTITY_PLAYER_LEVELUP, ENTITY_ARROW_HIT_PLAYER, BLOCK_NOTE_PLING, NOTE_PLING, LEVEL_UP, SUCCESSFUL_HIT
}
