/*
 * Dialog that edits a list of string fields through SQL-mode Ace editors, laid out in rows of
 * numberOfColumns. formFields, descriptions, editors and labels are matched by index, so
 * descriptions needs at least as many entries as formFields. The constructor lays out the editors
 * once the super constructor has returned, sets bold labels, and loads current values. apply
 * copies each editor's text into its field, and clicking the button this dialog listens to reloads
 * the editors and opens the dialog. A value change on a field it listens to updates the optional
 * root field.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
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

public class PasswordChangeDialog extends AbstractDialog implements
        ComponentEventListener<ClickEvent<Button>>, HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> {
    
    private static final long serialVersionUID = 1L;

    protected List<AceEditor> textFields;

    protected List<Label> descriptionLayouts;

    protected final List<HasValue<?, String>> formFields;

    protected final CustomizeRunPeriodField rootField;
    
    protected final int numberOfColumns;
    
    protected final int numberOfRows;
    
    protected final boolean allOnSamePage;

    protected static final float HEIGHT_DIVISOR = 10F;

    protected static final float HEIGHT_BUFFER = 15F;

    protected static final float WIDTH_DIVISOR = 20F;

    boolean showing = false;

    private boolean superConstructed = false;

    public PasswordChangeDialog(String title, List<String> descriptions, CustomizeRunPeriodField rootField,
            List<HasValue<?, String>> formFields, int numberOfColumns, ConsoleController controller) {
        this(title, descriptions, rootField, formFields, numberOfColumns, false, controller);
    }
    
    public PasswordChangeDialog(String title, List<String> descriptions, List<HasValue<?, String>> formFields, int numberOfColumns, 
            ConsoleController controller) {
        this(title, descriptions, null, formFields, numberOfColumns, false, controller);
    }
    
    public PasswordChangeDialog(String title, List<String> descriptions, List<HasValue<?, String>> formFields, int numberOfColumns, boolean allOnSamePage, 
            ConsoleController controller) {
        this(title, descriptions, null, formFields, numberOfColumns, allOnSamePage, controller);
    }
    
    public PasswordChangeDialog(String title, List<String> descriptions, CustomizeRunPeriodField rootField, List<HasValue<?, String>> formFields, int numberOfColumns, boolean allOnSamePage, 
            ConsoleController controller) {
        super(controller, title, null, false, (Object[]) null);

        // This is set only after super returns, so the layout call made during super construction
        // is skipped and the explicit call below does the work.
        superConstructed = true;

        this.formFields = formFields;

        this.rootField = rootField;

        this.allOnSamePage = allOnSamePage;
        
        this.numberOfColumns = numberOfColumns;
        
        // For example, 5 fields in 2 columns give ceil(2.5) = 3 rows.
        numberOfRows = (int)Math.ceil(((double)formFields.size()/numberOfColumns));

        addComponentsToLayout(fieldLayout);

        for (int i = 0; i < formFields.size(); i++) {
            descriptionLayouts.get(i).setText("<b>" + descriptions.get(i) + "</b>");
        }

        // Loads the current field values into the freshly built editors.
        updateValues();
    }

    @Override
    public void valueChanged(HasValue.ValueChangeEvent<String> event) {
        if (rootField != null)
            rootField.update();
    }

    /**
     * A field whose value is null leaves its editor text unchanged.
     */
    public void updateValues() {
        for (int i = 0; i < formFields.size(); i++) {
            String value = formFields.get(i).getValue();
            if (value != null) {
                textFields.get(i).setValue(value);
            }
        }
    }

    @Override
    protected boolean apply() {
        // Writes each editor's text into its field by index. It then reloads the editors so they
        // show what the fields hold after setValue, and finally returns the result of the super
        // class apply.
        for (int i = 0; i < formFields.size(); i++) {
            AceEditor textField = textFields.get(i);
            String value = textField.getValue();
            formFields.get(i).setValue(value);
        }

        updateValues();

        return super.apply();
    }

    @Override
    protected void addComponentsToLayout(VerticalLayout fieldLayout) {
        // Called from the super constructor before this class's fields are set
        if (!superConstructed) {
            return;
        }

        textFields = new ArrayList<>();
        this.setResizable(true);
        this.setCloseOnEsc(true);
        this.setCloseOnOutsideClick(true);

        descriptionLayouts = new ArrayList<>();
        for (int i = 0; i < formFields.size(); i++) {
            descriptionLayouts.add(new Label());
        }

        for (int i = 0; i < formFields.size(); i++) {
            AceEditor textField = UiUtils.createAceEditor();
            textField.setMode(AceMode.sql);
            textFields.add(textField);
            // When all fields share one page, rows split 600px of height; for 5 fields in 2
            // columns that is 600/3 = 200px each. Otherwise each editor has a fixed 300px height.
            // The width is 900 divided by the column count in both cases, for example 450px for 2
            // columns.
            if (allOnSamePage) {
                textField.setHeight((600 / numberOfRows) + "px");
                textField.setWidth(900 / numberOfColumns + "px");
            } else {        	
                textField.setHeight("300px");
                textField.setWidth(900 / numberOfColumns + "px");
            }
        }

        for (int i = 0; i < numberOfRows; i++) {
            HorizontalLayout row = new HorizontalLayout();
            for (int j = 0; j < numberOfColumns; j++) {
                // Skips slots past the last field. With 5 fields in 2 columns, the third row holds
                // only index 4.
                if (descriptionLayouts.size() > (i * numberOfColumns + j)) {
                    VerticalLayout element = new VerticalLayout();
                    element.add(descriptionLayouts.get((i * numberOfColumns) + j));
                    element.add(textFields.get((i * numberOfColumns) + j));
                    row.add(element);
                }
            }
            // Rows are inserted at indices 0, 1, 2 and so on, which keeps their order and places
            // them ahead of any content fieldLayout already holds.
            fieldLayout.addComponentAtIndex(i, row);
        }
    }

    @Override
    public void onComponentEvent(ClickEvent<Button> event) {
        // Reloads the editors from the fields before opening, so any edits left from an earlier
        // opening that were not applied are replaced.
        showing = true;
        updateValues();
        open();
    }
}
