package com.norsator.symmetric.console.model;

import java.util.Objects;

/**
 * A privilege of a role (table console_role_privilege): read or write access to one screen or
 * action.
 */
public class ConsolePrivilege {

    private String roleId;
    private String privilegeId;
    private boolean readFlag;
    private boolean writeFlag;

    public ConsolePrivilege(String roleId, String privilegeId, boolean readFlag, boolean writeFlag) {
        this.roleId = roleId;
        this.privilegeId = privilegeId;
        this.readFlag = readFlag;
        this.writeFlag = writeFlag;
    }

    public String getRoleId() { return roleId; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public String getPrivilegeId() { return privilegeId; }
    public void setPrivilegeId(String privilegeId) { this.privilegeId = privilegeId; }
    public boolean isReadFlag() { return readFlag; }
    public void setReadFlag(boolean readFlag) { this.readFlag = readFlag; }
    public boolean isWriteFlag() { return writeFlag; }
    public void setWriteFlag(boolean writeFlag) { this.writeFlag = writeFlag; }

    /** One privilege of a role: equal when role and privilege are, whatever the flags. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ConsolePrivilege && Objects.equals(roleId, ((ConsolePrivilege) o).roleId)
                && Objects.equals(privilegeId, ((ConsolePrivilege) o).privilegeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(roleId, privilegeId);
    }
}
