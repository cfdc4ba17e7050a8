/*
 * Callback contract a form uses to report saves and deletes, and through which its form, layout
 * and closing are reached.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;

import java.io.Serializable;

public interface IFormListener extends Serializable {
    public void formSaved();

    public void formDeleted();

    public AbstractForm<?> getForm();

    public AbstractEditPanel<?>.EditFormLayout getFormLayout();

    public void closeForm(boolean force);
}
