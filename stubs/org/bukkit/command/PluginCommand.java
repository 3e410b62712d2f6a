/*
 * Stand-in for the Bukkit API's PluginCommand: a command that a plugin's plugin.yml declares, run
 * by the executor the plugin sets.
 */
package org.bukkit.command;

public class PluginCommand extends Command {

	private CommandExecutor executor;

	public PluginCommand(String name) {
		super(name);
	}

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	/**
	 * Null until set, unlike Bukkit, where the executor falls back to the owning plugin.
	 */
	public CommandExecutor getExecutor() {
		return executor;
	}
}
