package com.norsator.symmetric.console.model;

import java.util.List;

/**
 * A tab of the privilege tree with its screens.
 */
public class ConsoleTab {

    private String tabId;
    private List<ConsoleScreen> screens;

    public ConsoleTab(String tabId, List<ConsoleScreen> screens) {
        this.tabId = tabId;
        this.screens = screens;
    }

    public String getTabId() { return tabId; }
    public List<ConsoleScreen> getScreens() { return screens; }
}
