/*
 * Provides a console screen that lists load filters in a grid and lets users with the right
 * privileges create, delete and edit them, plus a dialog for editing each filter's six event
 * scripts. The outer panel plugs into AbstractCrudPanel by overriding its hooks for titles, grid
 * columns, search filtering and privilege checks. It also adds an Edit Scripts button and a
 * double-click handler that open EditScriptsDialog for the selected LoadFilterNodeGroupLink. The
 * dialog hosts a ScriptPanel, which builds one ScriptEditor tab per script in a fixed order and,
 * for BSH filters, menus that insert variable names at the cursor. Saving copies the tab values
 * back onto the filter in that same tab order, hands it to the load filter service and refreshes
 * the grid. The outer fields cancelButton and escapeShortcut are shared: the dialog sets them and
 * each ScriptEditor toggles the Escape shortcut through them.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.AbstractCrudPanel;
import com.norsator.symmetric.console.ui.common.BuiltInVariableListener;
import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.ScriptEditorBase;
import com.norsator.symmetric.console.ui.common.ScriptEditorBase.ScriptMode;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.ExtendedClientDetails;
import com.vaadin.flow.component.tabs.TabsVariant;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.load.JavaDatabaseWriterFilter;
import org.norsator.symmetric.model.LoadFilter.LoadFilterType;
import org.norsator.symmetric.service.ILoadFilterService;
import org.norsator.symmetric.service.impl.LoadFilterService;
import org.norsator.symmetric.service.impl.LoadFilterService.LoadFilterNodeGroupLink;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.TabSheet;
import org.slf4j.Logger;

public class LoadFilterEditPanel extends AbstractCrudPanel implements ScreenPanel {

	private static final long serialVersionUID = 1L;

    /**
     * Created in addButtonsMiddle and null until the base class calls that hook, which is why some
     * methods check it for null.
     */
    Button editButton;
    /**
     * Self reference assigned in addButtonsMiddle so the lambdas that open EditScriptsDialog can
     * pass this panel, letting the dialog refresh the grid after a save.
     */
    LoadFilterEditPanel panel;
    /**
     * Set by each EditScriptsDialog as it is built, so these refer to the most recently opened
     * dialog; ScriptEditor removes and re-adds the Escape shortcut through them.
     */
    Button cancelButton;
    ShortcutRegistration escapeShortcut;
	
	public LoadFilterEditPanel(ConsoleController controller) {
		super("Dynamic actions taken during the data load can be configured here.  Bean shell scripts can be provided to take specific actions when events come through the data loader.", controller);
		// Replaces the base class's item click handling with a listener that keeps the selection
		// to the clicked row and opens the script editor on a double click.
		this.itemClickListenerRegistration.remove();
        defaultItemClickListener = (ItemClickEvent event) -> {
            grid.deselectAll();
            grid.select(event.getItem());
            // Only a double click from a user with read privilege on script filters opens the
            // dialog; a single click just changes the selection.
            if (event.getClickCount() == 2 && controller.getConsoleUser().hasPrivilegeRead("Edit Script Filters")) {
                if (event.getItem() != null) {                      
                    new EditScriptsDialog((LoadFilterNodeGroupLink) event.getItem(), panel).open();
                }
            }
        };
        grid.addItemClickListener(defaultItemClickListener);
	}
	
    @Override
    public String getTitleKey() {
        return "Load Filters";
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' Load Filter";
    }

    @Override
    public String getNewTitle() {
        return "New Load Filter";
    }
    
    @Override
    protected AbstractEditForm<LoadFilterNodeGroupLink> createForm(boolean newItemFlag) {
        return new LoadFilterForm(controller, grid.getSelectedItems(), newItemFlag);
    }  

    protected String getLoadFilterId(LoadFilterNodeGroupLink item) {
        return item.getLoadFilterId();
    }

    @Override
    protected void itemSelected() {
        // The Edit Scripts button is enabled only when exactly one row is selected and the user
        // has write privilege; with zero or several rows it is disabled.
        if (grid.getSelectedItems().size() == 1) {
            if (editButton != null) {
                if (controller.getConsoleUser().hasPrivilegeWrite("Edit Script Filters")) {
                    editButton.setEnabled(true);
                } else {
                    editButton.setEnabled(false);
                }
            }
        } else {
            editButton.setEnabled(false);
        }
        
        // When the button ends up disabled and the user lacks write privilege, a tooltip names the
        // user's role; otherwise any earlier tooltip is cleared so it does not linger after the
        // selection changes.
        if (!editButton.isEnabled() && !controller.getConsoleUser().hasPrivilegeWrite("Edit Script Filters")) {
            editButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        } else {
            editButton.getElement().removeAttribute("title");
        }
    }

    @Override
    protected void noItemsSelected() {
        if (editButton != null) {
            editButton.setEnabled(false);
        }
    }

    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        editButton = new Button(message("Edit Scripts"));
        editButton.getStyle().set("margin", "4px");
        
        panel = this;
        
        editButton.addClickListener((e) -> {
            // With several rows selected, the dialog opens for whichever one the selection's
            // iterator returns first.
            if (!grid.getSelectedItems().isEmpty()) {
                new EditScriptsDialog((LoadFilterNodeGroupLink) grid.getSelectedItems().iterator().next(), panel).open();
            }
        });
        
        // The button is added to the layout only for users with read privilege, so for others the
        // disabled state and tooltip set here are never shown.
        if (controller.getConsoleUser().hasPrivilegeRead("Edit Script Filters")) {
            editButton.setEnabled(true);
        } else {
            editButton.setEnabled(false);
            editButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Edit Script Filters")) {
            buttonLayout.add(editButton);
        }
        // Starts disabled because nothing is selected yet; itemSelected enables it later.
        noItemsSelected();
    }    

    @Override
    protected void initGrid() {
        grid = new Grid<>(LoadFilterNodeGroupLink.class);
    }

	@Override
    protected void fillGrid(Grid grid) {
        ILoadFilterService loadFilterService = controller.getSymmetricEngine().getLoadFilterService();
        
        // itemList is cleared before refilling so rows from an earlier search do not stay in the
        // grid.
        if (itemList != null) {
            itemList.clear();
        }
        // With search text, keeps only filters whose id contains it, ignoring case: searching 'Ab'
        // keeps 'myabc' but not 'a_b'. A blank search shows every filter the service returns.
        if (!StringUtils.isBlank(searchField.getValue())) {
            List<LoadFilterService.LoadFilterNodeGroupLink> allLoadFilters = loadFilterService.getLoadFilterNodeGroupLinks();
            for (LoadFilterService.LoadFilterNodeGroupLink loadFilter : allLoadFilters) {
                if (loadFilter.getLoadFilterId().toLowerCase().contains(searchField.getValue().toLowerCase())) {
                    itemList.add(loadFilter);
                }
            }
        } else {
            itemList = loadFilterService.getLoadFilterNodeGroupLinks();
        }
		grid.setItems(itemList);
	}
	
    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // Delete needs at least one selected row and write privilege on load filters; without the
        // privilege the reason is appended to the tooltip buffer the caller passed in.
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Load Filters")) {
                return true;
            } else {
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
                return false;
            }
        } else {
            return false;
        }
    }
    
    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Load Filters")) {
            return true;
        } else {
            // A user without a role is shown as 'unknown' in the tooltip instead of 'null'.
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null ) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        // Same check and tooltip as isNewEnabled; it does not look at the selection.
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Load Filters")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null ) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }
    
    @Override
    protected boolean gridCanBeModified() {
        // The grid counts as modifiable if the user can read either the load filter privilege or
        // the script filter privilege.
        return (controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Load Filters") || controller.getConsoleUser().hasPrivilegeRead("Edit Script Filters"));
    }

    @Override
    protected String getKeyColumn() {
        return "loadFilterId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = {"loadFilterId"};
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order, which sets the left-to-right column order; keys are
        // bean property names and values are the localized headers.
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("loadFilterId", controller.getMessage("Filter Id"));
        columns.put("nodeGroupLink", controller.getMessage("Group Link"));
        columns.put("loadFilterType", controller.getMessage("Type"));
        columns.put("targetCatalogName", controller.getMessage("Target Catalog"));
        columns.put("targetSchemaName", controller.getMessage("Target Schema"));
        columns.put("targetTableName", controller.getMessage("Target Table"));
        columns.put("loadFilterOrder", controller.getMessage("Filter Order"));
        columns.put("failOnError", controller.getMessage("Fail On Error"));
        columns.put("events", controller.getMessage("Events"));
        return columns;
    }

    @Override
    protected void hideColumns() {
        // The grid is built from the bean class, which creates a column for each property, so
        // these audit columns exist and are hidden here.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_load_filters";
    }

    @Override
    protected String getId(Object o) {
        // The cast holds because initGrid builds the grid for LoadFilterNodeGroupLink and fillGrid
        // only adds items of that type.
        return getLoadFilterId((LoadFilterNodeGroupLink)o);
    }

    /**
     * Editor used for every script tab; it accepts code for the writer filter and error handler
     * interfaces and compiles Java scripts inside a generated class.
     */
    class ScriptEditor extends ScriptEditorBase {

		private static final long serialVersionUID = 1L;

		public ScriptEditor() {
			super();
			setInterfaceClasses(IDatabaseWriterFilter.class, IDatabaseWriterErrorHandler.class);

	        // The toggler takes a boolean: on true it removes the dialog's Escape shortcut so
	        // Escape no longer presses Cancel, and on false it registers it again. The null checks
	        // keep the shortcut from being removed twice or added twice.
	        shortcutToggler = (e) -> {
	        	if(e && escapeShortcut != null){
	        		escapeShortcut.remove();
	        		escapeShortcut = null;
	        	} else if (!e && escapeShortcut == null){
	        		escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
	        	}
	        };
		}

		@Override
		protected int countHeaderLines() {
			return JavaDatabaseWriterFilter.countHeaderLines();
		}

		@Override
		protected void compile() throws Exception {
			// Wraps the editor text as the body of execute(context, table, data, error) in a
			// generated class implementing JavaLoadFilter, with imports for the load, data and
			// model packages, and asks the extension service to compile it. Since the wrapper adds
			// no return statement, the script itself must return a boolean.
			controller.getSymmetricEngine().getExtensionService()
				.getCompiledClass("import org.norsator.symmetric.load.*;\n" + 
						"import org.norsator.symmetric.io.data.*;\n" + 
						"import org.norsator.db.model.*;\n" + 
						"import java.util.*;\n" + 
						"public class JavaDatabaseWriterFilterExt implements JavaDatabaseWriterFilter.JavaLoadFilter { \n" + 
						"    public boolean execute(DataContext context, Table table, CsvData data, Exception error) {\n" + 
						"\n" + getValue() + "\n\n   }\n}\n");
		}		
	}

    /**
     * Layout holding the tabbed editors for one filter's six scripts, plus, for BSH filters, a bar
     * of menus that insert variable names.
     */
    class ScriptPanel extends VerticalLayout {

		private static final long serialVersionUID = 1L;

		protected TabSheet scriptTabs;
		
		/**
		 * Editor of the selected tab; assigned only by the tab change listener and used by the
		 * insert menus, validation and the constructor's last line.
		 */
		protected ScriptEditor currentEditor;
		
		protected List<ScriptEditor> editors;
		
		protected LoadFilterNodeGroupLink loadFilter;
		
		/**
		 * Data Variables menu item; null when the filter is not BSH or its target table cannot be
		 * read, which the tab listener checks.
		 */
		protected MenuItem dataVariablesItem;
		
		public ScriptPanel(LoadFilterNodeGroupLink loadFilter) {
			super();

			setSpacing(true);
			setSizeFull();
			getStyle().set("margin", "0");
			
			this.loadFilter = loadFilter;

			ComponentEventListener<ClickEvent<MenuItem>> addVariable;
			Map<String, Class<?>> builtInVariableMap = null;
			
			// BSH filters get the variable menus and the built-in variable listeners below; JAVA
			// filters get method signatures instead.
			boolean isBsh = loadFilter.getLoadFilterType().equals(LoadFilterType.BSH);
			if (isBsh) {
	            HorizontalLayout menuLayout = new HorizontalLayout();
				MenuBar builtInVariableMenu = new MenuBar();
				
				MenuItem builtInVariables = builtInVariableMenu.addItem(controller.getMessage("Built-in Variables"));
				builtInVariables.add(UiUtils.getDropdownIcon());
				
				// Inserts the variable name at the cursor, taking the menu text up to the first
				// space, so 'data - CsvData' inserts 'data'. With text 'abc' and cursor 1 the
				// result is 'adatabc'; a null editor value is replaced by the name alone.
				addVariable = (ClickEvent<MenuItem> event) -> {
					int i = currentEditor.getCursorPosition();
			        String text = currentEditor.getValue();
			        MenuItem item = event.getSource();			        
			        String variable = item.getText().substring(0, item.getText().indexOf(" "));
			        
			        if(text != null) {
			            currentEditor.setValue(text.substring(0, i) + variable + text.substring(i));
			        } else {
			            currentEditor.setValue(variable);
			        }
				};
				
				// Maps each menu label to the type of that script variable; the same map is given
				// to each BuiltInVariableListener below.
				builtInVariableMap = new HashMap<>();
				builtInVariableMap.put(controller.getMessage("context - DataContext"), DataContext.class);
				builtInVariableMap.put(controller.getMessage("data - CsvData"), CsvData.class);
				builtInVariableMap.put(controller.getMessage("engine - ISymmetricEngine"), ISymmetricEngine.class);
				builtInVariableMap.put(controller.getMessage("error - Exception"), Exception.class);
				builtInVariableMap.put(controller.getMessage("log - Logger"), Logger.class);
				builtInVariableMap.put(controller.getMessage("table - Table"), Table.class);
				
				List<String> variables = new ArrayList<>(builtInVariableMap.keySet());
				// HashMap order is unpredictable, so the labels are sorted before the submenu is
				// built.
				Collections.sort(variables);
				
				for (String variable : variables) {
				    builtInVariables.getSubMenu().addItem(variable, addVariable);
				}
				menuLayout.add(builtInVariableMenu);
				
				MenuBar dataVariableMenu = new MenuBar();
				
				// Reads the target table from the database so its columns can be offered; the Data
				// Variables menu is built only if the table is found.
				Table table = controller.getSymmetricEngine().getDatabasePlatform().getDdlReader().readTable(
                        loadFilter.getTargetCatalogName(),
                        loadFilter.getTargetSchemaName(),
                        loadFilter.getTargetTableName());
				
				if (table != null) {
				    dataVariablesItem = dataVariableMenu.addItem(controller.getMessage("Data Variables"));
				    dataVariablesItem.add(UiUtils.getDropdownIcon());
				    
	                String[] columnNames = table.getColumnNames();
	                String[] oldColumnNames = table.getColumnNames();
	                
	                // Each column also gets an 'old_' variant, and both lists are merged and
	                // sorted. For columns ID and NAME the sorted array is ID, NAME, old_ID,
	                // old_NAME, since uppercase letters sort before lowercase, and the menu shows
	                // them as ID, NAME, OLD_ID, OLD_NAME.
	                for(int i =0; i < oldColumnNames.length; i++){
	                    oldColumnNames[i] = "old_" + oldColumnNames[i];
	                }
	                
	                columnNames = (String[]) ArrayUtils.addAll(columnNames, oldColumnNames);
	                Arrays.sort(columnNames);
	                // Reassigns addVariable to a version that inserts the whole menu text, since
	                // column labels have no type suffix to strip; the built-in items already hold
	                // the earlier lambda.
	                addVariable = (ClickEvent<MenuItem> event) -> {
	                    int i = currentEditor.getCursorPosition();
	                    String text = currentEditor.getValue();
	                    MenuItem item = event.getSource();
	                    if(text != null) {
	                        currentEditor.setValue(text.substring(0, i) + item.getText() + text.substring(i));
	                    } else {
	                        currentEditor.setValue(item.getText());
	                    }
	                };
	                
	                for (String columnName : columnNames) {
	                    dataVariablesItem.getSubMenu().addItem(columnName.toUpperCase(), addVariable);
	                }
	                menuLayout.add(dataVariableMenu);
				} 

				add(menuLayout);
	        }


			scriptTabs = new TabSheet();
			scriptTabs.addThemeVariants(TabsVariant.LUMO_SMALL);
			scriptTabs.setSizeFull();
			// Keeps currentEditor on the selected tab and enables Data Variables only on the tabs
			// whose names match the Before Write and After Write captions.
			scriptTabs.addSelectedTabChangeListener((event) -> {
				TabSheet.EnhancedTab selectedTab = scriptTabs.getSelectedTab();
                currentEditor = (ScriptEditor) scriptTabs.getSelectedTab().getComponent();
				if (dataVariablesItem != null) {
				    String caption = selectedTab.getName();
				    dataVariablesItem.setEnabled(caption.equals(controller.getMessage("Before Write")) ||
	                        caption.equals(controller.getMessage("After Write")));
				}
            });

			// Tab creation order fixes the order in which saveScripts reads values back; adding,
			// removing or reordering tabs must be matched there and in the editors list.
			final ScriptEditor beforeWriteScriptEditor = createScriptEditor(controller.getMessage("Before Write"));
			final ScriptEditor afterWriteScriptEditor = createScriptEditor(controller.getMessage("After Write"));
			final ScriptEditor batchCompleteScriptEditor = createScriptEditor(controller.getMessage("Batch Complete"));
			final ScriptEditor batchCommitScriptEditor = createScriptEditor(controller.getMessage("Batch Commit"));
			final ScriptEditor batchRollbackScriptEditor = createScriptEditor(controller.getMessage("Batch Rollback"));
			final ScriptEditor handleErrorScriptEditor = createScriptEditor(controller.getMessage("Handle Error"));

			beforeWriteScriptEditor.setValue(loadFilter.getBeforeWriteScript());
			afterWriteScriptEditor.setValue(loadFilter.getAfterWriteScript());
			batchCompleteScriptEditor.setValue(loadFilter.getBatchCompleteScript());
			batchCommitScriptEditor.setValue(loadFilter.getBatchCommitScript());
			batchRollbackScriptEditor.setValue(loadFilter.getBatchRollbackScript());
			handleErrorScriptEditor.setValue(loadFilter.getHandleErrorScript());
			
			// For JAVA filters each editor is given the matching JavaDatabaseWriterFilter method,
			// looked up by name; for BSH filters each editor gets a listener tied to the built-in
			// variable map. A filter of any other type gets neither.
			if (isJavaFilter()) {
				beforeWriteScriptEditor.setMethod(findMethod("beforeWrite"));
				afterWriteScriptEditor.setMethod(findMethod("afterWrite"));
				batchCompleteScriptEditor.setMethod(findMethod("batchComplete"));
				batchCommitScriptEditor.setMethod(findMethod("batchCommitted"));
				batchRollbackScriptEditor.setMethod(findMethod("batchRolledback"));
				handleErrorScriptEditor.setMethod(findMethod("handleError"));
			} else if (isBsh) {
				beforeWriteScriptEditor.getEditor().addValueChangeListener(new BuiltInVariableListener(beforeWriteScriptEditor.getEditor(), builtInVariableMap));
				afterWriteScriptEditor.getEditor().addValueChangeListener(new BuiltInVariableListener(afterWriteScriptEditor.getEditor(), builtInVariableMap));
				batchCompleteScriptEditor.getEditor().addValueChangeListener(new BuiltInVariableListener(batchCompleteScriptEditor.getEditor(), builtInVariableMap));
				batchCommitScriptEditor.getEditor().addValueChangeListener(new BuiltInVariableListener(batchCommitScriptEditor.getEditor(), builtInVariableMap));
				batchRollbackScriptEditor.getEditor().addValueChangeListener(new BuiltInVariableListener(batchRollbackScriptEditor.getEditor(), builtInVariableMap));
				handleErrorScriptEditor.getEditor().addValueChangeListener(new BuiltInVariableListener(handleErrorScriptEditor.getEditor(), builtInVariableMap));
			}	
			
			// Same order as the tabs; closeWithConfirm walks this list to rebuild the joined text
			// it compares with originalScripts.
			editors = new ArrayList<>();
			editors.add(beforeWriteScriptEditor);
			editors.add(afterWriteScriptEditor);
			editors.add(batchCompleteScriptEditor);
			editors.add(batchCommitScriptEditor);
			editors.add(batchRollbackScriptEditor);
			editors.add(handleErrorScriptEditor);
			
			addAndExpand(scriptTabs);
			// currentEditor is assigned only by the tab change listener, so this line needs that
			// listener to have run during tab creation; it writes the Before Write script into the
			// selected editor again.
			currentEditor.setValue(loadFilter.getBeforeWriteScript());
		}
		
		/**
		 * The mode follows the filter type: JAVA for Java filters, BSH for all others. The method
		 * starts as null, and the constructor sets it afterwards for Java filters.
		 */
		protected ScriptEditor createScriptEditor(String caption) {
			ScriptEditor scriptEditor = new ScriptEditor();
			if (isJavaFilter()) {
				scriptEditor.setMode(ScriptMode.JAVA);
			} else {
				scriptEditor.setMode(ScriptMode.BSH);
			}
			scriptEditor.setMethod(null);
			scriptEditor.setSizeFull();
			scriptTabs.add(scriptEditor, caption);
			return scriptEditor;
		}
		
		public ScriptEditor getCurrentEditor() {
			return currentEditor;
		}
		
		public List<ScriptEditor> getEditors() {
			return editors;
		}

		/**
		 * Returns the first public method of JavaDatabaseWriterFilter with that name, or null if
		 * there is none; getMethods has no fixed order, so an overloaded name could return either
		 * overload.
		 */
		protected Method findMethod(String methodName) {
			Method[] methods = JavaDatabaseWriterFilter.class.getMethods();
			for (Method method : methods) {
				if (method.getName().equals(methodName)) {
					return method;
				}
			}
			return null;
		}

		protected void validateCurrent() {
			currentEditor.validate();
		}

		private final boolean isJavaFilter() {
			return loadFilter.getLoadFilterType() == LoadFilterType.JAVA;
		}		
		
		/**
		 * Reads the tabs in creation order, so the Nth tab's value goes to the Nth script; the
		 * casts assume the tab sheet holds only the six ScriptEditors.
		 */
		protected void saveScripts() {
			Iterator<Component> tabIterator = scriptTabs.iterator();
			loadFilter.setBeforeWriteScript(((ScriptEditor)tabIterator.next()).getValue());
			loadFilter.setAfterWriteScript(((ScriptEditor)tabIterator.next()).getValue());
			loadFilter.setBatchCompleteScript(((ScriptEditor)tabIterator.next()).getValue());
			loadFilter.setBatchCommitScript(((ScriptEditor)tabIterator.next()).getValue());
			loadFilter.setBatchRollbackScript(((ScriptEditor)tabIterator.next()).getValue());
			loadFilter.setHandleErrorScript(((ScriptEditor)tabIterator.next()).getValue());
		}
		
	}
    
	/**
	 * Modal dialog that edits one filter's scripts, warns before discarding changes and saves
	 * through the load filter service.
	 */
	class EditScriptsDialog extends Dialog {

		private static final long serialVersionUID = 1L;
		
		private final ScriptPanel scriptPanel;
		private final LoadFilterEditPanel panel;
		private VerticalLayout scriptsContainer;
        /**
         * Length-prefixed join of the scripts as they were when the dialog opened; see
         * joinScripts.
         */
        private String originalScripts;
        /**
         * Ctrl-M shortcut registered on the UI rather than the dialog, so it stays active until
         * closeWithConfirm removes it on the real close.
         */
        private ShortcutRegistration maximizeShortcut;

		public EditScriptsDialog(LoadFilterNodeGroupLink loadFilter, LoadFilterEditPanel panel) {
			scriptPanel = new ScriptPanel(loadFilter);
			this.panel = panel;
			// The six scripts are joined into one string to detect edits on close. Each script is
			// prefixed with its length, and a null script becomes the text "null". The editor
			// values are joined the same way in closeWithConfirm, so text moved between tabs
			// counts as a change.
			originalScripts = joinScripts(loadFilter.getBeforeWriteScript(),
	                loadFilter.getAfterWriteScript(),
	                loadFilter.getBatchCompleteScript(),
	                loadFilter.getBatchCommitScript(),
	                loadFilter.getBatchRollbackScript(),
	                loadFilter.getHandleErrorScript());
			
			setModal(true);
			setResizable(true);
			setCloseOnOutsideClick(false);

	        // Sizes the dialog from the browser's body size: a 1400 by 900 body gives a 1200px by
	        // 800px dialog. The callback runs after the browser replies, so the size is applied
	        // after the constructor returns.
	        UI.getCurrent().getPage().retrieveExtendedClientDetails((ExtendedClientDetails details) -> {
	                setWidth(details.getBodyClientWidth()-200 + "px");
	                setHeight(details.getBodyClientHeight()-100 + "px");
	            });

	        // Ctrl-M toggles the dialog between a maximized and the default size.
	        maximizeShortcut = UI.getCurrent().addShortcutListener(() -> {
	                // A width of '100%' marks the maximized state; any other width, including the
	                // pixel size set at open, counts as not maximized.
	                if (!"100%".equals(getWidth())) {
	                    setWidth("100%");
	                    setHeight("100%");
	                } else {
	                    UI.getCurrent().getPage().retrieveExtendedClientDetails((ExtendedClientDetails details) -> {
	                            setWidth(details.getBodyClientWidth()-200 + "px");
	                            setHeight(details.getBodyClientHeight()-100 + "px");
	                        });
	                }
	            }, Key.KEY_M, KeyModifier.CONTROL);
	        
			VerticalLayout content = new VerticalLayout();
	        content.setSizeFull();
	        content.setPadding(false);
	        add(content);
	        
            Label header = new Label(message("Scripts") + "<hr>");
            header.setWidthFull();
            header.getStyle().set("margin", null);
            content.add(header);

			scriptsContainer = new VerticalLayout();
			scriptsContainer.setSpacing(true);
			scriptsContainer.setWidthFull();
			scriptsContainer.setClassName("dialog-content");
			content.addAndExpand(scriptsContainer);

			scriptPanel.setHeight("250px");
			scriptsContainer.add(scriptPanel);
			scriptsContainer.expand(scriptPanel);

			HorizontalLayout buttonLayout = new HorizontalLayout();
			buttonLayout.setSpacing(true);
			
			Button validateButton = new Button(controller.getMessage("Validate"));
			validateButton.addClickListener((c) -> {
				scriptPanel.validateCurrent();
			});
			
			Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"), false);
			// Only a successful save logs the event, refreshes the grid and closes. Closing is
			// forced because originalScripts still holds the old text and would otherwise trigger
			// the discard prompt.
			saveButton.addClickListener((c) -> {
			    if (save()) {
                    addEvent("Load Filter Modified", loadFilter.getLoadFilterId());
                    this.panel.onRefresh();
                    closeWithConfirm(true);
                }
			});
			// Save is disabled without write privilege while the dialog opens with read privilege,
			// so read-only users can view and validate but not save.
			saveButton.setEnabled(controller.getConsoleUser().hasPrivilegeWrite("Edit Script Filters"));
			
			cancelButton = new Button(controller.getMessage("Cancel"));
			// Escape presses Cancel; the shared field lets ScriptEditor remove this shortcut and
			// add it back.
			escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
			cancelButton.addClickListener((c) -> {
			    closeWithConfirm(false);
			});
			
			buttonLayout.addAndExpand(new Span());
			buttonLayout.add(validateButton);
			buttonLayout.add(cancelButton);
			buttonLayout.add(saveButton);
			scriptsContainer.add(buttonLayout);
		}
		
        /**
         * Copies the tab values onto the filter object, then persists it. Any exception is logged
         * and shown as a notification, and false is returned so the dialog stays open; the filter
         * object keeps the copied values either way.
         */
        protected boolean save() {
            try {
                scriptPanel.saveScripts();
                controller.getSymmetricEngine().getLoadFilterService().saveLoadFilter(scriptPanel.loadFilter);
                return true;
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                CommonUiUtils.notify(message("Failed to save.  Please check settings and try again."));
            }

            return false;
        }

		/**
		 * Prefixes each script with its length and a colon, turning null into 'null': 'ab' and
		 * null give '2:ab4:null'. The prefix keeps boundaries distinct, so 'a','bc' gives
		 * '1:a2:bc' while 'ab','c' gives '2:ab1:c'.
		 */
		private String joinScripts(String... scripts) {
			StringBuilder joined = new StringBuilder();
			for (String script : scripts) {
				String text = String.valueOf(script);
				joined.append(text.length()).append(':').append(text);
			}
			return joined.toString();
		}

		@Override
		public void close() {
			closeWithConfirm(false);
		}
		
		public void closeWithConfirm(boolean force) {
			String scripts = "";
			// Joining each editor separately and concatenating gives the same text as one join
			// over all six, so the result matches originalScripts when nothing changed.
			for(ScriptEditor editor : scriptPanel.getEditors()){
				scripts = scripts + joinScripts(editor.getValue());
			}
            // Unless forced, any difference from the opened scripts asks for confirmation; a
            // confirmed answer calls this method again with force set.
            if (!force && (originalScripts != null || scripts != null)
                    && (originalScripts == null || !originalScripts.equals(scripts))) {
				ConfirmDialog.show(UI.getCurrent(), controller.getMessage("Close Editor?"),
						controller.getMessage("Changes will be lost.  Are you sure you want to close the script editor?"),
						controller.getMessage("Yes"), controller.getMessage("No"), new ConfirmDialog.ConfirmCloseListener() {
	
					private static final long serialVersionUID = 1L;
	
					@Override
					public void onClose(ConfirmDialog dialog) {
						if (dialog.isConfirmed()) {
							EditScriptsDialog.this.closeWithConfirm(true);
						}
					}
				});
			} else {
				// The UI-level Ctrl-M shortcut is removed before the real close so it no longer
				// acts on a closed dialog.
				maximizeShortcut.remove();
				super.close();
			}			
		}

	}
}
