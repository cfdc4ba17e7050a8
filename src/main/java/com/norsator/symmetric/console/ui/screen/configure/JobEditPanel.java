/*
 * Lists a node's background jobs in a grid and gates creating, editing, deleting and script
 * editing on the console user's privileges. fillGrid merges built-in jobs taken from the running
 * job manager with the custom job definitions. Selecting a row loads that job's schedule and
 * auto-start flag from engine parameters before the inherited form is built. Custom jobs open
 * EditScriptsDialog, which holds a ScriptPanel around an Editor; in Java mode the editor wraps the
 * typed text in a generated class before compiling or saving. The dialog and editor share the
 * cancel button and its Escape shortcut registration through fields of the outer panel.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.AbstractScriptEditor;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.Icons;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.JobForm;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.job.IJobManager;
import org.norsator.symmetric.load.JavaDatabaseWriterFilter;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.model.JobDefinition.JobType;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;

public class JobEditPanel extends AbstractEditPanel<JobDefinition> implements ITitled {

    private static final long serialVersionUID = 1L;

    /**
     * Set to this panel in addButtonsMiddle, so the script dialog can refresh the grid after a
     * save; the dialog can only be opened from a button that method creates, so the field is set
     * by then.
     */
    JobEditPanel jobsEditPanel;
    Button editScriptsButton;
    Button refreshNowButton;
    /**
     * Shared with EditScriptsDialog and Editor; each new dialog overwrites it and the registration
     * below, and Editor re-registers Escape on whichever button is stored here.
     */
    Button dialogCancelButton;
    ShortcutRegistration dialogCancelShortcutRegistration;


    public JobEditPanel(final IUIController controller) {
        super("These are background processes that perform various functions on a periodic schedule for this node.", controller);
    }

    @Override
    public void init() {
        // The inherited setup runs first so the grid, button layout and multi-select listener
        // exist before they are replaced below.
        super.init();

        // refreshNowButton is created only inside this block, so the block acts as a run-once
        // guard if init is called again.
        if (refreshNowButton == null) {
            // Drops the inherited multi-select listener before switching to single selection, so
            // only the listener added below reacts to selection changes.
            itemMultiSelectListenerRegistration.remove();
            grid.setSelectionMode(Grid.SelectionMode.SINGLE);
            grid.addItemClickListener(defaultItemClickListener);
            grid.addSelectionListener((SelectionListener<Grid<JobDefinition>, JobDefinition> & Serializable) event -> {
                if (event.getFirstSelectedItem().isPresent()) {
                    // The grid row is matched to a live job by name; custom definitions with no
                    // running job get no schedule or auto-start loading here.
                    IJob job = controller.getSymmetricEngine().getJobManager().getJob(event.getFirstSelectedItem().get().getJobName());
                    if (job != null && job.getJobDefinition() != null) {
                        loadTransientSchedule(job);
                    }
                    itemSelected();
                } else {
                    noItemsSelected();
                }
                // Rebuilt on every selection change so the enabled state and tooltips of edit,
                // delete and Edit Script follow the new selection.
                resetButtonLayout();
            });

            refreshNowButton = UiUtils.createIconButton(Icons.REFRESH);
            refreshNowButton.getStyle().set("margin", "4px 4px 4px 0");
            refreshNowButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> onRefresh());
            buttonLayout.add(refreshNowButton);

            // Hidden because the grid allows one row at a time, so a select-all link has nothing
            // to do.
            selectAllLink.setVisible(false);
        }
    }

    @Override
    protected void resetButtonLayout() {
        // The whole bar is rebuilt from scratch on each call, which keeps buttons from being added
        // twice.
        buttonLayout.removeAll();

        boolean canModify = gridCanBeModified();

        // Without read access to either job privilege, none of the refresh, new, edit, delete or
        // Edit Script buttons are added; only the right-hand buttons, search field and column
        // toggler remain.
        if (canModify) {
            addButtonsLeft(buttonLayout);

            // isNewEnabled appends its reason to this builder; it stays empty when allowed, which
            // leaves an empty title.
            StringBuilder tooltipNew = new StringBuilder();
            newButton.setEnabled(isNewEnabled(tooltipNew));
            newButton.getElement().setAttribute("title", tooltipNew.toString());
            buttonLayout.add(newButton);
            buttonLayout.add(buildSeperater());
        }


        if (canModify) {
            buttonLayout.add(editButton);
            StringBuilder tooltipEdit = new StringBuilder();
            // Editing needs a selected row as well as the write privilege; the tooltip only gets
            // text when the privilege check fails.
            editButton.setEnabled(! grid.getSelectedItems().isEmpty() && isEditEnabled(tooltipEdit));
            editButton.getElement().setAttribute("title", tooltipEdit.toString());
            
            StringBuilder tooltip=new StringBuilder();
            deleteButton.setEnabled(isDeleteEnabled(tooltip));
            deleteButton.getElement().setAttribute("title", tooltip.toString());
            buttonLayout.add(deleteButton);
            
            addButtonsMiddle(buttonLayout);
        }

        // The expanded spacer pushes the search field and column toggler to the right edge.
        Span spacer = new Span();
        buttonLayout.add(spacer);
        buttonLayout.expand(spacer);

        addButtonsRight(buttonLayout);
        buttonLayout.add(searchField);
        buttonLayout.add(columnVisibilityToggler);
    }

    @Override
    protected void addButtonsLeft(FlexLayout buttonLayout) {
        buttonLayout.add(refreshNowButton);
    }

    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        this.jobsEditPanel = this;
        // The button and its click listener are created once and reused on each rebuild of the
        // bar; only its privilege state and placement are redone.
        if (editScriptsButton == null) {
            editScriptsButton = new Button(message("Edit Script"));
            editScriptsButton.getStyle().set("margin","4px");
            editScriptsButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                if (! grid.getSelectedItems().isEmpty()) {
                    new EditScriptsDialog(grid.getSelectedItems().iterator().next()).open();
                }
            });
        }
      // Write access decides whether the button can be clicked, while read access below decides
      // whether it is shown at all, so a read-only role sees it disabled with an explanatory
      // title.
      if (!controller.getConsoleUser().hasPrivilegeWrite("Edit Script Jobs")) {
          editScriptsButton.setEnabled(false);
          editScriptsButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.",
                  controller.getConsoleUser().getRole()));
      }
      if (controller.getConsoleUser().hasPrivilegeRead("Edit Script Jobs")) {
          buttonLayout.add(editScriptsButton);
      }

        // With nothing selected the button is disabled here, since no selection event will arrive
        // to do it.
        if (grid.getSelectedItems().isEmpty()) {
            noItemsSelected();
        }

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

    @Override
    protected String getId(JobDefinition item) {
        return item.getJobName();
    }

    @Override
    protected AbstractForm<JobDefinition> createForm(boolean newItemFlag, boolean deleteFlag) {
        // Each selected definition gets its schedule resolved before the form reads it: a
        // non-empty cron parameter wins, then a non-empty periodic parameter, then the
        // definition's default schedule.
        Set<JobDefinition> selectedDefinitions = grid.getSelectedItems();
        for (JobDefinition definition : selectedDefinitions) {
            String cron = controller.getSymmetricEngine().getParameterService().getString(definition.getCronParameter());
            String periodic = controller.getSymmetricEngine().getParameterService().getString(definition.getPeriodicParameter());
            if (!StringUtils.isEmpty(cron)) {
                definition.setSchedule(cron);
            } else if (!StringUtils.isEmpty(periodic)){
                definition.setSchedule(periodic);
            } else {
                definition.setSchedule(definition.getDefaultSchedule());
            }
        }
        return new JobForm(controller, selectedDefinitions, newItemFlag, deleteFlag);
    }

    @Override
    protected void itemSelected() {
        // The button may not exist yet when selection fires before the first layout rebuild, hence
        // the null check.
        if (editScriptsButton != null) {
          if (controller.getConsoleUser().hasPrivilegeWrite("Edit Script Jobs")) {
            // Even with write access, the button is enabled only when exactly one custom job is
            // selected; built-in jobs have no editable script.
            editScriptsButton.setEnabled(isCustomJobSelected());
          } else {
            editScriptsButton.setEnabled(false);
            editScriptsButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.",
                    controller.getConsoleUser().getRole()));
          }
        }
    }

    @Override
    protected void noItemsSelected() {
        if (editScriptsButton != null) {
            editScriptsButton.setEnabled(false);
        }
    }

    @Override
    protected void initGrid() {
        grid = new Grid<>(JobDefinition.class);
    }

    @Override
    protected void fillGrid(Grid<JobDefinition> grid) {
        IJobManager jobManager = controller.getSymmetricEngine().getJobManager();
        // The existing list is cleared and reused rather than replaced, so any holder of the same
        // list instance sees the new contents.
        if (itemList != null) {
            itemList.clear();
        } else {
            itemList = new ArrayList<>();
        }
        String searchValue = searchField.getValue();

        // Only BUILT_IN jobs are taken from the live job list; custom jobs come from the
        // definitions loop below, so a custom job that is also running is listed once.
        for (IJob job : jobManager.getJobs()) {
            JobDefinition definition = job.getJobDefinition();
            if (!CommonUiUtils.isFilteredOut(definition.getJobName(), searchValue) &&
                    JobType.BUILT_IN.equals(definition.getJobType())) {
                itemList.add(definition);
            }
        }

        for (JobDefinition definition : jobManager.getCustomJobDefinitions()) {
            if (!CommonUiUtils.isFilteredOut(definition.getJobName(), searchValue)) {
                itemList.add(definition);
            }
        }

        // Captured before setItems, which can reset the selection; the first captured item is
        // reselected only if an equal definition is still in the new list, so a job filtered out
        // by the search stays unselected.
        Set<JobDefinition> selectedItems = grid.getSelectedItems();
        grid.setItems(itemList);
        if (! selectedItems.isEmpty() && itemList.contains(selectedItems.iterator().next())) {
            grid.select(selectedItems.iterator().next());
        }
    }

    @Override
    protected void configureGridColumns() {
        super.configureGridColumns();
        // The generated jobName column is removed from both the toggler and the grid, then rebuilt
        // with the same key so getKeyColumn and the column order below still find it.
        columnVisibilityToggler.removeColumn(grid.getColumnByKey("jobName"));
        grid.removeColumnByKey("jobName");

        columnVisibilityToggler.addColumn(grid.addColumn(new ComponentRenderer<>((SerializableFunction<JobDefinition, Label> & Serializable)jobDefinition -> {
            // Built-in jobs show a cog icon and every other job type a file icon next to the name.
            return new Label(jobDefinition.getJobType() == JobType.BUILT_IN ? VaadinIcon.COG : VaadinIcon.FILE_TEXT, jobDefinition.getJobName());
        })).setKey("jobName").setHeader(controller.getMessage("Job Name")).setResizable(true).setComparator((ValueProvider<JobDefinition, String> & Serializable)job -> job.getJobName())
                ,controller.getMessage("Job Name"));
        // The three audit columns are placed last; hideColumns makes them invisible, but they
        // still hold a position in this order.
        grid.setColumnOrder(Arrays.asList(
                grid.getColumnByKey("jobName"),
                grid.getColumnByKey("description"),
                grid.getColumnByKey("nodeGroupId"),
                grid.getColumnByKey("jobType"),
                grid.getColumnByKey("lastUpdateTime"),
                grid.getColumnByKey("lastUpdateBy"),
                grid.getColumnByKey("createTime")
        ));
    }

    protected boolean isCustomJobSelected() {
        // Exactly one selected row is required; with zero rows this returns false.
        if (grid.getSelectedItems().size() == 1) {
            JobDefinition jobDefinition = grid.getSelectedItems().iterator().next();
            return jobDefinition.getJobType() != JobType.BUILT_IN;
        }
        return false;
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        
        // Built-in jobs can never be deleted, whatever the role, and only custom jobs are checked
        // against the write privilege.
        if (isCustomJobSelected()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Jobs")) {
                return true;
            } else {
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
                return false;
            }
        } else {
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                    controller.getConsoleUser().getRole()));
            return false;
        }
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
      if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Jobs")) {
        return true;
      } else {
        // Used in the tooltip when the user has no role, so the message reads "Your role 'unknown'
        // ..." instead of showing null.
        String consoleRoleId = "unknown";
        if (controller.getConsoleUser().getRole() != null) {
          consoleRoleId=controller.getConsoleUser().getRole();
        }
        tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
        return false;
      }
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
      if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Jobs")) {
        return true;
      } else {
        String consoleRoleId = "unknown";
        if (controller.getConsoleUser().getRole() != null) {
          consoleRoleId=controller.getConsoleUser().getRole();
        }
        tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
        return false;
      }
    }
    @Override
    protected boolean gridCanBeModified() {
        // Read access to either privilege is enough to show the modifying buttons; whether each
        // one is enabled is decided by the write checks.
        return controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Jobs") ||
                controller.getConsoleUser().hasPrivilegeRead("Edit Script Jobs");
    }

    @Override
    protected boolean canSaveAsCopy() {
        return true;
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
        // LinkedHashMap keeps insertion order, so the columns are listed in the order put here.
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("jobName", controller.getMessage("Job Name"));
        columns.put("description", controller.getMessage("Description"));
        columns.put("nodeGroupId", controller.getMessage("Node Group"));
        columns.put("jobType", controller.getMessage("Job Type"));
        
        return columns;
    }

    @Override
    protected void hideColumns() {
        // These columns are generated from JobDefinition but left out of getVisibleGridColumns;
        // they start hidden.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    /**
     * Fills the live job's definition with values that are kept only in memory: the schedule is
     * resolved as cron, then periodic, then default, as in createForm.
     */
    protected void loadTransientSchedule(IJob job) {
        String cron = controller.getSymmetricEngine().getParameterService().getString(job.getJobDefinition().getCronParameter());
        String periodic = controller.getSymmetricEngine().getParameterService().getString(job.getJobDefinition().getPeriodicParameter());
        if (!StringUtils.isEmpty(cron)) {
            job.getJobDefinition().setSchedule(cron);
        } else if(!StringUtils.isEmpty(periodic)) {
            job.getJobDefinition().setSchedule(periodic);
        } else {
            job.getJobDefinition().setSchedule(job.getJobDefinition().getDefaultSchedule());
        }

        String autoStartValue = controller.getSymmetricEngine().getParameterService().getString(job.getJobDefinition().getStartParameter());
        // The deprecated start parameter is tried only when the current one is empty and the job
        // names one.
        if (StringUtils.isEmpty(autoStartValue) && job.getDeprecatedStartParameter() != null) {
            autoStartValue = controller.getSymmetricEngine().getParameterService().getString(job.getDeprecatedStartParameter());
        }

        if (StringUtils.isEmpty(autoStartValue)) {
            autoStartValue = String.valueOf(job.getJobDefinition().isDefaultAutomaticStartup());
        }

        // "1" or any case of "true" turns auto-start on; for example "0", "yes" or "on" all give
        // false, because parseBoolean accepts only "true".
        boolean autoStart = "1".equals(autoStartValue) || Boolean.parseBoolean(autoStartValue);
        job.getJobDefinition().setAutomaticStartup(autoStart);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_jobs";
    }

    /**
     * A modal dialog that edits one job's script text and saves it through the job manager, asking
     * for confirmation before throwing away unsaved changes.
     */
    class EditScriptsDialog extends Dialog {
        private static final long serialVersionUID = 1L;

        private final ScriptPanel scriptPanel;
        private VerticalLayout innerContent;
        /**
         * Kept so close can tell whether the editor text has changed since the dialog opened.
         */
        private final String originalScript;

        public EditScriptsDialog(JobDefinition job) {
            scriptPanel = new ScriptPanel(job);
            this.originalScript = job.getJobExpression();
            setModal(true);
            setResizable(true);
            setCloseOnOutsideClick(false);

            // The size is set asynchronously once the browser reports its body size; for a 1400 by
            // 900 body the dialog becomes 1200px by 800px.
            UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable) details -> {
                setWidth(details.getBodyClientWidth() - 200 + "px");
                setHeight(details.getBodyClientHeight() - 100 + "px");
            });

            // Ctrl+M switches between full screen and the inset size; bindLifecycleTo removes the
            // shortcut when the dialog is detached, so closed dialogs leave no UI-wide listener
            // behind.
            UI.getCurrent().addShortcutListener((Command & Serializable) () -> {
                if (! "100%".equals(getWidth())) {
                    setWidth("100%");
                    setHeight("100%");
                } else {
                    UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable) details -> {
                        setWidth(details.getBodyClientWidth() - 200 + "px");
                        setHeight(details.getBodyClientHeight() - 100 + "px");
                    });
                }
            }, Key.KEY_M, KeyModifier.CONTROL).bindLifecycleTo(this);

            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
            add(content);
            setHeaderTitle("[" + job.getJobName() + "] Jobs");
            innerContent = new VerticalLayout();
            innerContent.setSpacing(true);
            innerContent.setWidthFull();
            innerContent.setClassName("dialog-content");
            content.addAndExpand(innerContent);
            // The fixed height acts as a base size; expand lets the panel grow to fill the
            // remaining content space.
            scriptPanel.setHeight("200px");
            innerContent.add(scriptPanel);
            innerContent.expand(scriptPanel);

            Button validateButton = new Button(controller.getMessage("Validate"));
            validateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                scriptPanel.validate();
            });

            Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"), false);
            saveButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                // On success the change is recorded, the grid is reloaded and close(true) skips
                // the unsaved-changes prompt; on failure the dialog stays open with the text
                // intact.
                if (save()) {
                    addEvent("Job Modified", job.getJobName());
                    jobsEditPanel.onRefresh();
                    close(true);
                }
            });
            // Enabled on the same read-privilege test that shows the modifying buttons.
            saveButton.setEnabled(gridCanBeModified());

            dialogCancelButton = new Button(controller.getMessage("Cancel"));
            // The registration is kept so Editor can remove and re-add the Escape shortcut.
            dialogCancelShortcutRegistration = dialogCancelButton.addClickShortcut(Key.ESCAPE);
            dialogCancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                close();
            });

            // Only Java jobs get a Validate button; other scripts are saved without a compile
            // check here.
            if (scriptPanel.isJava()) {
                getFooter().add(validateButton);
            }
            getFooter().add(dialogCancelButton);
            getFooter().add(saveButton);
        }

        protected boolean save() {
            try {
                // The editor text is copied into the definition before saving; in Java mode this
                // is the wrapped class text that Editor.getValue returns.
                scriptPanel.updateModel();
                controller.getSymmetricEngine().getJobManager().saveJob(scriptPanel.job);
                return true;
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                CommonUiUtils.notify(message("Failed to save.  Please check settings and try again."));
                return false;
            }
        }

        @Override
        public void close() {
            // Every plain close, including the Cancel button and Escape, goes through the change
            // check.
            close(false);
        }

        public void close(boolean force) {
            String script = scriptPanel.getEditor().getValue();
            // The prompt appears only when the texts differ: both null means no change, and a null
            // original with non-null text counts as a change.
            if (! force && ((originalScript != null || script != null)
                    && (originalScript == null || ! originalScript.equals(script)))) {
                new ConfirmDialog(controller.getMessage("Close Editor?"),
                        controller.getMessage("Changes will be lost.  Are you sure you want to close the script editor?"),
                        controller.getMessage("Yes"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) event -> {
                    // Choosing Yes closes again with force, which goes straight to super.close;
                    // choosing No leaves the dialog open.
                    close(true);
                }, controller.getMessage("No"), (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) event -> {
                }).open();
            } else {
                super.close();
            }
        }
    }

    /**
     * Holds the script editor for one job definition and copies its text back into that definition
     * on save.
     */
    class ScriptPanel extends VerticalLayout {
        private static final long serialVersionUID = 1L;

        final protected Editor scriptEditor;
        protected JobDefinition job;


        public ScriptPanel(JobDefinition job) {
            setSpacing(true);
            setSizeFull();
            getStyle().set("margin", "0");
            getStyle().set("padding", "0");
            this.job = job;
            this.scriptEditor = new Editor();
            // Java jobs get Java highlighting and compilation; every other job type is edited in
            // BSH mode.
            if (isJava()) {
                scriptEditor.setMode(AbstractScriptEditor.Mode.JAVA);
            } else {
                scriptEditor.setMode(AbstractScriptEditor.Mode.BSH);
            }
            scriptEditor.setSizeFull();
            addAndExpand(scriptEditor);
            // The value is set after the mode, so the editor loads the text in the right language.
            scriptEditor.setValue(job.getJobExpression());
        }

        public Editor getEditor() {
            return scriptEditor;
        }

        @SuppressWarnings("unused")
        protected Method getMethod(String methodName) {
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

        final private boolean isJava() {
            return job.getJobType().equals(JobType.JAVA);
        }

        /**
         * Overwrites the definition's expression in place; the caller saves the same object.
         */
        protected void updateModel() {
            job.setJobExpression(scriptEditor.getValue());
        }

    }

    /**
     * Script editor whose Java mode surrounds the typed text with a fixed class header and footer,
     * so the text is written as the body of doJob.
     */
    class Editor extends AbstractScriptEditor{

        private static final long serialVersionUID = 1L;
        
        public Editor(){
            // Java text is checked against IExtensionPoint, set here for the base editor.
            setInterfaceClasses(IExtensionPoint.class);
            // Given true, the Escape shortcut is removed from the dialog's cancel button; given
            // false, it is registered again. The null checks keep at most one registration at a
            // time.
            shortcutToggler = (Boolean opened) -> {
                
                if (opened && dialogCancelShortcutRegistration != null) {
                    dialogCancelShortcutRegistration.remove();
                    dialogCancelShortcutRegistration = null;
                } else if (!opened && dialogCancelShortcutRegistration == null) {
                    dialogCancelShortcutRegistration = dialogCancelButton.addClickShortcut(Key.ESCAPE);
                }

            };
        }

        @Override
        public String getValue() {
            // In Java mode the typed text becomes the body of doJob in a class that extends
            // JavaJob, and the two closing braces end the method and the class; other modes return
            // the raw text.
            if (Mode.JAVA.equals(mode)) {
                return "import org.norsator.symmetric.job.JavaJob;\n" +
                        "import org.apache.commons.lang3.StringUtils;\n" +
                        "import org.norsator.symmetric.ISymmetricEngine;\n" +
                        "import org.norsator.symmetric.model.JobDefinition.JobType;\n" +
                        "import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;\n" + 
                        "\n" +
                        "public class CustomJavaJob extends JavaJob {\n" +
                        "\n" +  
                        "     public void doJob(boolean force) throws Exception {\n" +
                        editor.getValue() + "\n" +
                        "}\n" +
                        "}";                
            } else {
                return editor.getValue();
            }
        }

        @Override
        protected void compile() throws Exception {
            // Compiles the wrapped source through the engine's extension service; any compile
            // error is thrown to the caller.
            controller.getSymmetricEngine().getExtensionService().getCompiledClass(getValue());
        }

        @Override
        protected int countHeaderLines() {
            // Counts the lines the wrapper adds ahead of the typed text, so this header must match
            // the one in getValue. Splitting drops only the trailing empty string, which gives 9:
            // five imports, a blank line, the class line, a blank line and the doJob line.
            return ("import org.norsator.symmetric.job.JavaJob;\n" +
                    "import org.apache.commons.lang3.StringUtils;\n" +
                    "import org.norsator.symmetric.ISymmetricEngine;\n" +
                    "import org.norsator.symmetric.model.JobDefinition.JobType;\n" +
                    "import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;\n" + 
                    "\n" +
                    "public class CustomJavaJob extends JavaJob {\n" +
                    "\n" +  
                    "     public void doJob(boolean force) throws Exception {\n")
                    .split("\n").length;
        }
    }

}
