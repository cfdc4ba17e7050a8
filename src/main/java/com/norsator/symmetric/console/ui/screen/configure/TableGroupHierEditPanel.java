/*
 * Lists table group hierarchy rows from the table group service in a grid, filtered by id against
 * the search field, and enables new, edit, delete and auto-create according to the console user's
 * read and write privileges on named screens. The nested wizard dialog steps through three screens
 * tracked by screenNumber: a table group id, node group link and writer type; then a root table
 * chosen from the tables routed along that link; then the hierarchy rows found by walking foreign
 * keys outward from the root. The dialog's fields keep widgets and choices alive across screens,
 * so Previous and Next rebuild a screen without losing earlier input. The third screen's map from
 * lower-case qualified table name to hierarchy rows is what Finish saves, after a new table group,
 * before it refreshes the outer grid.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.google.gson.Gson;
import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.model.TableGroupHier;
import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.service.ITableGroupService;
import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.TableGroupHierForm;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridMultiSelectionModel;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.HeaderRow;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldVariant;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.MultiSelectionListener;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.Reference;
import org.norsator.db.model.Table;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;

/**
 * Edit panel for TableGroupHier records; each override below feeds AbstractEditPanel the grid,
 * form, titles, columns and button rules for this record type.
 */
public class TableGroupHierEditPanel extends AbstractEditPanel<TableGroupHier> implements ITitled
{
	private static final long serialVersionUID = 1L;

	public TableGroupHierEditPanel(IUIController controller) {
		// The screen description is translated through the controller before it reaches the base
		// panel.
		super(controller.getMessage("Table group hierarchies are relationships between tables used to find dependent data."), controller);
	}

	@Override
	protected AbstractForm<TableGroupHier> createForm(boolean newItemFlag, boolean deleteFlag) {
		// The form receives the grid's current selection together with the new and delete flags.
		return new TableGroupHierForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
	}

	@Override
	public String getTitleKey() {
		return controller.getMessage("Table Group Hierarchies");
	}

	@Override
	public String getEditTitle() {
		// Returned as a format pattern with one %s placeholder, and unlike the title key it is not
		// passed through getMessage.
		return "Edit '%s' Table Group Hierarchy";
	}

	@Override
	public String getNewTitle() {
		return "New Table Group Hierarchy";
	}

	@Override
	protected String getId(TableGroupHier tableGroupHier) {
		return tableGroupHier.getId();
	}

