/*
 * Provides the base for a tab whose main view is a multi-select table of beans with a toolbar
 * above it, and whose edit views open as closeable tabs. Each edit tab holds a form built by the
 * subclass's createForm. A refresh clears the table and asks the subclass to fill it. It then adds
 * the standard audit columns, reapplies the current filter text and clears the selection. The
 * table's value listener keeps lastSelection current, and edit, delete and button enablement all
 * read it. The constructor calls initTableColumns and getTitleKey, so those overrides run before
 * any subclass constructor body.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.ui.form.IForm;
import com.norsator.symmetric.console.ui.form.IFormListener;
import com.vaadin.data.Property;
import com.vaadin.data.util.AbstractBeanContainer;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.data.util.BeanItem;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ui.common.TabbedApplicationPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a base class that combines a table and a form together to provide a UI for navigating through a list and
 * editing individual items.  Implementing subclasses define the visible table columns, the key column and the filter
 * columns, and provide implementations to initialize the table, fill the table and create the form.
 *
 * @param <T> Java bean type of the items shown in the table
 */
public abstract class AbstractEditPanel<T> extends TabbedApplicationPanel implements IDescribed, IView {
	private static final long serialVersionUID = 1L;

	protected final Logger log = LoggerFactory.getLogger(getClass());

	protected Table table;

	protected TextField searchField;

	protected HorizontalLayout buttonLayout;

	protected Button newButton;

	protected Button editButton;

	protected Button deleteButton;

	protected Label displayLabel;

	/**
	 * Holds the selected rows as bean items, or null when nothing is selected. The table value
	 * listener rebuilds it on each selection change and refreshUI clears it; showEditTab,
	 * deleteSelectedItems and resetButtonLayout read it.
	 */
	protected Set<BeanItem<T>> lastSelection;

	/**
	 * Null when the one-argument constructor is used; it is only handed back by getDescriptionKey.
	 */
	protected String descriptionKey;

	protected IUIController controller;

	/**
	 * Kept in a field so subclasses can reach the same listener instance that the constructor
	 * registers on the table.
	 */
	protected ItemClickEvent.ItemClickListener defaultItemClickListener;

	public static final String CLIENT_CONFIG = "console.auth.config.client";

	/**
	 * Bound to Enter on the table; it reuses the edit button's click path instead of opening a tab
	 * itself.
	 */
	protected ShortcutListener editItemShortcutListener;

	//constructors
	public AbstractEditPanel(IUIController controller) {
		// Delegates with a null description key.
		this(null, controller);
	}

	//common abstract functionality
	abstract public String getNewTitle();
	abstract public String getEditTitle();
	abstract public String getTitleKey();

	/**
	 * Builds the toolbar widgets and the table before calling setMainTab, because buildMainTab
	 * places buttonLayout and table into the main layout.
	 */
	public AbstractEditPanel(String descriptionKey, IUIController controller) {
		this.descriptionKey = descriptionKey;
		this.controller = controller;
		editItemShortcutListener = new ShortcutListener("Edit", KeyCode.ENTER, null) {
			private static final long serialVersionUID = 1L;
			@Override
			public void handleAction(Object sender, Object target) {
				// The handler only runs on a key press, after the constructor has assigned
				// editButton. It acts only when the focused target is the table and the user has
				// write access.
				if (target instanceof Table && tableCanBeModified()) {
					editButton.click();
				}
			}
		};

		buttonLayout = new HorizontalLayout();
		buttonLayout.addStyleName("wrapping");
		buttonLayout.setSpacing(true);
		buttonLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);

