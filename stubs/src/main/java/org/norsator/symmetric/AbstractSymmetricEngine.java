// Stand-in for the host engine: opens the engine's database from its properties, creates the engine's tables and
// this node's identity, makes the services, loads the extension points and runs the jobs. Every started engine is
// registered by name so that it can be found again.
package org.norsator.symmetric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.JdbcDatabasePlatformFactory;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BasicDataSourceFactory;
import org.norsator.extension.IProgressListener;
import org.norsator.properties.TypedProperties;
import org.norsator.security.ISecurityService;
import org.norsator.security.SecurityServiceFactory;
import org.norsator.symmetric.common.Constants;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.db.AbstractSymmetricDialect;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.db.JdbcSymmetricDialectFactory;
import org.norsator.symmetric.ext.IHeartbeatListener;
import org.norsator.symmetric.ext.ISymmetricEngineLifecycle;
import org.norsator.symmetric.io.stage.BatchStagingManager;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.job.IJobManager;
import org.norsator.symmetric.job.JobManager;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeHost;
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
import org.norsator.symmetric.service.impl.BandwidthService;
import org.norsator.symmetric.service.impl.CacheManager;
import org.norsator.symmetric.service.impl.ClusterService;
import org.norsator.symmetric.service.impl.ConfigurationService;
import org.norsator.symmetric.service.impl.ContextService;
import org.norsator.symmetric.service.impl.DataExtractorService;
import org.norsator.symmetric.service.impl.DataLoaderService;
import org.norsator.symmetric.service.impl.DataService;
import org.norsator.symmetric.service.impl.EngineTables;
import org.norsator.symmetric.service.impl.ExtensionService;
import org.norsator.symmetric.service.impl.FileSyncService;
import org.norsator.symmetric.service.impl.GroupletService;
import org.norsator.symmetric.service.impl.IncomingBatchService;
import org.norsator.symmetric.service.impl.LoadFilterService;
import org.norsator.symmetric.service.impl.MonitorService;
import org.norsator.symmetric.service.impl.NodeCommunicationService;
import org.norsator.symmetric.service.impl.NodeService;
import org.norsator.symmetric.service.impl.OutgoingBatchService;
import org.norsator.symmetric.service.impl.ParameterService;
import org.norsator.symmetric.service.impl.RegistrationService;
import org.norsator.symmetric.service.impl.RouterService;
import org.norsator.symmetric.service.impl.StatisticService;
import org.norsator.symmetric.service.impl.TransformService;
import org.norsator.symmetric.service.impl.TriggerRouterService;
import org.norsator.symmetric.service.impl.UpdateService;
import org.norsator.symmetric.statistic.IStatisticManager;
import org.norsator.symmetric.statistic.StatisticManager;
import org.norsator.symmetric.transport.ConcurrentConnectionManager;
import org.norsator.symmetric.transport.IConcurrentConnectionManager;
import org.norsator.symmetric.transport.ITransportManager;
import org.norsator.symmetric.transport.http.HttpTransportManager;
import org.norsator.symmetric.util.TypedPropertiesFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.service.IMailService;

public abstract class AbstractSymmetricEngine implements ISymmetricEngine {

    private static final Map<String, ISymmetricEngine> REGISTERED_ENGINES = new ConcurrentHashMap<String, ISymmetricEngine>();

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected final TypedProperties properties;

    protected final File propertiesFile;

    private final boolean registerEngine;

    protected DataSource dataSource;

    protected IDatabasePlatform platform;

    protected ParameterService parameterService;

    protected ISymmetricDialect symmetricDialect;

    protected NodeService nodeService;

    protected ConfigurationService configurationService;

    protected TriggerRouterService triggerRouterService;

    protected OutgoingBatchService outgoingBatchService;

    protected IncomingBatchService incomingBatchService;

    protected DataService dataService;

    protected DataLoaderService dataLoaderService;

    protected DataExtractorService dataExtractorService;

    protected RegistrationService registrationService;

    protected ClusterService clusterService;

    protected StatisticService statisticService;

