package com.norsator.symmetric.console.model;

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

    public RestUser() {
    }

    public RestUser(String appName, String key) {
        this.appName = appName;
        this.key = key;
    }

    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getAccessLevel() { return accessLevel; }
    public void setAccessLevel(String accessLevel) { this.accessLevel = accessLevel; }
}
