/*
 * Hosts the SQL explorer over the databases of every engine the controller returns, with an extra
 * DB Compare menu entry. DatabaseProvider turns each engine into one or two named databases.
 * onRefresh compares a sum of engine hash codes with the sum stored at the last reload to decide
 * whether the explorer reloads its list or only takes focus. Explorer settings are kept in a
 * per-user directory under the JVM temp directory.
 */
package com.norsator.symmetric.console.impl;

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
import org.norsator.vaadin.ui.sqlexplorer.IDb;
import org.norsator.vaadin.ui.sqlexplorer.IDbMenuItem;
import org.norsator.vaadin.ui.sqlexplorer.IDbProvider;
import org.norsator.vaadin.ui.sqlexplorer.SqlExplorer;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;

@SuppressWarnings("serial")
public class SqlExplorerScreen extends VerticalLayout implements Refreshable2 {
    private static final long serialVersionUID = 1L;
    ConsoleController controller;
    SqlExplorer sqlExplorer;
    /**
     * The sum of engine hash codes at the last reload. It starts at 0, so the first refresh
     * reloads unless the sum happens to be 0.
     */
    int engineHash = 0;

    public SqlExplorerScreen(ConsoleController controller) {
        setClassName("sqlexplorer-screen");
        setSizeFull();
        setMargin(false);
        setPadding(false);
        this.controller = controller;
        // The path is the temp dir plus the user id; a tmpdir of /tmp and user admin give
        // /tmp/admin. mkdirs creates it when absent.
        File settingsDir = new File(System.getProperty("java.io.tmpdir"),
                controller.getConsoleUser().getUserId());
        settingsDir.mkdirs();
        sqlExplorer = new SqlExplorer(settingsDir.getAbsolutePath(), new DatabaseProvider(),
                controller.getConsoleUser().getUserId(), new IDbMenuItem[] {new DbCompareMenuItem()});
        add(sqlExplorer);
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    @Override
    public void applicationClosing() {
    }

    @Override
    public void onRefresh(Object... params) {
        // Integer addition wraps on overflow, so the sum serves only as a marker compared for
        // equality with engineHash. For example, engines hashing to 5 and 7 give 12; with
        // engineHash at 0 the explorer reloads and 12 is stored, and a later refresh with the same
        // engines only focuses it.
        int calcHash = 0;
        Collection<ISymmetricEngine> engines = controller.getSymmetricEngines();
        for (ISymmetricEngine engine : engines) {
            calcHash += engine.hashCode();
        }
        if (calcHash != engineHash) {
            sqlExplorer.refresh();
            engineHash = calcHash;
        } else {
            sqlExplorer.focus();
        }
    }

    class DatabaseProvider implements IDbProvider {
        @Override
        public List<IDb> getDatabases() {
            Collection<ISymmetricEngine> engines = controller.getSymmetricEngines();
            // The capacity is the engine count, a lower bound, since one engine can add two
            // entries.
            List<IDb> databases = new ArrayList<IDb>(engines.size());
            for (ISymmetricEngine engine : engines) {
                IDatabasePlatform targetPlatform = engine.getTargetDialect().getPlatform();
                IDatabasePlatform platform = engine.getSymmetricDialect().getPlatform();
                // An engine gives one entry when it has no target platform or the target equals
                // the runtime platform. Otherwise the target database takes the engine name and
                // the runtime database gets a "-config" suffix, so engine corp yields corp and
                // corp-config.
                if (targetPlatform == null || targetPlatform.equals(platform)) {
                    databases.add(createDatabase(engine.getEngineName(), platform));
                } else {
                    databases.add(createDatabase(engine.getEngineName(), targetPlatform));
                    databases.add(createDatabase(engine.getEngineName() + "-config", platform));
                }
            }
            return databases;
        }
    }

    /**
     * Wraps the given name and platform in an anonymous IDb that returns them unchanged.
     */
    protected IDb createDatabase(final String engineName, final IDatabasePlatform platform) {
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
        @Override
        public Icon getIcon() {
        	return new Icon(VaadinIcon.SCALE);
        }

        @Override
        public ComponentEventListener<ClickEvent<MenuItem>> getListener() {
            return event -> showDbCompare(event);
        }

        @Override
        public String getCaption() {
            return "DB Compare";
        }

        /**
         * Opens the compare dialog on this screen's explorer and all engines from the controller.
         */
        private void showDbCompare(ClickEvent event) {
            new DbCompareDialog(sqlExplorer, controller.getSymmetricEngines()).show();
        }
    }

	@Override
	public String getDocAnchor() {
		return null;
	}
}
