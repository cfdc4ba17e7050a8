/*
 * Contract for a panel that exposes one title key string.
 */
package com.norsator.symmetric.console.ui.common;

public interface ScreenPanel {

	public String getTitleKey();
}
