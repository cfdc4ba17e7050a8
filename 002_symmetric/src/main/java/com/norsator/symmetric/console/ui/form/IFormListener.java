/*
 * Callbacks through which a form reports saves, deletions and clears, and exposes itself via
 * getForm.
 */
package com.norsator.symmetric.console.ui.form;

import com.vaadin.data.util.BeanItem;

import java.io.Serializable;
import java.util.Set;

public interface IFormListener<T> extends Serializable {

    void formSaved(Set<BeanItem<T>> model);
    
    void formDeleted();
    
    void formCleared();

    IForm<?> getForm();

}
