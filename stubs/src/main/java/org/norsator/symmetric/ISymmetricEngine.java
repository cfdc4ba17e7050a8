// Stand-in for the host engine: one replication engine (its database, its services, its jobs) as the console reaches it.
package org.norsator.symmetric;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.extension.IProgressListener;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.job.IJobManager;
import org.norsator.symmetric.service.IBandwidthService;
import org.norsator.symmetric.service.ICacheManager;
import org.norsator.symmetric.service.IClusterService;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IContextService;
import org.norsator.symmetric.service.IDataExtractorService;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.IExtensionService;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.symmetric.service.IGroupletService;
import org.norsator.symmetric.service.IIncomingBatchService;
import org.norsator.symmetric.service.ILoadFilterService;
import org.norsator.symmetric.service.IMonitorService;
import org.norsator.symmetric.service.INodeCommunicationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IOutgoingBatchService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.IRegistrationService;
import org.norsator.symmetric.service.IRouterService;
import org.norsator.symmetric.service.IStatisticService;
import org.norsator.symmetric.service.ITransformService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.symmetric.service.IUpdateService;
import org.norsator.symmetric.statistic.IStatisticManager;
import org.norsator.symmetric.transport.IConcurrentConnectionManager;
import org.norsator.symmetric.transport.ITransportManager;

import com.norsator.symmetric.console.service.IMailService;

/**
 * Declares how callers reach one engine: its name, node id, sync URL and table prefix; lifecycle
 * calls (setup, start, stop, uninstall) with status checks and the last exception and restart
 * time; upkeep actions such as clearing caches, syncing or rebuilding triggers, heartbeats and
 * snapshots; and getters for its database platform, SQL template, dialects, services and managers.
 * Only signatures are given, so nothing here fixes call order or behaviour.
 */
public interface ISymmetricEngine {

    String getEngineName();

    String getNodeId();

    String getSyncUrl();

    String getTablePrefix();

    void setup();

    void start();

    void stop();

    void uninstall();

    boolean isStarted();

    boolean isStarting();

    boolean isInitialized();

    boolean isRegistered();

    Throwable getLastException();

    Date getLastRestartTime();

    void clearCaches();

    void syncTriggers();

    void forceTriggerRebuild();

    void heartbeat(boolean force);

    File snapshot(IProgressListener listener);

    List<File> listSnapshots();

    IDatabasePlatform getDatabasePlatform();

    ISqlTemplate getSqlTemplate();

    ISymmetricDialect getSymmetricDialect();

    ISymmetricDialect getTargetDialect();

    IParameterService getParameterService();

    INodeService getNodeService();

    IConfigurationService getConfigurationService();

    ITriggerRouterService getTriggerRouterService();

    IOutgoingBatchService getOutgoingBatchService();

    IIncomingBatchService getIncomingBatchService();

    IDataService getDataService();

    IDataLoaderService getDataLoaderService();

    IDataExtractorService getDataExtractorService();

    IRegistrationService getRegistrationService();

    IClusterService getClusterService();

    IStatisticService getStatisticService();

    IFileSyncService getFileSyncService();

    ITransformService getTransformService();

    ILoadFilterService getLoadFilterService();

    IGroupletService getGroupletService();

    IExtensionService getExtensionService();

    IContextService getContextService();

    IRouterService getRouterService();

    INodeCommunicationService getNodeCommunicationService();

    IUpdateService getUpdateService();

    IMonitorService getMonitorService();

    IBandwidthService getBandwidthService();

    ISecurityService getSecurityService();

    IJobManager getJobManager();

    IStatisticManager getStatisticManager();

    IStagingManager getStagingManager();

    IConcurrentConnectionManager getConcurrentConnectionManager();

    ITransportManager getTransportManager();

    ICacheManager getCacheManager();

    IMailService getMailService();
}
