package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.html.Span;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Edits a subselect router expression: the end of a where clause that follows the select shown
 * above the text area. With showColumnNames it lists the columns of the tables the router serves,
 * which the expression may name with the :COLUMN syntax.
 */
public class RouterSubselectDialog extends TextAreaFormFieldDialog {

    private static final long serialVersionUID = 1L;

    public RouterSubselectDialog(String title, String selectPrefix, HasValue<?, String> formField, IUIController controller,
            String routerId, boolean showColumnNames) {
        super(title, selectPrefix, formField, controller);
        descriptionSpan.getStyle().set("font-family", "monospace");
        if (showColumnNames) {
            Set<String> columnNames = RouterBshDialog.getColumnNames(controller, routerId);
            if (!columnNames.isEmpty()) {
                fieldLayout.add(new Span(controller.getMessage("Columns") + ": :"
                        + StringUtils.join(columnNames, ", :")));
            }
        }
    }

}