		searchField = new TextField();
		searchField.setInputPrompt("Filter");
		searchField.addStyleName("inline-icon");
		searchField.setIcon(FontAwesome.SEARCH);
		// With lazy mode and a 200 ms timeout, search runs once typing pauses rather than on every
		// keystroke.
		searchField.setImmediate(true);
		searchField.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.LAZY);
		searchField.setTextChangeTimeout(200);
		searchField.addTextChangeListener(new FieldEvents.TextChangeListener() {
			public void textChange(FieldEvents.TextChangeEvent event) {
				search(event.getText());
			}
		});

		newButton = new Button(controller.getMessage("New"));
		newButton.addClickListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				// The form gets no selection here, so it starts as a new, empty item.
				EditFormLayout formLayout = new EditFormLayout(getNewTitle(), true, true);
				addCloseableTab(getNewTitle(), FontAwesome.EDIT, formLayout);
			}
		});

		editButton = new Button(controller.getMessage("Edit"));
		editButton.addClickListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				showEditTab();
			}
		});

		deleteButton = new Button(controller.getMessage("Delete"));
		// Starts disabled; resetButtonLayout later enables it according to isDeleteEnabled.
		deleteButton.setEnabled(false);
		deleteButton.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 1L;
			public void buttonClick(Button.ClickEvent event) {
				String message = "";
				// Picks the plural prompt when two or more rows are selected.
				if (lastSelection.size() > 1) {
					message = controller.getMessage("About to delete these rows.\n Are you sure?");
				} else {
					message = controller.getMessage("About to delete this row.\n Are you sure?");
				}
				ConfirmDialog.show(UI.getCurrent(), message, new ConfirmDialog.Listener() {
					private static final long serialVersionUID = 1L;

					@Override
					public void onClose(ConfirmDialog dialog) {
						// Rows are deleted only on confirmation; cancelling the dialog leaves the
						// table untouched.
						if (dialog.isConfirmed()) {
							deleteSelectedItems();
						}
					}
				});
			}
		});

		displayLabel = new Label();
		displayLabel.setSizeUndefined();

		table = UiUtils.createTable();
		// Because multi-select is on, the table value is a Set of item ids, which the value
		// listener below depends on.
		table.setMultiSelect(true);
		table.setImmediate(true);
		table.setSelectable(true);
		table.setColumnReorderingAllowed(true);
		table.setColumnCollapsingAllowed(true);
		initTableColumns(table);
		table.addValueChangeListener(new Property.ValueChangeListener() {
			private static final long serialVersionUID = -1L;

			@SuppressWarnings("unchecked")
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				// With multi-select on, the value is a set of item ids. An empty set sets
				// lastSelection back to null and resets the buttons.
				if (event.getProperty().getValue() instanceof Set) {
					Set<String> keys = (Set<String>)event.getProperty().getValue();
					if (keys.size() > 0) {
						lastSelection = new HashSet<BeanItem<T>>(keys.size());
						for (Object key : keys) {
							// The cast assumes the container holds BeanItem instances, as the
							// BeanContainer used elsewhere in this class does.
							BeanItem<T> item = (BeanItem<T>)table.getItem(key);
							lastSelection.add(item);
						}
						// The buttons are rebuilt first, so edit and delete enablement reflect the
						// new lastSelection before the subclass hook runs.
						resetButtonLayout();
						itemSelected();
					} else {
						lastSelection = null;
						resetButtonLayout();
						noItemsSelected();
					}
				}
			}
		});
		table.addShortcutListener(editItemShortcutListener);
		defaultItemClickListener = new ItemClickEvent.ItemClickListener() {
			private static final long serialVersionUID = -1L;

			@Override
			public void itemClick(ItemClickEvent event) {
				// Opens the edit tab for the whole lastSelection, which with multi-select may hold
				// more than the clicked row.
				if (tableCanBeModified() && event.isDoubleClick() && event.getItem() != null) {
					showEditTab();
				}
			}
		};
		table.addItemClickListener(defaultItemClickListener);
		table.setSizeFull();

		// These generators replace the raw Date values of the two audit columns with formatted
		// labels.
		table.addGeneratedColumn("lastUpdateTime", new DateColumnGenerator());
		table.addGeneratedColumn("createTime", new DateColumnGenerator());

		setMainTab(message(getTitleKey()), FontAwesome.TABLE, buildMainTab());
	}

	/**
	 * Uses a fresh form loaded with the current selection to perform the delete. It then reloads
	 * the table, which also clears the selection and rebuilds the buttons.
	 */
	protected void deleteSelectedItems() {
		IForm<T> form = createForm();
		form.resetForm(lastSelection);
		form.delete();
		onRefresh();
		updateDisplayLabel();
	}

	/**
	 * The table gets expand ratio 1 so it takes all spare height. In the bottom row, the expanding
	 * Select None link pushes the row-count label to the right edge.
	 */
	protected Component buildMainTab() {
		VerticalLayout layout = new VerticalLayout();
		layout.setMargin(true);
		layout.setSpacing(true);
		layout.setSizeFull();
		layout.addComponent(buttonLayout);
		layout.addComponent(table);
		layout.setExpandRatio(table, 1);
		HorizontalLayout hlayout = new HorizontalLayout();
		hlayout.setWidth(99, Sizeable.Unit.PERCENTAGE);
		layout.addComponent(hlayout);

		Button selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
		hlayout.addComponent(selectAllLink);
		selectAllLink.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 1L;

			public void buttonClick(Button.ClickEvent event) {
				// Each select call fires a value change, so lastSelection is rebuilt once per id.
				// Only ids that pass the current filter are selected.
				Collection<Object> itemIds = table.getItemIds();
				for (Object itemId : itemIds) {
					table.select(itemId);
				}
			}
		});
		Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
		hlayout.addComponent(selectNoneLink);
		hlayout.setExpandRatio(selectNoneLink, 1);
		selectNoneLink.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 1L;

			public void buttonClick(Button.ClickEvent event) {
				Collection<Object> itemIds = table.getItemIds();
				for (Object itemId : itemIds) {
					table.unselect(itemId);
				}
			}
		});
		hlayout.addComponent(displayLabel);
		return layout;
	}

	@SuppressWarnings("unchecked")
	protected void search(String searchText) {
		// Assumes fillTable or initTableColumns set a BeanContainer keyed by String as the data
		// source.
		BeanContainer<String, T> container = (BeanContainer<String, T>) table.getContainerDataSource();
		if (StringUtils.isNotBlank(searchText)) {
			// Clear the selection before filtering so rows hidden by the new filter do not stay
			// selected. The value listener then sets lastSelection back to null.
			table.setValue(null);
			// Existing filters are removed first so filters never stack. For example, typing "ab"
			// and then "abc" leaves only the "abc" filter; blank text just removes all filters.
			container.removeAllContainerFilters();
			container.addContainerFilter(new MultiPropertyFilter(searchText, getFilterColumns()));
		} else {
			container.removeAllContainerFilters();
		}
		updateDisplayLabel();
	}

	@SuppressWarnings("unchecked")
	protected void updateDisplayLabel() {
		BeanContainer<String, T> container = (BeanContainer<String, T>) table.getContainerDataSource();
		// Counts the ids the container currently exposes after filtering. For example, with 50
		// loaded rows and a filter matching 3, the label shows "Rows Returned: 3".
		displayLabel.setValue(controller.getMessage("Rows Returned") + ": " + container.getItemIds().size());
	}

	/**
	 * Empty hooks that subclasses override to react after the buttons have been rebuilt for a
	 * selection change.
	 */
	protected void itemSelected() { }
	protected void noItemsSelected() { }

	protected void showEditTab() {
		if (lastSelection != null) {

			String caption = null;
			// More than one row gives a fixed bulk caption. A single row uses getEditTitle as a
			// message key with the row's id as its argument.
			if (lastSelection.size() > 1) {
				caption = "Bulk Edit";
			} else {
				caption = controller.getMessage(getEditTitle(), getId((T)lastSelection.iterator().next().getBean()));
			}
			EditFormLayout formLayout = new EditFormLayout(caption, lastSelection, true, true);
			addCloseableTab(caption, FontAwesome.EDIT, formLayout);
		}
	}

	//many tables have a unique ID, but a select few do not.  So we provide a default implementation.
	protected String getId(T item) {
		// Return the row's key here to fill the single-item edit caption; the default gives an
		// empty id.
		return "";
	}

	public String getDescriptionKey() {
		return descriptionKey;
	}

	/**
	 * Rebuilds the toolbar from scratch on each call, left to right: New, left hooks, a separator,
	 * Edit, Delete, middle hooks, an expanding spacer, right hooks and the search field. Without
	 * write access, only the spacer, right hooks and search field remain.
	 */
	protected void resetButtonLayout() {
		buttonLayout.removeAllComponents();
		boolean canModify = tableCanBeModified();
		if (canModify) {
			buttonLayout.addComponent(newButton);
			addButtonsLeft(buttonLayout);
			Label separator = new Label(" ");
			separator.setStyleName("vrule");
			separator.setHeight(100, Sizeable.Unit.PERCENTAGE);
			separator.setWidthUndefined();
			buttonLayout.addComponent(separator);
		}
		if (canModify) {
			buttonLayout.addComponent(editButton);
			// Edit is enabled only while at least one row is selected.
			editButton.setEnabled(lastSelection != null && lastSelection.size() > 0);
			// isDeleteEnabled may append a reason to this buffer, and that text becomes the delete
			// button's tooltip.
			StringBuffer tooltip = new StringBuffer();
			deleteButton.setEnabled(isDeleteEnabled(tooltip));
			deleteButton.setDescription(tooltip.toString());
			buttonLayout.addComponent(deleteButton);
			addButtonsMiddle(buttonLayout);
		}
		Label spacer = new Label();
		buttonLayout.addComponent(spacer);
		buttonLayout.setExpandRatio(spacer, 1);
		addButtonsRight(buttonLayout);
		buttonLayout.addComponent(searchField);
	}

	/**
	 * Gates the New, Edit and Delete buttons, the Enter shortcut, double-click editing and the
	 * form's Save button.
	 */
	protected boolean tableCanBeModified() {
		return controller.hasWriteAccess();
	}

	/**
	 * Returns whether Delete is enabled for the current lastSelection and may write a tooltip
	 * explaining the result into the buffer.
	 */
	protected abstract boolean isDeleteEnabled(StringBuffer tooltip);

	protected void addButtonsLeft(HorizontalLayout buttonLayout) {
	}

	protected void addButtonsMiddle(HorizontalLayout buttonLayout) {
	}

	protected void addButtonsRight(HorizontalLayout buttonLayout) {
	}

	/**
	 * Content of one edit tab: a toolbar over a split panel with the form on the left and help
	 * HTML on the right. It also listens to the form to update the table after a save or delete.
	 */
	class EditFormLayout extends VerticalLayout implements IFormListener<T> {
		private static final long serialVersionUID = 1L;
		IForm<T> form;
		Button helpButton;
		Button advancedOptionsButton;
		Button saveButton;
		Button cancelButton;
		HorizontalSplitPanel hsplit;
		/**
		 * Position saved by hideHelp and restored by showHelp. showHelp only runs once the caption
		 * reads "Show Help", which hideHelp sets, so the value has always been saved by then.
		 */
		float lastSplitPosition;
		Label helpTextLabel;

		public EditFormLayout(String caption, boolean save, boolean cancel) {
			this(caption, null, save, cancel);
		}

		/**
		 * A null selection makes the form start as a new item; otherwise it is loaded with the
		 * given rows.
		 */
		public EditFormLayout(String caption, Set<BeanItem<T>> selection, boolean save, boolean cancel) {
			form = AbstractEditPanel.this.createForm();
			form.setFormListener(this);
			form.resetForm(selection);
			if (UiUtils.hasHelpHtml()) {
				helpButton = UiUtils.createLinkButton("Hide Help", new Button.ClickListener() {
					private static final long serialVersionUID = 1L;
					public void buttonClick(Button.ClickEvent event) {
						// The caption text doubles as the toggle state.
						if (helpButton.getCaption().equals("Hide Help")) {
							hideHelp();
						} else {
							showHelp();
						}
					}
				});
			}
			advancedOptionsButton = UiUtils.createLinkButton("Show Advanced Options", new Button.ClickListener() {
				private static final long serialVersionUID = 1L;
				public void buttonClick(Button.ClickEvent event) {
					// The choice is also stored in the controller, so later edit tabs open in the
					// same advanced mode.
					if (advancedOptionsButton.getCaption().equals("Show Advanced Options")) {
						form.setAdvancedOptionsVisible(true);
						controller.setShowAdvanced(true);
						advancedOptionsButton.setCaption(controller.getMessage("Hide Advanced Options"));
					} else {
						form.setAdvancedOptionsVisible(false);
						controller.setShowAdvanced(false);
						advancedOptionsButton.setCaption("Show Advanced Options");
					}
					updateHelpTextLabel();
				}
			});
			saveButton = new Button(controller.getMessage("Save"));
			saveButton.addClickListener(new Button.ClickListener() {
				private static final long serialVersionUID = 1L;
				@Override
				public void buttonClick(Button.ClickEvent event) {
					// The tab closes only when submitForm reports success, so a failed submit
					// keeps the user's input open.
					if (form.submitForm()) {
						AbstractEditPanel.this.removeComponent(EditFormLayout.this);
					}
				}
			});
			cancelButton = new Button(controller.getMessage("Cancel"));
			// Escape triggers Cancel, which discards the form changes and closes the tab.
			cancelButton.setClickShortcut(KeyCode.ESCAPE);
			cancelButton.addClickListener(new Button.ClickListener() {
				private static final long serialVersionUID = 1L;
				@Override
				public void buttonClick(Button.ClickEvent event) {
					// Changes are discarded before the tab is removed, and advanced options are
					// hidden again for the next time this form is shown.
					form.discardChanges();
					if (form.getAdvancedOptionsSet() != null) {
						//if there are advanced options, make sure we reset to hide them for the next time we come back.
						form.setAdvancedOptionsVisible(false);
						advancedOptionsButton.setCaption("Show Advanced Options");
					}
					AbstractEditPanel.this.removeComponent(EditFormLayout.this);
					updateHelpTextLabel();
				}
			});

			HorizontalLayout toolbarLayout = new HorizontalLayout();
			toolbarLayout.setWidth("100%");
			toolbarLayout.setSpacing(true);
			addComponent(toolbarLayout);

			//add form appropriate action buttons
			if (tableCanBeModified() && save) {
				toolbarLayout.addComponent(saveButton);
			}
			if (cancel) {
				toolbarLayout.addComponent(cancelButton);
			}

			Label spacer = new Label();
			toolbarLayout.addComponent(spacer);
			toolbarLayout.setExpandRatio(spacer, 1);

			// The advanced link appears only when the form has advanced options and is not a bulk
			// form.
			if (!form.getAdvancedOptionsSet().isEmpty()
					&& !form.isBulkForm()) {
				//only put the advanced option link if there are some advanced options.
				toolbarLayout.addComponent(advancedOptionsButton);
			}

			if (helpButton != null) {
				toolbarLayout.addComponent(helpButton);
			}

			hsplit = new HorizontalSplitPanel();

			Panel leftPanel = new Panel(caption);
			leftPanel.setStyleName("form");
			leftPanel.setHeight("100%");
			//put the form inside a vertical layout
			VerticalLayout leftVert = new VerticalLayout();
			leftVert.addComponent(form);
			leftPanel.setContent(leftVert);
			hsplit.setFirstComponent(leftPanel);

			Panel rightPanel = new Panel("Help");
			rightPanel.setHeight("100%");
			rightPanel.setStyleName("help");
			VerticalLayout rightVert = new VerticalLayout();
			rightVert.setMargin(true);
			rightPanel.setContent(rightVert);
			hsplit.setSecondComponent(rightPanel);

			helpTextLabel = new Label();
			helpTextLabel.setContentMode(ContentMode.HTML);
			updateHelpTextLabel();
			rightVert.addComponent(helpTextLabel);

			// Help starts collapsed when no help HTML exists or the "console.help.show" parameter
			// is off.
			if (!UiUtils.hasHelpHtml() ||
					!controller.getSymmetricEngine().getParameterService().is("console.help.show")) {
				//only show the help if help is available and it hasn't been disabled by a config parameter.
				hideHelp();
			}

			addComponent(hsplit);
			setExpandRatio(hsplit, 1);
			setSpacing(true);
			setMargin(true);
			setSizeFull();
			
			// Replays the stored advanced-mode choice: the button starts with the "Show" caption,
			// so one click turns advanced options on.
			if (controller.isShowAdvanced()) {
				advancedOptionsButton.click();
			}

		}
		@Override
		public void formCleared() {
		}
		/**
		 * Reloads the table and the row count after the form deletes items.
		 */
		@Override
		public void formDeleted() {
			onRefresh();
			updateDisplayLabel();
		}
		@SuppressWarnings("unchecked")
		@Override
		public void formSaved(Set<BeanItem<T>> items) {
			// A saved item whose id is not in the table is new. The table is reloaded, and if the
			// id then appears, that row is selected and scrolled to the top of the page. Edits to
			// existing or multiple rows only redraw cached rows.
			if (items.size() == 1) {
				BeanContainer<String, T> container = (BeanContainer<String, T>) AbstractEditPanel.this.table
						.getContainerDataSource();
				AbstractBeanContainer.BeanIdResolver<String, T> resolver = container.getBeanIdResolver();
				String id = resolver.getIdForBean(items.iterator().next().getBean());
				if (!table.containsId(id)) {
					onRefresh();
					if (table.containsId(id)) {
						Set<String> selected = new HashSet<String>();
						selected.add(id);
						table.setValue(selected);
						table.setCurrentPageFirstItemId(id);
					}
				}
			}
			AbstractEditPanel.this.table.refreshRowCache();
			updateDisplayLabel();
		}

		protected void hideHelp() {
			// Sets the split to 100 percent so the form fills the tab, and locks it so the hidden
			// help pane cannot be dragged open.
			lastSplitPosition = hsplit.getSplitPosition();
			hsplit.setSplitPosition(100f);
			hsplit.setLocked(true);
			if (helpButton != null) {
				helpButton.setCaption("Show Help");
			}
		}
		protected void showHelp() {
			hsplit.setSplitPosition(lastSplitPosition);
			hsplit.setLocked(false);
			if (helpButton != null) {
				helpButton.setCaption("Hide Help");
			}
		}

		protected void updateHelpTextLabel() {
			// Help text includes the advanced section when advanced options are showing or the
			// form is a bulk form.
			if (UiUtils.hasHelpHtml()) {
				String html = UiUtils.getHelpHtml(form.getHelpSectionName(),
						advancedOptionsButton.getCaption().equals(controller.getMessage("Hide Advanced Options")) || form.isBulkForm());
				helpTextLabel.setValue(html);
			}
		}
		@Override
		public IForm<?> getForm() {
			return form;
		}
	}

	protected abstract IForm<T> createForm();
	protected abstract void initTableColumns(Table table);
	protected abstract void fillTable(Table table);
	protected abstract Map<String,String> getVisibleTableColumns();
	protected abstract String getKeyColumn();
	protected abstract String[] getFilterColumns();
	/**
	 * Null means no column widths are set.
	 */
	protected Map<String, Integer> getColumnWidths() { return null; }
	/**
	 * The returned list must be mutable, because configureTableColumns adds the audit columns to
	 * it.
	 */
	protected List<String> getCollapsedTableColumns() { return new ArrayList<String>(); };

	/**
	 * Adds the three audit columns after the subclass's columns, so the map order decides their
	 * position. It also collapses them by default. The map from getVisibleTableColumns must
	 * therefore be mutable.
	 */
	protected void configureTableColumns(Table table) {
		//inject standard columns
		Map<String, String> visibleColumns = getVisibleTableColumns();
		visibleColumns.put("lastUpdateTime", controller.getMessage("Last Updated"));
		visibleColumns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
		visibleColumns.put("createTime", controller.getMessage("Created"));

		table.setVisibleColumns(visibleColumns.keySet().toArray());
		for (String key : visibleColumns.keySet()) {
			table.setColumnHeader(key, visibleColumns.get(key));
		}

		List<String> collapsed = getCollapsedTableColumns();
		collapsed.add("lastUpdateTime");
		collapsed.add("lastUpdateBy");
		collapsed.add("createTime");
		for (String key : collapsed) {
			table.setColumnCollapsed(key, true);
		}

		Map<String, Integer> columnWidths = getColumnWidths();
		if (columnWidths != null) {
			for (String columnName : columnWidths.keySet()) {
				table.setColumnWidth(columnName, columnWidths.get(columnName));
			}
		}
	}

	/**
	 * Any parameters are ignored; each refresh reloads the whole table.
	 */
	@Override
	public void onRefresh(Object... params) {
		refreshUI();
	}

	protected void refreshUI() {
		try {
			// The table is emptied and refilled before columns are configured, so the
			// visible-column ids refer to loaded properties.
			table.removeAllItems();
			fillTable(table);
			configureTableColumns(table);
			// Reapplies the current filter text so a reload keeps the user's filter.
			search((String)searchField.getValue());
			updateDisplayLabel();
			// The selection is reset after the reload and the buttons are rebuilt to match.
			lastSelection = null;
			noItemsSelected();
			resetButtonLayout();
		} catch (Exception ex) {
			// Failures are logged and shown to the user instead of propagating out of the refresh.
			log.error(ex.getMessage(), ex);
			UiUtils.notify(ex);
		}
	}

	@Override
	public boolean onExit(Runnable exitClosure) {
		// Always allows leaving this view; the exit closure is not used.
		return true;
	}
	@Override
	public void applicationClosing() {
	}

	protected String message(String messageKey) {
		return controller.getMessage(messageKey);
	}

	/**
	 * Renders a column by reading the item property with the same id as the column and formatting
	 * it as a date and time.
	 */
	public class DateColumnGenerator implements Table.ColumnGenerator {
		private static final long			serialVersionUID	= 1L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			@SuppressWarnings("unchecked")
			BeanItem<T> item = (BeanItem<T>)source.getItem(itemId);
			// The cast requires the column's property to hold a java.util.Date.
			Date date = (Date) item.getItemProperty(columnId).getValue();
			return new Label(UiUtils.formatDateTime(date));
		}
	};

	/**
	 * No-op by default.
	 */
	@Override
	public void onBackgroundRefresh(ISymmetricEngine engine) {
		//Override for background refresh
	}
}
