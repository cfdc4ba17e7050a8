/*
 * Shows, in a Vaadin grid, the database triggers that the current node is expected to have, and
 * lets a user rebuild, drop or view the text of them. refreshTriggers is the single load path: it
 * pairs each configured trigger with its active histories, adds a placeholder row for each trigger
 * with none, sorts and filters the rows, then resets the grid items. The grid selection drives the
 * action buttons, whose visibility and enabled state also depend on the console user's read and
 * write privileges. Rebuilds go through ConfirmRebuildDialog into RebuildWorker, and drops go
 * through a confirm dialog. Both record a console event and then reload the grid.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.InProgressDialog.InProgressWorker;
import com.norsator.symmetric.console.ui.common.ButtonIcon;
import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDdlReader;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.config.ITriggerCreationListener;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.ResizableDialog;
import org.norsator.vaadin.ui.common.TabbedApplicationPanel;

/**
 * Screen panel whose filter controls, selection and lastNodeId are all read by refreshTriggers, so
 * every reload reflects the current checkbox, filter text and selection.
 */
public class InstalledTriggersPanel extends AbstractScreen implements ScreenPanel, Refreshable2 {
    private static final long serialVersionUID = 1L;
    private Grid<TriggerHistory> grid;
    private Checkbox showSymTriggersCheckbox;
    private TextField filterField;
    /**
     * Identity node id seen at the last reload; onRefresh compares against it to skip reloading
     * when the node has not changed.
     */
    private String lastNodeId;
    private Button rebuildButton;
    private Button dropButton;
    private Button viewTextButton;
    private Span rowCountLabel;

    Span spacer = new Span();

    @SuppressWarnings("unchecked")
    public InstalledTriggersPanel(IUIController controller) {
        super(controller, null, "Below is a list of triggers that are expected to be installed on this node.  "
                + "If the trigger is missing or could not be installed there will be an indication.  ");

        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);
        content.add(layout);

