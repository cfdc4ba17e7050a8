/*
 * Checks whether the configured database user holds the permissions the node needs, and shows one
 * row per permission with a pass or fail status and a suggested solution. The constructor picks
 * the permissions to test, which is LOG_MINE alone for log capture and otherwise the set supplied
 * by the dialect. It then runs a check through updatePermissionsResults, which the Check Again
 * button repeats. Each check opens a short-lived data source, asks the platform for results, and
 * rebuilds the grid group by group. Along the way it clears nodePermission whenever any result
 * fails. next() advances only while that field is true. The Ctrl+S shortcut forces it true for a
 * single call, so the user can move on even when a check failed.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.model.NodeEngine;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.server.Command;

import de.schlichtherle.util.ObfuscatedString;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.text.WordUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.JdbcDatabasePlatformFactory;
import org.norsator.db.platform.PermissionResult;
import org.norsator.db.platform.PermissionType;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BasicDataSourceFactory;
import org.norsator.db.util.ResettableBasicDataSource;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.db.JdbcSymmetricDialectFactory;
import org.norsator.symmetric.service.impl.ParameterService;
import org.norsator.symmetric.util.TypedPropertiesFactory;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckPermissionsScreen extends AbstractWizardScreen implements IWizardScreen {

    private static final long serialVersionUID = 1L;

    protected final Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[] {-4144623010935368220L,
            1729262275267898254L, 7750187229590404928L, 146942486593357225L, 2004973351491949330L,
            -7233362946026911637L, -6239024835403220917L, 8345394297267995549L, -1691771677327632233L,
            -7223903078381389186L}).toString());

    private VerticalLayout permissionsGrid;
    private Span permissionHeader = new Span("Permission");
    private Span statusHeader = new Span("Status");
    private Span solutionHeader = new Span("");
    /**
     * Starts true and is reset to true at the start of each check. Any FAIL result sets it false,
     * and next() only advances while it is true.
     */
    private boolean nodePermission = true;
    private PermissionType[] permissions;
    /**
     * Registered in the constructor. It is removed when the user goes back through last() or
     * advances through next().
     */
    protected ShortcutRegistration shortcut;

    public CheckPermissionsScreen(final ConnectDatabaseWizard connectDatabaseWizard, final IUIController controller, WizardContext properties) {
        super(controller, "Check Database Permissions",
                "Let's make sure the database user has the necessary permissions to create objects in the database.", properties);
        setConnectDatabaseWizard(connectDatabaseWizard);

        // This platform serves only to build the dialect below. Each permission check creates a
        // fresh platform of its own.
        IDatabasePlatform platform = getDatabasePlatform();

        if (properties.isLogCapture()) {
            permissions = new PermissionType[] {PermissionType.LOG_MINE};
        } else {
            // The ParameterService uses the "sym_" table prefix, and the dialect it feeds supplies
            // the system table permissions to test.
            ISymmetricDialect dialect = JdbcSymmetricDialectFactory.getInstance().create(
                    new ParameterService(platform, new TypedPropertiesFactory(), "sym_"), platform);
            permissions = dialect.getSymTablePermissions();
        }

        permissionsGrid = new VerticalLayout();
        permissionsGrid.setSizeFull();
        permissionHeader.setClassName("sym_permission_title_md");
        permissionHeader.setWidth("140px");
        statusHeader.setClassName("sym_permission_title_md");
        statusHeader.setWidth("60px");
        solutionHeader.setClassName("sym_permission_title_md");

        updatePermissionsResults();

        Button refreshNow = new Button("Check Again");
        refreshNow.addClickListener((event) -> {
            updatePermissionsResults();
        });
        add(permissionsGrid);
        add(refreshNow);

        shortcut = Shortcuts.addShortcutListener(this,
                (Command & Serializable) () -> {
                    boolean oldPermissionValue = nodePermission;
                    nodePermission = true;
                    wizardContext.getConnectDatabaseWizard().nextScreen(next());
                    nodePermission = oldPermissionValue;
                }, Key.KEY_S, KeyModifier.CONTROL);
    }

    protected void updatePermissionsResults() {
        TypedProperties properties = getDbProperties();

        log.info("Connecting to database to check permissions");
        // A new data source comes from the current connection properties on every check, so edits
        // made on earlier screens are picked up.
        ResettableBasicDataSource ds = BasicDataSourceFactory.create(properties);
        SqlTemplateSettings settings = new SqlTemplateSettings();
        settings.setProperties(properties);

        List<PermissionResult> results;
        try {
            // Closing the data source in finally releases it even when the check throws. An
            // exception still propagates, and the grid is then left as it was before the check.
            IDatabasePlatform platform = JdbcDatabasePlatformFactory.getInstance().create(ds, settings, true, false);

            results = platform.checkSymTablePermissions(permissions);
        } finally {
            ds.close();
        }

        permissionsGrid.removeAll();
        // Resetting before the rows are rebuilt means a failure from an earlier check does not
        // stick once the permission passes.
        nodePermission = true;

        permissionsGrid.add(new HorizontalLayout(permissionHeader, statusHeader, solutionHeader));
        // row starts at 1 after the header row and is passed through each group. Each group
        // returns it increased by one for its heading and one for each result row. Groups are
        // shown in this fixed order.
        int row = 1;
        row = updatePermissionsGroup(results, PermissionResult.PermissionCategory.TABLE_MODIFICATION, row);
        row = updatePermissionsGroup(results, PermissionResult.PermissionCategory.TRIGGERS, row);
        row = updatePermissionsGroup(results, PermissionResult.PermissionCategory.ADDITIONAL, row);
        log.info("Done checking permissions");
    }

    /**
     * The first loop only decides whether the category has any result, so that no heading is shown
     * for an empty group. The second loop then builds one row per matching result, keeping the
     * order of the results list.
     */
    protected int updatePermissionsGroup(List<PermissionResult> results, PermissionResult.PermissionCategory category, int row) {
        boolean hasCategory = false;
        for (PermissionResult result : results) {
            if (result.getCategory().equals(category)) {
                hasCategory = true;
                break;
            }
        }

        if (hasCategory) {
            // Underscores become spaces and each word is capitalized, so TABLE_MODIFICATION
            // becomes "Table Modification".
            String categoryName = WordUtils.capitalizeFully(category.name().replaceAll("_", " "));
            Span span = new Span(categoryName);
            span.setClassName("sym_permission_title_sm");
            permissionsGrid.add(span);
            row++;

            for (PermissionResult result : results) {
                if (result.getCategory().equals(category)) {
                    Span statusSpan = new Span();
                    Icon icon = null;
                    statusSpan.setWidth("50px");
                    if (result.getStatus().equals(PermissionResult.Status.FAIL)) {
                        icon = new Icon(VaadinIcon.BAN);
                        icon.setColor("red");
                        statusSpan.add(icon);
                        statusSpan.setText("No");
                        statusSpan.setClassName("v-label-failure");
                        nodePermission = false;
                        // The exception's class name and message go into the log as empty strings
                        // when they are absent, so a null never reaches the log call.
                        log.info("Permission {} failed. testDetails={}, exception={}, message={}", new Object[] {result.getPermissionType(),
                                result.getTestDetails(), (result.getException() == null ? "" : result.getException().getClass().getName()),
                                (result.getException() == null ? ""
                                        : (result.getException().getMessage() == null ? "" : result.getException().getMessage()))});
                    } else {
                        icon = new Icon(VaadinIcon.CHECK);
                        icon.setColor("green");
                        statusSpan.setText("Yes");
                        statusSpan.setClassName("v-label-success");
                        log.info("Permission {} success", result.getPermissionType());
                    }

                    String permission = WordUtils.capitalizeFully(result.getPermissionType().name().replaceAll("_", " "));

                    Span permissionTypeSpan = new Span(permission);
                    permissionTypeSpan.setClassName("sym_permission_layout_text");
                    permissionTypeSpan.setWidth("140px");

                    Span solutionSpan = new Span(result.getSolution());

                    permissionsGrid.add(new HorizontalLayout(permissionTypeSpan, icon, statusSpan, solutionSpan));
                    row++;
                }
            }
        }

        return row;
    }

    @Override
    public boolean isFinishVisible() {
        return false;
    }

    @Override
    public boolean isLastVisible() {
        return true;
    }

    @Override
    public boolean isNextVisible() {
        return true;
    }

    @Override
    public boolean isFinishEnabled() {
        return false;
    }

    @Override
    public boolean isNextEnabled() {
        // Next is enabled only for a new install, whatever the outcome of the check.
        return wizardContext.isNewInstall();
    }

    @Override
    public boolean last() {
        // Removing the shortcut keeps Ctrl+S from calling next() on this screen after the user has
        // gone back.
        if (shortcut != null) {
            shortcut.remove();
        }
        return true;
    }

    @Override
    public IWizardScreen next() {
        // When permissions pass, the shortcut is removed before navigating. Next, an existing node
        // in the database leads to the detection screen. Failing that, a server install that is
        // not joining an existing setup goes to profile selection, and everything else goes to the
        // registration URL screen.
        if (nodePermission) {
            if (shortcut != null) {
                shortcut.remove();
            }

            NodeEngine node = checkForNodeInDatabase();

            if (node != null) {
                return new SymmetricDetectedScreen(node, getConnectDatabaseWizard(), controller, wizardContext);
            } else {
                if (wizardContext.isServerInstall() && !wizardContext.isJoinExisting()) {
                    return new ChooseProfileScreen(getConnectDatabaseWizard(), controller, wizardContext);
                } else {
                    return getNextScreenForRegistrationUrl();
                }
            }
        } else {
            // The notification disables the wizard's shortcuts while it is open. The method then
            // returns null and builds no next screen.
            CommonUiUtils.notify("SymmetricDS system table permissions failed.", (opened) -> getConnectDatabaseWizard().enableShortcuts(!opened));
        }

        return null;
    }
}
