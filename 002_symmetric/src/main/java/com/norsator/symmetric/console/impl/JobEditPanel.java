/*
 * Lists this node's background jobs in a single-select grid and gates creating, editing, deleting
 * and script editing on the console user's role privileges. Selecting a row looks up the live job,
 * copies its schedule and auto-start settings from the parameter service into its definition,
 * toggles the script button, and then rebuilds the whole toolbar. fillGrid rebuilds the rows from
 * the job manager, filtered by the search field, and keeps the first selected item. The Edit
 * Script button opens EditScriptsDialog around a ScriptEditorPanel for the selected definition.
 * Saving copies the editor text into the definition, passes it to the job manager, logs an event
 * and refreshes this panel. The dialog and its ScriptEditor share the panel's cancelButton and
 * cancelShortcut fields, so Escape stops closing the dialog while the editor reports itself
 * opened.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.AbstractCrudPanel;
import com.norsator.symmetric.console.ui.common.ButtonIcon;
import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.ScriptEditorBase;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.job.IJobManager;
import org.norsator.symmetric.load.JavaDatabaseWriterFilter;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;

public class JobEditPanel extends AbstractCrudPanel implements ScreenPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Set to this in addButtonsMiddle. The dialog's save handler calls onRefresh through it, and
     * the dialog can only be opened from the button created there, so it is set by then.
     */
    JobEditPanel panel;
    /**
     * Created on the first addButtonsMiddle call and reused on every toolbar rebuild, so its click
     * listener is attached once. It is null until then, which is why itemSelected and
     * noItemsSelected check it.
     */
    Button editScriptButton;
    Button refreshButton;
    /**
     * Cancel button of the most recently built EditScriptsDialog; ScriptEditor's toggler
     * re-registers Escape on it.
     */
    Button cancelButton;
    /**
     * Escape registration on cancelButton, or null while the script editor has it removed.
     */
    ShortcutRegistration cancelShortcut;

    public JobEditPanel(ConsoleController controller) {
        super("These are background processes that perform various functions on a periodic schedule for this node.", controller);

        
        grid.setSelectionMode(Grid.SelectionMode.SINGLE);
        grid.addItemClickListener(defaultItemClickListener);
        // The intersection cast makes the lambda Serializable. Grid rows are JobDefinitions, so
        // the live IJob is looked up by name before its settings are loaded; the toolbar is
        // rebuilt in both branches so enable states and tooltips follow the selection.
        grid.addSelectionListener((SelectionListener & Serializable) (evt->{
            if(evt.getFirstSelectedItem().isPresent()) {
                IJob job = controller.getSymmetricEngine().getJobManager().getJob(((JobDefinition) evt.getFirstSelectedItem().get()).getJobName());
                if (job != null && job.getJobDefinition() != null) {
                    loadJobSettings(job);
                }
                itemSelected();
            } else {
                noItemsSelected();
            }
            resetButtonLayout();
        }));
        
        // Added here and again through addButtonsLeft, because resetButtonLayout clears the layout
        // and re-adds it only for users who may modify the grid.
        refreshButton = UiUtils.createIconButton(ButtonIcon.REFRESH);
        refreshButton.getStyle().set("margin", "4px 4px 4px 0");
        refreshButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) click -> onRefresh());
        buttonLayout.add(refreshButton);

        // The grid is single-select, so a select-all link has nothing to do.
        selectAllLink.setVisible(false);
    }
    
    @Override
    protected void resetButtonLayout() {
        // Clearing first lets each call rebuild from scratch in a fixed order: left buttons,
        // separator, New, Edit, Delete, middle buttons, spacer, right buttons, then search and
        // column toggler. A user with neither read privilege gets only the spacer, right buttons,
        // search and toggler.
        buttonLayout.removeAll();
        
        boolean canModify = gridCanBeModified();
        
        if(canModify) {
            addButtonsLeft(buttonLayout);
            
            buttonLayout.add(buildSeperater());
            
            StringBuilder tooltipNew = new StringBuilder();
            // The isXEnabled methods append a reason only when they return false, so an enabled
            // button gets an empty title that clears any earlier tooltip.
            newButton.setEnabled(isNewEnabled(tooltipNew));
            newButton.getElement().setAttribute("title", tooltipNew.toString());
            buttonLayout.add(newButton);
        }
        if(canModify) {
            buttonLayout.add(editButton);
            StringBuilder tooltipEdit = new StringBuilder();
            // Edit needs a selection plus write privilege; with no selection the button is
            // disabled but the tooltip stays empty.
            editButton.setEnabled(!grid.getSelectedItems().isEmpty() && isEditEnabled(tooltipEdit));
            editButton.getElement().setAttribute("title", tooltipEdit.toString());
            
            StringBuilder tooltip = new StringBuilder();
            // isDeleteEnabled requires a single non-built-in selection as well as write privilege.
            deleteButton.setEnabled(isDeleteEnabled(tooltip));
            deleteButton.getElement().setAttribute("title", tooltip.toString());
            buttonLayout.add(deleteButton);
            
            addButtonsMiddle(buttonLayout);
        }

        Span spacer = new Span();
        buttonLayout.add(spacer);
        buttonLayout.expand(spacer);
        
        addButtonsRight(buttonLayout);

        buttonLayout.add(searchField, columnVisibilityToggler);
    }
    
    @Override
    protected void addButtonsLeft(FlexLayout buttonLayout) {
        buttonLayout.add(refreshButton);
    }
    
    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        this.panel = this;
        if (editScriptButton==null) {
            editScriptButton = new Button(message("Edit Script"));
            editScriptButton.getStyle().set("margin", "4px");
            editScriptButton.addClickListener((ComponentEventListener<ClickEvent<Button>>)click->{
                if (!grid.getSelectedItems().isEmpty()) {
                    // In SINGLE mode the set holds at most one item, so the first is the selected
                    // job.
                    EditScriptsDialog dialog = new EditScriptsDialog((JobDefinition) grid.getSelectedItems().iterator().next());
                    dialog.open();
                }
            });
        }
        // Missing write privilege disables the button with a role tooltip, while read privilege
        // decides whether it is shown at all, so a read-only user sees it disabled.
        if(!controller.getConsoleUser().hasPrivilegeWrite("Edit Script Jobs")) {
            editScriptButton.setEnabled(false);
            editScriptButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }
        if(controller.getConsoleUser().hasPrivilegeRead("Edit Script Jobs")) {
            buttonLayout.add(editScriptButton);
        }
        // The button is created enabled, so with nothing selected it must be disabled here.
        if (grid.getSelectedItems().isEmpty()) {
            noItemsSelected();
        }
        
        // Expands to take the free space after the middle buttons.
        Span spacer = new Span();
        buttonLayout.add(spacer);
        buttonLayout.expand(spacer);
    }

    @Override
    public String getTitleKey() {
        return "Jobs";
    }
    
    @Override
    public String getEditTitle() {
        return "Edit '%s' Job";
    }

    @Override
    public String getNewTitle() {
        return "New Job";
    }
    
    /**
     * Job names serve as grid item identity through getId.
     */
    protected String jobNameOf(JobDefinition item) {
        return item.getJobName();
    }

    @Override
    protected AbstractEditForm<JobDefinition> createForm(boolean newItemFlag) {
        // The form receives the current selection set together with the new-item flag.
        return new JobDefinitionForm(controller, grid.getSelectedItems(), newItemFlag);
    }
    
    

    @Override
    protected void itemSelected() {
        if (editScriptButton != null) {
            if(controller.getConsoleUser().hasPrivilegeWrite("Edit Script Jobs")) {
                // Enabled only for a write-privileged user whose selection is a single
                // non-built-in job.
                editScriptButton.setEnabled(isSelectionEditable());
            } else {
                editScriptButton.setEnabled(false);
                editScriptButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
        }
    }
    
    @Override
    protected void noItemsSelected() {
        if (editScriptButton != null) {
            editScriptButton.setEnabled(false);
        }
    }


    @Override
    protected void initGrid() {
        // Vaadin builds a column per bean property keyed by property name; configureGridColumns,
        // setColumnOrder and hideColumns depend on those keys.
        grid = new Grid(JobDefinition.class);
    }


    @Override
    protected void fillGrid(Grid grid) {
        // Reuses the existing list object when present. Matching is a case-insensitive substring
        // test on the job name, and a blank search keeps every job; for example "ROUT" matches a
        // job named "routing".
        IJobManager jobManager = controller.getSymmetricEngine().getJobManager();
        
        if(itemList != null) {
            itemList.clear();
        }
        else {
            itemList = new ArrayList<JobDefinition>();
        }
        for(IJob job : jobManager.getJobs()) {
            JobDefinition def = job.getJobDefinition();
            if(StringUtils.isBlank(searchField.getValue()) || def.getJobName().toLowerCase().contains(searchField.getValue().toLowerCase()) ) {
                itemList.add(def);
            }
        }
        // setItems replaces the data provider, which drops the selection, so it is captured first.
        // Re-selecting fires the selection listener, which reloads settings and rebuilds the
        // toolbar.
        Set<JobDefinition> selectedItems = grid.getSelectedItems();
        
        grid.setItems(itemList);
        if(!selectedItems.isEmpty()) {
            grid.select(selectedItems.iterator().next());
        }
    }
    
    @Override
    protected void configureGridColumns() {
        super.configureGridColumns();
        
        // The generated jobName column is replaced by a component column showing a cog icon for
        // built-in jobs and a file icon otherwise. Component columns have no natural sort order,
        // so a comparator on the name string is supplied.
        grid.removeColumnByKey("jobName");
        
        columnVisibilityToggler.addColumn(
                grid.addColumn(new ComponentRenderer((SerializableFunction) item-> {
                    JobDefinition jobDefinition = (JobDefinition)item;
                    return new org.norsator.vaadin.ui.common.Label(jobDefinition.getJobType()==JobDefinition.JobType.BUILT_IN ? VaadinIcon.COG : VaadinIcon.FILE_TEXT, ((JobDefinition)item).getJobName());})
                ).setKey("jobName").setHeader(controller.getMessage("Job Name")).setResizable(true)
                .setComparator((ValueProvider & Serializable) item-> ((JobDefinition)item).getJobName()), controller.getMessage("Job Name"));
        
        // Hidden audit columns still get a position so they appear in a fixed place when the
        // toggler shows them.
        grid.setColumnOrder(grid.getColumnByKey("jobName"), grid.getColumnByKey("description"), grid.getColumnByKey("nodeGroupId"),
                grid.getColumnByKey("jobType"), grid.getColumnByKey("lastUpdateTime"), grid.getColumnByKey("lastUpdateBy"), 
                grid.getColumnByKey("createTime"));
    }

    /**
     * True only for exactly one selected job that is not BUILT_IN; an empty selection gives false.
     */
    protected boolean isSelectionEditable() {
        if (grid.getSelectedItems().size()==1) {
            JobDefinition selected = (JobDefinition) grid.getSelectedItems().iterator().next();
            return selected.getJobType()!=JobDefinition.JobType.BUILT_IN;
        } else {
            return false;
        }
}
    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        if(isSelectionEditable()) {
            if(controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Jobs")) {
                return true;
            }
            else {
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
                return false;
            }
        }
        else {
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            return false;
        }
    }
    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if(controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Jobs")) {
            return true;
        }
        else {
            String consoleRoleId = "unknown";
            if(controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }
    
    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        if(controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Jobs")) {
            return true;
        }
        else {
            String consoleRoleId = "unknown";
            if(controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
             
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean gridCanBeModified() {
        return (controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Jobs") ||
                controller.getConsoleUser().hasPrivilegeRead("Edit Script Jobs"));
    }

    @Override
    protected String getKeyColumn() {
        return "jobName";
    }
    
    
    @Override
    protected String[] getFilterColumns() {
        String[] columns = {"jobName"};
        return columns;
    }
    
    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order, so columns are listed as put here.
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("jobName", controller.getMessage("Job Name"));
        columns.put("description", controller.getMessage("Description"));
        columns.put("nodeGroupId", controller.getMessage("Node Group"));
        columns.put("jobType", controller.getMessage("Job Type"));
        return columns;
    }

    @Override
    protected void hideColumns() {
        // The audit columns exist in the grid but start hidden.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    
    /**
     * Schedule precedence is cron parameter, then periodic parameter, then the definition's
     * default; isEmpty treats null and "" alike, so an empty cron falls through to periodic. The
     * result is written into the job's definition.
     */
    protected void loadJobSettings(IJob job) {
        String cron = controller.getSymmetricEngine().getParameterService().getString(job.getJobDefinition().getCronParameter());
        String periodic = controller.getSymmetricEngine().getParameterService().getString(job.getJobDefinition().getPeriodicParameter());
        if (!StringUtils.isEmpty(cron)) {
            job.getJobDefinition().setSchedule(cron);
        } else if (!StringUtils.isEmpty(periodic)) {
            job.getJobDefinition().setSchedule(periodic);
        } else {
            job.getJobDefinition().setSchedule(job.getJobDefinition().getDefaultSchedule());
        }

        String autoStartValue = controller.getSymmetricEngine().getParameterService().getString(job.getJobDefinition().getStartParameter());
        
        // The deprecated start parameter is consulted only when the current one is empty and the
        // job names one.
        if (StringUtils.isEmpty(autoStartValue) && job.getDeprecatedStartParameter() != null) {
            autoStartValue = controller.getSymmetricEngine().getParameterService().getString(job.getDeprecatedStartParameter());
        }

        if (StringUtils.isEmpty(autoStartValue)) {
            autoStartValue = String.valueOf(job.getJobDefinition().isDefaultAutomaticStartup());
        }
        
        // "1" and any case of "true" mean on. For example "TRUE" gives true, while "0", "yes" and
        // "on" give false.
        boolean autoStart = "1".equals(autoStartValue) || Boolean.parseBoolean(autoStartValue);
        job.getJobDefinition().setAutomaticStartup(autoStart);
    }


    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_jobs";
    }

    @Override
    protected String getId(Object o) {
        return jobNameOf((JobDefinition)o);
    }
    
    /**
     * Script editor accepting IExtensionPoint as an interface class, and validating by compiling
     * the text through the engine's extension service.
     */
    class ScriptEditor extends ScriptEditorBase {

        private static final long serialVersionUID = 1L;

        public ScriptEditor() {
            super();
            setInterfaceClasses(IExtensionPoint.class);
            // Escape on the cancel button is dropped while opened and registered again afterwards
            shortcutToggler = opened -> {
                if (opened && cancelShortcut != null) {
                    cancelShortcut.remove();
                    cancelShortcut = null;
                } else if (!opened && cancelShortcut == null) {
                    cancelShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
                }
            };
        }
        
        @Override
        protected void compile() throws Exception {
            // Any exception from getCompiledClass propagates out of compile.
            controller.getSymmetricEngine().getExtensionService().getCompiledClass(getValue());
        }
        

        @Override
        protected int countHeaderLines() {
            return 0;
        }

    }
    
    /**
     * Holds the definition being edited. The mode is JAVA for JAVA jobs and BSH for every other
     * type, and the editor starts with the job expression.
     */
    class ScriptEditorPanel extends VerticalLayout {
        private static final long serialVersionUID = 1L;

        protected ScriptEditor scriptEditor;
        protected JobDefinition job;

        public ScriptEditorPanel(JobDefinition job) {
            setSpacing(true);
            setSizeFull();
            getStyle().set("margin", "0");
            getStyle().set("padding", "0");
            this.job = job;
            
            scriptEditor = new ScriptEditor();
            if (isJavaJob()) {
                this.scriptEditor.setMode(ScriptEditorBase.ScriptMode.JAVA);
            } else {
                this.scriptEditor.setMode(ScriptEditorBase.ScriptMode.BSH);
            }
            scriptEditor.setSizeFull();
            addAndExpand(scriptEditor);

            scriptEditor.setValue(job.getJobExpression());
        }

        public ScriptEditor getScriptEditor() {
            return scriptEditor;
        }

        protected Method findJavaDatabaseMethod(String methodName) {
            // getMethods includes inherited public methods. The first name match is returned, so
            // among overloads the result follows the reflection order; null means no method has
            // that name.
            Method[] methods = JavaDatabaseWriterFilter.class.getMethods();
            for (Method method : methods) {
                if (method.getName().equals(methodName)) {
                    return method;
                }
            }
            return null;
        }

        protected void validateScript() {
            scriptEditor.validate();
        }

        private final boolean isJavaJob() {
            // Private, but still reachable from EditScriptsDialog because both are nested in the
            // same top-level class.
            return job.getJobType().equals(JobDefinition.JobType.JAVA);
        }

        protected void saveScript() {
            // Only copies the editor text into the definition; saveJob2 persists it.
            job.setJobExpression(scriptEditor.getValue());
        }
    }
    
    
    class EditScriptsDialog extends Dialog {
        private static final long serialVersionUID = 1L;

        private final ScriptEditorPanel editorPanel;
        private VerticalLayout bodyLayout;
        /**
         * Snapshot of the expression when the dialog opened, used by closeWithConfirm to detect
         * edits.
         */
        private final String originalScript;
        
        public EditScriptsDialog(JobDefinition job) {
            this.editorPanel = new ScriptEditorPanel(job);
            this.originalScript = job.getJobExpression();
            setModal(true);
            setResizable(true);

            // The size arrives asynchronously from the browser: body width minus 200px and height
            // minus 100px. For example, a 1400x900 body gives a 1200px by 800px dialog.
            UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable)(details -> {
                setWidth(details.getBodyClientWidth() - 200 + "px");
                setHeight(details.getBodyClientHeight() - 100 + "px");
            }));
            
            // Ctrl+M switches between full size and the size derived from the browser window
            UI.getCurrent().addShortcutListener((Command & Serializable)(() -> {
                // Any width other than "100%" switches to full size; full size switches back to
                // the browser-derived size.
                if(!"100%".equals(getWidth())) {
                    setWidth("100%");
                    setHeight("100%");
                }
                else {
                    UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable)(details -> {
                        setWidth(details.getBodyClientWidth() - 200 + "px");
                        setHeight(details.getBodyClientHeight() - 100 + "px");
                    }));
                }
            }), Key.KEY_M, KeyModifier.CONTROL);
            
            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
            this.add(content);
            
            // Header text is "[name] Jobs" followed by an <hr> tag; for example, job "sync" gives
            // "[sync] Jobs<hr>".
            Label header = new Label(new StringBuilder().
                    append("[").append(job.getJobName()).append("] ").
                    append("Jobs").append("<hr>").toString());
            header.setWidthFull();
            header.getStyle().set("margin", null);
            content.add(header);
            
            bodyLayout = new VerticalLayout();
            bodyLayout.setSpacing(true);
            bodyLayout.setWidthFull();
            bodyLayout.setClassName("dialog-content");
            content.addAndExpand(bodyLayout);
            
            // Starts at 200px and then expands to fill the rest of the body.
            editorPanel.setHeight("200px");
            bodyLayout.add(editorPanel);
            bodyLayout.expand(editorPanel);
            
            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setWidthFull();
            buttonLayout.setSpacing(true);
            Button validateButton = new Button(controller.getMessage("Validate"));
            validateButton.addClickListener((ComponentEventListener<ClickEvent<Button>>)(event-> editorPanel.validateScript()));
            Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"), false);
            saveButton.addClickListener((ComponentEventListener<ClickEvent<Button>>)(event-> {
                // Only a successful save logs the event and refreshes the panel. force=true skips
                // the dirty check, which would otherwise prompt because originalScript still holds
                // the old text.
                if(saveJob2()) {
                    JobEditPanel.this.addEvent("Job Modified",job.getJobName());
                    JobEditPanel.this.panel.onRefresh();
                    closeWithConfirm(true);
                }
            }));
            // Without write privilege the dialog can be viewed and validated but not saved.
            saveButton.setEnabled(controller.getConsoleUser().hasPrivilegeWrite("Edit Script Jobs"));

            // Stored in the panel fields so ScriptEditor's toggler can remove and restore Escape
            // on this button.
            cancelButton = new Button(controller.getMessage("Cancel"));
            cancelShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>>)(event-> close()));
            buttonLayout.addAndExpand(new Span());
            // Validate is offered only for JAVA jobs, whose text can be compiled.
            if (editorPanel.isJavaJob()) {
                buttonLayout.add(validateButton);
            }
            buttonLayout.add(cancelButton, saveButton);
            bodyLayout.add(buttonLayout);
        }
        
        protected boolean saveJob2() {
            // Any failure is logged and reported with a notification. Returning false keeps the
            // dialog open with the edits intact.
            try {
                editorPanel.saveScript();
                controller.getSymmetricEngine().getJobManager().saveJob(editorPanel.job);
                return true;
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                CommonUiUtils.notify(message("Failed to save.  Please check settings and try again."));
            }
            return false;
        }
        
        @Override
        public void close() {
            closeWithConfirm(false);
        }

        public void closeWithConfirm(boolean force) {
            String script = editorPanel.getScriptEditor().getValue();
            // Closes at once when forced, when both texts are null, or when they are equal. A null
            // original with non-null text prompts. For example, "a" edited to "b" asks for
            // confirmation: Yes closes with force, No leaves the dialog open.
            if (force || (originalScript == null && script == null)
                    || (originalScript != null
                    && originalScript.equals(script))) {
                super.close();
            } else {                
                ConfirmDialog.show(UI.getCurrent(),
                        controller.getMessage("Close Editor?"),
                        controller.getMessage("Changes will be lost.  Are you sure you want to close the script editor?"),
                        controller.getMessage("Yes"),
                        controller.getMessage("No"), new ConfirmDialog.ConfirmCloseListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void onClose(ConfirmDialog dialog) {
                        if (dialog.isConfirmed()) {
                            closeWithConfirm(true);
                        }
                    }
                });
                
            }
        }
    }

}
