package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.listbox.ListBox;

import java.util.List;

/**
 * Single-choice list of objects, each drawn by the renderer the owner sets, two to a row.
 */
public class DoubleListBox<T> extends ListBox<T> {

    private static final long serialVersionUID = 1L;

    public DoubleListBox(List<T> items) {
        setItems(items);
        addClassName("double-list-box");
        getStyle().set("display", "grid").set("grid-template-columns", "1fr 1fr");
    }

}
