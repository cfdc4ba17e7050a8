package com.norsator.symmetric.console.ui.form;

import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Component;

import java.util.Set;

/**
 * A form that edits one BeanItem model or a set of them. A set makes it a bulk form.
 */
public interface IForm<T> extends Component {

    boolean isBulkForm();

    void resetForm(BeanItem<T> model);

    /**
     * Loads several models at once for a bulk edit.
     */
    void resetForm(Set<BeanItem<T>> modelSet);

    void resetForm();

    void setFormListener(IFormListener<T> formListener);

    Set<BeanItem<T>> getModels();

    boolean submitForm();

    void delete();

    void discardChanges();

    /**
     * Hide or show advanced options form fields.
     */
    void setAdvancedOptionsVisible(boolean visible);

    /**
     * Returns a set of field names that represent the advanced options.
     */
    Set<String> getAdvancedOptionsSet();

    /**
     * Returns the section name for this form's help topic.
     */
    String getHelpSectionName();
    
}