    protected FileSyncService fileSyncService;

    protected TransformService transformService;

    protected LoadFilterService loadFilterService;

    protected GroupletService groupletService;

    protected ExtensionService extensionService;

    protected ContextService contextService;

    protected RouterService routerService;

    protected NodeCommunicationService nodeCommunicationService;

    protected IUpdateService updateService;

    protected MonitorService monitorService;

    protected BandwidthService bandwidthService;

    protected ISecurityService securityService;

    protected JobManager jobManager;

    protected StatisticManager statisticManager;

    protected IStagingManager stagingManager;

    protected IConcurrentConnectionManager concurrentConnectionManager;

    protected ITransportManager transportManager;

    protected CacheManager cacheManager;

    private volatile boolean started;

    private volatile boolean starting;

    private volatile boolean setup;

    private Throwable lastException;

    private Date lastRestartTime;

    protected AbstractSymmetricEngine(Properties properties, File propertiesFile, boolean registerEngine) {
        TypedProperties typed = new TypedProperties();
        if (propertiesFile != null) {
            typed.putAll(new TypedPropertiesFactory().reload(propertiesFile));
        }
        if (properties != null) {
            for (String name : properties.stringPropertyNames()) {
                typed.setProperty(name, properties.getProperty(name));
            }
        }
        this.properties = typed;
        this.propertiesFile = propertiesFile;
        this.registerEngine = registerEngine;
        init();
    }

    public static ISymmetricEngine findEngineByName(String name) {
        return name == null ? null : REGISTERED_ENGINES.get(name);
    }

    public static ISymmetricEngine findEngineByNodeId(String nodeId) {
        for (ISymmetricEngine engine : REGISTERED_ENGINES.values()) {
            if (nodeId != null && nodeId.equals(engine.getNodeId())) {
                return engine;
            }
        }
        return null;
    }

    public static List<ISymmetricEngine> findEngines() {
        return new ArrayList<ISymmetricEngine>(REGISTERED_ENGINES.values());
    }

    /** Opens the database and makes the services; the tables are created by setup(). */
    protected void init() {
        dataSource = BasicDataSourceFactory.create(properties);
        SqlTemplateSettings settings = new SqlTemplateSettings();
        settings.setProperties(properties);
        platform = JdbcDatabasePlatformFactory.getInstance().create(dataSource, settings, false, false);
        String prefix = properties.get(ParameterConstants.TABLE_PREFIX, "sym");
        parameterService = new ParameterService(platform, new TypedPropertiesFactory(propertiesFile, properties),
                prefix);
        symmetricDialect = JdbcSymmetricDialectFactory.getInstance().create(parameterService, platform);
        if (properties.is("load.only")) {
            // A load-only node loads into the target its target.* settings name (a JDBC one through a pool of its own).
            TypedProperties target = new TypedProperties(properties);
            properties.stringPropertyNames().stream().filter(name -> name.startsWith("target."))
                    .forEach(name -> target.setProperty(name.substring("target.".length()), properties.getProperty(name)));
            SqlTemplateSettings targetSettings = new SqlTemplateSettings();
            targetSettings.setProperties(target);
            DataSource targetSource = JdbcDatabasePlatformFactory.isJdbcUrl(target.get("db.url"))
                    ? BasicDataSourceFactory.create(target) : null;
            ((AbstractSymmetricDialect) symmetricDialect).setTargetDialect(JdbcSymmetricDialectFactory.getInstance()
                    .create(parameterService, JdbcDatabasePlatformFactory.getInstance().create(targetSource,
                            targetSettings, false, false, true, false)));
        }
        securityService = SecurityServiceFactory.create(SecurityServiceFactory.SecurityServiceType.CLIENT, properties);
        extensionService = new ExtensionService(this);
        nodeService = new NodeService(this);
        configurationService = new ConfigurationService(parameterService, symmetricDialect, nodeService);
        triggerRouterService = new TriggerRouterService(this);
        outgoingBatchService = new OutgoingBatchService(this);
        incomingBatchService = new IncomingBatchService(this);
        dataService = new DataService(this, extensionService);
        dataLoaderService = new DataLoaderService(this);
        dataExtractorService = new DataExtractorService(this);
        registrationService = new RegistrationService(this);
        clusterService = new ClusterService(this);
        statisticService = new StatisticService(this);
        fileSyncService = new FileSyncService(this);
        transformService = new TransformService(this);
        loadFilterService = new LoadFilterService(this);
        groupletService = new GroupletService(this);
        contextService = new ContextService(parameterService, symmetricDialect);
        routerService = new RouterService(this);
        nodeCommunicationService = new NodeCommunicationService(this);
        updateService = new UpdateService(this);
        monitorService = new MonitorService(this);
        bandwidthService = new BandwidthService(this);
        statisticManager = createStatisticManager();
        stagingManager = createStagingManager(parameterService.getString("staging.dir",
                new File(parameterService.getTempDirectory(), "staging-" + getEngineName()).getAbsolutePath()));
        concurrentConnectionManager = new ConcurrentConnectionManager();
        transportManager = new HttpTransportManager(this);
        cacheManager = new CacheManager(this);
        jobManager = new JobManager(this);
    }

