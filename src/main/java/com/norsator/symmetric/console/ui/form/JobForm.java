/*
 * Builds the Vaadin edit form for job definitions and turns what the user enters into stored jobs
 * and schedule parameters. initFields creates the binder and all fields, so it must run before
 * save is called. Built-in jobs get a read-only name, description, type and node group, while
 * other jobs choose their type and node group from selects. save validates, writes the fields into
 * the existing job or a new copy, stores the startup and schedule parameters, and then saves,
 * copies or renames non-built-in jobs through the job manager. delete removes every job in the
 * selection together with its parameters.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.EditButtonTextField;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.JobScheduleDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.data.binder.Validator;
import com.vaadin.flow.data.binder.ValueContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.job.IJobManager;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.model.JobDefinition.JobType;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.springframework.scheduling.support.CronTrigger;

public class JobForm extends AbstractForm<JobDefinition> {

    private static final long serialVersionUID = 1L;
    /**
     * Name of the job as loaded, set only when a single non-built-in job is being edited. save
     * compares it with the bound name to choose between renaming and a plain save. It stays null
     * for new, built-in and bulk forms.
     */
    private String originalName;

    public JobForm(IUIController controller, Set<JobDefinition> itemSet, boolean newItemFlag,
            boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    public void initFields() {
        // Only the first element of the set is checked, so a set with several items is treated as
        // built-in when its first job is.
        boolean isBuiltIn = !newItemFlag && !itemSet.isEmpty() && itemSet.iterator().next().getJobType() == JobType.BUILT_IN;

        if (!isBuiltIn && !newItemFlag && !isBulk) {
            originalName = itemSet.iterator().next().getJobName();
        }

        // A new binder is made on each call, so bindings from an earlier call are not kept.
        binder = new Binder<JobDefinition>(JobDefinition.class);

        TextField name = new TextField();
        name.setId("jobName");
        // For built-in jobs the name is shown but locked. It is still bound further down, so its
        // validator runs on save.
        name.setRequiredIndicatorVisible(!isBuiltIn);
        name.setEnabled(!isBuiltIn);
        name.setReadOnly(isBuiltIn);
        // The name field is listed here to keep its place in the form. Its binding waits until the
        // clustered checkbox exists, because the name validator reads that checkbox.
        fieldList.add(new FormField<String>(name, controller.getMessage("Job Name")));

        TextField desc = new TextField();
        desc.setId("description");
        binder.forField(desc).bind("description");
        desc.setEnabled(!isBuiltIn);
        desc.setReadOnly(isBuiltIn);
        fieldList.add(new FormField<String>(desc, controller.getMessage("Description")));

        if (isBuiltIn) {
            TextField jobTypeText = new TextField();
            jobTypeText.setId("jobType");
            // This text is not bound, so the job type of a built-in job is never written back from
            // the form.
            jobTypeText.setValue(JobDefinition.JobType.BUILT_IN.name());
            jobTypeText.setEnabled(false);
            jobTypeText.setReadOnly(true);
            fieldList.add(new FormField<String>(jobTypeText, controller.getMessage("Job Type")));

            TextField nodeGroupIdText = new TextField();
            nodeGroupIdText.setId("nodeGroupId");
            binder.forField(nodeGroupIdText).bind("nodeGroupId");
            nodeGroupIdText.setEnabled(false);
            nodeGroupIdText.setReadOnly(true);
            fieldList.add(new FormField<String>(nodeGroupIdText, controller.getMessage("Node Group")));
        } else {

            // Only BSH, JAVA and SQL are offered, so the user cannot pick BUILT_IN for an editable
            // job.
            List<JobType> jobTypes = new ArrayList<>();
            jobTypes.add(JobDefinition.JobType.BSH);
            jobTypes.add(JobDefinition.JobType.JAVA);
            jobTypes.add(JobDefinition.JobType.SQL);
            Select<JobDefinition.JobType> jobType = new Select<>();
            jobType.setItems(jobTypes);
            jobType.setId("jobType");
            formatComboBox(jobType);
            binder.forField(jobType).withValidator(value -> value != null, controller.getMessage("%s is required.", "Job Type"))
                    .bind("jobType");
            jobType.setRequiredIndicatorVisible(true);
            fieldList.add(new FormField<JobDefinition.JobType>(jobType, controller.getMessage("Job Type")));

            // Job Node Group
            List<String> nodeGroupIds = new ArrayList<>();
            // "ALL" goes first, ahead of the node group IDs from the configuration service.
            nodeGroupIds.add("ALL");
            for (NodeGroup nodeGroup : controller.getSymmetricEngine().getConfigurationService().getNodeGroups()) {
                nodeGroupIds.add(nodeGroup.getNodeGroupId());
            }
            Select<String> nodeGroupId = new Select<String>();
            nodeGroupId.setItems(nodeGroupIds);
            nodeGroupId.setId("nodeGroupId");
            formatComboBox(nodeGroupId);
            binder.forField(nodeGroupId).withValidator(value -> value != null, controller.getMessage("%s is required.", "Node Group"))
                    .bind("nodeGroupId");
            nodeGroupId.setRequiredIndicatorVisible(true);
            fieldList.add(new FormField<String>(nodeGroupId, controller.getMessage("Node Group")));
        }

        Checkbox autoStartUp = new Checkbox();
        autoStartUp.setId("automaticStartup");
        binder.forField(autoStartUp).bind("automaticStartup");
        fieldList.add(new FormField<Boolean>(autoStartUp, controller.getMessage("Auto Start-up")));

        Checkbox isClustered = new Checkbox();
        isClustered.setId("clustered");
        binder.forField(isClustered).bind("clustered");
        fieldList.add(new FormField<Boolean>(isClustered, controller.getMessage("Clustered")));

        // Validate Name
        Validator<String> nameValidator = new Validator<String>() {
            private static final long serialVersionUID = 1L;

            @Override
            public ValidationResult apply(String value, ValueContext context) {
                if (StringUtils.isBlank(value)) {
                    return ValidationResult.error(controller.getMessage("%s is required.", "Job Name"));
                }
                boolean isClusterEnabled = isClustered.getValue();
                if (isClusterEnabled) {
                    Map<String, Lock> locks = controller.getSymmetricEngine().getClusterService().findLocks();
                    Lock lock = locks.get(value);
                    if (lock != null) {
                        return ValidationResult.error(controller.getMessage("Job Name cannot match existing cluster lock."));
                    }
                }
                return ValidationResult.ok();
            }
        };
        binder.forField(name).withValidator(nameValidator).bind("jobName");

        // Field to set schedule
        EditButtonTextField schedule = new EditButtonTextField(null) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void init(String caption) {

                // For an existing job, the first item's schedule fills the display when the field
                // is built.
                if (!newItemFlag) {
                    setPresentationValue(itemSet.iterator().next().getSchedule());
                }
                HorizontalLayout layout = new HorizontalLayout();
                buildLayout(layout);
                add(layout);
            }

            @Override
            public void update() {
                // Relies on the layout added in init being the first child.
                HorizontalLayout layout = (HorizontalLayout) getChildren().iterator().next();
                buildLayout(layout);
            }

            private void buildLayout(HorizontalLayout layout) {
                button.setClassName("edit-button-text-field");
                layout.removeAll();
                layout.add(button);
                String display = getValue();
                // An all-digit value is passed to formatDurationFull as a long, so "60000" is
                // shown in its formatted form. Any value that is not all digits, such as a cron
                // expression, is shown as it is.
                if(display!=null && display.matches("^[0-9]+$")) {
                    display = UiUtils.formatDurationFull(Long.parseLong(display));
                }
                Span value = new Span(display);
                layout.add(value);
                layout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, value);
            }
        };

        schedule.setId("schedule");
        Span messageSpan = UiUtils.getErrorSpan();
        // Rejects null and the field's empty value. The status handler shows the message in
        // messageSpan, which is added with the field below.
        binder.forField(schedule)
        .withValidator(value -> (value != null) && !value.equals(schedule.getEmptyValue()), controller.getMessage("%s is required.", "Schedule"))
        .withValidationStatusHandler(UiUtils.getValidationHandler(schedule, messageSpan)).bind("schedule");

        schedule.addClickListener(clickEvent -> {
            // The dialog gets the schedule field itself to update. The form's cancel shortcut is
            // off while the dialog is open and is turned back on when it closes.
            JobScheduleDialog scheduleDialog = new JobScheduleDialog(controller, schedule, true, true, !newItemFlag);
            scheduleDialog.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent>) openedEvent ->
              formListener.getFormLayout().enableCancelShortcut(!openedEvent.isOpened()));
            scheduleDialog.open();
        });
        schedule.setRequiredIndicatorVisible(true);
        fieldList.add(new FormField<String>(schedule, controller.getMessage("Schedule"), messageSpan));
    }

    @Override
    protected void generateNewItem() {
        newItem = new JobDefinition();
    }

    @Override
    public boolean save(boolean saveAsCopy) {
        // If any binding fails, nothing is written or saved and the method returns false.
        if (binder.validate().isOk()) {
            JobDefinition job;
            IJobManager jobManager = controller.getSymmetricEngine().getJobManager();
            if (!newItemFlag) {
                try {
                    if (saveAsCopy) {
                        // The copy target is created only once and reused by later copy saves from
                        // this form.
                        if (newItem == null) {
                            generateNewItem();
                        }
                        binder.writeBean(newItem);
                    } else {
                        binder.writeBean(itemSet.iterator().next());
                    }
                } catch (ValidationException e) {
                    CommonUiUtils.notify("Failed to write to bean");
                }
                if (saveAsCopy) {
                    job = newItem;
                } else {
                    job = itemSet.iterator().next();
                }
            } else {
                try {
                    binder.writeBean(newItem);
                } catch (ValidationException e) {
                    CommonUiUtils.notify("Failed to write to bean");
                }
                job = newItem;
            }
            // The same user ID fills createBy for new jobs and lastUpdateBy for non-built-in jobs.
            String consoleUser = controller.getConsoleUser().getUserId();
            if (newItemFlag) {
                job.setCreateBy(consoleUser);
            }
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            // The automatic-startup parameter is saved for every job type, built-in ones included.
            parameterService.saveParameter("ALL", "ALL", job.getStartParameter(), job.isAutomaticStartup(), controller.getConsoleUser().getUserId());
            // A "Default" schedule clears both the periodic and the cron parameter.
            if (job.getSchedule().equals("Default")) {
                parameterService.deleteParameter("ALL", "ALL", job.getPeriodicParameter());
                parameterService.deleteParameter("ALL", "ALL", job.getCronParameter());
            } else {
                if (job.isCronSchedule()) {
                    // Building a Spring CronTrigger parses the expression and throws on invalid
                    // syntax. That stops the save before any cron or periodic parameter changes,
                    // but after the startup parameter is already stored.
                    new CronTrigger(job.getSchedule());
                    parameterService.saveParameter("ALL", "ALL", job.getCronParameter(), job.getSchedule(), controller.getConsoleUser().getUserId());
                    parameterService.deleteParameter("ALL", "ALL", job.getPeriodicParameter());
                } else {
                    // The periodic value is saved and any cron parameter is removed, so only one
                    // of the two stays set.
                    parameterService.saveParameter("ALL", "ALL", job.getPeriodicParameter(), job.getSchedule(), controller.getConsoleUser().getUserId());
                    parameterService.deleteParameter("ALL", "ALL", job.getCronParameter());
                    if (JobType.BUILT_IN.equals(job.getJobType())) {
                        // to save over old cron job parmeters
                        if (parameterService.getString(job.getCronParameter()) != null) {
                            parameterService.saveParameter("ALL", "ALL", job.getCronParameter(), "",
                                    controller.getConsoleUser().getUserId());
                        }
                    }
                }
            }

            // Built-in jobs are stored only through the parameters above. Their definitions never
            // go to the job manager.
            if (job.getJobType() != JobDefinition.JobType.BUILT_IN) {
                job.setLastUpdateBy(consoleUser);
                if (newItemFlag) {
                    // A new job takes its current startup flag and schedule as its defaults.
                    job.setDefaultAutomaticStartup(job.isAutomaticStartup());
                    job.setDefaultSchedule(job.getSchedule());
                    jobManager.saveJob(job);
                } else if (saveAsCopy) {
                    jobManager.saveJobAsCopy(job);
                } else {
                    // A rename happens only when the loaded name is known and differs from the
                    // bound name. Otherwise the job is saved under its current name.
                    if (originalName != null && !originalName.equals(job.getJobName())) {
                        jobManager.renameJob(originalName, job);
                    } else {
                        jobManager.saveJob(job);
                    }
                }
            }
            // The event text depends on whether the form was new. Clearing newItemFlag afterward
            // sends later saves from this form down the edit path.
            addEvent(newItemFlag ? "Job Created" : "Job Modified", job.getJobName());
            newItemFlag = false;
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        }
        return false;
    }

    @Override
    public void delete() {
        IJobManager jobManager = controller.getSymmetricEngine().getJobManager();
        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
        // Each selected job is removed with its start, cron and periodic parameters. An event is
        // logged for each job before listeners hear of the deletion once.
        for (JobDefinition job : itemSet) {
            jobManager.removeJob(job.getJobName());
            parameterService.deleteParameter(job.getStartParameter());
            parameterService.deleteParameter(job.getCronParameter());
            parameterService.deleteParameter(job.getPeriodicParameter());
            addEvent("Job Deleted", job.getJobName());
        }
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();
        // A bulk form returns an empty list, so it has no fixed field order.
        if (!isBulk) {
            orderedFields.add("jobName");
            orderedFields.add("description");
            orderedFields.add("jobType");
            orderedFields.add("nodeGroupId");
            orderedFields.add("automaticStartup");
            orderedFields.add("clustered");
            orderedFields.add("schedule");
            orderedFields.add("requiresRegistration");
        }
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        // jobName is the property that identifies a job to the form framework.
        return "jobName";
    }

    @Override
    public String getHelpSectionName() {
        // Key of the help section opened for this form.
        return "_jobs";
    }
}
