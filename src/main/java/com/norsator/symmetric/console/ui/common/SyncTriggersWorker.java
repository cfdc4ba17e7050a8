/*
 * doWork runs the engine work and stores its outcome in fields; doUI then reads those fields, so
 * it must run after doWork. On success doUI records a console event naming the scope of the sync.
 * If the lock was not acquired, it only shows a notice.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.vaadin.flow.component.UI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.ITriggerRouterService;

/**
 * Reconfigures table capture: it synchronizes the triggers of the given trigger histories, or of
 * every table when no histories are given or all of them were picked. With force the triggers are
 * rebuilt even when nothing changed. When another node holds the SyncTriggers lock nothing is done
 * and doUI says who holds it.
 */
public class SyncTriggersWorker implements InProgressDialog.InProgressWorker<Object> {

    protected IUIController controller;

    protected UI ui;

    protected Collection<TriggerHistory> triggerHistories;

    protected String targetExternalId;

    protected boolean force;

    protected boolean all;

    protected boolean lockNotAcquired;

    protected Lock lock;

    protected int triggerCount;

    public SyncTriggersWorker(IUIController controller, UI ui, Collection<TriggerHistory> triggerHistories,
            String targetExternalId, boolean force, boolean all) {
        this.controller = controller;
        this.ui = ui;
        this.triggerHistories = triggerHistories;
        // Blank ids become null, so the event text leaves the target out.
        this.targetExternalId = StringUtils.trimToNull(targetExternalId);
        this.force = force;
        // A null history collection means every table, whatever value was passed for all.
        this.all = all || triggerHistories == null;
    }

    @Override
    public Object doWork() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        ITriggerRouterService triggerRouterService = engine.getTriggerRouterService();
        List<Trigger> triggers;
        if (all) {
            triggers = new ArrayList<>(triggerRouterService.getTriggers(false));
        } else {
            // Histories are keyed by trigger id in first-seen order, so several histories of one
            // trigger yield it once. Histories whose trigger no longer exists are skipped, so
            // triggerCount counts triggers, not histories.
            Map<String, Trigger> byId = new LinkedHashMap<>();
            for (TriggerHistory history : triggerHistories) {
                Trigger trigger = triggerRouterService.getTriggerById(history.getTriggerId(), false);
                if (trigger != null) {
                    byId.put(trigger.getTriggerId(), trigger);
                }
            }
            triggers = new ArrayList<>(byId.values());
        }
        triggerCount = triggers.size();
        // A false result is taken to mean another node holds the SyncTriggers lock. The lock is
        // read back so the notice can say who holds it and since when; the notice also copes with
        // a missing lock.
        if (!triggerRouterService.syncTriggers(triggers, null, force, true)) {
            lockNotAcquired = true;
            lock = engine.getClusterService().findLocks().get("SyncTriggers");
        }
        return null;
    }

    @Override
    public void doUI(Object data) {
        if (lockNotAcquired) {
            UiUtils.notifySyncTriggersLockNotAcquired(lock);
            return;
        }
        String nodeId = controller.getSymmetricEngine().getNodeId();
        // For example, 3 tables with force and target "T1" gives "3 table(s), forced, target
        // external id T1".
        String value = (all ? "all tables" : triggerCount + " table(s)") + (force ? ", forced" : "")
                + (targetExternalId != null ? ", target external id " + targetExternalId : "");
        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                "Table Capture Reconfigured", nodeId, nodeId, null, value));
    }

}
