/*
 * A wizard screen that asks whether tables should be configured in one direction or in both. It
 * writes the answer into the shared context when Next is pressed, and then always moves to the
 * summary screen.
 */
package com.norsator.symmetric.console.ui.wizard.table;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;

public class BidirectionalScreen extends AbstractAddTablesWizardScreen {

    private static final long serialVersionUID = 1L;

    private RadioButtonGroup<String> options;
    
    public BidirectionalScreen(AddTablesWizard window, IUIController controller,
            AddTablesWizardContext context, String headerKey, String descriptionKey) {
        // The header comes from a fixed message, and the description is passed as null, so no
        // description line is added.
        super(controller, context, controller.getMessage("Configure Tables Bidirectionally"), null);
        setWindow(window);
        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setSpacing(true);
        options = new RadioButtonGroup<>();
        options.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        options.setLabel(controller.getMessage("Do you want to set up tables in one direction or bidirectionally?"));
        options.setItems(controller.getMessage("In one direction"), controller.getMessage("Bidirectionally"));
        // Starts on one direction, so a choice is already selected when next() reads it.
        options.setValue(controller.getMessage("In one direction"));
        layout.add(options);
        add(layout);
    }
    
    /**
     * Hidden here, so the user must go through Next to the summary.
     */
    @Override
    public boolean isFinishVisible() {
        return false;
    }

    @Override
    public IWizardScreen next() {
        // The choice is found by comparing the selected label with the translated
        // "Bidirectionally" text. The items and this check must therefore use the same getMessage
        // lookup.
        context.setBidirectional(options.getValue().equals(controller.getMessage("Bidirectionally")));
        return new SummaryScreen(getWindow(), controller, context, null, null);
    }   

}
