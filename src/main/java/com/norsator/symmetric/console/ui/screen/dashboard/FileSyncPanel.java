/*
 * Dashboard panel that summarises file sync batches changed within a recent time window, either
 * outgoing or incoming. refreshData reads the file sync setting and channels, fetches the batches
 * for the chosen direction since the window start, adds up their file counts into pending and
 * completed totals, counts distinct nodes and sorts the list. refreshUI then writes those cached
 * values to the three count tiles and the grid, and shows either the grid or a message layout.
 * Changing the period, unit or direction calls controller.refreshDashboard. Clicking a tile or a
 * grid row opens the Manage batches view for the selected direction.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldVariant;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;

public class FileSyncPanel extends AbstractDashboardPanel {
    private static final long serialVersionUID = 1L;
    
    private H3 pendingCountHeader = new H3();
    private H3 completedCountHeader;
    private H3 nodeCountHeader;
    private TextField periodField;
    private Select<String> periodSize;
    private Select<String> directionSelect;
    private Grid<AbstractBatch> grid;
    private VerticalLayout gridLayout;
    private VerticalLayout disabledLayout;
    
    private boolean fileSyncEnabled;
    /**
     * Stays null until file sync is found enabled; refreshUI reads it only after fileSyncEnabled
     * is true.
     */
    private List<String> fileSyncChannelIdList;
    /**
     * These totals add up each batch's extract row count (shown as "Files"), not the number of
     * batches.
     */
    private int pendingCount;
    private int completedCount;
    private int nodeCount;
    /**
     * Replaced with a new empty list at the start of every refreshData, so when sync is off or has
     * no channels the grid is cleared rather than keeping the previous window's batches.
     */
    private List<? extends AbstractBatch> batchList = new ArrayList<>();

    public FileSyncPanel(IUIController controller) {
        super("File Sync Activity", controller);

        // Each tile opens the batch screen with its own key plus the current window start, so the
        // target view is filtered to the same period as the counts.
        VerticalLayout pendingLayout = createCountLayout(pendingCountHeader, new Span("Pending"), "fileSyncPending"); 
        completedCountHeader = new H3();
        VerticalLayout completedLayout = createCountLayout(completedCountHeader,new Span("Completed"), "fileSyncCompleted");
        nodeCountHeader = new H3();
        VerticalLayout nodeLayout = createCountLayout(nodeCountHeader, new Span("Nodes"), "fileSyncAll");

        FlexLayout countPanel = new FlexLayout(pendingLayout, completedLayout, nodeLayout);
        countPanel.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        countPanel.setWidthFull();
        countPanel.expand(pendingLayout, completedLayout, nodeLayout);
        
        periodField = new TextField();
        periodField.setValue("1");
        periodField.setWidth("3em");
        periodField.addThemeVariants(TextFieldVariant.LUMO_SMALL);
        // The intersection cast makes the lambda Serializable so the listener can be serialized
        // with the session; any edit reruns the whole dashboard refresh with the new window.
        periodField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
            controller.refreshDashboard();
        });

        List<String> periodSizeList = new ArrayList<String>();
        periodSizeList.add(controller.getMessage("Hours"));
        periodSizeList.add(controller.getMessage("Days"));
        periodSize = new Select<String>();
        periodSize.setItems(periodSizeList);
        // The value is compared with the localized "Days" message in getStartAtLastUpdateTime, so
        // the items have to come from getMessage as well.
        periodSize.setValue(controller.getMessage("Hours"));
        periodSize.setWidth("95px");
        periodSize.getStyle().set("margin-right", "16px");
        periodSize.getElement().getThemeList().add("small");
        periodSize.setEmptySelectionAllowed(false);
        periodSize.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> {
            controller.refreshDashboard();
        });
        
        List<String> directionList = new ArrayList<String>();
        directionList.add("Outgoing");
        directionList.add("Incoming");
        directionSelect = new Select<String>();
        directionSelect.setItems(directionList);
        // These raw strings are not localized, because refreshData and goToBatchScreen compare the
        // selected value with the literal "Outgoing" and "Incoming".
        directionSelect.setValue("Outgoing");
        directionSelect.setWidth("120px");
        directionSelect.getElement().getThemeList().add("small");
        directionSelect.setEmptySelectionAllowed(false);
        directionSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> {
            controller.refreshDashboard();
        });
        
        FlexLayout filterPanel = new FlexLayout(periodField, periodSize, directionSelect);
        filterPanel.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        filterPanel.getElement().setAttribute("theme", "spacing");

        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        columnVisibilityToggler.getStyle().set("margin-top", "0");
        
        grid = new Grid<AbstractBatch>();
        grid.setMinHeight("200px");
        grid.setSelectionMode(Grid.SelectionMode.NONE);
        grid.addClassNames("nohscroll", "dashboard");
        grid.getElement().getThemeList().add("compact");
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<AbstractBatch, Object> & Serializable) 
                item -> item.getSummary()).setHeader("Filename").setSortable(true), "Filename");
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<AbstractBatch, Object> & Serializable) 
                item -> item.getExtractRowCount()).setHeader("Files").setSortable(true), "Files").setVisible(false);
        // The cell shows formatted text, so the comparator sorts on the raw byte count; without
        // it, sorting would follow the displayed string.
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<AbstractBatch, Object> & Serializable) 
                item -> UiUtils.formatFileSize(item.getByteCount())).setComparator(Comparator.comparing(AbstractBatch::getByteCount)).setHeader("Bytes"), 
                "Bytes");
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<AbstractBatch, Object> & Serializable) 
                item -> item.getNodeId()).setHeader("Node").setSortable(true), "Node");
        // As with Bytes, sorting uses the raw Date, not the formatted text.
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<AbstractBatch, Object> & Serializable) 
                item -> UiUtils.formatDate(controller, item.getLastUpdatedTime())).setComparator(Comparator.comparing(AbstractBatch::getLastUpdatedTime)).setHeader("Last Updated"), 
                "Last Updated");
        // OK and IG batches get a green check, ER a red circle, and any other status a refresh
        // icon; the totals in refreshData count ER batches as pending.
        columnVisibilityToggler.addColumn(grid.addComponentColumn((ValueProvider<AbstractBatch, Icon> & Serializable) batch -> {
            if (AbstractBatch.Status.OK.equals(batch.getStatus()) || AbstractBatch.Status.IG.equals(batch.getStatus())) {
                Icon icon = new Icon(VaadinIcon.CHECK);
                icon.setColor("green");
                return icon;
            } else if (AbstractBatch.Status.ER.equals(batch.getStatus())) {
                Icon icon = new Icon(VaadinIcon.CLOSE_CIRCLE_O);
                icon.setColor("red");
                return icon;
            } else {
                return new Icon(VaadinIcon.REFRESH);
            }
        }).setHeader("Status"), "Status");
        
        for (Grid.Column<AbstractBatch> column : grid.getColumns()) {
            column.setResizable(true);
        }
        
        // A row click passes the node batch id and no date, so goToBatchScreen opens the view
        // without a time filter.
        grid.addItemClickListener((ComponentEventListener<ItemClickEvent<AbstractBatch>> & Serializable) event -> {
            goToBatchScreen(event.getItem().getNodeBatchId(), null);
        });
        
        gridLayout = new VerticalLayout(filterPanel, columnVisibilityToggler, grid);
        gridLayout.setSpacing(false);
        gridLayout.setPadding(false);
        gridLayout.getStyle().set("overflow-y", "auto");
        gridLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);
        gridLayout.expand(grid);
                
        // Filled with a message in refreshUI whenever the grid cannot be shown.
        disabledLayout = new VerticalLayout();
        disabledLayout.setSpacing(false);
        disabledLayout.setDefaultHorizontalComponentAlignment(FlexComponent.Alignment.CENTER);
        
        // Neither gridLayout nor disabledLayout is added here; refreshUI adds whichever applies on
        // its first call.
        content.add(buildHeader("File Sync Activity", new Span(), new Icon(VaadinIcon.FILE)), countPanel);
        content.setSpacing(false);
    }
    
    private VerticalLayout createCountLayout(H3 header, Span span, String batchScreenKey) {
        header.getStyle().set("margin", "0");
        span.getStyle().set("margin", "0");
        VerticalLayout countLayout = new VerticalLayout(header, span);
        countLayout.addClassNames("pseudo-link", "link-box");
        countLayout.setWidth("33%");
        countLayout.addClickListener((ComponentEventListener<ClickEvent<VerticalLayout>> & Serializable) event -> {
            goToBatchScreen(batchScreenKey, getStartAtLastUpdateTime());
        });
        return countLayout;
    }
    
    /**
     * Picks the localized batch view title from the direction select, then opens the Manage view
     * with the key, and with the date only when one is given.
     */
    private void goToBatchScreen(String key, Date date) {
        String direction = controller.getMessage("Outgoing Batches");
        // Any value other than "Incoming", including null, leads to the outgoing batches view.
        if ("Incoming".equals(directionSelect.getValue())) {
            direction = controller.getMessage("Incoming Batches");
        }
        
        if (date != null) {
            controller.goToView(controller.getMessage("Manage"), direction, key, date);
        } else {
            controller.goToView(controller.getMessage("Manage"), direction, key);        
        }
    }

    @Override
    public void clearData() {
    }

    @Override
    public void refreshData(ISymmetricEngine engine) {
        batchList = new ArrayList<>();
        
        fileSyncEnabled = controller.getSymmetricEngine().getParameterService().is("file.sync.enable");
        if (fileSyncEnabled) {
            fileSyncChannelIdList = engine.getConfigurationService().getFileSyncChannels()
                    .stream().map(c -> c.getChannelId()).collect(Collectors.toList());
            
            // With no file sync channels no query runs, so the list stays empty and every count
            // below ends at zero.
            if (!fileSyncChannelIdList.isEmpty()) {
                // The direction select chooses which batch service is asked; both queries are
                // limited to the file sync channels and to batches updated since the window start.
                boolean isOutgoing = "Outgoing".equals(directionSelect.getValue());
                Date startAtLastModifiedTime = getStartAtLastUpdateTime();
                if (isOutgoing) {
                    batchList = engine.getOutgoingBatchService().listOutgoingBatches(new ArrayList<>(), 
                            fileSyncChannelIdList, new ArrayList<>(), new ArrayList<>(0), -1L,
                            startAtLastModifiedTime, -1, true);
                } else {
                    batchList = engine.getIncomingBatchService().listIncomingBatches(new ArrayList<>(), 
                            fileSyncChannelIdList, new ArrayList<>(), new ArrayList<>(0), null,
                            startAtLastModifiedTime, -1, true);
                }
            }
        }
        
        pendingCount = 0;
        completedCount = 0;
        Set<String> nodeIdSet = new HashSet<>();
        // Example: OK batches with 3 and 2 files and one ER batch with 4 give completed 5 and
        // pending 4.
        for (AbstractBatch batch : batchList) {
            if (AbstractBatch.Status.OK.equals(batch.getStatus()) || AbstractBatch.Status.IG.equals(batch.getStatus())) {
                completedCount += batch.getExtractRowCount();
            } else {
                pendingCount += batch.getExtractRowCount();
            }
            
            nodeIdSet.add(batch.getNodeId());
        }
        
        // The set removes duplicates, so a node with several batches counts once.
        nodeCount = nodeIdSet.size();
        
        // Completed batches first, then pending, then errored; ties ordered by last update time
        batchList.sort(new Comparator<AbstractBatch>() {
            @Override
            public int compare(AbstractBatch batch0, AbstractBatch batch1) {
                // Each batch gets a rank of -1 for OK or IG, +1 for ER and 0 otherwise; for
                // example OK against ER compares -1 with 1 and places the OK batch first.
                int batch0Value = 0;
                if (AbstractBatch.Status.ER.equals(batch0.getStatus())) {
                    batch0Value++;
                } else if (AbstractBatch.Status.OK.equals(batch0.getStatus()) || AbstractBatch.Status.IG.equals(batch0.getStatus())) {
                    batch0Value--;
                }
                int batch1Value = 0;
                if (AbstractBatch.Status.ER.equals(batch1.getStatus())) {
                    batch1Value++;
                } else if (AbstractBatch.Status.OK.equals(batch1.getStatus()) || AbstractBatch.Status.IG.equals(batch1.getStatus())) {
                    batch1Value--;
                }
                return Integer.compare(batch0Value, batch1Value);
            }
        }.thenComparing(AbstractBatch::getLastUpdatedTime));
    }
    
    /**
     * Returns now minus the period times one hour or one day in milliseconds; for example "3" with
     * Days gives now minus 259,200,000 ms.
     */
    public Date getStartAtLastUpdateTime() {
        int scaleFactor = 3600000;
        if (controller.getMessage("Days").equals(periodSize.getValue())) {
            scaleFactor = 3600000 * 24;
        }
        
        try {
            // The cast makes the multiplication use long arithmetic, so large day counts do not
            // overflow int.
            return new Date(System.currentTimeMillis() - (long) Integer.parseInt(periodField.getValue()) * scaleFactor);
        } catch (NumberFormatException ex) {
            // A non-numeric entry is reset to "1" and the window falls back to one unit of the
            // selected size; setting the value also fires the field's listener, which asks for
            // another dashboard refresh.
            updateComponent(periodField, "1");
            return new Date(System.currentTimeMillis() - scaleFactor);
        }
    }
    
    /**
     * Sets the field value while holding the Vaadin session lock, using the component's own UI if
     * attached and the current UI otherwise; the unlock in finally releases the lock even if
     * setValue throws.
     */
    private void updateComponent(final TextField component, String value) {
        try {
            component.getUI().orElse(UI.getCurrent()).getSession().getLockInstance().lock();
            component.setValue(value);
        } finally {
            component.getUI().orElse(UI.getCurrent()).getSession().getLockInstance().unlock();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void refreshUI() {
        // refreshUI only shows the values cached by the most recent refreshData; it does not query
        // anything.
        pendingCountHeader.setText(String.valueOf(pendingCount));
        completedCountHeader.setText(String.valueOf(completedCount));
        nodeCountHeader.setText(String.valueOf(nodeCount));
        
        grid.setItems((List<AbstractBatch>) batchList);
        
        // The && stops early when sync is disabled, so the still-null channel list is never read.
        if (fileSyncEnabled && !fileSyncChannelIdList.isEmpty()) {
            // If neither layout is a child yet, replace appends the new one after the count panel;
            // later calls swap one layout for the other.
            content.replace(disabledLayout, gridLayout);
            content.expand(gridLayout);
        } else {
            // The message is rebuilt on every call, so it always matches the current reason the
            // grid is hidden.
            disabledLayout.removeAll();
            H3 innerText = new H3();
            innerText.getStyle().set("margin-left", "0");
            HorizontalLayout innerLayout = new HorizontalLayout(innerText);
            innerLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
            
            if (!fileSyncEnabled) {
                innerText.setText(controller.getMessage("File Sync is currently disabled."));
            } else {
                innerText.setText(controller.getMessage("There are no channels configured for File Sync."));
            }
            
            disabledLayout.addAndExpand(innerLayout);
            
            content.replace(gridLayout, disabledLayout);
            content.expand(disabledLayout);
        }
    }

}
