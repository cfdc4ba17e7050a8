/*
 * Orders checkboxes by checked state, with unchecked before checked, as Boolean.compareTo puts
 * false before true.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.checkbox.Checkbox;

@SuppressWarnings("serial")
public class ComparableCheckbox extends Checkbox implements Comparable<Checkbox> {
    private static final long serialVersionUID = 1L;

    @Override
    public int compareTo(Checkbox o) {
        Boolean me = this.getValue();
        Boolean him = o.getValue();
        return me.compareTo(him);
    }
}