        Button refreshButton = UiUtils.createIconButton(ButtonIcon.REFRESH);
        refreshButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> refreshTriggers());
        layout.add(refreshButton);

        // Rebuild All opens ConfirmRebuildDialog with a null set, which the dialog and
        // RebuildWorker treat as a rebuild of every trigger rather than of a selection.
        Button syncTriggersButton = new Button(controller.getMessage("Rebuild All"));
        syncTriggersButton.getStyle().set("margin", "4px 16px");
        syncTriggersButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> new ConfirmRebuildDialog(null).open());
        // Enabling depends on write privilege for "Rebuild all Triggers", while showing the button
        // (below) depends on read privilege for "Rebuild Triggers"; a user with only read rights
        // sees a disabled button with a tooltip naming their role.
        if (controller.getConsoleUser().hasPrivilegeWrite("Rebuild all Triggers")) {
            syncTriggersButton.setEnabled(true);
            syncTriggersButton.getElement().removeAttribute("title");
        } else {
            syncTriggersButton.setEnabled(false);
            syncTriggersButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.",
                    controller.getConsoleUser().getRole()));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Rebuild Triggers")) {
            layout.add(syncTriggersButton);
        }

        Span separator = new Span();
        separator.setClassName("vrule");
        separator.setWidth(null);
        layout.add(separator);

        rebuildButton = new Button(controller.getMessage("Rebuild"));
        // The current selection is captured when the dialog is built, so later selection changes
        // do not affect a dialog that is already open.
        rebuildButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> new ConfirmRebuildDialog(grid.getSelectedItems()).open());
        // Starts disabled; the grid selection listener enables it once at least one row is
        // selected and the user has write privilege.
        rebuildButton.setEnabled(false);
        if (controller.getConsoleUser().hasPrivilegeRead("Rebuild Triggers")) {
            layout.add(rebuildButton);
        }

        dropButton = new Button(controller.getMessage("Drop"));
        dropButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> dropSelectedTriggers());
        dropButton.setEnabled(false);
        if (controller.getConsoleUser().hasPrivilegeRead("Drop Triggers")) {
            layout.add(dropButton);
        }

        // View Text is added for every user, unlike Rebuild and Drop, which are hidden without
        // read privilege.
        viewTextButton = new Button(controller.getMessage("View Text"));
        viewTextButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // Opens the text of only one trigger: the first element the selected set yields. The
            // button is enabled only when the selection is non-empty, so next() always has an
            // element here.
            new TriggerTextDialog(grid.getSelectedItems().iterator().next()).open();
        });
        viewTextButton.setEnabled(false);
        layout.add(viewTextButton);

        showSymTriggersCheckbox = new Checkbox(controller.getMessage("Show sym_ triggers"));
        showSymTriggersCheckbox.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) event -> refreshTriggers());
        
        filterField = new TextField();
        filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
        filterField.setPlaceholder("Filter Triggers");
        // LAZY mode with a 200 ms timeout reloads only after typing pauses for 200 ms, not on
        // every keystroke, because each change triggers a full refreshTriggers.
        filterField.setValueChangeMode(ValueChangeMode.LAZY);
        filterField.setValueChangeTimeout(200);
        filterField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> refreshTriggers());

        // An expanding empty span pushes the checkbox, filter field and column toggler to the
        // right end of the toolbar.
        layout.addAndExpand(new Span());
        layout.add(showSymTriggersCheckbox);
        layout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, showSymTriggersCheckbox);
        layout.add(filterField);
        layout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, filterField);
        
        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        layout.add(columnVisibilityToggler);
        layout.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);

        // Grid
        grid = new Grid<TriggerHistory>();
        grid.setSizeFull();
        // Rows with an error message or with no create time get the marked style; placeholder rows
        // for missing triggers always carry an error message, so they are always marked.
        grid.setClassNameGenerator((SerializableFunction<TriggerHistory, String> & Serializable) value -> {
        	String retVal;
            if (value.getErrorMessage() == null && value.getCreateTime() != null)
            	retVal = null;
            else
                retVal = "v-grid-row-marked";
            return retVal;
        });
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
        // Recomputes button state on every selection change: with a non-empty selection, Rebuild
        // and Drop follow the user's write privileges and View Text is enabled; with an empty
        // selection all three are disabled.
        grid.addSelectionListener((SelectionListener<Grid<TriggerHistory>, TriggerHistory> & Serializable) event -> {
            if (rebuildButton == null || dropButton == null || viewTextButton == null)
                return;
            if (!grid.getSelectedItems().isEmpty()) {
                if (controller.getConsoleUser().hasPrivilegeWrite("Rebuild Triggers")) {
                    rebuildButton.setEnabled(true);
                    rebuildButton.getElement().removeAttribute("title");
                } else {
                    rebuildButton.setEnabled(false);
                    rebuildButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
                }
                if (controller.getConsoleUser().hasPrivilegeWrite("Drop Triggers")) {
                    dropButton.setEnabled(true);
                    dropButton.getElement().removeAttribute("title");
                } else {
                    dropButton.setEnabled(false);
                    dropButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
                }
                viewTextButton.setEnabled(true);
            } else {
                rebuildButton.setEnabled(false);
                dropButton.setEnabled(false);
                viewTextButton.setEnabled(false);
            }
        });
        // A click that resolves to a grid column replaces the whole selection with that one row.
        // Clicks for which no column is reported leave the multi-selection untouched.
        grid.addItemClickListener((ComponentEventListener<ItemClickEvent<TriggerHistory>> & Serializable) event -> {
            if (event.getColumn() != null) {
                grid.deselectAll();
                grid.select(event.getItem());
            }
        });
        
        // Status column showing a warning icon for rows with an error message and a check
        // otherwise. Its empty key is what the sort loop below uses to keep it unsortable.
        columnVisibilityToggler.addColumn(grid.addColumn(new ComponentRenderer<>((SerializableFunction<TriggerHistory, Component> & Serializable) value -> {
            Icon icon;
            if (value.getErrorMessage() != null)
                icon = new Icon(VaadinIcon.WARNING);
            else
                icon = new Icon(VaadinIcon.CHECK);
            return icon;
        }))
        .setKey("").setHeader("").setWidth("56px").setFlexGrow(0), "");

        // The id is rendered as a component, so it has no natural sort; the comparator below sorts
        // it numerically by trigger history id.
        columnVisibilityToggler.addColumn(grid.addColumn(new ComponentRenderer<>((SerializableFunction<TriggerHistory, Span> & Serializable) value -> {
            Span triggerHistId = new Span(Integer.toString(value.getTriggerHistoryId()));
            // Only rows with a non-blank error get a context menu. Clicking the id then opens the
            // full error text in a 400px label instead of widening the grid.
            if (StringUtils.isNotBlank(value.getErrorMessage())) {
                ContextMenu menu = new ContextMenu(triggerHistId);
                menu.setOpenOnClick(true);
                Label label = new Label(value.getErrorMessage());
                label.setWidth("400px");
                menu.add(label);
            }
            return triggerHistId;
        }))
        .setHeader(controller.getMessage("Id"))
        .setComparator((ValueProvider<TriggerHistory, Integer> & Serializable) value -> value.getTriggerHistoryId()), controller.getMessage("Id"));

        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<TriggerHistory, String> & Serializable) value -> value.getTriggerId())
                .setHeader(controller.getMessage("Trigger Id")), controller.getMessage("Trigger Id"));
        // Catalog, schema and last rebuild reason columns are keyed so they can be looked up right
        // after creation and hidden by default. The user can still show them through the column
        // toggler.
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<TriggerHistory, String> & Serializable) value -> value.getSourceCatalogName())
                .setKey("catalog").setHeader(controller.getMessage("Source Catalog")), controller.getMessage("Source Catalog"));
        grid.getColumnByKey("catalog").setVisible(false);
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<TriggerHistory, String> & Serializable) value -> value.getSourceSchemaName())
                .setKey("schema").setHeader(controller.getMessage("Source Schema")), controller.getMessage("Source Schema"));
        grid.getColumnByKey("schema").setVisible(false);
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<TriggerHistory, String> & Serializable) value -> value.getSourceTableName())
                .setHeader(controller.getMessage("Source Table")), controller.getMessage("Source Table"));
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<TriggerHistory, String> & Serializable) value -> value.getNameForInsertTrigger())
                .setHeader(controller.getMessage("Insert Trigger")), controller.getMessage("Insert Trigger"));
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<TriggerHistory, String> & Serializable) value -> value.getNameForUpdateTrigger())
                .setHeader(controller.getMessage("Update Trigger")), controller.getMessage("Update Trigger"));
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<TriggerHistory, String> & Serializable) value -> value.getNameForDeleteTrigger())
                .setHeader(controller.getMessage("Delete Trigger")), controller.getMessage("Delete Trigger"));
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<TriggerHistory, String> & Serializable) value -> value.getColumnNames())
                    .setHeader(controller.getMessage("Column Names")), controller.getMessage("Column Names"));
        // Shows the enum constant name of the last build reason, or an empty cell when none is
        // recorded.
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<TriggerHistory, String> & Serializable) value -> {
            String retVal = null;
            if (value.getLastTriggerBuildReason() != null) {
                retVal = value.getLastTriggerBuildReason().name();
            }
            return retVal;
        }).setKey("lastRebuildReason").setHeader(controller.getMessage("Last Rebuild Reason")),
                controller.getMessage("Last Rebuild Reason"));
        grid.getColumnByKey("lastRebuildReason").setVisible(false);
        // Displays the formatted create time but sorts on the underlying Date, so ordering is
        // chronological rather than alphabetical on the formatted text.
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<TriggerHistory, String> & Serializable) value -> UiUtils.formatDateTime(value.getCreateTime()))
                .setHeader(controller.getMessage("Created"))
                .setComparator((ValueProvider<TriggerHistory, Date> & Serializable) value -> value.getCreateTime()), controller.getMessage("Created"));

        // Makes every column resizable and every column sortable except the status column keyed
        // "". Columns created without setKey have a null key and are made sortable too.
        for (Grid.Column<TriggerHistory> column : grid.getColumns()) {
            column.setResizable(true);
            String key = column.getKey();
            if (key == null || !key.equals(""))
                column.setSortable(true);
        }

        content.addAndExpand(grid);
        

        HorizontalLayout hlayout = new HorizontalLayout();
        content.add(hlayout);
        Button selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
        hlayout.add(selectAllLink);
        selectAllLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // Selects every row the data provider returns for an unbounded query, i.e. only the
            // rows that passed the current filter, not hidden sym_ or non-matching rows.
            for (TriggerHistory trigger : grid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
                grid.select(trigger);
            }
        });
        
        Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
        hlayout.add(selectNoneLink);
        selectNoneLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> grid.deselectAll());
        
        hlayout.addAndExpand(new Span());
        hlayout.setWidth("99%");
        // Filled in by refreshTriggers with the number of rows currently in the grid after
        // filtering.
        rowCountLabel = new Span();
        rowCountLabel.setSizeUndefined();
        hlayout.add(rowCountLabel);        
    }

    @Override
    public String getTitleKey() {
        return "Installed Triggers";
    }

    @Override
    public void onRefresh(Object... params) {
        String nodeId = controller.getSymmetricEngine().getNodeService().findIdentityNodeId();
        if (nodeId != null && !nodeId.equals(lastNodeId)) {
            refreshTriggers();
        }
    }

    /**
     * Builds the row list from the node's configured triggers and the active trigger histories,
     * then sorts, filters and pushes it into the grid while keeping the previous selection.
     * Histories whose trigger id matches no configured trigger are not shown.
     */
    protected void refreshTriggers() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        ITriggerRouterService triggerRouterService = engine.getTriggerRouterService();

        // Recorded before loading so that onRefresh sees this node as already loaded.
        lastNodeId = controller.getSymmetricEngine().getNodeService().findIdentityNodeId();
        List<Trigger> triggers = triggerRouterService.getTriggersForCurrentNode(false);
        List<TriggerHistory> activeHistories = triggerRouterService.getActiveTriggerHistories();
        // Sized for one row per trigger, though a trigger with several active histories adds all
        // of them.
        List<TriggerHistory> histories = new ArrayList<TriggerHistory>(triggers.size());

        long ts = System.currentTimeMillis();

        // A trigger with matching histories contributes each of them. A trigger with none gets a
        // placeholder TriggerHistory built from the Trigger, flagged "Missing Trigger" so the row
        // is marked and shows the warning icon.
        for (Trigger trigger : triggers) {
            List<TriggerHistory> triggerHistories = findHistoriesForTrigger(trigger.getTriggerId(), activeHistories);
            if (triggerHistories.size() > 0) {
                histories.addAll(triggerHistories);
            } else {
                TriggerHistory triggerHistory = new TriggerHistory(trigger);
                triggerHistory.setErrorMessage(controller.getMessage("Missing Trigger"));
                histories.add(triggerHistory);
            }
        }

        // The timing covers the matching loop, which scans every active history for each trigger:
        // for example, 200 triggers and 250 histories make 50,000 comparisons.
        log.info("It took " + (System.currentTimeMillis() - ts) + "ms to select " + triggers.size() + " trigger histories");

        // Orders rows with an error message first, then rows without a create time, then the rest
        // by create time, newest first.
        Collections.sort(histories, new Comparator<TriggerHistory>() {
            public int compareHistories(TriggerHistory o1, TriggerHistory o2) {
                // Worked case: o1 without an error against o2 with one returns 1, so o1 sorts
                // after o2 and errored rows come first. When both have an error, or neither has,
                // the create time decides.
                if (o1.getErrorMessage() == null && o2.getErrorMessage() != null) {
                    return 1;
                } else if (o2.getErrorMessage() == null && o1.getErrorMessage() != null) {
                    return -1;
                } else if (o2.getCreateTime() == null && o1.getCreateTime() != null) {
                    return 1;
                } else if (o2.getCreateTime() != null && o1.getCreateTime() == null) {
                    return -1;
                } else if (o2.getCreateTime() == null && o1.getCreateTime() == null) {
                    return 0;
                } else {
                    // Negating the Date comparison reverses it: a row created later compares as
                    // smaller and is listed first.
                    return o1.getCreateTime().compareTo(o2.getCreateTime()) * -1;
                }
            }

            @Override
            public int compare(TriggerHistory o, TriggerHistory o1) {
                return compareHistories(o, o1);
            }
        });

        List<TriggerHistory> filteredHistories = new ArrayList<TriggerHistory>();
        for (TriggerHistory triggerHistory : histories) {
            boolean shouldAdd = false;
            // With the checkbox off, rows whose source table name starts, ignoring case, with the
            // engine table prefix plus "_" are dropped before the text filter runs. For example,
            // with prefix "sym", "SYM_NODE" is hidden. With the checkbox on, only the text filter
            // applies, and an empty filter admits every row.
            if (!showSymTriggersCheckbox.getValue()) {
                if (!triggerHistory.getSourceTableName().toLowerCase()
                        .startsWith(controller.getSymmetricEngine().getParameterService().getTablePrefix().toLowerCase() + "_")) {
                    if (!filterField.getValue().equals("")) {
                        shouldAdd = matchesFilter(filterField.getValue(), triggerHistory);
                    } else {
                        shouldAdd = true;
                    }
                }
            } else {
                if (!filterField.getValue().equals("")) {
                    shouldAdd = matchesFilter(filterField.getValue(), triggerHistory);
                } else {
                    shouldAdd = true;
                }
            }
            if (shouldAdd) {
                filteredHistories.add(triggerHistory);
            }
        }
        // The selection is read before setItems replaces the items and is re-applied afterwards,
        // so a reload keeps selected rows selected when the new list holds matching items.
        Set<TriggerHistory> selectedItems = grid.getSelectedItems();
        grid.setItems(filteredHistories);
        for (TriggerHistory item : selectedItems) {
            grid.select(item);
        }
        // Counts what the data provider now holds, i.e. the filtered rows, not the total number of
        // triggers.
        rowCountLabel.setText(controller.getMessage("Rows Returned") + ": " + grid.getDataProvider().fetch(new Query<>()).count());
   }

    /**
     * Case-insensitive substring match on any of ten displayed fields, including the id as text
     * and the formatted create time. For example, "ord" matches a source table "ORDERS".
     * StringUtils.containsIgnoreCase returns false for null fields, so empty columns never match.
     */
    protected boolean matchesFilter(String filterText, TriggerHistory triggerHistory) {
        return StringUtils.containsIgnoreCase(String.valueOf(triggerHistory.getTriggerHistoryId()),
                    filterText)
                || StringUtils.containsIgnoreCase(triggerHistory.getTriggerId(), filterText)
                || StringUtils.containsIgnoreCase(triggerHistory.getSourceCatalogName(), filterText)
                || StringUtils.containsIgnoreCase(triggerHistory.getSourceSchemaName(), filterText)
                || StringUtils.containsIgnoreCase(triggerHistory.getSourceTableName(), filterText)
                || StringUtils.containsIgnoreCase(triggerHistory.getNameForInsertTrigger(), filterText)
                || StringUtils.containsIgnoreCase(triggerHistory.getNameForUpdateTrigger(), filterText)
                || StringUtils.containsIgnoreCase(triggerHistory.getNameForDeleteTrigger(), filterText)
                || StringUtils.containsIgnoreCase(triggerHistory.getColumnNames(), filterText)
                || StringUtils.containsIgnoreCase(UiUtils.formatDateTime(triggerHistory.getCreateTime()), filterText);
    }

    /**
     * Asks for confirmation with the count of selected rows. On confirm it drops each selected
     * history's triggers, logs one console event and reloads the grid. Cancelling does nothing.
     */
    protected void dropSelectedTriggers() {
        // Captured when the button is clicked and used inside the close listener after the user
        // confirms.
        Set<TriggerHistory> triggerHists = grid.getSelectedItems();
        String message = controller.getMessage("Do you want to drop the selected %s database triggers?", triggerHists.size());
        ConfirmDialog.show(UI.getCurrent(), message, new ConfirmDialog.ConfirmCloseListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void onClose(ConfirmDialog dialog) {
                if (dialog.isConfirmed()) {
                    ISymmetricEngine engine = controller.getSymmetricEngine();
                    StringBuilder triggerIds = new StringBuilder();
                    // Drops one history at a time and joins the trigger ids with commas for the
                    // event text, e.g. "orders,items". Duplicate trigger ids appear once per
                    // selected history.
                    for (TriggerHistory triggerHist : triggerHists) {
                        engine.getTriggerRouterService().dropTriggers(triggerHist);
                        if (triggerIds.length() > 0) {
                            triggerIds.append(",");
                        }
                        triggerIds.append(triggerHist.getTriggerId());
                    }
                    Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
                    // The identity node id is passed in both node positions of the event, since
                    // the drop acts on this node's own database.
                    controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                            "Drop trigger", identity.getNodeId(), identity.getNodeId(), null, triggerIds.toString()));
                    // Reloading lets dropped triggers reappear as "Missing Trigger" rows when
                    // their histories are no longer active.
                    refreshTriggers();
                }
            }
        });

    }

    /**
     * Linear scan returning every history whose trigger id equals the given one, or an empty list
     * when none match. Callers treat an empty list as a missing trigger.
     */
    protected List<TriggerHistory> findHistoriesForTrigger(String triggerId, List<TriggerHistory> histories) {
        List<TriggerHistory> matching = new ArrayList<TriggerHistory>();
        for (TriggerHistory triggerHistory : histories) {
            if (triggerHistory.getTriggerId().equals(triggerId)) {
                matching.add(triggerHistory);
            }
        }
        return matching;
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }
    
    /**
     * Modal dialog showing the database source of the insert, update and delete triggers for one
     * history, one read-only SQL tab per trigger found.
     */
    class TriggerTextDialog extends ResizableDialog {
        private static final long serialVersionUID = 1L;
        IDdlReader ddlReader;
        TriggerHistory triggerHistory;
        Table table;
        TabbedApplicationPanel tabs;

        public TriggerTextDialog(TriggerHistory triggerHistory) {		
        	super(controller.getMessage("View Text of '%s' Trigger", triggerHistory.getTriggerId()));
            ddlReader = controller.getSymmetricEngine().getDatabasePlatform().getDdlReader();
            this.triggerHistory = triggerHistory;
            // Reads the table live through the DDL reader by catalog, schema and name. Only when
            // that returns null does it fall back to the platform cache looked up by table name
            // alone.
            this.table = ddlReader.readTable(triggerHistory.getSourceCatalogName(), triggerHistory.getSourceSchemaName(),
                    triggerHistory.getSourceTableName());

            if (table == null) {
                table = controller.getSymmetricEngine().getDatabasePlatform().getTableFromCache(triggerHistory.getSourceTableName(), false);
            }
            setCloseOnEsc(true);
            setCloseOnOutsideClick(true);
            setModal(true);
            setResizable(true);

            tabs = new TabbedApplicationPanel();
            tabs.setHeight("100px");

            tabs.setWidthFull();
            // Without a table no tab is added, which leads to the "no triggers" message below.
            if (table != null) {
                addTriggerTab(triggerHistory.getNameForInsertTrigger(), "Insert");
                addTriggerTab(triggerHistory.getNameForUpdateTrigger(), "Update");
                addTriggerTab(triggerHistory.getNameForDeleteTrigger(), "Delete");
            }

            VerticalLayout layout = new VerticalLayout();
            layout.getStyle().set("padding", "0");
            // The tab count decides the layout: with at least one trigger tab found, the dialog
            // sizes itself from the browser window; with none, it shows a fixed-size message.
            if (tabs.getComponentCount() > 0) {
                layout.add(tabs);
                layout.expand(tabs);
                
                // Window size arrives asynchronously from the browser, so the dialog first opens
                // with default size and is then resized to the inner window minus 300px in height
                // and 600px in width. For example, a 1920×1080 window gives a 1320px-wide,
                // 780px-tall dialog.
                UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable) details -> {
                    this.setHeight(details.getWindowInnerHeight() - 300 + "px");
                    this.setWidth(details.getWindowInnerWidth() - 600 + "px");
                });
            } else {
            	innerContent.getStyle().set("margin", "0");
                Span message = new Span(controller.getMessage("There are no insert, update, " + "or delete triggers associated with the id '%s'.",
                    triggerHistory.getTriggerId()));
                message.setWidth("360px");
                message.getStyle().set("margin", "0");
                layout.add(message);
                layout.expand(message);
                layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, message);
                this.setHeight("250px");
                this.setWidth("400px");
            }
            
            // Button bar
            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);
            buttonLayout.setWidthFull();
            Button closeButton = buildCloseButton();
            buttonLayout.add(closeButton);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, closeButton);
            layout.add(buttonLayout);
            layout.setSizeFull();

            add(layout);
        }

        /**
         * Adds a tab only if the DDL reader finds a trigger with this name on the table. Null or
         * unknown names add nothing, so a history with only an insert trigger gets a single tab.
         */
        private void addTriggerTab(String triggerName, String triggerType) {
            org.norsator.db.model.Trigger trigger = ddlReader.getTriggerFor(table, triggerName);
            if (trigger != null) {
                AceEditor editor =UiUtils.createAceEditor(); 
                editor.setMode(AceMode.sql);
                editor.setReadOnly(true);
                editor.setValue(trigger.getSource());
                tabs.add(editor, triggerType, new Icon(VaadinIcon.CROSSHAIRS));                
            }
        }
    }	
    
    /**
     * Confirmation for both Rebuild All (null set) and Rebuild (selected set). It collects the
     * force option and starts the rebuild only when the user confirms.
     */
    class ConfirmRebuildDialog extends Dialog {
        private static final long serialVersionUID = 1L;
        Checkbox forceCheckbox;
        Set<TriggerHistory> triggerHists;
        public ConfirmRebuildDialog(Set<TriggerHistory> triggerHists) {
        	
        		this.triggerHists = triggerHists;
                setModal(true);
                // Outside clicks and the dialog's own Escape handling are off, but the Cancel
                // button's Escape shortcut still closes it.
                setCloseOnEsc(false);
                setCloseOnOutsideClick(false);
                setResizable(false);
                setWidth("500px");
                add(new Label(message("Confirm Rebuild Triggers") + "<hr>"));

                VerticalLayout layout = new VerticalLayout();
                layout.setMargin(false);
                layout.setSpacing(true);
                add(layout);
                
                Span instructions = new Span();
                // A null set means rebuild all, so the text changes from a count of selected
                // triggers to all triggers.
                if (triggerHists != null) {
                    instructions.setText(message("Do you want to rebuild the selected %s database triggers?", triggerHists.size()));
                } else {
                    instructions.setText(message("Do you want to rebuild all database triggers?"));
                    
                }
                layout.add(instructions);
                forceCheckbox = new Checkbox("Force rebuild even if no changes are detected");
                layout.add(forceCheckbox);
                HorizontalLayout buttonLayout = new HorizontalLayout();
                buttonLayout.setSpacing(true);
                buttonLayout.removeAll();
                buttonLayout.addAndExpand(new Span());
                Button cancelButton = new Button(controller.getMessage("Cancel"));
                cancelButton.addClickShortcut(Key.ESCAPE);
                cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
                buttonLayout.add(cancelButton);
                Button rebuildButton = UiUtils.createPrimaryButton(controller.getMessage("Rebuild"));
                rebuildButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                    // The dialog closes before the rebuild starts, so the progress dialog replaces
                    // it instead of stacking above it.
                    close();
                    startRebuild();
                });
                buttonLayout.add(rebuildButton);
                layout.add(buttonLayout);
            
        }
    
        /**
         * Reads the force checkbox at the moment Rebuild is clicked and hands the history set and
         * that flag to a RebuildWorker, run through an InProgressDialog with the controller's
         * background refresher service.
         */
        protected void startRebuild() {
            InProgressDialog<Object> dialog = new InProgressDialog<Object>("Syncing Triggers...",
                    new RebuildWorker(triggerHists, forceCheckbox.getValue()), 
                    controller.getBackgroundRefresherService());
            dialog.show();
        }

    }
    
    /**
     * Performs the rebuild. A null set rebuilds every trigger through the engine; a non-null set
     * syncs each history's table in turn. A console event is recorded afterwards and doUI reloads
     * the grid.
     */
    class RebuildWorker implements InProgressWorker<Object> {
    	
    	Set<TriggerHistory> triggerHistories;
    	boolean forceRebuild;
    	
    	public RebuildWorker(Set<TriggerHistory> triggerHists, boolean force) {
    		triggerHistories = triggerHists;
    		forceRebuild = force;
    	}
    	
        @Override
        public Object doWork() {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            String engineName = engine.getEngineName();
            String event = "Rebuild trigger";
            // Listener callbacks are made only for a selection rebuild, and only when the engine
            // name is non-null and equals the controller engine's name. The same check guards the
            // start, each progress step and the end, so started and ended are both called or both
            // skipped.
            if (triggerHistories != null) {
            	List<ITriggerCreationListener> listenerList = controller.getSymmetricEngine().getExtensionService().getExtensionPointList(ITriggerCreationListener.class);
            	
            	
            	if (engineName != null && engineName.equals(controller.getSymmetricEngine().getEngineName())) {
                        for (ITriggerCreationListener l : listenerList) {
                            l.syncTriggersStarted();
                        }
                    }
                
                
                // One-based progress counter reported after each table. For example, with 3
                // selected histories the listeners get (3,1), (3,2), (3,3).
                int histCount = 0;
                for (TriggerHistory triggerHist : triggerHistories) {
                	histCount++;
                    // Looks up the table by catalog, schema and name in the target platform's
                    // cache, without forcing a reread.
                    Table dbTable = engine
                            .getTargetDialect()
                            .getTargetPlatform()
                            .getTableFromCache(
                                    triggerHist.getSourceCatalogName(),
                                    triggerHist.getSourceSchemaName(),
                                    triggerHist.getSourceTableName(), false);

                    if (dbTable != null) {
                        // Syncs every trigger of the whole table, so selecting one history
                        // rebuilds all triggers on that table. Selecting two histories of the same
                        // table syncs it twice.
                        engine.getTriggerRouterService().syncTriggers(dbTable, forceRebuild);
                    } else {
                        // A missing table stops the whole rebuild: the user is notified, listeners
                        // get syncTriggersEnded, and the method returns before the remaining
                        // histories and before the console event is recorded.
                        CommonUiUtils.notifyError("We couldn't find the "+ triggerHist.getSourceTableName() +" table.") ;
                        if (engineName != null && engineName.equals(controller.getSymmetricEngine().getEngineName())) {
                            for (ITriggerCreationListener l : listenerList) {
                                l.syncTriggersEnded();
                            }
                        }
                        return null;
                    }
                    if (engineName != null && engineName.equals(controller.getSymmetricEngine().getEngineName())) {
                    	for (ITriggerCreationListener l : listenerList) {
                                l.triggerChecked(triggerHistories.size(), histCount);
                        }
                    }
                }
                if (engineName != null && engineName.equals(controller.getSymmetricEngine().getEngineName())) {
                    for (ITriggerCreationListener l : listenerList) {
                        l.syncTriggersEnded();
                    }
                }
                // When the selection covers as many rows as the grid shows, for example after
                // Select All, the event is logged as a rebuild of all triggers.
                if (triggerHistories.size() == grid.getDataProvider().fetch(new Query<>()).count()) {
                    event = "Rebuild all trigger";
                }
            } else {
                // Without a selection, force chooses between a forced rebuild of every trigger and
                // a normal sync that only acts where changes are detected.
                if (forceRebuild) {
                    engine.forceTriggerRebuild();
                } else {
                    engine.syncTriggers();
                }
            }
            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                    event, identity.getNodeId(), identity.getNodeId(), null, "forced=" + forceRebuild));
            return null;
        }
        
        @Override
        public void doUI(Object data) {
            // Reloads the grid after the work so rebuilt rows show their new create time and error
            // state.
            refreshTriggers();
        }
    }
    
	@Override
	public String getDocAnchor() {		
        return "/doc/html/user-guide.html#_installed_triggers";
    }
    
}
