// Stand-in for the host engine's extraction: what a table select cursor is opened with.
package org.norsator.symmetric.extract;

import org.norsator.db.model.Table;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;

public class SelectFromTableOptions {

    private TriggerHistory triggerHistory;

    private TriggerRouter triggerRouter;

    private Table sourceTable;

    private String whereClause;

    private int maxBatchSize = 10000;

    public SelectFromTableOptions triggerHistory(TriggerHistory triggerHistory) {
        this.triggerHistory = triggerHistory;
        return this;
    }

    public SelectFromTableOptions triggerRouter(TriggerRouter triggerRouter) {
        this.triggerRouter = triggerRouter;
        return this;
    }

    public SelectFromTableOptions sourceTable(Table sourceTable) {
        this.sourceTable = sourceTable;
        return this;
    }

    public SelectFromTableOptions whereClause(String whereClause) {
        this.whereClause = whereClause;
        return this;
    }

    public SelectFromTableOptions maxBatchSize(int maxBatchSize) {
        this.maxBatchSize = maxBatchSize;
        return this;
    }

    public TriggerHistory getTriggerHistory() {
        return triggerHistory;
    }

    public TriggerRouter getTriggerRouter() {
        return triggerRouter;
    }

    public Table getSourceTable() {
        return sourceTable;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public int getMaxBatchSize() {
        return maxBatchSize;
    }
}
