/*
 * Lets the wizard user place the runtime tables in a separate database instead of the default
 * embedded one. A checkbox shows or hides the type, URL, user and password inputs. Picking a type
 * loads a sample URL and selects its placeholder in the browser. A Windows-authentication
 * checkbox, offered only for SQL Server, adds or strips an integrated-security suffix on the URL.
 * next() and last() copy the inputs into the shared wizard context, but only when the checkbox is
 * ticked, and next() then chooses the following screen.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.DatabaseType;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent;
import com.vaadin.flow.component.HasValue.ValueChangeEvent;
import com.vaadin.flow.component.HasValue.ValueChangeListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SetupRuntimeDatabaseScreen extends AbstractWizardScreen implements IWizardScreen {

    private static final long serialVersionUID = 1L;

    private final Checkbox setupRuntimeDatabase = new Checkbox();

    private final Select<DatabaseType> databaseType;

    private final TextField databaseUrl;

    private final TextField userIdField;

    private final PasswordField passwordField;

    /**
     * Used only to read the starting URL and user from the context as target.db.url and
     * target.db.user; updateProperties writes back under the unprefixed db.* keys.
     */
    private String prefix = "target.";

    /**
     * Registered before the initial setValue below, so setting the starting type already fills in
     * a sample URL and clears the credentials.
     */
    private ValueChangeListener<ValueChangeEvent<DatabaseType>> databaseValueChangeListener = new DatabaseTypeValueChangeListener();

    private final Checkbox useWindowsAuth;

    private static final String SQL_SERVER_NAME = "SQL Server";

    /**
     * Reference for the field-by-field check in the type listener: a selected type counts as SQL
     * Server only if its name matches ignoring case and every flag getter returns the same value
     * as on this instance.
     */
    public static final DatabaseType SQL_SERVER = new DatabaseType(SQL_SERVER_NAME, false, false, true, true, false);

    public SetupRuntimeDatabaseScreen(ConnectDatabaseWizard connectDatabaseWizard, IUIController controller, WizardContext properties) {
        super(controller, "Runtime Database Settings", "For log based replication the default setup is to create and manage SymmetricDS runtime tables in a local embedded database (H2).  " + "Hit next to proceed with defaults or ", properties); //$NON-NLS-1$
        setConnectDatabaseWizard(connectDatabaseWizard);

        databaseType = new Select<>();
        databaseType.setLabel(controller.getMessage("Database"));
        databaseUrl = new TextField(controller.getMessage("Url"));
        useWindowsAuth = new Checkbox("Use Windows authentication for current user");
        useWindowsAuth.setVisible(false);
        userIdField = new TextField(controller.getMessage("User Id"));
        userIdField.setWidth("15em");
        passwordField = new PasswordField(controller.getMessage("Password"));
        passwordField.setWidth("15em");

        databaseUrl.setWidth("550px");
        // Offers only the types that filterDatabaseTypes keeps from the driver map's keys; a
        // HashSet gives the list no fixed order.
        databaseType.setItems(filterDatabaseTypes(DatabaseSetupUtils.databaseToDriverMap.keySet()));

        databaseType.setWidth("16em");
        databaseType.addValueChangeListener(databaseValueChangeListener);

        // Fires the type listener, which writes the sample URL; the stored target URL set further
        // down then replaces it.
        databaseType.setValue(wizardContext.getDatabaseType());

        setupRuntimeDatabase.setLabel(controller.getMessage("Use a different database for SymmetricDS runtime tables."));
        add(setupRuntimeDatabase);

        // Ticking shows the inputs, and the Windows option appears only when both the context's
        // type and the selected type are named SQL Server. Unticking always hides it, while
        // ticking with any other type leaves its visibility unchanged.
        setupRuntimeDatabase.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<Checkbox, Boolean>>) event -> {
            toggleVisibility(event.getValue());
            if (wizardContext.getDatabaseType().getName().equalsIgnoreCase(SQL_SERVER_NAME) && databaseType.getValue().getName().equalsIgnoreCase(SQL_SERVER_NAME)) {
                useWindowsAuth.setVisible(event.getValue());
            } else if (!event.getValue()) {
                useWindowsAuth.setVisible(false);
            }
        });
        // Starts collapsed; toggleVisibility does not touch the Windows checkbox, which is already
        // hidden from construction.
        toggleVisibility(false);

        databaseType.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<Select<DatabaseType>, DatabaseType>>) event -> {

            // Any type change shows the credentials again, which the Windows option may have
            // hidden.
            userIdField.setVisible(true);
            passwordField.setVisible(true);

        });
        add(databaseType);

        databaseUrl.setValue(wizardContext.getProperty(prefix + "db.url"));
        add(databaseUrl);

        useWindowsAuth.setValue(false);
        // Ticking clears and hides the credentials and appends the suffix, so a URL ending /db
        // becomes /db;integratedSecurity=true. Unticking removes every occurrence again.
        // replaceAll reads the text as a regex, which here matches literally because it holds no
        // special characters.
        useWindowsAuth.addValueChangeListener(event -> {
            if (event.getValue()) {
                userIdField.setValue("");
                userIdField.setVisible(false);
                passwordField.setValue("");
                passwordField.setVisible(false);
                databaseUrl.setValue(databaseUrl.getValue() + ";integratedSecurity=true");
            } else {
                userIdField.setVisible(true);
                passwordField.setVisible(true);
                databaseUrl.setValue(databaseUrl.getValue().replaceAll(";integratedSecurity=true", ""));
            }

        });
        add(useWindowsAuth);

        userIdField.setValue(wizardContext.getProperty(prefix + "db.user"));
        add(userIdField);

        // The password is never prefilled from the context, so the user must type it again.
        passwordField.setValue("");
        add(passwordField);

        // Allows the wizard's test button to be used from this screen.
        wizardContext.getConnectDatabaseWizard().testButton.setEnabled(true);
    }

    /**
     * Keeps only types equal to one of four constants of DatabaseSetupUtils; an empty or unmatched
     * input gives an empty set. The SQL Server match uses DatabaseSetupUtils' constant, not this
     * class's SQL_SERVER.
     */
    public Set<DatabaseType> filterDatabaseTypes(Set<DatabaseType> allTypes) {
        Set<DatabaseType> filteredTypes = new HashSet<DatabaseType>();
        for (DatabaseType type : allTypes) {
            if (type.equals(DatabaseSetupUtils.MY_SQL) || type.equals(DatabaseSetupUtils.ORACLE) || type.equals(DatabaseSetupUtils.POSTGRE_SQL)
                    || type.equals(DatabaseSetupUtils.SQL_SERVER)) {
                filteredTypes.add(type);
            }
        }
        return filteredTypes;
    }

    /**
     * Switches the type, URL, user and password inputs together; callers handle the Windows
     * checkbox separately.
     */
    public void toggleVisibility(boolean value) {
        databaseType.setVisible(value);
        databaseUrl.setVisible(value);
        userIdField.setVisible(value);
        passwordField.setVisible(value);
    }

    @Override
    public boolean isFinishVisible() {
        return false;
    }

    @Override
    public boolean last() {
        // Stores the inputs, then returns true unconditionally.
        updateProperties();
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        // Always true, so the user can move on with the defaults without ticking the checkbox.
        return true;
    }

    @Override
    public boolean isFinishEnabled() {
        return false;
    }

    @Override
    public IWizardScreen next() {
        updateProperties();
        if (setupRuntimeDatabase.getValue()) {
            return new CheckRuntimePermissionsScreen(getConnectDatabaseWizard(), controller, wizardContext);
        } else if (!wizardContext.isServerInstall()) {
            return new SummaryScreen(controller, wizardContext);
        } else if (!wizardContext.hasLicense()) {
            return new LicenseKeyScreen(getConnectDatabaseWizard(), controller, wizardContext);
        } else {
            return new ChooseAdminUserScreen(getConnectDatabaseWizard(), controller, wizardContext);
        }
    }

    protected void updateProperties() {
        // Nothing is written when the box is unticked, so earlier db.* values in the context stay
        // as they were.
        if (setupRuntimeDatabase.getValue()) {
            DatabaseType dbType = databaseType.getValue();
            wizardContext.setProperty("db.url", databaseUrl.getValue());
            wizardContext.setProperty("db.user", this.userIdField.getValue());
            wizardContext.setProperty("db.password", this.passwordField.getValue());
            // Driver, validation query, connection properties and init SQL come from per-type maps
            // keyed by the selected type. trimToEmpty turns a missing entry into an empty string
            // and strips outer spaces, so " a=b " is saved as "a=b".
            wizardContext.setProperty("db.driver", DatabaseSetupUtils.databaseToDriverMap.get(dbType));
            wizardContext.setProperty("db.validation.query", DatabaseSetupUtils.databaseToValidationQueryMap.get(dbType));
            wizardContext.setProperty("db.connection.properties", StringUtils.trimToEmpty(DatabaseSetupUtils.databaseConnectionProperties.get(dbType)));
            wizardContext.setProperty("db.init.sql", StringUtils.trimToEmpty(DatabaseSetupUtils.databaseInitSqlProperties.get(dbType)));
        }
    }

    /**
     * Runs on each type selection: it loads the type's sample URL, highlights its placeholder,
     * decides whether the Windows option applies and clears the credentials.
     */
    class DatabaseTypeValueChangeListener implements ValueChangeListener<ValueChangeEvent<DatabaseType>> {
        private static final long serialVersionUID = 1L;

        @Override
        public void valueChanged(ValueChangeEvent<DatabaseType> event) {
            DatabaseType dbType = databaseType.getValue();
            String url = DatabaseSetupUtils.databaseToSampleUrlMap.get(databaseType.getValue());
            databaseUrl.setValue(url);
            final String DATABASENAME = "databasename";
            final String HOSTNAME = "localhost";
            // Selects the placeholder word databasename, or failing that localhost; in
            // abc/databasename the index is 4 and the selection spans 4 to 16. A match at position
            // 0 counts as not found, and with neither word nothing is selected.
            int index = url.lastIndexOf(DATABASENAME);
            // Focuses the URL field and selects the placeholder part of the sample URL
            String js = "" + "$0.shadowRoot.querySelector('[part=\"value\"]').focus();"
                    + "$0.shadowRoot.querySelector('[part=\"value\"]').setSelectionRange($1, $2);" + "$0.shadowRoot.querySelector('[part=\"value\"]').scrollLeft = 0;";
            if (index > 0) {
                // $0 is the URL field's element and $1, $2 are the selection bounds passed after
                // it.
                UI.getCurrent().getPage().executeJs(js, databaseUrl.getElement(), index, index + DATABASENAME.length());
            } else {
                index = url.lastIndexOf(HOSTNAME);
                if (index > 0) {
                    UI.getCurrent().getPage().executeJs(js, databaseUrl.getElement(), index, index + HOSTNAME.length());
                }
            }
            // The runtime checkbox must also be ticked; Boolean.TRUE.equals treats a null checkbox
            // value as unticked.
            if (dbType.getName().equalsIgnoreCase(SQL_SERVER.getName()) && dbType.isWriteOnly() == (SQL_SERVER.isWriteOnly())
                    && (dbType.isAdvancedOptions() == SQL_SERVER.isAdvancedOptions()) && dbType.hasBuiltInBulkLoader() == (SQL_SERVER.hasBuiltInBulkLoader())
                    && (dbType.hasBulkLoader() == SQL_SERVER.hasBulkLoader()) && (dbType.hasLogMiner() == SQL_SERVER.hasLogMiner())
                    && (Boolean.TRUE.equals(setupRuntimeDatabase.getValue()))) {
                useWindowsAuth.setVisible(true);
                // Resetting to false on each SQL Server selection fires the Windows listener if it
                // was ticked, which shows the credentials again and strips the suffix from the new
                // sample URL.
                useWindowsAuth.setValue(false);
            } else {
                useWindowsAuth.setVisible(false);
            }
            // Credentials entered for the previous type are discarded on each change.
            userIdField.setValue("");
            passwordField.setValue("");

        }
    }
}
