/*
 * Contract for a settings tab: a display name and a boolean save outcome.
 */
package com.norsator.symmetric.console.ui.screen;

public interface ISettingsTab {
    public String getTabName();
    public boolean save();
}
