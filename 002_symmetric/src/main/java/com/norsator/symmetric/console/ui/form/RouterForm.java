/*
 * Lets the console create, edit, bulk-edit and delete Router configuration records, and supplies
 * the input field for each router property. save and delete loop over every Router bean in the
 * inherited models list and call the trigger-router service. delete first removes each router's
 * trigger links and their grouplets, so no link is left pointing at a removed router. The field
 * factory stores the router-type combo box in routerTypeField. The focus listener on the
 * expression area reads that shared field to choose an editor dialog: column match, Bean Shell,
 * Java or lookup table. Each dialog writes back to the expression area only when its own check
 * passes.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.AbstractScriptEditor;
import com.norsator.symmetric.console.ui.common.BshDialog;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.Sizeable;
import com.vaadin.server.UserError;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.FormFieldFactory;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.norsator.symmetric.SyntaxParsingException;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.route.ColumnMatchDataRouter;
import org.norsator.symmetric.route.IDataRouter;
import org.norsator.symmetric.route.JavaDataRouter;
import org.norsator.symmetric.route.LookupTableDataRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IGroupletService;
import org.norsator.symmetric.service.IRouterService;
import org.norsator.symmetric.service.ITriggerRouterService;

/**
 * Form for Router beans. In bulk mode the field order has no routerId entry, and the sync flags
 * and target table field become visible.
 */
@SuppressWarnings("unchecked")
public class RouterForm extends AbstractForm<Router> {

    private static final long serialVersionUID = 1L;

    /**
     * Router-type combo box from the latest createField call for routerType. It stays null until
     * that call, and RouterExpressionFocusListener reads its value, so it must exist before the
     * expression area gains focus.
     */
    AbstractSelect routerTypeField = null;

    public RouterForm(IUIController controller) {
        super(controller, "", "Router");
    }

