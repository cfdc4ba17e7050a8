/*
 * Builds an About view that lists version, host, database, JVM and connection pool facts as a
 * two-column name and value grid, with an optional update warning above it. All of the work
 * happens in onRefresh. It removes the warning and grid left by the previous call, checks for a
 * newer release when the parameter allows, then builds a new grid whose rows are the constants of
 * the private Id enum. Both columns switch on the same Id: one maps it to a label looked up
 * through the controller, and the other maps it to a value read from the engine, its data source,
 * the host record and the JVM.
 */
package com.norsator.symmetric.console.ui.screen.help;

import com.norsator.symmetric.console.ConsoleVersion;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.i18n.Messages;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;
import javax.tools.ToolProvider;

import org.apache.commons.dbcp2.BasicDataSource;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.IUpdateService;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutPanel extends UIVerticalLayout implements IView, ITitled {
    // ------------------------------------------------------------------------
    // Private Variables
    // ------------------------------------------------------------------------
    final Logger logger = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;

    Grid<Id> grid;

    HorizontalLayout warnLayout;

    // ------------------------------------------------------------------------
    // Ctor & Init
    // ------------------------------------------------------------------------

    // ----------------------------
    // Ctor
    // ----------------------------
    public AboutPanel(IUIController aController) {
        super(aController, null, Messages.AboutPanel_Copyright);
    }

    // ----------------------------
    // init
    // ----------------------------
    @Override
    public void init() {
    }

    // ------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------

    @Override
    public String getTitleKey() {
        return "About";
    }

    // ------------------------------------------------------------------------
    // IView - Public Methods
    // ------------------------------------------------------------------------
    @Override
    public void onRefresh(Object... aParams) {

        // The earlier warning is removed first so that repeated refreshes replace the content
        // instead of stacking a second copy under the first.
        if (warnLayout != null) {
            content.remove(warnLayout);
        }

        IParameterService parameterService = controller.getSymmetricEngine()
                .getParameterService();

        // The update check runs unless check.software.updates is set to false; a missing parameter
        // counts as true.
        if (parameterService.is("check.software.updates", true)) {
            IUpdateService updateService = controller.getSymmetricEngine()
                    .getUpdateService();
            if (updateService.isNewVersionAvailable()) {
                warnLayout = new HorizontalLayout();
                warnLayout.setSpacing(true);
                // The link points at the download URL the update service reports. The warning sits
                // above the grid because it is added to content before the grid is.
                warnLayout.add(new Label(VaadinIcon.WARNING, "New version of SymmetricDS Pro ("
                        + updateService.getLatestVersion() + ") is available for <a target='_blank' href='"
                        + updateService.getDownloadUrl() + "'>download</a>"));
                content.add(warnLayout);
            }
        }

        // For the same reason as the warning, the old grid is dropped before a new one is built on
        // every refresh.
        if (grid != null) {
            content.remove(grid);
        }
        grid = new Grid<>();
        grid.setSizeFull();
        grid.setSelectionMode(Grid.SelectionMode.NONE);

        // Label column: each Id maps to a message key resolved through the controller. The switch
        // covers every constant, so the trailing empty string is only reached if a constant is
        // added without a case here. This is the only column marked sortable, and sorting orders
        // rows by the label text.
        grid.addColumn(item -> {
            switch (item) {
                case CONSOLE_VERSION: return controller.getMessage("SymmetricDS Pro Version");
                case SYMMETRICDS_VERSION: return controller.getMessage("SymmetricDS Version");
                case BUILD_NUMBER: return controller.getMessage("Build Number");
                case DB: return controller.getMessage("Database");
                case DB_VERSION: return controller.getMessage("Database Version");
                case DB_URL: return controller.getMessage("Database URL");
                case JDBC_VERSION: return controller.getMessage("JDBC Version");
                case HOSTNAME: return controller.getMessage("Hostname");
                case OS: return controller.getMessage("Operating System");
                case OS_USER: return controller.getMessage("Operating System User");
                case IP: return controller.getMessage("IP Address");
                case JAVA: return controller.getMessage("Java");
                case JAVA_VERSION: return controller.getMessage("Java Version");
                case JAVA_COMPILER: return controller.getMessage("Java Compiler");
                case SYSTEM_TIME: return controller.getMessage("System Time");
                case DB_TIME: return controller.getMessage("Database Time");
                case DB_USER: return controller.getMessage("Database User");
                case CONNECTIONS_IN_POOL: return controller.getMessage("Connections in Pool");
                case CONNECTIONS_IN_USE: return controller.getMessage("Connections in Use");
                case CONNECTIONS_IDLE: return controller.getMessage("Connections Idle");
                case USED_HEAP_SIZE: return controller.getMessage("Used Heap Size");
                case TOTAL_HEAP_SIZE: return controller.getMessage("Total Heap Size");
                case LOAD_AVG: return controller.getMessage("Load Average");
                case LAST_RESTART: return controller.getMessage("Last Restart");
            }
            return "";
        }).setHeader(controller.getMessage("Name")).setSortable(true).setWidth("200px");

        // The host record is refreshed once per onRefresh from the database platform and the
        // cluster instance id, and it then supplies the hostname, IP and Java version rows.
        NodeHost host = new NodeHost();
        host.refresh(controller.getSymmetricEngine().getDatabasePlatform(),
                controller.getSymmetricEngine().getClusterService().getInstanceId());

        ISymmetricEngine engine = controller.getSymmetricEngine();
        DataSource dataSource = (DataSource)engine.getDatabasePlatform().getDataSource();
        ISymmetricDialect dialect = engine.getSymmetricDialect();
        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        // The values are computed inside this lambda, so they are read when the grid renders its
        // rows rather than here. The engine, dialect, dataSource and osBean are captured once and
        // shared by all rows.
        grid.addColumn(item -> {
            switch (item) {
                case CONSOLE_VERSION: return ConsoleVersion.getVersion().version();
                case SYMMETRICDS_VERSION: return Version.version();
                // Shown as the plain long from Version.getBuildTime, with no date formatting.
                case BUILD_NUMBER: return Long.toString(Version.getBuildTime());
                case DB: return engine.getDatabasePlatform().getSqlTemplate()
                        .getDatabaseProductName();
                case DB_VERSION: return engine.getDatabasePlatform().getSqlTemplate()
                        .getDatabaseProductVersion();
                case DB_URL: return engine.getParameterService().getString("db.url", "");
                case JDBC_VERSION: return dialect.getDriverVersion();
                case HOSTNAME: return host.getHostName();
                case OS: return System.getProperty("os.name") + " (" +
                        System.getProperty("os.arch") + ")";
                case OS_USER: return System.getProperty("user.name");
                case IP: return host.getIpAddress();
                case JAVA: return System.getProperty("java.vm.vendor") + ", " +
                        System.getProperty("java.vm.name");
                case JAVA_VERSION: return host.getJavaVersion();
                // True only when the running JVM provides a system Java compiler; ToolProvider
                // returns null when there is none.
                case JAVA_COMPILER: return Boolean.toString(ToolProvider.getSystemJavaCompiler() != null);
                case SYSTEM_TIME: return UiUtils.formatDate(controller, new Date(), true);
                case DB_TIME: return UiUtils.formatDate(controller, new Date(dialect.getDatabaseTime()), true);
                // These four casts are reached only when dataSource is a BasicDataSource, because
                // the item filter below leaves these rows out otherwise.
                case DB_USER: return ((BasicDataSource)dataSource).getUserName();
                // Pool size shows the configured maximum total connections, not how many are open
                // at the moment.
                case CONNECTIONS_IN_POOL: return String.valueOf(((BasicDataSource)dataSource).getMaxTotal());
                case CONNECTIONS_IN_USE: return String.valueOf(((BasicDataSource)dataSource).getNumActive());
                case CONNECTIONS_IDLE: return String.valueOf(((BasicDataSource)dataSource).getNumIdle());
                // Used heap is the current heap size minus its free part, in bytes. For example,
                // with 512 MB allocated and 200 MB free, it shows 327155712, which is 312 MB.
                case USED_HEAP_SIZE: return Long.toString(
                        Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
                // Total heap is the maximum the JVM may grow to, so it can exceed the current
                // allocation used in the row above.
                case TOTAL_HEAP_SIZE: return Long.toString(Runtime.getRuntime().maxMemory());
                // getSystemLoadAverage gives a negative number when the platform has no load
                // average, and that number is shown as is.
                case LOAD_AVG: return Double.toString(osBean.getSystemLoadAverage());
                case LAST_RESTART: return UiUtils.formatDate(controller, engine.getLastRestartTime(), true);
            }
            return "";
        }).setHeader(controller.getMessage("Value"));

        grid.getColumns().forEach(c -> c.setResizable(true));

        // Pool details are only available from a BasicDataSource
        List<Id> ids = new ArrayList<>();
        // All 24 constants pass when the pool is a BasicDataSource. With any other DataSource the
        // user row and the three connection rows are dropped, leaving 20.
        for (Id id : Id.values()) {
            if (dataSource instanceof BasicDataSource || !(id.equals(Id.DB_USER) || id.equals(Id.CONNECTIONS_IN_POOL)
                    || id.equals(Id.CONNECTIONS_IN_USE) || id.equals(Id.CONNECTIONS_IDLE))) {
                ids.add(id);
            }
        }
        // Rows keep the enum's declaration order until a user sorts the Name column.
        grid.setItems(ids);

        content.addAndExpand(grid);
    }

    /**
     * Row keys for the grid. Declaration order is the default row order, and both column switches
     * must handle each constant or that row shows an empty string.
     */
    private enum Id {
        CONSOLE_VERSION, SYMMETRICDS_VERSION, BUILD_NUMBER, DB, DB_VERSION, DB_URL, JDBC_VERSION, HOSTNAME, OS, OS_USER, IP,
        JAVA, JAVA_VERSION, JAVA_COMPILER, SYSTEM_TIME, DB_TIME, DB_USER, CONNECTIONS_IN_POOL, CONNECTIONS_IN_USE,
        CONNECTIONS_IDLE, USED_HEAP_SIZE, TOTAL_HEAP_SIZE, LOAD_AVG, LAST_RESTART,
    }

    @Override
    public boolean onExit(Runnable aClosure) {
        // Leaving this view is never blocked, and the closure is not run here.
        return true;
    }

    @Override
    public String getDocAnchor() {
        return null;
    }
}
