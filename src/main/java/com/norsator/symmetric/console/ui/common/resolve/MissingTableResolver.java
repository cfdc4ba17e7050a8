/*
 * Click handler that re-sends a table's create event to one target node. It looks up the table's
 * active trigger histories and, when there is at least one, clears the database platform's cached
 * table model and inserts one create event per history for the target node, recorded as created by
 * the current console user.
 */
package com.norsator.symmetric.console.ui.common.resolve;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;

import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IDataService;

public class MissingTableResolver implements ComponentEventListener<ClickEvent<Button>> {

    private static final long serialVersionUID = 1L;

    String sourceNodeId;

    String targetNodeId;

    String tableName;

    IUIController controller;

    public MissingTableResolver(IUIController controller, String sourceNodeId,
            String targetNodeId, String tableName) {
        this.sourceNodeId = sourceNodeId;
        this.targetNodeId = targetNodeId;
        this.tableName = tableName;
        this.controller = controller;
    }

    @Override
    public void onComponentEvent(ClickEvent<Button> event) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        IDataService dataService = engine.getDataService();
        List<TriggerHistory> triggerHistories = engine.getTriggerRouterService()
                .getActiveTriggerHistories(tableName);
        // The target node is looked up on every click, even when no event is sent afterwards.
        Node targetNode = engine.getNodeService().findNode(targetNodeId, true);

        // With no active trigger history nothing is inserted and the cached model is left as it
        // is.
        if (triggerHistories.size() > 0) {
            // Cleared once, before the loop, so every event of this click follows the same reset.
            engine.getDatabasePlatform().resetCachedTableModel();           
            String createBy = controller.getConsoleUser().getUserId();
            for (TriggerHistory triggerHistory : triggerHistories) {
                dataService.insertCreateEvent(targetNode, triggerHistory, false, -1l, createBy, false, false, false);
            }
        }
    }

}