    /**
     * Deletes every router in models. For each router it scans all triggers and looks up the link
     * for that trigger id and this router id. Each link found has its grouplets removed before the
     * link itself, and the router is deleted only after the scan. Example: router r1 linked to t1
     * and t3 out of t1..t3 gives three lookups, one returning null, then two grouplet deletes, two
     * link deletes and one router delete. The listener is told once, after all models.
     */
    @Override
    public void delete() {
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine()
                .getTriggerRouterService();
        IGroupletService groupletService = controller.getSymmetricEngine().getGroupletService();
        for (BeanItem<Router> model : this.models) {
            Router router = model.getBean();

            // One lookup per trigger and router pair, so the work grows as routers times triggers.
            List<Trigger> triggers = triggerRouterService.getTriggers();
            for (Trigger trigger : triggers) {
                TriggerRouter triggerRouter = triggerRouterService.findTriggerRouterById(
                        trigger.getTriggerId(), router.getRouterId());
                if (triggerRouter != null) {
                    groupletService.deleteTriggerRouterGroupletsFor(triggerRouter);
                    triggerRouterService.deleteTriggerRouter(triggerRouter);
                }
            }
            triggerRouterService.deleteRouter(router);
        }

        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    /**
     * Stamps each router with the console user's id and a fresh Date, then saves it. The listener
     * receives the whole models list once, after the loop.
     */
    @Override
    protected void save() {
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine()
                .getTriggerRouterService();
        for (BeanItem<Router> model : this.models) {
            Router router = model.getBean();
            router.setLastUpdateBy(controller.getConsoleUser().getUserId());
            router.setLastUpdateTime(new Date());
            triggerRouterService.saveRouter(router);
        }

        if (formListener != null) {
            formListener.formSaved(models);
        }
    }

    /**
     * New routers start with an empty id, which the required Router Id field must replace. Create
     * and update times are set to now, and the current user is recorded as the updater.
     */
    @Override
    protected Router createBlankModel() {
        Router router = new Router();
        router.setRouterId("");
        router.setCreateTime(new Date());
        router.setLastUpdateTime(new Date());
        router.setLastUpdateBy(controller.getConsoleUser().getUserId());
        return router;
    }

    /**
     * Builds one Vaadin field per bean property id, with labels from controller.getMessage.
     * Property ids not matched below get null.
     */
    @Override
    protected FormFieldFactory createFormFieldFactory() {
        return new FormFieldFactory() {
            private static final long serialVersionUID = 1L;


            @Override
            public Field<?> createField(Item item, Object propertyId, Component uiContext) {

                // The cast assumes the item's property ids are Strings.
                String property = (String) propertyId;
                if (property.equals("routerId")) {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Router Id"));
                    field.setStyleName("input-long");
                    setFieldRequired(field, "Router Id");
                    return field;
                }

                // The items are the NodeGroupLink objects from getNodeGroupLinks(false)
                // themselves, so the selected value is a link object, not a string.
                if (property.equals("nodeGroupLink")) {
                    AbstractSelect field = UiUtils.createFormComboBox(controller.getMessage("Group Link"));
                    IConfigurationService configurationService = controller.getSymmetricEngine()
                            .getConfigurationService();
                    List<NodeGroupLink> links = configurationService.getNodeGroupLinks(false);
                    for (NodeGroupLink link : links) {
                        field.addItem(link);
                    }
                    field.setStyleName("input-long");
                    setFieldRequired(field, "Group Link");
                    return field;
                }

                // Only router types whose IDataRouter reports isConfigurable are offered. The
                // items are the map keys, which the focus listener compares with "column", "bsh",
                // "java" and "lookuptable". The field is kept in routerTypeField for that
                // listener.
                if (property.equals("routerType")) {
                    routerTypeField = UiUtils.createFormComboBox(controller
                            .getMessage("Router Type"));
                    IRouterService routerService = controller.getSymmetricEngine()
                            .getRouterService();
                    Map<String, IDataRouter> routers = routerService.getRouters();
                    for (String routerType : routers.keySet()) {
                        if (routers.get(routerType).isConfigurable()) {
                            routerTypeField.addItem(routerType);
                        }
                    }
                    routerTypeField.setStyleName("input-long");
                    setFieldRequired(routerTypeField, "Router Type");
                    return routerTypeField;
                }

                // One listener object handles both focus and blur, so the two events share its
                // showing flag.
                if (property.equals("routerExpression")) {
                    TextArea field = new TextArea(controller.getMessage("Router Expression"));
                    field.setNullRepresentation("");
                    field.setSizeFull();
                    field.setRows(5);
                    RouterExpressionFocusListener listener = new RouterExpressionFocusListener(
                            field);
                    field.addFocusListener(listener);
                    field.addBlurListener(listener);
                    return field;
                }

                // The three sync flags are shown only in the bulk form; in the single form the
                // checkbox is still returned but hidden.
                if (property.equals("syncOnUpdate")) {
                    CheckBox checkBox = new CheckBox(controller.getMessage("Sync on Update"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);
                    }
                    return checkBox;
                }

                if (property.equals("syncOnInsert")) {
                    CheckBox checkBox = new CheckBox(controller.getMessage("Sync on Insert"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);
                    }
                    return checkBox;
                }

                if (property.equals("syncOnDelete")) {
                    CheckBox checkBox = new CheckBox(controller.getMessage("Sync on Delete"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);
                    }
                    return checkBox;
                }

                if (property.equals("targetCatalogName")) {
                    TextField field = new TextField(controller.getMessage("Target Catalog"));
                    field.setStyleName("input-long");
                    field.setNullRepresentation("");
                    return field;
                }

                if (property.equals("targetSchemaName")) {
                    TextField field = new TextField(controller.getMessage("Target Schema"));
                    field.setStyleName("input-long");
                    field.setNullRepresentation("");
                    return field;
                }

                // Like the sync flags, target table is hidden outside the bulk form, while catalog
                // and schema stay visible in both forms.
                if (property.equals("targetTableName")) {
                    TextField field = new TextField(controller.getMessage("Target Table"));
                    field.setNullRepresentation("");
                    field.setStyleName("input-long");
                    if (!isBulkForm()) {
                        field.setVisible(false);
                    }
                    return field;
                }

                if (property.equals("useSourceCatalogSchema")) {
                    CheckBox checkBox = new CheckBox(controller.getMessage("Use Source Catalog/Schema"));
                    return checkBox;
                }

                // Any other property gets no field.
                return null;
            }
        };
    }

    /**
     * Field order for editing a single router, with routerId first.
     */
    @Override
    protected List<String> getFieldOrder() {
        List<String> orderedFields = new ArrayList<String>();
        orderedFields.add("routerId");
        orderedFields.add("nodeGroupLink");
        orderedFields.add("routerType");
        orderedFields.add("routerExpression");
        orderedFields.add("useSourceCatalogSchema");
        orderedFields.add("targetCatalogName");
        orderedFields.add("targetSchemaName");
        orderedFields.add("targetTableName");
        orderedFields.add("syncOnUpdate");
        orderedFields.add("syncOnInsert");
        orderedFields.add("syncOnDelete");
        return orderedFields;
    }

    /**
     * The bulk order has no routerId entry and puts the sync flags ahead of the target fields.
     */
    @Override
    protected List<String> getBulkFieldOrder() {
        List<String> orderedFields = new ArrayList<String>();
        orderedFields.add("nodeGroupLink");
        orderedFields.add("routerType");
        orderedFields.add("routerExpression");
        orderedFields.add("syncOnUpdate");
        orderedFields.add("syncOnInsert");
        orderedFields.add("syncOnDelete");
        orderedFields.add("targetCatalogName");
        orderedFields.add("targetSchemaName");
        orderedFields.add("useSourceCatalogSchema");
        orderedFields.add("targetTableName");
        return orderedFields;
    }

    /**
     * Opens the expression editor that matches the selected router type when the expression area
     * gains focus. The showing flag keeps a second focus event from stacking another dialog over
     * one already open.
     */
    class RouterExpressionFocusListener implements FieldEvents.BlurListener, FieldEvents.FocusListener {

        private static final long serialVersionUID = 1L;

        TextArea field;

        /**
         * Dialog opened by the latest focus event, or null before the first one.
         */
        Window window;

        boolean showing = false;

        public RouterExpressionFocusListener(TextArea field) {
            this.field = field;
        }

        /**
         * Clears showing only when no dialog has been opened, or when the last one is no longer
         * among the UI's windows. While a dialog is open, the area loses focus to it, and this
         * check keeps that blur from re-arming the listener.
         */
        @Override
        public void blur(FieldEvents.BlurEvent event) {
            if (window == null 
                    || ! UI.getCurrent().getWindows().contains(window)) {
                showing = false;                  
            }
        }

        @Override
        public void focus(FieldEvents.FocusEvent event) {
            // An empty or unmatched router type opens nothing and leaves showing false. Example:
            // with type "column", focus opens ColumnRouterDialog and sets showing, so refocusing
            // while it is open does nothing.
            if (!showing) {
                String routerType = (String) routerTypeField.getValue();
                if ("column".equals(routerType)) {
                    showing = true;
                    window = new ColumnRouterDialog((Field<String>) field);
                    UI.getCurrent().addWindow(window);
                } else if ("bsh".equals(routerType)) {
                    showing = true;
                    window = new BshDialog("Configure Bean Shell Router Expression", 
                            "The Bean Shell router uses the Bean Shell scripting language to determine if and where data should be routed.",
                            (Field<String>) field, controller);
                    UI.getCurrent().addWindow(window);
                } else if ("java".equals(routerType)) {
                    showing = true;
                    window = new JavaDataRouterDialog((Field<String>) field);
                    UI.getCurrent().addWindow(window);
                } else if ("lookuptable".equals(routerType)) {
                    showing = true;
                    window = new LookupTableRouterDialog((Field<String>) field);
                    UI.getCurrent().addWindow(window);
                }
            }
        }
    }

    /**
     * Edits the Java body of a routeToNodes method. Apply copies non-blank text back to the form's
     * expression field.
     */
    class JavaDataRouterDialog extends UIDialog {

        private static final long serialVersionUID = 1L;

        private Editor editor;

        private Field<String> field;

        /**
         * editor is assigned only in addComponentsToLayout, so this body relies on the UIDialog
         * constructor having called that method. Giving editor an initializer would wipe it,
         * because Java runs field initializers after super() returns. An existing value is loaded
         * and validated at once.
         */
        public JavaDataRouterDialog(Field<String> field) {
            super(RouterForm.this.controller, "Edit Java Router");
            this.field = field;
            cancelButton.setVisible(true);
            String value = (String) field.getValue();
            if (value != null) {
                editor.setValue(value);
                editor.validate();
            }
            editor.focus();
        }

        /**
         * Adds a Validate button that runs editor.validate, the same check made when an existing
         * value is loaded, without closing the dialog.
         */
        @Override
        protected void addButtonsToLeftOfCancel(HorizontalLayout buttonLayout) {
            Button validateButton = new Button(message("Validate"), new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                public void buttonClick(Button.ClickEvent event) {
                    editor.validate();
                }
            });
            buttonLayout.addComponent(validateButton);
        }

        /**
         * Blank or whitespace-only text is refused: false is returned and the form field keeps its
         * old value. Otherwise the text reaches the field before super.apply runs.
         */
        @Override
        protected boolean apply() {
            String value = editor.getValue();
            if (StringUtils.isNotBlank(value)) {
                field.setValue(value);
                return super.apply();
            } else {
                return false;
            }
        }

        /**
         * Runs during dialog construction (see the constructor). The expand ratio of 1 gives the
         * editor all spare height.
         */
        protected void addComponentsToLayout(VerticalLayout fieldLayout) {
            editor = new Editor();
            fieldLayout.addComponent(new Label(controller
                    .getMessage("Specify Java code makes routing decisions.")));
            fieldLayout.addComponent(editor);
            fieldLayout.setExpandRatio(editor, 1);
        }

        /**
         * Script editor set up with the IDataRouter interface and the routeToNodes method that
         * reflection finds on JavaDataRouter.
         */
        class Editor extends AbstractScriptEditor {

            private static final long serialVersionUID = 1L;

            public Editor() {
                // getMethods includes inherited public methods and returns them in no set order.
                // If several are named routeToNodes, the last one in the array is kept.
                Method[] methods = JavaDataRouter.class.getMethods();
                setInterfaceClasses(IDataRouter.class);
                for (Method method : methods) {
                    if (method.getName().equals("routeToNodes")) {
                        setMethod(method);
                    }
                }
            }

            /**
             * Counts the lines of the header that compile puts before the user's code.
             * String.split drops trailing empty strings, so the two closing newlines add nothing
             * and the count is 7, one per text line. This header text must stay identical to the
             * one in compile.
             */
            protected int countHeaderLines() {
                String header = "import org.norsator.symmetric.route.*;\n"
                        + "import org.norsator.symmetric.model.*;\n"
                        + "import org.norsator.symmetric.service.*;\n" + "import java.util.*;\n"
                        + "public class JavaDataRouterExt extends AbstractDataRouter { \n"
                        + "   public Set<String> routeToNodes(SimpleRouterContext context, DataMetaData dataMetaData, Set<Node> nodes,\n"
                        + "      boolean initialLoad, boolean initialLoadSelectUsed, TriggerRouter triggerRouter) {\n\n";
                return header.split("\n").length;
            }

            /**
             * Wraps the editor text as the body of routeToNodes in class JavaDataRouterExt, closes
             * the method and class with braces, and passes the source to the extension service's
             * getCompiledClass. The returned class is discarded here. Example: a body of "return
             * null;" becomes the complete method body.
             */
            protected void compile() throws Exception {
                controller.getSymmetricEngine().getExtensionService().getCompiledClass(
                        "import org.norsator.symmetric.route.*;\n"
                                + "import org.norsator.symmetric.model.*;\n"
                                + "import org.norsator.symmetric.service.*;\n"
                                + "import java.util.*;\n"
                                + "public class JavaDataRouterExt extends AbstractDataRouter { \n"
                                + "   public Set<String> routeToNodes(SimpleRouterContext context, DataMetaData dataMetaData, Set<Node> nodes,\n"
                                + "      boolean initialLoad, boolean initialLoadSelectUsed, TriggerRouter triggerRouter) {\n\n"
                                + this.getValue() + "\n\n   }\n}\n");
            }
        }

    }

