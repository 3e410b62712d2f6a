/*
 * Stand-in for the Bukkit API's BukkitRunnable: a task that can cancel itself.
 */
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

	private int taskId = -1;

	/**
	 * Returns nothing, unlike Bukkit, which returns the BukkitTask.
	 */
	public synchronized void runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
		if (taskId != -1) {
			throw new IllegalStateException("Already scheduled as " + taskId);
		}
		taskId = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period);
	}

	public synchronized void cancel() {
		if (taskId == -1) {
			throw new IllegalStateException("Not scheduled yet");
		}
		Bukkit.getScheduler().cancelTask(taskId);
	}
}
