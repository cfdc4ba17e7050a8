package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.HeaderRow;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.data.value.ValueChangeMode;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class NodesPanel extends UIVerticalLayout 
        implements IView, ITitled, ComponentEventListener<ClickEvent<MenuItem>>, SelectionListener<Grid<Object>, Object> {

    private Set<Object> selectedItems = new HashSet<Object>();
    private Button selectAllLink;

    /**
     * Modal dialog wrapping ChooseTablesToSyncSchemasLayout, with footer buttons that forward to
     * the layout.
     */
    class ChooseTablesToSyncSchemasDialog extends Dialog {

        private static final long serialVersionUID = 1L;        

        public ChooseTablesToSyncSchemasDialog(Set<Node> nodes, String targetNodeGroupId) {
            setModal(true);
            // Esc and outside clicks do not close the dialog directly; Esc is instead bound to the
            // Cancel button below.
            setCloseOnEsc(false);
            setCloseOnOutsideClick(false);
            setResizable(true);
            setHeight("600px");
            setWidth("500px");
            ChooseTablesToSyncSchemasLayout content = 
                    new ChooseTablesToSyncSchemasLayout(nodes, targetNodeGroupId) {                    
                        private static final long serialVersionUID = 1L;
                        @Override
                        protected void close() {
                            ChooseTablesToSyncSchemasDialog.this.close();
                        }
                    };
            setHeaderTitle(message("Select Tables to Sync Schemas"));  
            Button selectAllLink = UiUtils.createLinkButton(message("Select All"));
            selectAllLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                content.selectAll();
            });
            Button selectNoneLink = UiUtils.createLinkButton(message("Select None"));
            // The auto margin pushes Cancel and Send to the right edge of the footer.
            selectNoneLink.getStyle().set("margin-right", "auto");
            selectNoneLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                content.selectNone();
            });
            Button cancelButton = new Button(message("Cancel"));  
            cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                close();
            });              
            Button sendButton = UiUtils.createPrimaryButton(message("Send"));
            sendButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                content.confirmSyncSchemaEvents();
            });
            getFooter().add(selectAllLink, selectNoneLink, cancelButton, sendButton);  
            add(content);
        }
    }
    
    /**
     * Lists active trigger histories routed to the target node group and sends create-table events
     * for the chosen ones to every node in nodes.
     */
    class ChooseTablesToSyncSchemasLayout extends VerticalLayout {
        
        private static final long serialVersionUID = 1L;
        Checkbox excludeIndices;
        Checkbox excludeForeignKeys;
        Checkbox excludeDefaultValues;
        private VerticalLayout innerContent;  
        private final Grid<TriggerHistory> grid;
        private List<TriggerHistory> triggerHistoryList;
        private Set<TriggerHistory> selectedItems;
        private TextField catalogFilter;
        private TextField schemaFilter;
        private TextField tableFilter;
        Set<Node> nodes;
        
        @SuppressWarnings("serial")
        public ChooseTablesToSyncSchemasLayout(Set<Node> nodes, String targetNodeGroupId) {
            this.nodes = nodes;
            setSizeFull();
            setPadding(false);
            innerContent = new VerticalLayout();
            innerContent.setSpacing(true);
            innerContent.setMargin(false);
            innerContent.setClassName("dialog-content");            
            addAndExpand(innerContent);
            innerContent.add(new Span(message("Table schema will be sent to %s nodes.", nodes.size())));
            excludeIndices = new Checkbox(message("Exclude indices"));
            innerContent.add(excludeIndices);
            excludeForeignKeys = new Checkbox(message("Exclude foreign keys"));
            innerContent.add(excludeForeignKeys);          
            HorizontalLayout aboveGridLayout = new HorizontalLayout();
            excludeDefaultValues = new Checkbox(message("Exclude default values"));
            aboveGridLayout.add(excludeDefaultValues);
            aboveGridLayout.addAndExpand(new Span());
            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            aboveGridLayout.add(columnVisibilityToggler);
            innerContent.add(aboveGridLayout);
                    
            grid = new Grid<>();
            grid.setColumnReorderingAllowed(true);
            grid.setSelectionMode(Grid.SelectionMode.MULTI);
            grid.setHeight("120px");
            grid.setWidthFull();
            // Only Source Table is visible by default; the others can be shown with the column
            // toggler. The keys set below are needed to place filter fields in the header row.
            columnVisibilityToggler.addColumn(
                    grid.addColumn(h -> h.getTriggerId())
                        .setHeader(message("Capture Id")), message("Capture Id"))
                        .setVisible(false);
            columnVisibilityToggler.addColumn(
                    grid.addColumn(h -> h.getSourceCatalogName()).setKey("catalog")
                        .setHeader(message("Source Catalog")), message("Source Catalog"))
                        .setVisible(false);
            columnVisibilityToggler.addColumn(
                    grid.addColumn(h -> h.getSourceSchemaName()).setKey("schema")
                        .setHeader(message("Source Schema")), message("Source Schema"))
                        .setVisible(false);
            columnVisibilityToggler.addColumn(
                    grid.addColumn(h -> h.getSourceTableName()).setKey("table")
                        .setHeader(message("Source Table")), message("Source Table"));
            grid.getColumns().forEach(col -> col.setResizable(true));  
            // A click on a data cell replaces the selection with that one row. A click where no
            // column is reported (null) leaves the selection to the checkbox.
            grid.addItemClickListener((ComponentEventListener<ItemClickEvent<TriggerHistory>> & Serializable) event -> {
                if (event.getColumn() != null) {
                    grid.deselectAll();
                    grid.select(event.getItem());                
                }
            });            
            // The grid only knows the rows passing the current filters, so this set is rebuilt
            // from the grid selection plus any previously selected rows that are now filtered out.
            // A server-side change that leaves nothing selected (such as setItems clearing the
            // selection) is ignored, so refreshGrid can restore the earlier choices.
            grid.addSelectionListener((SelectionListener<Grid<TriggerHistory>, TriggerHistory> & Serializable) event -> {
                Set<TriggerHistory> added = event.getAllSelectedItems();
                if (event.isFromClient() || !added.isEmpty()) {
                    Set<TriggerHistory> previousSelection = new HashSet<>(selectedItems);                   
                    selectedItems.clear();
                    selectedItems.addAll(added);
                    for (TriggerHistory select : previousSelection) {
                        if (isFilteredOut(select)) {
                            selectedItems.add(select);
                        }
                    }
                }              
            });            
            HeaderRow filterRow = grid.appendHeaderRow();          
            catalogFilter = createFilterField();
            filterRow.getCell(grid.getColumnByKey("catalog")).setComponent(catalogFilter);        
            schemaFilter = createFilterField();
            filterRow.getCell(grid.getColumnByKey("schema")).setComponent(schemaFilter);           
            tableFilter = createFilterField();
            filterRow.getCell(grid.getColumnByKey("table")).setComponent(tableFilter);       
            innerContent.add(grid);
            innerContent.expand(grid);
            
            ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
            ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
            List<TriggerHistory> triggerHistories = triggerRouterService.getActiveTriggerHistories();
            // Routers are looked up using only the first node's external id, so every node passed
            // in is treated as routed the same way. An empty node set throws
            // NoSuchElementException here.
            Map<Integer, List<TriggerRouter>> triggerRoutersByHistoryId = triggerRouterService.fillTriggerRoutersByHistId(
                    symmetricEngine.getParameterService().getNodeGroupId(),
                    targetNodeGroupId,
                    nodes.iterator().next().getExternalId(), 
                    triggerHistories);
                    
            triggerHistoryList = new ArrayList<>();
            // Must exist before setItems below, because the selection listener reads it.
            selectedItems = new HashSet<>();
            // Only include histories that have trigger routers to the target node group
            for (TriggerHistory triggerHistory : triggerHistories) {   
                List<TriggerRouter> triggerRouters = triggerRoutersByHistoryId.get(triggerHistory.getTriggerHistoryId());
                if (triggerRouters != null && triggerRouters.size() > 0) {
                    triggerHistoryList.add(triggerHistory);
                }
            }
            
            // Sort by source table name
            Collections.sort(triggerHistoryList, new Comparator<TriggerHistory>() {
                @Override
                public int compare(TriggerHistory o1, TriggerHistory o2) {
                    return o1.getSourceTableName().compareTo(o2.getSourceTableName());
                }                
            });
                        
            grid.setItems(triggerHistoryList);
        }
        
        /**
         * Does nothing when no rows are selected. On confirm, this.close() calls the layout's
         * close hook, which the owning dialog overrides to close itself.
         */
        protected void confirmSyncSchemaEvents() {
            List<TriggerHistory> triggerHistories = getSelectedTriggerHistories();
            if (triggerHistories.size() > 0) {
                new ConfirmDialog(
                        controller.getMessage("Confirm"),
                        message("You selected %s tables to synchronize schemas for %s nodes.  Are you sure?",
                                triggerHistories.size(), nodes.size()),
                        controller.getMessage("Ok"), 
                        (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) event -> {
                            sendSyncSchemasEvents();                                       
                            this.close();
                            
                        },
                        controller.getMessage("Cancel"), (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) event -> {})
                        .open();
            }            
        }
        
        protected void sendSyncSchemasEvents() {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IDataService dataService = engine.getDataService();
            List<TriggerHistory> triggerHistories = getSelectedTriggerHistories();
            if (triggerHistories.size() > 0) {          
                // Cleared before the create events are built so they use the current table
                // definitions rather than a cached model.
                engine.getDatabasePlatform().resetCachedTableModel();
                String createBy = controller.getConsoleUser().getUserId();
                StringBuilder tables = new StringBuilder();

                // Sync the tables for all of the target nodes
                for (TriggerHistory triggerHistory : triggerHistories) {                
                    for (Node targetNode : nodes) {
                        dataService.insertCreateEvent(targetNode, triggerHistory, 
                                false, -1, createBy, excludeIndices.getValue(), true, excludeDefaultValues.getValue());
                    }
                    // Builds "A, B, C" from the table names for the console event; it is filled
                    // only in the first pass, so each table appears once.
                    if (tables.length() > 0) 
                        tables.append(", ");
                    tables.append(triggerHistory.getSourceTableName());
                }
                
                // Sync the keys for all of the target nodes
                if (!excludeForeignKeys.getValue()) {
                    for (TriggerHistory triggerHistory : triggerHistories) {                
                        for (Node targetNode : nodes) {
                            dataService.insertCreateEvent(targetNode, triggerHistory, 
                                    false, -1, createBy, excludeIndices.getValue(), excludeForeignKeys.getValue(), excludeDefaultValues.getValue());
                        }
                    }
                }
                // Node ids are joined with a bare comma, e.g. "n1,n2".
                StringBuilder nodeIds = new StringBuilder();
                for (Node targetNode : nodes) {
                    if (nodeIds.length() > 0)
                        nodeIds.append(",");
                    nodeIds.append(targetNode.getNodeId());
                }
                controller.getConsoleEventService().addEvent(new ConsoleEvent(
                        controller.getConsoleUser().getUserId(), "Send table schema", 
                        findIdentity().getNodeId(), findIdentity().getNodeId(),
                        null, "Target Nodes: "  + nodeIds.toString() + " Tables: " + tables.toString()));
            }   
        }
        
        /**
         * Reads the grid's own selection, so only rows visible under the current filters are
         * returned; rows kept in selectedItems while filtered out are not included.
         */
        protected List<TriggerHistory> getSelectedTriggerHistories() {       
            List<TriggerHistory> selectedList = new ArrayList<>();
            Set<TriggerHistory> selectedTriggerHistories = grid.getSelectedItems();
            for (TriggerHistory triggerHistory : selectedTriggerHistories) {
                selectedList.add(triggerHistory);
            }
            return selectedList;
        }

        private TextField createFilterField() {
            TextField filter = new TextField();
            filter.addThemeName("small");
            filter.setWidthFull();
            filter.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
                refreshGrid();
            });
            // LAZY refreshes the grid once typing pauses instead of on every keystroke.
            filter.setValueChangeMode(ValueChangeMode.LAZY);
            return filter;
        }
        
        private void refreshGrid() {
            List<TriggerHistory> filteredList = new ArrayList<>();
            for (TriggerHistory triggerHistory: triggerHistoryList) {
                if (!isFilteredOut(triggerHistory)) {
                    filteredList.add(triggerHistory);
                }
            }
            // setItems drops the grid's selection, so the rows still visible are re-selected from
            // selectedItems below.
            grid.setItems(filteredList);
            // Iterate over a copy: each grid.select fires the selection listener, which clears and
            // refills selectedItems, and changing the set while looping over it would throw
            // ConcurrentModificationException.
            for (TriggerHistory triggerHistory: new HashSet<>(selectedItems)) {
                if (filteredList.contains(triggerHistory)) {
                    grid.select(triggerHistory);
                }
            }
        }
        
        /**
         * Catalog and schema filters are null-checked. The table filter is not, so this must only
         * run after createFilterField has assigned tableFilter. A row is hidden if any one filter
         * rejects it.
         */
        private boolean isFilteredOut(TriggerHistory triggerHistory) {
            String catalogName = triggerHistory.getSourceCatalogName();
            String schemaName = triggerHistory.getSourceSchemaName();
            String tableName = triggerHistory.getSourceTableName();            
            boolean validCatalog = catalogFilter == null || !CommonUiUtils.isFilteredOut(catalogName, catalogFilter.getValue());
            boolean validSchema = schemaFilter == null || !CommonUiUtils.isFilteredOut(schemaName, schemaFilter.getValue());
            boolean validTable = !CommonUiUtils.isFilteredOut(tableName, tableFilter.getValue());
            return !validCatalog || !validSchema || !validTable;
        }
        
        public void addToInnerContent(Component component) {
            innerContent.add(component);
        }
        
        public void selectAll() {
            // The data provider holds only the filtered list set by refreshGrid, so this selects
            // just the visible rows.
            for (TriggerHistory triggerHistory : grid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
                grid.select(triggerHistory);
            }
        }
        
        public void selectNone() {
            // deselectAll is server-side and leaves nothing selected, so the selection listener
            // skips it. Visible rows are therefore removed from selectedItems here, while
            // selections hidden by a filter are kept.
            grid.deselectAll();
            for (TriggerHistory triggerHistory : triggerHistoryList) {
                if (!isFilteredOut(triggerHistory)) {
                    selectedItems.remove(triggerHistory);
                }
            }
        }
        
        /**
         * No-op here; the enclosing dialog overrides it so the layout can close the dialog.
         */
        protected void close() {
        }        

    }


}
