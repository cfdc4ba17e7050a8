/*
 * Maintains file trigger definitions through the engine's file sync service. save stamps and
 * writes each selected trigger, while delete first removes every routing that links the trigger to
 * a router known to the trigger router service, then removes the trigger. The field factory builds
 * one widget per property: most settings beyond the id, channels and base directory are shown only
 * when isBulkForm() reports true, and two checkboxes are never shown. The single-item and bulk
 * field orders differ only in that the bulk order leaves out triggerId, so a bulk edit keeps each
 * trigger's id. The listener, if set, is notified once after a save or delete.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.BshDialog;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.FormFieldFactory;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.symmetric.service.ITriggerRouterService;

public class FileTriggerForm extends AbstractForm<FileTrigger> {
    
    private static final long serialVersionUID = 1L;
    
    public FileTriggerForm(IUIController controller) {
        super(controller, "", "File Trigger");
    }

    @Override
    public void delete() {
        IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        for (BeanItem<FileTrigger> model : models) {
                FileTrigger fileTrigger = model.getBean();
                // Remove any routings that use this file trigger before removing the trigger itself
                List<Router> routers = triggerRouterService.getRouters();
                for (Router router : routers) {
                    // Routings are found by probing each trigger id and router id pair, so the
                    // number of lookups equals the number of routers; with three routers and a
                    // trigger routed only to the second, this makes three lookups and one delete.
                    FileTriggerRouter fileTriggerRouter = fileSyncService.getFileTriggerRouter(fileTrigger.getTriggerId(), router.getRouterId());
                    if(fileTriggerRouter != null) {
                        fileSyncService.deleteFileTriggerRouter(fileTriggerRouter);                        
                    }
                }
            // The trigger is removed only after the loop above, so no routing found there is left
            // naming a trigger that no longer exists.
            fileSyncService.deleteFileTrigger(fileTrigger);
        }
        if (formListener != null) {
            formListener.formDeleted();
        }
    }
    
    @Override
    protected void save() {
        IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
        for (BeanItem<FileTrigger> bean : models) {
            FileTrigger fileTrigger = bean.getBean();
            // Each trigger is stamped with the console user's id and the current time just before
            // it is written.
            fileTrigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
            fileTrigger.setLastUpdateTime(new Date());
            fileSyncService.saveFileTrigger(fileTrigger);
        }
        if (formListener != null) {
            formListener.formSaved(models);
        }
    }
    
    
    @Override
    protected FileTrigger createBlankModel() {
        FileTrigger fileTrigger = new FileTrigger();
        // An empty trigger id makes the required id field open with an empty value rather than a
        // null.
        fileTrigger.setTriggerId("");
        fileTrigger.setCreateTime(new Date());
        fileTrigger.setLastUpdateTime(new Date());
        fileTrigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
        return fileTrigger;
    }
    
    @Override
    protected FormFieldFactory createFormFieldFactory() {
        return new FormFieldFactory() {

            private static final long serialVersionUID = 1L;

            @Override
            public Field<?> createField(Item item, Object propertyId, Component uiContext) {
                String property = (String) propertyId;
                if (property.equals("triggerId")) {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("File Trigger Id"));
                    field.setColumns(20);
                    setFieldRequired(field, "Trigger Id");
                    return field;
                } else if (property.equals("baseDir")) {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Base Directory"));
                    field.setColumns(20);
                    setFieldRequired(field, "Base Directory");
                    return field;
                } else if (property.equals("channelId")) {
                    // Both channel combos come from the same helper and differ only in the third
                    // flag, which is false here and true for the reload channel.
                    AbstractSelect field = (AbstractSelect) UiUtils.createChannelCombo(controller, 
                            false, false, false, true);
                    field.setStyleName("input-long");
                    setFieldRequired(field, "Channel Id");
                    return field;
                } else if (property.equals("reloadChannelId")) {
                    AbstractSelect field = (AbstractSelect) UiUtils.createChannelCombo(controller, 
                            false, false, true, true);
                    field.setStyleName("input-long");
                    // Replaces the caption set by the helper with fixed text that does not go
                    // through controller.getMessage.
                    field.setCaption("Reload Channel Id");
                    setFieldRequired(field, "Reload Channel Id");
                    return field;
                } else if (property.equals("recurse")) {
                    CheckBox checkBox = new CheckBox(controller.getMessage("Recurse"));
                    // This field and the advanced fields below that share this check are hidden
                    // unless isBulkForm() returns true, so they show on the bulk form and stay
                    // hidden on the single-item form.
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);
                    }
                    return checkBox;
                } else if (property.equals("includesFiles")) {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Include Files"));
                    field.setColumns(20);
                    if (!isBulkForm()) {
                        field.setVisible(false);
                    }
                    return field;
                } else if (property.equals("excludesFiles")) {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Exclude Files"));
                    field.setColumns(20);
                    if (!isBulkForm()) {
                        field.setVisible(false);
                    }
                    return field;
                } else if (property.equals("syncOnCreate")) {
                    CheckBox checkBox = new CheckBox(controller.getMessage("Sync on Create"));
                    // Hidden on both the single-item and the bulk form, unlike its neighbours, but
                    // it is still listed in both field orders.
                    checkBox.setVisible(false);
                    return checkBox;
                } else if (property.equals("syncOnModified")) {
                    CheckBox checkBox = new CheckBox(controller.getMessage("Sync on Modified"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);
                    }
                    return checkBox;
                } else if (property.equals("syncOnDelete")) {
                    CheckBox checkBox = new CheckBox(controller.getMessage("Sync on Delete"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);
                    }
                    return checkBox;
                } else if (property.equals("syncOnCtlFile")) {
                    CheckBox checkBox = new CheckBox(controller.getMessage("Sync on Ctl File"));
                    // Always hidden, like syncOnCreate, whichever form variant is built.
                    checkBox.setVisible(false);
                    return checkBox;
                } else if (property.equals("deleteAfterSync")) {
                    CheckBox checkBox = new CheckBox(controller.getMessage("Delete After Sync"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);
                    }
                    return checkBox;
                } else if (property.equals("beforeCopyScript")) {
                    TextArea field = new TextArea(controller.getMessage("Before Copy Script"));
                    // A null script is shown as empty text rather than a printed null.
                    field.setNullRepresentation("");
                    field.setWordwrap(false);
                    // Validation markers are turned off for the script area, so no error indicator
                    // is drawn on it.
                    field.setValidationVisible(false);
                    field.setColumns(20);
                    field.setRows(4);
                    // The same dialog is registered as both the focus and the blur listener of the
                    // text area it is given, so it is told both when the user enters the script
                    // field and when they leave it.
                    BshDialog dialog = new BshDialog("Before Copy Script", "A bsh script that is run right before the file copy", field, controller);
                    field.addFocusListener(dialog);
                    field.addBlurListener(dialog);
                    if (!isBulkForm()) {
                        field.setVisible(false);
                    }
                    return field;
                } else if (property.equals("afterCopyScript")) {
                    TextArea field = new TextArea(controller.getMessage("After Copy Script"));
                    field.setNullRepresentation("");
                    field.setWordwrap(false);
                    field.setValidationVisible(false);
                    field.setColumns(20);
                    field.setRows(4);
                    BshDialog dialog = new BshDialog("After Copy Script", "A bsh script that is run right after the file copy", field, controller);
                    field.addFocusListener(dialog);
                    field.addBlurListener(dialog);
                    if (!isBulkForm()) {
                        field.setVisible(false);
                    }
                    return field;
                }
                // Any property not matched above yields null.
                return null;
            }
        };
    }
    
    @Override
    protected List<String> getFieldOrder() {
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("triggerId");
        orderedFields.add("channelId");
        orderedFields.add("reloadChannelId");
        orderedFields.add("baseDir");
        orderedFields.add("recurse");
        orderedFields.add("includesFiles");
        orderedFields.add("excludesFiles");
        orderedFields.add("syncOnCreate");
        orderedFields.add("syncOnModified");
        orderedFields.add("syncOnDelete");
        orderedFields.add("syncOnCtlFile");
        orderedFields.add("deleteAfterSync");
        orderedFields.add("beforeCopyScript");
        orderedFields.add("afterCopyScript");
        return orderedFields;
    }
    
    @Override
    protected List<String> getBulkFieldOrder() {
        List<String> orderedFields = new ArrayList<>();
        // Same as the single-item order except that triggerId is left out.
        orderedFields.add("channelId");
        orderedFields.add("reloadChannelId");
        orderedFields.add("baseDir");
        orderedFields.add("recurse");
        orderedFields.add("includesFiles");
        orderedFields.add("excludesFiles");
        orderedFields.add("syncOnCreate");
        orderedFields.add("syncOnModified");
        orderedFields.add("syncOnDelete");
        orderedFields.add("syncOnCtlFile");
        orderedFields.add("deleteAfterSync");
        orderedFields.add("beforeCopyScript");
        orderedFields.add("afterCopyScript");
        return orderedFields;
    }
    
    @Override
    public String getHelpSectionName() {
        return "_file_triggers";
    }
}