    /**
     * The statistic manager a plug-in names in META-INF/services (its constructor takes the engine, so it is loaded by
     * name rather than through ServiceLoader), else the plain one.
     */
    protected StatisticManager createStatisticManager() {
        String name = readServiceClassName(IStatisticManager.class);
        if (name == null) {
            return new StatisticManager(statisticService);
        }
        try {
            return (StatisticManager) Class.forName(name).getConstructor(ISymmetricEngine.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create the statistic manager", e);
        }
    }

    /**
     * The staging manager a plug-in names in META-INF/services (its constructor takes the engine and the staging
     * directory), else the plain one.
     */
    protected IStagingManager createStagingManager(String directory) {
        String name = readServiceClassName(IStagingManager.class);
        if (name == null) {
            return new BatchStagingManager(this, directory);
        }
        try {
            return (IStagingManager) Class.forName(name).getConstructor(ISymmetricEngine.class, String.class)
                    .newInstance(this, directory);
        } catch (ClassNotFoundException e) {
            log.warn("The staging manager {} is not on the class path; the plain one is used", name);
            return new BatchStagingManager(this, directory);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create the staging manager", e);
        }
    }

    /** The first class name in the class path's META-INF/services file of the type, or null. */
    public String readServiceClassName(Class<?> type) {
        try (java.io.InputStream in = getClass().getResourceAsStream("/META-INF/services/" + type.getName())) {
            return in == null ? null : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)
                    .lines().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).findFirst().orElse(null);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Creates the console plug-in's tables from its class-path schema (statements split on ';', $(prefix) replaced),
     * before the engine's own: the two share monitor, monitor_event and notification.
     */
    protected void createConsoleTables() {
        try (java.io.InputStream in = getClass().getResourceAsStream("/console-schema.sql")) {
            if (in == null) {
                return;
            }
            String sql = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            for (String statement : sql.replaceAll("(?m)^\\s*--.*$", "").replace("$(prefix)", getTablePrefix()).split(";")) {
                if (StringUtils.isNotBlank(statement)) {
                    platform.getSqlTemplate().update(statement.trim());
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private org.norsator.db.model.Database readModel() {
        return platform.readDatabase(platform.getDefaultCatalog(), platform.getDefaultSchema(), new String[] { "TABLE" });
    }

    /** Creates the engine's tables, this node's group and identity (from group.id and external.id) when missing. */
    @Override
    public synchronized void setup() {
        org.norsator.db.model.Database before = readModel();
        createConsoleTables();
        if (symmetricDialect.initTablesAndDatabaseObjects()) {
            // The plug-ins' upgrade hooks (such as seeding built-in rows) run once the tables are created.
            org.norsator.db.model.Database after = readModel();
            for (org.norsator.symmetric.ext.IDatabaseUpgradeListener listener : extensionService
                    .getExtensionPointList(org.norsator.symmetric.ext.IDatabaseUpgradeListener.class)) {
                try {
                    listener.beforeUpgrade(symmetricDialect, getTablePrefix(), before, after);
                    listener.afterUpgrade(symmetricDialect, getTablePrefix(), after);
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }
        }
        parameterService.setDatabaseHasBeenInitialized(true);
        parameterService.rereadParameters();
        String groupId = parameterService.getNodeGroupId();
        String externalId = parameterService.getExternalId();
        if (nodeService.findIdentityNodeId() == null && StringUtils.isNotBlank(groupId)
                && StringUtils.isNotBlank(externalId)) {
            if (configurationService.getNodeGroups().stream().noneMatch(g -> g.getNodeGroupId().equals(groupId))) {
                configurationService.saveNodeGroup(new NodeGroup(groupId));
            }
            Node node = new Node(externalId, groupId);
            node.setExternalId(externalId);
            node.setSyncUrl(parameterService.getSyncUrl());
            node.setSyncEnabled(true);
            node.setSymmetricVersion(Version.version());
            // This build runs the engine with its add-ons (console, remote status), which other nodes check for.
            node.setDeploymentType("professional");
            node.setDatabaseType(platform.getName());
            node.setDatabaseVersion(platform.getSqlTemplate().getDatabaseProductVersion());
            nodeService.insertIdentity(node, java.util.UUID.randomUUID().toString().replace("-", ""));
        }
        // The built-in channels the console names, when missing; reload and file sync ones carry their flags.
        String[] channels = { Constants.CHANNEL_DEFAULT, Constants.CHANNEL_CONFIG, Constants.CHANNEL_RELOAD,
                Constants.CHANNEL_HEARTBEAT, Constants.CHANNEL_DYNAMIC, Constants.CHANNEL_MONITOR,
                Constants.CHANNEL_FILESYNC, Constants.CHANNEL_FILESYNC_RELOAD };
        for (int i = 0; i < channels.length; i++) {
            if (configurationService.getChannel(channels[i]) == null) {
                org.norsator.symmetric.model.Channel channel = new org.norsator.symmetric.model.Channel(channels[i], i);
                channel.setReloadFlag(channels[i].contains(Constants.CHANNEL_RELOAD));
                channel.setFileSyncFlag(channels[i].startsWith(Constants.CHANNEL_FILESYNC));
                configurationService.saveChannel(channel, true);
            }
        }
        setup = true;
    }

    @Override
    public synchronized void start() {
        if (started || starting) {
            return;
        }
        starting = true;
        try {
            extensionService.refresh();
            setup();
            if (registerEngine) {
                REGISTERED_ENGINES.put(getEngineName(), this);
            }
            heartbeat(true);
            jobManager.startJobs();
            lastRestartTime = new Date();
            started = true;
            for (ISymmetricEngineLifecycle listener : extensionService.getExtensionPointList(ISymmetricEngineLifecycle.class)) {
                listener.started(this);
            }
            log.info("Started engine {} as node {}", getEngineName(), getNodeId());
        } catch (RuntimeException e) {
            // a start refused (such as by a lifecycle listener) leaves nothing of the engine running
            jobManager.stopJobs();
            started = false;
            REGISTERED_ENGINES.remove(getEngineName(), this);
            lastException = e;
            log.error("Could not start engine " + getEngineName(), e);
            throw e;
        } finally {
            starting = false;
        }
    }

    @Override
    public synchronized void stop() {
        jobManager.stopJobs();
        if (started) {
            for (ISymmetricEngineLifecycle listener : extensionService.getExtensionPointList(ISymmetricEngineLifecycle.class)) {
                listener.stopped(this);
            }
        }
        started = false;
    }

    public synchronized void destroy() {
        stop();
        jobManager.destroy();
        REGISTERED_ENGINES.remove(getEngineName(), this);
        for (Object source : new Object[] { dataSource, getTargetDialect().getPlatform().getDataSource() }) {
            if (source instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) source).close();
                } catch (Exception e) {
                    log.debug("Could not close the data source", e);
                }
            }
        }
    }

    /** Drops the engine's tables. */
    @Override
    public synchronized void uninstall() {
        uninstall(null);
    }

    /** Drops the engine's tables, telling the listener how many of them are dropped. */
    public synchronized void uninstall(org.norsator.extension.IProcessInfoListener listener) {
        stop();
        List<org.norsator.symmetric.service.impl.BeanTable<?>> tables = new ArrayList<org.norsator.symmetric.service.impl.BeanTable<?>>(EngineTables.getTables());
        Collections.reverse(tables);
        int dropped = 0;
        for (org.norsator.symmetric.service.impl.BeanTable<?> table : tables) {
            try {
                platform.getSqlTemplate().update("drop table " + table.tableName(getTablePrefix()));
            } catch (RuntimeException e) {
                log.debug("Could not drop {}", table.tableName(getTablePrefix()));
            }
            if (listener != null) {
                listener.changeDataCount(tables.size(), ++dropped);
            }
        }
        REGISTERED_ENGINES.remove(getEngineName());
        setup = false;
    }

    @Override
    public String getEngineName() {
        return parameterService.getEngineName();
    }

    @Override
    public String getNodeId() {
        Node node = setup ? nodeService.getCachedIdentity() : null;
        return node == null ? null : node.getNodeId();
    }

    @Override
    public String getSyncUrl() {
        return parameterService.getSyncUrl();
    }

    @Override
    public String getTablePrefix() {
        return parameterService.getTablePrefix();
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isStarting() {
        return starting;
    }

    @Override
    public boolean isInitialized() {
        return setup;
    }

    @Override
    public boolean isRegistered() {
        return setup && nodeService.findIdentityNodeId() != null;
    }

    @Override
    public Throwable getLastException() {
        return lastException;
    }

    @Override
    public Date getLastRestartTime() {
        return lastRestartTime;
    }

    @Override
    public void clearCaches() {
        cacheManager.flushAll();
    }

    @Override
    public void syncTriggers() {
        triggerRouterService.syncTriggers();
    }

    @Override
    public void forceTriggerRebuild() {
        triggerRouterService.syncTriggers(triggerRouterService.getTriggersForCurrentNode(true), null, true, true);
    }

    /** Records this node's host row and tells the heartbeat listeners. */
    @Override
    public void heartbeat(boolean force) {
        Node me = nodeService.findIdentity();
        if (me == null) {
            return;
        }
        NodeHost host = new NodeHost(me.getNodeId(), clusterService.getInstanceId());
        host.refresh(platform, clusterService.getInstanceId());
        host.setHeartbeatTime(new Date());
        host.setLastRestartTime(lastRestartTime != null ? lastRestartTime : new Date());
        nodeService.updateNodeHost(host);
        for (IHeartbeatListener listener : extensionService.getExtensionPointList(IHeartbeatListener.class)) {
            listener.heartbeat(me);
        }
    }

    private File snapshotsDir() {
        return new File(parameterService.getTempDirectory(), "snapshots");
    }

    /** Writes a zip with the engine's parameters (passwords left out) and the row count of each engine table. */
    @Override
    public File snapshot(IProgressListener listener) {
        File dir = snapshotsDir();
        dir.mkdirs();
        File file = new File(dir, getEngineName() + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                + ".zip");
        List<org.norsator.symmetric.service.impl.BeanTable<?>> tables = EngineTables.getTables();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("parameters.properties"));
            OutputStreamWriter writer = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
            TypedProperties all = parameterService.getAllParameters();
            for (String name : new java.util.TreeSet<String>(all.stringPropertyNames())) {
                if (!name.toLowerCase().contains("password")) {
                    writer.write(name + "=" + all.getProperty(name) + "\n");
                }
            }
            writer.flush();
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("table-counts.txt"));
            int i = 0;
            for (org.norsator.symmetric.service.impl.BeanTable<?> table : tables) {
                String name = table.tableName(getTablePrefix());
                writer.write(name + "=" + platform.getSqlTemplate().queryForInt("select count(*) from " + name) + "\n");
                if (listener != null) {
                    listener.checkpoint(getEngineName(), ++i, tables.size());
                }
            }
            writer.flush();
            zip.closeEntry();
        } catch (IOException e) {
            throw new SymmetricException("Could not write the snapshot " + file, e);
        }
        return file;
    }

    @Override
    public List<File> listSnapshots() {
        File[] files = snapshotsDir().listFiles((d, name) -> name.endsWith(".zip"));
        List<File> list = files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
        list.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return list;
    }

    /** The extension service itself, for code that loads the extension points without starting the engine. */
    public ExtensionService getExtensionServiceImpl() {
        return extensionService;
    }

    public TypedProperties getProperties() {
        return properties;
    }

    public File getPropertiesFile() {
        return propertiesFile;
    }

    @Override
    public IDatabasePlatform getDatabasePlatform() {
        return platform;
    }

    @Override
    public ISqlTemplate getSqlTemplate() {
        return platform.getSqlTemplate();
    }

    @Override
    public ISymmetricDialect getSymmetricDialect() {
        return symmetricDialect;
    }

    @Override
    public ISymmetricDialect getTargetDialect() {
        return symmetricDialect.getTargetDialect();
    }

    @Override
    public IParameterService getParameterService() {
        return parameterService;
    }

    @Override
    public INodeService getNodeService() {
        return nodeService;
    }

    @Override
    public IConfigurationService getConfigurationService() {
        return configurationService;
    }

    @Override
    public ITriggerRouterService getTriggerRouterService() {
        return triggerRouterService;
    }

    @Override
    public IOutgoingBatchService getOutgoingBatchService() {
        return outgoingBatchService;
    }

    @Override
    public IIncomingBatchService getIncomingBatchService() {
        return incomingBatchService;
    }

    @Override
    public IDataService getDataService() {
        return dataService;
    }

    @Override
    public IDataLoaderService getDataLoaderService() {
        return dataLoaderService;
    }

    @Override
    public IDataExtractorService getDataExtractorService() {
        return dataExtractorService;
    }

    @Override
    public IRegistrationService getRegistrationService() {
        return registrationService;
    }

    @Override
    public IClusterService getClusterService() {
        return clusterService;
    }

    @Override
    public IStatisticService getStatisticService() {
        return statisticService;
    }

    @Override
    public IFileSyncService getFileSyncService() {
        return fileSyncService;
    }

    @Override
    public ITransformService getTransformService() {
        return transformService;
    }

    @Override
    public ILoadFilterService getLoadFilterService() {
        return loadFilterService;
    }

    @Override
    public IGroupletService getGroupletService() {
        return groupletService;
    }

    @Override
    public IExtensionService getExtensionService() {
        return extensionService;
    }

    @Override
    public IContextService getContextService() {
        return contextService;
    }

    @Override
    public IRouterService getRouterService() {
        return routerService;
    }

    @Override
    public INodeCommunicationService getNodeCommunicationService() {
        return nodeCommunicationService;
    }

    @Override
    public IUpdateService getUpdateService() {
        return updateService;
    }

    @Override
    public IMonitorService getMonitorService() {
        return monitorService;
    }

    @Override
    public IBandwidthService getBandwidthService() {
        return bandwidthService;
    }

    @Override
    public ISecurityService getSecurityService() {
        return securityService;
    }

    @Override
    public IJobManager getJobManager() {
        return jobManager;
    }

    @Override
    public IStatisticManager getStatisticManager() {
        return statisticManager;
    }

    @Override
    public IStagingManager getStagingManager() {
        return stagingManager;
    }

    @Override
    public IConcurrentConnectionManager getConcurrentConnectionManager() {
        return concurrentConnectionManager;
    }

    @Override
    public ITransportManager getTransportManager() {
        return transportManager;
    }

    @Override
    public ICacheManager getCacheManager() {
        return cacheManager;
    }

    @Override
    public IMailService getMailService() {
        return extensionService.getExtensionPoint(IMailService.class);
    }
}
