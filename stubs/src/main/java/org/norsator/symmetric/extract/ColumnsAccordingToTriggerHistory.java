// Stand-in for the host engine's extraction: the table model a trigger history describes (its columns and keys as captured), for the source or the target side.
package org.norsator.symmetric.extract;

import java.util.HashMap;
import java.util.Map;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerHistory;

public class ColumnsAccordingToTriggerHistory {

    protected ISymmetricEngine engine;

    protected Node sourceNode;

    protected Node targetNode;

    protected Map<String, Table> cache = new HashMap<>();

    public ColumnsAccordingToTriggerHistory(ISymmetricEngine engine, Node sourceNode, Node targetNode) {
        this.engine = engine;
        this.sourceNode = sourceNode;
        this.targetNode = targetNode;
    }

    public Table lookup(String routerId, TriggerHistory triggerHistory, boolean setTargetTableName,
            boolean useDatabaseDefinition) {
        return lookup(routerId, triggerHistory, setTargetTableName, useDatabaseDefinition, false, false);
    }

    /**
     * The captured columns and keys of the trigger history; with useDatabaseDefinition, each column
     * takes its type from the source database's definition of the table where it has one.
     */
    public Table lookup(String routerId, TriggerHistory triggerHistory, boolean setTargetTableName,
            boolean useDatabaseDefinition, boolean addMissingColumns, boolean forceLowerCase) {
        String key = routerId + "-" + triggerHistory.getTriggerHistoryId() + "-" + setTargetTableName + "-"
                + useDatabaseDefinition + "-" + forceLowerCase;
        Table table = cache.get(key);
        if (table == null) {
            table = new Table(triggerHistory.getSourceCatalogName(), triggerHistory.getSourceSchemaName(),
                    triggerHistory.getSourceTableName(), triggerHistory.getParsedColumnNames(),
                    triggerHistory.getParsedPkColumnNames());
            if (useDatabaseDefinition) {
                IDatabasePlatform platform = engine.getSymmetricDialect().getPlatform();
                Table databaseTable = platform.getTableFromCache(triggerHistory.getSourceCatalogName(),
                        triggerHistory.getSourceSchemaName(), triggerHistory.getSourceTableName(), false);
                if (databaseTable != null) {
                    for (Column column : table.getColumns()) {
                        Column databaseColumn = databaseTable.findColumn(column.getName());
                        if (databaseColumn != null) {
                            column.setMappedTypeCode(databaseColumn.getMappedTypeCode());
                            column.setJdbcTypeCode(databaseColumn.getJdbcTypeCode());
                        }
                    }
                }
            }
            if (forceLowerCase) {
                table.setName(table.getName().toLowerCase());
                for (Column column : table.getColumns()) {
                    column.setName(column.getName().toLowerCase());
                }
            }
            cache.put(key, table);
        }
        return table;
    }
}