    /**
     * Edits a column-match expression either as table rows (column name, operator, value) or as
     * raw text. Each switch between the two views first checks its input.
     */
    class ColumnRouterDialog extends UIDialog {

        private static final long serialVersionUID = 1L;

        private TextArea textField;

        private Table columnTable;

        /**
         * Item id of the row last selected in the table, or null; the minus button removes this
         * row.
         */
        private Object selected;

        private final Field<String> formField;

        /**
         * Expression text read from the form field or last built for it.
         */
        private String value;

        private VerticalLayout builderLayout;

        private VerticalLayout textLayout;

        /**
         * As with the Java dialog, textField, builderLayout and textLayout come from
         * addComponentsToLayout, run inside super(). A stored value that parses fills the table;
         * one that fails shows the text view so it can be repaired. A null value leaves the
         * builder view with an empty table.
         */
        public ColumnRouterDialog(Field<String> formField) {
            super(RouterForm.this.controller, "Configure Column Router Expression");
            this.setWidth(650, Sizeable.Unit.PIXELS);
            this.formField = formField;
            cancelButton.setVisible(true);
            value = (String) formField.getValue();
            if (value != null) {
                textField.setValue(value);
                if (validateTextField()) {
                    setTableExpression(value);
                } else {
                    builderLayout.setVisible(false);
                    textLayout.setVisible(true);
                }
            }
        }

