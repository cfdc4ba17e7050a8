/*
 * Edits, saves and deletes file routings that pair a file trigger with a router, using the
 * inherited controller, models and formListener. recreateForm records the trigger and router ids
 * when exactly one routing is loaded, and save first deletes the routing under that recorded key,
 * then writes every model back through the file sync service, so changing either id on a single
 * routing replaces it. The field factory fills the trigger and router choices from the engine's
 * services each time a field is built. The bulk field order leaves both ids out, so a bulk edit
 * cannot alter them.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.FormFieldFactory;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.norsator.symmetric.model.FileConflictStrategy;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.symmetric.service.ITriggerRouterService;

public class FileRoutingForm extends AbstractForm<FileTriggerRouter> {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Trigger id of the routing loaded for a single edit, or null when the form holds zero or
     * several routings; set by recreateForm and read by save.
     */
    String oldTriggerId;
    
    String oldRouterId;
    
    public FileRoutingForm(IUIController controller) {
        super(controller, "", "File Routing");
    }

    @Override
    public void delete() {
        IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();        
        // Deletes each selected routing in turn, so a multi-selection removes all of them before
        // the listener is told once.
        for (BeanItem<FileTriggerRouter> model : models) {
            fileSyncService.deleteFileTriggerRouter(model.getBean());
        }
        if (formListener != null) {
            formListener.formDeleted();
        }
    }
    
    @Override
    protected void recreateForm() {
        // Remember the original key of a single edited routing so save can replace it if the ids change
        oldTriggerId = null;
        oldRouterId = null;
        // The ids are cleared first, so a key left from an earlier single edit is not reused; with
        // no models or two or more, they stay null and save deletes nothing beforehand.
        if (models != null && models.size() == 1) {
            FileTriggerRouter tr = models.iterator().next().getBean();
            oldTriggerId = tr.getTriggerId();
            oldRouterId = tr.getRouterId();
        }
        super.recreateForm();
    }

    @Override
    protected void save() {
        IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
        
        // The old key is deleted before the loop, so an unchanged key is deleted and then written
        // again; for example, a routing loaded as T1/R1 and edited to T2/R1 is removed as T1/R1
        // and saved as T2/R1.
        if (oldTriggerId != null && oldRouterId != null) {
            fileSyncService.deleteFileTriggerRouter(oldTriggerId, oldRouterId);
        }
        for (BeanItem<FileTriggerRouter> bean : models) {
            FileTriggerRouter triggerRouter = bean.getBean();
            // Each saved routing gets the console user's id and the current time, replacing the
            // values set by createBlankModel or loaded with the row.
            triggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
            triggerRouter.setLastUpdateTime(new Date());
            fileSyncService.saveFileTriggerRouter(triggerRouter);
        }
        if (formListener != null) {
            formListener.formSaved(models);
        }
    }
    
    @Override
    protected FormFieldFactory createFormFieldFactory() {
        return new FormFieldFactory() {

            private static final long serialVersionUID = 1L;

            @Override
            public Field<?> createField(Item item, Object propertyId, Component uiContext) {
                String property = (String) propertyId;
                // Properties are matched by name; any property not handled below falls through to
                // a null result.
                if (property.equals("triggerId")) {
                    AbstractSelect field = UiUtils.createFormComboBox(controller.getMessage("File Triggers"));
                    
                    IFileSyncService fileSyncService = 
                            controller.getSymmetricEngine().getFileSyncService();
                    // Trigger ids are read when the field is built, so a trigger added after the
                    // form was created is listed only once the field is built again.
                    List<FileTrigger> triggers = fileSyncService.getFileTriggers();
                    for (FileTrigger trigger : triggers) {
                        field .addItem(trigger.getTriggerId());
                    }
                    field.setStyleName("input-long");
                    setFieldRequired(field, "File Triggers");
                    return field;
                } else if (property.equals("routerId")) {
                    AbstractSelect field = UiUtils.createFormComboBox(controller.getMessage("Routers"));
                    ITriggerRouterService triggerRouterService = 
                            controller.getSymmetricEngine().getTriggerRouterService();
                    List<Router> routers = triggerRouterService.getRouters();
                    for (Router router : routers) {
                        field.addItem(router.getRouterId());
                    }
                    field.setStyleName("input-long");
                    setFieldRequired(field, "Routers");
                    return field;
                } else if (property.equals("conflictStrategy")) {
                    AbstractSelect field = UiUtils.createFormComboBox(controller.getMessage("Conflict Strategy"));
                    // The enum constants themselves become the items, so the value bound to
                    // conflictStrategy is a FileConflictStrategy rather than its name.
                    FileConflictStrategy[] values = FileConflictStrategy.values();
                    for (FileConflictStrategy value : values) {
                        field.addItem(value);
                    }
                    field.setStyleName("input-long");
                    setFieldRequired(field, "Conflict Strategy");
                    return field;
                } else if (property.equals("targetBaseDir")) {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Target Base Directory"));
                    field.setStyleName("input-long");
                    setFieldRequired(field, "Target Base Directory");
                    return field;
                } else if (property.equals("initialLoadEnabled")) {
                    // The checkboxes are not marked required, unlike every other field this
                    // factory builds.
                    CheckBox checkBox = new CheckBox(controller.getMessage("Initial Load Enabled"));
                    return checkBox;
                } else if (property.equals("enabled")) {
                    CheckBox checkBox = new CheckBox(controller.getMessage("Enabled"));
                    return checkBox;
                }
                return null;
            }
        };
    }
    
    @Override
    protected List<String> getFieldOrder() {
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("triggerId");
        orderedFields.add("routerId");
        orderedFields.add("targetBaseDir");
        orderedFields.add("conflictStrategy");
        orderedFields.add("initialLoadEnabled");
        orderedFields.add("enabled");
        return orderedFields;
    }
    
    @Override
    protected List<String> getBulkFieldOrder() {
        // The bulk order omits triggerId and routerId, the pair save uses as the routing's key, so
        // bulk edits change only the shared settings.
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("targetBaseDir");
        orderedFields.add("conflictStrategy");
        orderedFields.add("initialLoadEnabled");
        orderedFields.add("enabled");
        return orderedFields;
    }
    
    @Override
    protected FileTriggerRouter createBlankModel() {
        // A new routing starts with creation and update times of now and the current user as
        // updater; its trigger and router ids stay unset until the user picks them.
        FileTriggerRouter triggerRouter = new FileTriggerRouter();
        triggerRouter.setCreateTime(new Date());
        triggerRouter.setLastUpdateTime(new Date());
        triggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
        return triggerRouter;
    }
    
    @Override
    public String getHelpSectionName() {
        return "_file_routing"; 
    }

}
