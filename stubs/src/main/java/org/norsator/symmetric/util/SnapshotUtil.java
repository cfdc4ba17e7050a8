// Stand-in for the host engine's snapshot helpers: the tables that the node's triggers capture, by catalog and
// schema.
package org.norsator.symmetric.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.norsator.db.model.CatalogSchema;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.TriggerHistory;

public final class SnapshotUtil {

    private SnapshotUtil() {
    }

    public static HashMap<CatalogSchema, List<Table>> getTablesForCaptureByCatalogSchema(ISymmetricEngine engine) {
        HashMap<CatalogSchema, List<Table>> map = new HashMap<CatalogSchema, List<Table>>();
        IDatabasePlatform platform = engine.getTargetDialect().getPlatform();
        for (TriggerHistory history : engine.getTriggerRouterService().getActiveTriggerHistories()) {
            Table table = platform.getTableFromCache(history.getSourceCatalogName(), history.getSourceSchemaName(),
                    history.getSourceTableName(), false);
            if (table != null) {
                map.computeIfAbsent(new CatalogSchema(table.getCatalog(), table.getSchema()),
                        k -> new ArrayList<Table>()).add(table);
            }
        }
        return map;
    }
}
