/*
 * Builds a modal dialog for editing how one target column is transformed, in one of two modes. In
 * panel mode an EditColumnsPanel and a TransformColumn are passed in, a single
 * TransformColumnDetailsLayout edits that column through a Binder, and Apply writes the column
 * back and reloads the panel's column grid. In canvas mode a ConfigCanvas table and a set of
 * canvas columns are passed in, and four layouts (all, insert, update, delete) sit in a TabSheet.
 * Any of those four that has no column yet is created in the disabled state, and Apply validates
 * all four and writes them back into the TransformColumnsDialog's column set. Each layout rebuilds
 * its right-hand form from the transform type picked in its list, and its apply() turns the form
 * fields back into one transform expression string.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import bsh.Parser;

import com.norsator.symmetric.console.common.ConsoleConstants;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvas;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTransformTable;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTransformTable.ConfigCanvasTransformColumn;
import com.norsator.symmetric.console.ui.canvas.TransformDataScreen.TransformColumnsDialog;
import com.norsator.symmetric.console.ui.common.BshSuggester;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.NoPaddingDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.screen.configure.TransformEditPanel.EditColumnsPanel;
import com.vaadin.flow.component.AbstractSinglePropertyField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.HasValue.ValueChangeListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.ComboBox.ItemFilter;
import com.vaadin.flow.component.combobox.ComboBoxBase;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.formlayout.FormLayout.FormItem;
import com.vaadin.flow.component.formlayout.FormLayout.ResponsiveStep;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.NativeLabel;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.listbox.ListBox;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.server.Command;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMode;

import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.transform.JsonColumnTransform;
import org.norsator.symmetric.io.data.transform.TransformColumn;
import org.norsator.symmetric.io.data.transform.TransformColumn.IncludeOnType;
import org.norsator.symmetric.io.data.transform.TransformTable;
import org.norsator.symmetric.io.data.transform.TransformedData;
import org.norsator.symmetric.io.data.transform.VariableColumnTransform;
import org.norsator.symmetric.service.impl.TransformService;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.CustomSplitLayout;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State shared between the dialog and its inner layouts lives in these fields. selectedLayout is
 * the layout on the showing tab, and the Validate button acts on it. The four include-on layouts
 * are filled only in canvas mode. clearSelection is raised by a layout's apply() when it writes a
 * type that takes no source column.
 */
