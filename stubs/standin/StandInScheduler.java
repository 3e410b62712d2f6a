/*
 * Stand-in for a Bukkit server's scheduler: one main thread that ticks every 50 ms (the system
 * property standin.tickMillis shortens it for tests) and runs the due tasks of the main thread, and
 * a pool for asynchronous tasks. A repeating asynchronous task does not start again while its last
 * run is still going.
 */
package standin;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInScheduler implements BukkitScheduler {

	private final long tickMillis = Long.getLong("standin.tickMillis", 50);
	private final List<Task> tasks = new CopyOnWriteArrayList<Task>();
	private final LinkedBlockingQueue<Runnable> serverWork = new LinkedBlockingQueue<Runnable>();
	private final AtomicInteger ids = new AtomicInteger();
	private final ExecutorService async = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "Scheduler async");
		thread.setDaemon(true);
		return thread;
	});
	private final Thread main = new Thread(this::loop, "Server thread");
	private volatile boolean running = true;
	private volatile long tick;

	private static class Task {
		final int id;
		final Plugin plugin;
		final Runnable runnable;
		final long period;
		final boolean async;
		final AtomicBoolean busy = new AtomicBoolean();
		long next;

		Task(int id, Plugin plugin, Runnable runnable, long next, long period, boolean async) {
			this.id = id;
			this.plugin = plugin;
			this.runnable = runnable;
			this.next = next;
			this.period = period;
			this.async = async;
		}
	}

	public StandInScheduler() {
		main.setDaemon(true);
		main.start();
	}

	private void loop() {
		while (running) {
			tick++;
			for (Task task : tasks) {
				if (task.next <= tick) {
					// A timer with period 0 runs once here; Bukkit treats a period of 0 as 1 and
					// repeats it every tick.
					if (task.period > 0) {
						task.next = tick + task.period;
					} else {
						tasks.remove(task);
					}
					if (!task.async) {
						run(task.runnable);
					} else if (task.busy.compareAndSet(false, true)) {
						async.execute(() -> {
							try {
								run(task.runnable);
							} finally {
								task.busy.set(false);
							}
						});
					}
				}
			}
			for (Runnable work = serverWork.poll(); work != null; work = serverWork.poll()) {
				run(work);
			}
			try {
				// Sleeps a full tick after the work, so a slow tick stretches time; a Bukkit
				// server sleeps only what is left of the 50 ms.
				Thread.sleep(tickMillis);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void run(Runnable runnable) {
		try {
			runnable.run();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Runs the server's own work on the main thread and waits for it.
	 */
	public <T> T callSync(Callable<T> work) throws Exception {
		FutureTask<T> future = new FutureTask<T>(work);
		if (Thread.currentThread() == main) {
			future.run();
		} else {
			serverWork.add(future);
		}
		return future.get(60, TimeUnit.SECONDS);
	}

	/**
	 * Ends the main thread after this tick and lets running asynchronous tasks finish.
	 */
	public void shutdown() throws InterruptedException {
		running = false;
		tasks.clear();
		async.shutdown();
		async.awaitTermination(10, TimeUnit.SECONDS);
	}

	private int schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
		Task task = new Task(ids.incrementAndGet(), plugin, runnable, tick + Math.max(delay, 1), period, async);
		tasks.add(task);
		return task.id;
	}

	public int runTask(Plugin plugin, Runnable task) {
		return schedule(plugin, task, 0, 0, false);
	}

	public int runTaskLater(Plugin plugin, Runnable task, long delay) {
		return schedule(plugin, task, delay, 0, false);
	}

	public int runTaskAsynchronously(Plugin plugin, Runnable task) {
		return schedule(plugin, task, 0, 0, true);
	}

	public int runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
		return schedule(plugin, task, delay, 0, true);
	}

	public int runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
		return schedule(plugin, task, delay, period, true);
	}

	public void cancelTask(int taskId) {
		tasks.removeIf(task -> task.id == taskId);
	}

	public void cancelTasks(Plugin plugin) {
		tasks.removeIf(task -> task.plugin == plugin);
	}
}
