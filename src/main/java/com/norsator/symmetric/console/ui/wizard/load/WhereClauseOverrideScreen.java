/*
 * Lets the user fill in the named variables of the reload select override parameter before the
 * initial load. The constructor shows the raw text and builds one labelled text field per ":name"
 * found. next() replaces each ":name" with that field's value as a quoted SQL literal and stores
 * the result in the wizard context before going to the summary. last() clears the stored select.
 */
package com.norsator.symmetric.console.ui.wizard.load;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.H5;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextField;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;

public class WhereClauseOverrideScreen extends AbstractLoadDataScreen implements ILoadWizardScreen {

    private static final long serialVersionUID = 1L;

    private final String reloadSelectOverride;
    private Map<String, TextField> variableFieldMap;

    public WhereClauseOverrideScreen(final LoadDataWizard loadDataWizard, final IUIController controller,
            LoadWizardContext properties) {
        super(loadDataWizard, controller, "Choose the where clause for these tables.", null, properties);

        H5 reloadSelectHeader = new H5(controller.getMessage("Reload Select:"));
        // The negative bottom margin pulls the select text up close under its header.
        reloadSelectHeader.getStyle().set("margin-top", "16px").set("margin-bottom", "-4px");

        reloadSelectOverride = controller.getSymmetricEngine().getParameterService().getString("initial.load.reload.select.override");
        Span reloadSelectSpan = new Span(reloadSelectOverride);
        reloadSelectSpan.setWidthFull();

        add(reloadSelectHeader, reloadSelectSpan);

        // Each piece after the first starts just after a colon. For "id > :min_id and region =
        // :region" the pieces are "id > ", "min_id and region = " and "region".
        String[] reloadSelectSplit = reloadSelectOverride.split(":");
        // Create a text field for each variable found
        if (reloadSelectSplit.length > 1) {
            FormLayout variableFieldLayout = new FormLayout();
            variableFieldLayout.setSizeFull();
            // The form shows one column below 624px, two from 624px and three from 948px, with
            // labels above the fields.
            variableFieldLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1, FormLayout.ResponsiveStep.LabelsPosition.TOP),
                    new FormLayout.ResponsiveStep("624px", 2, FormLayout.ResponsiveStep.LabelsPosition.TOP),
                    new FormLayout.ResponsiveStep("948px", 3, FormLayout.ResponsiveStep.LabelsPosition.TOP));
            variableFieldMap = new LinkedHashMap<>();
            for (int i=1; i<reloadSelectSplit.length; i++) {
                if (StringUtils.isNotBlank(reloadSelectSplit[i])) {
                    // Keeps the leading run of letters, digits and underscores, so "min_id and
                    // region = " gives "min_id".
                    String variable = reloadSelectSplit[i].split("[^a-zA-Z0-9_]")[0];
                    TextField variableField = new TextField();
                    variableField.setWidthFull();
                    // Underscores become spaces and each word is capitalized, so "min_id" is
                    // labelled "Min Id".
                    String variableLabel = WordUtils.capitalize(variable.replace("_", " "));
                    variableFieldLayout.addFormItem(variableField, variableLabel);
                    variableFieldMap.put(variable, variableField);
                }
            }
            add(variableFieldLayout);
            expand(variableFieldLayout);
        }
    }

    @Override
    public boolean isLastVisible() {
        return true;
    }

    @Override
    public boolean isLastEnabled() {
        return true;
    }

    @Override
    public boolean last() {
        // Clears any reload select stored by an earlier pass through next().
        wizardContext.setReloadSelect(null);
        return true;
    }

    @Override
    public boolean isNextVisible() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public ILoadWizardScreen next() {
        String reloadSelect = reloadSelectOverride;
        // The map is null when the override contains no colon, and the text is then stored
        // unchanged.
        if (variableFieldMap != null) {
            // Substitute the user-selected values in the select: statement
            for (Map.Entry<String, TextField> entry : variableFieldMap.entrySet()) {
                String value = entry.getValue().getValue();
                // Single quotes are doubled and the value is wrapped in quotes, so O'Brien becomes
                // 'O''Brien' and an empty field becomes ''.
                value = "'" + value.replace("'","''") + "'";
                // Every occurrence of each ":name" is replaced, in the order the fields
                // were built.
                reloadSelect = StringUtils.replace(reloadSelect, ":"+entry.getKey(), value);
            }
        }
        wizardContext.setReloadSelect(reloadSelect);
        return new SummaryScreen(getLoadDataWizard(), controller, wizardContext);
    }

}
