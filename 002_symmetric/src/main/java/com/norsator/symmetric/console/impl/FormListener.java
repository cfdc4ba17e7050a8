/*
 * Callback contract a form uses to report saves and deletes, and to reach, lay out and close its
 * form.
 */
package com.norsator.symmetric.console.impl;

import java.io.Serializable;

import com.norsator.symmetric.console.ui.common.AbstractCrudPanel;

public interface FormListener extends Serializable {

    void formSaved();

    void formDeleted();
    
    AbstractEditForm<?> getForm();

    AbstractCrudPanel<?>.FormLayout getFormLayout();

    void closeForm(boolean force);

}
