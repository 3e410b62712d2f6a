/*
 * Plays fail, complete and confirm sounds to a player at their own location, choosing the Sound
 * name from the static version flags in EMS. Newer servers use enum constants, while older ones
 * look up legacy names by string through Sound.valueOf, so no constant for those names is needed.
 */
package net.ralmeza.essentials.mysql;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class SoundsHandler {

	private EMS ems;

	public SoundsHandler(EMS ems) {
		this.ems = ems;
	}

	public void playFailSound(Player player) {
		// is13Server is tested first because 1.13+ servers also have is19Server set, and the 1.9
		// name would otherwise be chosen.
		if (EMS.is13Server == true) {
			player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 3F, 3F);
		} else if (EMS.is19Server == true) {
			player.playSound(player.getLocation(), Sound.valueOf("BLOCK_NOTE_PLING"), 3F, 3F);
		} else {
			player.playSound(player.getLocation(), Sound.valueOf("NOTE_PLING"), 3F, 3F);
		}
	}

	public void playCompleteSound(Player player) {
		if (EMS.is19Server == true) {
			player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1F, 1F);
		} else {
			player.playSound(player.getLocation(), Sound.valueOf("LEVEL_UP"), 1F, 1F);
		}
	}

	public void playConfirmSound(Player player) {
		if (EMS.is19Server == true) {
			player.playSound(player.getLocation(), Sound.ENTITY_ARROW_HIT_PLAYER, 1F, 1F);
		} else {
			player.playSound(player.getLocation(), Sound.valueOf("SUCCESSFUL_HIT"), 1F, 1F);
		}
	}

}
