/*
 * Shows a resizable dialog with one SQL editor per string form field, laid out in a grid of the
 * given number of columns, each editor under a bold description. Editors are filled from the
 * fields when the dialog is built and again when it is opened through its click listener. apply
 * writes every editor's text back into its field before refreshing. When a value-change event
 * reaches this listener, the optional root field is told to update. The constructor builds the
 * layout only after the superclass constructor has returned and the fields are set.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMode;

import java.util.ArrayList;
import java.util.List;

import org.norsator.vaadin.ui.common.Label;

public class MultiTextAreaFormFieldDialog extends UIDialog
        implements ComponentEventListener<ClickEvent<Button>>, HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> {
    private static final long serialVersionUID = 1L;

    protected List<AceEditor> textFields;
    protected List<Label> descriptionLayouts;
    /**
     * The fields to edit, matched by index to textFields and descriptionLayouts. descriptions must
     * hold at least as many entries as this list.
     */
    protected final List<HasValue<?, String>> formFields;
    protected final EditButtonTextField rootField;
    protected final int numberOfColumns;
    protected final int numberOfRows;
    protected final boolean allOnSamePage;

    protected static final float HEIGHT_DIVISOR = 10;
    protected static final float HEIGHT_BUFFER = 15;

    protected static final float WIDTH_DIVISOR = 20;

    boolean showing = false;

    private boolean superConstructed = false;

    public MultiTextAreaFormFieldDialog(String title,
            List<String> descriptions, EditButtonTextField rootField,
            List<HasValue<?, String>> formFields, int numberOfColumns,
            IUIController controller) {
        this(title, descriptions, rootField, formFields, numberOfColumns, false, controller);
    }

    /**
     * Without a root field, value changes trigger no update.
     */
    public MultiTextAreaFormFieldDialog(String title,
            List<String> descriptions,
            List<HasValue<?, String>> formFields, int numberOfColumns,
            IUIController controller) {
        this(title, descriptions, null, formFields, numberOfColumns, false, controller);
    }

    public MultiTextAreaFormFieldDialog(String title,
            List<String> descriptions,
            List<HasValue<?, String>> formFields, int numberOfColumns,
            boolean allOnSamePage, IUIController controller) {
        this(title, descriptions, null, formFields, numberOfColumns, allOnSamePage, controller);
    }

    public MultiTextAreaFormFieldDialog(String title,
            List<String> descriptions, EditButtonTextField rootField,
            List<HasValue<?, String>> formFields, int numberOfColumns, boolean allOnSamePage,
            IUIController controller) {
        super(controller, title, null, false, (Object[]) null);

        superConstructed = true;
        this.formFields = formFields;
        this.rootField = rootField;
        this.allOnSamePage = allOnSamePage;
        this.numberOfColumns = numberOfColumns;
        // Rows needed to hold every field, rounded up: 5 fields in 2 columns give ceil(2.5) = 3
        // rows.
        this.numberOfRows = (int) Math.ceil((double) formFields.size() / numberOfColumns);

        addComponentsToLayout(fieldLayout);

        for (int i = 0; i < formFields.size(); i++) {
            descriptionLayouts.get(i).setText("<b>" + descriptions.get(i) + "</b>");
        }

        updateValues();
    }

    @Override
    public void valueChanged(HasValue.ValueChangeEvent<String> event) {
        if (rootField != null) {
            rootField.update();
        }
    }

    public void updateValues() {
        for (int i = 0; i < formFields.size(); i++) {
            String value = formFields.get(i).getValue();
            // A null field value leaves the editor's previous text in place.
            if (value != null) {
                textFields.get(i).setValue(value);
            }
        }
    }

    @Override
    protected boolean apply() {
        for (int i = 0; i < formFields.size(); i++) {
            AceEditor textField = textFields.get(i);
            String value = textField.getValue();
            formFields.get(i).setValue(value);
        }

        // Re-reads the fields after writing, so the editors show whatever the fields ended up
        // holding.
        updateValues();
        return super.apply();
    }

    @Override
    protected void addComponentsToLayout(VerticalLayout fieldLayout) {
        // Called from the super constructor before the fields are set; the real build happens afterwards
        if (!superConstructed) {
            return;
        }

        textFields = new ArrayList<>();

        setResizable(true);

        setCloseOnEsc(true);
        setCloseOnOutsideClick(true);

        descriptionLayouts = new ArrayList<>();

        for (int i = 0; i < formFields.size(); i++) {
            descriptionLayouts.add(new Label());
        }

        for (int i = 0; i < formFields.size(); i++) {
            AceEditor textField = UiUtils.createAceEditor();
            textField.setMode(AceMode.sql);
            textFields.add(textField);

            // Sizes use integer pixel division. With 3 rows and 2 columns, each editor on a shared
            // page is 600/3 = 200px tall and 900/2 = 450px wide; otherwise the height is fixed at
            // 300px. Because of the width division, numberOfColumns must be positive whenever
            // there are fields.
            if (allOnSamePage) {
                textField.setHeight(600 / numberOfRows + "px");
                textField.setWidth(900 / numberOfColumns + "px");
            } else {
                textField.setHeight("300px");
                textField.setWidth(900 / numberOfColumns + "px");
            }

        }

        for (int i = 0; i < numberOfRows; i++) {
            HorizontalLayout row = new HorizontalLayout();
            for (int j = 0; j < numberOfColumns; j++) {
                // Skips the empty cells of a partial last row: with 5 fields and 2 columns, row 2
                // holds only index 4, and index 5 is skipped.
                if (descriptionLayouts.size() > i * numberOfColumns + j) {
                    VerticalLayout element = new VerticalLayout();
                    element.add(descriptionLayouts.get(i * numberOfColumns + j));
                    element.add(textFields.get(i * numberOfColumns + j));
                    row.add(element);
                }
            }
            // Inserting at index i puts the rows first, in order, ahead of anything already in
            // fieldLayout.
            fieldLayout.addComponentAtIndex(i, row);
        }
    }

    @Override
    public void onComponentEvent(ClickEvent<Button> event) {
        // Runs when a button using this listener is clicked. It refreshes the editors from the
        // fields before opening, so they show current field values rather than earlier unapplied
        // edits.
        showing = true;
        updateValues();
        open();
    }
}
