/*
 * Stand-in for Vault's Economy service: its name. The stand-in server registers one named
 * "Essentials Economy", as Vault does for Essentials.
 */
package net.milkbowl.vault.economy;

public interface Economy {

	String getName();
}
