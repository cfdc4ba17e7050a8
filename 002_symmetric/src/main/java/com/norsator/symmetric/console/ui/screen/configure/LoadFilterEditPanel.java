/*
 * Lists the load filters from the engine's load filter service in a sortable table and lets the
 * user edit each filter's per-event scripts in a modal window. fillTable fills a BeanContainer
 * keyed by filter id. Selecting exactly one row enables Edit Scripts, and that button or a
 * double-click opens a ScriptsWindow for the first selected bean. Inside the window, ScriptsLayout
 * keeps one editor in step with the filter object as the script type changes. Save copies the
 * current text into the filter, persists it and then refreshes the panel. For Java filters,
 * FilterScriptEditor wraps the text in a class and compiles it to validate it.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.AbstractScriptEditor;
import com.norsator.symmetric.console.ui.common.CaseInsensitiveItemSorter;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.form.IForm;
import com.norsator.symmetric.console.ui.form.LoadFilterForm;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.data.util.BeanItem;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.Page;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.window.WindowMode;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Table;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.load.JavaDatabaseWriterFilter;
import org.norsator.symmetric.model.LoadFilter;
import org.norsator.symmetric.service.ILoadFilterService;
import org.norsator.symmetric.service.impl.LoadFilterService.LoadFilterNodeGroupLink;

public class LoadFilterEditPanel extends AbstractEditPanel<LoadFilterNodeGroupLink> implements ITitled {

    private static final long serialVersionUID = 1L;

    /**
     * Created only in addButtonsMiddle and null before that, which is why noItemsSelected checks
     * it for null.
     */
    Button editScriptsButton;
    /**
     * Set to this in addButtonsMiddle so the anonymous listeners can hand the panel to
     * ScriptsWindow, which calls onRefresh on it after a successful save.
     */
    LoadFilterEditPanel loadFilterPanel;
    
    public LoadFilterEditPanel(IUIController controller) {
        super("Dynamic actions taken during the data load can be configured here.  Bean shell scripts "
                + "can be provided to take specific actions when events come through the data loader.", controller);
        // The inherited click listener is removed before the replacement is assigned and
        // registered, so only the replacement reacts to table clicks.
        table.removeItemClickListener(defaultItemClickListener);
        defaultItemClickListener = new ItemClickEvent.ItemClickListener() {
            private static final long serialVersionUID = -1L;
            @SuppressWarnings("unchecked")
            public void itemClick(ItemClickEvent event) {
                // Single clicks are ignored. The filter that opens comes from the first element of
                // lastSelection, not from the clicked item.
                if (event.isDoubleClick() && event.getItem() != null) {
                    // Elements of lastSelection are cast to BeanItem because the table's data
                    // source is the BeanContainer built in fillTable.
                    ScriptsWindow window = new ScriptsWindow((LoadFilterNodeGroupLink)((BeanItem<LoadFilterNodeGroupLink>) lastSelection.iterator().next()).getBean(), loadFilterPanel);
                    UI.getCurrent().addWindow(window);
                }
            }
        };
        table.addItemClickListener(defaultItemClickListener);
    }

    @Override
    public String getTitleKey() {
        return "Load Filters";
    }

    @Override
    public String getEditTitle() {
        return "Edit Load Filter";
    }

    @Override
    public String getNewTitle() {
        return "New Load Filter";
    }

    @Override
    protected IForm<LoadFilterNodeGroupLink> createForm() {
        return new LoadFilterForm(controller);
    }

    @Override
    protected String getId(LoadFilterNodeGroupLink loadFilter) {
        return loadFilter.getLoadFilterId();
    }

    @Override
    protected void itemSelected() {
        // Scripts are edited for one filter at a time, so zero rows or two or more rows disable
        // the button.
        if (lastSelection.size() == 1 ) {
            editScriptsButton.setEnabled(true);
        } else {
            editScriptsButton.setEnabled(false);
        }
    }
    
    @Override
    protected void noItemsSelected() {
        // The button field is assigned only in addButtonsMiddle, so this guard covers calls made
        // before it exists.
        if (editScriptsButton != null) {
            editScriptsButton.setEnabled(false);
        }
    }
    
    @Override
    protected void addButtonsMiddle(HorizontalLayout buttonLayout) {
        editScriptsButton = new Button(message("Edit Scripts"));
        loadFilterPanel = this;
        editScriptsButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 1L;
            @SuppressWarnings("unchecked")
            public void buttonClick(ClickEvent event) {
                // Only null is checked here. The button itself stays disabled by itemSelected
                // unless exactly one row is selected.
                if (lastSelection != null) {
                    ScriptsWindow window = new ScriptsWindow((LoadFilterNodeGroupLink)((BeanItem<LoadFilterNodeGroupLink>) lastSelection.iterator().next()).getBean(), loadFilterPanel);
                    UI.getCurrent().addWindow(window);
                }
            }
        });
        buttonLayout.addComponent(editScriptsButton);
        // The new button starts disabled until a single row is selected.
        noItemsSelected();
    }

    @Override
    protected void fillTable(Table table) {
        ILoadFilterService service = controller.getSymmetricEngine().getLoadFilterService();
        BeanContainer<String, LoadFilterNodeGroupLink> container = new BeanContainer<String, LoadFilterNodeGroupLink>(LoadFilterNodeGroupLink.class);
        // Items are keyed by each bean's loadFilterId, the same property that getId and
        // getKeyColumn return.
        container.setBeanIdProperty("loadFilterId");
        List<LoadFilterNodeGroupLink> list = service.getLoadFilterNodeGroupLinks();
        // When the service returns null, the container stays empty instead of failing.
        if (list != null) {
            container.addAll(list);
        }
        // Sorting ignores case, so the ids "abc" and "Bcd" come out as abc then Bcd. A plain
        // character-code ordering would put Bcd first, because uppercase letters have lower codes.
        container.setItemSorter(new CaseInsensitiveItemSorter());
        container.sort(new Object[] { "loadFilterId" }, new boolean[] { true });        
        table.setContainerDataSource(container);
        // Marks the table's sort column to match the ascending sort already applied to the
        // container.
        table.setSortContainerPropertyId("loadFilterId");
    }

    @Override
    protected void initTableColumns(Table table) {
    }

    @Override
    protected boolean isDeleteEnabled(StringBuffer tooltip) {
        // Delete is allowed whenever a selection object exists, and no tooltip text is added.
        return lastSelection != null;
    }

    @Override
    protected String getKeyColumn() {
        return "loadFilterId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = { "loadFilterId" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleTableColumns() {
        // A LinkedHashMap iterates in insertion order, so the columns keep the order written here.
        // Keys are bean property names and values are the localized headers.
        Map<String, String> columns = new LinkedHashMap<String, String>();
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
    
    /**
     * Modal editor for one filter's scripts. It hosts a ScriptsLayout and a toolbar, and saving or
     * cancelling removes the window from the current UI.
     */
    class ScriptsWindow extends Window {
  
        private static final long serialVersionUID = 1L;
        private final ScriptsLayout editor;
        private final LoadFilterEditPanel panel;
        private VerticalLayout layout;
      
        public ScriptsWindow(LoadFilterNodeGroupLink loadFilter, LoadFilterEditPanel filterPanel) {
            
            super(message("Scripts"));
            
            editor = new ScriptsLayout(loadFilter);
            panel = filterPanel;

            setModal(true);
            setClosable(true);
            setResizable(true);
            // The window is sized from the browser: 200 px narrower and 100 px shorter. For
            // example, a 1400 x 900 browser gives a 1200 x 800 window.
            setWidth(Page.getCurrent().getBrowserWindowWidth() - 200, Unit.PIXELS);
            setHeight(Page.getCurrent().getBrowserWindowHeight() - 100, Unit.PIXELS);
            
            // Ctrl+M switches between maximized and normal mode, depending on the current mode.
            this.addShortcutListener(new ShortcutListener("Maximize", KeyCode.M,
                    new int[] { ModifierKey.CTRL }) {
                private static final long serialVersionUID = 1L;

                @Override
                public void handleAction(Object sender, Object target) {
                    if (getWindowMode() != WindowMode.MAXIMIZED) {
                        setWindowMode(WindowMode.MAXIMIZED);
                    } else {
                        setWindowMode(WindowMode.NORMAL);
                    }
                }
            });
                        
            layout = new VerticalLayout();
            layout.setSpacing(true);
            layout.setSizeFull();
            setContent(layout);

            layout.addComponent(editor);
            // The script layout takes all vertical space left over after the toolbar.
            layout.setExpandRatio(editor, 1.0f);
            
            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.addStyleName("v-window-bottom-toolbar");
            buttonLayout.setWidth(100.0f, Unit.PERCENTAGE);
            buttonLayout.setSpacing(true);

            Label spacer = new Label();
            Button validateButton = new Button(controller.getMessage("Validate"));
            validateButton.addClickListener(new ClickListener() {
                private static final long serialVersionUID = 1L;
                public void buttonClick(ClickEvent event) {
                    editor.validate();
                }
            });
            
            Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"));            
            saveButton.addClickListener(new ClickListener() {
                private static final long serialVersionUID = 1L;
                public void buttonClick(ClickEvent event) {
                    // The window stays open when save fails. On success the panel is refreshed so
                    // the table shows the persisted filter, and only then is the window removed.
                    if (save()) {
                        panel.onRefresh();
                        UI.getCurrent().removeWindow(ScriptsWindow.this);
                    }
                }
            });
            // Save is usable only when the inherited tableCanBeModified check allows it. Cancel
            // and Validate are not affected.
            saveButton.setEnabled(tableCanBeModified());
            
            Button cancelButton = new Button(controller.getMessage("Cancel"));
            // Escape triggers Cancel, which closes the window without calling the service.
            cancelButton.setClickShortcut(KeyCode.ESCAPE);            
            cancelButton.addClickListener(new ClickListener() {
                private static final long serialVersionUID = 1L;
                @Override
                public void buttonClick(ClickEvent event) {
                    UI.getCurrent().removeWindow(ScriptsWindow.this);
                }
            });
            buttonLayout.addComponent(spacer);
            // Validate appears only for Java filters, because validation compiles the text as
            // Java.
            if (editor.isJavaFilter()) {
                buttonLayout.addComponent(validateButton);
            }
            buttonLayout.addComponent(cancelButton);
            buttonLayout.addComponent(saveButton);
            
            // The empty label takes all spare width, which pushes the buttons to the right end of
            // the toolbar.
            buttonLayout.setExpandRatio(spacer, 1.0f);
            layout.addComponent(buttonLayout);
        }

        /**
         * Copies the editor's current text into the filter first, because text is otherwise
         * written back only when the script type changes. It then persists the whole filter. Any
         * exception is logged, a warning is shown and false is returned so the caller keeps the
         * window open.
         */
        protected boolean save() {
            try {
                editor.saveScript();
                controller.getSymmetricEngine().getLoadFilterService().saveLoadFilter(editor.loadFilter);
                return true;
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);   
                UiUtils.notify(message("Failed to save.  Please check settings and try again."), Notification.Type.WARNING_MESSAGE);             
                return false;
            }
        }
     
    }

    class ScriptsLayout extends VerticalLayout {
        
        private static final long serialVersionUID = 1L;
        protected AbstractSelect scriptTypeSelector;
        protected FilterScriptEditor scriptEditor;
        /**
         * The bean passed in from the table. Script text is written into it in place by
         * saveScript.
         */
        protected LoadFilterNodeGroupLink loadFilter;
        /**
         * The selector value the editor is currently showing. It is null until the first
         * selection, and saveScript then matches no branch and writes nothing.
         */
        protected Object currentScriptType;
        
        public ScriptsLayout(LoadFilterNodeGroupLink filter) {
            setSpacing(true);
            setSizeFull();
            setMargin(new MarginInfo(true, true, false, true));
            
            loadFilter = filter;
            
            scriptEditor = new FilterScriptEditor();
            // The editor mode follows the filter type: Java for JAVA filters and BeanShell for all
            // others.
            if (isJavaFilter()) {
                scriptEditor.setMode(AbstractScriptEditor.Mode.JAVA);
            } else {
                scriptEditor.setMode(AbstractScriptEditor.Mode.BSH);
            }
            scriptEditor.setSizeFull();
            
            scriptTypeSelector = UiUtils.createComboBox();
            scriptTypeSelector.setWidth(200, Unit.PIXELS);
            scriptTypeSelector.setImmediate(true);
            // Items are localized message texts. The listener and saveScript find the selected
            // type by comparing against message(...) of the same keys.
            scriptTypeSelector.addItem(controller.getMessage("Before Write Script"));
            scriptTypeSelector.addItem(controller.getMessage("After Write Script"));
            scriptTypeSelector.addItem(controller.getMessage("Batch Complete Script"));
            scriptTypeSelector.addItem(controller.getMessage("Batch Commit Script"));
            scriptTypeSelector.addItem(controller.getMessage("Batch Rollback Script"));
            scriptTypeSelector.addItem(controller.getMessage("Handle Error Script"));
            scriptTypeSelector.setNullSelectionAllowed(false);
            // Switching type first writes the editor text back to loadFilter for the previous
            // type, then reloads the editor from loadFilter for the new type.
            scriptTypeSelector.addValueChangeListener(new Property.ValueChangeListener() {
                private static final long serialVersionUID = 1L;
                public void valueChange(Property.ValueChangeEvent event) {
                    // The order matters here. The old text must be saved while currentScriptType
                    // still names the previous type; updating the type first would store that text
                    // under the newly chosen script.
                    saveScript();
                    currentScriptType = scriptTypeSelector.getValue();
                    Object value = currentScriptType;
                    // The method is cleared first, so BeanShell filters and unmatched values never
                    // keep the method from the previously shown script.
                    scriptEditor.setMethod(null);
                    if (message("Before Write Script").equals(value)) {
                        scriptEditor.setValue(loadFilter.getBeforeWriteScript());
                        if (isJavaFilter()) {
                            // Java filters also pass the editor the JavaDatabaseWriterFilter
                            // method that handles this event, located by name through findMethod.
                            scriptEditor.setMethod(findMethod("beforeWrite"));
                        }
                    } else if (message("After Write Script").equals(value)) {
                        scriptEditor.setValue(loadFilter.getAfterWriteScript());
                        if (isJavaFilter()) {
                            scriptEditor.setMethod(findMethod("afterWrite"));
                        }
                    } else if (message("Batch Complete Script").equals(value)) {
                        scriptEditor.setValue(loadFilter.getBatchCompleteScript());
                        if (isJavaFilter()) {
                            scriptEditor.setMethod(findMethod("batchComplete"));
                        }
                    } else if (message("Batch Commit Script").equals(value)) {
                        scriptEditor.setValue(loadFilter.getBatchCommitScript());
                        if (isJavaFilter()) {
                            scriptEditor.setMethod(findMethod("batchCommitted"));
                        }
                    } else if (message("Batch Rollback Script").equals(value)) {
                        scriptEditor.setValue(loadFilter.getBatchRollbackScript());
                        if (isJavaFilter()) {
                            scriptEditor.setMethod(findMethod("batchRolledback"));
                        }
                    } else if (message("Handle Error Script").equals(value)) {
                        scriptEditor.setValue(loadFilter.getHandleErrorScript());
                        if (isJavaFilter()) {
                            scriptEditor.setMethod(findMethod("handleError"));
                        }
                    }
                }
            });
            
            addComponent(scriptTypeSelector);
            addComponent(scriptEditor);
            setExpandRatio(scriptEditor, 1.0f);
            
            // Selecting the first type fires the listener. Since currentScriptType is still null,
            // nothing is saved, and the before-write script is loaded into the editor.
            scriptTypeSelector.setValue(message("Before Write Script"));
            scriptEditor.setValue(filter.getBeforeWriteScript());
        }
        
        /**
         * Scans the public methods of JavaDatabaseWriterFilter, inherited ones included, and
         * returns the first one whose name matches, or null if none does. With overloads, the pick
         * depends on the order getMethods returns, which the JDK does not define.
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

        protected void validate() {
            scriptEditor.validate();
        }

        private final boolean isJavaFilter() {
            return (loadFilter.getLoadFilterType() == LoadFilter.LoadFilterType.JAVA);
        }

        /**
         * Routes the editor text to the filter property named by currentScriptType, using the same
         * labels as the selector listener. A null or unknown type leaves the filter untouched.
         */
        protected void saveScript() {
            Object value = currentScriptType;
            if (message("Before Write Script").equals(value)) {
                loadFilter.setBeforeWriteScript(scriptEditor.getValue());
            } else if (message("After Write Script").equals(value)) {
                loadFilter.setAfterWriteScript(scriptEditor.getValue());
            } else if (message("Batch Complete Script").equals(value)) {
                loadFilter.setBatchCompleteScript(scriptEditor.getValue());
            } else if (message("Batch Commit Script").equals(value)) {
                loadFilter.setBatchCommitScript(scriptEditor.getValue());
            } else if (message("Batch Rollback Script").equals(value)) {
                loadFilter.setBatchRollbackScript(scriptEditor.getValue());
            } else if (message("Handle Error Script").equals(value)) {
                loadFilter.setHandleErrorScript(scriptEditor.getValue());
            }
        }

    }    

    /**
     * Script editor for load filters, set up with the writer filter and writer error handler
     * interfaces.
     */
    class FilterScriptEditor extends AbstractScriptEditor {
        
        private static final long serialVersionUID = 1L;
        
        public FilterScriptEditor() {
            setInterfaceClasses(IDatabaseWriterFilter.class, IDatabaseWriterErrorHandler.class);
        }
        
        // Wraps the script body in a filter class so it can be compiled for validation
        @Override
        protected void compile() throws Exception {
            // The editor text becomes the body of an execute method returning boolean, inside a
            // class implementing JavaDatabaseWriterFilter.JavaLoadFilter, with the load, io.data,
            // db model and java.util packages imported. The compiled class is discarded; only an
            // exception thrown from compilation marks the script as invalid.
            controller.getSymmetricEngine().getExtensionService().getCompiledClass(
                "import org.norsator.symmetric.load.*;\n"                
                + "import org.norsator.symmetric.io.data.*;\n"
                + "import org.norsator.db.model.*;\n"
                + "import java.util.*;\n"
                + "public class JavaDatabaseWriterFilterExt implements JavaDatabaseWriterFilter.JavaLoadFilter { \n"
                + "    public boolean execute(DataContext context, Table table, CsvData data, Exception error) {\n\n"
                + getValue() + "\n\n   }\n}\n");
        }
        
        @Override
        protected int countHeaderLines() {
            // The header line count comes from JavaDatabaseWriterFilter rather than being counted
            // from the wrapper text built in compile.
            return JavaDatabaseWriterFilter.countHeaderLines();
        }
        
    }
    
    @Override
    public String getDocAnchor() {
        // Anchor of the load filter section in the user guide, returned for this screen.
        return "/doc/html/user-guide.html#_load_filters";
    }

}
