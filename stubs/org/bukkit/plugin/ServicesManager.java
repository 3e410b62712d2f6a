/*
 * Stand-in for the Bukkit API's ServicesManager: the registered provider of a service, or null.
 */
package org.bukkit.plugin;

public interface ServicesManager {

	<T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
