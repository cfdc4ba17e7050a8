/*
 * Hooks into schema upgrades to seed console and monitoring data. beforeUpgrade inspects the
 * pre-upgrade model and records two flags in fields: whether console_role was absent, and whether
 * extract_request lacked extract_thread_id. afterUpgrade reads those flags, so beforeUpgrade must
 * run first on the same instance, and it needs the engine set through setSymmetricEngine. It then
 * saves system monitors, built-in console roles and per-user console settings. Both methods return
 * empty strings.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.service.IProConsoleService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.ext.IDatabaseUpgradeListener;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProDatabaseUpgradeListener implements IDatabaseUpgradeListener, ISymmetricEngineAware,IBuiltInExtensionPoint {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Injected through setSymmetricEngine. afterUpgrade dereferences it with no null check, so it
     * must be set before that call.
     */
    protected ISymmetricEngine engine;
    /**
     * Written by beforeUpgrade and read by afterUpgrade. True when the pre-upgrade model had no
     * console_role table.
     */
    protected boolean isNewRoleTable;
    /**
     * Written by beforeUpgrade and read by afterUpgrade. True when extract_request existed without
     * the extract_thread_id column.
     */
    protected boolean isUpgradeFromPre316;

    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }

    /**
     * The flags must be captured here, from currentModel, because after the upgrade the tables and
     * columns they test for may exist. desiredModel is passed on but not consulted by the helper.
     */
    public String beforeUpgrade(ISymmetricDialect symmetricDialect, String tablePrefix, Database currentModel, Database desiredModel) throws IOException {
        this.isNewRoleTable = isNewRoleTable(tablePrefix, currentModel, desiredModel);
        this.isUpgradeFromPre316 = isUpgradeFromPre316(tablePrefix, currentModel);
        
        StringBuilder sb = new StringBuilder();
        return sb.toString();
    }

    /**
     * model is the post-upgrade schema, so the table lookups below see tables this upgrade just
     * created.
     */
    public String afterUpgrade(ISymmetricDialect symmetricDialect, String tablePrefix, Database model) throws IOException {
        StringBuilder sb = new StringBuilder();

        Table monitorTable = model.findTable(TableConstants.getTableName(tablePrefix, "monitor"));
        Table roleTable = model.findTable(TableConstants.getTableName(tablePrefix, "console_role"));
        IParameterService parameterService = engine.getParameterService();
        IMonitorService monitorService = engine.getExtensionService().getExtensionPoint(IMonitorService.class);
        // Monitors are saved only when the monitor table exists and this node is the registration
        // server. Every call passes true as the second saveMonitor argument.
        if (monitorTable != null && parameterService.isRegistrationServer()) {
            String externalId = engine.getParameterService().getExternalId();

            monitorService.saveMonitor(Monitor.createSystemMonitor("CPU", "ALL", "cpu", 90L, 1, 5, 100, 4, false, true),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Data Error", "ALL", "batchError", 1L, 1, 1, 300, 0, false, true),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Offline", "ALL", "offlineNodes", 1L, 1, 1, 300, 3, false, true),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Unrouted", "ALL", "dataUnrouted", 1000L, 1, 1, 200, 2, false, true),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Unsent", "ALL", "batchUnsent", 100L, 1, 5, 200, 1, false, true),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Disk", "ALL", "disk", 90L, 1, 5, 100, 6, false, true),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Memory", "ALL", "memory", 90L, 1, 5, 100, 5, false, true),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("64-bit JVM", "ALL", "jvm64Bit", 1L, 86400, 1, 100, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("JVM Crash", "ALL", "jvmCrash", 1L, 86400, 1, 300, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("JVM Out of Memory", "ALL", "jvmOutOfMemory", 1L, 86400, 1, 300, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("JVM Threads", "ALL", "jvmThreads", 6L, 1, 1, 200, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Blocked Transactions", "ALL", "block", 300L, 1, 1, 200, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("MySQL Mode", "ALL", "mySqlMode", 1L, 86400, 1, 200, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Next Data in Gap", "ALL", "nextDataInGap", 1L, 3600, 1, 300, 7, true, false),true);
            // Unlike most monitors, which use the literal "ALL", this entry and several below pass
            // this node's external id as the second argument.
            monitorService.saveMonitor(Monitor.createSystemMonitor("Disabled Channels", externalId, "channelsDisabled", 1L, 1, 1, 100, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Max Batch Size", externalId, "maxBatchSize", 10001L, 86400, 1, 100, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Max Data to Route", externalId, "maxDataToRoute", 99999L, 86400, 1, 100, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Max Batch to Send", externalId, "maxBatchToSend", 21L, 86400, 1, 100, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Max Channels", externalId, "maxChannels", 13L, 86400, 1, 100, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Suspended or Ignored Channels", "ALL", "channelSuspend", 1L, 1, 1, 100, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Tables Missing a Primary Key", "ALL", "missingPrimaryKey", 1L, 86400, 1, 200, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Foreign Keys Across Channels", externalId, "channelsForeignKey", 1L, 86400, 1, 300, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Job Trending", "ALL", "jobTrending", 19L, 1, 1, 100, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Jobs", "ALL", "jobError", 1L, 1, 1, 300, 7, false, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Connection Pool", "ALL", "connectionPool", 1L, 1, 1, 200, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Connection Reset", "ALL", "connectionReset", 1L, 1, 1, 300, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Large Object", "ALL", "lob", 1L, 86400, 1, 200, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Stranded or Expired Data", "ALL", "strandedOrExpiredData", 1L, 14400, 1, 200, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Unknown Certificate Authority", "ALL", "unknownCa", 1L, 1, 1, 300, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Incompatible datetime", "ALL", "incompatibleDatetime", 1L, 86400, 1, 200, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Too Many Form Keys", "ALL", "formKeys", 1L, 1, 1, 200, 7, true, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Postgres WAL Backlog", "ALL", "postgresWal", 10L,1, 1, 200, 7, false, false),true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("JVM Out of Memory Monitor", "ALL", "jvmOutOfMemoryMonitor", 1L, 86400, 1, 300, 7, false, false),true);

            // cleanup old monitors
            monitorService.deleteMonitor("SystemLogMonitor");
            // The deletions come after the saves and use fixed ids, so they remove only those
            // older entries.
            monitorService.deleteMonitor("SystemBatchErrorMonitor");
            monitorService.deleteMonitor("SystemOfflineNodeMonitor");
        }
        
        // Fetched outside the role branch because the pre-3.16 settings pass below also needs it.
        IConsoleUserService consoleUserService = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
        // Roles are seeded only on the upgrade that creates console_role, so an existing role
        // table is never re-seeded.
        if (roleTable != null && parameterService.isRegistrationServer() && this.isNewRoleTable) {
            // Three parallel lists are read by the same index, and the loop is bounded by
            // roleId.size(), so they must stay the same length. For example, i = 0 saves ADMIN
            // with "Built-in Administration Role" and a null parent.
            List<String> roleDescription = new ArrayList<String>();
            List<String> roleId = new ArrayList<String>();
            List<String> parentRoleId = new ArrayList<String>();
            roleDescription.add("Built-in Administration Role");
            roleDescription.add("Built-in Write Role");
            roleDescription.add("Built-in Read Role");
            roleId.add("ADMIN");
            roleId.add("WRITE");
            roleId.add("READ");
            // All three parents are null, so no built-in role is nested under another.
            parentRoleId.add(null);
            parentRoleId.add(null);
            parentRoleId.add(null);
            
            for(int i=0; i<roleId.size(); i++) {
                ConsoleRole role = new ConsoleRole(roleId.get(i), roleDescription.get(i));
                role.setParentRoleId(parentRoleId.get(i));
                consoleUserService.save(role);
            }   
        }
        
        // This step is not gated on the registration-server check. Every console user found gets
        // user.default.configure.screen set to "Details", and the settings are saved back under
        // that user's id.
        if(isUpgradeFromPre316) {
            IProConsoleService proConsoleService = engine.getExtensionService().getExtensionPoint(IProConsoleService.class);
            for(ConsoleUser user : consoleUserService.findConsoleUsers()) {
                String userId = user.getUserId();
                TypedProperties settings = proConsoleService.getSettings(userId);
                settings.setProperty("user.default.configure.screen", "Details");
                proConsoleService.saveSettings(settings, userId);
            }
        }
        
        return sb.toString();
    }

    /**
     * Returns true exactly when currentModel lacks console_role under the given prefix;
     * desiredModel is not read. A first install with no console tables yields true.
     */
    protected boolean isNewRoleTable(String tablePrefix, Database currentModel, Database desiredModel) {
        Table roleTable = currentModel
                .findTable(TableConstants.getTableName(tablePrefix, "console_role"));
        if (roleTable == null) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns true only when extract_request exists but lacks extract_thread_id. If
     * extract_request itself is absent, as on a first install, the result is false and the
     * settings pass is skipped.
     */
    protected boolean isUpgradeFromPre316(String tablePrefix, Database currentModel) {
        Table extractRequestTable = currentModel.findTable(TableConstants.getTableName(tablePrefix, "extract_request"));
        if(extractRequestTable != null && extractRequestTable.findColumn("extract_thread_id") == null) {
            return true;
        }
        return false;
    }
}
