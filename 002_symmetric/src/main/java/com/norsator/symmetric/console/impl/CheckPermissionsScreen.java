/*
 * Connects to the database named in the setup state and checks whether its user holds a set of
 * permissions, then shows one row per result, grouped under category headers. The constructor
 * copies the connection settings into its own properties object and picks the permission types
 * once. It then calls refreshPermissions, which the "Check Again" button also calls. Each refresh
 * opens a new data source, rebuilds the layout through addCategoryRows and resets
 * allPermissionsGranted. getNextStep reads that flag to decide whether the wizard may advance.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.List;

import org.apache.commons.text.WordUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.JdbcDatabasePlatformFactory;
import org.norsator.db.platform.PermissionResult;
import org.norsator.db.platform.PermissionResult.PermissionCategory;
import org.norsator.db.platform.PermissionType;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BasicDataSourceFactory;
import org.norsator.db.util.ResettableBasicDataSource;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.db.JdbcSymmetricDialectFactory;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.impl.ParameterService;
import org.norsator.symmetric.util.TypedPropertiesFactory;
import org.norsator.vaadin.ui.common.CommonUiUtils;

import com.norsator.symmetric.console.ui.common.ConsoleController;

/**
 * Wizard screen that checks whether the database user has the permissions
 * needed for the SymmetricDS system tables.
 */
public class CheckPermissionsScreen extends AbstractNodeWizardStep implements WizardScreen {

    private static final long serialVersionUID5 = 1L;

    private VerticalLayout permissionsLayout;

    private Span permissionTitleSpan = new Span("Permission");

    private Span statusTitleSpan = new Span("Status");

    private Span solutionTitleSpan = new Span("");

    /**
     * Reset to true at the start of each refresh and set to false by addCategoryRows when any
     * result has FAIL status; getNextStep gives no next screen while it is false.
     */
    private boolean allPermissionsGranted = true;

    /**
     * Holds the connection settings under unprefixed keys, so that every refresh can build a new
     * data source from them.
     */
    private TypedProperties dbProperties;

    /**
     * Chosen once in the constructor and passed unchanged to every permission check.
     */
    private PermissionType[] permissionTypes;

    public CheckPermissionsScreen(NodeSetupDialog nodeSetupWizard, ConsoleController controller, SetupState properties) {
        super(controller, "Check Database Permissions", "Let's make sure the database user has the necessary permissions "
                + "to create objects in the database.", properties);

        setNodeSetupWizard(nodeSetupWizard);

        dbProperties = new TypedProperties();

        // Add prefix when log capture is configured
        String prefix = "";
        // With log capture on, connection settings are read from prefixed keys, e.g.
        // "target.db.url" instead of "db.url"; the copied keys are always unprefixed.
        if (properties.isLogCapture()) {
            prefix = "target.";
        }

        String propDbPoolDriver = prefix + "db.driver";
        String propDbPoolUrl = prefix + "db.url";
        String propDbPoolUser = prefix + "db.user";
        String propDbPoolPassword = prefix + "db.password";
        String propValidationQuery = prefix + "db.validation.query";

        dbProperties.setProperty("db.driver", properties.getProperty(propDbPoolDriver));
        dbProperties.setProperty("db.url", properties.getProperty(propDbPoolUrl));
        dbProperties.setProperty("db.user", properties.getProperty(propDbPoolUser));
        dbProperties.setProperty("db.password", properties.getProperty(propDbPoolPassword));
        dbProperties.setProperty("db.validation.query", properties.getProperty(propValidationQuery));

        ResettableBasicDataSource ds = BasicDataSourceFactory.create(dbProperties);

        IDatabasePlatform platform = JdbcDatabasePlatformFactory.getInstance().create(ds, new SqlTemplateSettings(), true, false);
        // This data source only serves to build the platform for the dialect lookup below;
        // refreshPermissions creates its own data source for each check.
        ds.close();

        // Pre-configured permissions that need to be checked
        if (properties.isLogCapture()) {
            // Log capture checks a single permission type instead of the dialect's table
            // permission set.
            permissionTypes = new PermissionType[] { PermissionType.LOG_MINE };
        } else {
            // Default permission set required
            ISymmetricDialect dialect = JdbcSymmetricDialectFactory.getInstance().create(
                    new ParameterService(platform, new TypedPropertiesFactory(), "sym_"), platform);

            permissionTypes = dialect.getSymTablePermissions();
        }

        permissionsLayout = new VerticalLayout();
        permissionsLayout.setSizeFull();

        // The header spans are fields, so the same instances are added again on each refresh after
        // the layout is cleared.
        permissionTitleSpan.setClassName("sym_permission_title_md");
        permissionTitleSpan.setWidth("140px");

        statusTitleSpan.setClassName("sym_permission_title_md");
        statusTitleSpan.setWidth("60px");

        solutionTitleSpan.setClassName("sym_permission_title_md");

        // The first check runs during construction, so results are shown as soon as the screen
        // appears.
        refreshPermissions();

        Button refreshNow = new Button("Check Again");
        refreshNow.addClickListener(event -> refreshPermissions());

        this.add(permissionsLayout);
        this.add(refreshNow);
    }

