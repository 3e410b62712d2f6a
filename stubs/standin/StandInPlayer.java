/*
 * Stand-in for a player on a Bukkit server: an offline-mode UUID from the name, the permissions of
 * an op or none, and what the player is sent (messages, sounds, a kick) printed with the name and
 * kept for tests.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class StandInPlayer implements Player {

	private final StandInServer server;
	private final String name;
	private final UUID uuid;
	volatile boolean online;
	public final List<String> messages = new CopyOnWriteArrayList<String>();

	public StandInPlayer(StandInServer server, String name) {
		this.server = server;
		this.name = name;
		uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	public boolean isOnline() {
		return online;
	}

	public UUID getUniqueId() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public void sendMessage(String message) {
		messages.add(message);
		System.out.println("[to " + name + "] " + message);
	}

	public boolean hasPermission(String permission) {
		// Answers with op status whatever the name; Bukkit checks each permission.
		return server.isOp(name);
	}

	public void playSound(Location location, Sound sound, float volume, float pitch) {
		// Prints the sound only; location, volume and pitch are ignored.
		System.out.println("[sound to " + name + "] " + sound);
	}

	public Location getLocation() {
		return new Location();
	}

	public void kickPlayer(String message) {
		System.out.println("[kick " + name + "] " + message);
		server.quit(name);
	}
}
