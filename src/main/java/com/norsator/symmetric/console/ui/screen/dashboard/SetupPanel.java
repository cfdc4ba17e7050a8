/*
 * Shows a setup card that tracks four milestones with a progress bar, plus clickable shortcuts
 * that open the connect-database, add-tables and load-data wizards. The constructor builds each
 * shortcut row only when the console user has write privilege for it. The first child of each row
 * is a check icon or a spacer, chosen from the current milestone fields. refreshData reads trigger
 * routers and node security records from the engine into those fields, and refreshUI then turns
 * them into a percentage and swaps each row's first child. Each shortcut click first runs a
 * license check and either opens its wizard or shows a notification listing the violations.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.norsator.symmetric.console.model.Violation;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.db.ConnectDatabaseWizard;
import com.norsator.symmetric.console.ui.wizard.load.LoadDataWizard;
import com.norsator.symmetric.console.ui.wizard.table.AddTablesWizard;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class SetupPanel extends AbstractDashboardPanel {

    private static final long serialVersionUID = 1L;
    private ProgressBar progressBar;
    private Span progressSpan;
    /**
     * These stay null when the user lacks the matching privilege; updateLayout relies on that to
     * skip rows that were never built.
     */
    private HorizontalLayout connectDatabaseLayout;
    private HorizontalLayout addTablesLayout;
    private HorizontalLayout loadDataLayout;

    /**
     * The number of node security records found; more than one counts as a database having been
     * connected.
     */
    private int nodeCount;
    private boolean tableConfigured;
    /**
     * True once any node has been initially loaded from a different node.
     */
    private boolean anyNodesLoaded;

    public SetupPanel(final IUIController controller) {
        super("Setup", controller);
        content.setSpacing(false);

        // Each display method adds its row here only if the user holds the write privilege, so
        // this layout can end up empty.
        VerticalLayout shortcutLayout = new VerticalLayout();
        displayConnectDatabase(shortcutLayout);
        displayAddTables(shortcutLayout);
        displayLoadData(shortcutLayout);
        shortcutLayout.addClassName("shortcut-layout");
        shortcutLayout.setPadding(false);
        shortcutLayout.setSpacing(false);
        shortcutLayout.setMargin(false);
        shortcutLayout.getStyle().set("padding","1em 0 0 0");
        
        HorizontalLayout columnHeader = new HorizontalLayout();
        columnHeader.setWidth("100%");
        HorizontalLayout header = buildHeader("Setup", 
                new Span("Setup progress and wizard shortcuts"), new Icon(VaadinIcon.MAGIC));
        columnHeader.add(header);
        columnHeader.setSpacing(false);

        progressBar = new ProgressBar();
        progressSpan = new Span();
        progressSpan.getStyle().set("min-width", "108px");
        HorizontalLayout progressBarLayout = new HorizontalLayout(progressSpan, progressBar);
        progressBarLayout.setWidthFull();
        progressBarLayout.getStyle().set("margin-top", "10px");
        progressBarLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);

        content.add(columnHeader, progressBarLayout, shortcutLayout);
        content.expand(shortcutLayout);
        content.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, columnHeader);
    }

    public void displayConnectDatabase(VerticalLayout layout) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Add Node")) {
            connectDatabaseLayout = new HorizontalLayout();
            connectDatabaseLayout.setWidthFull();
            connectDatabaseLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
            HorizontalLayout headerLayout =
                    buildHeader("Connect Database",
                            new Span("Setup a database to sync"),
                            new Icon(VaadinIcon.DATABASE));
            // The row's first child must be the icon or the spacer, because updateLayout replaces
            // component 0 on each refresh.
            if (nodeCount > 1) {
                Icon icon = getCheckIcon();
                connectDatabaseLayout.add(icon, headerLayout);
            } else {
                Span spacer = new Span();
                spacer.setWidth("33px");
                connectDatabaseLayout.add(spacer, headerLayout);
            }
            connectDatabaseLayout.expand(headerLayout);
            layout.add(connectDatabaseLayout);
            headerLayout.addClickListener(click -> {
                List<Violation> violationList = new ArrayList<>();
                // The check fills violationList; the wizard opens only when no violation is
                // reported, otherwise the collected messages are shown.
                if (!controller.checkLicenseViolations(1, 0, null, violationList)) {
                    new ConnectDatabaseWizard(controller, null, false, false).open();
                } else {
                    notifyAboutViolation(controller.getMessage("Cannot open the Connect Database Wizard:"), violationList);
                }
            });
        }
    }

    public void displayAddTables(VerticalLayout layout) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Add Table(s) Wizard")) {
            addTablesLayout = new HorizontalLayout();
            addTablesLayout.setWidthFull();
            addTablesLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
            HorizontalLayout headerLayout =
                    buildHeader("Add Table(s)",
                            new Span("Configure table(s) to sync"),
                            new Icon(VaadinIcon.TABLE));
            // Chooses the check icon or the spacer exactly as the other rows do, so updateLayout
            // can later replace the first child.
            if (tableConfigured) {
                Icon icon = getCheckIcon();
                addTablesLayout.add(icon, headerLayout);
            } else {
                Span spacer = new Span();
                spacer.setWidth("33px");
                addTablesLayout.add(spacer, headerLayout);
            }
            addTablesLayout.expand(headerLayout);
            layout.add(addTablesLayout);
            headerLayout.addClickListener(click -> {
                List<Violation> violationList = new ArrayList<>();
                // Same license gate as the other shortcuts, with its own arguments for this
                // wizard.
                if (!controller.checkLicenseViolations(0, 1, null, violationList)) {
                    AddTablesWizard window = new AddTablesWizard(controller, false, false) {
                        private static final long serialVersionUID = 1L;

                        @Override
                        public void close() {
                            super.close();
                        }
                    };
                    window.open();
                } else {
                    notifyAboutViolation(controller.getMessage("Cannot open the Add Table(s) Wizard:"), violationList);
                }
            });
        }
    }

    public void displayLoadData(VerticalLayout layout) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Load Data")) {
            loadDataLayout = new HorizontalLayout();
            loadDataLayout.setWidthFull();
            loadDataLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
            HorizontalLayout headerLayout =
                    buildHeader("Load Data",
                            new Span("Get in sync with a data load"),
                            new Icon(VaadinIcon.EXCHANGE));
            // Marked done only when refreshData has found a loaded node.
            if (anyNodesLoaded) {
                Icon icon = getCheckIcon();
                loadDataLayout.add(icon, headerLayout);
            } else {
                Span spacer = new Span();
                spacer.setWidth("33px");
                loadDataLayout.add(spacer, headerLayout);
            }
            loadDataLayout.expand(headerLayout);
            layout.add(loadDataLayout);
            headerLayout.addClickListener(click -> {
                List<Violation> violationList = new ArrayList<>();
                if (!controller.checkLicenseViolations(0, 0, null, violationList)) {
                    LoadDataWizard wizard = new LoadDataWizard(controller, null, null, null, false);
                    // The wizard is handed to the controller before it opens.
                    controller.setLoadDataWizard(wizard);
                    wizard.open();
                } else {
                    notifyAboutViolation(controller.getMessage("Cannot open the Load Data Wizard:"), violationList);
                }
            });
        }
    }

    /**
     * Returns a new icon on each call, because a Vaadin component can be attached to only one
     * parent at a time.
     */
    private Icon getCheckIcon() {
        Icon icon = new Icon(VaadinIcon.CHECK);
        icon.setColor("#81C784");
        icon.getStyle().set("margin-right", "8px")
        .set("min-height", "18px")
        .set("min-width", "18px");
        return icon;
    }

    /**
     * Appends each violation message after a space; with an empty list the notification shows only
     * the prefix.
     */
    private void notifyAboutViolation(String message, List<Violation> violationList) {
        for (Violation v : violationList) {
            message = message + " " + v.getMessage();
        }
        CommonUiUtils.notify(message);
    }

    @Override
    public void clearData() {
    }

    @Override
    public void refreshData(ISymmetricEngine engine) {
        // Any trigger router at all counts as the tables milestone being met.
        tableConfigured = engine.getTriggerRouterService().getTriggerRouters(false).size() > 0;
        // Reset on each refresh so a stale true cannot survive when no record matches.
        anyNodesLoaded = false;
        Map<String, NodeSecurity> nodeSecurities = engine.getNodeService().findAllNodeSecurity(true);
        nodeCount = nodeSecurities.size();
        for (Map.Entry<String, NodeSecurity> entry : nodeSecurities.entrySet()) {
            NodeSecurity ns = entry.getValue();
            // A node counts as loaded when its record names a creating node, that node differs
            // from itself, and an initial load time is set; the first match ends the loop.
            if (!StringUtils.isBlank(ns.getCreatedAtNodeId())
                    && !StringUtils.equals(ns.getNodeId(), ns.getCreatedAtNodeId())
                    && ns.getInitialLoadTime() != null) {
                anyNodesLoaded = true;
                break;
            }
        }
    }

    @Override
    public void refreshUI() {
        // Each milestone adds a quarter: at least one node, more than one node, any table
        // configured, and any node loaded. For example, two nodes with tables but no load gives
        // 0.75, shown as 75%.
        float progress = 0.0f;
        if (nodeCount > 0) {
            progress = progress + 0.25f;
        }
        if (nodeCount > 1) {
            progress = progress + 0.25f;
        }
        if (tableConfigured) {
            progress = progress + 0.25f;
        }
        if (anyNodesLoaded) {
            progress = progress + 0.25f;
        }

        // Rounding to a whole percent makes the 100% check below exact even if the float sum
        // drifts.
        int progressValue = Math.round(progress * 100);
        progressSpan.setText("Progress: " + progressValue + "%");
        progressBar.setValue(progress);
        if (progressValue == 100) {
            // Once every milestone is met, only the text remains and the bar is hidden.
            progressBar.setVisible(false);
        }

        // show a check icon or a spacer in front of each shortcut
        updateLayout(connectDatabaseLayout, nodeCount > 1);
        updateLayout(addTablesLayout, tableConfigured);
        updateLayout(loadDataLayout, anyNodesLoaded);
    }

    /**
     * Swaps the row's first child for a new check icon or spacer; a null row (no privilege) is
     * left alone.
     */
    private void updateLayout(HorizontalLayout layout, boolean showIcon) {
        if (layout != null) {
            if (showIcon) {
                layout.replace(layout.getComponentAt(0), getCheckIcon());
            } else {
                Span spacer = new Span();
                spacer.setWidth("33px");
                layout.replace(layout.getComponentAt(0), spacer);
            }
        }
    }
}
