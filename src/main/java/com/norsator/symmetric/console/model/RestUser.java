package com.norsator.symmetric.console.model;

import java.util.Date;

import org.norsator.symmetric.model.IModelObject;

/**
 * An application allowed to call the REST API with a key (its hash is kept in the REST
 * properties file), with a description and an access level.
 */
public class RestUser implements IModelObject {

    private String appName;
    private String key;
    private String description;
    private String accessLevel;
    private Date createTime;
    private String lastUpdateBy;
    private Date lastUpdateTime;

    public RestUser() {
    }

    /** A key as the REST properties file holds it: the key's hash, and its access level. */
    public RestUser(String key, String accessLevel) {
        this.key = key;
        this.accessLevel = accessLevel;
    }

    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getAccessLevel() { return accessLevel; }
    public void setAccessLevel(String accessLevel) { this.accessLevel = accessLevel; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public String getLastUpdateBy() { return lastUpdateBy; }
    public void setLastUpdateBy(String lastUpdateBy) { this.lastUpdateBy = lastUpdateBy; }
    public Date getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(Date lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
}
