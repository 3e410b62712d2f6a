/*
 * Stand-in for Essentials' settings: the starting balance.
 */
package com.earth2me.essentials;

import java.math.BigDecimal;

public interface ISettings {

	BigDecimal getStartingBalance();
}
