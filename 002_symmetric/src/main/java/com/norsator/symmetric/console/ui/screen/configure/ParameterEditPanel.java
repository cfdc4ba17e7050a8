/*
 * Shows a searchable table of engine and console configuration parameters and lets users with
 * write access save or delete a parameter's database value for one scope. Every filter control
 * (target, category, set-only checkbox, text filter) updates a field and then calls onRefresh,
 * which first runs refreshTargetList, then rereads parameters and rebuilds all table rows. The
 * selected target label picks the scope: the "<externalId> only" label maps to this node's
 * external id and node group, the All label to ("ALL", "ALL"), and a node group id to ("ALL",
 * groupId). EditParameterWindow reads the same selectedTarget field to choose the scope for
 * loading, saving and restoring a value, and then calls onRefresh so the table shows the change.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.CaseInsensitiveItemSorter;
import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.data.Container;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.data.util.AbstractBeanContainer;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.event.FieldEvents.TextChangeEvent;
import com.vaadin.event.FieldEvents.TextChangeListener;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.ItemClickEvent.ItemClickListener;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.window.WindowMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.norsator.properties.DefaultParameterParser.ParameterMetaData;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.ui.common.ReadOnlyTextAreaDialog;
import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

/**
 * Implements ITitled through getTitleKey and IView through onRefresh, onExit and
 * onBackgroundRefresh. The combo boxes, checkbox and table are built once in the constructor, and
 * later only their items change.
 */
public class ParameterEditPanel extends UIVerticalLayout implements ITitled, IView {

    /**
     * Held per panel instance. It holds "<externalId> only" for the engine last
     * seen by refreshTargetList, and the targets list is rebuilt whenever that label no longer
     * matches.
     */
    private String THIS_EXTERNAL_ID_ONLY = null;
    /**
     * Set by this panel's constructor to the localized "All" label. It is a display
     * value only, separate from the literal "ALL" passed to the parameter service.
     */
    private String ALL = null;

    private static final long serialVersionUID = 1L;

    /**
     * Each row's item id is the parameter key. Its columns are key, editValue (a link button, or
     * null when the parameter can't be edited), currentValue, defaultValue and description.
     */
    private Table table;

    protected Label clusteringEnabled;

    /**
     * Holds the category combo value. While it equals the ALL label, no tag filter is applied.
     */
    protected String selectedCategory;

    /**
     * Null until the first refreshTargetList call. After that it holds one of three kinds of
     * target label: the "<externalId> only" label, the ALL label, or a node group id.
     */
    protected String selectedTarget;

    /**
     * A case-sensitive substring matched against parameter keys. A blank value turns the text
     * filter off.
     */
    protected String filterValue = "";

    AbstractSelect targetsList;

    CheckBox showNonDefaultCheckBox;

    /**
     * The constructor never calls onRefresh, so the target list and the table stay empty until the
     * first onRefresh call.
     */
    public ParameterEditPanel(IUIController controller) {

        super(controller, null, "The following list of parameters can be modified to configure SymmetricDS or tune performance.  Some parameters can be changed from the console, others need to be changed in properties files and require a SymmetricDS restart.");

        ALL = controller.getMessage("All");

        selectedCategory = ALL;

        HorizontalLayout searchPanel = new HorizontalLayout();
        searchPanel.setSpacing(true);
        searchPanel.setWidth(100.0f, Unit.PERCENTAGE);
        targetsList = UiUtils.createComboBox(controller.getMessage("Target Nodes"));
        // With null selection disallowed, the combo value is always one of its items once
        // something has been selected.
        targetsList.setNullSelectionAllowed(false);
        targetsList.setImmediate(true);
        searchPanel.addComponent(targetsList);

        AbstractSelect categoriesList = UiUtils.createComboBox(controller.getMessage("Categories"));
        categoriesList.setNullSelectionAllowed(false);
        categoriesList.addItem(ALL);
        // ALL is added before the tags so it is the first entry, and it is the initial selection.
        Set<String> categories = ParameterConstants.getAllParameterTags();
        for (String category : categories) {
            categoriesList.addItem(category);
        }
        // The value listener is attached only further down, so this initial selection does not
        // trigger a refresh.
        categoriesList.select(ALL);
        categoriesList.setImmediate(true);
        searchPanel.addComponent(categoriesList);

        showNonDefaultCheckBox = new CheckBox(controller.getMessage("Show only parameters that have been set"));
        showNonDefaultCheckBox.setImmediate(true);
        searchPanel.addComponent(showNonDefaultCheckBox);
        searchPanel.setComponentAlignment(showNonDefaultCheckBox, Alignment.BOTTOM_LEFT);

        Label spacer = new Label();
        searchPanel.addComponent(spacer);
        searchPanel.setExpandRatio(spacer, 1.0f);

        TextField filterField = new TextField("  ");
        filterField.addStyleName("inline-icon");
        filterField.setIcon(FontAwesome.SEARCH);
        filterField.setInputPrompt("Filter Parameters");
        filterField.setImmediate(true);
        // In LAZY mode, a text change event fires only after typing pauses for the 200 ms timeout,
        // so each pause causes one full onRefresh instead of one per keystroke.
        filterField.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.LAZY);
        filterField.setTextChangeTimeout(200);
        searchPanel.addComponent(filterField);
        content.addComponent(searchPanel);

