/*
 * Shows a read-only two-column grid about the running node: software versions, database and
 * connection pool, host, JVM, clock and memory figures. If the update service reports a newer
 * release, a notice with a download link appears above the grid. Each onRefresh removes the
 * previous notice and grid from the shared content layout and builds new ones. Rows are the
 * AboutItem constants. A label column maps each constant to a localized name, and a value column
 * computes its text from the engine, system properties and JMX beans when the cells render. Pool
 * rows are left out unless the data source is a BasicDataSource, because the value column casts to
 * that type.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.i18n.Messages;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;
import javax.tools.ToolProvider;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.lang3.time.FastDateFormat;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.service.IUpdateService;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutPanel extends AbstractScreen implements ScreenPanel, Refreshable2 {

    final Logger log = LoggerFactory.getLogger(getClass());
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Holds the grid from the last refresh so the next refresh can remove it first; null before
     * the first refresh.
     */
    Grid<AboutItem> grid;
    
    /**
     * Set only when a newer version was reported, and removed at the start of the next refresh.
     */
    HorizontalLayout updateNotice;
                    
    public AboutPanel(ConsoleController controller) {
        super(controller, null, Messages.AboutPanel_Copyright);
    }
    
    @Override
    public String getTitleKey() {
        return "About";
    }

    @Override
    public void onRefresh(Object... params) {
        // Removes the old notice first so repeated refreshes do not pile up notices.
        if (updateNotice != null) {
            content.remove(updateNotice);
        }
        
        // Defaults to true, so the update check runs unless the parameter is set to false.
        if (controller.getSymmetricEngine().getParameterService().is("check.software.updates", true)) {
            IUpdateService updateService = controller.getSymmetricEngine().getUpdateService();            
            if (updateService.isNewVersionAvailable()) {
                updateNotice = new HorizontalLayout();
                updateNotice.setSpacing(true);
                // The label text embeds an HTML anchor whose href is the reported download URL;
                // target _blank opens it apart from the console.
                updateNotice.add(new Label(VaadinIcon.WARNING, "New version of SymmetricDS Pro (" + updateService.getLatestVersion() + 
                        ") is available for <a target='_blank' href='" + updateService.getDownloadUrl() + "'>download</a>"));
                content.add(updateNotice);
            }
        }
        
        // Removes the old grid, for the same reason as the notice, before a new one is built.
        if (grid != null) {
            content.remove(grid);    
        }
        
        grid = new Grid<>();
        grid.setSizeFull();
        // Selection is off because the grid only displays information.
        grid.setSelectionMode(Grid.SelectionMode.NONE);
        // The intersection cast makes the lambda Serializable, so the column can be serialized
        // with the UI. Every constant has a case here; the default only covers a constant added
        // without one.
        grid.addColumn((ValueProvider<AboutItem, String> & Serializable) item -> {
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
                default: return "";
            }
        }).setHeader(controller.getMessage("Name")).setSortable(true).setWidth("200px");
        
        // The host snapshot is taken once per refresh, so hostname, IP and Java version stay fixed
        // until the next refresh. Most other values are read again whenever cells render.
        NodeHost host = new NodeHost();
        host.refresh(controller.getSymmetricEngine().getDatabasePlatform(),
                controller.getSymmetricEngine().getClusterService().getInstanceId());
        
        // Captured as final locals so the value lambda below can read them when it runs.
        final ISymmetricEngine engine = controller.getSymmetricEngine();
        final DataSource dataSource = engine.getDatabasePlatform().getDataSource();
        final ISymmetricDialect dialect = engine.getSymmetricDialect();
        final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();

        grid.addColumn((ValueProvider<AboutItem, String> & Serializable) item -> {
            switch (item) {
                case CONSOLE_VERSION: return ConsoleVersion.getInstance().version();
                case SYMMETRICDS_VERSION: return Version.version();
                // The build time is shown as a raw long number, not a formatted date.
                case BUILD_NUMBER: return Long.toString(Version.getBuildTime());
                case DB: return engine.getDatabasePlatform().getSqlTemplate().getDatabaseProductName();
                case DB_VERSION: return engine.getDatabasePlatform().getSqlTemplate().getDatabaseProductVersion();
                case DB_URL: return engine.getParameterService().getString("db.url", "");
                case JDBC_VERSION: return dialect.getDriverVersion();
                case HOSTNAME: return host.getHostName();
                // Combines OS name and architecture, for example "Linux (amd64)".
                case OS: return System.getProperty("os.name") + " (" + System.getProperty("os.arch") + ")";
                case OS_USER: return System.getProperty("user.name");
                case IP: return host.getIpAddress();
                case JAVA: return System.getProperty("java.vm.vendor") + ", " + System.getProperty("java.vm.name");
                case JAVA_VERSION: return host.getJavaVersion();
                // Shows "true" only when ToolProvider finds a system Java compiler in this
                // runtime.
                case JAVA_COMPILER: return Boolean.toString(ToolProvider.getSystemJavaCompiler() != null);
                // The MEDIUM time format shows only the time of day, so the database and system
                // clocks can be compared side by side.
                case SYSTEM_TIME: return FastDateFormat.getTimeInstance(FastDateFormat.MEDIUM).format(new Date());
                case DB_TIME: return FastDateFormat.getTimeInstance(FastDateFormat.MEDIUM).format(dialect.getDatabaseTime());
                // These four rows cast to BasicDataSource. The loop below leaves them out for any
                // other DataSource, so the casts are only reached when the type matches.
                case DB_USER: return ((BasicDataSource) dataSource).getUsername();
                // The pool row reports getMaxTotal, the configured maximum, not the number of
                // connections open now.
                case CONNECTIONS_IN_POOL: return String.valueOf(((BasicDataSource) dataSource).getMaxTotal());
                case CONNECTIONS_IN_USE: return String.valueOf(((BasicDataSource) dataSource).getNumActive());
                case CONNECTIONS_IDLE: return String.valueOf(((BasicDataSource) dataSource).getNumIdle());
                // Used heap is allocated minus free memory, in bytes. For example, 512 MiB
                // allocated and 200 MiB free gives 327155712.
                case USED_HEAP_SIZE: return Long.toString(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
                // maxMemory is the heap limit the JVM may grow to, so it can exceed the allocated
                // total used above.
                case TOTAL_HEAP_SIZE: return Long.toString(Runtime.getRuntime().maxMemory());
                // The JDK returns a negative load average where the platform cannot report one,
                // and that number is shown as is.
                case LOAD_AVG: return Double.toString(osBean.getSystemLoadAverage());
                case LAST_RESTART: return UiUtils.formatDateTime(engine.getLastRestartTime()); 
                default: return "";
            }
        }).setHeader(controller.getMessage("Value"));
        
        // Both columns can be resized; this loop runs after both are added so it covers each one.
        for (Grid.Column<AboutItem> column : grid.getColumns()) {
            column.setResizable(true);
        }        
        
        List<AboutItem> ids = new ArrayList<>();
        // values() gives declaration order, which becomes the initial row order.
        for (AboutItem id : AboutItem.values()) {
            // Pool details can only be shown for a BasicDataSource
            if (!(dataSource instanceof BasicDataSource) &&
                    (id.equals(AboutItem.DB_USER) ||
                        id.equals(AboutItem.CONNECTIONS_IN_POOL) ||
                        id.equals(AboutItem.CONNECTIONS_IN_USE) ||
                        id.equals(AboutItem.CONNECTIONS_IDLE))) {
                continue;
            }
            ids.add(id);
        }
        grid.setItems(ids);
        
        // The grid is added after any notice, so it sits below it and expands to fill the
        // remaining space.
        content.addAndExpand(grid);        
    }

    @Override
    public boolean onExit(final Runnable exitClosure) {
        // Never blocks leaving the panel, and the exit closure is not run here.
        return true;
    }
    
    @Override
    public String getDocAnchor() {
        // No documentation anchor is given for this panel.
        return null;
    }
    
    /**
     * The constants define the grid rows and their default order; both column switches key off
     * them.
     */
    private enum AboutItem {
        CONSOLE_VERSION, SYMMETRICDS_VERSION, BUILD_NUMBER, DB, DB_VERSION, DB_URL, JDBC_VERSION,
        HOSTNAME, OS, OS_USER, IP, JAVA, JAVA_VERSION, JAVA_COMPILER, SYSTEM_TIME, DB_TIME, 
        DB_USER, CONNECTIONS_IN_POOL, CONNECTIONS_IN_USE, CONNECTIONS_IDLE, USED_HEAP_SIZE, TOTAL_HEAP_SIZE,
        LOAD_AVG, LAST_RESTART
    }
}
