package com.norsator.symmetric.console.model;

import java.util.List;

/**
 * A screen of the privilege tree with the privileges it offers.
 */
public class ConsoleScreen {

    private String screenId;
    private List<String> privileges;

    public ConsoleScreen(String screenId, List<String> privileges) {
        this.screenId = screenId;
        this.privileges = privileges;
    }

    public String getScreenId() { return screenId; }
    public List<String> getPrivileges() { return privileges; }
}