        table = UiUtils.createTable();
        table.setColumnReorderingAllowed(true);
        table.setColumnCollapsingAllowed(true);
        table.addContainerProperty("key", String.class, null,
                controller.getMessage("Key"), null, null);
        table.addContainerProperty("editValue", AbstractComponent.class, null,
                controller.getMessage("Edit Value"), null, null);
        table.addContainerProperty("currentValue", String.class, null,
                controller.getMessage("Current Value"), null, null);
        table.addContainerProperty("defaultValue", String.class, null,
                controller.getMessage("Default Value"), null, null);
        table.addContainerProperty("description", String.class, null,
                controller.getMessage("Description"), null, null);
        // Starts hidden, but column collapsing is allowed, so the user can show it from the table
        // header.
        table.setColumnCollapsed("defaultValue", true);
        table.setColumnWidth("editValue", 90);
        table.setColumnWidth("currentValue", 90);
        table.setColumnWidth("defaultValue", 90);
        table.setColumnExpandRatio("description", 1.0f);
        table.setWidth(100.0f, Unit.PERCENTAGE);
        table.setHeight(100.0f, Unit.PERCENTAGE);

        table.addItemClickListener(new ItemClickListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void itemClick(ItemClickEvent event) {
                // Only a double-click on a description cell does anything. It opens the full text
                // in a read-only dialog.
                if (event.isDoubleClick()) {
                    Object object = event.getPropertyId();
                    if (object.toString().equals("description")) {
                        // The item id is the parameter key given to table.addItem in onRefresh, so
                        // the key becomes the dialog header.
                        String header = (String) event.getItemId();
                        String data = (String) (event.getItem().getItemProperty("description").getValue());
                        // Rows whose description is null open no dialog.
                        if (data != null) {
                            ReadOnlyTextAreaDialog.show(header, data.trim(), false);
                        }
                    }
                }
            }
        });

        content.addComponent(table);
        content.setExpandRatio(table, 1.0f);

        filterField.addTextChangeListener(new TextChangeListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void textChange(TextChangeEvent event) {
                // The stored text is compared with String.contains against each key in onRefresh,
                // so "Sync" does not match "sync".
                filterValue = event.getText();
                onRefresh();
            }
        });

        categoriesList.addValueChangeListener(new ValueChangeListener() {
            @Override
            public void valueChange(ValueChangeEvent event) {
                // Null selection is disallowed on this combo, so the value is either ALL or one of
                // the tags.
                selectedCategory = (String) event.getProperty().getValue();
                onRefresh();
            }
        });

        targetsList.addValueChangeListener(new ValueChangeListener() {
            @Override
            public void valueChange(ValueChangeEvent event) {
                // A null or blank value is ignored, so selectedTarget keeps its last label and no
                // refresh runs.
                String selected = (String) event.getProperty().getValue();
                if (StringUtils.isNotBlank(selected)) {
                    selectedTarget = selected;
                    onRefresh();
                }
            }
        });

        showNonDefaultCheckBox.addValueChangeListener(new ValueChangeListener() {
            @Override
            public void valueChange(ValueChangeEvent event) {
                // The listener only triggers a refresh, because onRefresh reads the checkbox value
                // directly.
                onRefresh();
            }
        });

        // Rows are sorted by key ascending with a case-insensitive sorter. Only the two shown
        // container kinds get the sorter, and any other kind is left as it is.
        Container container = table.getContainerDataSource();
        if (container instanceof IndexedContainer) {
            ((IndexedContainer) container).setItemSorter(new CaseInsensitiveItemSorter());
            ((IndexedContainer) container).sort(new Object[] { "key" }, new boolean[] { true });
        } else if (container instanceof AbstractBeanContainer) {
            ((AbstractBeanContainer) container).setItemSorter(new CaseInsensitiveItemSorter());
            ((AbstractBeanContainer) container).sort(new Object[] { "key" }, new boolean[] { true });
        }
    }

    @Override
    public String getTitleKey() {
        return "Configure Parameters";
    }

    /**
     * Rebuilds the combo only on the first call (selectedTarget is null) or when the engine's
     * external id no longer matches the stored label. Example: with external id "store-001", the
     * label is "store-001 only". On a later refresh of the same engine, the existing items and
     * selection are kept.
     */
    protected void refreshTargetList() {
        String externalIdOnly = controller.getSymmetricEngine().getParameterService().getExternalId() + " only";
        if (selectedTarget == null || !externalIdOnly.equals(THIS_EXTERNAL_ID_ONLY)) {
            targetsList.removeAllItems();
            THIS_EXTERNAL_ID_ONLY = controller.getSymmetricEngine().getParameterService().getExternalId() + " only";
            targetsList.addItem(THIS_EXTERNAL_ID_ONLY);
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            // The flag counts as set only when its value equals "true", ignoring case. When the
            // setting is absent, the default "false" is used.
            boolean clientConfig = parameterService.getString("console.auth.config.client", "false").equalsIgnoreCase("true");
            boolean server = parameterService.isRegistrationServer();
            // This amounts to server || clientConfig. Such nodes can also target the All scope.
            if (server || (!server && clientConfig)) {
                // After a rebuild the selection resets to All, so a group chosen earlier is not
                // kept.
                selectedTarget = ALL;
                targetsList.addItem(ALL);
                INodeService nodeService = controller.getSymmetricEngine().getNodeService();
                // Node group entries depend on the node service's own registration-server check. A
                // node let in only by the client flag gets just its own label and All.
                if (nodeService.isRegistrationServer()) {
                    IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
                    List<NodeGroup> groups = configurationService.getNodeGroups();
                    for (NodeGroup group : groups) {
                        targetsList.addItem(group.getNodeGroupId());
                    }
                }
            } else {
                // Nodes that are neither a registration server nor have the flag can edit only
                // their own scope.
                selectedTarget = THIS_EXTERNAL_ID_ONLY;
            }
            // When this changes the combo value, the targets listener runs onRefresh again. That
            // nested call finds the label unchanged and selectedTarget set, so it skips the
            // rebuild and just fills the table.
            targetsList.select(selectedTarget);
        }
    }

    /**
     * Its arguments are ignored. Rows come from the engine's effective parameters, filtered by
     * category, key text and the set-only checkbox; the current value comes from the selected
     * scope's database parameters when that scope has the key.
     */
    @Override
    public void onRefresh(Object... params) {
        refreshTargetList();
        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
        // Rereading first makes values just saved or deleted through the edit window show up in
        // the table.
        parameterService.rereadParameters();
        table.removeAllItems();
        Map<String, ParameterMetaData> map = ParameterConstants.getParameterMetaData();

        // console specific parameters are added to the engine's parameter metadata
        Map<String, ParameterMetaData> metaData = com.norsator.symmetric.console.params.ConsoleParameterMetaData.getParameterMetaData();
        map.putAll(metaData);
        // all holds the effective value of every known key. levelProperties holds only the values
        // stored in the database for the selected scope.
        TypedProperties all = parameterService.getAllParameters();
        TypedProperties levelProperties = new TypedProperties();
        // The target label is turned into the (external id, node group id) pair used by the
        // parameter service.
        if (selectedTarget.equals(ALL)) {
            levelProperties = parameterService.getDatabaseParameters("ALL", "ALL");
        } else if (selectedTarget.equals(THIS_EXTERNAL_ID_ONLY)) {
            levelProperties = parameterService.getDatabaseParameters(parameterService.getExternalId(), parameterService.getNodeGroupId());
        } else {
            levelProperties = parameterService.getDatabaseParameters("ALL", selectedTarget);
        }
        Map<String, String> filteredProperties = new HashMap<String, String>();
        for (String key : all.stringPropertyNames()) {
            boolean add = true;
            ParameterMetaData param = map.get(key);

            // When a specific category is chosen, keys with no metadata are always dropped,
            // because they have no tags.
            if (!selectedCategory.equals(ALL)) {
                if (param == null || !param.getTags().contains(selectedCategory)) {
                    add = false;
                }
            }

            if (add) {
                // Example: with filterValue "batch", the key "job.routing.batch.size" is kept and
                // "job.purge.period" is dropped.
                if (!StringUtils.isBlank(filterValue)) {
                    if (!key.contains(filterValue)) {
                        add = false;
                    }
                }
            }

            // With the checkbox ticked, a key is kept only if the scope stores a value and that
            // value differs from the metadata default. Example: default "10000" stored as "10000"
            // is hidden, while "5000" is shown. Keys without metadata are kept whenever the scope
            // stores a value.
            if (add && (Boolean) showNonDefaultCheckBox.getValue() == true) {
                if (levelProperties.get(key) == null || (param != null && param.getDefaultValue().equals(levelProperties.get(key)))) {
                    add = false;
                }
            }

            if (add) {
                // The scope's stored value wins over the effective value. Example: effective
                // "100", scope "50" gives a current value of "50".
                String value = all.get(key);
                if (levelProperties.containsKey(key)) {
                    value = levelProperties.get(key);
                }
                filteredProperties.put(key, value);
            }
        }

        // The TreeSet adds rows in natural (case-sensitive) key order.
        for (String key : new TreeSet<String>(filteredProperties.keySet())) {
            ParameterMetaData p = map.get(key);
            // A key with no metadata gets a minimal metadata entry marked database-overridable,
            // unless it is a JVM system property. System properties get no metadata and therefore
            // no row.
            if (p == null && !System.getProperties().containsKey(key)) {
                p = new ParameterMetaData();
                p.setDatabaseOverridable(true);
                p.setKey(key);
            }
            if (p != null) {
                final ParameterMetaData param = p;
                // The link text is the scope's stored value. If that value is blank and the
                // parameter is overridable, the localized "Edit" text is shown instead.
                String value = levelProperties.getProperty(key);
                if (StringUtils.isBlank(value) && param.isDatabaseOverridable()) {
                    value = controller.getMessage("Edit");
                }

                AbstractComponent paramComponent = null;
                // Only users with write access see an edit link, and only for overridable
                // parameters. Otherwise the editValue cell stays null.
                if (controller.getConsoleUser().hasWrite() && param.isDatabaseOverridable()) {
                    Button button = UiUtils.createLinkButton(value);
                    button.addClickListener(new ClickListener() {
                        @Override
                        public void buttonClick(ClickEvent event) {
                            // A new window is built on each click, using the final copy of this
                            // row's metadata.
                            EditParameterWindow window = new EditParameterWindow(param);
                            UI.getCurrent().addWindow(window);
                        }
                    });
                    paramComponent = button;
                }
                // The value order matches the container properties added in the constructor.
                // Because the key is also the item id, each key yields at most one row.
                table.addItem(new Object[] { param.getKey(), paramComponent, filteredProperties.get(key),
                param.getDefaultValue(), param.getDescription() }, param.getKey());
            }
        }
    }

    /**
     * Always allows leaving the screen, since edits are saved or dropped inside their own window.
     */
    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    /**
     * Nothing is updated in the background. The table changes only when onRefresh runs.
     */
    @Override
    public void onBackgroundRefresh(ISymmetricEngine engine) {
    }

    /**
     * This non-static inner window reads the panel's selectedTarget when it opens, and again when
     * Save or Restore is clicked. A target change made while the window is open therefore changes
     * the scope that gets written.
     */
    class EditParameterWindow extends UIWindow {

        private static final long serialVersionUID = 1L;

        /**
         * The concrete field type is chosen from the metadata type flags. The window-mode listener
         * and the Save handler also use it.
         */
        protected Field editField;

        public EditParameterWindow(final ParameterMetaData param) {
            super(ParameterEditPanel.this.controller, "Edit Parameter : %s", param.getKey());
            ParameterEditPanel.this.setSpacing(true);
            setResizable(true);

            // Ctrl+M switches between maximized and normal mode, which in turn fires the mode
            // listener below.
            addShortcutListener(new ShortcutListener("Maximize", ShortcutAction.KeyCode.M,
                    new int[] { ShortcutAction.ModifierKey.CTRL }) {
                private static final long serialVersionUID = 1L;

                @Override
                public void handleAction(Object sender, Object target) {
                    if (getWindowMode() != com.vaadin.shared.ui.window.WindowMode.MAXIMIZED) {
                        setWindowMode(com.vaadin.shared.ui.window.WindowMode.MAXIMIZED);
                    } else {
                        setWindowMode(com.vaadin.shared.ui.window.WindowMode.NORMAL);
                    }
                }
            });

            final VerticalLayout layout = new VerticalLayout();
            layout.setWidth(100.0f, Unit.PERCENTAGE);
            layout.setMargin(true);
            layout.setSpacing(true);
            setContent(layout);

            layout.addComponent(new Label(param.getDescription()));

            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            setWidth(550f, Unit.PIXELS);

            addWindowModeChangeListener(new Window.WindowModeChangeListener() {
                float previousHeight;

                @Override
                public void windowModeChanged(Window.WindowModeChangeEvent event) {
                    if (event.getWindowMode() == WindowMode.MAXIMIZED) {
                        // The height is saved before maximizing and restored in pixels when the
                        // window goes back to normal. The multi-line editors start at 400 px.
                        previousHeight = editField.getHeight();
                        editField.setSizeFull();
                        layout.setSizeFull();
                    } else {
                        editField.setHeight(previousHeight, Unit.PIXELS);
                        layout.setSizeUndefined();
                        layout.setWidth(100.0f, Unit.PERCENTAGE);
                    }
                }
            });

            // The first matching flag wins, in this order: boolean, text box, SQL, XML, code, and
            // otherwise a single-line text field.
            if (param.isBooleanType()) {
                editField = new CheckBox(param.getKey());
            } else if (param.isTextBoxType()) {
                setResizable(true);
                editField = new TextArea(param.getKey());
                editField.setSizeFull();
                editField.setHeight(400f, Unit.PIXELS);
            } else if (param.isSqlType()) {
                AceEditor editor = UiUtils.createAceEditor();
                editor.setMode(AceMode.sql);
                editField = editor;
                editField.setSizeFull();
                editField.setHeight(400f, Unit.PIXELS);
            } else if (param.isXmlType()) {
                AceEditor editor = UiUtils.createAceEditor();
                editor.setMode(AceMode.xml);
                editField = editor;
                editField.setSizeFull();
                editField.setHeight(400f, Unit.PIXELS);
            } else if (param.isCodeType()) {
                AceEditor editor = UiUtils.createAceEditor();
                editor.setMode(AceMode.java);
                editField = editor;
                editField.setSizeFull();
                editField.setHeight(400f, Unit.PIXELS);
            } else {
                // The empty null representation makes a missing value show as an empty box instead
                // of the text "null".
                editField = new TextField(param.getKey());
                editField.setWidth(100.0f, Unit.PERCENTAGE);
                ((TextField) editField).setNullRepresentation("");
            }

            Button restoreButton = null;
            // The stored value for the selected scope is looked up with the same label-to-scope
            // mapping that onRefresh uses.
            Object value = null;
            if (selectedTarget.equals(THIS_EXTERNAL_ID_ONLY)) {
                TypedProperties params = parameterService.getDatabaseParameters(parameterService.getExternalId(),
                        parameterService.getNodeGroupId());
                value = params.get(param.getKey());
            } else if (selectedTarget.equals(ALL)) {
                TypedProperties params = parameterService.getDatabaseParameters("ALL", "ALL");
                value = params.get(param.getKey());
            } else {
                TypedProperties params = parameterService.getDatabaseParameters("ALL", selectedTarget);
                value = params.get(param.getKey());
            }
            // Restore is offered only when the scope stores a value for this key, even an empty
            // one.
            if (value != null) {
                restoreButton = new Button("Restore");
            }

            // When the scope's value is blank, the effective engine value is shown instead, so the
            // editor starts from what the engine currently uses.
            if (StringUtils.isBlank((String) value)) {
                value = parameterService.getString(param.getKey());
            }

            // Boolean.parseBoolean yields true only for "true" ignoring case, and false for null
            // or any other text. The catch falls back to parsing the metadata default.
            if (param.isBooleanType()) {
                try {
                    value = Boolean.parseBoolean((String) value);
                } catch (Exception ex) {
                    value = Boolean.parseBoolean(param.getDefaultValue());
                }
            }
            editField.setValue(value);

            layout.addComponent(editField);
            layout.setExpandRatio(editField, 1.0f);
            layout.setComponentAlignment(editField, Alignment.MIDDLE_LEFT);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);
            buttonLayout.setWidth(100.0f, Unit.PERCENTAGE);

            // The expanding spacer pushes the Restore, Cancel and Save buttons to the right edge.
            Label spacer = new Label();
            buttonLayout.addComponent(spacer);
            buttonLayout.setExpandRatio(spacer, 1.0f);

            if (restoreButton != null) {
                restoreButton.addClickListener(new ClickListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void buttonClick(ClickEvent event) {
                        // After confirmation, the scope's stored row for this key is deleted, so
                        // the parameter falls back to what other levels or files provide.
                        ConfirmDialog.show(UI.getCurrent(), "Restore Parameter?", "Are you sure you want to restore the original value of this parameter?",
                                message("Yes"), message("No"), new ConfirmDialog.Listener() {
                                    private static final long serialVersionUID = 1L;

                                    @Override
                                    public void onClose(ConfirmDialog dialog) {
                                        if (dialog.isConfirmed()) {
                                            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
                                            INodeService nodeService = controller.getSymmetricEngine().getNodeService();
                                            // For the own-node scope, the external id and group
                                            // come from the node identity rather than from the
                                            // parameter service.
                                            Node identity = nodeService.findIdentity();

                                            if (selectedTarget.equals(THIS_EXTERNAL_ID_ONLY)) {
                                                parameterService.deleteParameterWithUpdate(identity.getExternalId(), identity.getNodeGroupId(), param.getKey());
                                            } else if (selectedTarget.equals(ALL)) {
                                                parameterService.deleteParameterWithUpdate("ALL", "ALL", param.getKey());
                                            } else {
                                                parameterService.deleteParameterWithUpdate("ALL", selectedTarget, param.getKey());
                                            }

                                            // The window closes first, then the panel reloads.
                                            // onRefresh ignores its arguments, so both calls
                                            // rebuild the table in the same way.
                                            UI.getCurrent().removeWindow(EditParameterWindow.this);
                                            ParameterEditPanel.this.onRefresh();
                                            ParameterEditPanel.this.onRefresh(table);
                                        }
                                    }
                                });
                    }
                });
                buttonLayout.addComponent(restoreButton);
                buttonLayout.setComponentAlignment(restoreButton, Alignment.BOTTOM_RIGHT);
            }

            Button cancelButton = new Button(controller.getMessage("Cancel"));
            // Escape triggers Cancel, which closes the window without writing anything.
            cancelButton.setClickShortcut(ShortcutAction.KeyCode.ESCAPE);
            cancelButton.addClickListener(new ClickListener() {
                private static final long serialVersionUID = 1L;

                @Override
                public void buttonClick(ClickEvent event) {
                    UI.getCurrent().removeWindow(EditParameterWindow.this);
                }
            });
            buttonLayout.addComponent(cancelButton);
            buttonLayout.setComponentAlignment(cancelButton, Alignment.BOTTOM_RIGHT);

            Button saveButton = new Button(controller.getMessage("Save"));
            saveButton.addStyleName("primary");
            saveButton.addClickListener(new ClickListener() {
                private static final long serialVersionUID = 1L;

                @Override
                public void buttonClick(ClickEvent event) {
                    // The value is saved with the console user's id under the scope chosen at
                    // click time. A CheckBox supplies a Boolean and the other editors supply their
                    // text.
                    IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
                    INodeService nodeService = controller.getSymmetricEngine().getNodeService();
                    Node identity = nodeService.findIdentity();
                    if (selectedTarget.equals(THIS_EXTERNAL_ID_ONLY)) {
                        parameterService.saveParameter(identity.getExternalId(), identity.getNodeGroupId(), param.getKey(), editField.getValue(),
                                controller.getConsoleUser().getUserId());
                    } else if (selectedTarget.equals(ALL)) {
                        parameterService.saveParameter("ALL", "ALL", param.getKey(), editField.getValue(), controller.getConsoleUser().getUserId());
                    } else {
                        parameterService.saveParameter("ALL", selectedTarget, param.getKey(), editField.getValue(), controller.getConsoleUser().getUserId());
                    }
                    UI.getCurrent().removeWindow(EditParameterWindow.this);
                    // Rereading here, and again at the start of onRefresh, makes the engine pick
                    // up the new value before the table is rebuilt.
                    parameterService.rereadParameters();
                    // refresh top list
                    ParameterEditPanel.this.onRefresh();
                }
            });
            buttonLayout.addComponent(saveButton);
            buttonLayout.setComponentAlignment(saveButton, Alignment.BOTTOM_RIGHT);

            layout.addComponent(buttonLayout);
        }
    }

    /**
     * Points the help link at the parameters section of the user guide.
     */
    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_parameters";
    }
}
