/*
 * Carries one console role row: its id, an optional parent role id, a description and audit
 * fields, with toString yielding the bare id.
 */
package com.norsator.symmetric.console.model;

import org.norsator.symmetric.model.IModelObject;

import java.util.Date;

/**
 * A console role (table console_role); its privileges are rows of console_role_privilege.
 */
public class ConsoleRole implements IModelObject {

    private String roleId;
    private String parentRoleId;
    private String roleDescription;
    /**
     * Stamped with the construction time, so a role built in memory already has a create time;
     * setCreateTime overwrites it, for example with a stored value.
     */
    private Date createTime = new Date();
    private String lastUpdateBy;
    private Date lastUpdateTime;

    /**
     * Leaves parentRoleId, lastUpdateBy and lastUpdateTime null until they are set.
     */
    public ConsoleRole(String roleId, String roleDescription) {
        this.roleId = roleId;
        this.roleDescription = roleDescription;
    }

    public String getRoleId() { return roleId; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public String getParentRoleId() { return parentRoleId; }
    public void setParentRoleId(String parentRoleId) { this.parentRoleId = parentRoleId; }
    public String getRoleDescription() { return roleDescription; }
    public void setRoleDescription(String roleDescription) { this.roleDescription = roleDescription; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public String getLastUpdateBy() { return lastUpdateBy; }
    public void setLastUpdateBy(String lastUpdateBy) { this.lastUpdateBy = lastUpdateBy; }
    public Date getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(Date lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }

    @Override
    public String toString() {
        // Returns only the id, so a role rendered as text shows its id, and a role with a null id
        // yields null.
        return roleId;
    }
}
