/*
 * Holds one editable row of the role editor: the ids and display names of a privilege's tab and
 * screen, plus read and write flags that the editor can change through the setters.
 */
package com.norsator.symmetric.console.model;

/**
 * A privilege row as the role editor shows it: the tab and screen it belongs to, with their
 * display names, and its read and write flags.
 */
public class ConsolePrivilegeEdit {

    /**
     * Ids of the tab and screen the privilege sits under; the display fields below them hold the
     * names shown to the user.
     */
    private String tabId;
    private String screenId;
    private String privilegeId;
    private String displayTabId;
    private String displayScreenId;
    private boolean readFlag;
    private boolean writeFlag;

    /**
     * The string parameters run display tab, display screen, privilege, screen, tab, the reverse
     * of the field order; all five are Strings, so swapped arguments still compile.
     */
    public ConsolePrivilegeEdit(String displayTabId, String displayScreenId, String privilegeId, String screenId,
            String tabId, boolean readFlag, boolean writeFlag) {
        this.tabId = tabId;
        this.screenId = screenId;
        this.privilegeId = privilegeId;
        this.displayTabId = displayTabId;
        this.displayScreenId = displayScreenId;
        this.readFlag = readFlag;
        this.writeFlag = writeFlag;
    }

    public String getTabId() { return tabId; }
    public void setTabId(String tabId) { this.tabId = tabId; }
    public String getScreenId() { return screenId; }
    public void setScreenId(String screenId) { this.screenId = screenId; }
    public String getPrivilegeId() { return privilegeId; }
    public void setPrivilegeId(String privilegeId) { this.privilegeId = privilegeId; }
    public String getDisplayTabId() { return displayTabId; }
    public void setDisplayTabId(String displayTabId) { this.displayTabId = displayTabId; }
    public String getDisplayScreenId() { return displayScreenId; }
    public void setDisplayScreenId(String displayScreenId) { this.displayScreenId = displayScreenId; }
    public boolean isReadFlag() { return readFlag; }
    public void setReadFlag(boolean readFlag) { this.readFlag = readFlag; }
    public boolean isWriteFlag() { return writeFlag; }
    public void setWriteFlag(boolean writeFlag) { this.writeFlag = writeFlag; }
}