        /**
         * Joins the rows into expression text. Each row adds its column, operator and value, each
         * followed by a space, skipping null parts. Example: rows (STATUS, =, OPEN) and (REGION,
         * !=, :NODE_ID) give "STATUS = OPEN ", then CRLF, then "OR REGION != :NODE_ID ". An empty
         * table gives an empty string.
         */
        private String getTableExpression() {
            AbstractSelect columnName, equality, columnValue;
            int i = 0;
            StringBuilder fullExp = new StringBuilder();
            for (Object itemId : columnTable.getItemIds()) {
                Item item = columnTable.getItem(itemId);
                columnName = (AbstractSelect) item.getItemProperty("columnName").getValue();
                if (columnName.getValue() != null) {
                    fullExp.append(columnName.getValue() + " ");
                }

                equality = (AbstractSelect) item.getItemProperty("equality").getValue();
                if (equality.getValue() != null) {
                    fullExp.append(equality.getValue() + " ");
                }

                columnValue = (AbstractSelect) item.getItemProperty("columnValue").getValue();
                if (columnValue.getValue() != null) {
                    fullExp.append(columnValue.getValue() + " ");
                }

                // i counts rows already written, so the CRLF and OR separator follows every row
                // except the last.
                if (i + 1 < columnTable.getItemIds().size()) {
                    fullExp.append("\r\nOR ");
                }
                i++;
            }
            return fullExp.toString();
        }