	@Override
	protected void addButtonsLeft(FlexLayout buttonLayout) {
		// A fresh dialog is built on every click, so each auto-create run starts with empty wizard
		// state.
		Button autoCreateButton = new Button(controller.getMessage("Auto Create..."), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
			TableGroupHierAutoCreateDialog tableGroupHierAutoCreateDialog = new TableGroupHierAutoCreateDialog();
			tableGroupHierAutoCreateDialog.show();
		});
		autoCreateButton.getStyle().set("margin", "4px");
		// Without write privilege the button is still shown but disabled, with a tooltip naming
		// the user's role.
		if (!controller.getConsoleUser().hasPrivilegeWrite("Auto Create Table Group Hierarchies")) {
			autoCreateButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
			autoCreateButton.setEnabled(false);
		}
		// Without read privilege the button is never added, so a read-only user sees it disabled
		// and a user with neither does not see it at all.
		if (controller.getConsoleUser().hasPrivilegeRead("Auto Create Table Group Hierarchies"))
			buttonLayout.add(autoCreateButton);
	}

	@Override
	protected void initGrid() {
		grid = new Grid<>(TableGroupHier.class);		
	}

	@Override
	protected void fillGrid(Grid<TableGroupHier> grid) {
		ITableGroupService tableGroupService = controller.getTableGroupService();
		// The list is cleared before it is refilled so rows from an earlier search do not linger.
		if (itemList != null)
			itemList.clear();
		String searchValue = searchField.getValue();
		// A blank search replaces the list with a copy of every hierarchy; otherwise only rows
		// whose id passes isFilteredOut against the search text are appended.
		if (StringUtils.isBlank(searchValue))
			itemList = new ArrayList<>(tableGroupService.getTableGroupHiers(true));
		else {
			List<TableGroupHier> allTableGroupHiers = tableGroupService.getTableGroupHiers(true);
			for (TableGroupHier tableGroupHier : allTableGroupHiers) {
				if (!CommonUiUtils.isFilteredOut(tableGroupHier.getId(), searchValue))
					itemList.add(tableGroupHier);
			}
		}
		// The rebuilt list is handed to the base panel to display.
		updateItems(itemList);
	}

	@Override
	protected String getKeyColumn() {
		// Matches the "id" column and the value getId returns for each row.
		return "id";
	}

	@Override
	protected String[] getFilterColumns() {
		String [] columns = { "id" };
		return columns;
	}

	@Override
	protected Map<String, String> getVisibleGridColumns() {
		// The linked map keeps put order, so keys and captions come back in exactly this order.
		Map<String, String> columns = new LinkedHashMap<>();
		columns.put("id", controller.getMessage("Table Group Hierarchy Id"));
		columns.put("tableGroupId", controller.getMessage("Table Group Id"));
		columns.put("sourceCatalogName", controller.getMessage("Source Catalog"));
		columns.put("sourceSchemaName", controller.getMessage("Source Schema"));
		columns.put("sourceTableName", controller.getMessage("Source Table"));
		columns.put("parentId", controller.getMessage("Parent Id"));
		columns.put("relationType", controller.getMessage("Relation Type"));
		columns.put("primaryColumnNames", controller.getMessage("Primary Column Names"));
		columns.put("localColumnNames", controller.getMessage("Local Column Names"));
		columns.put("parentColumnNames", controller.getMessage("Parent Column Names"));
		columns.put("lastUpdateTime", controller.getMessage("Last Updated"));
		columns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
		columns.put("createTime", controller.getMessage("Created"));
		columns.put("createBy", controller.getMessage("Created By"));
		return columns;
	}

	@Override
	protected boolean isDeleteEnabled(StringBuilder tooltip) {			
		// Delete needs both a selection and write privilege; an empty selection returns false
		// without adding any tooltip text.
		if (grid.getSelectedItems().isEmpty())
			return false;
		else {
			if (controller.getConsoleUser().hasPrivilegeWrite("Table Groups/Hierarchies Screen")) {
				return true;
			} else {
				// Falls back to "unknown" when the user has no role, so the tooltip never shows a
				// null.
				String consoleRoleId = "unknown";
				if (controller.getConsoleUser().getRole() != null)
					consoleRoleId = controller.getConsoleUser().getRole();
				tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
				return false;
			}
		}
	}

	@Override
	protected boolean isNewEnabled(StringBuilder tooltip) {
		// Unlike delete, creating a new row needs no selection, only write privilege on the
		// screen.
		if (controller.getConsoleUser().hasPrivilegeWrite("Table Groups/Hierarchies Screen")) {
			return true;
		} else {
			String consoleRoleId = "unknown";
			if (controller.getConsoleUser().getRole() != null)
				consoleRoleId = controller.getConsoleUser().getRole();
			tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
			return false;
		}
	}

	@Override
	protected boolean isEditEnabled(StringBuilder tooltip) {
		// Same rule as isNewEnabled: write privilege alone decides, with the role named in the
		// tooltip on refusal.
		if (controller.getConsoleUser().hasPrivilegeWrite("Table Groups/Hierarchies Screen")) {
			return true;
		} else {
			String consoleRoleId = "unknown";
			if (controller.getConsoleUser().getRole() != null)
				consoleRoleId = controller.getConsoleUser().getRole();
			tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
			return false;
		}
	}

	@Override
	protected boolean gridCanBeModified() {
		// Only read privilege is checked here, not write.
		return controller.getConsoleUser().hasPrivilegeRead("Table Groups/Hierarchies Screen");
	}

	@Override
	protected boolean canSaveAsCopy() {
		return true;
	}

	@Override
	protected void hideColumns() {
		// These keys must match keys from getVisibleGridColumns, or getColumnByKey returns no
		// column to hide.
		grid.getColumnByKey("lastUpdateTime").setVisible(false);
		grid.getColumnByKey("lastUpdateBy").setVisible(false);
		grid.getColumnByKey("createTime").setVisible(false);
		grid.getColumnByKey("createBy").setVisible(false);
	}
	
	@Override
	public String getDocAnchor() {
		return "/doc/html/user-guide.html#_table_group_hiers";
	}

	/**
	 * Non-static inner dialog, so it can use the panel's controller and call fillGrid and
	 * updateDisplaySpan once Finish has saved.
	 */
	public class TableGroupHierAutoCreateDialog extends ResizableDialog {

		private static final long serialVersionUID = 1L;

		/**
		 * Depth and row limits for the foreign key walk; read from engine parameters on each entry
		 * to the third screen and raised by Show More.
		 */
		private int maxHierDepth;
		private int maxHierCount;

		private VerticalLayout autoCreateContentLayout;

		/**
		 * Index of the visible screen, 0 to 2; the Next and Previous listeners branch on it and
		 * change it only after building the target screen.
		 */
		private int screenNumber = 0;

		/**
		 * First-screen widgets, each created once and reused so their values survive going back
		 * and forth.
		 */
		private TextField groupIdField;
		private Select<NodeGroupLink> groupLinkSelect;
		private RadioButtonGroup<TableGroup.WriterType> writerTypeSelect;

		/**
		 * Rebuilt on every visit to the second screen, along with its filter fields.
		 */
		private Grid<TableSelect> rootTableGrid;
		/**
		 * Candidate root tables for the chosen group link, recomputed only when the link differs
		 * from lastSelectedGroupLink.
		 */
		private Set<TableSelect> tableSet;
		/**
		 * The link tableSet was last built for; a change of link forces the candidates to be
		 * recomputed.
		 */
		private NodeGroupLink lastSelectedGroupLink;
		/**
		 * Set only by client selections in the root grid, and reset to null whenever tableSet is
		 * rebuilt.
		 */
		private TableSelect selectedRootTable;
		private TextField rootCatalogFilter;
		private TextField rootSchemaFilter;
		private TextField rootTableFilter;
		
		private Grid<TableGroupHier> hierGrid;
		/**
		 * Key is a table's lower-case fully qualified name; the value holds every hierarchy row
		 * for that table, which can be several when the table is reached along different foreign
		 * key paths.
		 */
		private Map<String, Set<TableGroupHier>> hierTableMap;
		/**
		 * Rows linked so far, counting the root as 1; compared against maxHierCount during the
		 * walk.
		 */
		private int hierCount;
		/**
		 * Rows the user picked for removal, kept by the item click and multi-selection listeners
		 * on hierGrid.
		 */
		private Set<TableGroupHier> selectedHierSet;
		/**
		 * Rows taken out by Remove, including cascaded descendants; Restore puts them back into
		 * hierTableMap.
		 */
		private Set<TableGroupHier> removedHierSet;
		private TextField hierIdFilter;
		private TextField hierCatalogFilter;
		private TextField hierSchemaFilter;
		private TextField hierTableFilter;
		/**
		 * Enabled only when the foreign key walk stopped at a depth or count limit.
		 */
		private Button showMoreButton;

		// create the navigation buttons
		private Button nextButton = new Button(controller.getMessage("Next"));
		private Button previousButton = new Button(controller.getMessage("Previous"));
		private Button finishButton = new Button(controller.getMessage("Finish"));
		
		// sub header describing the current step
		private Span header = UiUtils.createSubHeader(controller, controller.getMessage("Automatically create channels for:"));

		public TableGroupHierAutoCreateDialog() {
			super(controller.getMessage("Auto Create Table Group Hierarchies"));
			
			// Fixed size in pixels; the content layout is expanded below to fill what remains.
			setWidth("1297px");
			setHeight("825px");

			// create the main layout
			autoCreateContentLayout = new VerticalLayout();
			autoCreateContentLayout.setSizeFull();

			// add the header and other components to the main layout
			innerContent.add(header);
			
			// disable the next button by default since this screen doesn't allow for blank values
			nextButton.setEnabled(false);
			// disable the previous button by default since this is the first screen
			previousButton.setEnabled(false);
			// hide the finish button by default since this will only be used on the last screen
			finishButton.setVisible(false);
			
			// highlight the next and finish buttons
			nextButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
			finishButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
			
			// define the Next button click functionality
			nextButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				// Next keeps its enabled state from the root table choice, which survives when the
				// second screen is reopened with the same link.
				if (screenNumber == 0) {
					buildSecondScreen();
					nextButton.setEnabled(selectedRootTable != null);
					previousButton.setEnabled(true);
				} else if (screenNumber == 1) {
					// The third screen is last, so Next is hidden and Finish shown in its place.
					buildThirdScreen();
					nextButton.setVisible(false);
					finishButton.setVisible(true);
				}
				// Incremented after the screen is built so the listeners' branches match the
				// screen now visible.
				screenNumber++;
			});
			
			// define the Previous button click functionality
			previousButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				// Returning to the first screen re-adds the existing widgets, so their values are
				// kept.
				if (screenNumber == 1) {
					buildFirstScreen();
					nextButton.setEnabled(true);
					previousButton.setEnabled(false);
				} else if (screenNumber == 2) {
					// buildSecondScreen reuses tableSet and selectedRootTable when the link is
					// unchanged, so the earlier root choice is shown again.
					buildSecondScreen();
					nextButton.setVisible(true);
					nextButton.setEnabled(selectedRootTable != null);
					finishButton.setVisible(false);
				}
				screenNumber--;
			});
			
			// define the Finish button click functionality
			finishButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				
				// save all the table groups and hiers
				ITableGroupService tableGroupService = controller.getTableGroupService();
				
				// The group is built from the first-screen widgets and saved before the rows that
				// carry its id.
				TableGroup group = new TableGroup();
								
				group.setId(groupIdField.getValue());
				group.setNodeGroupLink(groupLinkSelect.getValue());
				group.setWriterType(writerTypeSelect.getValue());
				tableGroupService.saveTableGroup(group);
				
				// Every row still in the map is saved, root included; rows taken out by Remove are
				// no longer in it and are skipped.
				for (Set<TableGroupHier> hierSet : hierTableMap.values()) {
					for (TableGroupHier hier : hierSet)
						tableGroupService.saveTableGroupHier(hier);
				}

				// Refreshes the outer panel's grid and display span so the new rows appear after
				// the dialog closes.
				fillGrid(grid);
				updateDisplaySpan();
				close();
			});
			
			// create the cancel button
			Button cancelButton = new Button(controller.getMessage("Cancel"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
			cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
			
			innerContent.add(autoCreateContentLayout);
			// Lets the content layout take the space left under the header.
			innerContent.expand(autoCreateContentLayout);
			
			// Render the buttons in the footer
			buildButtonFooter(cancelButton, previousButton, nextButton, finishButton);
			
			// populate the auto create dialog
			buildFirstScreen();
		}
		
		/**
		 * Clears the content area and re-adds the first-screen widgets; each widget is created
		 * only on its first visit.
		 */
		private void buildFirstScreen() {
			
			autoCreateContentLayout.removeAll();
			header.setText(controller.getMessage("Create a table group"));
            
            if (groupIdField == null) {
                groupIdField = new TextField();
                groupIdField.setLabel(controller.getMessage("Table Group Id"));
                groupIdField.setWidth("24em");
                
                groupIdField.setValueChangeMode(ValueChangeMode.LAZY);
                // LAZY mode fires after a pause in typing; Next is enabled only while the id is
                // not blank.
                groupIdField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
	                	nextButton.setEnabled(StringUtils.isNotBlank(event.getValue()));
                });
            }
            
            autoCreateContentLayout.add(groupIdField);
            groupIdField.focus();
			
			// Group links are looked up for this engine's own node group only on the first
			// successful visit.
			if (groupLinkSelect == null) {
				ISymmetricEngine engine = controller.getSymmetricEngine();
	            List<NodeGroupLink> groupLinks = engine.getConfigurationService().getNodeGroupLinksFor(engine.getParameterService().getNodeGroupId(), false);
	            
	            // With no links the whole screen is replaced by an error message and the method
	            // returns, leaving groupLinkSelect null so the next visit looks again.
	            if (groupLinks.isEmpty()) {
	            	nextButton.getElement().setAttribute("title", controller.getMessage("No group links were found"));
	            	Span errorSpan = UiUtils.getErrorSpan();
	            	errorSpan.setText(controller.getMessage("No group links were found"));
	            	
	            	autoCreateContentLayout.removeAll();
					autoCreateContentLayout.add(errorSpan);
	            	return;
	            }
	            	
	            groupLinkSelect = new Select<>();
	            groupLinkSelect.setItems(groupLinks);
	            groupLinkSelect.setLabel(controller.getMessage("Group Link"));
	            groupLinkSelect.setWidth("24em");
	            // The first link is preselected, so the second screen always has a link to read.
	            groupLinkSelect.setValue(groupLinks.isEmpty() ? null : groupLinks.get(0));
	            
	            autoCreateContentLayout.add(groupLinkSelect);
			} else
	            	autoCreateContentLayout.add(groupLinkSelect);
			
			if (writerTypeSelect == null) {
				writerTypeSelect = new RadioButtonGroup<>();
				writerTypeSelect.setLabel(controller.getMessage("Writer Type"));
				writerTypeSelect.setItems(TableGroup.WriterType.values());
				// DEFAULT is shown through capitalizeFully, JSON and ASSIGNMENT by their plain
				// toString, and any other value as an empty span.
				writerTypeSelect.setRenderer(new ComponentRenderer<Span, TableGroup.WriterType>((SerializableFunction<TableGroup.WriterType, Span> & Serializable) item -> {
					if (item.equals(TableGroup.WriterType.DEFAULT))
						return new Span(WordUtils.capitalizeFully(TableGroup.WriterType.DEFAULT.toString()));
					else if (item.equals(TableGroup.WriterType.JSON))
						return new Span(TableGroup.WriterType.JSON.toString());
					else if (item.equals(TableGroup.WriterType.ASSIGNMENT))
						return new Span(TableGroup.WriterType.ASSIGNMENT.toString());
					else
						return new Span();
				}));
				writerTypeSelect.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
				// DEFAULT is preselected; other writer types add an editable relation type column
				// on the third screen.
				writerTypeSelect.setValue(TableGroup.WriterType.DEFAULT);
			}
			autoCreateContentLayout.add(writerTypeSelect);
			
		}

		/**
		 * Shows a single-select grid of root table candidates, recomputing them only when the
		 * group link changed since the last visit.
		 */
		private void buildSecondScreen() {
			
			autoCreateContentLayout.removeAll();
			header.setText(controller.getMessage("Choose the root table"));
			
			if (lastSelectedGroupLink == null || !lastSelectedGroupLink.equals(groupLinkSelect.getValue())) {
				
				ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
				ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
				// When this parameter is set, engine tables are also matched case-insensitively
				// below.
				boolean ignoreCase = controller.getSymmetricEngine().getParameterService().is("db.metadata.ignore.case");

				// The engine's own tables for the configured prefix; active trigger histories on
				// any of them are dropped so they cannot appear as candidates.
				Set<String> symTables = TableConstants.getTables(controller.getSymmetricEngine().getParameterService().getTablePrefix());
				
				List<TriggerHistory> histories = new ArrayList<TriggerHistory>(triggerRouterService.getActiveTriggerHistories());
				Iterator<TriggerHistory> iter = histories.iterator();
				while (iter.hasNext()) {
					TriggerHistory hist = iter.next();
					for (String symTable : symTables) {
						if (hist.getSourceTableName().equals(symTable) ||
							(ignoreCase && hist.getSourceTableName().equalsIgnoreCase(symTable))) {
							iter.remove();
							break;
						}
					}
				}
				
				// Only trigger routers whose router link has the same source and target node group
				// as the chosen link, and whose initial load order is not negative, contribute
				// tables.
				String sourceNodeGroup = groupLinkSelect.getValue().getSourceNodeGroupId();
				String targetNodeGroup = groupLinkSelect.getValue().getTargetNodeGroupId();
				tableSet = new HashSet<>();
				// The old root may not exist under the new link, so the choice is cleared.
				selectedRootTable = null;
				for (TriggerRouter triggerRouter : controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false)) {
					NodeGroupLink groupLink = triggerRouter.getRouter().getNodeGroupLink();
					if (groupLink.getSourceNodeGroupId().equals(sourceNodeGroup) && groupLink.getTargetNodeGroupId().equals(targetNodeGroup) && triggerRouter.getInitialLoadOrder() >= 0) {
						Trigger trigger = triggerRouter.getTrigger();
						// A wildcard trigger expands to one candidate per active history with the
						// same trigger id; any other trigger gives one candidate from its router.
						if (triggerRouter.getTrigger().isSourceWildCarded()) {
							for (TriggerHistory hist : histories) {
								if (hist.getTriggerId().equals(trigger.getTriggerId()))
									tableSet.add(new TableSelect(hist));
							}
						} else {
							tableSet.add(new TableSelect(triggerRouter));
						}
					}
				}
				
			}
			// Recorded after the check so the next visit can reuse tableSet when the link is
			// unchanged.
			lastSelectedGroupLink = groupLinkSelect.getValue();
						
			rootTableGrid = new Grid<>();
			rootTableGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
	
			// The filter row is appended and the caption row prepended, so captions sit above the
			// filter fields.
			HeaderRow filterRow = rootTableGrid.appendHeaderRow();
			HeaderRow headerRow = rootTableGrid.prependHeaderRow();
	
			// add the optional catalog if it has any values
			if (tableSet.stream().anyMatch(table -> StringUtils.isNotBlank(table.getSourceCatalogName()))) {
				rootTableGrid.addColumn((ValueProvider<TableSelect, String> & Serializable) table -> table.getSourceCatalogName()).setKey("sourceCatalogName");
				rootCatalogFilter = createFilterField(true);
				filterRow.getCell(rootTableGrid.getColumnByKey("sourceCatalogName")).setComponent(rootCatalogFilter);
				headerRow.getCell(rootTableGrid.getColumnByKey("sourceCatalogName")).setText(controller.getMessage("Source Catalog"));
			}
	
			// add the optional schema if it has any values
			if (tableSet.stream().anyMatch(table -> StringUtils.isNotBlank(table.getSourceSchemaName()))) {
				rootTableGrid.addColumn((ValueProvider<TableSelect, String> & Serializable) table -> table.getSourceSchemaName()).setKey("sourceSchemaName");
				rootSchemaFilter = createFilterField(true);
				filterRow.getCell(rootTableGrid.getColumnByKey("sourceSchemaName")).setComponent(rootSchemaFilter);
				headerRow.getCell(rootTableGrid.getColumnByKey("sourceSchemaName")).setText(controller.getMessage("Source Schema"));
			}
	
			// add the table, this is always required
			rootTableGrid.addColumn((ValueProvider<TableSelect, String> & Serializable) table -> table.getSourceTableName()).setComparator((Comparator<TableSelect>) (t0, t1) -> t0.getSourceTableName().compareToIgnoreCase(t1.getSourceTableName())).setKey("sourceTableName");
			rootTableFilter = createFilterField(true);
			filterRow.getCell(rootTableGrid.getColumnByKey("sourceTableName")).setComponent(rootTableFilter);
			headerRow.getCell(rootTableGrid.getColumnByKey("sourceTableName")).setText(controller.getMessage("Source Table"));
			
			// Only client selections change selectedRootTable, so setItems and select calls from
			// code cannot clear it; Next follows whether a root is chosen.
			rootTableGrid.addSelectionListener((SelectionListener<Grid<TableSelect>, TableSelect> & Serializable) event -> {
				if (event.isFromClient())
					selectedRootTable = event.getFirstSelectedItem().orElse(null);
				nextButton.setEnabled(selectedRootTable != null);
			});

			for (Grid.Column<TableSelect> column : rootTableGrid.getColumns()) {
				column.setResizable(true);
			}

			// Sorted by table name ascending before the items are set.
			List<GridSortOrder<TableSelect>> sortOrderList = new ArrayList<>();
			sortOrderList.add(new GridSortOrder<TableSelect>(rootTableGrid.getColumnByKey("sourceTableName"), SortDirection.ASCENDING));
			rootTableGrid.sort(sortOrderList);
			rootTableGrid.setItems(tableSet);
			// Reselects the remembered root, which is null after the candidates were rebuilt.
			rootTableGrid.select(selectedRootTable);
			
			autoCreateContentLayout.add(rootTableGrid);
			
		}

		/**
		 * Builds the multi-select grid of hierarchy rows with remove, restore and show-more
		 * controls, then fills it through refreshHierTableMap.
		 */
		private void buildThirdScreen() {
			
			autoCreateContentLayout.removeAll();
			header.setText(controller.getMessage("Choose the child tables to include in the group"));

			// Limits are reread on every entry, so increases from an earlier Show More are dropped
			// when the screen is rebuilt.
			maxHierDepth = controller.getSymmetricEngine().getParameterService().getInt("console.auto.create.table.group.hiers.depth.limit");
			maxHierCount = controller.getSymmetricEngine().getParameterService().getInt("console.auto.create.table.group.hiers.table.limit");

			removedHierSet = new HashSet<>();
			// Each click disables itself, widens the limits by 2 levels and 10 rows, and rebuilds
			// the map from tableSet; the walk re-enables it if a new limit is reached.
			showMoreButton = new Button(controller.getMessage("Show More"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				showMoreButton.setEnabled(false);
				maxHierDepth += 2;
				maxHierCount += 10;
				refreshHierTableMap();
				refreshHierGrid();
			});
			showMoreButton.setEnabled(false);
			
			Button restoreButton = new Button(controller.getMessage("Restore Removed Tables"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				// Each removed row goes back under its own table key, creating the set if Remove
				// had deleted the key.
				for (TableGroupHier hier : removedHierSet) {
					Set<TableGroupHier> hierSet = hierTableMap.get(hier.getTable().getFullyQualifiedTableNameLowerCase());
					if (hierSet == null)
						hierSet = new HashSet<>();
					hierSet.add(hier);
					hierTableMap.put(hier.getTable().getFullyQualifiedTableNameLowerCase(), hierSet);
				}
				removedHierSet.clear();
				
				event.getSource().setEnabled(false);
				refreshHierGrid();
			});
			restoreButton.getStyle().set("margin-right", "4px");
			restoreButton.setEnabled(false);
			
			// Each selected row is removed together with every row below it through removeHier.
			Button removeButton = new Button(controller.getMessage("Remove"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				for (TableGroupHier hier : selectedHierSet) {
					removeHier(hier);
				}
				selectedHierSet.clear();
				
				event.getSource().setEnabled(false);
				restoreButton.setEnabled(true);
				refreshHierGrid();
			});
			removeButton.getStyle().set("margin-left", "4px");
			removeButton.setEnabled(false);
			
			ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
			
			HorizontalLayout upperLayout = new HorizontalLayout(showMoreButton, restoreButton, buildSeperater(), removeButton);
			// An expanding empty span pushes the column toggler to the right end.
			upperLayout.addAndExpand(new Span());
			
			upperLayout.add(columnVisibilityToggler);

			hierGrid = new Grid<>();
			hierGrid.setSelectionMode(Grid.SelectionMode.MULTI);
			selectedHierSet = new HashSet<>();
			// A click on a column replaces the selection with just that row, in both the grid and
			// selectedHierSet.
			hierGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<TableGroupHier>> & Serializable) event -> {
				if (event.getColumn() != null) {
					selectedHierSet.removeAll(hierGrid.getSelectedItems());
					hierGrid.deselectAll();
					hierGrid.select(event.getItem());
					selectedHierSet.add(event.getItem());
					removeButton.setEnabled(true);
				}
			});
			GridMultiSelectionModel<TableGroupHier> multiSelectionModel = (GridMultiSelectionModel<TableGroupHier>) hierGrid.getSelectionModel();
			// Client checkbox changes are mirrored into selectedHierSet; selections made by
			// refreshHierGrid are not from the client and are ignored here.
			multiSelectionModel.addMultiSelectionListener((MultiSelectionListener<Grid<TableGroupHier>, TableGroupHier> & Serializable) event -> {
				if (event.isFromClient()) {
					selectedHierSet.addAll(event.getAddedSelection());
					selectedHierSet.removeAll(event.getRemovedSelection());
					removeButton.setEnabled(!selectedHierSet.isEmpty());
				}
			});
	
			HeaderRow filterRow = hierGrid.appendHeaderRow();
			HeaderRow headerRow = hierGrid.prependHeaderRow();
	
			// add the ID
			columnVisibilityToggler.addColumn(hierGrid.addColumn((ValueProvider<TableGroupHier, String> & Serializable) hier -> hier.getId()).setKey("id"), controller.getMessage("Table Group Hierarchy Id"));
			hierIdFilter = createFilterField(false);
			filterRow.getCell(hierGrid.getColumnByKey("id")).setComponent(hierIdFilter);
			headerRow.getCell(hierGrid.getColumnByKey("id")).setText(controller.getMessage("Table Group Hierarchy Id"));
	
			// add the catalog
			columnVisibilityToggler.addColumn(hierGrid.addColumn((ValueProvider<TableGroupHier, String> & Serializable) hier -> hier.getSourceCatalogName()).setKey("catalog"), controller.getMessage("Source Catalog"));
			hierCatalogFilter = createFilterField(false);
			filterRow.getCell(hierGrid.getColumnByKey("catalog")).setComponent(hierCatalogFilter);
			headerRow.getCell(hierGrid.getColumnByKey("catalog")).setText(controller.getMessage("Source Catalog"));
	
			// add the schema
			columnVisibilityToggler.addColumn(hierGrid.addColumn((ValueProvider<TableGroupHier, String> & Serializable) hier -> hier.getSourceSchemaName()).setKey("schema"), controller.getMessage("Source Schema"));
			hierSchemaFilter = createFilterField(false);
			filterRow.getCell(hierGrid.getColumnByKey("schema")).setComponent(hierSchemaFilter);
			headerRow.getCell(hierGrid.getColumnByKey("schema")).setText(controller.getMessage("Source Schema"));
	
			// add the table, this is always required
			columnVisibilityToggler.addColumn(hierGrid.addColumn((ValueProvider<TableGroupHier, String> & Serializable) hier -> hier.getSourceTableName())
					.setKey("table").setComparator((Comparator<TableGroupHier>)(h0, h1) -> h0.getSourceTableName().compareToIgnoreCase(h1.getSourceTableName())), controller.getMessage("Source Table"));
			hierTableFilter = createFilterField(false);
			filterRow.getCell(hierGrid.getColumnByKey("table")).setComponent(hierTableFilter);
			headerRow.getCell(hierGrid.getColumnByKey("table")).setText(controller.getMessage("Source Table"));
			
			// hidden columns
			columnVisibilityToggler.addColumn(hierGrid.addColumn((ValueProvider<TableGroupHier, String> & Serializable) hier -> hier.getPrimaryColumnNames()).setKey("primaryColumnNames"), controller.getMessage("Primary Column Names")).setVisible(false);
			headerRow.getCell(hierGrid.getColumnByKey("primaryColumnNames")).setText(controller.getMessage("Primary Column Names"));
			columnVisibilityToggler.addColumn(hierGrid.addColumn((ValueProvider<TableGroupHier, String> & Serializable) hier -> hier.getLocalColumnNames()).setKey("localColumnNames"), controller.getMessage("Local Column Names")).setVisible(false);
			headerRow.getCell(hierGrid.getColumnByKey("localColumnNames")).setText(controller.getMessage("Local Column Names"));
			columnVisibilityToggler.addColumn(hierGrid.addColumn((ValueProvider<TableGroupHier, String> & Serializable) hier -> hier.getParentColumnNames()).setKey("parentColumnNames"), controller.getMessage("Parent Column Names")).setVisible(false);
			headerRow.getCell(hierGrid.getColumnByKey("parentColumnNames")).setText(controller.getMessage("Parent Column Names"));
			columnVisibilityToggler.addColumn(hierGrid.addColumn((ValueProvider<TableGroupHier, String> & Serializable) hier -> hier.getParentId()).setKey("parentId"), controller.getMessage("Parent Id")).setVisible(false);
			headerRow.getCell(hierGrid.getColumnByKey("parentId")).setText(controller.getMessage("Parent Id"));
	
			for (Grid.Column<TableGroupHier> column : hierGrid.getColumns()) {
				column.setResizable(true);
			}
	
			List<GridSortOrder<TableGroupHier>> sortOrderList = new ArrayList<>();
			sortOrderList.add(new GridSortOrder<TableGroupHier>(hierGrid.getColumnByKey("table"), SortDirection.ASCENDING));
			hierGrid.sort(sortOrderList);
			
			// add an editable relation type column if we aren't using the default writer
			if (!writerTypeSelect.getValue().equals(TableGroup.WriterType.DEFAULT)) {
				
				// create a field for the relation type
				Binder<TableGroupHier> binder = new Binder<>();
				hierGrid.getEditor().setBinder(binder);
				Select<TableGroupHier.RelationType> relationType = new Select<>();
				relationType.setItems(TableGroupHier.RelationType.values());
				binder.forField(relationType).bind((ValueProvider<TableGroupHier, TableGroupHier.RelationType> & Serializable) hier -> hier.getRelationType(), (Setter<TableGroupHier, TableGroupHier.RelationType> & Serializable) (hier, value) -> hier.setRelationType(value));
		        
				columnVisibilityToggler.addColumn(hierGrid.addColumn((ValueProvider<TableGroupHier, TableGroupHier.RelationType> & Serializable) hier -> hier.getRelationType()).setEditorComponent(relationType).setKey("relationType"), controller.getMessage("Relation Type"));
				headerRow.getCell(hierGrid.getColumnByKey("relationType")).setText(controller.getMessage("Relation Type"));
				
				CommonUiUtils.configureEditor(hierGrid);
			}
			
			// Runs after every column exists, since it fills hierGrid and may enable
			// showMoreButton.
			refreshHierTableMap();
			autoCreateContentLayout.add(new Span(controller.getMessage("The below tables will be included in the table group. Configure their relation types and remove any tables that you want to exclude.")));
			autoCreateContentLayout.add(upperLayout);
			autoCreateContentLayout.addAndExpand(hierGrid);
			
		}
		
		/**
		 * Shows the candidates that pass every filter, then reselects the remembered root if it is
		 * still a candidate.
		 */
		private void refreshRootTableGrid() {
			List<TableSelect> filteredList = new ArrayList<>();
			for (TableSelect select : tableSet) {
				if (!isRootFilteredOut(select))
					filteredList.add(select);
			}
			rootTableGrid.setItems(filteredList);
			if (tableSet.contains(selectedRootTable))
				rootTableGrid.select(selectedRootTable);
		}

		/**
		 * Each filter field that exists must pass; the table filter is always created by
		 * buildSecondScreen.
		 */
		private boolean isRootFilteredOut(TableSelect table) {
			boolean validCatalog = rootCatalogFilter == null ? true : !CommonUiUtils.isFilteredOut(table.getSourceCatalogName(), rootCatalogFilter.getValue());
			boolean validSchema = rootSchemaFilter == null ? true : !CommonUiUtils.isFilteredOut(table.getSourceSchemaName(), rootSchemaFilter.getValue());
			boolean validTable = !CommonUiUtils.isFilteredOut(table.getSourceTableName(), rootTableFilter.getValue());
			return !validCatalog || !validSchema || !validTable;
		}
		
		/**
		 * Starts with one row per candidate table, keyed by lower-case qualified name, then links
		 * rows to the root through foreign keys and drops the ones never reached.
		 */
		private void refreshHierTableMap() {

			hierTableMap = new HashMap<>();
			TableGroupHier rootHier = null;
			for (TableSelect item : tableSet) {
				
				TableGroupHier hier = new TableGroupHier();
				hier.setId(item.getSourceTableName()); // placeholder id, replaced once foreign key info is applied
				hier.setTableGroupId(groupIdField.getValue());
				hier.setSourceTableName(item.getSourceTableName());
				hier.setSourceSchemaName(item.getSourceSchemaName());
				hier.setSourceCatalogName(item.getSourceCatalogName());
				
				// set the default relation type to array if we aren't using the default writer
				if (!writerTypeSelect.getValue().equals(TableGroup.WriterType.DEFAULT))
					hier.setRelationType(TableGroupHier.RelationType.ARRAY);
				
				// Table metadata comes from the target platform's cache; primary key names are
				// comma-joined, so keys ID and CODE give "ID,CODE".
				Table table = controller.getSymmetricEngine().getTargetDialect().getTargetPlatform().getTableFromCache(item.getSourceCatalogName(), item.getSourceSchemaName(), item.getSourceTableName(), false);
				hier.setPrimaryColumnNames(String.join(",", table.getPrimaryKeyColumnNames()));
				hier.setTable(table);
				
				Set<TableGroupHier> hierSet = new HashSet<>();
				hierSet.add(hier);
				hierTableMap.put(table.getFullyQualifiedTableNameLowerCase(), hierSet);
				
				// The root row is the one built from the selected root table.
				if (item.equals(selectedRootTable))
					rootHier = hier;
			}
			
			if (rootHier != null) {
				
				// update all the child tables with the appropriate foreign key information, as well as their parent table information
				hierCount = 1;
				Map<TableGroupHier, TableGroupHier> childParentMap = new HashMap<>();
				childParentMap.put(rootHier, null);
				updateHiersWithFkInfo(hierTableMap, childParentMap, 1);
				
				// remove all hiers except the root and any that have a non-null parent id
				Set<TableGroupHier> hiersToRemove = new HashSet<>();
				// Rows the walk never reached still have a null parent id; a table whose only row
				// is such a row loses its key entirely.
				for (String key : hierTableMap.keySet()) {
					Set<TableGroupHier> hierSet = hierTableMap.get(key);
					for (TableGroupHier hier : hierSet) {
						if (hier != null && !hier.equals(rootHier) && hier.getParentId() == null)
							hiersToRemove.add(hier);
					}
				}
				
				for (TableGroupHier hier : hiersToRemove) {
					String tableName = hier.getTable().getFullyQualifiedTableNameLowerCase();
					Set<TableGroupHier> hierSet = hierTableMap.get(tableName);
					if (hierSet == null || hierSet.size() == 1)
						hierTableMap.remove(tableName);
					else {
						hierSet.remove(hier);
						hierTableMap.put(tableName, hierSet);
					}
				}
				
				// The grid gets every remaining row without filters; when no root row was found,
				// the map is rebuilt but the grid is left as it was.
				Set<TableGroupHier> allHiers = new HashSet<>();
				for (Set<TableGroupHier> hierSet : hierTableMap.values())
					allHiers.addAll(hierSet);
				
				hierGrid.setItems(allHiers);
				
			}
			
		}
	
		/**
		 * Rebuilds the grid from the map through the filters, then reselects chosen rows that are
		 * still in the map.
		 */
		private void refreshHierGrid() {
			List<TableGroupHier> filteredList = new ArrayList<>();
			for (Set<TableGroupHier> hierSet : hierTableMap.values()) {
				for (TableGroupHier hier : hierSet) {
					if (!isHierFilteredOut(hier))
						filteredList.add(hier);
				}
			}
			hierGrid.setItems(filteredList);
			for (TableGroupHier hier : selectedHierSet) {
				for (Set<TableGroupHier> hierSet : hierTableMap.values()) {
					if (hierSet.contains(hier))
						hierGrid.select(hier);
				}
			}
			
		}

		/**
		 * Id, catalog and schema filters are skipped while null; the table filter is created with
		 * the grid.
		 */
		private boolean isHierFilteredOut(TableGroupHier hier) {
			boolean validId = hierIdFilter == null ? true : !CommonUiUtils.isFilteredOut(hier.getId(), hierIdFilter.getValue());
			boolean validCatalog = hierCatalogFilter == null ? true : !CommonUiUtils.isFilteredOut(hier.getSourceCatalogName(), hierCatalogFilter.getValue());
			boolean validSchema = hierSchemaFilter == null ? true : !CommonUiUtils.isFilteredOut(hier.getSourceSchemaName(), hierSchemaFilter.getValue());
			boolean validTable = !CommonUiUtils.isFilteredOut(hier.getSourceTableName(), hierTableFilter.getValue());
			return !validId || !validCatalog || !validSchema || !validTable;
		}
		
		/**
		 * Returns early when the row is already gone, so a row reached twice is removed and
		 * recorded once.
		 */
		private void removeHier(TableGroupHier hier) {
			
			String tableName = hier.getTable().getFullyQualifiedTableNameLowerCase();
			Set<TableGroupHier> hierSet = hierTableMap.get(tableName);
			if (hierSet == null || !hierSet.contains(hier))
				return;
			// A table whose set holds only this row loses its key, so the map never keeps empty
			// sets.
			if (hierSet.size() == 1)
				hierTableMap.remove(tableName);
			else {
				hierSet.remove(hier);
				hierTableMap.put(tableName, hierSet);
			}
			
			Set<TableGroupHier> hiersToRemove = new HashSet<>();
			Set<TableGroupHier> allHiers = new HashSet<>();
			for (Set<TableGroupHier> otherHierSet : hierTableMap.values())
				allHiers.addAll(otherHierSet);
			
			// Rows whose parent id is this row's id are removed recursively, so removing id
			// ORDERS_ITEM also removes a child with parent id ORDERS_ITEM and everything under it.
			for (TableGroupHier otherHier : allHiers) {
				if (hier.getId().equals(otherHier.getParentId()))
					hiersToRemove.add(otherHier);
			}
			
			for (TableGroupHier hierToRemove : hiersToRemove)
				removeHier(hierToRemove);
			
			// Recorded so Restore can put it back.
			removedHierSet.add(hier);
			
		}
		
		/**
		 * The flag picks which grid a value change refreshes; LAZY mode waits for a pause in
		 * typing.
		 */
		private TextField createFilterField(boolean isRootTableGrid) {
			TextField filter = new TextField();
			filter.addThemeVariants(TextFieldVariant.LUMO_SMALL);
			filter.setWidthFull();
			if (isRootTableGrid)
				filter.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> refreshRootTableGrid());
			else
				filter.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> refreshHierGrid());
			filter.setValueChangeMode(ValueChangeMode.LAZY);
			return filter;
		}
		
		/**
		 * Walks foreign keys one level per call: childParentMap maps each row found on the
		 * previous level to its parent row, and newly claimed rows become the next level. A row
		 * with no parent yet is claimed and queued; a row already claimed elsewhere is copied for
		 * the extra relation, and copies are never queued. It stops when a depth or row limit is
		 * hit, enabling Show More.
		 */
		private void updateHiersWithFkInfo(Map<String, Set<TableGroupHier>> hierTableMap, Map<TableGroupHier, TableGroupHier> childParentMap, int depth) {
			
			// Depth starts at 1, so a depth limit of 3 processes levels 1 and 2: the root's
			// children and then their children.
			if (depth >= maxHierDepth || hierCount >= maxHierCount) {
				showMoreButton.setEnabled(true);
				return;
			}

			Map<TableGroupHier, TableGroupHier> newChildParentMap = new HashMap<>();
			for (TableGroupHier currentHier : childParentMap.keySet()) {
				TableGroupHier parentHier = childParentMap.get(currentHier);
				// Rows of the current table; a candidate that is already parent to one of them is
				// skipped so the walk does not link back up its own path.
				Set<TableGroupHier> existingHiers = hierTableMap.get(currentHier.getTable().getFullyQualifiedTableNameLowerCase());
				
				// check the foreign keys of the current table
				for (ForeignKey fk : currentHier.getTable().getForeignKeys()) {
					Table foreignTable = fk.getForeignTable();
					// When the key carries no Table object, the referenced table is read from the
					// platform cache by its catalog, schema and name.
					if (foreignTable == null)
						foreignTable = controller.getSymmetricEngine().getTargetDialect().getTargetPlatform().getTableFromCache(fk.getForeignTableCatalog(), fk.getForeignTableSchema(), fk.getForeignTableName(), false);
					Set<TableGroupHier> hierSet = hierTableMap.get(foreignTable.getFullyQualifiedTableNameLowerCase());
					// Referenced tables that are not candidates in the map are ignored.
					if (hierSet == null)
						continue;
					Set<TableGroupHier> newHierSet = new HashSet<>();
					
					// for the tables that we haven't already seen yet
					for (TableGroupHier hier : hierSet) {
						// Skips the current row's own parent and any row that is already parent to
						// a row of the current table.
						if (hier != null && !hier.equals(parentHier) && (existingHiers == null || existingHiers.stream().noneMatch(h -> hier.getId().equals(h.getParentId())))) {
							
							// initialize this table, and recursively check it for child foreign keys on the next iteration
							if (hier.getParentId() == null) {
								updateHierWithFkInfo(hier, currentHier, fk, true);
								// Reaching the row limit returns at once, leaving the rest of this
								// level and all deeper levels unexplored.
								hierCount++;
								if (hierCount >= maxHierCount) {
									showMoreButton.setEnabled(true);
									return;
								}
								newChildParentMap.put(hier, currentHier);
							}
							
							// if the hier was already seen on another branch, create a new one to represent this different relationship
							else {
								// A Gson round trip copies the row's fields into a new object, and
								// the copy is given the same Table object before being relinked.
								Gson gson = new Gson();
								TableGroupHier newHier = gson.fromJson(gson.toJson(hier), TableGroupHier.class);
								newHier.setTable(hier.getTable());
								updateHierWithFkInfo(newHier, currentHier, fk, true);
								newHierSet.add(newHier);
							}
							
						}
					}
					// Copies are added only after the loop, because adding to a HashSet while
					// iterating it would throw ConcurrentModificationException.
					hierSet.addAll(newHierSet);
					hierTableMap.put(foreignTable.getFullyQualifiedTableNameLowerCase(), hierSet);
				}
				
				// check the foreign keys of the other tables to see if any are referencing our current table
				Set<TableGroupHier> allHiers = new HashSet<>();
				for (Set<TableGroupHier> hierSet : hierTableMap.values())
					allHiers.addAll(hierSet);
				Set<TableGroupHier> newHierSet = new HashSet<>();

				// for every table that we haven't already seen yet (that doesn't have a parent of this current table)
				for (TableGroupHier hier : allHiers) {
					// Besides the checks above, skips the current row itself and rows already
					// linked directly under it.
					if (hier != null && !hier.equals(currentHier) && !hier.equals(parentHier) && (existingHiers == null || existingHiers.stream().noneMatch(h -> hier.getId().equals(h.getParentId()))) && (hier.getParentId() == null || !hier.getParentId().equals(currentHier.getId()))) {

						// check this table's foreign keys
						for (ForeignKey fk : hier.getTable().getForeignKeys()) {
							Table foreignTable = fk.getForeignTable();
							if (foreignTable == null)
								foreignTable = controller.getSymmetricEngine().getTargetDialect().getTargetPlatform().getTableFromCache(fk.getForeignTableCatalog(), fk.getForeignTableSchema(), fk.getForeignTableName(), false);

							// if we find a foreign key for the current table
							if (foreignTable.getFullyQualifiedTableNameLowerCase().equals(currentHier.getTable().getFullyQualifiedTableNameLowerCase())) {
								
								// initialize this table, and recursively check it for child foreign keys on the next iteration
								if (hier.getParentId() == null) {
									updateHierWithFkInfo(hier, currentHier, fk, false);
									hierCount++;
									if (hierCount >= maxHierCount) {
										showMoreButton.setEnabled(true);
										return;
									}
									newChildParentMap.put(hier, currentHier);
									// Only the first matching foreign key of each referencing
									// table is used on this level.
									break;
								}
								
								// if the hier was already seen on another branch, create a new one to represent this different relationship
								else {
									Gson gson = new Gson();
									TableGroupHier newHier = gson.fromJson(gson.toJson(hier), TableGroupHier.class);
									newHier.setTable(hier.getTable());
									updateHierWithFkInfo(newHier, currentHier, fk, false);
									newHierSet.add(newHier);
									break;
								}
								
							}
						}
						
					}
				}
				// The key always exists here because every copy was made from a row already stored
				// under that table.
				for (TableGroupHier newHier : newHierSet) {
					String tableName = newHier.getTable().getFullyQualifiedTableNameLowerCase();
					Set<TableGroupHier> hierSet = hierTableMap.get(tableName);
					hierSet.add(newHier);
					hierTableMap.put(tableName, hierSet);
				}
			}
			
			// Descends only while this level claimed new rows, so the walk ends when no unlinked
			// rows are reachable.
			if (!newChildParentMap.isEmpty())
				updateHiersWithFkInfo(hierTableMap, newChildParentMap, depth+1);
			
		}
		
		/**
		 * The id joins the parent and child table names, so parent ORDERS and child ORDER_ITEM
		 * give ORDERS_ORDER_ITEM, and the parent id is the current row's id, which for the root is
		 * its table name. Column lists follow the key's references in order, comma-joined. When
		 * the parent's key points at the child, the child's columns are the key's foreign side.
		 * Otherwise the key is the child's own, so ORDER_ITEM.ORDER_ID referencing ORDERS.ID gives
		 * local ORDER_ID and parent ID.
		 */
		private void updateHierWithFkInfo(TableGroupHier childHier, TableGroupHier currentHier, ForeignKey fk, boolean fkReferencesChild) {
			childHier.setId(currentHier.getSourceTableName() + "_" + childHier.getSourceTableName());
			
			childHier.setParentId(currentHier.getId());
			
			String localColumnNames = "";
			String parentColumnNames = "";
			for (Reference reference : fk.getReferences()) {
				// A comma is added before every name but the first, keeping both lists aligned
				// pair by pair.
				if (!localColumnNames.isEmpty()) {
					localColumnNames += ",";
					parentColumnNames += ",";
				}
				if (fkReferencesChild) {
					localColumnNames += reference.getForeignColumnName();
					parentColumnNames += reference.getLocalColumnName();
				} else {
					localColumnNames += reference.getLocalColumnName();
					parentColumnNames += reference.getForeignColumnName();
				}
			}
			childHier.setLocalColumnNames(localColumnNames);
			childHier.setParentColumnNames(parentColumnNames);
		}
		
	}

}
