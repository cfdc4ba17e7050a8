/*
 * Builds and runs the edit form for job definitions. initFields creates the binder and the field
 * list, and save and delete depend on that state. For a built-in job, name, description, type and
 * node group are shown locked; other jobs pick type and node group from selects. save validates,
 * writes the form into the edited or new JobDefinition, stores the start-up and schedule values as
 * ALL/ALL parameters, and saves non-built-in jobs through the job manager. delete removes every
 * selected job and its parameters, then notifies the form listener.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.job.IJobManager;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.model.JobDefinition.JobType;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.springframework.scheduling.support.CronTrigger;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.CustomizeRunPeriodField;
import com.norsator.symmetric.console.ui.common.JobParameterDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;

public class JobDefinitionForm extends AbstractEditForm<JobDefinition> {

    private static final long serialVersionUID = 1L;

    public JobDefinitionForm(ConsoleController controller, Set<JobDefinition> itemSet,
            boolean newItemFlag) {
        super(controller, itemSet, newItemFlag);
    }

    @Override
    public void initFields() {
        // Locked mode applies only when editing a non-empty set whose first item is BUILT_IN. A
        // new item or an empty set always gets the editable fields, and in a mixed set only the
        // first item decides.
        boolean builtIn = !newItemFlag && !itemSet.isEmpty() && 
                itemSet.iterator().next().getJobType() == JobType.BUILT_IN;
        binder = new Binder<JobDefinition>(JobDefinition.class);
        
        TextField jobName = new TextField();
        jobName.setId("jobName");
        jobName.setClassName("input-long");
        // The validator rejects the field's empty value, so a blank name fails validation and save
        // returns false.
        binder.forField(jobName).withValidator(value -> !value.equals(jobName.getEmptyValue()), 
                controller.getMessage("%s is required.", "Job Name")).bind("jobName");
        // Built-in jobs hide the required marker and disable and lock the name and description, so
        // the user cannot change them.
        jobName.setRequiredIndicatorVisible(!builtIn);
        jobName.setEnabled(!builtIn);
        jobName.setReadOnly(builtIn);
        fieldList.add(new FormField(jobName, controller.getMessage("Job Name")));

        TextField description = new TextField();
        description.setId("description");
        description.setClassName("input-long");
        binder.forField(description).bind("description");
        description.setEnabled(!builtIn);
        description.setReadOnly(builtIn);
        fieldList.add(new FormField(description, controller.getMessage("Description")));

        if (builtIn) {
            // This type field is never bound to the binder. It only displays BUILT_IN, so
            // writeBean cannot change the type of a built-in job.
            TextField jobType = new TextField();
            jobType.setId("jobType");
            jobType.setClassName("input-long");
            jobType.setValue(JobType.BUILT_IN.name());
            jobType.setEnabled(false);
            jobType.setReadOnly(true);
            fieldList.add(new FormField(jobType, controller.getMessage("Job Type")));

            TextField nodeGroupId = new TextField();
            nodeGroupId.setId("nodeGroupId");
            nodeGroupId.setClassName("input-long");
            // The node group is still bound, so writeBean copies back the loaded value, but the
            // field is disabled and read-only.
            binder.forField(nodeGroupId).bind("nodeGroupId");
            nodeGroupId.setEnabled(false);
            nodeGroupId.setReadOnly(true);
            fieldList.add(new FormField(nodeGroupId, controller.getMessage("Node Group")));
        } else {
            // Only BSH, JAVA and SQL are offered, so a job created or edited here can never be
            // given the BUILT_IN type.
            List<JobType> jobTypeList = new ArrayList<JobType>();
            jobTypeList.add(JobType.BSH);
            jobTypeList.add(JobType.JAVA);
            jobTypeList.add(JobType.SQL);
            Select<JobType> jobType = new Select<JobType>(
                    jobTypeList.toArray(new JobType[jobTypeList.size()]));
            jobType.setId("jobType");
            formatComboBox(jobType);
            jobType.setClassName("input-long");
            binder.forField(jobType).withValidator(type -> type != null, 
                    controller.getMessage("%s is required.", "Job Type")).bind("jobType");
            jobType.setRequiredIndicatorVisible(true);
            fieldList.add(new FormField(jobType, controller.getMessage("Job Type")));

            List<String> nodeGroupIdList = new ArrayList<String>();
            // The select offers ALL first, then each configured node group id in the order the
            // configuration service returns them. For example, groups corp and store give ALL,
            // corp, store.
            nodeGroupIdList.add("ALL");
            for (NodeGroup nodeGroup: controller.getSymmetricEngine().getConfigurationService().getNodeGroups()) {
                nodeGroupIdList.add(nodeGroup.getNodeGroupId());
            }
            Select<String> nodeGroupId = new Select<String>(
                    nodeGroupIdList.toArray(new String[nodeGroupIdList.size()]));
            nodeGroupId.setId("nodeGroupId");
            formatComboBox(nodeGroupId);
            nodeGroupId.setClassName("input-long");
            binder.forField(nodeGroupId).withValidator(type -> type != null, 
                    controller.getMessage("%s is required.", "Job Type")).bind("nodeGroupId");
            nodeGroupId.setRequiredIndicatorVisible(true);
            fieldList.add(new FormField(nodeGroupId, controller.getMessage("Node Group")));
        }

        Checkbox automaticStartup = new Checkbox();
        automaticStartup.setId("automaticStartup");
        binder.forField(automaticStartup).bind("automaticStartup");
        fieldList.add(new FormField(automaticStartup, controller.getMessage("Auto Start-up")));

        // The field is built with a null name, and init and update are overridden to draw a custom
        // layout. That layout is an edit button followed by the current value as text.
        CustomizeRunPeriodField schedule = new CustomizeRunPeriodField(null) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void init(String name) {
                HorizontalLayout layout = new HorizontalLayout();
                buildLayout(layout);
                add(layout);
            }

            @Override
            public void update() {
                // update takes the first child as the layout that init added. The buildLayout code
                // relies on that layout staying the only child.
                HorizontalLayout layout = (HorizontalLayout)getChildren().iterator().next();
                buildLayout(layout);
            }
            
            private void buildLayout(HorizontalLayout layout) {
                button.setClassName("edit-button-text-field");
                // Clearing the layout before re-adding the button and value keeps repeated updates
                // from stacking copies of either one.
                layout.removeAll();
                layout.add(button);
                String displayValue = getValue();
                // a plain number is a period in milliseconds, shown as a readable duration
                if (displayValue != null && displayValue.matches("^[0-9]+$")) {
                    // For example, "60000" is passed to formatDurationFull as 60000L. A cron
                    // expression or "Default" contains non-digits and is shown unchanged.
                    displayValue = UiUtils.formatDurationFull(Long.parseLong(displayValue));
                }
                Span valueSpan = new Span(displayValue);
                layout.add(valueSpan);
                layout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, valueSpan);
            }            
        };
        schedule.setId("schedule");
        schedule.getElement().getClassList().add("input-long");
        Span scheduleSpan = UiUtils.getErrorSpan();
        // The schedule must be non-null and differ from the field's empty value. Its validation
        // message goes to scheduleSpan through the handler rather than the default error display.
        binder.forField(schedule).withValidator(type -> type != null && !type.equals(schedule.getEmptyValue()), 
                controller.getMessage("%s is required.", "Schedule"))
                .withValidationStatusHandler(UiUtils.getValidationHandler(schedule, scheduleSpan))
                .bind("schedule");
        schedule.addClickListener(event -> {
            // Clicking the field opens a dialog that edits this schedule field. The last argument
            // tells the dialog whether an existing job is being edited.
            JobParameterDialog dialog = new JobParameterDialog(controller, schedule, true, true, !newItemFlag);
            dialog.addOpenedChangeListener(e -> {
                // The form layout's cancel shortcut is switched off while the dialog is open and
                // switched back on when it closes.
                formListener.getFormLayout().enableCancelShortcut(!e.isOpened());
            });
            dialog.open();
        });
        schedule.setRequiredIndicatorVisible(true);
        fieldList.add(new FormField(schedule, controller.getMessage("Schedule"), scheduleSpan));
    }

    @Override
    protected void generateNewItem() {
        // This new bean is the target that save writes into when newItemFlag is set.
        newItem = new JobDefinition();
    }

    @Override
    public boolean save() {
        // If validation fails, save returns false and touches no parameter, job or event.
        if (binder.validate().isOk()) {
            IJobManager jobManager = controller.getSymmetricEngine().getJobManager();
            JobDefinition definition = null; 
            if (!newItemFlag) {
                try {
                    // When editing, only the first item of the set is written to, saved and
                    // logged.
                    binder.writeBean(itemSet.iterator().next());
                } catch (ValidationException e) {
                    CommonUiUtils.notify("Failed to write to bean");
                }
                definition = itemSet.iterator().next();
            } else {
                try {
                    binder.writeBean(newItem);
                } catch (ValidationException e) {
                    CommonUiUtils.notify("Failed to write to bean");
                }
                definition = newItem;
            }
            String user = controller.getConsoleUser().getUserId();
            if (newItemFlag) {
                // The creator is recorded only for new items. Edits keep the original creator.
                definition.setCreateBy(user);
            }
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            // The start-up flag is stored for every job, built-in or not, under the job's start
            // parameter at ALL/ALL. The acting console user is recorded with it.
            parameterService.saveParameter("ALL", "ALL", definition.getStartParameter(), 
                    definition.isAutomaticStartup(), controller.getConsoleUser().getUserId());
            
            // Exactly one schedule form is kept. "Default" removes both the periodic and cron
            // parameters. A cron schedule saves the cron parameter and removes the periodic one.
            // Any other value, such as "60000", is saved as the periodic parameter and the cron
            // parameter is removed.
            if (definition.getSchedule().equals("Default")) {
                parameterService.deleteParameter("ALL", "ALL", definition.getPeriodicParameter());
                parameterService.deleteParameter("ALL", "ALL", definition.getCronParameter());                
            } else if (definition.isCronSchedule()) {
                // constructing the trigger rejects an invalid cron expression
                CronTrigger cronTriggerImpl = new CronTrigger(definition.getSchedule());                
                parameterService.saveParameter("ALL", "ALL", definition.getCronParameter(), 
                        definition.getSchedule(), controller.getConsoleUser().getUserId());
                parameterService.deleteParameter("ALL", "ALL", definition.getPeriodicParameter());
            } else {
                parameterService.saveParameter("ALL", "ALL", definition.getPeriodicParameter(), 
                        definition.getSchedule(), controller.getConsoleUser().getUserId());
                parameterService.deleteParameter("ALL", "ALL", definition.getCronParameter());                
            }         
            
            // Built-in jobs are changed only through the parameters above. Other jobs get their
            // last-updated user set and are saved through the job manager.
            if (definition.getJobType() != JobType.BUILT_IN) {
                definition.setLastUpdateBy(user);
                if (newItemFlag) {
                    // A new job's defaults are set to the values chosen on creation, so its
                    // default start-up and schedule match its first saved ones.
                    definition.setDefaultAutomaticStartup(definition.isAutomaticStartup());
                    definition.setDefaultSchedule(definition.getSchedule());
                }
                jobManager.saveJob(definition);
            }
            addEvent(newItemFlag ? "Job Created" : "Job Modified", definition.getJobName());
            // Clearing the flag makes a second save on this form update the same bean and log "Job
            // Modified" instead of creating again.
            newItemFlag = false;
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void delete() {
        IJobManager jobManager = controller.getSymmetricEngine().getJobManager();
        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
        // Each selected job is removed from the job manager. Its start, cron and periodic
        // parameters are deleted with the one-argument call, and one "Job Deleted" event is logged
        // per job.
        for (JobDefinition definition: itemSet) {
            jobManager.removeJob(definition.getJobName());
            parameterService.deleteParameter(definition.getStartParameter());
            parameterService.deleteParameter(definition.getCronParameter());    
            parameterService.deleteParameter(definition.getPeriodicParameter());
            addEvent("Job Deleted", definition.getJobName());
        }
        // The listener is told once after all jobs in the set are removed.
        if (formListener != null) {
            formListener.formDeleted();
        }
    }        

    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<String>();
        // In bulk mode no field order is returned, so the list stays empty.
        if (!isBulk) {
            orderedFields.add("jobName");
            orderedFields.add("description");
            orderedFields.add("jobType");
            orderedFields.add("nodeGroupId");
            orderedFields.add("automaticStartup");
            orderedFields.add("schedule");
            orderedFields.add("requiresRegistration");
        } 
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        // Jobs are identified by their name, which is why the name field is required and locked
        // for built-in jobs.
        return "jobName";
    }

    @Override
    public String getHelpSectionName() {
        // The name of the help section for this form.
        return "_jobs";
    }

}
