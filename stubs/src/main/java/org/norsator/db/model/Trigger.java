// Stand-in for the host engine's database layer: a trigger read from a database.
package org.norsator.db.model;

public class Trigger {

    public enum TriggerType { INSERT, UPDATE, DELETE }

    private String name;
    private String catalogName;
    private String schemaName;
    private String tableName;
    private String source;
    private boolean enabled = true;
    private TriggerType triggerType;

    public Trigger() {
    }

    public Trigger(String name, String catalogName, String schemaName, String tableName, TriggerType triggerType) {
        this.name = name;
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.triggerType = triggerType;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCatalogName() { return catalogName; }
    public void setCatalogName(String catalogName) { this.catalogName = catalogName; }
    public String getSchemaName() { return schemaName; }
    public void setSchemaName(String schemaName) { this.schemaName = schemaName; }
    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public TriggerType getTriggerType() { return triggerType; }
    public void setTriggerType(TriggerType triggerType) { this.triggerType = triggerType; }
}
