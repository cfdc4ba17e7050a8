/*
 * Hosts a SQL explorer for the databases of every engine the controller knows about, built lazily
 * on the first init() call. Its settings live in a per-user folder under the system temp
 * directory, and PrivilegeSettingsProvider overrides each load with flags taken from the console
 * user's privileges. DatabaseProvider turns each engine into one or two explorer databases, and
 * onRefresh rebuilds the explorer only when the set of engines appears to have changed. A DB
 * Compare menu item is added, which has an action only when the loaded settings allow comparison.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.screen.explore.DbCompareDialog;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.sqlexplorer.DefaultSettingsProvider;
import org.norsator.vaadin.ui.sqlexplorer.IDb;
import org.norsator.vaadin.ui.sqlexplorer.IDbMenuItem;
import org.norsator.vaadin.ui.sqlexplorer.IDbProvider;
import org.norsator.vaadin.ui.sqlexplorer.ISettingsProvider;
import org.norsator.vaadin.ui.sqlexplorer.Settings;
import org.norsator.vaadin.ui.sqlexplorer.SqlExplorer;

/**
 * The Class ExploreScreen to view, edit, and export data between relational nodes.
 */
public class ExploreScreen extends VerticalLayout implements IView {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** The controller. */
    IUIController controller;

    /** The settings provider. */
    ISettingsProvider settingsProvider;

    /**
     * Null until init() runs; onRefresh dereferences it, so init() must be called first.
     */
    SqlExplorer explorer;

    /**
     * Sum of the engine hash codes seen at the last rebuild; it starts at 0, so the first refresh
     * with engines normally rebuilds.
     */
    int engineHash;

    /**
     * Instantiates a new explore screen.
     *
     * @param controller
     *            the controller
     */
    public ExploreScreen(IUIController controller) {
        this.controller = controller;
    }

    @Override
    public void init() {
        // This guard makes repeated init() calls keep the existing explorer and its state.
        if (explorer == null) {
            setClassName("sqlexplorer-screen");
            setSizeFull();
            setMargin(false);
            setPadding(false);

            // The folder is named by user id under java.io.tmpdir; mkdirs creates it when absent,
            // and its result is not checked.
            File settingsDir = new File(System.getProperty("java.io.tmpdir"),
                    controller.getConsoleUser().getUserId());
            settingsDir.mkdirs();
            settingsProvider = new PrivilegeSettingsProvider(settingsDir.getAbsolutePath(),
                    controller.getConsoleUser().getUserId());
            List<IDbMenuItem> additionalItems = new ArrayList<>();
            additionalItems.add(new DbCompareMenuItem());
            // The explorer and the settings provider share the same folder and user id.
            explorer = new SqlExplorer(settingsDir.getAbsolutePath(), new DatabaseProvider(),
                    settingsProvider, controller.getConsoleUser().getUserId(),
                    additionalItems.toArray(new IDbMenuItem[0]));

            add(explorer);
        }
    }

    /**
     * Always allows leaving, without running the closure.
     */
    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    @Override
    public void applicationClosing() {
    }

    @Override
    public void onRefresh(Object... params) {
        // Compares a summed hash of all engines with the stored one. A difference triggers
        // explorer.refresh() and records the new sum; an equal sum only focuses the explorer.
        int calcHash = 0;
        Collection<ISymmetricEngine> engines = controller.getSymmetricEngines();
        for (ISymmetricEngine engine : engines) {
            calcHash += engine.hashCode();
        }
        if (calcHash != engineHash) {
            explorer.refresh();
            engineHash = calcHash;
        } else {
            explorer.focus();
        }
    }

    /**
     * Returns the server side providers of databases for the explorer module.
     *
     * @see org.norsator.vaadin.ui.sqlexplorer.IDb
     */
    class DatabaseProvider implements IDbProvider {

        /**
         * Gets the databases.
         *
         * @return the databases
         */
        public List<IDb> getDatabases() {
            // Each engine contributes its databases. When the target platform is set and not equal
            // to the config platform, two entries are made: an engine named main yields "main" for
            // the target and "main-config" for the configuration database. Otherwise the engine
            // gives one entry under its own name.
            Collection<ISymmetricEngine> engines = controller.getSymmetricEngines();
            List<IDb> databases = new ArrayList<IDb>(engines.size());
            for (ISymmetricEngine engine : engines) {
                IDatabasePlatform targetPlatform = engine.getTargetDialect().getPlatform();
                IDatabasePlatform platform = engine.getSymmetricDialect().getPlatform();
                if (targetPlatform != null && !targetPlatform.equals(platform)) {
                    databases.add(createDBModule(engine.getEngineName(), targetPlatform));
                    databases.add(createDBModule(engine.getEngineName() + "-config", platform));
                } else {
                    databases.add(createDBModule(engine.getEngineName(), platform));
                }
            }
            return databases;
        }
    }

    /**
     * Creates a database model for the sql explorer.
     *
     * @param engineName
     *            the engine name
     * @param platform
     *            the platform
     * @return the module
     */
    protected IDb createDBModule(final String engineName, final IDatabasePlatform platform) {
        // Anonymous IDb that captures the given name and platform, both fixed at creation.
        return new IDb() {
            private static final long serialVersionUID = 1L;

            public IDatabasePlatform getPlatform() {
                return platform;
            }

            public String getName() {
                return engineName;
            }
        };
    }

    class DbCompareMenuItem implements IDbMenuItem {
        public Icon getIcon() {
            return new Icon(VaadinIcon.SCALE);
        }

        /**
         * Reads the current settings each time it is called and returns null without the compare
         * permission, leaving the item with no action. The dialog it opens receives the explorer
         * and all engines.
         */
        public ComponentEventListener<ClickEvent<MenuItem>> getListener() {
            return settingsProvider.get().isAllowCompare() ? e -> new DbCompareDialog(controller,
                    explorer, controller.getSymmetricEngines()).show() : null;
        }

        public String getCaption() {
            return "DB Compare";
        }
    }

    @Override
    public String getDocAnchor() {
        return null;
    }

    class PrivilegeSettingsProvider extends DefaultSettingsProvider {

        private static final long serialVersionUID = 1L;

        public PrivilegeSettingsProvider(String dir, String user) {
            super(dir, user);
        }

        @Override
        public Settings load() {
            // Privilege flags are applied after the saved settings are read, so they override
            // whatever the file holds. Read privileges enable queries, export and compare; write
            // privileges enable DML, import, fill and repair.
            Settings settings = super.load();
            settings.setAllowQueries(controller.getConsoleUser().hasPrivilegeRead("SQL Editor"));
            settings.setAllowDml(controller.getConsoleUser().hasPrivilegeWrite("SQL Editor"));
            settings.setAllowImport(controller.getConsoleUser().hasPrivilegeWrite("DB Import"));
            settings.setAllowExport(controller.getConsoleUser().hasPrivilegeRead("DB Export"));
            settings.setAllowFill(controller.getConsoleUser().hasPrivilegeWrite("DB Fill"));
            settings.setAllowCompare(controller.getConsoleUser().hasPrivilegeRead("DB Compare"));
            settings.setAllowRepair(controller.getConsoleUser().hasPrivilegeWrite("DB Compare"));
            return settings;
        }
    }
}
