/*
 * Stand-in for the Bukkit API's Location: the stand-in server has no world, so a location holds
 * nothing.
 */
package org.bukkit;

public class Location {
}
