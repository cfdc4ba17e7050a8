// Stand-in for the host engine's extraction: one table to select for an initial load (its trigger router, trigger history and select).
package org.norsator.symmetric.extract;

import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;

public class SelectFromTableEvent {

    private final TriggerRouter triggerRouter;

    private final TriggerHistory triggerHistory;

    private final String initialLoadSelect;

    public SelectFromTableEvent(TriggerRouter triggerRouter, TriggerHistory triggerHistory, String initialLoadSelect) {
        this.triggerRouter = triggerRouter;
        this.triggerHistory = triggerHistory;
        this.initialLoadSelect = initialLoadSelect;
    }

    public SelectFromTableEvent(TriggerRouter triggerRouter, TriggerHistory triggerHistory) {
        this(triggerRouter, triggerHistory, triggerRouter == null ? null : triggerRouter.getInitialLoadSelect());
    }

    public TriggerRouter getTriggerRouter() {
        return triggerRouter;
    }

    public TriggerHistory getTriggerHistory() {
        return triggerHistory;
    }

    public String getInitialLoadSelect() {
        return initialLoadSelect;
    }
}
