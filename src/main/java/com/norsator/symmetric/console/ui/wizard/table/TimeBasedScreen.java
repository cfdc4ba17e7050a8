/*
 * Lets the user choose a time-based column for each table selected anywhere in the wizard. The
 * anonymous `AbstractTimeBasedLayout` pulls its tables from every router's table set in the
 * context. It records each choice in `tableTimeColumnMap`, keyed by fully qualified table name.
 * `next()` hands that map to the context and moves on to `BidirectionalScreen`.
 */
package com.norsator.symmetric.console.ui.wizard.table;

import com.norsator.symmetric.console.model.TimeBasedTable;
import com.norsator.symmetric.console.ui.common.ITimeBasedTable;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.AbstractTimeBasedLayout;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.norsator.db.model.Table;

public class TimeBasedScreen extends AbstractAddTablesWizardScreen {

    private static final long serialVersionUID = 1L;

    /**
     * Written by the anonymous layout through `putIntoTimeBasedMap` and `clearTimeBasedMap`. If
     * the same table name is put twice, the later column replaces the earlier one.
     */
    Map<String, String> tableTimeColumnMap = new HashMap<String, String>();

    public TimeBasedScreen(AddTablesWizard window, IUIController controller,
            AddTablesWizardContext ctx, String headerKey, String descriptionKey) {
        super(controller, ctx, controller.getMessage("Time-Based Column Per Table"), null);
        setWindow(window);

        add(new AbstractTimeBasedLayout<Table>(controller, false) {
            private static final long serialVersionUID = 1L;

            @Override
            protected
                    void
                    populateTableSet() {
                // Collects the tables of every router into the layout's `tableSet`.
                for (Set<Table> tableSet : context.getTriggerRouters().values()) {
                    this.tableSet.addAll(tableSet);
                }
            }

            @Override
            protected void putIntoTimeBasedMap(Table table, String column) {
                tableTimeColumnMap.put(table.getFullyQualifiedTableName(), column);
            }

            @Override
            protected void clearTimeBasedMap() {
                tableTimeColumnMap.clear();
            }

            @Override
            protected ITimeBasedTable<Table> createTimeBasedTable(Table table) {
                return new TimeBasedTable(table);
            }

            // Reloads the table from the target platform's cache by catalog, schema and name, so
            // the layout works with the table definition held there.
            @Override
            protected Table getTableWithColumns(Table table) {
                return controller
                        .getSymmetricEngine()
                        .getSymmetricDialect()
                        .getTargetPlatform()
                        .getTableFromCache(table.getCatalog(), table.getSchema(), table.getName(),
                                false);
            }
        });
    }

    /**
     * Finish stays hidden here, so the map reaches the context only through `next()`.
     */
    public boolean isFinishVisible() {
        return false;
    }

    public IWizardScreen next() {
        context.setTableTimeBasedColumnMap(tableTimeColumnMap);
        return new BidirectionalScreen(getWindow(), controller, context, null, null);
    }

}
