/*
 * Shows table reloads ("loads") and pending reload requests in a grid, inside a tab sheet where
 * per-load detail tabs can be opened. Each refresh runs in two steps. onBackgroundDataRefresh
 * gathers the loads, turns unstarted requests into placeholder rows and maps disabled channels to
 * the unfinished loads they block. onBackgroundUIRefresh pushes that BackgroundData into the grid
 * and the disabled-channel banner, and may open a tab for a lone active load, based on a
 * preference kept in the engine's context service. Subclasses supply the data sources, node
 * columns, column order, detail component and cancel privilege. init must run first, since both
 * refresh steps use the components it builds.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.Icons;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.screen.configure.ParameterEditPopup;
import com.norsator.symmetric.console.ui.wizard.load.LoadDataWizard;
import com.norsator.symmetric.console.ui.wizard.load.LoadWizardContext;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.properties.DefaultParameterParser;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.OutgoingBatches;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.ResizableDialog;
import org.norsator.vaadin.ui.common.TabSheet;
import org.norsator.vaadin.ui.common.TabbedApplicationPanel;

/**
 * Abstract console panel for loads. It also acts as its own grid item-click listener, so that
 * clicks in the Details column open detail tabs.
 */
@SuppressWarnings({ "unchecked" })
public abstract class AbstractLoadPanel extends UIVerticalLayout implements IView, ITitled, 
IBackgroundRefreshable<Object>, ComponentEventListener<ItemClickEvent<TableReloadStatus>> {

	private static final long serialVersionUID = 1L;

	// Banner that is visible only when the last refresh found a disabled channel blocking the
	// finalize step of an unfinished load.
	protected HorizontalLayout disabledChannelsLayout;

	// Channel id mapped to the ids, as strings, of the unfinished loads waiting on that disabled
	// channel. It is replaced on each UI refresh and read by DisabledChannelsDialog when the
	// dialog is built.
	protected Map<String, Set<String>> disabledChannelsMap;
	
	// Stays null until init runs, and init builds the whole UI only while it is null, so repeated
	// init calls add nothing.
	protected Grid<TableReloadStatus> grid;

	// When checked, the data step asks the subclass only for active loads. Toggling it triggers an
	// immediate refresh.
	protected Checkbox activeOnly;
	
	// Gates the periodic data and UI steps. A manual refresh goes ahead even when it is unchecked.
	protected Checkbox autoRefreshOn;

	// Tab 0 is the main "All Loads" tab. Later tabs are closeable LoadDetail tabs, which are all
	// dropped when the engine name changes.
	protected TabbedApplicationPanel loadTabSheet;

	// Engine name seen by the last data step. A different name clears every detail tab.
	protected String currentEngine;
			
	protected boolean openLoadDetail = true;
			
	protected boolean openedLoad = false;
	
	protected boolean openPopup = true;

	// True only while onRefresh runs. It lets both refresh steps work with Auto Refresh off, and
	// the finally block there resets it.
	private boolean manualRefresh;
	
	// The outcome of the user's checking the open detail load
	boolean openDetail;
	
	// Load id of the last load whose detail was shown or offered
	protected long viewedLoad;
		
	// Process info of the load whose progress is being rendered
	protected ProcessInfo loadProcessInfo;
	
	// Opens the load wizard. It is enabled only with write privilege and added to the panel only
	// with read privilege.
	protected Button loadDataButton;
	
	// Context-service key for the lone-active-load preference. notify asks through a dialog,
	// noNotificationOpen opens the tab without asking, and noNotification does neither.
	String loadPanelPopup;
	
	String noNotificationOpen;
	
	String noNotification;
	
	String notify = "notify";

	// Seeds the preference key with noNotificationOpen when it is missing, so by default a lone
	// active load opens in a tab without asking. viewedLoad starts at 0, so any real load id
	// counts as not yet viewed.
	public AbstractLoadPanel(final IUIController controller, final String description) {
		super(controller, null, description);
		loadPanelPopup = "loadPanelPopup";
		noNotificationOpen = "noNotificationOpen";
		noNotification =  "noNotification";
		viewedLoad = 0;
		if (controller.getSymmetricEngine().getContextService().getString(loadPanelPopup) == null) {
			controller.getSymmetricEngine().getContextService().save(loadPanelPopup, noNotificationOpen);
		}
	}

	@Override
	public void init() {
		if (grid == null) {
			// For subclass implementations
			HorizontalLayout infoLayout = getInfoLayout();
			if (infoLayout != null) {
				content.addAndExpand(infoLayout);
			}

			HorizontalLayout searchPanel = new HorizontalLayout();
			searchPanel.setSpacing(true);
			
			// Goes through onRefresh, so it refreshes even when Auto Refresh is off.
			Button refreshNow = UiUtils.createIconButton(Icons.REFRESH);
			refreshNow.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) (
			        event -> {
					onRefresh();
			}));
			searchPanel.add(refreshNow);

			loadDataButton = new Button(controller.getMessage("Load Data..."));
			loadDataButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) (
			        event -> {
				// The wizard learns from the subclass which direction loads go, and it is
				// registered with the controller before it opens.
				LoadWizardContext context = new LoadWizardContext();
				context.setFromOutgoing(isFromOutgoing());

				LoadDataWizard wizard = new LoadDataWizard(controller, context,
						controller.getSymmetricEngine().getNodeId(), null, false);
				controller.setLoadDataWizard(wizard);
				wizard.open();

			}));
			// A user with read privilege but no write privilege sees the button disabled, with a
			// tooltip naming their role.
			if (controller.getConsoleUser().hasPrivilegeWrite("Load Data")) {
				loadDataButton.setEnabled(true);
			} else {
				loadDataButton.setEnabled(false);
				loadDataButton.getElement().setAttribute("title", String.format(
						"Your role '%s' does not have the privileges needed for this action.",
						controller.getConsoleUser().getRole()));
			}
			if (controller.getConsoleUser().hasPrivilegeRead("Load Data")) {
				searchPanel.add(loadDataButton);
			}
			
			Span separator = new Span();
			separator.setClassName("vrule");
			separator.setWidth(null);
			searchPanel.add(separator);
		
			
			// Starts disabled. The selection listener added further down decides when it is
			// enabled.
			Button cancelButton = new Button(message("Cancel"));
			cancelButton.setEnabled(false);
			cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) (
			        event -> {
				// Rows with a positive load id are real loads, handled by cancelLoad. Other rows
				// are placeholders built by the data step, always as TableReloadStatusRequest with
				// load id -1, which is what the cast relies on.
				Collection<TableReloadStatus> selectedRows = grid.getSelectedItems();
				if (selectedRows != null && selectedRows.size() > 0) {
					boolean refresh = false;
					for (TableReloadStatus load : selectedRows) {
						if (load != null) {
							refresh = true;
							if (load.getLoadId() > 0) {
								// Cancel a load
								cancelLoad(load);
							} else {
								// Cancel a load request
								String nodeId = controller.getSymmetricEngine().getNodeId();
								String userId = controller.getConsoleUser().getUserId();
								// Placeholder rows have no load id, so the event identifies the
								// request by its create time instead.
								controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Cancel load",
										nodeId, load.getSourceNodeId(), load.getTargetNodeId(), "createTime="
												+ load.getStartTime()));
								TableReloadStatusRequest request = (AbstractLoadPanel.TableReloadStatusRequest) load;
								controller.getSymmetricEngine().getDataService()
										.cancelTableReloadRequest(request.getTableReloadRequest());
							}
							// Each handled row is deselected, and a single refresh follows the
							// loop when at least one non-null row was handled.
							grid.deselect(load);
						}
					}
					if (refresh) {
						onRefresh();	
					}
				}

			}));
			
			// Only the tooltip depends on the privilege here. Enablement is handled by the
			// selection listener.
			if (!controller.getConsoleUser().hasPrivilegeWrite(getCancelPrivilege())) {
				cancelButton.getElement().setAttribute("title", String
						.format("Your role '%s' does not have the privileges needed for this action.",
								controller.getConsoleUser().getRole()));
			}
			if (controller.getConsoleUser().hasPrivilegeRead(getCancelPrivilege())) {
				searchPanel.add(cancelButton);
			}
			
			// An expanding empty span pushes the two checkboxes to the right edge.
			searchPanel.addAndExpand(new Span());
			activeOnly = new Checkbox(
					"Active Only");
			activeOnly.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) (
			        event -> {
				onRefresh();

			}));
			activeOnly.setValue(false);
			searchPanel.add(activeOnly);
			searchPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END, activeOnly);

			autoRefreshOn = new Checkbox(controller.getMessage("Auto Refresh"));
			// Auto Refresh starts on.
			autoRefreshOn.setValue(true);
			searchPanel.add(autoRefreshOn);
			searchPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END, autoRefreshOn);
			
			// Hidden until refresh finds a disabled channel that blocks a load.
			disabledChannelsLayout = new HorizontalLayout();
			disabledChannelsLayout.setVisible(false);
			disabledChannelsLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
			disabledChannelsLayout.setSpacing(false);
			disabledChannelsLayout.getStyle().set("margin", "0 0 -8px 0");
			
			Label disabledChannelsSpan = new Label(VaadinIcon.EXCLAMATION_CIRCLE,
					controller.getMessage("Load cannot finalize because channel is disabled."));
			disabledChannelsSpan.setClassName("unhealthy");
			disabledChannelsLayout.add(disabledChannelsSpan);
			Button viewButton = new Button(controller.getMessage("View"), (
					ComponentEventListener<ClickEvent<Button>> & Serializable) (event -> {
				// The dialog copies disabledChannelsMap when it is built, so it shows the state
				// from the last refresh.
				new DisabledChannelsDialog().open();
			}));
			viewButton.getStyle().set("margin-left", "16px");
			disabledChannelsLayout.add(viewButton);
			
			// Building from the bean class creates one column per property. Most of those are
			// removed by key below and replaced with custom columns.
			grid = new Grid<TableReloadStatus>(TableReloadStatus.class);
			
			// Clearing the selection before selecting makes a row click act like single selection,
			// even in multi-select mode.
			grid.addItemClickListener((ComponentEventListener<ItemClickEvent<TableReloadStatus>> & Serializable) (
			        event -> {
				grid.deselectAll();
				if (event != null && event.getItem() != null) {
					grid.select(event.getItem());
				}
			}));

			Grid.Column<TableReloadStatus> loadColumn = grid.addColumn(
			        (ValueProvider<TableReloadStatus, Object> & Serializable) (
			                load -> {
				// Placeholder rows carry load id -1 and show as Pending.
				return load.getLoadId() > 0 ? String.valueOf(load.getLoadId()) : "Pending";

			}));
			loadColumn.setKey("load");
			loadColumn.setHeader("Load Id");

			grid.addColumn(new ComponentRenderer<Component, TableReloadStatus>(
			        (SerializableFunction<TableReloadStatus, Component> & Serializable) (
			                reloadStatus -> {
				return getProgress(reloadStatus);
			}))).setHeader("Progress").setKey("progress").setPartNameGenerator(
			        (SerializableFunction<TableReloadStatus, String> & Serializable) (
			                object -> {
				return "align-center";
			}));
			
			// Groups thousands with no decimals, e.g. 1234567 becomes "1,234,567".
			DecimalFormat df = new DecimalFormat("###,###,###,###,###");
			Grid.Column<TableReloadStatus> batchesColumn = grid.addColumn(new ComponentRenderer<Component, TableReloadStatus>(
			        (SerializableFunction<TableReloadStatus, Component> & Serializable) (
			                load -> {
				// A negative total batch count means the total is not known yet, so the button
				// shows "0 of ?" and has no click action.
				if(load.getTotalBatchCount() < 0) {
					Button button = new Button("0 of ?");
					button.addThemeName("small");
					button.getStyle().set("margin", "0");
					return button;
				} else {
					Button button = new Button(df.format(load.getTotalBatchLoaded()) + " of " + 
							df.format(load.getTotalBatchCount()), (
							ComponentEventListener<ClickEvent<Button>> & Serializable) (event -> {
						// Navigation happens only for real loads, since pending rows have no
						// batches.
						int loadId = load.getLoadId();
						if (loadId > 0) {
							goToBatchScreen(loadId, load.getSourceNodeId());
						}
					}));
					button.addThemeName("small");
					button.getStyle().set("margin", "0");
					return button;
				}
			})));
			batchesColumn.setKey("batches");
			batchesColumn.setHeader("Batches");
			batchesColumn.setPartNameGenerator((SerializableFunction<TableReloadStatus, String> & Serializable) (
			        object -> {
				return "align-center";
			}));
			
			Grid.Column<TableReloadStatus> tablesColumn =grid.addColumn(
			        (ValueProvider<TableReloadStatus, Object> & Serializable) (
			                load -> {
				return load.getLoadId() > 0 ? String.valueOf(load.getTableCount()) : "";
			}));
			Grid.Column<TableReloadStatus> percentageBatchColumn = grid.addColumn(
			        (ValueProvider<TableReloadStatus, Object> & Serializable) (
			                load -> {
				// Bulk Loaded is numRowsBulkLoaded / rowsLoaded as a rounded percentage. Equal
				// counts give "100 %", which includes 0 of 0. A ratio that rounds up to 100 shows
				// as "99 %", e.g. 9996 of 10000 is 99.96, rounds to 100 and shows "99 %", while
				// 2500 of 10000 shows "25 %".
				if (load.getLoadId() > 0) {
					if(load.getTotalBatchCount() <= 0) {
						return "0 %";
					} else {
						if (load.getNumRowsBulkLoaded() == load.getRowsLoaded()) {
							return "100 %";	
						} else if( Math.round(((float) load.getNumRowsBulkLoaded() / load.getRowsLoaded()) * 100) == 100) {
							return "99 %";
						}
						return Math.round(((float) load.getNumRowsBulkLoaded() / load.getRowsLoaded()) * 100)  + " %";
					}
				}
				return "";
			}));
			percentageBatchColumn.setKey("percentBatch");
			percentageBatchColumn.setHeader("Bulk Loaded").setPartNameGenerator(
			        (SerializableFunction<TableReloadStatus, String> & Serializable) (
			                object -> {
				return "align-center";
			}));
			tablesColumn.setKey("tables");
			tablesColumn.setHeader("Tables");
			
			Grid.Column<TableReloadStatus> rowsColumn = grid.addColumn(
			        (ValueProvider<TableReloadStatus, Object> & Serializable) (
			                load -> {
				// A completed load shows only its loaded rows. An unfinished one shows "loaded of
				// total", e.g. "1,200 of 5,000".
				if (load.getLoadId() > 0) {
					return load.isCompleted() ? df.format(load.getRowsLoaded())
							: df.format(load.getRowsLoaded()) + " of "
									+ df.format(load.getRowsCount());
				} else {
					return "";
				}
			}));
			rowsColumn.setKey("rows");
			rowsColumn.setHeader("Rows");

			Grid.Column<TableReloadStatus> durationColumn =grid.addColumn(
			        (ValueProvider<TableReloadStatus, Object> & Serializable) (
			                load -> {
				// Pending rows show no duration. A load without an end time is measured up to now,
				// so its value grows on every refresh, e.g. a start 90 seconds ago passes 90000 ms
				// to the formatter.
				if (load.getLoadId() == -1) {
					return "";
				}
				final Date startDate = load.getStartTime();
				final Date endDate = load.getEndTime() == null ? new Date() : load.getEndTime();
				
				return UiUtils.formatDurationFull(endDate.getTime() - startDate.getTime());
			}));
			durationColumn.setKey("duration");
			durationColumn.setHeader("Duration");

			Grid.Column<TableReloadStatus> detailsColumn = grid.addColumn(new ComponentRenderer<Component, TableReloadStatus>(
			        (SerializableFunction<TableReloadStatus, Component> & Serializable) (
			                load -> {
				// Real loads get a badge with a chart icon and "View", and pending rows get an
				// hourglass. The click itself is handled in onComponentEvent by the column key
				// "details".
				HorizontalLayout detailsSpan = new HorizontalLayout();
				Span item = new Span();
				Span text = new Span(" View");
				detailsSpan.setClassName("mouse_pointer");
				Icon icon;
				if (load.getLoadId() > 0) {
					icon = new Icon(VaadinIcon.BAR_CHART);
					icon.setColor("#1676F3");
					item.setClassName("mouse_pointer");
					item.getElement().getThemeList().add("badge");
					icon.getStyle().setPadding("0.25em");
					item.add(icon);
					item.add(text);
					detailsSpan.setSpacing(true);
					detailsSpan.add(item);
				} else {
					icon = new Icon(VaadinIcon.HOURGLASS);
					detailsSpan.add(icon);
				}
				icon.setClassName("mouse_pointer");
				
				return detailsSpan;
			}))); 
			detailsColumn.setKey("details");
			detailsColumn.setHeader("Details").setPartNameGenerator(
			        (SerializableFunction<TableReloadStatus, String> & Serializable) (
			                object -> {
				return "align-center";
			}));
			
			
			// The XOR is true when exactly one side is pending (id <= 0), and that side sorts
			// after the other in ascending order. Otherwise ids compare numerically. With the
			// descending default set below, pending rows come first and then the highest load ids,
			// e.g. -1, 9, 5.
			Grid.Column<TableReloadStatus> loadIdColumn = grid.getColumnByKey("load");
			loadIdColumn.setComparator((Comparator<TableReloadStatus>) (
			        object1, 
			                object2) -> {
				if ((object1.getLoadId() <= 0) ^ (object2.getLoadId() <= 0)) {
					if (object1.getLoadId() <= 0) {
						return 1;
					} else { 
						return -1;
					}
				} else {
					return (object1.getLoadId() > object2.getLoadId() ? 1
							: object1.getLoadId() == object2.getLoadId() ? 0 : -1);
				}
			}); 

			// Replaces the bean's raw startTime column with a formatted "Created" column that
			// still sorts by the underlying Date.
			grid.removeColumnByKey("startTime");
			grid.addColumn((ValueProvider<TableReloadStatus, Object> & Serializable) (
			        load -> {
				return UiUtils.formatDate(controller, load.getStartTime());
				}))
					.setComparator((item) -> item.getStartTime())
					.setKey("startTime").setHeader("Created"); 

			grid.setSizeFull();
			grid.setSelectionMode(Grid.SelectionMode.MULTI);

			grid.getColumnByKey("details").setWidth("80px");
			grid.getColumnByKey("details").setAutoWidth(true);
			
			// Runs after the custom columns exist but before the leftover bean columns are removed
			// and orderColumns runs.
			configureNodeColumns();
			
			// Each key removed here must name a column the bean grid created. The custom columns
			// use other keys, such as "tables" and "rows", so they stay.
			grid.removeColumnByKey("loadId");
			grid.removeColumnByKey("endTime");

			grid.removeColumnByKey("startDataBatchId");
			grid.removeColumnByKey("endDataBatchId");
			grid.removeColumnByKey("setupBatchCount");
			grid.removeColumnByKey("dataBatchCount");
			grid.removeColumnByKey("rowsLoaded");

			grid.removeColumnByKey("tableCount");

			grid.removeColumnByKey("finalizeBatchCount");
			grid.removeColumnByKey("setupBatchLoaded");
			grid.removeColumnByKey("dataBatchLoaded");
			grid.removeColumnByKey("finalizeBatchLoaded");
			grid.removeColumnByKey("totalBatchCount");
			grid.removeColumnByKey("totalBatchLoaded");

			grid.removeColumnByKey("lastUpdatedBy");
			grid.removeColumnByKey("errorFlag");
			grid.removeColumnByKey("sqlState");
			grid.removeColumnByKey("sqlCode");
			grid.removeColumnByKey("sqlMessage");
			grid.removeColumnByKey("rowsCount");

			grid.removeColumnByKey("completed");
			grid.removeColumnByKey("cancelled");
			grid.removeColumnByKey("lastUpdateTime");
			
			// Bulk Load Columns
			grid.removeColumnByKey("numBatchesBulkLoaded");
			grid.removeColumnByKey("numRowsBulkLoaded");
			
			// Set only after the final column set is known, so every remaining column can be
			// resized.
			for (Grid.Column<TableReloadStatus> column : grid.getColumns()) {
				column.setResizable(true);
			}
			orderColumns();
			
			// The panel is a second item-click listener. Both listeners select the clicked row,
			// and this one also opens detail tabs.
			grid.addItemClickListener(this);
			
			
			List<GridSortOrder<TableReloadStatus>> sortOrderList = new ArrayList<GridSortOrder<TableReloadStatus>>();
			sortOrderList.add(new GridSortOrder<TableReloadStatus>(loadIdColumn, SortDirection.DESCENDING));
			grid.sort(sortOrderList);

			// A cancelled row gets the ignored style even when it also has an error, because the
			// cancelled check comes first.
			grid.setPartNameGenerator(
			            (SerializableFunction<TableReloadStatus, String> & Serializable) (
			                    load -> {
						if (load.isCancelled()) {
							return "v-grid-row-ignored";
						} else if (load.isErrorFlag()) {
							return "marked";
						}
						return null;
			}));
			// Cancel is enabled only when the user has write privilege, at least one row is
			// selected, and no selected row is cancelled or completed. A single finished row in
			// the selection disables it.
			grid.addSelectionListener((SelectionListener & Serializable) (
			        event -> {
				if (controller.getConsoleUser().hasPrivilegeWrite(getCancelPrivilege())) {
					if (!grid.getSelectedItems().isEmpty()) {
						for (TableReloadStatus status : grid.getSelectedItems()) {
							if (status.isCancelled() || status.isCompleted()) {
								cancelButton.setEnabled(false);
								return;
							}
						}
						cancelButton.setEnabled(true);
					} else {
						cancelButton.setEnabled(false);
					}
				} else {
					cancelButton.setEnabled(false);
				}
			}));
			VerticalLayout loadsLayout = new VerticalLayout();
			loadsLayout.add(searchPanel, disabledChannelsLayout, grid); 
			loadsLayout.expand(grid);

			// Before closing a selected tab, selects its right neighbour, or its left one when it
			// is last. E.g. with [All Loads, Load 7, Load 9], closing the selected Load 7 (index 1
			// of 3) selects index 2.
			loadTabSheet = new TabbedApplicationPanel() {
				private static final long serialVersionUID = 1L;
				@Override
				public void remove(TabSheet.EnhancedTab tab) {
					int tabCount = tabList.size();
					if (tab.isSelected() && tabCount > 1) {
						int index = tabList.indexOf(tab);
						if (index < tabCount - 1) {
							tabs.setSelectedIndex(index + 1);
						} else {
							tabs.setSelectedIndex(index - 1);
						}
					}
					tabs.remove(tab);
					tabList.remove(tab);
					
				}
			};
			loadTabSheet.setMainTab("All Loads", new Icon(VaadinIcon.EXCHANGE), loadsLayout);
			
			loadTabSheet.setSizeFull();
			content.add(loadTabSheet);
			content.setFlexGrow(30, loadTabSheet);
		}
	}

	// Renders the Progress cell. It also overwrites the shared loadProcessInfo field on each call,
	// so after a grid render the field holds the match for the last row rendered.
	public Span getProgress(TableReloadStatus r) {
    	Label label = new Label();
    	List<ProcessInfo> processInfos = controller.getSymmetricEngine()
                .getStatisticManager().getProcessInfos();
    	loadProcessInfo = null;
    	
    	// Find the load info for the active stages of the load process
		if (!r.isCompleted() && !r.isCancelled()) {
	    	// Only unfinished loads are matched against running processes. The first
	    	// INSERT_LOAD_EVENTS process whose current load id equals this row's id is used.
	    	for (ProcessInfo processInfo : processInfos) {
	    		if (processInfo.getProcessType() == ProcessType.INSERT_LOAD_EVENTS && 
	    				processInfo.getCurrentLoadId() == r.getLoadId()) {
					loadProcessInfo = processInfo;
					break;
				}   		
			}
		}
		long currentDataCount = 0L;
		if (loadProcessInfo != null) {
			currentDataCount = loadProcessInfo.getCurrentDataCount();
		}
		
		// States are checked in order: cancelled, completed, error, in progress. A completed load
		// gets a green check only if every outgoing batch for the load has status OK, and
		// otherwise an empty label.
		if (r.isCancelled()) {
			Icon icon = new Icon(VaadinIcon.BAN);
			label.setLeftIcon(icon);
			Span loadCancelled = new Span("(Cancelled)");
			return new Span(new HorizontalLayout(icon, loadCancelled));
			
		} else if (r.isCompleted()) {
			Boolean isComplete = true;
			OutgoingBatches batchesStatus = controller.getSymmetricEngine().getOutgoingBatchService().getOutgoingBatchByLoad(r.getLoadId());
			for (OutgoingBatch batch : batchesStatus.getBatches()) {
				if (!batch.getStatus().equals(AbstractBatch.Status.OK)) {
					isComplete = false;
				}
			}
			if (isComplete) {
				Icon icon = new Icon(VaadinIcon.CHECK);
				icon.setColor("green");
				label.setLeftIcon(icon);
			}
			return label;
		} else if (r.isErrorFlag()) {
			// Clicking the error cell fetches the load's batches at click time and opens one
			// BatchWindow per batch that has its error flag set.
			Icon icon = new Icon(VaadinIcon.CLOSE_CIRCLE_O);
			icon.setColor("red");
			label.setLeftIcon(icon);
			Span batchError = new Span("Batch Error");
			batchError.setClassName("unhealthy");				
			Span span = new Span(new HorizontalLayout(icon, batchError));
			span.addClickListener((ComponentEventListener<ClickEvent<Span>> & Serializable) (
			        event -> {
				OutgoingBatches batches = controller.getSymmetricEngine().getOutgoingBatchService().getOutgoingBatchByLoad(r.getLoadId());
				for (OutgoingBatch batch : batches.getBatches()) {
					if (batch.isErrorFlag()) {
						new BatchWindow<>(controller, batch).open();	
					}
				}
			}));
			span.getStyle().set("cursor", "pointer");				
			return span;
		} else {
			double percent;
			String prefix;
			// Setup phase: setup batches remain and no data batch is loaded. While the load
			// process reports a data count below its total, progress is that ratio ("Preparing").
			// Otherwise it is the setup batch ratio, e.g. 1 of 2 gives "Initializing: 50%".
			if (r.getSetupBatchLoaded() < r.getSetupBatchCount() && r.getDataBatchLoaded() == 0) {

				// There are setup batches to process and none processed yet.
				if (loadProcessInfo != null && currentDataCount < loadProcessInfo.getTotalDataCount()) {
					// There is total data count
					percent = (double) currentDataCount / (double) loadProcessInfo.getTotalDataCount();
					prefix = "Preparing: ";			
				} else {
					percent = (double) r.getSetupBatchLoaded() / (double) r.getSetupBatchCount();
					prefix = "Initializing: ";			
				}
			} else if (r.getDataBatchCount() >= 0 && r.getDataBatchLoaded() >= r.getDataBatchCount()) {

				// Finalize because no data batches left to process
				percent = (double) r.getFinalizeBatchLoaded() / (double) r.getFinalizeBatchCount();
				prefix = "Finalizing: ";
			} else {

				// Regular processing
				percent = (double) (r.getDataBatchCount() < 0 ? 0.0 : r.getDataBatchLoaded())
						/
						(double) (r.getDataBatchCount() == 0 ? 1 : r.getDataBatchCount());
				prefix = "Loading: ";			
			}
			percent = percent * 100;

			// Divide by 0 so just return a blank progress
			if (Double.isNaN(percent)) {
				return label;
			}
			// Clamped to 0..99 so an unfinished load never shows 100%. Only the completed branch
			// marks a load as done.
			if (percent >= 100) {
				percent = 99;
			}
			if (percent < 0) {
				percent = 0;
			}
			// "###" rounds to a whole number using DecimalFormat's default half-even mode, e.g.
			// 24.5 becomes "24".
			Span percentComplete = new Span(prefix + new DecimalFormat("###").format(percent) + "%");
			ProgressBar progressBar = new ProgressBar();
			progressBar.setWidth("180px");
			progressBar.setValue(percent / 100);
			return new Span(new HorizontalLayout(percentComplete, progressBar));
		}
	}
	

	// Any row click selects only that row. A click in the Details column of a real load also adds
	// a closeable tab built by the subclass's getLoadDetail, and pending rows open nothing.
	@Override
	public void onComponentEvent(ItemClickEvent<TableReloadStatus> event) {
		if (event != null && event.getItem() != null && event.getColumn() != null) {
			if (grid != null) {
				grid.deselectAll();
				if (event.getItem() != null) {
					grid.select(event.getItem());
					if (event.getColumn().getKey().equals("details")) {
						TableReloadStatus loadSummary =  event.getItem();
						if (loadSummary.getLoadId() > 0) {
							LoadDetail loadDetail = getLoadDetail(loadSummary);
							loadDetail.setHeight(null);
							loadTabSheet.addCloseableTab("Load " + loadSummary.getLoadId(),
									new Icon(VaadinIcon.LINE_CHART), loadDetail, false);
						}
					}
				}
			}
		}
	}

	// Records viewedLoad before showing the dialog, so later refreshes do not offer the same load
	// again whatever the answer. Ok with Remember Decision saves noNotificationOpen, so later lone
	// loads open by themselves. Cancel with Remember saves noNotification, so they are never
	// offered. Either button without Remember saves notify, so the next lone load is offered
	// again.
	private void loadDetailPopupWindow(TableReloadStatus reloadStatus) {
		viewedLoad = reloadStatus.getLoadId();
		// Reset for each dialog, so a decision is remembered only when the box is ticked in this
		// dialog.
		openDetail = false;
		Dialog dialog = new Dialog("Open Load Detail");
		// Outside clicks and Escape are off, so the dialog ends through one of its two buttons,
		// and each of them saves a preference.
		dialog.setCloseOnOutsideClick(false);
		dialog.setCloseOnEsc(false);
		Span popUp = new Span("There is a single load processing, switch to the load detail?");
        Checkbox combo = new Checkbox("Remember Decision");
        combo.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) (
                event -> {
			openDetail = event.getValue();
		}));
        VerticalLayout open = new VerticalLayout();
        open.add(popUp);
        open.add(combo);
		
		Button button = UiUtils.createPrimaryButton("Ok");
		button.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) (
		        event -> { 
			openDetailTab(reloadStatus);
			if (openDetail) {
				controller.getSymmetricEngine().getContextService().save(loadPanelPopup, noNotificationOpen);
			} else {
				controller.getSymmetricEngine().getContextService().save(loadPanelPopup, notify);
			}
			dialog.close();
		}));
		Button close = new Button("Cancel");
		close.setWidth("95px");
		close.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) (
		        event -> {
			dialog.close();
			if (openDetail) {
				controller.getSymmetricEngine().getContextService().save(loadPanelPopup, noNotification);
			} else {
				controller.getSymmetricEngine().getContextService().save(loadPanelPopup, notify);
			}
		}));
		dialog.getFooter().add(close, button);
		dialog.setResizable(false);
		popUp.setSizeFull();
		dialog.addComponentAtIndex(0, open);
		dialog.setWidth("500px");
		dialog.setHeight("350px");
		dialog.open();
	}

	// Ignores null and pending rows, since a detail view needs a real load id.
	private void openDetailTab(TableReloadStatus activeLoad) {
		if (activeLoad != null && activeLoad.getLoadId() > 0) {
			LoadDetail loadDetail = getLoadDetail(activeLoad);
			loadDetail.setHeight(null); 
			loadTabSheet.addCloseableTab("Load " + activeLoad.getLoadId(), new Icon(VaadinIcon.LINE_CHART),
					loadDetail, false);
		}
	}
	
	// Acts only when the data step counted exactly one active load. It takes the first row that is
	// neither cancelled nor completed, and does nothing when that load id equals viewedLoad.
	private void openLoadDetail(
			BackgroundData data) {
		if (data.getActiveLoadCount() == 1) {
			TableReloadStatus activeLoad = null;
			for (TableReloadStatus load : data.getLoads()) {
				if (!load.isCancelled() && !load.isCompleted()) {
					activeLoad = load;
					break;
				}
			}
			if (viewedLoad != activeLoad.getLoadId()) {
				// With a stored preference, notify shows the prompt, noNotificationOpen opens the
				// tab and records it as viewed, and any other value does nothing.
				if (controller.getSymmetricEngine().getContextService().getString(loadPanelPopup) != null) {
					if (controller.getSymmetricEngine().getContextService().getString(loadPanelPopup).equals(notify)) {
						loadDetailPopupWindow(activeLoad);
					} 
					if (controller.getSymmetricEngine().getContextService().getString(loadPanelPopup).equals(noNotificationOpen)){
						viewedLoad = activeLoad.getLoadId();
						openDetailTab(activeLoad);
					}					
				} else {
					viewedLoad = activeLoad.getLoadId();
					openDetailTab(activeLoad);
				}
			}
		}
	}
	
	// Runs off the UI thread and only gathers data. It returns null when Auto Refresh is off and
	// the refresh is not a manual one, and onBackgroundUIRefresh then changes nothing.
	@Override
	public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
		// On an engine change, every tab after the main one is collected first and removed
		// afterwards, so the tab sheet is not changed while its iterator is still in use.
		if (currentEngine == null || !currentEngine.equals(engine.getEngineName())) {
			Iterator<Component> tabIterator = loadTabSheet.iterator();
			int index = 0;
			Set<TabSheet.EnhancedTab> tabsToRemove = new HashSet<TabSheet.EnhancedTab>();
			while (tabIterator.hasNext()) {
				if (index > 0) {
					tabsToRemove.add(loadTabSheet.getTab(index));
				}
				index += 1;
				tabIterator.next();
			} 
			currentEngine = engine.getEngineName();
			for (TabSheet.EnhancedTab t : tabsToRemove) {
				loadTabSheet.remove(t);
			}
		}
		// A selected detail tab is refreshed on every pass, whether or not Auto Refresh is on.
		TabSheet.EnhancedTab selectedTab = loadTabSheet.getSelectedTab();
		if (selectedTab.getComponent() instanceof LoadDetail) {
			LoadDetail loadDetail = (LoadDetail) selectedTab.getComponent();
			loadDetail.onBackgroundDataRefresh(engine);
		}
		
		if (manualRefresh || autoRefreshOn.getValue()) {
		
			List<TableReloadStatus> loads = null;
			int activeLoadCount = 0;
			// The active count is taken before placeholder rows are added, so pending requests
			// never count as active loads.
			if (activeOnly.getValue()) {
				loads = getActiveTableReloadStatus();
				activeLoadCount = loads.size(); 
			} else {
				loads = getTableReloadStatus();
				for (TableReloadStatus load : loads) {
					if (!load.isCancelled() && !load.isCompleted()) {
						activeLoadCount += 1;
					}
				}
			}
			
			IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
			// Read with a default of 20 and passed to the UI step in BackgroundData.
			int maxLoadCount = parameterService.getInt("initial.load.extract.thread.per.server.count",
					20);

			// create fake rows for pending load requests
			List<TableReloadRequest> requests = getTableReloadRequestToProcess();
			// Dedupes first, so requests sharing a source, target and create time give one
			// placeholder row.
			dedupeRequests(requests);
			for (TableReloadRequest request : requests) {
                if (request.getLoadId() <= 0) {
                    TableReloadStatusRequest status = new TableReloadStatusRequest();
                    status.setSourceNodeId(request.getSourceNodeId());
                    status.setTargetNodeId(request.getTargetNodeId());
                    status.setTriggerId(request.getTriggerId());
                    status.setRouterId(request.getRouterId());
                    status.setStartTime(request.getCreateTime());
                    status.setLoadId(-1);
                    loads.add(status);
                }
			}
			
			// Get a list of the disabled channels so we can make appropriate notifications to the user
			Set<String> disabledChannels = new HashSet<String>();
			for (Channel channel : controller.getSymmetricEngine().getConfigurationService().getChannels(false)
					.values()) {
				if (!channel.isEnabled()) {
					disabledChannels.add(channel.getChannelId());
				}
			}
			Map<String, Set<String>> disabledChannelsMap = new HashMap<String, Set<String>>();
			// Mapping is computed only when some channel is disabled, and only for unfinished
			// loads that have finalize batches.
			if (!disabledChannels.isEmpty()) {
				Map<Long, List<TableReloadRequest>> requestMap = engine.getDataService()
						.getTableReloadRequestByLoadIdMap();
				for (TableReloadStatus load : loads) {
					if (!load.isCompleted() && !load.isCancelled() && load.getFinalizeBatchCount() > 0) {
						// For a full load, a disabled channel counts when its trigger routers
						// overlap the trigger routers of the source node's group. E.g. load 12
						// with a router on a disabled channel X yields {X: {"12"}}.
						if (load.isFullLoad()) {
							String nodeGroupId = engine.getNodeService()
									.findNode(load.getSourceNodeId()).getNodeGroupId();
							Map<String, List<TriggerRouter>> triggerRouterMap = engine
									.getTriggerRouterService().getTriggerRoutersByChannel(nodeGroupId);
							List<TriggerRouter> triggerRoutersForSourceGroup = engine
									.getTriggerRouterService().getAllTriggerRoutersForCurrentNode(nodeGroupId);
							if (triggerRoutersForSourceGroup != null && !triggerRoutersForSourceGroup.isEmpty()) {
								for (String channelId : disabledChannels) {
									List<TriggerRouter> triggerRoutersForChannel = triggerRouterMap.get(channelId);
									if (triggerRoutersForChannel != null) {
										triggerRoutersForChannel.retainAll(triggerRoutersForSourceGroup);
										if (!triggerRoutersForChannel.isEmpty()) {
											Set<String> loadIds = disabledChannelsMap.get(channelId);
											if (loadIds == null) {
												loadIds = new HashSet<String>();
											}
											loadIds.add(String.valueOf(load.getLoadId()));
											disabledChannelsMap.put(channelId, loadIds);
										}
									}
								}
							}
						} else {
							// For a partial load, each of the load's requests is checked by
							// looking up its trigger's channel.
							List<TableReloadRequest> loadRequests = requestMap.get((long)load.getLoadId());
							for (TableReloadRequest r : loadRequests) {
								Trigger trigger = engine.getTriggerRouterService().getTriggerById(r.getTriggerId(), false);
								String channelId = trigger.getChannelId();
								if (disabledChannels.contains(channelId)) {
									Set<String> loadIds = disabledChannelsMap.get(channelId);
									if (loadIds == null) {
										loadIds = new HashSet<String>();
									}
									loadIds.add(String.valueOf(load.getLoadId()));
									disabledChannelsMap.put(channelId, loadIds);
								}
							}
						}
					}
				}
			}
			
			return new BackgroundData(loads, activeLoadCount, maxLoadCount, disabledChannelsMap);
		} else {
			return null;
		}
	}
	
	// Keeps the first request for each hash and removes later ones in place, so the list must
	// support Iterator.remove.
	protected void dedupeRequests(List<TableReloadRequest> requests) {
		HashSet<Integer> requestHashes = new HashSet<Integer>();
		Iterator<TableReloadRequest> it = requests.iterator();
		while (it.hasNext()) {
			TableReloadRequest request = it.next();
			int hashCode = hashCode(request);
			if(requestHashes.contains(hashCode)) {
				it.remove();
			} else {
				requestHashes.add(hashCode);
			}
		}		
	}
	
	/**
	 * Calculate a hash code that will group together requests that are equal for a single extract request by:
	 * SourceNodeId,TargetNodeId,CreateTime
	 */
	protected int hashCode(TableReloadRequest tableReloadRequest) {
		final int prime = 47;
		int res = prime + tableReloadRequest.getSourceNodeId().hashCode();
		res = prime * res + tableReloadRequest.getTargetNodeId().hashCode();
		res = prime * res + tableReloadRequest.getCreateTime().hashCode();
		return res;
	}
	
	// With a detail tab selected, the data is forwarded to it and the grid is refreshed as well.
	// Otherwise the grid is refreshed only on a manual refresh or with Auto Refresh on. A null
	// result from the data step leaves the grid unchanged, because refresh ignores null.
	@Override
	public void onBackgroundUIRefresh(Object backgroundData) {
		TabSheet.EnhancedTab selectedTab = loadTabSheet.getSelectedTab();
		if (selectedTab.getComponent() instanceof LoadDetail) {
			LoadDetail loadDetail = (LoadDetail) selectedTab.getComponent();
			loadDetail.onBackgroundUIRefresh(backgroundData);
			refresh((BackgroundData) backgroundData);

		} else {
			if (manualRefresh || autoRefreshOn.getValue()) {
				refresh((BackgroundData) backgroundData);
			}
		}
		// The lone-load tab or prompt is considered only when the data step returned data.
		if (backgroundData instanceof BackgroundData) {
			BackgroundData data = (BackgroundData)backgroundData;
			openLoadDetail(data);
		}
	}

	// Captures the selection before replacing the items and reselects it afterwards, so a refresh
	// keeps the user's selection for the cancel button. A non-empty list whose first element is
	// null leaves the items unchanged.
	protected void refresh(BackgroundData data) {
		if (data != null) {
			if (grid != null) {
				Set<TableReloadStatus> selected = grid.getSelectedItems();
				List<TableReloadStatus> loads = data.getLoads();
				if (loads != null && loads.size() > 0 && loads.get(0) != null) {
					Set<TableReloadStatus> selectedItems = grid.getSelectedItems();
					grid.setItems(loads);
					for (TableReloadStatus item : selectedItems) {
						grid.select(item);
					}
				} else if (loads == null || loads.size() == 0) {
					grid.setItems(new ArrayList<TableReloadStatus>());
				}
 				for (TableReloadStatus item : selected) {
					grid.select(item);
				}
			}
			disabledChannelsMap = data.getDisabledChannelsMap();
			// The banner shows exactly when at least one disabled channel blocks a load.
			disabledChannelsLayout.setVisible(disabledChannelsMap != null && !disabledChannelsMap.isEmpty());
		}
	}
	
	// Opens an editor for the per-server extract thread count. The condition reduces to "not a
	// registration server and no client config". In that case the parameter is scoped to this
	// node's external id and group, and otherwise to ALL. A saved change refreshes this panel
	// through the overridden refresh.
	protected void editNumberOfLoadsParameter() {
		IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
		boolean clientConfig = parameterService.getString("console.auth.config.client", "false").equalsIgnoreCase("true");
		boolean server = parameterService.isRegistrationServer();
		String externalId = null;
		String nodeGroupId = null;
		if (!server && (server || !clientConfig)) {
			externalId = parameterService.getExternalId();
			nodeGroupId = parameterService.getNodeGroupId();
		} else {
			externalId = "ALL";
			nodeGroupId = "ALL";
		}

		Map<String, DefaultParameterParser.ParameterMetaData> map = ParameterConstants.getParameterMetaData();
		DefaultParameterParser.ParameterMetaData param = map
				.get("initial.load.extract.thread.per.server.count");
		ParameterEditPopup popup = new ParameterEditPopup(controller, param, externalId,
				nodeGroupId) {
			
			private static final long serialVersionUID = 1L;

			@Override
			public void refresh(TypedProperties oldParams, TypedProperties newParams,
					String paramKey) {
				AbstractLoadPanel.this.onRefresh();
			}
		};
		popup.open();
	}
	
	@Override
	public void onUIError(Throwable ex) {
	}

	@Override
	public boolean onExit(Runnable exitClosure) {
		return true;
	}

	// Logs a console event carrying the load id, then has the console service cancel the load.
	protected void cancelLoad(TableReloadStatus status) {
		Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
		String userId = controller.getConsoleUser().getUserId();
		controller.getConsoleEventService()
				.addEvent(
						new ConsoleEvent(userId, "Cancel load", identity.getNodeId(), status
								.getSourceNodeId(), status.getTargetNodeId(), String.valueOf(status.getLoadId())));
		controller.getProConsoleService().cancelLoad(status);
	}

	protected abstract HorizontalLayout getInfoLayout();
	
	/*
	 * Let subclasses define the columns that have Source and Target information
	 */
	protected abstract void configureNodeColumns();
	
	/*
	 * Let subclasses put the columns in the correct order.
	 */
	protected abstract void orderColumns();
	
	// Called from the Batches button, only with a positive load id.
	protected abstract void goToBatchScreen(int loadId, String nodeId);
	
	// Must return a mutable list, because the data step appends placeholder rows to it.
	protected abstract List<TableReloadStatus> getTableReloadStatus();

	// Same mutability rule. Its size is used as the active load count.
	protected abstract List<TableReloadStatus> getActiveTableReloadStatus();

	// Must be mutable, because dedupeRequests removes entries from it in place.
	protected abstract List<TableReloadRequest> getTableReloadRequestToProcess();

	protected abstract LoadDetail getLoadDetail(TableReloadStatus r);

	// Privilege name checked for both showing and enabling the Cancel button.
	protected abstract String getCancelPrivilege();
	
	protected abstract boolean isFromOutgoing();

	// Placeholder row for a request without a load. It keeps the trigger and router ids, so the
	// cancel button can rebuild the request, with startTime mapped back to createTime.
	class TableReloadStatusRequest extends TableReloadStatus {
		protected String triggerId;
		protected String routerId;
		public TableReloadRequest getTableReloadRequest() {
			TableReloadRequest request = new TableReloadRequest();
			request.setSourceNodeId(this.sourceNodeId);
			request.setTargetNodeId(this.targetNodeId);
			request.setTriggerId(triggerId);
			request.setRouterId(routerId);
			request.setCreateTime(this.startTime);
			return request;
		}
		public String getTriggerId() {
			return triggerId;
		}
		public void setTriggerId(String triggerId) {
			this.triggerId = triggerId;
		}
		public String getRouterId() {
			return routerId;
		}
		public void setRouterId(String routerId) {
			this.routerId = routerId;
		}
	}
	
	// Result of the data step, handed to the UI step. The loads list already includes the
	// placeholder rows.
	class BackgroundData {

		protected List<TableReloadStatus> loads;
		
		protected int activeLoadCount;
		
		protected int maxLoadCount;
		
		protected Map<String, Set<String>> disabledChannelsMap;
		
		public BackgroundData(List<TableReloadStatus> loads, int activeLoadCount,
				int maxLoadCount, Map<String, Set<String>> disabledChannelsMap) {
			super();
			this.loads = loads;
			this.activeLoadCount = activeLoadCount;
			this.maxLoadCount = maxLoadCount;
			this.disabledChannelsMap = disabledChannelsMap;
		}
		
		public List<TableReloadStatus> getLoads() {
			return loads;
		}

		public int getActiveLoadCount() {
			return activeLoadCount;
		}

		public int getMaxLoadCount() {
			return maxLoadCount;
		}

		public Map<String, Set<String>> getDisabledChannelsMap() {
			return disabledChannelsMap;
		}
	}
	
	// Runs the data step and the UI step synchronously on the caller's thread, also with Auto
	// Refresh off.
	@Override
	public void onRefresh(Object... params) {
		// The flag makes both steps act as if Auto Refresh were on. The finally block clears it,
		// even when a step throws.
		manualRefresh = true;
		try {
			onBackgroundUIRefresh(onBackgroundDataRefresh(controller.getSymmetricEngine()));
		} finally {
			manualRefresh = false;
		}
	}

	// Lists each disabled channel with the loads it blocks. Enable asks for confirmation, then
	// saves the channel as enabled and drops its row, and the dialog closes once no rows remain.
	// The Escape shortcut is off while the confirmation is open and back on after either answer.
	protected class DisabledChannelsDialog extends ResizableDialog {

		private static final long serialVersionUID = 1L;

		private Set<Map.Entry<String, Set<String>>> entrySet;
		
		public DisabledChannelsDialog() {
			super(controller.getMessage("Disabled Channels"));
			this.setHeight("650px");
			this.setWidth("950px");
			
			Grid<Map.Entry<String, Set<String>>> disabledChannelsGrid = new Grid<Map.Entry<String,Set<String>>>();
			disabledChannelsGrid.setHeight("200px");
			disabledChannelsGrid.getStyle().set("margin", "16px 0");
			disabledChannelsGrid.addColumn((ValueProvider<Map.Entry<String, Set<String>>, Object> & Serializable) (
			        entry -> {
				return entry.getKey();
			})).setHeader(controller.getMessage("Channel Id")).setWidth("380px");
			disabledChannelsGrid.addColumn((ValueProvider<Map.Entry<String, Set<String>>, Object> & Serializable) (
			        entry -> {
				return String.join(", ", entry.getValue());
			})).setHeader(controller.getMessage("Load Id(s)")).setWidth("380px");

			disabledChannelsGrid.addComponentColumn((ValueProvider<Map.Entry<String, Set<String>>, Component> & Serializable) (
			        entry -> {
                Button enableButton = new Button(controller.getMessage("Enable"),
                        (ComponentEventListener<ClickEvent<Button>> & Serializable) (
                                clickEvent -> {
                                    final String channelId = entry.getKey();
                                    enableEscapeShortcut(false);
                                    new ConfirmDialog(controller.getMessage("Enable '%s' Channel",
                                            channelId),
                                            controller.getMessage(
                                                    "Are you sure you want to enable the '%s' channel?",
                                                    channelId),
                                            controller.getMessage("Yes"),
                                            (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) (
                                                    confirmEvent -> {
                                                IConfigurationService configService = controller
                                                        .getSymmetricEngine()
                                                        .getConfigurationService();
                                                Channel channel = configService
                                                        .getChannel(channelId);
                                                if (channel != null) {
                                                    channel.setEnabled(true);
                                                    configService.saveChannel(channel, false);
                                                }

                                                // entrySet is a live view of the panel's
                                                // disabledChannelsMap, so removing the entry also
                                                // removes it from that map. The banner itself
                                                // updates on the next refresh.
                                                entrySet.remove(entry);
                                                if (entrySet.isEmpty()) {
                                                    close();
                                                } else {
                                                    enableEscapeShortcut(true);
                                                    disabledChannelsGrid.setItems(entrySet);
                                                }
                                            }), controller.getMessage("No"),
                                            (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) (
                                                    cancelEvent -> {
                                                enableEscapeShortcut(true);
                                            })).open();
                                }));
                enableButton.addThemeVariants(ButtonVariant.LUMO_SMALL);
                return enableButton;
            }));
						
			// Assigned after the columns are built. The Enable handlers read this field at click
			// time.
			entrySet = disabledChannelsMap.entrySet();
			disabledChannelsGrid.setItems(entrySet);
			addComponents(new Span(controller.getMessage(
					"The finalize step of a load waits for change data capture to catch up, so data integrity is established.  Then, it can apply deferred indexes and constraints to tables, which will finish the load.  The following channels need to be enabled for the load to finish.")), disabledChannelsGrid);
			
			innerContent.expand(disabledChannelsGrid);
			innerContent.getStyle().set("margin", "0");
			
			Button okButton = new Button(controller.getMessage("OK"),
					new ResizableDialog.CloseButtonListener(this));
			buildButtonFooter(okButton);			
		}

	}

}
