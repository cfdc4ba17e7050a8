/*
 * Reads the license key from the console license parameter, decodes it with the inherited decoder,
 * and caches its limits and feature flags in instance fields. Every getter first calls
 * checkIfLicenseNeedsReread, so the cache is refreshed once license.cache.time.ms has passed.
 * setSymmetricEngine loads the key; with no engine, limits keep their -1 defaults and instance IDs
 * come from a locally generated cluster ID. A separate static path, isValidLicense, caches one
 * validity result shared by all instances, and rereadLicense and saveLicenseKey clear it.
 * Instance-ID checks compare only the last 12 characters of the key's ID with root node host IDs.
 */
package com.norsator.symmetric.console.license;

import com.norsator.license.LicenseKeyClient;
import com.norsator.symmetric.console.common.ConsoleConstants;

import de.schlichtherle.util.ObfuscatedString;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.service.IClusterService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IOutgoingBatchService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.impl.ClusterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseService extends LicenseKeyClient implements ILicenseService, ISymmetricEngineAware {
    
    private final static Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[] { 
            -8132068138609318520L, -8471788081233389819L, 1487782066783665399L }).toString());
    
    /**
     * Compared with the security.service.class.name system property; commerce keys are accepted or
     * counted valid only when the two match.
     */
    private final static String JMC_SECURITY_CLASS = new ObfuscatedString(new long[] {
            -422604905187876234L, 7724867234075484230L, -4083840689864730050L, 2511736324232412715L,
            4567860309695168590L, 1393490019087810995L }).toString();
    
    /**
     * Right-trimming to this length keeps at most the last 36 characters of an ID.
     */
    private final static int INSTANCE_ID_FULL_SIZE = 36;

    /**
     * Only the last 12 characters of instance IDs are compared, so IDs that differ only in earlier
     * characters still match.
     */
    private final static int INSTANCE_ID_MATCH_SIZE = 12;
    
    public static final long BEFORE_EXPIRE_WARNING = 1000L * 60 * 60 * 24 * 30; // 30 days
    
    public static final long BEFORE_EXPIRE_ERROR = 1000L * 60 * 60 * 24 * 7; // 7 days
    
    /**
     * Grace period after notAfter before a non-evaluation key stops counting as valid and the
     * hard-stop message is logged.
     */
    public static final long AFTER_EXPIRE_HARDSTOP = 1000L * 60 * 60 * 24 * 90; // 90 days

    /**
     * Info-text markers; either one makes a key an evaluation key with no grace period, and TRIAL
     * alone also sets isTrial.
     */
    public static final String POC = "POC";

    public static final String TRIAL = "Trial";

    /**
     * Shared by all instances; null means not yet computed, so the next isValidLicense call
     * recomputes it.
     */
    protected static Boolean isValidLicense = null;

    /**
     * Time of the last expiration log line, shared so logLicenseExpiration rate-limits across all
     * callers.
     */
    protected static long lastLogTime = 0;
    
    private ISymmetricEngine engine;

    /**
     * The -1 defaults stay until a key decodes successfully.
     */
    private int maxRows = -1;
    
    private int maxTables = -1;
    
    private int maxNodes = -1;
    
    private int maxGroups = -1;
    
    private int mobileMultiplier = 1; 
    
    private boolean isCompareRepair;
    
    private boolean isFileSync;
    
    private boolean isTrial;
    
    private boolean isCommerce;

    /**
     * Updated only when decoding succeeds, so an undecodable key is retried on every getter call.
     */
    private long lastRereadLicense;

    /**
     * Fields are overwritten only when a key decodes; with no engine or a bad key the previous
     * values stay, but the shared validity cache is cleared either way.
     */
    public void rereadLicense() {
        if (engine != null) {
            String keyStr = engine.getParameterService().getString(ConsoleConstants.PARAM_CONSOLE_LICENSE_KEY);
            LicenseKey licenseKey = decodeLicenseKey(keyStr, LicenseKey.class);
            if (licenseKey != null) {
                maxNodes = licenseKey.getMaxNodes();
                maxRows = licenseKey.getMaxRows();
                maxTables = licenseKey.getMaxTables();
                maxGroups = licenseKey.getMaxGroups();
                mobileMultiplier = licenseKey.getMobileMultiplier();
                isTrial = licenseKey.getInfo() != null && licenseKey.getInfo().contains(TRIAL);
                // Compare-repair needs the flag or a trial, an unexpired key, a maintenance build
                // time of 0 or not older than this build, a valid subject and a matching instance
                // ID.
                isCompareRepair = (licenseKey.isCompareRepair() || isTrial) && !licenseKey.isExpired() && 
                        (licenseKey.getMaxBuildTime() == 0 || licenseKey.getMaxBuildTime() >= Version.getBuildTime()) 
                        && licenseKey.isValidSubject() && isValidInstanceId(licenseKey);
                // File sync is on for every non-commerce key, and for commerce keys only when the
                // key includes it.
                isFileSync = licenseKey.isFileSync() || !licenseKey.isCommerce();
                isCommerce = licenseKey.isCommerce();
                lastRereadLicense = System.currentTimeMillis();
            }
        }
        isValidLicense = null;
    }

    /**
     * Synchronized so concurrent getters wait for a single reread. Example: with
     * license.cache.time.ms at 60000, a getter called 61 seconds after the last successful read
     * rereads the key.
     */
    protected synchronized void checkIfLicenseNeedsReread() {
        if (engine != null && System.currentTimeMillis() - lastRereadLicense > 
                engine.getParameterService().getLong("license.cache.time.ms")) {
            rereadLicense();
        }
    }
    
    public boolean isValidInstanceId(LicenseKey key) {
        if (key == null || key.getMaxBuildTime() <= 0) {
            // Ignore instance ID for non-perpetual
            return true;
        }
        // An ID shorter than 12 characters is used whole, and a null one becomes empty so the
        // equals calls below cannot fail.
        String keyInstanceId = StringUtils.defaultString(StringUtils.right(key.getInstanceId(), INSTANCE_ID_MATCH_SIZE));
        if (engine == null) {
            // Without an engine, the key is compared with a locally generated instance ID.
            String instanceId = StringUtils.right(ClusterService.initInstanceId(new ClusterInstanceGenerator()), INSTANCE_ID_MATCH_SIZE);
            return StringUtils.equals(keyInstanceId, instanceId);
        } else if (engine.getParameterService().isRegistrationServer()) {
            // If no root host row for this server exists yet, heartbeat batches not in OK are set
            // to OK and a heartbeat is forced before the lookup is retried.
            String instanceId = StringUtils.right(findRootNodeHostInstanceId(), INSTANCE_ID_MATCH_SIZE);
            if (StringUtils.isBlank(instanceId)) {
                markAllHeartbeatBatchesOk();
                engine.heartbeat(true);
                instanceId = StringUtils.right(findRootNodeHostInstanceId(), INSTANCE_ID_MATCH_SIZE);
            }
            // Clustered: any root node host with a matching ID is enough.
            if (engine.getClusterService().isClusteringEnabled()) {
                List<NodeHost> rootNodeHosts = findAllRootNodeHosts();
                if (rootNodeHosts != null) {
                    for (NodeHost host : rootNodeHosts) {
                        if (keyInstanceId.equals(StringUtils.right(host.getInstanceId(), INSTANCE_ID_MATCH_SIZE))) {
                            return true;
                        }
                    }
                }
            } else {
                // Unclustered: the key must match both the cluster service's instance ID and the
                // root host ID found above; a null host ID fails.
                String lockInstanceId = StringUtils.right(engine.getClusterService().getInstanceId(), INSTANCE_ID_MATCH_SIZE);
                return keyInstanceId.equals(lockInstanceId) && keyInstanceId.equals(instanceId);
            }
        } else {
            // Other nodes accept the key if any root node host matches.
            List<NodeHost> rootNodeHosts = findAllRootNodeHosts();
            if (rootNodeHosts != null) {
                for (NodeHost host : rootNodeHosts) {
                    if (keyInstanceId.equals(StringUtils.right(host.getInstanceId(), INSTANCE_ID_MATCH_SIZE))) {
                        return true;
                    }
                }
            }
        }
        // Reached when clustering is on and no root host matched, or when no root host matched on
        // a non-registration node.
        return false;
    }
    
    /**
     * Loads heartbeat-channel outgoing batches in every status except OK and saves them back with
     * status OK.
     */
    private void markAllHeartbeatBatchesOk() {
        IOutgoingBatchService outgoingBatchService = engine.getOutgoingBatchService();
        List<String> channelIdList = new ArrayList<String>();
        channelIdList.add("heartbeat");
        List<Status> statusList = new ArrayList<Status>();
        for (Status status : Status.values()) {
            if (!status.equals(Status.OK)) {
                statusList.add(status);
            }
        }
        List<OutgoingBatch> heartbeatBatchList = outgoingBatchService.listOutgoingBatches(
                new ArrayList<String>(), channelIdList, statusList,
                new ArrayList<Long>(0), -1, null, -1, true);
        for (OutgoingBatch heartbeatBatch : heartbeatBatchList) {
            heartbeatBatch.setStatus(Status.OK);
        }
        outgoingBatchService.updateOutgoingBatches(heartbeatBatchList);
    }

    /**
     * Returns the full 36-character ID: the cluster instance ID on a registration server,
     * otherwise the root host ID found below, which may be null.
     */
    public String getRootNodeInstanceId() {
        if (engine == null) {
            return StringUtils.right(ClusterService.initInstanceId(new ClusterInstanceGenerator()), INSTANCE_ID_FULL_SIZE);
        }
        IClusterService clusterService = engine.getClusterService();
        String instanceId = null;
        if (engine.getParameterService().isRegistrationServer()) {
            instanceId = StringUtils.right(clusterService.getInstanceId(), INSTANCE_ID_FULL_SIZE);
        } else {
            instanceId = findRootNodeHostInstanceId();
        }
        return instanceId;
    }
    
    /**
     * On a registration server, returns only the root host whose ID equals this server's;
     * elsewhere, the first root host listed. Null when there is no root node or no match.
     */
    private String findRootNodeHostInstanceId() {
        INodeService nodeService = engine.getNodeService();
        Node rootNode = nodeService.findRootNode();
        boolean isRegistrationServer = engine.getParameterService().isRegistrationServer();
        String instanceId = StringUtils.right(engine.getClusterService().getInstanceId(), INSTANCE_ID_FULL_SIZE);
        if (rootNode != null) {
            for (NodeHost host : nodeService.findNodeHosts(rootNode.getNodeId())) {
                String hostInstanceId = StringUtils.right(host.getInstanceId(), INSTANCE_ID_FULL_SIZE);
                if (!isRegistrationServer || instanceId.equals(hostInstanceId)) {
                    return hostInstanceId;
                }
            }
        }
        return null;
    }
    
    private List<NodeHost> findAllRootNodeHosts() {
        INodeService nodeService = engine.getNodeService();
        Node rootNode = nodeService.findRootNode();
        if (rootNode != null) {
            return nodeService.findNodeHosts(rootNode.getNodeId());
        }
        return null;
    }
    
    /**
     * Checks run in order and the first failure's message is returned.
     */
    public String validateLicenseKey(LicenseKey key) {
        String message = null;
        if (key == null) {
            message = "Invalid key.  Make sure you are pasting all of the license key text.";
        } else if (key.isExpired()) {
            message = "Cannot install a license key that has already expired.";
        } else if (key.getMaxBuildTime() > 0 && Version.getBuildTime() > key.getMaxBuildTime()) {
            message = "Cannot install a license key that has a maintenance date older than the software version.";
        } else if (!isValidInstanceId(key)) {
            // isValidInstanceId only fails here when the max build time is positive, so a blank ID
            // gets its own message.
            if (StringUtils.isBlank(key.getInstanceId())) {
                message = "This software version requires a perpetual license key to include the instance ID.";
            } else {
                message = "Cannot install a license key that is assigned to another server instance.";
            }
        } else if (!key.isValidSubject()) {
            message = "Cannot install a license key from another product.  Use a SymmetricDS license key.";
        } else if (key.isCommerce() && !JMC_SECURITY_CLASS.equals(System.getProperty("security.service.class.name"))) {
            message = "Cannot install a license key from another product.  Use a SymmetricDS license key.";
        }
        return message;
    }

    /**
     * Computed once and kept in the static field until cleared. Evaluation keys are valid only
     * until notAfter, others for AFTER_EXPIRE_HARDSTOP longer. Example: a non-evaluation key whose
     * notAfter was 10 days ago is valid, one from 100 days ago is not; a null key is never valid.
     */
    public static boolean isValidLicense(IParameterService parameterService) {
        if (isValidLicense == null) {
            String keyStr = parameterService.getString(ConsoleConstants.PARAM_CONSOLE_LICENSE_KEY);
            LicenseKey key = decodeLicenseKey(keyStr, LicenseKey.class);
            boolean isEval = key != null && key.getInfo() != null && (key.getInfo().contains(POC) || key.getInfo().contains(TRIAL));
            isValidLicense = key != null && key.isValidSubject() && ((isEval && System.currentTimeMillis() < key.getNotAfter().getTime()) || 
                    (!isEval && System.currentTimeMillis() < key.getNotAfter().getTime() + AFTER_EXPIRE_HARDSTOP)) 
                    && (!key.isCommerce() || JMC_SECURITY_CLASS.equals(System.getProperty("security.service.class.name")));
        }
        return isValidLicense;
    }
    
    /**
     * Logs at most one line per window: every 4 hours from 7 days before expiry on, daily during
     * the 30-day warning period. Example: 20 days before notAfter only the warn branch can fire,
     * and only if a day has passed since the last log.
     */
    public static void logLicenseExpiration(IParameterService parameterService) {
        String keyStr = parameterService.getString(ConsoleConstants.PARAM_CONSOLE_LICENSE_KEY);
        LicenseKey key = decodeLicenseKey(keyStr, LicenseKey.class);
        if (key == null) {
            return;
        }
        long notAfter = key.getNotAfter().getTime();
        long now = System.currentTimeMillis();
        if (now > notAfter + AFTER_EXPIRE_HARDSTOP && now - lastLogTime > DateUtils.MILLIS_PER_HOUR * 4) {
            log.error("License expired on {}, so professional features are disabled", key.getNotAfter());
            lastLogTime = now;
        } else if (now > notAfter && now - lastLogTime > DateUtils.MILLIS_PER_HOUR * 4) {
            log.error("License expired on {} and professional features will be disabled on {}", 
                    key.getNotAfter(), new Date(key.getNotAfter().getTime() + AFTER_EXPIRE_HARDSTOP));
            lastLogTime = now;
        } else if (now > notAfter - BEFORE_EXPIRE_ERROR && now - lastLogTime > DateUtils.MILLIS_PER_HOUR * 4) {
            log.error("License will expire on {}", key.getNotAfter());
            lastLogTime = now;
        } else if (now > notAfter - BEFORE_EXPIRE_WARNING && now - lastLogTime > DateUtils.MILLIS_PER_DAY) {
            log.warn("License will expire on {}", key.getNotAfter());
            lastLogTime = now;
        }
    }
    
    /**
     * Clears only the shared validity cache; the instance fields pick up the new key on the next
     * reread.
     */
    public void saveLicenseKey(String serialNumber, String user) {
        engine.getParameterService().saveParameter("ALL", "ALL", ConsoleConstants.PARAM_CONSOLE_LICENSE_KEY, serialNumber, user);
        markProConfig();
        isValidLicense = null;
    }
    
    /**
     * For an evaluation key, writes notAfter as days since the epoch plus one into the heartbeat
     * channel description, so day 19000 gives "19001". For other keys, an all-digit description is
     * cleared. Nothing happens if there is no heartbeat channel.
     */
    public void markProConfig() {
        Map<String, Channel> channels = engine.getConfigurationService().getChannels(false);
        Channel channel = channels.get("heartbeat");
        if (channel != null) {
            String keyString = engine.getParameterService().getString(ConsoleConstants.PARAM_CONSOLE_LICENSE_KEY);
            LicenseKey key = decodeLicenseKey(keyString, LicenseKey.class);
            if (key != null && key.getInfo() != null && (key.getInfo().contains(POC) || key.getInfo().contains(TRIAL))) {
                channel.setDescription(String.valueOf(key.getNotAfter().getTime() / DateUtils.MILLIS_PER_DAY + 1));
                engine.getConfigurationService().saveChannel(channel, true);
            } else if (StringUtils.isNumeric(channel.getDescription())) {
                channel.setDescription(null);
                engine.getConfigurationService().saveChannel(channel, true);
            }
        }
    }
    
    /**
     * Each getter rereads first when the cache time has passed, then returns the cached field.
     */
    public int getMaxNodes() {
        checkIfLicenseNeedsReread();
        return maxNodes;
    }
    
    public int getMaxTables() {
        checkIfLicenseNeedsReread();
        return maxTables;
    }

    public int getMaxRows() {
        checkIfLicenseNeedsReread();
        return maxRows;
    }
    
    public int getMaxGroups() {
        checkIfLicenseNeedsReread();
        return maxGroups;
    }

    public int getMobileMultiplier() {
        checkIfLicenseNeedsReread();
        return mobileMultiplier;
    }
    
    public boolean isCompareRepair() {
        checkIfLicenseNeedsReread();
        return isCompareRepair;
    }
    
    public boolean isFileSync() {
        checkIfLicenseNeedsReread();
        return isFileSync;
    }
    
    public boolean isTrial() {
        checkIfLicenseNeedsReread();
        return isTrial;
    }
    
    /**
     * Without an engine, the answer comes from the system property alone instead of from the key.
     */
    public boolean isCommerce() {
        if (engine != null) {
            checkIfLicenseNeedsReread();
            return isCommerce;
        }
        return JMC_SECURITY_CLASS.equals(System.getProperty("security.service.class.name"));        
    }

    /**
     * Setting the engine loads the key at once, so getters have values before the cache time first
     * runs out.
     */
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        rereadLicense();        
    }

}
