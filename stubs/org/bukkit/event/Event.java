/*
 * Stand-in for the Bukkit API's Event: what the stand-in server's callEvent hands to listeners.
 */
package org.bukkit.event;

/**
 * Bukkit's Event requires getHandlers; this one declares none.
 */
public abstract class Event {
}