public class TransformColumnDetailsDialog extends NoPaddingDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Used by the inner layouts' apply() to log a warning when a binder write fails validation.
	 */
	final private Logger log = LoggerFactory.getLogger(getClass());

	private IUIController controller;
	private ISymmetricEngine engine;
	private EditColumnsPanel editColumnsPanel;
	private ConfigCanvas canvas;
	private TransformColumnsDialog transformColumnsDialog;
	/**
	 * transformTable is set only by the panel constructor and canvasTransformTable only by the
	 * canvas one. The constructor and refresh() test which of the two is non-null to choose
	 * between panel and canvas behaviour.
	 */
	private TransformTableNodeGroupLink transformTable;
	private ConfigCanvasTransformTable canvasTransformTable;
	private boolean readOnly;
	private TabSheet tabs;
	private TransformColumnDetailsLayout allLayout;
	private TransformColumnDetailsLayout insertLayout;
	private TransformColumnDetailsLayout updateLayout;
	private TransformColumnDetailsLayout deleteLayout;
	private TransformColumnDetailsLayout selectedLayout;
	private Button validateButton;
	private boolean clearSelection;

	/**
	 * Opens the dialog in panel mode with isNew and readOnly both false. The single layout is
	 * therefore editable, and apply() never adds the column to any set.
	 */
	public TransformColumnDetailsDialog(IUIController controller, EditColumnsPanel editColumnsPanel,
			TransformTableNodeGroupLink transformTable, TransformColumn transformColumn) {
		this(controller, editColumnsPanel, transformTable, transformColumn, null, null, null, null, false, false);
	}

	/**
	 * Opens the dialog in canvas mode. canvasTransformColumnSet must hold at least one column,
	 * because the title reads the target column name of its first element. isNew marks a column
	 * that is not yet in the TransformColumnsDialog's set, and readOnly turns the footer into a
	 * single Close button.
	 */
	public TransformColumnDetailsDialog(IUIController controller, ConfigCanvas canvas,
			TransformColumnsDialog transformColumnsDialog, ConfigCanvasTransformTable canvasTransformTable,
			Set<ConfigCanvasTransformColumn> canvasTransformColumnSet, boolean isNew, boolean readOnly) {
		this(controller, null, null, null, canvas, transformColumnsDialog, canvasTransformTable, canvasTransformColumnSet, isNew, readOnly);
	}

	private TransformColumnDetailsDialog(IUIController controller, EditColumnsPanel editColumnsPanel,
			TransformTableNodeGroupLink transformTable, TransformColumn transformColumn,
			ConfigCanvas canvas, TransformColumnsDialog transformColumnsDialog, ConfigCanvasTransformTable canvasTransformTable,
			Set<ConfigCanvasTransformColumn> canvasTransformColumnSet, boolean isNew, boolean readOnly) {
		// The title depends on the mode. Panel mode gives "Edit 'NAME' Transform" for a column
		// whose target is NAME, or "Edit Transform" when the target is null. Canvas mode names the
		// column and the source and target tables. The chart icon is passed only in canvas mode,
		// and the close tooltip is null when the dialog is read-only.
		super(editColumnsPanel != null ? (transformColumn.getTargetColumnName() != null ? controller.getMessage("Edit '%s' Transform", transformColumn.getTargetColumnName()) : controller.getMessage("Edit Transform")) :
			controller.getMessage(readOnly ? "View Details of '%s to %s' Transform" : "Edit '%s' Column for '%s to %s' Transform", canvasTransformColumnSet.iterator().next().getTargetColumnName(), 
				canvasTransformTable.getSourceTableName(), canvasTransformTable.getTargetTableName()),
			controller.getContextPath(), editColumnsPanel != null ? null : VaadinIcon.CHART_3D, 
			readOnly ? null : controller.getMessage("Close the dialog without saving the transform"));
		this.controller = controller;
		this.engine = controller.getSymmetricEngine();
		this.editColumnsPanel = editColumnsPanel;
		this.canvas = canvas;
		this.transformColumnsDialog = transformColumnsDialog;
		this.transformTable = transformTable;
		this.canvasTransformTable = canvasTransformTable;
		this.readOnly = readOnly;
		// The dialog is modal and does not close on an outside click, so edits are ended only
		// through Cancel, Close or Apply.
		setModal(true);
		setCloseOnOutsideClick(false);
		mainLayout.setPadding(false);

		Button cancelButton = new Button(controller.getMessage("Cancel"));
		cancelButton.getStyle().set("margin-right", "8px");
		// Cancel only closes the dialog. It calls no layout's apply(), so nothing is written to
		// the canvas set or the panel grid.
		cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
			close();
		});
		cancelButton.setTooltipText(controller.getMessage("Close the dialog without saving the transform"));

		validateButton = new Button(controller.getMessage("Validate"));
		validateButton.getStyle().set("margin-right", "8px");
		// Runs a syntax check on whichever layout is selected. Every refresh() hides this button
		// and only the bsh branch shows it again, so the layout refreshed last decides whether it
		// is visible.
		validateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
			selectedLayout.validateBsh();
		});
		validateButton.setTooltipText(controller.getMessage("Verify that the BeanShell script is valid"));

		Button applyButton = new Button(controller.getMessage("Apply"));
		applyButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		applyButton.setTooltipText(controller.getMessage("Save the transform and close the dialog"));

		// Ctrl+Enter clicks Apply and so runs the same click listeners as the button, including
		// those added further down.
		Shortcuts.addShortcutListener(this, (Command & Serializable) () -> applyButton.click(),
				Key.ENTER, KeyModifier.CONTROL);

		// Panel mode. This branch is taken when the panel constructor was used, since only that
		// constructor sets transformTable.
		if (transformTable != null) {
			// Size set by the browser window size
			UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable) details -> {
				setHeight(details.getWindowInnerHeight()-100+"px");
				setWidth(details.getWindowInnerWidth()-400+"px");
			});

			addOpenedChangeListener((ComponentEventListener & Serializable) event -> {
				// The panel's own keyboard shortcuts are turned off while the dialog is open and
				// back on when it closes, so they cannot fire behind the modal dialog.
				editColumnsPanel.enableKeyboardShortcuts(!((Dialog.OpenedChangeEvent) event).isOpened());
			});

			mainLayout.setMargin(false);
	
			// The layout is built with enabled true, so its type list starts on the column's own
			// transform type.
			selectedLayout = new TransformColumnDetailsLayout(transformColumn, isNew, true);
			mainLayout.addAndExpand(selectedLayout);
	
			// If validate() fails, the layout has already shown a notification and the dialog
			// stays open. On success, apply() writes the type, the expression and the bound fields
			// into the TransformColumn. The grid is then given the panel's column list again so
			// the edited row shows its new values.
			applyButton.addClickListener((ComponentEventListener & Serializable) event -> {
				if (selectedLayout.validate()) {
					selectedLayout.apply();
					editColumnsPanel.getColumnGrid().setItems(editColumnsPanel.getColumnList());
					close();
				}
			});

			getFooter().add(cancelButton, validateButton, applyButton);

		} else if (canvasTransformTable != null) {
			setHeight("900px");
			setWidth("1400px");
			
			// Each incoming column goes to the layout for its include-on type, and only the ALL
			// layout receives the caller's isNew flag. If two columns share an include-on type,
			// the later one in iteration order replaces the earlier layout. The pk flag and the
			// source and target names kept after the loop come from the last column iterated, and
			// they seed the placeholder columns below.
			boolean pk = false;
			String sourceColumnName = null;
			String targetColumnName = null;
			for (ConfigCanvasTransformColumn canvasTransformColumn : canvasTransformColumnSet) {
				switch(canvasTransformColumn.getIncludeOn()) {
					case ALL:
						allLayout = new TransformColumnDetailsLayout(canvasTransformColumn, isNew, true);
						break;
					case INSERT:
						insertLayout = new TransformColumnDetailsLayout(canvasTransformColumn, false, true);
						break;
					case UPDATE:
						updateLayout = new TransformColumnDetailsLayout(canvasTransformColumn, false, true);
						break;
					case DELETE:
						deleteLayout = new TransformColumnDetailsLayout(canvasTransformColumn, false, true);
						break;
					default:
						break;
				}
				pk = canvasTransformColumn.isPrimaryKey();
				sourceColumnName = canvasTransformColumn.getSourceColumnName();
				targetColumnName = canvasTransformColumn.getTargetColumnName();
			}
			
			// Each include-on type that had no column gets a placeholder column with isNew true
			// and enabled false, so its list shows the disabled entry. Each type that did have a
			// column becomes selectedLayout. Because the checks run delete, update, insert, then
			// all, the later checks win. For example, a set holding INSERT and DELETE columns
			// opens on the Insert tab, and any ALL column opens on the All tab.
			if (deleteLayout == null) {
				ConfigCanvasTransformColumn deleteTransformColumn = canvasTransformTable.new ConfigCanvasTransformColumn(sourceColumnName, targetColumnName, pk);
				deleteTransformColumn.setIncludeOn(TransformColumn.IncludeOnType.DELETE);
				deleteLayout = new TransformColumnDetailsLayout(deleteTransformColumn, true, false);
			} else {
				selectedLayout = deleteLayout;
			}
			if (updateLayout == null) {
				ConfigCanvasTransformColumn updateTransformColumn = canvasTransformTable.new ConfigCanvasTransformColumn(sourceColumnName, targetColumnName, pk);
				updateTransformColumn.setIncludeOn(TransformColumn.IncludeOnType.UPDATE);
				updateLayout = new TransformColumnDetailsLayout(updateTransformColumn, true, false);
			} else {
				selectedLayout = updateLayout;
			}
			if (insertLayout == null) {
				ConfigCanvasTransformColumn insertTransformColumn = canvasTransformTable.new ConfigCanvasTransformColumn(sourceColumnName, targetColumnName, pk);
				insertTransformColumn.setIncludeOn(TransformColumn.IncludeOnType.INSERT);
				insertLayout = new TransformColumnDetailsLayout(insertTransformColumn, true, false);
			} else {
				selectedLayout = insertLayout;
			}
			if (allLayout == null) {
				// Unlike the three above, this placeholder gets no setIncludeOn call.
				allLayout = new TransformColumnDetailsLayout(canvasTransformTable.new ConfigCanvasTransformColumn(sourceColumnName, targetColumnName, pk), true, false);
			} else {
				selectedLayout = allLayout;
			}
			// The All tab uses the enum name as it is, while the others are lower-cased and then
			// capitalised, so INSERT becomes "Insert". Each badge shows "1" for an enabled layout
			// and "0" for a disabled one.
			Tab allTab = new Tab(new Span(TransformColumn.IncludeOnType.ALL.toString()), allLayout.createBadge());
			Tab insertTab = new Tab(new Span(StringUtils.capitalize(TransformColumn.IncludeOnType.INSERT.toString().toLowerCase())), insertLayout.createBadge());
			Tab updateTab = new Tab(new Span(StringUtils.capitalize(TransformColumn.IncludeOnType.UPDATE.toString().toLowerCase())), updateLayout.createBadge());
			Tab deleteTab = new Tab(new Span(StringUtils.capitalize(TransformColumn.IncludeOnType.DELETE.toString().toLowerCase())), deleteLayout.createBadge());

			tabs = new TabSheet();

			try {
				// Reaches the TabSheet's private inner Tabs through reflection and calls
				// setAutoselect(false). Vaadin's Tabs then does not select a tab merely because it
				// was added first, and the selection is made by the setSelectedTab call at the end
				// of the constructor. Any reflection failure is swallowed, and the TabSheet keeps
				// its default selection behaviour.
				Field field = TabSheet.class.getDeclaredField("tabs");
				field.setAccessible(true);
				Method method = Tabs.class.getMethod("setAutoselect", boolean.class);
				Tabs innerTabs = (Tabs) field.get(tabs);
				method.invoke(innerTabs, false);
			} catch (Exception e) {
				// Do nothing
			}
			
			tabs.add(allTab, allLayout);
			tabs.add(insertTab, insertLayout);
			tabs.add(updateTab, updateLayout);
			tabs.add(deleteTab, deleteLayout);
			tabs.setSizeFull();
			tabs.addClassName("no-padding");
			tabs.getStyle().set("padding-top", "8px");
			// When a tab is selected, selectedLayout moves to that tab's layout and its form is
			// rebuilt. The rebuilt form reflects the current state of the other layouts; for
			// example, the text on a disabled tab lists which other include-on types are enabled.
			tabs.addSelectedChangeListener((ComponentEventListener & Serializable) event -> {
				selectedLayout = (TransformColumnDetailsLayout) tabs.getComponent(((TabSheet.SelectedChangeEvent) event).getSelectedTab());
				selectedLayout.refresh();
			});

			mainLayout.add(tabs);

			Anchor helpAnchor = canvas.createHelpAnchor("/doc/html/user-guide.html#_transform_configuration");
			// The automatic right margin pushes the buttons after the help link to the far end of
			// the footer.
			helpAnchor.getStyle().set("margin-right", "auto");
			
			if (readOnly) {
				// Read-only dialogs get only Close, and no Apply listener is attached, although
				// the Ctrl+Enter shortcut still clicks the unattached Apply button.
				getFooter().add(helpAnchor, new Button(controller.getMessage("Close"), (ComponentEventListener & Serializable) event -> {
					close();
				}));
			} else {
				applyButton.addClickListener((ComponentEventListener & Serializable) event -> {
					// Apply runs in three stages. First, at least one of the four layouts must be
					// enabled. Second, every layout must validate; the && stops at the first
					// failure, which has already switched to that layout's tab. Third, removal is
					// handled, then all four layouts apply.
					if (!allLayout.isEnabled() && !insertLayout.isEnabled() && !updateLayout.isEnabled() && !deleteLayout.isEnabled()) {
						CommonUiUtils.notify(controller.getMessage("Transform must be enabled for insert, update, and/or delete."));
					} else if (allLayout.validate() && insertLayout.validate() && updateLayout.validate() && deleteLayout.validate()) {
						// The transform counts as removed when the ALL layout is set to remove, or
						// when insert, update and delete are all set to remove.
						if ("remove".equals(allLayout.getSelectedType()) || ("remove".equals(insertLayout.getSelectedType()) &&
								"remove".equals(updateLayout.getSelectedType()) && "remove".equals(deleteLayout.getSelectedType()))) {
							// Transform has been removed
							String srcColumnName = allLayout.getCanvasTransformColumn().getSourceColumnName();
							// A new transform, or one whose ALL column has no source column, is
							// deleted as a whole. The diagram is refreshed only for a transform
							// that already existed, and the return skips the apply() calls below.
							if (isNew || srcColumnName == null) {
								// Transform was new to begin with or was using an implied column (delete the entire transform)
								transformColumnsDialog.deleteSelectedTransforms();
								
								if (!isNew) {
									transformColumnsDialog.refreshDiagram();
								}
								close();
								return;
							} else {
								// Transform was set to remove
								allLayout.getCanvasTransformColumn().setTargetColumnName(srcColumnName);
								// Otherwise every layout's target is set to its source column name
								// before apply() writes the remove type, so each of the four
								// columns points at the source column.
								insertLayout.getCanvasTransformColumn().setTargetColumnName(srcColumnName);
								updateLayout.getCanvasTransformColumn().setTargetColumnName(srcColumnName);
								deleteLayout.getCanvasTransformColumn().setTargetColumnName(srcColumnName);
							}
						}
						// Each apply() either writes its column or adds or removes it in the
						// dialog's set, and any of them may raise clearSelection. That is why the
						// flag is read only after all four have run.
						allLayout.apply();
						insertLayout.apply();
						updateLayout.apply();
						deleteLayout.apply();
						if (clearSelection) {
							transformColumnsDialog.selectionEvent(null, null);
						}
						transformColumnsDialog.refreshDiagram();
						close();
					}
				});
	
				getFooter().add(helpAnchor, cancelButton, validateButton, applyButton);
			}

			// refresh() is what creates the editor and fields that apply() reads. In canvas mode
			// the constructor's setValue does not refresh, because tabs is still null at that
			// point. Without these calls, an enabled layout whose tab was never opened would have
			// no fields when Apply runs. The selected layout is skipped because selecting its tab
			// below refreshes it.
			if (allLayout.isEnabled() && !selectedLayout.equals(allLayout)) {
				allLayout.refresh();
			}
			if (insertLayout.isEnabled() && !selectedLayout.equals(insertLayout)) {
				insertLayout.refresh();
			}
			if (updateLayout.isEnabled() && !selectedLayout.equals(updateLayout)) {
				updateLayout.refresh();
			}
			if (deleteLayout.isEnabled() && !selectedLayout.equals(deleteLayout)) {
				deleteLayout.refresh();
			}
			// Selecting the tab fires the selection listener, which refreshes selectedLayout.
			tabs.setSelectedTab(tabs.getTab(selectedLayout));
		}
	}

	/**
	 * Focuses the type list of the selected layout; it needs the dialog to be attached to the
	 * current UI.
	 */
	public void initFocus() {
		selectedLayout.initFocus();
	}
	
	/**
	 * Split layout with the transform type list on the left and the type-specific form on the
	 * right. Exactly one of transformColumn (panel mode) and canvasTransformColumn (canvas mode)
	 * is set, and that choice decides which binder is built, whether a disabled entry exists and
	 * what apply() writes to. The form fields are recreated on every refresh(), and apply() reads
	 * whichever of them the current type uses.
	 */
	class TransformColumnDetailsLayout extends CustomSplitLayout {
		
		private static final long serialVersionUID = 1L;

		/**
		 * Labels for the three JSON format radio buttons. apply() compares the selected label with
		 * these constants to decide which header keys go into the expression.
		 */
		private static final String JSON_NO_HEADER = "No Header";
		private static final String JSON_DATA_HEADER = "Data Header";
		private static final String JSON_ID_AND_DATA_HEADER = "ID and Data Header";
		
		private TransformColumn transformColumn;
		private ConfigCanvasTransformColumn canvasTransformColumn;
		private boolean isNew;
		private VerticalLayout expressionLayout;
		private boolean customTransform;
		private FormLayout formLayout ;
		private Binder<TransformColumn> binder;
		private Binder<ConfigCanvasTransformColumn> canvasBinder;
		private AceEditor expressionEditor;
		private Select<String> expressionSelect;
		private ComboBox<String> expressionCombo;
		private MultiSelectComboBox<String> expressionMultiSelectCombo;
		private RadioButtonGroup<String> expressionRadioButtonGroup;
		private Span helpSpan;
		private AbstractSinglePropertyField<?, String> sourceColumnName;
		private FormItem sourceColumnNameItem;
		private TextField beginField;
		private TextField secondField;
		private TextField thirdField;
		private TextField endField;
		private Checkbox changesOnly;
		private Checkbox ignoreNulls;
		private ListBox<String> typeSelect;
		/**
		 * Source column names cached by populateColumnNames(). The field stays null when no table
		 * or column set is found, and the bsh and json forms then drop their column pickers.
		 */
		private String[] columnNames;

		/**
		 * The argument must be a TransformColumn or a ConfigCanvasTransformColumn; any other type
		 * fails at the cast. includeOnAll is true only for a canvas column whose include-on type
		 * is ALL, and it decides which other layouts a client type change disables.
		 */
		public TransformColumnDetailsLayout(Object transformColumn, boolean isNew, boolean enabled) {
			String transformType;
			boolean includeOnAll;
			
			if (transformColumn instanceof TransformColumn) {
				this.transformColumn = (TransformColumn) transformColumn;
				transformType = this.transformColumn.getTransformType();
				includeOnAll = false;
			} else {
				this.canvasTransformColumn = (ConfigCanvasTransformColumn) transformColumn;
				transformType = this.canvasTransformColumn.getTransformType();
				includeOnAll = this.canvasTransformColumn.getIncludeOn().equals(IncludeOnType.ALL);
			}
			this.isNew = isNew;

			setSizeFull();
			setSplitterPosition(18);

			expressionLayout = new VerticalLayout();
			expressionLayout.setSpacing(true);
			expressionLayout.setSizeFull();
			// Block display with overflow auto makes long help text and large forms scroll inside
			// the right pane instead of stretching it.
			expressionLayout.getStyle().set("display", "block");
			expressionLayout.getStyle().set("overflow", "auto");
		
			// A TreeSet keeps the type names sorted and free of duplicates. The disabled entry
			// exists only in canvas mode. Types come from the engine's registered column
			// transforms when an engine exists, and otherwise from the built-in list plus any
			// types imported into the canvas. The column's own type is added so that a type
			// unknown to those sources still shows and stays selected.
			Set<String> types = new TreeSet<String>();
			if (canvasTransformColumn != null) {
				types.add(controller.getMessage("<disabled>"));
			}
			if (engine != null) {
				types.addAll(engine.getTransformService().getColumnTransforms().keySet());
			} else {
				types.addAll(TransformService.getBuiltInColumnTransformTypes());
				if (canvas != null) {
					types.addAll(canvas.getContext().getImportedTransformColumnTypeSet());
				}
			}
			types.add(transformType);

			typeSelect = new ListBox<>();
			typeSelect.setItems(types);
			typeSelect.setWidth("95%");
			typeSelect.addClassName("shade-selection");
			typeSelect.addValueChangeListener((ValueChangeListener & Serializable) event -> {
				// In panel mode a type change only rebuilds the form. In canvas mode tabs is null
				// while the layouts are being constructed, so the initial setValue does nothing
				// here; after that, the badge is redrawn as well.
				if (this.transformColumn != null) {
					refresh();
				} else if (tabs != null) {
					// Transform type must be changed in a tab layout
					// Update selected transform layout
					refresh();

					// Update badge on selected tab
					Tab tab = tabs.getTab(this);
					// The old badge is found by its "badge" theme and removed before the new one
					// is added, so each tab keeps a single badge that shows the current enabled
					// state.
					for (Component component : tab.getChildren().collect(Collectors.toList())) {
						if (component.getElement().getThemeList().contains("badge")) {
							component.removeFromParent();
						}
					}
					tab.add(createBadge());

					// Enabled/disable the rest of the transforms based on ALL option
					if (event.isFromClient() && isEnabled()) {
						if (includeOnAll) {
							insertLayout.disable();
							updateLayout.disable();
							deleteLayout.disable();
						} else {
							allLayout.disable();
						}
					}
				}
			});
			// In read-only mode the type cannot be changed, but refresh() still runs for the
			// current value.
			typeSelect.setReadOnly(readOnly);
			addToPrimary(typeSelect);
			addToSecondary(expressionLayout);

			// A disabled layout starts on the disabled entry instead of its column's type. In
			// panel mode this setValue fires the listener and builds the first form.
			typeSelect.setValue(enabled ? transformType : controller.getMessage("<disabled>"));
		}

		/**
		 * Rebuilds the right pane from nothing. Every branch calls generateTopFields() first
		 * because it creates the formLayout that the branch then fills. The pane is detached from
		 * the split here and attached again at the end of the method.
		 */
		public void refresh() {
			expressionLayout.removeAll();

			validateButton.setVisible(false);
			if (getChildren().collect(Collectors.toList()).contains(expressionLayout)) {
				remove(expressionLayout);
			}
			
			// Only the fallback branch for unknown types sets this flag, and apply() then reads
			// that type's expression from the editor.
			customTransform = false;

			// The fields start from the expression stored on the column, not from text typed under
			// a previously selected type, so switching type and back shows the stored value again.
			String transformExpression;
			if (transformColumn != null) {
				transformExpression = transformColumn.getTransformExpression();
			} else {
				transformExpression = canvasTransformColumn.getTransformExpression();
			}
			// The disabled entry appears only in canvas mode, so canvasTransformColumn is set
			// here. The message counts which per-operation layouts are enabled, and the null
			// checks cover layouts not yet built. For example, a disabled ALL tab with insert and
			// delete enabled reads "Enabled for insert and delete only." followed by the hint to
			// pick a type.
			if (typeSelect.getValue().equals(controller.getMessage("<disabled>"))) {
				IncludeOnType includeOn = canvasTransformColumn.getIncludeOn();
				List<String> enabledList = new ArrayList<>();
				if (insertLayout != null && insertLayout.isEnabled()) {
					enabledList.add(TransformColumn.IncludeOnType.INSERT.toString().toLowerCase());
				}
				if (updateLayout != null && updateLayout.isEnabled()) {
					enabledList.add(TransformColumn.IncludeOnType.UPDATE.toString().toLowerCase());
				}
				if (deleteLayout != null && deleteLayout.isEnabled()) {
					enabledList.add(TransformColumn.IncludeOnType.DELETE.toString().toLowerCase());
				}
				
				String prefix = "";
				String suffix = "";
				if (includeOn.equals(IncludeOnType.ALL)) {
					// Case 3 is needed only on the ALL tab. In the per-operation branch below,
					// this layout is itself disabled, so at most two of insert, update and delete
					// can be enabled.
					switch(enabledList.size()) {
						case 0:
							prefix = controller.getMessage("Disabled for insert, update, and delete.  ");
							break;
						case 1:
							prefix = controller.getMessage("Enabled for %s only. ", enabledList.toArray());
							break;
						case 2:
							prefix = controller.getMessage("Enabled for %s and %s only.  ", enabledList.toArray());
							break;
						case 3:
							prefix = controller.getMessage("Enabled for insert, update, and delete, separately.  ");
							break;
					}
					suffix = controller.getMessage("Select a transform type on the left to enable one transform for insert, update, and delete.");
				} else if (allLayout.isEnabled()) {
					prefix = controller.getMessage("Enabled for insert, update, and delete.  ");
					suffix = controller.getMessage("Select a transform type on the left to enable a transform for %s only.", includeOn.toString().toLowerCase());
				} else {
					switch(enabledList.size()) {
						case 0:
							prefix = controller.getMessage("Disabled for insert, update, and delete.  ");
							break;
						case 1:
							prefix = controller.getMessage("Enabled for %s only. ", enabledList.toArray());
							break;
						case 2:
							prefix = controller.getMessage("Enabled for %s and %s only.  ", enabledList.toArray());
							break;
					}
					suffix = controller.getMessage("Select a transform type on the left to enable a transform for %s.", includeOn.toString().toLowerCase());
				}
				// Read-only dialogs show only the status part, with the trailing spaces trimmed,
				// because the hint about picking a type cannot be acted on.
				if (readOnly) {
					generateTopFields(prefix.trim());
				} else {
					generateTopFields(prefix + suffix);
				}
	        } else if (typeSelect.getValue().equals("const")) {
	        	generateTopFields("Constant Transform ('const'): This transformation type allows you to map a constant value to the given target column. The constant itself is placed in transform_expression.");
	            // Constants get a plain Ace editor with no language mode; apply() reads the
	            // constant back from this editor.
	            expressionEditor = UiUtils.createAceEditor();
	            expressionEditor.setSizeFull();
	            expressionEditor.setValue(transformExpression);
	            expressionEditor.setId("expression");

	        	NativeLabel expressionLabel = new NativeLabel("Expression");
	        	expressionLabel.setFor(expressionEditor);
	            expressionLayout.add(expressionLabel);
	            expressionLayout.addAndExpand(expressionEditor);
	        } else if (typeSelect.getValue().equals("bsh")) {
	        	generateTopFields("BeanShell Script Transform ('bsh'): This transformation allows you to provide a BeanShell script in transform_expression " +  
                        "and executes the script at the time of transformation.");

	            HorizontalLayout menuLayout = new HorizontalLayout();

	            // The Built-in Variables menu lists the names the BeanShell script can use, each
	            // label pairing a name with its Java type. The same map is given to BshSuggester
	            // for suggestions while typing.
	            MenuBar builtInVariableMenu = new MenuBar();
	            builtInVariableMenu.getStyle().set("margin", "16px 0");
	            MenuItem builtInVariables = builtInVariableMenu.addItem(controller.getMessage("Built-in Variables"));
	            builtInVariables.add(UiUtils.getDropdownIcon());
	            
	            Map<String, Class<?>> builtInVariableMap = new HashMap<String, Class<?>>();
	            builtInVariableMap.put(controller.getMessage("bshContext - Map<String, Object>"), Map.class);
	            builtInVariableMap.put(controller.getMessage("channelId - String"), String.class);
	            builtInVariableMap.put(controller.getMessage("context - DataContext"), DataContext.class);
	            builtInVariableMap.put(controller.getMessage("currentValue - String"), String.class);
	            builtInVariableMap.put(controller.getMessage("engine - ISymmetricEngine"), ISymmetricEngine.class);
	            builtInVariableMap.put(controller.getMessage("includeOn - IncludeOnType"), IncludeOnType.class);
	            builtInVariableMap.put(controller.getMessage("log - Logger"), Logger.class);
	            builtInVariableMap.put(controller.getMessage("oldValue - String"), String.class);
	            builtInVariableMap.put(controller.getMessage("sourceCatalogName - String"), String.class);
	            builtInVariableMap.put(controller.getMessage("sourceDmlType - DataEventType"), DataEventType.class);
	            builtInVariableMap.put(controller.getMessage("sourceDmlTypeString - String"), String.class);
	            builtInVariableMap.put(controller.getMessage("sourceNode - Object"), Object.class);
	            builtInVariableMap.put(controller.getMessage("sourceNodeExternalId - Object"), Object.class);
	            builtInVariableMap.put(controller.getMessage("sourceNodeGroupId - Object"), Object.class);
	            builtInVariableMap.put(controller.getMessage("sourceNodeId - Object"), Object.class);
	            builtInVariableMap.put(controller.getMessage("sourceSchemaName - String"), String.class);
	            builtInVariableMap.put(controller.getMessage("sourceTableName - String"), String.class);
	            builtInVariableMap.put(controller.getMessage("sqlTemplate - ISqlTemplate"), ISqlTemplate.class);
	            builtInVariableMap.put(controller.getMessage("targetNode - Object"), Object.class);
	            builtInVariableMap.put(controller.getMessage("targetNodeExternalId - Object"), Object.class);
	            builtInVariableMap.put(controller.getMessage("targetNodeGroupId - Object"), Object.class);
	            builtInVariableMap.put(controller.getMessage("targetNodeId - Object"), Object.class);
	            builtInVariableMap.put(controller.getMessage("transformedData - TransformedData"), TransformedData.class);
	            builtInVariableMap.put(controller.getMessage("transformColumn - TransformColumn"), TransformColumn.class);
	            List<String> variables = new ArrayList<>(builtInVariableMap.keySet());
	            Collections.sort(variables);

	            // The labels are sorted before the submenu is filled. A click inserts the text
	            // before the first space, so "channelId - String" inserts "channelId". It replaces
	            // the current selection when the editor has text and sets the whole value when it
	            // is empty. The listener reads the expressionEditor field when clicked, so it acts
	            // on the editor created below.
	            for (String variable : variables) {
	            	builtInVariables.getSubMenu().addItem(variable, (ComponentEventListener & Serializable) e -> {
	            		String text = expressionEditor.getValue();
	                    MenuItem item = (MenuItem) e.getSource();
	            		String var = item.getText().substring(0, item.getText().indexOf(" "));
	            		if (StringUtils.isNotEmpty(text)) {
	            			expressionEditor.replaceTextAtCurrentSelection(var);
	            		} else {
	            			expressionEditor.setValue(var);
	            		}
	            	});
	            }

	            builtInVariableMenu.setEnabled(!readOnly);
	            menuLayout.add(builtInVariableMenu);

	            expressionEditor = UiUtils.createAceEditor();
	        	expressionEditor.addValueChangeListener(new BshSuggester(expressionEditor, builtInVariableMap));

	            MenuBar dataVariableMenu = new MenuBar();
	            dataVariableMenu.getStyle().set("margin", "16px 0");
	            MenuItem dataVariables = dataVariableMenu.addItem(controller.getMessage("Data Variables"));
	            dataVariables.add(UiUtils.getDropdownIcon());
	            // The Data Variables menu offers every source column and an "old_" copy of each,
	            // sorted before upper-casing. Columns id and name give ID, NAME, OLD_ID and
	            // OLD_NAME. The menu is left out when no column names are found.
	            populateColumnNames();
	            if (columnNames != null) {
		            String[] oldColumnNames = new String[columnNames.length];
		            for (int i = 0; i < columnNames.length; i++) {
		            	oldColumnNames[i] = "old_"+columnNames[i];
		            }
		            
		            String[] allColumnNames = ArrayUtils.addAll(columnNames, oldColumnNames);
		            Arrays.sort(allColumnNames);
		            for (String columnName : allColumnNames) {
		            	dataVariables.getSubMenu().addItem(columnName.toUpperCase(), (ComponentEventListener & Serializable) e -> {
		            		String text = expressionEditor.getValue();
		                    MenuItem item = (MenuItem) e.getSource();
		            		if (text != null) {
		            			expressionEditor.replaceTextAtCurrentSelection(item.getText());
		            		} else {
		            			expressionEditor.setValue(item.getText());
		            		}
		            	});
		            }

		            dataVariableMenu.setEnabled(!readOnly);
		            menuLayout.add(dataVariableMenu);
	            }
	            expressionLayout.add(menuLayout);

	            expressionEditor.setMode(AceMode.java);
	            expressionEditor.setSizeFull();
	            expressionEditor.setValue(transformExpression);
	            expressionEditor.setId("expression");

	        	NativeLabel expressionLabel = new NativeLabel("Expression");
	        	expressionLabel.setFor(expressionEditor);
	            expressionLayout.add(expressionLabel);
	            expressionLayout.addAndExpand(expressionEditor);

				// Only bsh scripts can be checked, through validateBsh().
				validateButton.setVisible(true);
	        } else if (typeSelect.getValue().equals("java")) {
	        	generateTopFields("Java Transform ('java'): Use Java code in the transform expression that is included in the "
	        			+ "transform method of a class that extends JavaColumnTransform. The class is compiled whenever the transform expression changes "
	        			+ "and kept in memory for runtime. The code must return a String for the new value of the column being mapped.");
	            expressionEditor = UiUtils.createAceEditor();
	            expressionEditor.setMode(AceMode.java);
	            expressionEditor.setSizeFull();
	            expressionEditor.setValue(transformExpression);
	            expressionEditor.setId("expression");
	            
	        	NativeLabel expressionLabel = new NativeLabel("Expression");
	        	expressionLabel.setFor(expressionEditor);
	            expressionLayout.add(expressionLabel);
	            expressionLayout.addAndExpand(expressionEditor);
	        } else if (typeSelect.getValue().equals("variable")) {
	        	generateTopFields("Variable Transform ('variable'): This transformation type allows you to map a built-in dynamic variable " +
	                    "to the given target column. The variable name is placed in transform_expression.");

	            // The option array is sorted in place. The select shows the stored variable when
	            // it matches an option and otherwise falls back to the first option, so it never
	            // starts empty.
	            String[] options = VariableColumnTransform.getOptions();
	            Arrays.sort(options);

	            expressionSelect = new Select<>();
	    		expressionSelect.setItems(options);
	    		expressionSelect.setWidth("50%");
	            expressionSelect.setEmptySelectionAllowed(false); 
	            
	            for (String string : options) {
	                if (transformExpression != null && transformExpression.equals(string)) {
	                    expressionSelect.setValue(string);
	                }
	            }
	            if (expressionSelect.getValue() == null) {
	            	expressionSelect.setValue(options[0]);
	            }

	    		formLayout.addFormItem(expressionSelect, "Enter Variable Value");
	    		addSpacer();
	        } else if (typeSelect.getValue().equals("substr")) {
	        	generateTopFields("Substring Transform ('substr'): This transformation computes a substring of the source column " +
	                    "data and uses the substring as the target column value. The transform_expression can be a single integer ( n , the beginning " +
	                    "index), or a pair of comma-separated integers ( n,m - the beginning and ending index). The transform behaves as the Java substring " +
	                    "function would using the specified values in transform_expression.");
	    		beginField = new TextField();
	    		beginField.setWidth("50%");
	    		formLayout.addFormItem(beginField, "Begin Index");
	    		endField = new TextField();
	    		endField.setWidth("50%");
	    		// "2,5" fills Begin with "2" and End with "5". An expression without a comma, such
	    		// as "3", fills only Begin.
	    		if (transformExpression != null && transformExpression.contains(",")) {
	    			beginField.setValue(transformExpression.substring(0, transformExpression.indexOf(",")));
	    			endField.setValue(transformExpression.substring(transformExpression.indexOf(",")+1));
	    		} else if (transformExpression != null) {
	    			beginField.setValue(transformExpression);
	    		}
	    		formLayout.addFormItem(endField, "End Index");
	    		addSpacer();
	        } else if (typeSelect.getValue().equals("left")) {
	        	generateTopFields("The Left Transform ('left') returns the first N characters");
	    		// The left, bleft, additive, copyIfChanged, isNull, isEmpty and isBlank forms each
	    		// keep their whole expression in beginField, and apply() reads it back from there.
	    		beginField = new TextField();
	    		beginField.setWidth("50%");
	    		formLayout.addFormItem(beginField, "Number of Characters");
	    		beginField.setValue(transformExpression == null ? "" : transformExpression);
	    		addSpacer();
	        } else if (typeSelect.getValue().equals("trim")) {
	        	generateTopFields("The Trim Transform ('trim') removes whitespace at the start and end of a string");
	    		addSpacer();
	        } else if (typeSelect.getValue().equals("bleft")) {
	        	generateTopFields("The Binary Left Transform ('bleft') returns characters that are part of the first N bytes");
	    		beginField = new TextField();
	    		beginField.setWidth("50%");
	    		formLayout.addFormItem(beginField, "Number of Bytes");
	    		beginField.setValue(transformExpression == null ? "" : transformExpression);
	    		addSpacer();
	        } else if (typeSelect.getValue().equals("multiply")) {
	        	generateTopFields("Multiplier Transform ('multiply'): This transformation allows for the creation of multiple rows in the target" +
	                    " table based on the transform_expression. This transform type can only be used on a primary key column. The " +
	                    "transform_expression is a SQL statement that returns the list to be used to create the multiple targets.");

	            // Multiplier SQL is entered as plain text. validate() refuses this type on a
	            // column that is not a primary key.
	            expressionEditor = UiUtils.createAceEditor();
	            expressionEditor.setSizeFull();
	            expressionEditor.setValue(transformExpression);
	            expressionEditor.setId("expression");
	            
	        	NativeLabel expressionLabel = new NativeLabel("Expression");
	        	expressionLabel.setFor(expressionEditor);
	            expressionLayout.add(expressionLabel);
	            expressionLayout.addAndExpand(expressionEditor);
	        } else if (typeSelect.getValue().equals("lookup")) {
	        	generateTopFields("Lookup Transform ('lookup'): This transformation determines the target column value by using a query, contained in transform_expression " +
                        "to lookup the value in another table. The query must return a single row, and the first column of the query is used as the value. " +
                        "Your query references source column values by prefixing with a colon (e.g., :MY_COLUMN).  If the transform is an EXTRACT " +
                        "transform you can reference the source catalog using $(sourceCatalogName) or the source schema using $(sourceSchemaName).");

	            expressionEditor = UiUtils.createAceEditor();
	        	// Lookup queries are edited in SQL mode.
	        	expressionEditor.setMode(AceMode.sql);
	            expressionEditor.setSizeFull();
	            expressionEditor.setValue(transformExpression);
	            expressionEditor.setId("expression");
	            
	        	NativeLabel expressionLabel = new NativeLabel("Expression");
	        	expressionLabel.setFor(expressionEditor);
	            expressionLayout.add(expressionLabel);
	            expressionLayout.addAndExpand(expressionEditor);
	        } else if (typeSelect.getValue().equals("clarionDateTime")) {
	        	generateTopFields("Clarion Date Time ('clarionDateTime'): Convert a Clarion date with optional time into a timestamp. Clarion dates are stored as the number of days since December "
	        			+ "28, 1800, while Clarion times are stored as hundredths of a second since midnight, plus one. Use a source column of the Clarion date and a target column of the timestamp.");
	        	
	        	expressionCombo = new ComboBox<String>();
	        	expressionCombo.setWidth("50%");
	        	// A value typed into the combo that is not in its items is added to the current
	        	// items, and then selected, so custom column names are kept.
	        	expressionCombo.addCustomValueSetListener((ComponentEventListener & Serializable) event -> {
		            Set<String> expressionSet = expressionCombo.getDataProvider().fetch(new Query<>()).collect(Collectors.toSet());
	        		expressionSet.add(((ComboBoxBase.CustomValueSetEvent) event).getDetail());
		            updateExpressionComboItems(expressionSet);
		            expressionCombo.setValue(((ComboBoxBase.CustomValueSetEvent) event).getDetail());
	        	});
	        	
	        	// This local list shadows the columnNames field, so the cache filled by
	        	// populateColumnNames() is neither used nor filled here. Panel mode reads the
	        	// first source table of the panel from the platform's table cache, and canvas mode
	        	// takes the canvas source columns.
	        	Collection<String> columnNames = null;
	        	if (transformTable != null) {
		            Iterator<TransformTableNodeGroupLink> i = editColumnsPanel.getTransformTables().keySet().iterator();
		            if (i.hasNext()) {
		                TransformTableNodeGroupLink transform = i.next();
						Table table = controller.getSymmetricEngine().getDatabasePlatform().getTableFromCache(transform.getSourceCatalogName(), transform.getSourceSchemaName(), transform.getSourceTableName(), false);
		                if (table != null) {
			                columnNames = Arrays.asList(table.getColumnNames());
		                }
		            }
	        	} else if (canvasTransformTable != null) {
	        		columnNames = canvasTransformTable.getSourceColumnNames();
	        	}
	            // A stored expression that matches no column is still added as an item and
	            // selected. For example, a stored TIME_COL missing from the table still shows.
	            // With no column names, the combo gets no items and starts empty.
	            if (columnNames != null) {
	            	boolean found = false;
	            	Set<String> expressionItems = new HashSet<>();
	            	String selectedItem = expressionCombo.getValue();
	                for (String column : columnNames) {
	                	expressionItems.add(column);
	                    if (transformExpression != null && transformExpression.equals(column)) {
	                    	selectedItem = column;
	                    	found = true;
	                    }
	                }
	                if (!found && transformExpression != null) {
	                	expressionItems.add(transformExpression);
	                	selectedItem = transformExpression;
	                }
		            updateExpressionComboItems(expressionItems);
		            expressionCombo.setValue(selectedItem);
	            }
	    		formLayout.addFormItem(expressionCombo, "Optional source column that contains the time");
	    		addSpacer();
	        } else if (typeSelect.getValue().equals("columnsToRowsKey")) {
	        	generateTopFields("Columns To Rows ('columnsToRowsKey'): Convert column values from a single source row into a row per column value at the target. " +
                        "Two column mappings are needed to complete the work: use \"columnsToRowsKey\" to map which source column is used, " +
                        "and use \"columnsToRowsValue\" to map the value. The \"columnsToRowsKey\" mapping requires an expression in the format " +
                        "of \"column1=key1,column2=key2\" to list the source column names and which key value is stored in the target column.");

	            expressionEditor = UiUtils.createAceEditor();
	            expressionEditor.setSizeFull();
	            expressionEditor.setValue(transformExpression);
	            expressionEditor.setId("expression");
	            
	        	NativeLabel expressionLabel = new NativeLabel("Expression");
	        	expressionLabel.setFor(expressionEditor);
	            expressionLayout.add(expressionLabel);
	            expressionLayout.addAndExpand(expressionEditor);
	        } else if (typeSelect.getValue().equals("columnsToRowsValue")) {
	        	generateTopFields("Columns To Rows ('columnsToRowsValue'): Convert column values from a single source row into a row per column value at the target. " +
                        "Two column mappings are needed to complete the work: use \"columnsToRowsKey\" to map which source column is used, " +
                        "and use \"columnsToRowsValue\" to map the value. The \"columnsToRowsValue\" mapping sets the column's value at the target " +
                        "and allows an optional expression: \"changesOnly=true\" to convert only rows when the old and new values have changed; " +
                        "\"ignoreNulls=true\" to convert only rows that are not null.");
	        	
	        	changesOnly = new Checkbox("Changes Only");
	        	changesOnly.setSizeFull();
	        	
	        	ignoreNulls = new Checkbox("Ignore Nulls");
	        	ignoreNulls.setSizeFull();

	        	// With a comma, changesOnly is read from the text before it and ignoreNulls from
	        	// the text after it, which matches the order apply() writes them in.
	        	// "changesOnly=true,ignoreNulls=false" ticks only Changes Only. Without a comma
	        	// the whole string is searched, so "ignoreNulls=true" ticks only Ignore Nulls,
	        	// because the changesOnly key is absent.
	        	if (transformExpression != null) {
	        		if (transformExpression.contains("changesOnly")) {
	        			if (transformExpression.contains(",")) {
	        				if (transformExpression.substring(0, transformExpression.indexOf(",")).contains("true")) {
	        					changesOnly.setValue(true);
	        				} else {
	        					changesOnly.setValue(false);
	        				}
	        			} else {
	        				if (transformExpression.contains("true")) {
	        					changesOnly.setValue(true);
	        				} else {
	        					changesOnly.setValue(false);
	        				}
	        			}
	        		}
	        		
	        		if (transformExpression.contains("ignoreNulls")) {
	        			if (transformExpression.contains(",")) {
	        				if (transformExpression.substring(transformExpression.indexOf(",")+1).contains("true")) {
	        					ignoreNulls.setValue(true);
	        				} else {
	        					ignoreNulls.setValue(false);
	        				}
	        			} else {
	        				if (transformExpression.contains("true")) {
	        					ignoreNulls.setValue(true);
	        				} else {
	        					ignoreNulls.setValue(false);
	        				}
	        			}
	        		}
	        	}
	        	
	        	// Empty labels keep the checkboxes aligned with the labelled form items.
	        	formLayout.addFormItem(changesOnly, new NativeLabel());
	        	formLayout.addFormItem(ignoreNulls, new NativeLabel());
	        	
	        	addSpacer();
	        } else if (typeSelect.getValue().equals("parameter")) {
	        	generateTopFields(null);
	        	
	            // Parameter names come from the engine's parameter service when an engine exists,
	            // and otherwise from the static metadata of both parameter sets. The stored
	            // expression is selected when it is a known name; otherwise the first name after
	            // sorting is selected.
	            List parameterList = new ArrayList();
	            if (engine != null) {
	            	parameterList.addAll(engine.getParameterService().getAllParameters().keySet());
	            } else {
		            parameterList.addAll(ParameterConstants.getParameterMetaData().keySet());
		            parameterList.addAll(ConsoleConstants.getParameterMetaData().keySet());
	            }
	            Collections.sort(parameterList);

	            String selectedItem = null;
	            if (transformExpression != null && parameterList.contains(transformExpression)) {
	            	selectedItem = transformExpression;
	            } else {
	            	selectedItem = (String)parameterList.iterator().next();
	            }
	            
	            expressionSelect = new Select<>();
	    		expressionSelect.setItems((List<String>) parameterList.stream().map(Object::toString).collect(Collectors.toList()));
	    		expressionSelect.setWidth("50%");
	    		expressionSelect.setValue(selectedItem);

	    		formLayout.addFormItem(expressionSelect, "Parameters");
	    		addSpacer();
	        } else if (typeSelect.getValue().equals("math")) {
	        	generateTopFields("Mathematical Transform ('math'): This transformation allows you to perform mathematical equations in the transform expression.");

	            expressionEditor = UiUtils.createAceEditor();
	            expressionEditor.setSizeFull();
	            expressionEditor.setValue(transformExpression);
	            expressionEditor.setId("expression");
	            
	        	NativeLabel expressionLabel = new NativeLabel("Expression");
	        	expressionLabel.setFor(expressionEditor);
	            expressionLayout.add(expressionLabel);
	            expressionLayout.addAndExpand(expressionEditor);
	        } else if (typeSelect.getValue().equals("valueMap")) {
	        	generateTopFields("Value Map Transform ('valueMap'): This transformation allows for simple value substitutions through use of " +
	                    "the transform expression. The transform expression should consist of a space separated list of value pairs of the format sourceValue=TargetValue.");

	            expressionEditor = UiUtils.createAceEditor();
	            expressionEditor.setSizeFull();
	            expressionEditor.setValue(transformExpression);
	            expressionEditor.setId("expression");
	            
	        	NativeLabel expressionLabel = new NativeLabel("Expression");
	        	expressionLabel.setFor(expressionEditor);
	            expressionLayout.add(expressionLabel);
	            expressionLayout.addAndExpand(expressionEditor);
	        } else if (typeSelect.getValue().equals("additive")) {
	        	generateTopFields("Additive Transform ('additive'): This transformation type is used for numeric data. It computes the change " +
                        "between the old and new values on the source and then adds the change to the existing value in the target column. " +
                        "That is, target = target + multiplier (source_new - source_old), where multiplier is a constant found in the transform_expression " +
                        "(default is 1 if not specified). For example, if the source column changed from a 2 to a 4, the target column is currently 10, " +
                        "and the multiplier is 3, the effect of the transform will be to change the target column to a value of 16 ( 10+3*(4-2) => 16 ). " +
                        "Note that, in the case of deletes, the new column value is considered 0 for the purposes of the calculation.");

	    		beginField = new TextField();
	    		beginField.setWidth("50%");
	    		formLayout.addFormItem(beginField, "Multiplier");
	    		beginField.setValue(transformExpression == null ? "" : transformExpression);
	    		addSpacer();
	        } else if (typeSelect.getValue().equals("copy")) {
	        	generateTopFields("Copy Column Transform ('copy'): This transformation type copies the source column value to the target column. This is the default behavior.");
	    		addSpacer();
	        } else if (typeSelect.getValue().equals("copyIfChanged")) {
	        	generateTopFields("Copy If Changed Transform ('copyIfChanged'): This transformation will copy the value to the target column if the source value " +
                        "has changed. More specifically, the copy will occur if the the old value of the source does not equal the new value. If the old and new are, " +
                        "in fact, equal, then either the column will be ignored or the row will be ignored, based on the setting of the transform expression. " +
                        "If the transform expression is equal to the string 'IgnoreColumn', the column will be ignored; otherwise, the row will be ignored.");
	    		beginField = new TextField();
	    		beginField.setWidth("50%");
	    		formLayout.addFormItem(beginField, "Expression");
	    		beginField.setValue(transformExpression == null ? "" : transformExpression);
	    		addSpacer();
	        } else if (typeSelect.getValue().equals("identity")) {
	        	generateTopFields("Identity Transform ('identity'): This transformation allows you to insert into an identity column by computing a new identity, not copying the actual identity value from the source.");
	    		addSpacer();
	        } else if (typeSelect.getValue().equals("remove")) {
	        	generateTopFields("Remove Column Transform ('remove'): This transformation type removes the source column. This transform type is only valid for a table " +
                        "transformation type of 'IMPLIED' where all the columns from the source are automatically copied to the target.");
	    		addSpacer();
	        } else if (typeSelect.getValue().equals("isNull")) {
	        	generateTopFields("IsNull Value Transform ('isNull'): This transformation checks to see if the source value is null and if so replaces it with the provided value.");
	    		beginField = new TextField();
	    		beginField.setWidth("50%");
	    		formLayout.addFormItem(beginField, "Replacement Value");
	    		beginField.setValue(transformExpression == null ? "" : transformExpression);
	    		addSpacer();
	        } else if (typeSelect.getValue().equals("isEmpty")) {
	        	generateTopFields("Is Empty Transform ('isEmpty'): This transformation checks to see if a string is null or has a lenght of zero.  If either condition are met the replacement value will be used.");
	    		beginField = new TextField();
	    		beginField.setWidth("50%");
	    		formLayout.addFormItem(beginField, "Replacement Value");
	    		beginField.setValue(transformExpression == null ? "" : transformExpression);
	    		addSpacer();
	        } else if (typeSelect.getValue().equals("isBlank")) {
	        	generateTopFields("Is Blank Transform ('isBlank'): This transformation checks to see if a string is null or has a lenght of zero AFTER trim().  If either condition are met the replacement value will be used.");
	    		beginField = new TextField();
	    		beginField.setWidth("50%");
	    		formLayout.addFormItem(beginField, "Replacement Value");
	    		beginField.setValue(transformExpression == null ? "" : transformExpression);
	    		addSpacer();
	        } else if (typeSelect.getValue().equals("deletedColumns")) {
	        	generateTopFields("Deleted Columns ('deletedColumns'): For an update, returns a comma-separated list of columns names that were set to null.");
	    		addSpacer();
	        } else if (typeSelect.getValue().equals("json")) {
	        	generateTopFields("JSON Transform ('json'): This transformation converts the row to JSON format with options to exclude columns, add a data header, or add an ID.");
	    		
	    		// The stored expression is parsed into a key map, and this form reads the keys
	    		// excludeColumnNames, idColumnName, dataHeader and idHeader. A blank expression
	    		// leaves the map empty, which selects the No Header format.
	    		Map<String, String> transformExpressionMap = new HashMap<>();
	    		if (StringUtils.isNotBlank(transformExpression)) {
	    			transformExpressionMap.putAll(JsonColumnTransform.parseExpression(transformExpression));
	    		}
	    		
	    		// This local refers either to the ID column ComboBox, when column names are known,
	    		// or to thirdField otherwise, so the code below can fill and place the ID column
	    		// input without knowing which one it is.
	    		AbstractSinglePropertyField<?, String> expressionCombo;
	    		populateColumnNames();
	    		if (columnNames != null) {
		    		expressionMultiSelectCombo = new MultiSelectComboBox<>();
		    		expressionMultiSelectCombo.setWidthFull();

		            // The case-insensitive set makes "ID" and "id" one entry. Excluded names that
		            // are not table columns are still added, so every stored exclusion remains
		            // visible and selected.
		            Set<String> columnNameSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		            columnNameSet.addAll(Arrays.asList(columnNames));

		            Set<String> excludedColumnNameSet = new HashSet<>();
		            if (transformExpressionMap.containsKey("excludeColumnNames")) {
		            	excludedColumnNameSet.addAll(Arrays.asList(transformExpressionMap.get("excludeColumnNames").split(",")));
		            	columnNameSet.addAll(excludedColumnNameSet);
		            }
		            updateExpressionMultiSelectComboItems(new ArrayList<>(columnNameSet));
		    		expressionMultiSelectCombo.setValue(excludedColumnNameSet);
		    		
		    		formLayout.addFormItem(expressionMultiSelectCombo, "Excluded Column Names");
		    		
		    		expressionCombo = this.expressionCombo = new ComboBox<>();
		    		this.expressionCombo.setWidth("50%");

		            // The same case-insensitive set is refilled for the ID column choices, adding
		            // the stored ID column even when it is not among the source columns.
		            columnNameSet.clear();
		            columnNameSet.addAll(Arrays.asList(columnNames));
		            if (transformExpressionMap.containsKey("idColumnName")) {
		            	columnNameSet.add(transformExpressionMap.get("idColumnName"));
		            }
		            updateExpressionComboItems(columnNameSet);
	    		} else {
		    		// Without column names, exclusions are typed as one comma-separated string,
		    		// and apply() copies that string into the expression as it is.
		    		beginField = new TextField();
		    		beginField.setWidthFull();
		    		if (transformExpressionMap.containsKey("excludeColumnNames")) {
		    			beginField.setValue(transformExpressionMap.get("excludeColumnNames"));
		    		}
		    		formLayout.addFormItem(beginField, "Excluded Column Names (Comma-Separated)");
		    		
		    		expressionCombo = thirdField = new TextField();
		    		thirdField.setWidth("50%");
	    		}

	    		expressionRadioButtonGroup = new RadioButtonGroup<>("Format");
	    		expressionRadioButtonGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
	    		expressionRadioButtonGroup.setMinWidth("190px");
	    		expressionRadioButtonGroup.getStyle().set("margin-top", "8px");
	    		expressionRadioButtonGroup.setItems(JSON_NO_HEADER, JSON_DATA_HEADER, JSON_ID_AND_DATA_HEADER);
	            Label exampleLabel = new Label();
	            exampleLabel.getStyle()
	              .set("font-family", "monospace")
	              .set("font-size", "var(--lumo-font-size-xs)")
	              .set("white-space", "pre")
	              .set("margin-top", "20px");
	    		HorizontalLayout formatOptionsLayout = new HorizontalLayout(expressionRadioButtonGroup, exampleLabel);
	    		formLayout.add(formatOptionsLayout);
	    		
	    		secondField = new TextField();
	    		secondField.setWidth("50%");
	    		FormItem idHeaderItem = formLayout.addFormItem(secondField, "ID Header");

	    		FormItem idColumnItem = formLayout.addFormItem(expressionCombo, "ID Column");
	    		
	    		endField = new TextField();
	    		endField.setWidth("50%");
	    		FormItem dataHeaderItem = formLayout.addFormItem(endField, "Data Header");

				// The listener is added before the initial value is set below, so that first
				// setValue already shows the right header fields and example. No Header hides all
				// three header inputs, Data Header shows only the data header, and ID and Data
				// Header shows all three.
				expressionRadioButtonGroup.addValueChangeListener((ValueChangeListener & Serializable) event -> {
					boolean dataHeader = JSON_DATA_HEADER.equals(event.getValue());
					boolean idAndDataHeader = JSON_ID_AND_DATA_HEADER.equals(event.getValue());

					idHeaderItem.setVisible(idAndDataHeader);
					idColumnItem.setVisible(idAndDataHeader);
					dataHeaderItem.setVisible(dataHeader || idAndDataHeader);

					if (dataHeader) {
						exampleLabel.setText("{<br>  \"data_header\":{<br>    \"id\":\"example1\",<br>    \"first_name\":\"John\",<br>    \"last_name\":\"Doe\"<br>  }<br>}");
					} else if (idAndDataHeader) {
						exampleLabel.setText("{<br>  \"id_header\":\"example1\",<br>  \"data_header\":{<br>    \"id\":\"example1\",<br>    \"first_name\":\"John\",<br>    \"last_name\":\"Doe\"<br>  }<br>}");
					} else {
						exampleLabel.setText("{<br>  \"id\":\"example1\",<br>  \"first_name\":\"John\",<br>  \"last_name\":\"Doe\"<br>}");
					}
				});

	    		// The format is chosen from the stored keys. dataHeader together with idHeader
	    		// selects ID and Data Header, dataHeader alone selects Data Header, and no
	    		// dataHeader selects No Header.
	    		if (transformExpressionMap.containsKey("dataHeader")) {
	    			endField.setValue(transformExpressionMap.get("dataHeader"));

	    			if (transformExpressionMap.containsKey("idHeader")) {
		    			secondField.setValue(transformExpressionMap.get("idHeader"));
		    			expressionCombo.setValue(transformExpressionMap.get("idColumnName"));

		    			expressionRadioButtonGroup.setValue(JSON_ID_AND_DATA_HEADER);
		    		} else {
		    			expressionRadioButtonGroup.setValue(JSON_DATA_HEADER);
		    		}
	    		} else {
	    			expressionRadioButtonGroup.setValue(JSON_NO_HEADER);
	    		}

	    		addSpacer();
	        } else {
	       		// Any type not handled above, such as a custom or imported one, gets a plain
	       		// editor, and the flag tells apply() to read the expression from it.
	       		generateTopFields(null);

	        	expressionEditor = UiUtils.createAceEditor();
	            expressionEditor.setSizeFull();
	            expressionEditor.setValue(transformExpression);
	            expressionEditor.setId("expression");
	            
	        	NativeLabel expressionLabel = new NativeLabel("Expression");
	        	expressionLabel.setFor(expressionEditor);
	            expressionLayout.add(expressionLabel);
	            expressionLayout.addAndExpand(expressionEditor);
	            
	            customTransform = true;
	        }

	        // In read-only mode every input that has been created is locked. Null fields are
	        // skipped by setReadOnly(HasValue...), and fields left over from an earlier type are
	        // locked as well even though they are no longer shown.
	        if (readOnly) {
	            if (expressionEditor != null) {
	                expressionEditor.setReadOnly(true);
	            }
	            setReadOnly(expressionSelect, (HasValue) beginField, (HasValue) secondField, (HasValue) thirdField, (HasValue) endField, expressionCombo, 
	            		expressionRadioButtonGroup, expressionMultiSelectCombo, (HasValue) changesOnly, (HasValue) ignoreNulls);
	        }
	        
	        // The Source item exists only in panel mode, and it is hidden for types that take no
	        // source column. apply() then clears the source name for those types.
	        if (sourceColumnNameItem != null) {
	            sourceColumnNameItem.setVisible(typeUsesSourceColumn(getSelectedType()));	        	
	        }

	        addToSecondary(expressionLayout);
		}

		/**
		 * Recreates formLayout on every call, so it must run before a refresh() branch adds form
		 * items. A null help string adds no help text. In panel mode the help width follows the
		 * window, so a 1600px wide window gives 820px. The negative bottom margin pulls the form
		 * up under the text.
		 */
		private void generateTopFields(String helpString) {
			if (helpString != null) {
				helpSpan = new Span(helpString);
				if (transformColumn != null) {
					// Width set by the browser window size
					UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable) details -> {
						helpSpan.setWidth(details.getWindowInnerWidth()-780+"px");
					});
				}
				helpSpan.getStyle().set("margin-bottom", "-40px");
				expressionLayout.add(helpSpan);
			}

			HorizontalLayout horizontalLayout = new HorizontalLayout();
			formLayout = new FormLayout();
	        formLayout.setWidth("50%");
	        formLayout.setResponsiveSteps(new ResponsiveStep("0", 1, ResponsiveStep.LabelsPosition.TOP));

			Checkbox pk = new Checkbox(controller.getMessage("Primary Key"));
			pk.setWidthFull();
			if (transformColumn != null) {
				// In panel mode the Binder is given the column with setBean. Primary key, source,
				// target and include-on are bound by property name, and apply() finishes with
				// writeBean.
				binder = new Binder<>(TransformColumn.class);
				binder.setBean(transformColumn);
	
				binder.forField(pk).bind("pk");
	        	formLayout.addFormItem(pk, new NativeLabel());
	
	            ISymmetricDialect dbDialect = controller.getSymmetricEngine().getSymmetricDialect();
	            Table sourceTable = null;
	            Table targetTable = null;
	            // Source and target tables are looked up only when the panel holds exactly one
	            // transform table. A failed lookup is ignored, and the source and target then fall
	            // back to plain text fields.
	            if (editColumnsPanel.getTransformTables().keySet().size() == 1) {
		            TransformTable transformTable = editColumnsPanel.getTransformTables().keySet().iterator().next();
		            try {
						sourceTable = dbDialect.getPlatform().getTableFromCache(transformTable.getSourceCatalogName(), transformTable.getSourceSchemaName(), transformTable.getSourceTableName(), false);
						targetTable = dbDialect.getPlatform().getTableFromCache(transformTable.getTargetCatalogName(), transformTable.getTargetSchemaName(), transformTable.getTargetTableName(), false);
		            } catch(Exception e) {
		            	// Do nothing
		            }
	            }
	            if (sourceTable != null) {
		            List<String> sourceColumnNameList = new ArrayList<>();
		            for (Column col : sourceTable.getColumns()) {
		            	sourceColumnNameList.add(col.getName());
		            }
		
		            ComboBox<String> sourceColumnNameCombo = new ComboBox<>();
		    		// Filtering uses CommonUiUtils.isFilteredOut on each column name and the typed
		    		// text.
		    		sourceColumnNameCombo.setItems((ItemFilter<String> & Serializable) (columnName, filter) -> {
	    				return !CommonUiUtils.isFilteredOut(columnName, filter);
	    			}, sourceColumnNameList);
		
		            // As with the other combos, a typed name that is not in the list is added to
		            // the items and selected, so source columns the table does not report can
		            // still be entered.
		            sourceColumnNameCombo.addCustomValueSetListener((ComponentEventListener & Serializable) event -> {
			            Set<String> nameSet = sourceColumnNameCombo.getDataProvider().fetch(new Query<>()).collect(Collectors.toSet());
		        		nameSet.add(((ComboBoxBase.CustomValueSetEvent) event).getDetail());
			    		sourceColumnNameCombo.setItems((ItemFilter<String> & Serializable) (columnName, filter) -> {
		    				return !CommonUiUtils.isFilteredOut(columnName, filter);
		    			}, nameSet);
			            sourceColumnNameCombo.setValue(((ComboBoxBase.CustomValueSetEvent) event).getDetail());
		        	});
		            
		            sourceColumnName = sourceColumnNameCombo;
	            } else {
	            	sourceColumnName = new TextField(); 
	            }
	
	            ((HasSize) sourceColumnName).setWidth("50%");
	            binder.forField(sourceColumnName).bind("sourceColumnName");
	            sourceColumnNameItem = formLayout.addFormItem(sourceColumnName, controller.getMessage("Source"));
	            
	            NativeLabel targetColumnNameLabel = new NativeLabel(controller.getMessage("Target"));
	            targetColumnNameLabel.setClassName("required");
	            if (targetTable != null) {
		            List<String> targetColumnNameList = new ArrayList<>();
		            for (Column col : targetTable.getColumns()) {
		            	targetColumnNameList.add(col.getName());
		            }
		
		            ComboBox<String> targetColumnName = new ComboBox<>();
		    		targetColumnName.setItems((ItemFilter<String> & Serializable) (columnName, filter) -> {
	    				return !CommonUiUtils.isFilteredOut(columnName, filter);
	    			}, targetColumnNameList);
	    			targetColumnName.setWidth("50%");
		
		            targetColumnName.addCustomValueSetListener((ComponentEventListener & Serializable) event -> {
			            Set<String> nameSet = targetColumnName.getDataProvider().fetch(new Query<>()).collect(Collectors.toSet());
		        		nameSet.add(((ComboBoxBase.CustomValueSetEvent) event).getDetail());
		        		targetColumnName.setItems((ItemFilter<String> & Serializable) (columnName, filter) -> {
		    				return !CommonUiUtils.isFilteredOut(columnName, filter);
		    			}, nameSet);
			            targetColumnName.setValue(((ComboBoxBase.CustomValueSetEvent) event).getDetail());
		        	});
	    			
		            // A blank target name fails validation with the required message, and
		            // validate() then reports the failure and switches to this layout's tab.
		            binder.forField(targetColumnName)
		                .withValidator((SerializablePredicate & Serializable) value -> {
		                	return !StringUtils.isBlank((String)value);
		                }, controller.getMessage("The Target column is required.")).bind("targetColumnName");
		        	formLayout.addFormItem(targetColumnName, targetColumnNameLabel);
	            } else {
		            TextField targetColumnName = new TextField();
		            targetColumnName.setWidth("50%");
		            binder.forField(targetColumnName)
		                .withValidator((SerializablePredicate & Serializable) value -> {
		                	return !StringUtils.isBlank((String)value);
		                }, controller.getMessage("The Target column is required.")).bind("targetColumnName");
		        	formLayout.addFormItem(targetColumnName, targetColumnNameLabel);
	            }

	        	// ALL is only the value the select holds before binding; binding to the bean that
	        	// is already set loads the column's own include-on value into it.
	        	Select<IncludeOnType> includeOn = new Select<>();
	        	includeOn.setItems(IncludeOnType.values());
	        	includeOn.setValue(IncludeOnType.ALL);
	        	includeOn.setEmptySelectionAllowed(false); 
	        	includeOn.setWidth("50%");
	            binder.forField(includeOn).bind("includeOn");
	        	formLayout.addFormItem(includeOn, controller.getMessage("Transform On"));
			} else {
				canvasBinder = new Binder<>(ConfigCanvasTransformColumn.class);
				canvasBinder.setBean(canvasTransformColumn);

				// The primary key and order inputs are greyed out while the layout is disabled and
				// locked in read-only mode. They are bound to the canvas column's primaryKey and
				// transformOrder properties.
				boolean enabled = !typeSelect.getValue().equals(controller.getMessage("<disabled>"));
				pk.setEnabled(enabled);
				pk.setReadOnly(readOnly);
				canvasBinder.forField(pk).bind("primaryKey");
	        	formLayout.addFormItem(pk, new NativeLabel());

		        int transformColumnCount = transformColumnsDialog.getTransformColumnSet().size();
		        // The order field appears once the transform has more than one column, counting a
		        // new column that is not yet in the set. Two existing columns, or one existing
		        // column plus a new one, show it. Only digits can be typed, and an empty or
		        // non-integer value fails validation.
		        if (transformColumnCount > 1 || (isNew && transformColumnCount == 1)) {
		            TextField transformOrder = new TextField();
		            transformOrder.setWidth("50%");
		            transformOrder.setAllowedCharPattern("[0-9]");
		            transformOrder.setEnabled(enabled);
		            transformOrder.setReadOnly(readOnly);
		            canvasBinder.forField(transformOrder)
		            	.withConverter(new StringToIntegerConverter(controller.getMessage("Column Transform Order must be an integer.")))
		                .withValidator((SerializablePredicate & Serializable) value -> {
		                	return value != null;
		                }, controller.getMessage("%s is required.", "Column Transform Order"))
		                .bind("transformOrder");
		        	formLayout.addFormItem(transformOrder, controller.getMessage("Column Transform Order"));
		        }
			}

	        horizontalLayout.add(formLayout);
	        
			expressionLayout.add(horizontalLayout);
		}

		/**
		 * An expanding empty span fills the leftover height, keeping the form fields at the top of
		 * the pane.
		 */
		private void addSpacer() {
			expressionLayout.addAndExpand(new Span());
		}
		
		private void setReadOnly(HasValue<?, ?>... fields) {
			for (HasValue<?, ?> field : fields) {
				if (field != null) {
					field.setReadOnly(true);
				}
			}
		}
		
		/**
		 * Called again whenever the type changes, so the count shown tracks whether this layout is
		 * enabled.
		 */
		public Span createBadge() {
			Span badge = new Span(isEnabled() ? "1" : "0");
			badge.getElement().getThemeList().add("badge contrast small");
			badge.getStyle().set("margin-left", "8px");
			return badge;
		}
		
		/**
		 * Replaces all combo items with the given set, applying the same name filter as the other
		 * combos.
		 */
		private void updateExpressionComboItems(Set<String> itemSet) {
            ItemFilter<String> itemFilter = (ItemFilter<String> & Serializable) (item, filter) -> {
    			return !CommonUiUtils.isFilteredOut(item, filter);
    		};
    		expressionCombo.setItems(itemFilter, itemSet);
		}
		
		private void updateExpressionMultiSelectComboItems(Collection<String> itemCollection) {
            ItemFilter<String> itemFilter = (ItemFilter<String> & Serializable) (item, filter) -> {
    			return !CommonUiUtils.isFilteredOut(item, filter);
    		};
    		expressionMultiSelectCombo.setItems(itemFilter, itemCollection);
		}
		
		/**
		 * Fills the cache only while it is null, so a table that was not found is tried again on
		 * the next call. Panel mode reads the source table through the platform's DdlReader, and
		 * canvas mode copies the canvas table's source column names into an array.
		 */
		private void populateColumnNames() {
    		if (columnNames == null) {
	            if (transformTable != null) {
	                Table table = controller.getSymmetricEngine().getDatabasePlatform().getDdlReader().readTable(
	                		transformTable.getSourceCatalogName(), transformTable.getSourceSchemaName(), transformTable.getSourceTableName());
	                if (table != null) {
	                    columnNames = table.getColumnNames();
	                }
	            } else if (canvasTransformTable != null) {
	        		Set<String> columns = canvasTransformTable.getSourceColumnNames();
	                columnNames = columns.toArray(new String[columns.size()]);
	            }
    		}
		}

		/**
		 * Eight types work without a source column, and the form hides Source for them. apply()
		 * clears the source name for these types in panel mode and nulls it in canvas mode. For
		 * example, "copy" returns true and "json" returns false. The disabled entry is not in the
		 * list, so it returns true.
		 */
		private boolean typeUsesSourceColumn(String type) {
			return  !(type.equals("const") || type.equals("multiply") || type.equals("lookup") || type.equals("columnsToRowsKey") ||
					type.equals("columnsToRowsValue") || type.equals("parameter") || type.equals("deletedColumns") || type.equals("json"));
		}
		
		/**
		 * The script is wrapped as the body of a method named test so that plain statements parse.
		 * Parser.Line() returns true at the end of input, which ends the loop. The script is only
		 * parsed, never run, and any parse error's message is shown as the notification.
		 */
		public void validateBsh() {
			try {
				Parser parser = new Parser(new StringReader("test() { " + expressionEditor.getValue() + "}"));
				boolean done = false;
				while (!done) {
				    done = parser.Line();
				}
				CommonUiUtils.notify("Valid Bean Shell script.");
			} catch (Exception e) {
				CommonUiUtils.notify(e.getMessage());
			}
		}

		/**
		 * Runs the browser's focus() on the type list element.
		 */
		public void initFocus() {
			UI.getCurrent().getPage().executeJs("$0.focus()", typeSelect.getElement());
		}
		
		/**
		 * A disabled canvas layout passes without checks, because apply() writes nothing for it.
		 * Otherwise the binder must validate, and the multiply type also requires the column to be
		 * a primary key. On any failure the layout's tab is selected, a notification is shown, and
		 * false is returned.
		 */
		public boolean validate() {
			if (transformColumn == null && !isEnabled()) {
				return true;
			} else if ((binder != null ? binder : canvasBinder).validate().isOk()) {
				if (typeSelect.getValue().equals("multiply") && (transformColumn != null ? !transformColumn.isPk() : 
						!canvasTransformColumn.isPrimaryKey())) {
					if (tabs != null) {
						tabs.setSelectedTab(tabs.getTab(this));
					}
					CommonUiUtils.notify("Transform Column must be Primary Key for Multiplier");
					return false;
				} else {
					return true;
				}
			} else {
				if (tabs != null) {
					tabs.setSelectedTab(tabs.getTab(this));
				}
				CommonUiUtils.notify("Failed to Apply Changes", "Ensure that all fields are valid");
			}
			return false;
		}
		
		/**
		 * Turns the form back into a transform expression, reading from the field the current type
		 * uses. Types that have no expression input, such as trim, copy and identity, leave the
		 * expression null. The fields read here exist only after refresh() has run for the current
		 * type.
		 */
		public void apply() {
			String transformExpression = null;
			String type = typeSelect.getValue();
			
			if (type.equals("const") || type.equals("bsh") || type.equals("java") || type.equals("multiply") || type.equals("lookup") ||
					type.equals("columnsToRowsKey") || type.equals("math") || type.equals("valueMap")) {
				transformExpression = expressionEditor.getValue();
			} else if (type.equals("variable") || type.equals("parameter")) {
				transformExpression = expressionSelect.getValue();
			} else if (type.equals("substr")) {
				// Begin "2" and End "5" give "2,5". An empty End gives "2".
				transformExpression = beginField.getValue();
				if (StringUtils.isNotBlank(endField.getValue())) {
					transformExpression += ","+endField.getValue();
				}
			} else if (type.equals("bleft") || type.equals("left") || type.equals("additive") || type.equals("copyIfChanged")
					|| type.equals("isNull") || type.equals("isEmpty") || type.equals("isBlank")) {
				transformExpression = beginField.getValue();
			} else if (type.equals("clarionDateTime")) {
				transformExpression = expressionCombo.getValue();
			} else if (type.equals("columnsToRowsValue")) {
				// Both boxes ticked give "changesOnly=true,ignoreNulls=true", only the second
				// gives "ignoreNulls=true", and neither gives an empty string.
				transformExpression = "";
				if (changesOnly.getValue()) {
					transformExpression += "changesOnly="+"true";
				}
				if (ignoreNulls.getValue()) {
					if (changesOnly.getValue()) {
						transformExpression += ","+"ignoreNulls="+"true";
					} else {
						transformExpression += "ignoreNulls="+"true";
					}
				}
			} else if (type.equals("json")) {
				// Exclusions come from the multi-select when column names were found and from the
				// text field otherwise. An ID column is kept only for the ID and Data Header
				// format, and only when one was entered.
				Map<String, String> transformExpressionMap = new HashMap<>();

				if (columnNames != null && !expressionMultiSelectCombo.isEmpty()) {
					transformExpressionMap.put("excludeColumnNames", StringUtils.join(expressionMultiSelectCombo.getValue(), ","));
				} else if (columnNames == null && !beginField.isEmpty()) {
					transformExpressionMap.put("excludeColumnNames", beginField.getValue());
				}

				if (!expressionRadioButtonGroup.getValue().equals(JSON_NO_HEADER)) {
					transformExpressionMap.put("dataHeader", Objects.toString(endField.getValue(), ""));

					if (expressionRadioButtonGroup.getValue().equals(JSON_ID_AND_DATA_HEADER)) {
						transformExpressionMap.put("idHeader", Objects.toString(secondField.getValue(), ""));

						AbstractSinglePropertyField<?, String> field = (columnNames != null ? expressionCombo : thirdField);
						if (!field.isEmpty()) {
							transformExpressionMap.put("idColumnName", field.getValue());
						}
					}
				}

				// Each entry becomes a quoted key==value pair, and the pairs are joined by commas,
				// for example "dataHeader==data","idHeader==id". The order follows the HashMap, so
				// it is not fixed.
				transformExpression = transformExpressionMap.entrySet().stream()
                        .map(e -> "\""+e.getKey() + "=="+e.getValue()+"\"")
                        .collect(Collectors.joining(","));
			} else if (customTransform) {
				transformExpression = expressionEditor.getValue();
			}
				
			// Panel mode writes the type and expression directly. It clears the source name when
			// the Source item is hidden and then writes the bound fields; a validation failure
			// there is only logged.
			if (transformColumn != null) {
				transformColumn.setTransformType(type);
				transformColumn.setTransformExpression(transformExpression);
				if (!sourceColumnNameItem.isVisible()) {
					sourceColumnName.clear();
				}
				try {
					binder.writeBean(transformColumn);
				} catch (ValidationException e) {
					log.warn("Failed to write to transformColumn", e);
				}
			} else {
				// An enabled canvas layout writes its column. A type without a source column nulls
				// that column and raises clearSelection, and a new column is added to the dialog's
				// column set. An existing column whose layout is now disabled is removed from the
				// set, and a new disabled one is left out.
				if (isEnabled()) {
			        canvasTransformColumn.setTransformType(type);
			        canvasTransformColumn.setTransformExpression(transformExpression);
		            try {
		            	canvasBinder.writeBean(canvasTransformColumn);
		            } catch (ValidationException e) {
	    				log.warn("Failed to write to transform column", e);
		            }
					if (!typeUsesSourceColumn(type)) {
						canvasTransformColumn.setSourceColumnName(null);
						clearSelection = true;
					}
					if (isNew) {
						transformColumnsDialog.getTransformColumnSet().add(canvasTransformColumn);
					}
				} else if (!isNew) {
					transformColumnsDialog.getTransformColumnSet().remove(canvasTransformColumn);
				}
			}
		}

		public ConfigCanvasTransformColumn getCanvasTransformColumn() {
			return canvasTransformColumn;
		}

		public String getSelectedType() {
			return typeSelect.getValue();
		}
		
		/**
		 * A layout is disabled exactly when its list shows the disabled entry. The entry's text
		 * comes from the same controller message that the list was filled with.
		 */
		public boolean isEnabled() {
			return !controller.getMessage("<disabled>").equals(typeSelect.getValue());
		}

		/**
		 * The value is set from the server, so the type listener rebuilds the form and the badge
		 * but does not disable any other layout in turn.
		 */
		public void disable() {
			typeSelect.setValue(controller.getMessage("<disabled>"));
		}
	}
}
