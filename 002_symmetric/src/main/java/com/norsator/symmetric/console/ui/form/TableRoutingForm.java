/*
 * Edits trigger-router records through the engine's trigger router service. The trigger and router
 * ids chosen in combo boxes make up the record's key. For that reason recreateForm remembers the
 * ids of a single loaded record, so that save can remove that row before writing the edited beans.
 * save stamps the user and time on each bean, saves it and clears the service cache, then notifies
 * formListener once. Combo box choices are read from the service each time the factory builds
 * them.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.IntegerValidator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.FormFieldFactory;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class TableRoutingForm extends AbstractForm<TriggerRouter>
{
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Holds the key of the record the form was opened on, set by recreateForm. Both ids stay null
     * when no models or several models are loaded, which turns off the delete step in save.
     */
    String oldTriggerId;
    String oldRouterId;
    
    public TableRoutingForm(IUIController controller)
    {
        super(controller, "", "Table Routing");
    }
    
    @Override
    public void delete()
    {
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService(); 
        for (BeanItem<TriggerRouter> model: models)
        {
            // Each bean is passed whole here, whereas save deletes by the remembered id pair.
            triggerRouterService.deleteTriggerRouter(model.getBean());
        }
        if (formListener != null)
        {
            formListener.formDeleted();
        }
    }
    
    @Override
    protected void recreateForm()
    {
        // get old ID before recreating the form
        oldTriggerId = null;
        oldRouterId = null;
        // Only a one-record form captures a key. With several models there is no single old key to
        // replace, and with null models the ids simply stay null.
        if (models != null && models.size() == 1)
        {
            TriggerRouter tr = models.iterator().next().getBean();
            oldTriggerId = tr.getTriggerId();
            oldRouterId = tr.getRouterId();
        }
                
        super.recreateForm();
    }

    @Override
    protected void save()
    {
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        
        // The combo box lends itself to editing the combined primary key fields of trigger and 
        // router ids in such a way that treating it like a new record is more logical.  
        //
        // The carpal tunnel solution is to just delete the old trigger router and create
        // a new one.
        if (oldTriggerId != null && oldRouterId != null)
        {
            // Example: a form opened on trigger t1 with router r1 and changed to router r2 deletes
            // (t1, r1) here, and the loop below then saves (t1, r2). If nothing was changed, the
            // same pair is deleted and then saved again.
            triggerRouterService.deleteTriggerRouter(oldTriggerId, oldRouterId);
        }
        
        for (BeanItem<TriggerRouter> bean : models)
        {
            TriggerRouter triggerRouter = bean.getBean();
            triggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
            // The time is set at save time, replacing the value that createBlankModel stored when
            // the model was made.
            triggerRouter.setLastUpdateTime(new Date());
    		triggerRouterService.saveTriggerRouter(triggerRouter, true);
    		// The cache is cleared after each bean is saved, not once after the loop.
    		triggerRouterService.clearCache();
        }
        if (formListener != null)
        {
            formListener.formSaved(models);
        }
    }

    @Override
    protected FormFieldFactory createFormFieldFactory()
    {
        return new FormFieldFactory()
        {
            private static final long serialVersionUID = 1L;
            
            @Override
            public Field<?> createField(Item item, Object propertyId, 
                    Component uiContext)
            {
                final String property = (String) propertyId;

                if (property.equals("triggerId"))
                {
                    AbstractSelect field = UiUtils.createFormComboBox(controller.getMessage("Trigger"));
                    // The options are trigger id strings rather than Trigger objects, so the value
                    // bound to triggerId stays a String; routerId below works the same way.
                    ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
                    List<Trigger> triggers = triggerRouterService.getTriggers();
                    for (Trigger trigger : triggers)
                    {
						field.addItem(trigger.getTriggerId());
                    }
                    field.setStyleName("input-long");
                    setFieldRequired(field, "Table Triggers");
                    return field;
                }
                else if (property.equals("routerId"))
                {
                    AbstractSelect field = UiUtils.createFormComboBox(controller.getMessage("Router"));
                    ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
                    List<Router> routers = triggerRouterService.getRouters();
                    for (Router router : routers)
                    {
                        field.addItem(router.getRouterId());
                    }
                    field.setStyleName("input-long");
                    setFieldRequired(field, "Routers");
                    return field;
                }
                else if (property.equals("initialLoadOrder"))
                {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Initial Load Order"));
                    field.setStyleName("input-long");
                    setFieldRequired(field, "Initial Load Order");
                    // Like the other fields guarded by isBulkForm(), this one is built in both
                    // modes but is visible only in a bulk form. initialLoadSelect has no such
                    // guard and is always shown.
                    if (!isBulkForm()) {
                        field.setVisible(false);	
                    }
                    return field;
                }
                else if (property.equals("initialLoadDeleteStmt"))
                {	
                	// An AceEditor in SQL mode gives a multi-line SQL editor that fills the form's
                	// width, with a fixed height of 300 pixels.
                	AceEditor field = UiUtils.createAceEditor();
                    field.setMode(AceMode.sql);
                    field.setStyleName("input-long");
                    field.setCaption(controller.getMessage("Initial Load Delete"));
                    field.setWidth(100f, Sizeable.Unit.PERCENTAGE);
                    field.setHeight(300.0f, Sizeable.Unit.PIXELS);
                    if (!isBulkForm()) {
                        field.setVisible(false);	
                    }
                    return field;
                }
                else if (property.equals("initialLoadSelect"))
                {
                	AceEditor field = UiUtils.createAceEditor();
                    field.setMode(AceMode.sql);
                	field.setCaption(controller.getMessage("Initial Load Select"));
                    field.setStyleName("input-long");
                    field.setWidth(100f, Sizeable.Unit.PERCENTAGE);
                    field.setHeight(300.0f, Sizeable.Unit.PIXELS);
                    return field;
                }
                else if (property.equals("pingBackEnabled"))
                {
                    CheckBox checkBox =  new CheckBox(controller.getMessage("Ping Back Enabled"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);	
                    }
                    return checkBox;
                }
                else if (property.equals("enabled"))
                {
                    CheckBox checkBox =  new CheckBox(controller.getMessage("Enabled"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);	
                    }
                    return checkBox;
                }
                else if (property.equals("initialLoadBatchCount"))
                {
                    TextField field = UiUtils.createFormTextField(controller
                            .getMessage("Initial Load Batch Count"));
                    // Only text that converts to an integer passes. Unlike initialLoadOrder, this
                    // field is not marked required.
                    field.addValidator(new IntegerValidator(
                            controller.getMessage("Initial load batch count must be an integer")));
                    if (!isBulkForm()) {
                        field.setVisible(false);	
                    }                    
                    return field;
                }
                return null;
            }
        };
    }
    
    @Override
    protected List<String> getFieldOrder()
    {
        List<String> orderedFields = new ArrayList<String>();
        orderedFields.add("triggerId");
        orderedFields.add("routerId");
        orderedFields.add("initialLoadSelect");
        orderedFields.add("initialLoadDeleteStmt");
        orderedFields.add("initialLoadOrder");
        orderedFields.add("initialLoadBatchCount");
        orderedFields.add("enabled");
        orderedFields.add("pingBackEnabled");
        return orderedFields;
    }
    
    @Override
    protected List<String> getBulkFieldOrder()
    {
        // The bulk order leaves out triggerId and routerId, so a bulk form offers no field for the
        // key pair and each bean keeps its own ids. recreateForm likewise leaves the old ids null
        // when several models are loaded.
        List<String> orderedFields = new ArrayList<String>();
        orderedFields.add("initialLoadOrder");
        orderedFields.add("initialLoadSelect");
        orderedFields.add("initialLoadDeleteStmt");
        orderedFields.add("initialLoadBatchCount");
        orderedFields.add("pingBackEnabled");
        orderedFields.add("enabled");
        return orderedFields;
    }    

    @Override
    protected TriggerRouter createBlankModel()
    {
        // Both timestamps and lastUpdateBy are filled in up front, so a new record carries them
        // before its first save. save then overwrites lastUpdateBy and lastUpdateTime again.
        TriggerRouter triggerRouter = new TriggerRouter();
        triggerRouter.setCreateTime(new Date());
        triggerRouter.setLastUpdateTime(new Date());
        triggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
        return triggerRouter;
    }
    
    @Override
    public String getHelpSectionName() {
        // A fixed key naming this form's help section.
        return "_table_routing";
    }
}
