/*
 * Lists an engine's startup parameters in a grid and lets users with write privilege edit them in
 * the engine's properties file through a ParameterEditPopup. Each refresh rereads the engine's
 * parameters and its properties file, filters the keys, prefers the file's value over the
 * effective one, and builds one row per key that has metadata, sorted by key. The popup's
 * callbacks write the file and record the first old parameters reported per engine. They then
 * compare that record with the latest edited contents to show or hide the restart notice. When the
 * console is not standalone and no engines directory property is set, the panel shows only a
 * warning.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.AbstractScreenPanel;
import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.DefaultParameterParser.ParameterMetaData;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.AbstractCommandLauncher;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartupParametersPanel extends AbstractScreenPanel {

    private static final long serialVersionUID = 1L;

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    private HorizontalLayout restartPanel;

    private Button restartButton;

    /**
     * Set to false when the constructor takes the warning path; onRefresh then does nothing,
     * because the restart controls and the grid were never built.
     */
    private boolean enabled = true;

    private String engineName;

    /**
     * Per engine name, the contents last loaded from its properties file or handed back by the
     * edit popup; onRefresh replaces the entry on every run and the popup reads its parameters
     * from it.
     */
    private Map<String, TypedProperties> editedProperties = new HashMap<>();

    /**
     * Per engine name, the old parameters from the first edit made in this panel; the entry is
     * only added when absent, so later edits that return to the same contents make both maps equal
     * again.
     */
    private Map<String, TypedProperties> originalProperties = new HashMap<>();

    @SuppressWarnings("unchecked")
    public StartupParametersPanel(ConsoleController controller, String titleKey) {
        super(controller, titleKey);

        // Editing is offered only when the console runs standalone or the symmetric.engines.dir
        // system property is set; otherwise a warning is shown and the return skips building the
        // rest of the screen.
        if (!controller.isRunningStandalone() && System.getProperty("symmetric.engines.dir") == null) {
            HorizontalLayout warningPanel = new HorizontalLayout();
            Span warningSpan = new Span();
            warningSpan.setSizeUndefined();
            warningSpan.setText(controller
                    .getMessage("This screen is disabled because SymmetricDS is running inside a separate container."));
            warningSpan.setClassName("v-label-marked");
            warningPanel.add(warningSpan);
            content.add(warningPanel);
            enabled = false;
            return;
        }

        // Sets the inherited ALL field to the localized text for "All".
        ALL = controller.getMessage("All");

        restartPanel = new HorizontalLayout();
        Span restartSpan = new Span(controller
                .getMessage("A restart is required before any changes will take effect."));

        restartSpan.addClassName("v-label-marked");
        restartPanel.add(restartSpan);

        // Hidden until setRestartRequired shows it, and then only when running standalone.
        restartButton = new Button("Restart");
        restartButton.setVisible(false);
        restartPanel.add(restartButton);

        // On confirmation the JVM process exits with status 0; cancelling leaves everything as it
        // was.
        restartButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            ConfirmDialog.show(UI.getCurrent(), "Restart the service?",
                    new ConfirmDialog.SerializableConfirmCloseListener() {
                        private static final long serialVersionUID = 1L;

                        @Override
                        public void onClose(ConfirmDialog dialog) {
                            if (dialog.isConfirmed()) {
                                System.exit(0);
                            }
                        }
                    });

        });
        // The notice starts hidden; setRestartRequired makes it visible after an edit changes the
        // recorded properties.
        restartPanel.setVisible(false);
        content.add(restartPanel);

        HorizontalLayout firstPanel = new HorizontalLayout();
        firstPanel.setSpacing(true);

        showNonDefaultCheckbox = new Checkbox(controller
                .getMessage("Show only parameters that have been set"));
        firstPanel.add(showNonDefaultCheckbox);
        firstPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END, showNonDefaultCheckbox);

        // The empty expanding span pushes the filter field and column toggler to the right edge.
        firstPanel.addAndExpand(new Span());

        TextField filterField = getFilterField();
        firstPanel.add(filterField);
        firstPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END, filterField);

        columnVisibilityToggler = new ColumnVisibilityToggler();
        firstPanel.add(columnVisibilityToggler);
        firstPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);

        content.add(firstPanel);

        // The grid is built and added before the checkbox listener is registered, so a toggle
        // always has a grid to refresh.
        generateGrid();
        content.addAndExpand(grid);

        showNonDefaultCheckbox.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) event -> {
            onRefresh();
        });
    }

    @Override
    public String getTitleKey() {
        return "Startup Parameters";
    }

    @Override
    public void onRefresh(Object... params) {
        if (enabled) {
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            parameterService.rereadParameters();
            List<ParameterItem> items = new ArrayList<ParameterItem>();
            // Console defaults are merged into the parameter metadata, replacing entries that
            // share a key; only keys found in this map get a row later.
            Map<String, ParameterMetaData> map = ParameterConstants.getParameterMetaData();
            map.putAll(ConsoleConstants.getDefaultParameters());
            TypedProperties all = parameterService.getAllParameters();
            engineName = controller.getSymmetricEngine().getEngineName();
            // The engine's properties file is loaded fresh on every refresh, discarding any
            // earlier entry for this engine in editedProperties.
            File propFile = AbstractCommandLauncher.findPropertiesFileForEngineWithName(
                    engineName);
            try {
                // The empty TypedProperties is stored before the file is opened, so a read failure
                // still leaves an empty or partly loaded entry for the filtering below.
                editedProperties.put(engineName, new TypedProperties());
                try (FileInputStream in = new FileInputStream(propFile)) {
                    editedProperties.get(engineName).load(in);
                }
            } catch (IOException ex) {
                // Shows the exception message when there is one, else a generic message naming the
                // engine; the refresh then continues with whatever was loaded.
                String msg = ex.getMessage();
                if (msg != null) {
                    CommonUiUtils.notifyError(msg);
                    logger.error(msg, ex);
                } else {
                    CommonUiUtils.notifyError("Cannot read properties file for " + engineName);
                    logger.error("Failed to read properties file for " + engineName, ex);
                }
            }

            // Maps each key that passes all three filters to the value shown in the grid.
            Map<String, String> filteredProperties = new HashMap<>();
            for (String key : all.stringPropertyNames()) {
                boolean add = true;
                ParameterMetaData param = map.get(key);

                // Keeps only keys containing the filter text, compared case-sensitively: a filter
                // of "url" keeps "sync.url" but drops "SYNC.URL".
                if (add && !StringUtils.isBlank(filterValue) && !key.contains(filterValue)) {
                    add = false;
                }

                // With the checkbox on, drops keys absent from the properties file and keys whose
                // file value equals the metadata default; keys without metadata stay if the file
                // has them.
                if (add && showNonDefaultCheckbox.getValue() && (editedProperties.get(
                        engineName).get(key) == null
                        || (param != null && param.getDefaultValue().equals(
                                editedProperties.get(engineName).get(key))))) {
                    add = false;
                }

                // Parameters that can be overridden from the database are never listed on this
                // screen.
                if (add && param != null && param.isDatabaseOverridable()) {
                    add = false;
                }

                if (add) {
                    // The file's value wins over the effective value: if the file has sync.url=a
                    // and the effective value is b, the row shows a.
                    String value = all.get(key);
                    if (editedProperties.get(engineName).containsKey(key)) {
                        value = editedProperties.get(engineName).get(key);
                    }
                    filteredProperties.put(key, value);
                }
            }

            // Walking a TreeSet gives rows in ascending key order; keys without metadata are
            // skipped here.
            for (String key : new TreeSet<String>(filteredProperties.keySet())) {
                ParameterMetaData p = map.get(key);
                if (p != null) {
                    ParameterMetaData param = p;
                    Button paramComponent = null;
                    // Only users with write privilege on this screen get an Edit link; other users
                    // get rows whose component is null.
                    if (controller.getConsoleUser().hasPrivilegeWrite("Startup Parameters Screen")) {
                        Button button = UiUtils.createLinkButton(controller.getMessage("Edit"));
                        button.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                            // The popup is opened with "ALL" for both scope arguments, and its
                            // overrides route loading, saving and change notification back to this
                            // panel.
                            ParameterEditPopup window = new ParameterEditPopup(controller, param,
                                    "ALL", "ALL") {
                                private static final long serialVersionUID = 1L;

                                @Override
                                public void onParametersChanged(TypedProperties oldParams,
                                        TypedProperties newParams) {
                                    /*
                                     * If the original configuration is not on record, save
                                     * it. The original configuration is compared to the
                                     * edited configuration to determine whether parameter
                                     * updates are identical. If identical, the restart
                                     * button will not be displayed, since the restart was
                                     * not needed.
                                     */
                                    if (!originalProperties.containsKey(engineName)) {
                                        originalProperties.put(engineName, oldParams);
                                    }
                                    // For example, changing a value and then setting it back makes
                                    // the maps equal again, which hides the notice.
                                    editedProperties.put(engineName, newParams);
                                    setRestartRequired(!editedProperties
                                            .equals(originalProperties));
                                    // Rebuilding reloads the file, which also replaces the entry
                                    // just stored with the file's current contents.
                                    StartupParametersPanel.this.onRefresh();
                                }

                                @Override
                                public TypedProperties loadParameters() {
                                    // Hands the popup the contents loaded by the last refresh or
                                    // passed in by the last change.
                                    return editedProperties.get(engineName);
                                }

                                @Override
                                public void saveParameter(String key, Object value, boolean encrypted) {
                                    // The engine name and file are looked up again here instead of
                                    // reusing the panel's fields.
                                    String engineName = controller.getSymmetricEngine()
                                            .getEngineName();

                                    File propFile = AbstractCommandLauncher
                                            .findPropertiesFileForEngineWithName(engineName);
                                    // An unwritable file ends the save with an error; the callback
                                    // passed with each notification sets the popup's Escape
                                    // shortcut to the opposite of its opened flag.
                                    if (!propFile.canWrite()) {
                                        CommonUiUtils.notifyError("Cannot write to properties file for "
                                                + engineName, opened -> setEscapeShortcutEnabled(!opened));
                                        logger.error(
                                                "Failed to write to properties file for " + engineName);
                                    } else {
                                        TypedProperties prop = new TypedProperties();
                                        try {
                                            // The file is reread rather than taken from
                                            // editedProperties, so the save starts from its
                                            // current contents.
                                            try (FileInputStream in = new FileInputStream(propFile)) {
                                                prop.load(in);
                                            }

                                            // originalParams keeps a copy of the contents before
                                            // this change and modifiedParams the changed result;
                                            // both belong to the popup.
                                            originalParams = new TypedProperties(prop);
                                            // A null value removes the key; an encrypted value is
                                            // stored as "enc:" followed by the security service's
                                            // output for the plain string.
                                            if (value == null) {
                                                prop.remove(key);
                                            } else {
                                                if (encrypted) {
                                                    value = "enc:"
                                                            + controller.getSymmetricEngine()
                                                                    .getSecurityService()
                                                                    .encrypt((String) value);
                                                }
                                                prop.put(key, value);
                                            }
                                            modifiedParams = prop;

                                            // Writing replaces the whole file with the full
                                            // property set, with no comment text.
                                            try (FileOutputStream out = new FileOutputStream(propFile)) {
                                                prop.store(out, null);
                                            }
                                        } catch (IOException ex) {
                                            // Any IOException from reading or writing lands here;
                                            // its message is shown when present, otherwise the
                                            // generic text names the engine.
                                            String msg = ex.getMessage();
                                            if (msg != null) {
                                                CommonUiUtils.notifyError(msg,
                                                        opened -> setEscapeShortcutEnabled(
                                                                !opened));
                                                logger.error(msg, ex);
                                            } else {
                                                CommonUiUtils.notifyError("Cannot read properties file for "
                                                        + engineName,
                                                        opened -> setEscapeShortcutEnabled(
                                                                !opened));
                                                logger.error(
                                                        "Failed to read properties file for "
                                                                + engineName,
                                                        ex);
                                            }
                                        }
                                    }
                                }
                            };
                            window.open();
                        });

                        paramComponent = button;
                    }

                    // Each row carries the key, the optional Edit link, the shown value, the
                    // default, the description and whether the type is encrypted.
                    items.add(new ParameterItem(param.getKey(), paramComponent, filteredProperties
                            .get(key), param.getDefaultValue(), param.getDescription(), param
                                    .isEncryptedType()));
                }

            }
            grid.setItems(items);
        }
    }

    /**
     * Shows the notice whenever a restart is required, but the button that ends the process only
     * when running standalone.
     */
    @SuppressWarnings("unchecked")
    public void setRestartRequired(boolean isRestartRequired) {
        restartButton.setVisible(isRestartRequired && controller.isRunningStandalone());
        restartPanel.setVisible(isRestartRequired);
    }

}
