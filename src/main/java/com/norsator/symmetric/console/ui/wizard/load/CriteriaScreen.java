/*
 * Builds the wizard step where the user picks which tables to load (all of them, chosen ones, or
 * all for a channel or reload channel) and what to do to the target tables first. It then records
 * those choices in the shared LoadWizardContext. Each option string doubles as a privilege key:
 * read privilege decides whether it is listed, and write privilege decides whether it can be
 * picked. Defaults come from the context's full-load flag and from whether any other node has
 * already been loaded. When next() or last() runs, save() writes the choices and picks the
 * following screen: table selection, a where-clause override screen, or the summary.
 */
package com.norsator.symmetric.console.ui.wizard.load;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.screen.dashboard.AbstractPanel;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.textfield.TextField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CriteriaScreen extends AbstractLoadDataScreen implements ILoadWizardScreen {

    private static final long serialVersionUID = 1L;

    final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * These strings serve as the visible radio labels, as the privilege keys checked against the
     * console user, and as the values save() compares, so changing one affects all three.
     */
    public static final String OPTION_ALL_TABLES = "All Configured Tables";

    public static final String OPTION_ALL_TABLES_BY_CHANNEL = "All Tables for Channel";

    public static final String OPTION_ALL_TABLES_BY_RELOAD_CHANNEL = "All Tables for Reload Channel";

    public static final String OPTION_SELECT_TABLES = "Select Specific Tables";

    /**
     * This order is the display order of the load radio group after filtering by read privilege.
     */
    public static final String[] TABLE_OPTIONS = new String[] { OPTION_ALL_TABLES, OPTION_SELECT_TABLES,
            OPTION_ALL_TABLES_BY_CHANNEL, OPTION_ALL_TABLES_BY_RELOAD_CHANNEL };

    public static final String SELECT_BEFORE_ACTION_NONE = "Nothing, just send the data.";

    public static final String SELECT_BEFORE_ACTION_CREATE = "Create table(s) or alter them to match the source.";

    public static final String SELECT_BEFORE_ACTION_TRUNCATE = "Truncate the table(s).";

    public static final String SELECT_BEFORE_ACTION_DELETE = "Purge data in the table(s). (initial load delete or delete all)";

    public static final String SELECT_BEFORE_ACTION_TRUNCATE_DEFER = "Truncate the table(s) and defer constraints and indexes.";

    public static final String SELECT_BEFORE_ACTION_SQL = "Run custom SQL for each table.";

    /**
     * Display order of the before-load group; its default is chosen by value, and position matters
     * only when the preferred entry is not readable.
     */
    public static final String[] BEFORE_ACTIONS = new String[] { SELECT_BEFORE_ACTION_NONE, SELECT_BEFORE_ACTION_CREATE,
            SELECT_BEFORE_ACTION_DELETE, SELECT_BEFORE_ACTION_TRUNCATE, SELECT_BEFORE_ACTION_TRUNCATE_DEFER,
            SELECT_BEFORE_ACTION_SQL };

    private RadioButtonGroup<String> loadOptions;

    private RadioButtonGroup<String> beforeOptions;

    private TextField beforeSqlField;

    /**
     * Hidden until a channel-based load option is chosen in the listener below; its value becomes
     * the context's selected channel.
     */
    private ComboBox<String> channelSelect = new ComboBox<>();

    public CriteriaScreen(final LoadDataWizard loadDataWizard, final IUIController controller,
            LoadWizardContext properties, boolean isEntry) {
        // The empty description string adds an empty label under the header.
        super(loadDataWizard, controller, "Choose the criteria for this load.", "", properties);

        channelSelect.setVisible(false);
        channelSelect.setWidth("12em");

        Span loadOptionsSpan = new Span("How many tables would you like to load?");

        loadOptions = new RadioButtonGroup<>();
        loadOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        loadOptions.setItemEnabledProvider(item -> {
            return controller.getConsoleUser().hasPrivilegeWrite(item);
        });

        // Only options the user may read are offered; if none remain, hasPriv turns false and the
        // screen shows only the no-privileges message.
        final ArrayList<String> loadItems = new ArrayList<>();
        for (String tableOptions : TABLE_OPTIONS) {
            if (controller.getConsoleUser().hasPrivilegeRead(tableOptions)) {
                loadItems.add(tableOptions);
            }
        }
        boolean hasPriv = true;
        loadOptions.setItems(loadItems);
        if (loadItems.size() > 0) {
            if (loadItems.contains(OPTION_ALL_TABLES) || loadItems.contains(OPTION_SELECT_TABLES)) {
                // The default follows the context flag: null or true prefers All Configured
                // Tables, and false prefers Select Specific Tables. Either falls back to the first
                // listed option when the preferred one is not readable. For example, a false flag
                // with only All Configured Tables and the channel option readable selects All
                // Configured Tables, because it is the first item.
                if (wizardContext.isFullLoad() == null || wizardContext.isFullLoad() == true) {
                    loadOptions.setValue(loadItems.contains(OPTION_ALL_TABLES) ? OPTION_ALL_TABLES : loadItems.get(0));
                } else {
                    loadOptions.setValue(loadItems.contains(OPTION_SELECT_TABLES) ? OPTION_SELECT_TABLES : loadItems.get(0));
                }
            } else {
                loadOptions.setValue(loadItems.get(0));
            }
            // Registered after the default is set, so the initial value does not trigger the
            // channel lookup.
            loadOptions.addValueChangeListener(e -> {
                // A cleared selection is replaced with the first listed option so the code below
                // never sees null.
                if (loadOptions.getValue() == null) {
                    loadOptions.setValue(loadItems.get(0));
                }

                String option = loadOptions.getValue();
                if (option.equals(OPTION_ALL_TABLES_BY_CHANNEL) || option.equals(OPTION_ALL_TABLES_BY_RELOAD_CHANNEL)) {
                    // The flag asks for reload channels only for the reload option; sorting makes
                    // the default the lowest name in natural string order.
                    List<String> channels = AbstractPanel.getChannels(controller.getSymmetricEngine(),
                            option.equals(OPTION_ALL_TABLES_BY_RELOAD_CHANNEL));
                    Collections.sort(channels);
                    channelSelect.setItems(
                            (channel, filter) -> {
                                return !CommonUiUtils.isFilteredOut(channel, filter);
                            }, channels);
                    if (channels.size() > 0) {
                        channelSelect.setValue(channels.get(0));
                        channelSelect.setEnabled(true);
                    } else {
                        channelSelect.setValue("");
                        channelSelect.setEnabled(false);
                    }
                    channelSelect.setVisible(true);
                } else {
                    channelSelect.setVisible(false);
                }

            });
        } else {
            hasPriv = false;
        }

        Span spacer = new Span();
        spacer.setHeight("30px");
        // beforeOptions
        Label beforeOptionsLabel = new Label(
                "What should be done <span class=\"successGreen\">before</span> loading the target data?");
        // Skipped entirely when no load option is readable, which leaves beforeOptions null so
        // that isNextEnabled() returns false.
        if (hasPriv) {
            beforeOptions = new RadioButtonGroup<>();
            // check if any nodes have ever been loaded, if so we need to default to Nothing.
            ISymmetricEngine engine = controller.getSymmetricEngine();
            Node identity = engine.getNodeService().findIdentity();
            boolean anyNodesLoaded = false;
            String currentNodeId = identity != null ? identity.getNodeId() : null;
            // Looks for any node other than the local identity with an initial load time; one such
            // node makes the default Nothing instead of Create. Without an identity the scan is
            // skipped and Create is preferred.
            if (identity != null) {
                Map<String, NodeSecurity> nodeSecurities = engine.getNodeService().findAllNodeSecurity(true);
                for (Map.Entry<String, NodeSecurity> entry : nodeSecurities.entrySet()) {
                    if (!entry.getValue().getNodeId().equals(currentNodeId)) {
                        if (entry.getValue().getInitialLoadTime() != null) {
                            anyNodesLoaded = true;
                            break;
                        }
                    }
                }
            }

            beforeOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            beforeOptions.setItemEnabledProvider(item -> {
                return controller.getConsoleUser().hasPrivilegeWrite(item);
            });

            List<String> items = new ArrayList<>();
            for (String tableOptions : BEFORE_ACTIONS) {
                if (controller.getConsoleUser().hasPrivilegeRead(tableOptions)) {
                    items.add(tableOptions);
                }
            }
            beforeOptions.setItems(items);
            // Each preferred default falls back to the first readable action when the preferred
            // one is not readable.
            if (items.size() > 0) {
                if (!anyNodesLoaded) {
                    if (items.contains(SELECT_BEFORE_ACTION_CREATE)) {
                        beforeOptions.setValue(SELECT_BEFORE_ACTION_CREATE);
                    } else {
                        beforeOptions.setValue(items.get(0));
                    }
                } else {
                    if (items.contains(SELECT_BEFORE_ACTION_NONE)) {
                        beforeOptions.setValue(SELECT_BEFORE_ACTION_NONE);
                    } else {
                        beforeOptions.setValue(items.get(0));
                    }
                }
                // Shows the SQL field only while the custom SQL action is chosen; the field is
                // assigned just below, before the constructor returns and before any user change
                // can fire this listener.
                beforeOptions.addValueChangeListener(e -> {
                    if (beforeOptions.getValue().equals(SELECT_BEFORE_ACTION_SQL)) {
                        beforeSqlField.setVisible(true);
                    } else {
                        beforeSqlField.setVisible(false);
                    }
                });
                beforeSqlField = new TextField();
                beforeSqlField.setWidth("400px");
                // Initial visibility follows the option saved in the context, not the default just
                // set on the radio group.
                if (SELECT_BEFORE_ACTION_SQL.equals(wizardContext.getBeforeOption())) {
                    beforeSqlField.setVisible(true);
                } else {
                    beforeSqlField.setVisible(false);
                }
                // A non-empty SQL from the context wins; otherwise the
                // initial.load.delete.first.sql parameter is used, and a null parameter shows as
                // an empty field.
                if (StringUtils.isEmpty(wizardContext.getCustomBeforeSql())) {
                    String beforeSqlDefault = controller.getSymmetricEngine().getParameterService()
                            .getString("initial.load.delete.first.sql");
                    beforeSqlField.setValue(beforeSqlDefault == null ? "" : beforeSqlDefault);
                } else {
                    beforeSqlField.setValue(wizardContext.getCustomBeforeSql());
                }

            } else {
                // If no before-load action is readable, the whole form is replaced by the
                // no-privileges message, even though beforeOptions exists.
                hasPriv = false;
            }
        }

        VerticalLayout vLayout = new VerticalLayout();
        vLayout.setSpacing(false);
        // Indents the form 16px from the header.
        vLayout.getStyle().set("margin", "0 0 0 16px");
        vLayout.getStyle().set("padding-bottom", "0");

        if (hasPriv) {
            vLayout.add(loadOptionsSpan, loadOptions, channelSelect, spacer, beforeOptionsLabel, beforeOptions,
                    beforeSqlField);
        } else {
            vLayout.add("You do not have the necessary privileges to access this screen.");
        }

        addAndExpand(vLayout);

    }

    public boolean isDoNotShowVisible() {
        return false;
    }

    public boolean isLastVisible() {
        return true;
    }

    public boolean isLastEnabled() {
        return true;
    }

    public boolean isNextVisible() {
        return true;
    }

    /**
     * Next is enabled whenever the before-load group was built, which requires at least one
     * readable load option.
     */
    public boolean isNextEnabled() {
        return beforeOptions != null;
    }

    /**
     * Saves the choices but discards the screen that save() picks, and always reports true.
     */
    public boolean last() {
        if (beforeOptions != null) {
            save(null);
        }
        return true;
    }

    public ILoadWizardScreen next() {
        return save(null);
    }

    /**
     * Any passed-in screen is ignored and replaced. Custom SQL is kept only for the custom SQL
     * action and is otherwise cleared to null. If the initial.load.reload.select.override
     * parameter is non-blank and contains a colon, all-tables and channel loads go to the
     * where-clause override screen; for example, a value with one colon goes there, and a value
     * with none goes to the summary. Select Specific Tables always goes to table selection with
     * full load set to false.
     */
    public ILoadWizardScreen save(ILoadWizardScreen nextScreen) {
        wizardContext.setBeforeOption(beforeOptions.getValue());

        if (SELECT_BEFORE_ACTION_SQL.equals(wizardContext.getBeforeOption())) {
            wizardContext.setCustomBeforeSql(beforeSqlField.getValue());
        } else {
            // custom sql only applies to the custom sql option
            wizardContext.setCustomBeforeSql(null);
        }
        String reloadSelectOverride = controller.getSymmetricEngine().getParameterService()
                .getString("initial.load.reload.select.override");

        if (loadOptions.getValue().equals(OPTION_ALL_TABLES)) {
            wizardContext.setFullLoad(true);
            wizardContext.setChannelSelected(null);
            if (StringUtils.isNotBlank(reloadSelectOverride) && reloadSelectOverride.contains(":")) {
                nextScreen = new WhereClauseOverrideScreen(getLoadDataWizard(), controller, wizardContext);
            } else {
                nextScreen = new SummaryScreen(getLoadDataWizard(), controller, wizardContext);
            }
        } else if (loadOptions.getValue().equals(OPTION_ALL_TABLES_BY_CHANNEL)
                || loadOptions.getValue().equals(OPTION_ALL_TABLES_BY_RELOAD_CHANNEL)) {
            wizardContext.setFullLoad(false);
            wizardContext.setChannelSelected(channelSelect.getValue());
            if (StringUtils.isNotBlank(reloadSelectOverride) && reloadSelectOverride.contains(":")) {
                nextScreen = new WhereClauseOverrideScreen(getLoadDataWizard(), controller, wizardContext);
            } else {
                nextScreen = new SummaryScreen(getLoadDataWizard(), controller, wizardContext);
            }
        } else {
            wizardContext.setFullLoad(false);
            wizardContext.setChannelSelected(null);
            nextScreen = new TableSelectScreen(getLoadDataWizard(), controller, wizardContext);
        }

        return nextScreen;
    }

}
