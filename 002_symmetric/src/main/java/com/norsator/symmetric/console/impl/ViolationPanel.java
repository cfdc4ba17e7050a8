/*
 * Builds a license-violation screen with one card per Violation, each showing the violation's type
 * and message. For the types "Nodes", "Tables" and "Rows", the card also offers a corrective
 * action: uninstall the engine matching the chosen engine's identity, delete the chosen trigger
 * router, or delete recent throughput statistics. Each action then logs the user out. Row resets
 * are capped at three within the past year; the reset dates are kept as a JSON list of LocalDate
 * under the context key "stat.reset".
 */
package com.norsator.symmetric.console.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.Violation;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.statistic.IThroughputStatisticManager;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IContextService;
import org.norsator.symmetric.web.ServerSymmetricEngine;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViolationPanel extends VerticalLayout implements ScreenPanel, Refreshable2 {

    private static final long serialVersionUID = 1L;

    final Logger logger = LoggerFactory.getLogger(getClass());

    ConsoleController controller;

    /**
     * Holds the most recently built engine selector; the uninstall handler reads this field at
     * click time rather than a captured local.
     */
    Select<String> engineSelect;

    Select<TriggerRouter> routerSelect;

    /**
     * Set only when a "Rows" violation is shown; addResetListener attaches to whatever button this
     * field holds when it is called.
     */
    Button resetButton;

    public ViolationPanel(ConsoleController controller, List<Violation> violations) {
        this.controller = controller;

        VerticalLayout wrapper = new VerticalLayout();
        wrapper.setSpacing(true);
        wrapper.setWidth("50%");
        wrapper.setHeight(null);
        add(wrapper);
        setHorizontalComponentAlignment(Alignment.CENTER, wrapper);
        
        // Cards follow the order of the violations list; an empty list leaves the centered
        // half-width wrapper blank.
        for (Violation violation : violations) {
            wrapper.add(createViolationDisplay(violation));
        }
    }

    private VerticalLayout createViolationDisplay(Violation violation) {
        VerticalLayout wrapper = new VerticalLayout();
        wrapper.setSpacing(true);
        wrapper.addClassName("violation-display");
        
        HorizontalLayout layout = new HorizontalLayout();
        layout.add(new Icon(VaadinIcon.WARNING));
        Span violationType = new Span(violation.getType() + " Violation");
        violationType.addClassName("violation-type");
        layout.add(violationType);
        wrapper.add(layout);

        Span violationMessage = new Span(violation.getMessage());
        violationMessage.setWidthFull();
        violationMessage.addClassName("violation-message");
        wrapper.add(violationMessage);

        // Types are matched by exact, case-sensitive string; any other type shows only the heading
        // and message.
        if (violation.getType().equals("Nodes")) {
            
            Map<String, ServerSymmetricEngine> engines = controller.getSymmetricEngineHolder().getEngines();
            // Engine names come from the holder's map keys and are sorted case-insensitively, so
            // the dropdown order does not depend on map iteration.
            List<String> engineNames = engines.keySet().stream().collect(Collectors.toList());
            Collections.sort(engineNames, String.CASE_INSENSITIVE_ORDER);
            engineSelect = new Select<String>(
                    engineNames.toArray(new String[engineNames.size()]));
            engineSelect.setWidth("16em");
            engineSelect.setEmptySelectionAllowed(false);
    
            Button nodeUninstallButton = new Button("Uninstall");
            nodeUninstallButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)
            event -> {
                // Resolves the identity node of the engine picked in the dropdown; that node is
                // then compared with each running engine's identity.
                Node node = controller.getSymmetricEngine(engineSelect
                        .getValue()).getNodeService()
                        .getCachedIdentity();
                controller.getSymmetricEngine().getNodeService()
                  .findAllNodes();
                try {
                    SymmetricEngineHolder engineHolder = controller.getSymmetricEngineHolder();
                    for (ISymmetricEngine engine : controller.getSymmetricEngines()) {
                        Node identity = engine.getNodeService()
                                .getCachedIdentity();
                        // An engine matches when its identity equals the chosen node, or when it
                        // has no identity and the chosen node's id is blank. Only the first match
                        // is uninstalled, after which the user is logged out and the loop stops.
                        if (identity == null && StringUtils.isBlank(node.getNodeId())
                                || identity != null && identity.equals(node)) {
                            engineHolder.uninstallEngine(engine);
                            controller.logout();
                            break;
                        }
                    }
                } catch (Exception ex) {
                    // A failure while uninstalling or logging out is logged with its stack trace
                    // and shown as a generic notification, and the session stays open.
                    logger.error("", ex);
                    CommonUiUtils
                            .notify("Error",
                                    "Failed to uninstall.  Please check the log file for details.");
                }
            });
            
            HorizontalLayout action = new HorizontalLayout();
            action.setSpacing(true);
            Span directions = new Span(
                    "Please uninstall nodes from the list below in order to become compliant with the license again.");
            directions.setWidthFull();
            directions.addClassName("violation-direction");
            wrapper.add(directions);
            action.add(engineSelect);
            action.add(nodeUninstallButton);
            wrapper.add(action);
            wrapper.setHorizontalComponentAlignment(Alignment.CENTER, action);
        } else if (violation.getType().equals("Tables")) {
            
            // The candidates are the trigger routers the current engine's service returns for the
            // argument true; the selected one is deleted and the user is logged out.
            List<TriggerRouter> triggerRouters = controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(
                    true);
            routerSelect = new Select<TriggerRouter>(
                    triggerRouters.toArray(new TriggerRouter[triggerRouters.size()]));
            routerSelect.setWidth("16em");
            routerSelect.setEmptySelectionAllowed(false);
    
            Button tableRemoveButton = new Button("Delete");
            tableRemoveButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                
                try {
                    controller.getSymmetricEngine().getTriggerRouterService().deleteTriggerRouter(routerSelect.getValue());
                    controller.logout();
                } catch (Exception ex) {
                    logger.error("", ex);
                    CommonUiUtils
                            .notify("Error",
                                    "Failed to remove table from replication.  Please check the log file for details.");
                }
            });
            
            HorizontalLayout action = new HorizontalLayout();
            action.setSpacing(true);
            Span directions = new Span(
                    "Please remove some tables from replication in order to become compliant with the license.");
            directions.setWidthFull();
            directions.addClassName("violation-direction");
            wrapper.add(directions);
            action.add(routerSelect);
            action.add(tableRemoveButton);
            wrapper.add(action);
            wrapper.setHorizontalComponentAlignment(Alignment.CENTER, action);            
        } else if (violation.getType().equals("Rows")) {
            
            Span directions = new Span(
                    controller.getMessage("You are allowed to reset the row replication statistics three times per year."));
            directions.setWidthFull();
            directions.addClassName("violation-direction");
            wrapper.add(directions);
            
            resetButton = new Button(controller.getMessage("Reset Statistics"));
            wrapper.add(resetButton);
            wrapper.setHorizontalComponentAlignment(Alignment.CENTER, resetButton);
            
            IContextService contextService = controller.getSymmetricEngine().getContextService();
            // The stored value is a JSON array of reset dates. Null means no reset was ever
            // recorded, so the listener is attached straight away.
            String statResetJson = contextService.getString("stat.reset");
            if(statResetJson != null) {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic type List<LocalDate>, so Gson
                // can rebuild the elements as LocalDate.
                Type listOfDatesType = new TypeToken<List<LocalDate>>(){}.getType();
                List<LocalDate> statResetDates = gson.fromJson(statResetJson, listOfDatesType);
                List<LocalDate> updatedStatResetDates = new ArrayList<LocalDate>();
                
                // Dates on or after exactly one year ago are kept and the rest dropped. The pruned
                // list is saved back before the limit check, so stale entries never count.
                // Example: stored dates 400, 100 and 10 days ago prune to two, so the listener is
                // attached.
                LocalDate oneYearAgo = LocalDate.now();
                oneYearAgo = oneYearAgo.minusYears(1);
                for(LocalDate date : statResetDates) {
                    if(date.isAfter(oneYearAgo) || date.isEqual(oneYearAgo)) {
                        updatedStatResetDates.add(date);
                    }
                }
                
                contextService.save("stat.reset", gson.toJson(updatedStatResetDates));
                
                // With three or more recent resets, the button stays disabled with a tooltip and
                // never gets a click listener.
                if(updatedStatResetDates.size() >= 3) {
                    resetButton.setEnabled(false);
                    resetButton.getElement().setAttribute("title", controller.getMessage("You have already reset the statistics three times in the past year."));
                } else {
                    addResetListener();
                }
            } else {
                addResetListener();
            }
        }
        
        return wrapper;
    }
    
    private void addResetListener() {
        // Each click deletes this node's throughput statistics from one day ago up to now, then
        // appends today's date to the stored list. That list is reread and not pruned here;
        // pruning happens only when the panel is built.
        resetButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // delete the throughput statistics
            ((IThroughputStatisticManager)controller.getSymmetricEngine().getStatisticManager()).
                deleteStats(DateUtils.addDays(new Date(), -1),
                new Date(),
                controller.getSymmetricEngine().getNodeId());
            
            // record date of action in order to prevent more resets than allowed per year
            IContextService contextService = controller.getSymmetricEngine().getContextService();
            Gson gson = new Gson();
            String statResetJson = contextService.getString("stat.reset");
            List<LocalDate> statResetDates;
            if(statResetJson != null) {
                Type listOfDatesType = new TypeToken<List<LocalDate>>(){}.getType();
                statResetDates = gson.fromJson(statResetJson, listOfDatesType);
            } else {
                statResetDates = new ArrayList<LocalDate>();
            }
                
            statResetDates.add(LocalDate.now());
            contextService.save("stat.reset", gson.toJson(statResetDates));
            
            String nodeId = controller.getSymmetricEngine().getNodeId();
            // The audit event records the console user, the action name and the engine's node id
            // in both node positions, leaving the last two fields null.
            controller.getConsoleEventService().addEvent(new ConsoleEvent(
                    controller.getConsoleUser().getUserId(),
                    "Reset Row Statistics",
                    nodeId,
                    nodeId,
                    null,
                    null));
            logger.info("The row replication statistics have been reset");
            
            // Logging out follows the reset, the same as after the node and table actions.
            controller.logout();
        });
    }

    /**
     * Refresh is a no-op; the cards are built once in the constructor and never updated.
     */
    @Override
    public void onRefresh(Object... params) {
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Returns false without running exitClosure.
        return false;
    }

    @Override
    public void applicationClosing() {
    }

    @Override
    public String getDocAnchor() {
        // Returns null, so this screen supplies no documentation anchor.
        return null;
    }

    @Override
    public String getTitleKey() {
        return "License Violation";
    }

}
