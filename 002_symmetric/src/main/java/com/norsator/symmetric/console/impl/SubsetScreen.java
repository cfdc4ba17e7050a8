/*
 * Builds one new subset router for the wizard's current node group link. The user picks one of
 * three modes with a radio group: a column match, a lookup-table join or a subselect SQL. Picking
 * a mode shows only that mode's input layout, and nextScreen reads the visible layout to set the
 * router id, type and expression. The router is stored in the context and in the shared routers
 * list before a TriggerRouterScreen is returned.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.norsator.symmetric.model.Router;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubsetScreen extends AbstractWizardPanel {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;

    /**
     * List shared with the caller; nextScreen empties it and puts the new router into it.
     */
    List<Router> routers;

    QuickConfigWizard wizard;

    Checkbox columnCheckBox = new Checkbox();

    Checkbox lookupCheckBox = new Checkbox();

    Checkbox subselectCheckBox = new Checkbox();

    HorizontalLayout columnLayout;

    TextField columnNameField = new TextField("Column Name");;

    ComboBox<String> representsBox = new ComboBox<>("Represents");

    HorizontalLayout lookupLayout;

    TextField lookupTableField = new TextField("Table Name");

    TextField keyColumnField = new TextField("Join Column Name");

    TextField lookupKeyColumnField = new TextField("Join Column Name");

    TextField externalIdColumnField = new TextField("External ID Column Name");

    VerticalLayout subselectLayout;

    TextField subselectField = new TextField();

    /**
     * These three values are the choices in representsBox and become the token after "=:" in a
     * column router expression.
     */
    public static final String REPRESENTS_EXTERNAL_ID = "EXTERNAL_ID";

    public static final String REPRESENTS_NODE_ID = "NODE_ID";

    public static final String REPRESENTS_NODE_GROUP_ID = "NODE_GROUP_ID";

    public SubsetScreen(QuickConfigWizard wizard, ConsoleController controller, WizardContext context, String headerKey, String descriptionKey,
            List<Router> routers) {
        super(controller, context, null, null);
        this.routers = routers;
        this.wizard = wizard;

        VerticalLayout layout = new VerticalLayout();
        layout.setSizeFull();
        layout.setSpacing(true);

        RadioButtonGroup<String> subsetOptions = new RadioButtonGroup<>();
        subsetOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        subsetOptions.setRenderer(new ComponentRenderer<>((String option) -> new Label(option)));

        String columnOption = "Subset by a <em>column</em> on replicated table to determine target nodes.";
        String lookupOption = "Subset by joining on a <em>lookup</em> table to determine target nodes.";
        String subselectOption = "Subset based on a <em>subselect</em> SQL to determine target nodes.";
        subsetOptions.setItems(columnOption,
                lookupOption,
                subselectOption);
        // The listener dereferences the three layouts, which are still null at this point, so
        // setValue is called only after the create methods have assigned them.
        subsetOptions.addValueChangeListener(event -> {
            String value = event.getValue();
            columnLayout.setVisible(value.equals(columnOption));
            lookupLayout.setVisible(value.equals(lookupOption));
            subselectLayout.setVisible(value.equals(subselectOption));
        });

        columnLayout = createColumnLayout();
        lookupLayout = createLookupLayout();
        subselectLayout = createSubselectLayout();
        // Selecting the column option fires the listener, which shows the column layout and hides
        // the other two.
        subsetOptions.setValue(columnOption);

        add(subsetOptions);
        addAndExpand(columnLayout, lookupLayout, subselectLayout);
    }

    @Override
    public WizardScreen nextScreen() {
        Router subsetRouter = new Router();
        subsetRouter.setNodeGroupLink(context.getLink());

        // The mode is chosen by visibility, because the listener shows only the layout of the
        // selected option. If no layout were visible, the router would carry only its link.
        if (columnLayout.isVisible()) {
            subsetRouter.setRouterId(context.getLink().toString() + " BY " + columnNameField.getValue());
            // Example: column STORE_ID representing EXTERNAL_ID gives the expression
            // "STORE_ID=:EXTERNAL_ID" and an id made of the link text followed by " BY STORE_ID".
            subsetRouter.setRouterExpression(columnNameField.getValue() + "=:" + representsBox.getValue());
            subsetRouter.setRouterType("column");
        } else if (lookupLayout.isVisible()) {
            subsetRouter.setRouterId(context.getLink().toString() + " LOOKUP " + lookupTableField.getValue());
            subsetRouter.setRouterType("lookup");
            // build the router expression, e.g.
            // LOOKUP_TABLE=customer KEY_COLUMN=customer_id LOOKUP_KEY_COLUMN=customer_id EXTERNAL_ID_COLUMN=customer_id
            StringBuilder expression = new StringBuilder();
            // Keys come in a fixed order, each from its own field. lookupTableField and
            // keyColumnField sit under the Lookup Table heading, and lookupKeyColumnField and
            // externalIdColumnField sit under Replicated Table.
            expression.append("LOOKUP_TABLE").append("=").append(lookupTableField.getValue()).append(" ")
                    .append("KEY_COLUMN").append("=").append(keyColumnField.getValue()).append(" ")
                    .append("LOOKUP_KEY_COLUMN").append("=").append(lookupKeyColumnField.getValue()).append(" ")
                    .append("EXTERNAL_ID_COLUMN").append("=").append(externalIdColumnField.getValue());
            subsetRouter.setRouterExpression(expression.toString());
        } else if (subselectLayout.isVisible()) {
            // The id is the link text plus " SUBSELECT ", with no user value in it. The SQL field
            // text is used unchanged as the expression.
            subsetRouter.setRouterId(context.getLink().toString() + " SUBSELECT ");
            subsetRouter.setRouterExpression(subselectField.getValue());
            subsetRouter.setRouterType("subselect");
        }
        // add it to the context
        context.setRouters(Stream.of(subsetRouter).collect(Collectors.toList()));

        // The list given to the constructor is emptied in place, so a caller holding it now sees
        // only the new router. The context gets a separate one-element list, which
        // SelectGroupLinkScreen reads before it queries an engine.
        routers.clear();
        routers.add(subsetRouter);
        // on to the "Trigger Screen"
        return new TriggerRouterScreen(wizard, controller, context, routers,
                null, null, null, null, null, null);
    }

    /**
     * Fills representsBox with the three REPRESENTS_ values and places it beside the column name
     * field; nextScreen reads both.
     */
    public HorizontalLayout createColumnLayout() {
        HorizontalLayout layout = new HorizontalLayout();
        List<String> columnRepresentsList = new ArrayList<>();
        columnRepresentsList.add(REPRESENTS_EXTERNAL_ID);
        columnRepresentsList.add(REPRESENTS_NODE_ID);
        columnRepresentsList.add(REPRESENTS_NODE_GROUP_ID);
        representsBox.setItems(columnRepresentsList);
        layout.add(columnNameField, representsBox);
        return layout;
    }

    /**
     * Splits the four lookup fields into two columns under headings for the lookup table and the
     * replicated table.
     */
    public HorizontalLayout createLookupLayout() {
        HorizontalLayout layout = new HorizontalLayout(
                new VerticalLayout(new Span("Lookup Table"), lookupTableField, keyColumnField),
                new VerticalLayout(new Span("Replicated Table"), lookupKeyColumnField, externalIdColumnField));
        return layout;
    }

    public VerticalLayout createSubselectLayout() {
        VerticalLayout layout = new VerticalLayout();
        layout.setPadding(false);
        // Replaces the instance made by the field initializer, so the field that nextScreen reads
        // is the one actually added to this layout.
        subselectField = new TextField("Subselect SQL");
        subselectField.setWidth("36em");
        layout.add(new Label("<b>Example:</b> c.external_id in (select STORE_ID from order where order_id=:ORDER_ID)"), subselectField);
        return layout;
    }

    @Override
    public boolean isValid() {
        return false;
    }
}
