/*
 * Shows license violations as a centered column of blocks, one per violation, each with a warning
 * heading, the message and, depending on the type string, a remedy control. The remedies uninstall
 * a node's engine, delete a trigger router, reset row statistics, or delete a node group along
 * with its links and routers, and each logs the user out once its change is made. Row resets are
 * throttled through a JSON list of reset dates stored under the context key "stat.reset",
 * converted with Gson and the inner date adapter. addViolation prunes and checks that list when
 * the block is built, and setupResetButton appends to it on click. The IView lifecycle methods do
 * nothing.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.Violation;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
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

import java.io.IOException;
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
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IContextService;
import org.norsator.symmetric.web.ServerSymmetricEngine;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViolationEditPanel extends VerticalLayout implements ITitled, IView {

    private static final long serialVersionUID = 1L;
    final Logger logger = LoggerFactory.getLogger(getClass());
    IUIController controller;
    /**
     * The selects and groupLinks are stored on the instance because the click listeners built in
     * addViolation read them later, when the button is pressed.
     */
    Select<String> engineSelect;
    Select<TriggerRouter> tableSelect;
    Select<NodeGroup> groupSelect;
    List<NodeGroupLink> groupLinks;
    /**
     * Shared with setupResetButton, which attaches its listener to this field, so the Rows branch
     * must assign it before calling that method.
     */
    Button resetButton;

    /**
     * Builds one block per violation in list order inside a half-width wrapper; an empty list
     * leaves the wrapper empty.
     */
    public ViolationEditPanel(IUIController controller, List<Violation> violations) {
        this.controller = controller;
        VerticalLayout wrapper = new VerticalLayout();
        wrapper.setSpacing(true);
        wrapper.setWidth("50%");
        wrapper.setHeight(null);
        add(wrapper);
        this.setHorizontalComponentAlignment(Alignment.CENTER, wrapper);

        for (Violation violation : violations) {
            wrapper.add(addViolation(violation));
        }
    }

    @Override
    public void init() {
    }

    /**
     * The type is matched by exact string against "Nodes", "Tables", "Rows" and "Groups"; any
     * other type gets only the heading and message.
     */
    private VerticalLayout addViolation(Violation violation) {
        final VerticalLayout wrapper = new VerticalLayout();
        wrapper.setSpacing(true);
        wrapper.addClassName("violation-display");
        // show violation icon with the violation issue
        final HorizontalLayout layout = new HorizontalLayout();
        layout.add(new Icon(VaadinIcon.WARNING));
        final Span violationType = new Span(violation.getType() + " Violation");
        violationType.addClassName("violation-type");
        layout.add(violationType);
        wrapper.add(layout);

        // show violation message
        final Span violationMessage = new Span(violation.getMessage());
        violationMessage.setWidthFull();
        violationMessage.addClassName("violation-message");
        wrapper.add(violationMessage);

        if (violation.getType().equals("Nodes")) {
            final Map<String, ServerSymmetricEngine> engines = controller.getSymmetricEngineHolder().getEngines();
            final List<String> engineNames = engines.keySet().stream().collect(Collectors.toList());
            // Engine names are sorted case-insensitively, so "alpha" and "Beta" list in that
            // order.
            Collections.sort(engineNames, String.CASE_INSENSITIVE_ORDER);
            engineSelect = new Select<String>();
            engineSelect.setItems(engineNames);
            engineSelect.setWidth("16em");
            engineSelect.setEmptySelectionAllowed(false);

            final Button nodeUninstallButton = new Button("Uninstall");
            nodeUninstallButton.addClickListener(event -> {
                // Resolves the engine named in the select and takes its cached node identity,
                // which is then searched for among all engines.
                final Node node = controller.getSymmetricEngine((String) (engineSelect.getValue())).getNodeService()
                        .getCachedIdentity();
                controller.getSymmetricEngine().getNodeService().findAllNodes();

                try {
                    SymmetricEngineHolder engineHolder = controller.getSymmetricEngineHolder();
                    for (ISymmetricEngine engine : controller.getSymmetricEngines()) {
                        Node identity = engine.getNodeService().getCachedIdentity();
                        // An engine with no identity matches only when the chosen node's id is
                        // blank; otherwise the identities must be equal.
                        if ((identity == null && StringUtils.isBlank(node.getNodeId()))
                                || (identity != null && identity.equals(node))) {
                            // Only the first matching engine is uninstalled, then the user is
                            // logged out; with no match nothing changes and no logout happens.
                            engineHolder.uninstallEngine(engine);
                            controller.logout();
                            break;
                        }
                    }
                } catch (Exception ex) {
                    logger.error("", ex);
                    CommonUiUtils.notify("Error", "Failed to uninstall.  Please check the log file for details.");
                }
            });

            final HorizontalLayout action = new HorizontalLayout();
            action.setSpacing(true);

            // Show violation details and remediation instructions
            Span directions = new Span("Please uninstall nodes from the list below in order to become compliant with the license again.");
            directions.setWidthFull();
            directions.addClassName("violation-direction");
            wrapper.add(directions);

            action.add(engineSelect);
            action.add(nodeUninstallButton);
            wrapper.add(action);
            wrapper.setHorizontalComponentAlignment(Alignment.CENTER, action);
        } else if (violation.getType().equals("Tables")) {
            List<TriggerRouter> triggerRouters = controller.getSymmetricEngine().getTriggerRouterService()
                    .getTriggerRouters(true);
            tableSelect = new Select<TriggerRouter>();
            tableSelect.setItems(triggerRouters);
            tableSelect.setWidth("16em");
            tableSelect.setEmptySelectionAllowed(false);

            final Button tableRemoveButton = new Button("Delete");
            tableRemoveButton.addClickListener(event -> {
                try {
                    // Deletes the trigger router chosen in the select and then logs the user out.
                    controller.getSymmetricEngine().getTriggerRouterService()
                            .deleteTriggerRouter(tableSelect.getValue());
                    controller.logout();
                } catch (Exception ex) {
                    logger.error("", ex);
                    CommonUiUtils.notify("Error",
                            "Failed to remove table from replication.  Please check the log file for details.");
                }
            });

            final HorizontalLayout action = new HorizontalLayout();
            action.setSpacing(true);

            // Show violation details and remediation instructions
            Span directions = new Span("Please remove some tables from replication in order to become compliant with the license.");
            directions.setWidthFull();
            directions.addClassName("violation-direction");
            wrapper.add(directions);

            action.add(tableSelect);
            action.add(tableRemoveButton);
            wrapper.add(action);
            wrapper.setHorizontalComponentAlignment(Alignment.CENTER, action);
        } else if (violation.getType().equals("Rows")) {
            // Show violation details and remediation instructions
            Span directions = new Span(controller.getMessage("You are allowed to reset the row replication statistics three times per year."));
            directions.setWidthFull();
            directions.addClassName("violation-direction");
            wrapper.add(directions);

            // Show the reset button
            resetButton = new Button(controller.getMessage("Reset Statistics"));
            wrapper.add(resetButton);
            wrapper.setHorizontalComponentAlignment(Alignment.CENTER, resetButton);

            // Get the stat.reset value from the context table
            IContextService contextService = controller.getSymmetricEngine().getContextService();
            // The stored value is a JSON array of {year, month, day} objects, one per earlier
            // reset.
            String statResetJson = contextService.getString("stat.reset");

            // Convert the json string of statResetDates to a list of LocalDate
            if (statResetJson != null) {
                List<LocalDate> statResetDates = convertJsonStringToLocalDateList(statResetJson);

                // Prune statResetDates for LocalDate max 1 year ago, building new list
                List<LocalDate> updatedStatResetDates = new ArrayList<>();
                // Dates older than one year are dropped: a reset on the same calendar day a year
                // ago is still kept by the isEqual check, while one from a day earlier is removed.
                LocalDate oneYearAgo = LocalDate.now();
                oneYearAgo = oneYearAgo.minusYears(1);
                for (LocalDate date : statResetDates) {
                    if (date.isAfter(oneYearAgo) || date.isEqual(oneYearAgo)) {
                        updatedStatResetDates.add(date);
                    }
                }

                // Re-set stat.reset value in the context table with the updated statResetDates
                contextService.save("stat.reset", convertLocalDateListToJsonString(updatedStatResetDates));

                // If statResetDates now contains 3 or more entries, disable the reset button
                if (updatedStatResetDates.size() >= 3) {
                    resetButton.setEnabled(false);
                    resetButton.getElement().setAttribute("title",
                            controller.getMessage("You have already reset the statistics three times in the past year."));
                // Otherwise, set up the reset button
                } else {
                    // The click listener is attached only when a reset is still allowed, so the
                    // disabled button never gets a handler.
                    setupResetButton();
                }
            // If statResetJson is null, set up the reset button
            } else {
                setupResetButton();
            }
        } else if (violation.getType().equals("Groups")) {
            final List<NodeGroup> nodeGroups = controller.getSymmetricEngine().getConfigurationService().getNodeGroups();
            // The links are read once, here; the delete listener works from this snapshot rather
            // than reloading them.
            groupLinks  = controller.getSymmetricEngine().getConfigurationService().getNodeGroupLinks(false);
            groupSelect  = new Select<NodeGroup>();
            groupSelect .setItems(nodeGroups);
            final Button groupRemoveButton = new Button("Delete");
            groupRemoveButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
                try {
                    // The chosen group's id decides which links go: any link with it as source or
                    // target.
                    NodeGroup deleteGroup = (NodeGroup) groupSelect.getValue();
                    List<Router> deleteRouters = new ArrayList<Router>();
                    String groupId = deleteGroup.getNodeGroupId();
                    List<NodeGroupLink> deleteLinks = new ArrayList<NodeGroupLink>();
                    for (NodeGroupLink link:groupLinks) {
                        // Routers are collected per matching link before anything is deleted.
                        if (link.getSourceNodeGroupId().equals(groupId) || link.getTargetNodeGroupId().equals(groupId)) {
                            deleteLinks.add(link);
                            deleteRouters.addAll(controller.getSymmetricEngine().getTriggerRouterService().getRoutersByGroupLink(link));
                        }
                    }
                    // Deletion runs from the routers to their links and then to the group itself,
                    // so each item is removed only after the ones attached to it.
                    for (Router router: deleteRouters) {
                        controller.getSymmetricEngine().getTriggerRouterService().deleteRouter(router);
                    }
                    for (NodeGroupLink link:deleteLinks) {
                        controller.getSymmetricEngine().getConfigurationService().deleteNodeGroupLink(link);
                    }
                    controller.getSymmetricEngine().getConfigurationService().deleteNodeGroup(groupId);
                    controller.logout();
                } catch (Exception ex) {
                    logger.error("", ex);
                    CommonUiUtils.notify("Error", "Failed to remove group link.  Please check the log file for details.");
                }
            });

            final HorizontalLayout action = new HorizontalLayout();
            Span directions = new Span("Please remove some groups to continue. This will also delete the associated group links and routers");
            directions.setWidthFull();
            directions.addClassName("violation-direction");
            wrapper.add(directions);
            action.setSpacing(true);
            action.add(groupSelect);
            action.add(groupRemoveButton);
            wrapper.add(action);
            wrapper.setHorizontalComponentAlignment(Alignment.CENTER, action);
        }
        return wrapper;
    }

    private void setupResetButton() {
        // Registers the reset action on resetButton; it must be called only after the Rows branch
        // has created that button.
        resetButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
            ((IThroughputStatisticManager) controller.getSymmetricEngine()
                    .getStatisticManager())
                    .deleteStats(DateUtils.addDays(new Date(), -1), new Date(),
                            controller.getSymmetricEngine().getNodeId());

            //Add LocalDate.now() to statResetDates
            // Get the stat.reset value from the context table
            IContextService contextService = controller.getSymmetricEngine().getContextService();
            // The list is read again at click time, so the reset is appended to whatever is stored
            // then, which the render step has already pruned.
            String statResetJson = contextService.getString("stat.reset");

            List<LocalDate> statResetDates;
            if (statResetJson != null) {
                // Convert the json string statResetDates to a list of LocalDate
                statResetDates = convertJsonStringToLocalDateList(statResetJson);
            } else {
                // Initialize the list if it doesn't exist
                statResetDates = new ArrayList<>();
            }

            // Today's date is appended even if a reset was already recorded today, so two clicks
            // on one day count as two resets.
            statResetDates.add(LocalDate.now());

            // Save the updated json string statResetDates to the context table
            contextService.save("stat.reset", convertLocalDateListToJsonString(statResetDates));

            // Record the reset as a console event
            String nodeId = controller.getSymmetricEngine().getNodeId();
            // The reset is recorded as a console event under the current user id, with the local
            // node id passed twice.
            controller.getConsoleEventService().addEvent(new ConsoleEvent
                                                (controller.getConsoleUser().getUserId(),
                                                        "Reset Row Statistics",
                                                        nodeId, nodeId, null, null));

            logger.info("The row replication statistics have been reset");
            // Logging out follows the reset, so the violation screen is rebuilt on the next login.
            controller.logout();
        });
    }

    /**
     * Builds a Gson that writes each LocalDate through LocalDateAdapter, giving an array of {year,
     * month, day} objects.
     */
    private String convertLocalDateListToJsonString(List<LocalDate> listLocalDate) {
        // Creating an object of GSON class
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(LocalDate.class, new LocalDateAdapter().nullSafe())
                .create();

        // Converting our list of LocalDates to JSON
        // using toJson() of Gson class
        return gson.toJson(listLocalDate);
    }

    private List<LocalDate> convertJsonStringToLocalDateList(String jsonString) {
        // Creating an object of GSON class
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(LocalDate.class, new LocalDateAdapter().nullSafe())
                .create();

        // Specifying the type
        Type listOfDatesType = new TypeToken<List<LocalDate>>() {
        }.getType();

        // Converting a list of json to a list of LocalDates
        return gson.fromJson(jsonString, listOfDatesType);
    }

    /**
     * Stores a date as an object with year, month and day in that order; nullSafe() wraps it so
     * null dates are written as JSON null and read back as null.
     */
    private final class LocalDateAdapter extends TypeAdapter<LocalDate> {
        @Override
        public void write(final JsonWriter jsonWriter, final LocalDate localDate) throws IOException {
            jsonWriter.beginObject()
                    .name("year").value(localDate.getYear())
                    .name("month").value(localDate.getMonthValue())
                    .name("day").value(localDate.getDayOfMonth())
                    .endObject();
        }

        @Override
        public LocalDate read(final JsonReader jsonReader) throws IOException {
            // Reading ignores the field names and takes the three numbers by position, so the
            // stored order must stay year, month, day; LocalDate.of throws if the values form no
            // valid date.
            jsonReader.beginObject();
            jsonReader.nextName();
            int year = jsonReader.nextInt();
            jsonReader.nextName();
            int month = jsonReader.nextInt();
            jsonReader.nextName();
            int day = jsonReader.nextInt();
            jsonReader.endObject();
            return LocalDate.of(year, month, day);
        }
    }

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
        return null;
    }

    @Override
    public String getTitleKey() {
        // The title is returned as a literal instead of going through controller.getMessage.
        return "License Violation";
    }

}
