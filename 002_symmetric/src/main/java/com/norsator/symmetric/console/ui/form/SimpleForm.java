/*
 * Lays out one field for each listed property of a bean and binds every field to that bean through
 * a buffered BeanFieldGroup. The caller can then commit the edits into the bean or discard them.
 */
package com.norsator.symmetric.console.ui.form;

import com.vaadin.data.fieldgroup.BeanFieldGroup;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Field;
import com.vaadin.ui.FormFieldFactory;
import com.vaadin.ui.FormLayout;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimpleForm<T> extends FormLayout {
    private static final long serialVersionUID = 1L;
    
    protected FormFieldFactory formFieldFactory;
    protected List<String> visibleItemProperties;
    protected Map<String, Field<?>> fields;    
    protected BeanFieldGroup<?> fieldGroup;

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public SimpleForm(BeanItem<T> item, FormFieldFactory formFieldFactory, List<String> visibleItemProperties) {
        // The group is built from the bean's runtime class, using raw types. Because it is
        // buffered, edits stay in the fields until commit() writes them into the bean, and
        // discard() throws them away.
        fieldGroup = new BeanFieldGroup(item.getBean().getClass());        
        fieldGroup.setItemDataSource(item);
        fieldGroup.setBuffered(true);
        this.formFieldFactory = formFieldFactory;
        this.visibleItemProperties = visibleItemProperties;
        
        // The LinkedHashMap keeps the fields in visibleItemProperties order, which focus() relies
        // on to find the first field.
        this.fields = new LinkedHashMap<String, Field<?>>();        
        for (String fieldName : visibleItemProperties) {
            // Only the property name is passed; item and context are null, so the factory must
            // decide from propertyId alone. A null result drops that property from the form
            // entirely.
            Field<?> field = formFieldFactory.createField(null, fieldName, null);
            if (field == null) {
                continue;
            }
            fieldGroup.bind(field, fieldName);            
            fields.put(fieldName, field);
            addComponent(field);
        }        
    }
    
    public Map<String, Field<?>> getFields() {
        return fields;
    }
    
    public void commit() throws FieldGroup.CommitException {
        fieldGroup.commit();
    }
    
    public void discard() {
        fieldGroup.discard();
    }
    
    public void focus() {
        // Focuses the first field that was created. If no field was created, next() throws
        // NoSuchElementException.
        fields.values().iterator().next().focus();
    }
}