        /**
         * Clears the table, then adds one row per parsed expression. Each column and value is
         * added as an item before it is selected, since a combo box selects from its items. Token
         * 0 is the column, token 1 the value, and row slot 1 holds the operator. On a parse error
         * the table stays empty and false is returned.
         */
        @SuppressWarnings("rawtypes")
        private boolean setTableExpression(String expression) {
            columnTable.removeAllItems();
            try {
                List<ColumnMatchDataRouter.Expression> expressions = new ColumnMatchDataRouter()
                        .parse(expression);
                for (ColumnMatchDataRouter.Expression exp : expressions) {
                    Object[] row = newTableRow();
                    ((AbstractSelect) row[0]).addItem(exp.getTokens()[0]);
                    ((AbstractSelect) row[0]).select(exp.getTokens()[0]);
                    ((AbstractSelect) row[2]).addItem(exp.getTokens()[1]);
                    ((AbstractSelect) row[2]).select(exp.getTokens()[1]);
                    ((AbstractSelect) row[1]).select(exp.getOperator());
                    // With a null item id, Table assigns a new id itself.
                    columnTable.addItem(row, null);
                }
                return true;
            } catch (SyntaxParsingException ex) {
                UiUtils.notify("Invalid Router Expression", Notification.Type.ERROR_MESSAGE);
                return false;
            }
        }

        /**
         * Takes the expression from whichever view is visible; in the builder, the text is built
         * before the rows are checked. Only a valid result is written to the form field; otherwise
         * false is returned and the field is unchanged.
         */
        @Override
        protected boolean apply() {
            boolean valid = true;
            if (builderLayout.isVisible()) {
                value = getTableExpression();
                valid = validateTable();
            } else {
                value = (String) textField.getValue();
                valid = validateTextField();
            }
            if (valid) {
                formField.setValue(value);
                return super.apply();
            } else {
                return false;
            }
        }

