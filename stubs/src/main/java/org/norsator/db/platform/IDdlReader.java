// Stand-in for the host engine's database layer: reads catalogs, schemas, tables, keys and triggers from a database.
package org.norsator.db.platform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.norsator.db.model.Database;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.PlatformTrigger;
import org.norsator.db.model.Table;
import org.norsator.db.model.Trigger;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.db.util.TableRow;

public interface IDdlReader {

    Database readTables(String catalog, String schema, String[] tableTypes);

    Table readTable(String catalog, String schema, String tableName);

    default Table readTable(ISqlTransaction transaction, String catalog, String schema, String tableName) {
        return readTable(catalog, schema, tableName);
    }

    List<String> getTableTypes();

    List<String> getCatalogNames();

    List<String> getSchemaNames(String catalog);

    List<String> getTableNames(String catalog, String schema, String[] tableTypes);

    List<String> getColumnNames(String catalog, String schema, String tableName);

    List<Trigger> getTriggers(String catalog, String schema, String tableName);

    Trigger getTriggerFor(Table table, String name);

    Collection<ForeignKey> getExportedKeys(Table table);

    default Collection<ForeignKey> getForeignKeys(String catalog, String schema, String tableName) {
        Table table = readTable(catalog, schema, tableName);
        return table == null ? new ArrayList<ForeignKey>() : table.getForeignKeys();
    }

    List<TableRow> getExportedForeignTableRows(ISqlTransaction transaction, List<TableRow> tableRows,
            Set<TableRow> visited, BinaryEncoding encoding);

    List<TableRow> getImportedForeignTableRows(List<TableRow> tableRows, Set<TableRow> visited, BinaryEncoding encoding);

    default List<Trigger> getApplicationTriggersForModel(String catalog, String schema, String tableName,
            String triggerPrefix) {
        List<Trigger> triggers = new ArrayList<Trigger>();
        for (Trigger trigger : getTriggers(catalog, schema, tableName)) {
            if (triggerPrefix == null || !trigger.getName().toLowerCase().startsWith(triggerPrefix.toLowerCase())) {
                triggers.add(trigger);
            }
        }
        return triggers;
    }

    default PlatformTrigger getPlatformTrigger(IDatabasePlatform platform, Trigger trigger) {
        return new PlatformTrigger(platform.getName(), trigger.getSource());
    }
}
