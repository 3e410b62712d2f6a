/*
 * Stand-in for the Bukkit API's BukkitScheduler: delays and periods are in ticks; each method
 * returns the task's id. The stand-in server's standin.StandInScheduler implements it.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

	/**
	 * Bukkit's run methods return a BukkitTask, not an int id.
	 */
	int runTask(Plugin plugin, Runnable task);

	int runTaskLater(Plugin plugin, Runnable task, long delay);

	int runTaskAsynchronously(Plugin plugin, Runnable task);

	int runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);

	int runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

	void cancelTask(int taskId);

	void cancelTasks(Plugin plugin);
}
