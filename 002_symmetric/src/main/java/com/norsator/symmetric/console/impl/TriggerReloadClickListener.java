/*
 * Click handler that queues create events for one table toward one target node. On click it gets
 * the table's active trigger histories from the current engine and, if there are any, resets the
 * platform's cached table model. It then inserts one create event per history, tagged with the
 * console user's ID.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;

import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IDataService;

import com.norsator.symmetric.console.ui.common.ConsoleController;

public class TriggerReloadClickListener implements ComponentEventListener<ClickEvent<Button>> {
  private static final long serialVersionUID = 1L;

    String sourceNodeId;
    String targetNodeId;
    String tableName;
    ConsoleController controller;

    public TriggerReloadClickListener(ConsoleController controller, String sourceNodeId, String targetNodeId, String tableName) {
        this.sourceNodeId = sourceNodeId;
        this.targetNodeId = targetNodeId;
        this.tableName = tableName;
        this.controller = controller;
    }

    @Override
    public void onComponentEvent(ClickEvent<Button> event) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        IDataService dataService = engine.getDataService();
        // The engine is fetched at click time, so the engine the controller holds at that moment
        // is the one used.
        List<TriggerHistory> triggerHistories = engine.getTriggerRouterService().getActiveTriggerHistories(tableName);
        // The node is looked up even when there are no histories. It becomes the target of every
        // inserted event.
        Node targetNode = engine.getNodeService().findNode(targetNodeId, true);
        // With no active histories, nothing is queued and the table-model cache is left as it is.
        if (triggerHistories.size() > 0) {
            // The reset comes before the inserts, so the events are built against a freshly read
            // table model.
            engine.getDatabasePlatform().resetCachedTableModel();
            String createBy = controller.getConsoleUser().getUserId();
            for (TriggerHistory triggerHistory : triggerHistories) {
                // A table with several active histories gets one create event for each of them.
                dataService.insertCreateEvent(targetNode, triggerHistory, false, -1L, createBy, false, false, false);

            }
        }
    }

}