    /**
     * The data source is closed in the finally block even if the check throws; in that case the
     * exception leaves the method before the layout and the granted flag are touched.
     */
    protected void refreshPermissions() {
        ResettableBasicDataSource ds = BasicDataSourceFactory.create(dbProperties);
        List<PermissionResult> results;
        try {
            IDatabasePlatform platform = JdbcDatabasePlatformFactory.getInstance().create(ds, new SqlTemplateSettings(), true, false);
            results = platform.checkSymTablePermissions(permissionTypes);
        } finally {
            ds.close();
        }

        permissionsLayout.removeAll();
        // Must be reset before any rows are added, so that a failure from an earlier check does
        // not stick once every permission passes.
        allPermissionsGranted = true;

        permissionsLayout.add(new HorizontalLayout(permissionTitleSpan, statusTitleSpan, solutionTitleSpan));

        int row = 1;

        // Categories appear in this fixed order; results in any other category are not displayed.
        row = addCategoryRows(results, PermissionCategory.TABLE_MODIFICATION, row);
        row = addCategoryRows(results, PermissionCategory.TRIGGERS, row);
        row = addCategoryRows(results, PermissionCategory.ADDITIONAL, row);
    }

    /**
     * Adds a header and then one row per result in the category, and returns row advanced by one
     * for each, e.g. row 1 with two matching results returns 4. With no match nothing is added and
     * row comes back unchanged.
     */
    protected int addCategoryRows(List<PermissionResult> results, PermissionCategory category, int row) {
        boolean outputCategory = false;

        // The first pass only tests for a match, so that no header is shown for an empty category.
        for (PermissionResult result : results) {
            if (result.getCategory().equals(category)) {
                outputCategory = true;
                break;
            }
        }

        if (outputCategory) {
            // Turns the enum name into a title, e.g. TABLE_MODIFICATION becomes "Table
            // Modification".
            String categoryName = WordUtils.capitalizeFully(category.name().replaceAll("_", " "));
            Span span = new Span(categoryName);
            span.setClassName("sym_permission_title_sm");
            permissionsLayout.add(span);
            row = row + 1;

            for (PermissionResult result : results) {
                if (result.getCategory().equals(category)) {
                    Span statusSpan = new Span();
                    Icon icon = null;

                    statusSpan.setWidth("50px");

                    // Only FAIL counts as not granted; any other status is shown as "Yes".
                    if (result.getStatus().equals(PermissionResult.Status.FAIL)) {
                        icon = new Icon(VaadinIcon.BAN);
                        icon.setColor("red");

                        statusSpan.add(icon);
                        statusSpan.setText("No");
                        statusSpan.setClassName("v-label-failure");

                        allPermissionsGranted = false;

                    } else {
                        icon = new Icon(VaadinIcon.CHECK);
                        icon.setColor("green");

                        statusSpan.setText("Yes");
                        statusSpan.setClassName("v-label-success");

                    }

                    String permission = WordUtils.capitalizeFully(result.getPermissionType().name().replaceAll("_", " "));

                    Span permissionTypeSpan = new Span(permission);
                    permissionTypeSpan.setClassName("sym_permission_layout_text");
                    permissionTypeSpan.setWidth("140px");

                    // The third column shows the result's solution text.
                    Span solutionSpan = new Span(result.getSolution());

                    permissionsLayout.add(new HorizontalLayout(permissionTypeSpan, icon, statusSpan, solutionSpan));

                    row = row + 1;
                }
            }

        }
        return row;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    @Override
    public boolean isSkippable() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isValid() {
        // The screen counts as valid only for a new install.
        return properties.getNewInstall();
    }

    @Override
    public boolean isTitleVisible() {
        return true;
    }

    @Override
    public WizardScreen getNextStep() {
        if (allPermissionsGranted) {
            // When a node is already stored, the wizard goes to the screen for an existing
            // installation instead of the normal path.
            Node node = loadExistingNode();
            if (node != null) {
                return new SymmetricDetectedScreen(node, this.getNodeSetupWizard(), controller, properties);
            } else if (properties.getServerInstall()) {
                return new ChooseProfileScreen(this.getNodeSetupWizard(), controller, properties);
            } else {
                return createNextStep();
            }
        } else {
            // The callback disables the wizard's shortcuts while the notification is open and
            // turns them back on when it closes; null means no next screen is given.
            CommonUiUtils.notify("SymmetricDS system table permissions failed.",
                    opened -> getNodeSetupWizard().setShortcutsEnabled(!(opened)));
            return null;
        }
    }
}
