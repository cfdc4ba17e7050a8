/*
 * Shows whether the runtime database user holds the permissions needed for the system tables, and
 * decides where the wizard goes next. The constructor asks a dialect for the permission types to
 * test, then runs the first check. updatePermissionsResults opens a short-lived data source from
 * the wizard's db.* properties, checks those permissions and rebuilds the grid.
 * updatePermissionsGroup adds each category's rows and clears nodePermission on any failure.
 * next() reads that flag, either advancing (after uninstalling any earlier installation it finds)
 * or showing a notification; the "Check Again" button reruns the whole check.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.model.NodeEngine;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

import org.apache.commons.text.WordUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.JdbcDatabasePlatformFactory;
import org.norsator.db.platform.PermissionResult;
import org.norsator.db.platform.PermissionType;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BasicDataSourceFactory;
import org.norsator.db.util.ResettableBasicDataSource;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.db.JdbcSymmetricDialectFactory;
import org.norsator.symmetric.service.impl.ParameterService;
import org.norsator.symmetric.util.TypedPropertiesFactory;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class CheckRuntimePermissionsScreen extends AbstractWizardScreen implements IWizardScreen {

    private static final long serialVersionUID = 1L;

    /**
     * Cleared and refilled on every check, so it always holds the results of the latest run only.
     */
    private VerticalLayout permissionsGrid;
    
    /**
     * These header spans are created once and placed into a new header row on each rebuild, after
     * removeAll has detached them from the old one.
     */
    private Span permissionHeader = new Span("Permission");
    private Span statusHeader = new Span("Status");
    private Span solutionHeader = new Span("");
    
    /**
     * True until some checked permission has status FAIL; next() will only move on while this is
     * true.
     */
    private boolean nodePermission = true;
    
    /**
     * Filled once in the constructor, so every later check, including "Check Again", tests this
     * same set of permission types.
     */
    private PermissionType[] permissions;
    
    public CheckRuntimePermissionsScreen(final ConnectDatabaseWizard connectDatabaseWizard,
            IUIController controller, WizardContext properties) {
        super(controller, "Check Runtime Database Permissions",
                "Let's make sure the runtime database user has the necessary permissions to create objects in the database.",
                properties);
        setConnectDatabaseWizard(connectDatabaseWizard);
        
        IDatabasePlatform platform = getDatabasePlatform();
        // The dialect is used here only to learn which permission types the system tables need;
        // the actual check is run later against the runtime connection.
        ISymmetricDialect dialect = JdbcSymmetricDialectFactory.getInstance().create(new ParameterService(platform, new TypedPropertiesFactory(), "sym_"), platform);
        permissions = dialect.getSymTablePermissions();
        
        permissionsGrid = new VerticalLayout();

        permissionsGrid.setSizeFull();
        
        permissionHeader.setClassName("sym_permission_title_md");
        permissionHeader.setWidth("140px");
        statusHeader.setClassName("sym_permission_title_md");
        statusHeader.setWidth("60px");
        solutionHeader.setClassName("sym_permission_title_md");
        
        // The first check runs during construction so results are visible as soon as the screen
        // opens; any exception it throws leaves the constructor.
        updatePermissionsResults();
        
        Button refreshNow = new Button("Check Again");
        // The intersection cast makes the lambda serializable along with the component that holds
        // it.
        refreshNow.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            updatePermissionsResults();
        });
            
        add(permissionsGrid);
        add(refreshNow);
    }
    
    protected void updatePermissionsResults() {
        // A new data source is made for each check and closed in the finally block, even when
        // platform creation or the check throws.
        ResettableBasicDataSource ds = BasicDataSourceFactory.create(getDbProperties());
        List<PermissionResult> results;
        try {
            IDatabasePlatform platform = JdbcDatabasePlatformFactory.getInstance().create(ds, new SqlTemplateSettings(), true, false);
            results = platform.checkSymTablePermissions(permissions);
        } finally {
            ds.close();
        }
        
        // Old rows are removed first so a repeated check replaces the grid rather than appending
        // to it.
        permissionsGrid.removeAll();
        
        // Reset before grouping so a failure from an earlier run does not block Next after the
        // user has granted the permission and checked again.
        nodePermission = true;
        
        permissionsGrid.add(new HorizontalLayout(permissionHeader, statusHeader, solutionHeader));
        
        int row = 1;

        // Categories are shown in this fixed order, with the row counter passed from one group to
        // the next.
        row = updatePermissionsGroup(results, PermissionResult.PermissionCategory.TABLE_MODIFICATION, row);
        row = updatePermissionsGroup(results, PermissionResult.PermissionCategory.TRIGGERS, row);
        row = updatePermissionsGroup(results, PermissionResult.PermissionCategory.ADDITIONAL, row);
    }

    /**
     * Adds a title and one row per result for the given category, and returns row advanced by one
     * for the title and one per row; for example, row 1 with two matching results returns 4, while
     * a category with no results adds nothing and returns row unchanged.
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
            
            // Turns an enum name such as TABLE_MODIFICATION into "Table Modification".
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
                    
                    // Only FAIL is shown as missing; every other status is shown as granted.
                    if (result.getStatus().equals(PermissionResult.Status.FAIL)) {
                        icon = new Icon(VaadinIcon.BAN);
                        icon.setColor("red");
                        statusSpan.add(icon);
                        statusSpan.setText("No");
                        statusSpan.setClassName("v-label-failure");
                        // One failing permission is enough to make next() refuse to advance.
                        nodePermission = false;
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
                    Span solutionSpan = new Span(result.getSolution());
                    
                    permissionsGrid.add(new HorizontalLayout(permissionTypeSpan, icon, statusSpan, solutionSpan));
                    row++;
                }
            }
        }
        
        return row;
    }
    
    @Override
    protected TypedProperties getDbProperties() {
        if (dbProperties == null) {
            dbProperties = new TypedProperties();
    
            String propDbPoolDriver = "db.driver";
            String propDbPoolUrl = "db.url";
            String propDbPoolUser = "db.user";
            String propDbPoolPassword = "db.password";
            String propValidationQuery = "db.validation.query";
    
            dbProperties.setProperty("db.driver", wizardContext.getProperty(propDbPoolDriver));
            dbProperties.setProperty("db.url", wizardContext.getProperty(propDbPoolUrl));
            dbProperties.setProperty("db.user", wizardContext.getProperty(propDbPoolUser));
            dbProperties.setProperty("db.password", wizardContext.getProperty(propDbPoolPassword));
            dbProperties.setProperty("db.validation.query", wizardContext.getProperty(propValidationQuery));
        }

        return dbProperties;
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
        // Next is offered only for a new install.
        return wizardContext.isNewInstall();
    }

    @Override
    public boolean last() {
        return true;
    }
    
    @Override
    public IWizardScreen next() {
        if (nodePermission) {
            // A node already found in the database means an earlier installation exists; it is
            // uninstalled before moving on, and the temporary engine is destroyed in the finally
            // block even if uninstall throws.
            NodeEngine node = checkForNodeInDatabase();
            if (node != null) {
                log.info("While setting up a new database the runtime database selected already had a previous installation, removing and reinstalling.");
                // new Properties(wizardContext) uses the wizard context as its defaults, so the
                // engine sees every wizard setting.
                ClientSymmetricEngine engine = new ClientSymmetricEngine(new Properties(wizardContext), false);
                try {
                    engine.uninstall();
                } finally {
                    engine.destroy();
                }
            }
            
            // A non-server install goes straight to the summary; a server install goes to the
            // license key screen when no license is present, otherwise to the admin user screen.
            if (! wizardContext.isServerInstall()) {
                return new SummaryScreen(controller, wizardContext);
            } else if (! wizardContext.hasLicense) {
                return new LicenseKeyScreen(getConnectDatabaseWizard(), controller, wizardContext);
            } else {
                return new ChooseAdminUserScreen(getConnectDatabaseWizard(), controller, wizardContext);
            }
        } else {
            // The notification turns wizard shortcuts off while it is open and back on when it
            // closes, and null is returned instead of a next screen.
            CommonUiUtils.notify("SymmetricDS system table permissions failed.", opened -> getConnectDatabaseWizard().enableShortcuts(!opened));
            return null;
        }
    }
}