        /**
         * Builds both views: the builder starts visible and the text view hidden. This runs inside
         * the UIDialog constructor, before this class's constructor body.
         */
        protected void addComponentsToLayout(VerticalLayout fieldLayout) {

            fieldLayout
                    .addComponent(new Label(
                            controller
                                    .getMessage("The column match router is used to limit when data is routed.  The first value in the table is the column name.  The second value can be either a token expression choosen from the drop down list, another column name preceded with a ':' character, or a constant value to compare against.")));

            HorizontalLayout builderButtonLayout = new HorizontalLayout();
            builderButtonLayout.setSpacing(true);
            Button addButton = new Button(controller.getMessage("+"));
            // Appends a new row with "=" preselected.
            addButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                public void buttonClick(Button.ClickEvent event) {
                    columnTable.addItem(newTableRow(), null);
                }
            });
            builderButtonLayout.addComponent(addButton);
            Button deleteButton = new Button(controller.getMessage("-"));
            // Does nothing until a row has been selected.
            deleteButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                public void buttonClick(Button.ClickEvent event) {
                    if (selected != null) {
                        columnTable.removeItem(selected);
                    }
                }
            });
            builderButtonLayout.addComponent(deleteButton);
            Button viewAsText = new Button(controller.getMessage("View As Text"));
            // Switches to text only when every row has a column and a value, so the text shown is
            // the table's own output.
            viewAsText.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                public void buttonClick(Button.ClickEvent event) {
                    if (validateTable()) {
                        textField.setValue(getTableExpression());
                        textLayout.setVisible(true);
                        builderLayout.setVisible(false);
                    }
                }
            });
            builderButtonLayout.addComponent(viewAsText);

            builderLayout = new VerticalLayout();
            builderLayout.addComponent(builderButtonLayout);
            builderLayout.setSpacing(true);

            textLayout = new VerticalLayout();
            textLayout.setSpacing(true);
            textLayout.setHeight(100, Sizeable.Unit.PERCENTAGE);
            textLayout.setVisible(false);
            HorizontalLayout textButtonLayout = new HorizontalLayout();
            textButtonLayout.setSpacing(true);
            Button viewInBuilder = new Button("View In Builder");
            // Switches to the builder only when the text parses; setTableExpression then rebuilds
            // all rows, dropping earlier table edits.
            viewInBuilder.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                public void buttonClick(Button.ClickEvent event) {
                    if (validateTextField()) {
                        setTableExpression((String) textField.getValue());
                        textLayout.setVisible(false);
                        builderLayout.setVisible(true);
                    }
                }
            });
            textButtonLayout.addComponent(viewInBuilder);
            textLayout.addComponent(textButtonLayout);

            columnTable = UiUtils.createTable();
            columnTable.setHeight(300, Sizeable.Unit.PIXELS);
            // Cells hold whole Vaadin select components, in the order columnName, equality,
            // columnValue that newTableRow's arrays follow.
            columnTable.addContainerProperty("columnName", ComboBox.class, null);
            columnTable.addContainerProperty("equality", AbstractSelect.class, null);
            columnTable.setColumnWidth("equality", 115);
            columnTable.addContainerProperty("columnValue", ComboBox.class, null);
            columnTable.setSelectable(true);
            columnTable.setColumnHeader("columnName", "Column Name");
            columnTable.setColumnHeader("equality", "");
            columnTable.setColumnHeader("columnValue", "Value");
            columnTable.setWidth(100, Sizeable.Unit.PERCENTAGE);
            // In a selectable table the value is the selected item id, stored in selected for the
            // minus button.
            columnTable.addValueChangeListener(new Property.ValueChangeListener() {
                private static final long serialVersionUID = -1L;

                public void valueChange(Property.ValueChangeEvent event) {
                    selected = event.getProperty().getValue();
                }
            });
            builderLayout.addComponent(columnTable);

            textField = new TextArea();
            textField.setWidth(100, Sizeable.Unit.PERCENTAGE);
            textField.setHeight(250, Sizeable.Unit.PIXELS);
            textLayout.addComponent(textField);

            fieldLayout.addComponent(builderLayout);
            fieldLayout.addComponent(textLayout);
        }

        /**
         * Calls ColumnMatchDataRouter.parse only to see whether it throws SyntaxParsingException;
         * the parsed list is discarded. On failure it marks the area and shows a notification; on
         * success it clears the mark.
         */
        boolean validateTextField() {
            try {
                new ColumnMatchDataRouter().parse((String) textField.getValue());
            } catch (SyntaxParsingException ex) {
                textField.setComponentError(new UserError("Invalid Router Expression"));
                UiUtils.notify("Invalid Router Expression", Notification.Type.ERROR_MESSAGE);
                return false;
            }
            textField.setComponentError(null);
            return true;
        }

        /**
         * Checks every row rather than stopping at the first bad one, so each empty column name or
         * value gets its own marker, and a filled cell has its marker cleared. The operator box is
         * not checked here. An empty table counts as valid.
         */
        boolean validateTable() {
            boolean valid = true;
            AbstractSelect columnName, columnValue;

            for (Object itemId : columnTable.getItemIds()) {
                Item item = columnTable.getItem(itemId);
                columnName = (AbstractSelect) item.getItemProperty("columnName").getValue();
                if (columnName.getValue() == null || columnName.getValue().equals("")) {
                    columnName.setComponentError(new UserError("Column Name is required."));
                    valid = false;
                } else {
                    columnName.setComponentError(null);
                }

                columnValue = (AbstractSelect) item.getItemProperty("columnValue").getValue();
                if (columnValue.getValue() == null || columnValue.getValue().equals("")) {
                    columnValue.setComponentError(new UserError("Column Value is required."));
                    valid = false;
                } else {
                    columnValue.setComponentError(null);
                }
            }
            return valid;
        }

        /**
         * Creates the three editor components for one row. The column and value boxes accept typed
         * entries, and their handler adds the typed text as an item, then selects it. The value
         * box comes preloaded with three node tokens; other values are typed in.
         */
        @SuppressWarnings("rawtypes")
        private Object[] newTableRow() {
            final AbstractSelect selectColumn = new ComboBox();
            selectColumn.setWidth(100, Sizeable.Unit.PERCENTAGE);
            selectColumn.setImmediate(true);
            selectColumn.setNullSelectionAllowed(false);
            selectColumn.setNewItemsAllowed(true);
            selectColumn.setNewItemHandler(new AbstractSelect.NewItemHandler() {
                private static final long serialVersionUID = 1L;

                public void addNewItem(final String newItemCaption) {
                    selectColumn.addItem(newItemCaption);
                    selectColumn.setValue(newItemCaption);
                }
            });

            AbstractSelect equality = UiUtils.createComboBox();
            equality.setNullSelectionAllowed(false);
            equality.setWidth(100, Sizeable.Unit.PERCENTAGE);
            equality.addItem("=");
            equality.addItem("!=");
            equality.addItem("contains");
            equality.addItem("not contains");
            equality.select("=");

            final AbstractSelect selectValue = new ComboBox();
            selectValue.setImmediate(true);
            selectValue.setNullSelectionAllowed(false);
            selectValue.setWidth(100, Sizeable.Unit.PERCENTAGE);
            selectValue.setNewItemsAllowed(true);
            selectValue.setNewItemHandler(new AbstractSelect.NewItemHandler() {
                private static final long serialVersionUID = 1L;

                public void addNewItem(final String newItemCaption) {
                    selectValue.addItem(newItemCaption);
                    selectValue.setValue(newItemCaption);
                }
            });
            selectValue.addItem(":NODE_ID");
            selectValue.addItem(":EXTERNAL_ID");
            selectValue.addItem(":NODE_GROUP_ID");

            // The array order must match the container properties columnName, equality,
            // columnValue, since setTableExpression indexes slots by position.
            Object[] row = new Object[] { selectColumn, equality, selectValue };
            return row;
        }

    }

    /**
     * Edits a lookup-table expression as four required text fields or as raw text, switching views
     * like the column dialog and checking syntax with LookupTableDataRouter.parse.
     */
    class LookupTableRouterDialog extends UIDialog {

        private static final long serialVersionUID = 1L;

        private TextArea textField;

        private final Field<String> formField;

        private VerticalLayout builderLayout;

        private VerticalLayout textLayout;

        private Form lookupTableForm;

        /**
         * The four TextFields, keyed by expression key; getTableExpression and setTableExpression
         * reach the fields only through these keys.
         */
        private Map<String, TextField> formFields;

        /**
         * Components come from addComponentsToLayout, run inside super(). A stored value that
         * parses fills the four fields; otherwise the text view is shown.
         */
        public LookupTableRouterDialog(Field<String> formField) {
            super(RouterForm.this.controller, "Configure Lookup Table Router Expression");
            this.setWidth(400, Sizeable.Unit.PIXELS);
            this.setHeight(300, Sizeable.Unit.PIXELS);
            this.formField = formField;
            cancelButton.setVisible(true);
            String value = (String) formField.getValue();
            if (value != null) {
                textField.setValue(value);
                if (validateTextField()) {
                    setTableExpression(value);
                } else {
                    builderLayout.setVisible(false);
                    textLayout.setVisible(true);
                }
            }
        }

        /**
         * Writes the four fields as KEY=value lines joined by CRLF, in a fixed order. Example:
         * table t, key a, lookup key b and external id c give LOOKUP_TABLE=t, KEY_COLUMN=a,
         * LOOKUP_KEY_COLUMN=b and EXTERNAL_ID_COLUMN=c on four lines.
         */
        private String getTableExpression() {

            return String
                    .format("%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s", "LOOKUP_TABLE",
                            formFields.get("LOOKUP_TABLE").getValue(),
                            "KEY_COLUMN",
                            formFields.get("KEY_COLUMN").getValue(),
                            "LOOKUP_KEY_COLUMN",
                            formFields.get("LOOKUP_KEY_COLUMN").getValue(),
                            "EXTERNAL_ID_COLUMN",
                            formFields.get("EXTERNAL_ID_COLUMN").getValue());
        }

        /**
         * Copies parsed values into the four fields. A key missing from the map sets its field to
         * null, which shows as empty text through the null representation. A parse error happens
         * before any field is set, so the fields keep their values and false is returned.
         */
        @SuppressWarnings("rawtypes")
        private boolean setTableExpression(String expression) {
            try {
                Map<String, String> expressionMap = new LookupTableDataRouter().parse(expression);
                formFields.get("LOOKUP_TABLE").setValue(expressionMap.get("LOOKUP_TABLE"));
                formFields.get("KEY_COLUMN").setValue(expressionMap.get("KEY_COLUMN"));
                formFields.get("LOOKUP_KEY_COLUMN").setValue(expressionMap.get("LOOKUP_KEY_COLUMN"));
                formFields.get("EXTERNAL_ID_COLUMN").setValue(expressionMap.get("EXTERNAL_ID_COLUMN"));
                return true;
            } catch (SyntaxParsingException ex) {
                UiUtils.notify("Invalid Router Expression", Notification.Type.ERROR_MESSAGE);
                return false;
            }
        }

        /**
         * In the builder view, required-field errors are made visible before the form is checked;
         * the text view uses the parser check instead. Only a valid value reaches the form field.
         */
        @Override
        protected boolean apply() {
            boolean valid = true;
            String value;
            if (builderLayout.isVisible()) {
                value = getTableExpression();
                displayValidation();
                valid = validateForm();
            } else {
                value = (String) textField.getValue();
                valid = validateTextField();
            }
            if (valid) {
                formField.setValue(value);
                return super.apply();
            } else {
                return false;
            }
        }

        protected void addComponentsToLayout(VerticalLayout fieldLayout) {

            fieldLayout
            .addComponent(new Label(
                    controller
                    .getMessage("The Lookup Table router is used to determine where data should be routed.")));

            HorizontalLayout builderButtonLayout = new HorizontalLayout();
            builderButtonLayout.setSpacing(true);
            Button viewAsText = new Button(controller.getMessage("View As Text"));
            // Converts to text only when all four required fields are filled, after turning on
            // their error display.
            viewAsText.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                public void buttonClick(Button.ClickEvent event) {
                    displayValidation();
                    if (validateForm()) {
                        textField.setValue(getTableExpression());
                        textLayout.setVisible(true);
                        builderLayout.setVisible(false);
                    }
                }
            });
            builderButtonLayout.addComponent(viewAsText);

            builderLayout = new VerticalLayout();
            builderLayout.setSpacing(true);
            builderLayout.addComponent(builderButtonLayout);

            lookupTableForm = new Form();

            formFields = new HashMap<String, TextField>();
            // Each field is required, but its error stays hidden until displayValidation, so a
            // freshly opened dialog shows no error markers.
            TextField lookupTable = new TextField("LOOKUP_TABLE");
            lookupTable.setRequired(true);
            lookupTable.setNullRepresentation("");
            lookupTable.setValidationVisible(false);
            lookupTable.setRequiredError(String.format("%s is required.", lookupTable.getCaption()));
            formFields.put("LOOKUP_TABLE", lookupTable);
            lookupTableForm.addField("TEST", lookupTable);
            TextField keyColumn = new TextField("KEY_COLUMN");
            keyColumn.setRequired(true);
            keyColumn.setNullRepresentation("");
            keyColumn.setValidationVisible(false);
            keyColumn.setRequiredError(String.format("%s is required.", keyColumn.getCaption()));
            formFields.put("KEY_COLUMN", keyColumn);
            lookupTableForm.addField("KEY_COLUMN", keyColumn);
            TextField lookupKeyColumn = new TextField("LOOKUP_KEY_COLUMN");
            lookupKeyColumn.setRequired(true);
            lookupKeyColumn.setNullRepresentation("");
            lookupKeyColumn.setValidationVisible(false);
            lookupKeyColumn.setRequiredError(String.format("%s is required.", lookupKeyColumn.getCaption()));
            formFields.put("LOOKUP_KEY_COLUMN", lookupKeyColumn);
            lookupTableForm.addField("LOOKUP_KEY_COLUMN", lookupKeyColumn);
            TextField externalIdColumn = new TextField("EXTERNAL_ID_COLUMN");
            externalIdColumn.setRequired(true);
            externalIdColumn.setNullRepresentation("");
            externalIdColumn.setValidationVisible(false);
            externalIdColumn.setRequiredError(String.format("%s is required.", externalIdColumn.getCaption()));
            formFields.put("EXTERNAL_ID_COLUMN", externalIdColumn);
            lookupTableForm.addField("EXTERNAL_ID_COLUMN", externalIdColumn);
            builderLayout.addComponent(lookupTableForm);  

            textLayout = new VerticalLayout();
            textLayout.setSpacing(true);
            textLayout.setHeight(100, Sizeable.Unit.PERCENTAGE);
            textLayout.setVisible(false);
            HorizontalLayout textButtonLayout = new HorizontalLayout();
            textButtonLayout.setSpacing(true);
            Button viewInBuilder = new Button("View In Builder");
            viewInBuilder.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                public void buttonClick(Button.ClickEvent event) {
                    if (validateTextField()) {
                        setTableExpression((String) textField.getValue());
                        textLayout.setVisible(false);
                        builderLayout.setVisible(true);
                    }
                }
            });
            textButtonLayout.addComponent(viewInBuilder);
            textLayout.addComponent(textButtonLayout);

            textField = new TextArea();
            textField.setWidth(100, Sizeable.Unit.PERCENTAGE);
            textField.setRows(7);
            textLayout.addComponent(textField);

            fieldLayout.addComponent(builderLayout);
            fieldLayout.addComponent(textLayout);
        }

        /**
         * Parses with LookupTableDataRouter only to detect a SyntaxParsingException, then marks or
         * clears the text area's error to match.
         */
        boolean validateTextField() {
            try {
                new LookupTableDataRouter().parse((String) textField.getValue());
            } catch (SyntaxParsingException ex) {
                textField.setComponentError(new UserError("Invalid Router Expression"));
                UiUtils.notify("Invalid Router Expression", Notification.Type.ERROR_MESSAGE);
                return false;
            }
            textField.setComponentError(null);
            return true;
        }

        /**
         * With no validators added, isValid comes down to the required check on the four fields. A
         * failure also raises a notification.
         */
        boolean validateForm() {

            boolean ret = lookupTableForm.isValid();

            if (!ret) {
                UiUtils.notify("Invalid Router Expression", Notification.Type.ERROR_MESSAGE);
            }

            return ret;
        }

        /**
         * Makes every field's required error visible; until the first call these stay hidden.
         */
        void displayValidation() {
            lookupTableForm.setImmediate(true);
            for (TextField tf : formFields.values()) {
                tf.setValidationVisible(true);
            }
        }

    }

    /**
     * Names the help section linked to this form.
     */
    @Override
    public String getHelpSectionName() {
        return "_routers";
    }

}
