package com.norsator.symmetric.console.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * One column of a table as a log miner reads it from the database: its name, whether it is part
 * of the primary key, and free-form attributes (such as "isBinary").
 */
public class TableField {

    private String name;

    private boolean primaryKey;

    private Map<String, String> attributes = new HashMap<String, String>();

    public void setName(String name) {
        this.name = name;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
