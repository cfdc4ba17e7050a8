/*
 * Reads the stored license key from the engine's parameters, keeps its limits, and checks keys
 * against this server's instance ID. Instance IDs are compared by their last 12 characters. The
 * key's side comes from its description. The other side comes from a freshly generated ID, the
 * cluster service, or the root node's host rows. validateKey runs its checks in order and returns
 * the first failing message, or null. The isLicensed result is cached in a static field that every
 * instance shares until reload clears it, and logExpiryWarnings throttles its output through a
 * static timestamp.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.license.ClusterInstanceGenerator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.service.IClusterService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.impl.ClusterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.ui.common.ConsoleController;

public class LicenseServiceImpl extends LicenseKeyReader implements LicenseService {
    private static final Logger LOG = LoggerFactory.getLogger("LicenseService");

    /**
     * The right-most 36 characters are what getInstanceId2 and findRootInstanceId return and
     * compare.
     */
    private static final int INSTANCE_ID_LENGTH = 36; // size of GUID
    /**
     * Only this suffix is matched in isValidForInstance; InstanceIdHeartbeatListener writes a
     * 12-character hex MAC into it.
     */
    private static final int MAC_LENGTH = 12; // size of MAC Address encoded as hex

    /**
     * The L on the last factor makes the product long: 90 days is 7,776,000,000 ms, which is past
     * the int limit of 2,147,483,647.
     */
    public static final long THIRTY_DAYS_MILLIS = 30 * 24 * 60 * 60 * 1000L;
    public static final long SEVEN_DAYS_MILLIS = 7 * 24 * 60 * 60 * 1000L;
    public static final long NINETY_DAYS_MILLIS = 90 * 24 * 60 * 60 * 1000L;

    /**
     * Null means not yet computed. isLicensed fills it and reload resets it, for every instance at
     * once since it is static.
     */
    protected static Boolean cachedLicenseValid;
    /**
     * Time of the last expiry log line. It starts at 0, so the first call that falls in a warning
     * window logs.
     */
    protected static long lastLogTime;

    private ConsoleController controller;

    /**
     * These defaults are kept when reload finds no engine or no parsable key.
     */
    private int clusterSize = -1;
    private int hostCount = -1;
    private int nodeCount = -1;
    private int licenseTier = 1;

    public LicenseServiceImpl(ConsoleController controller) {
        this.controller = controller;
        // The limits are loaded here so the getters have values as soon as the object exists.
        reload();
    }

    @Override
    public void reload() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        if (engine != null) {
            String keyStr = engine.getParameterService().getString(ConsoleConstants.encodedTextA);
            // A null result leaves the previous limits in place instead of resetting them to the
            // defaults.
            LicenseKey licenseKey = parseLicenseKeyAs(keyStr, LicenseKey.class);
            if (licenseKey != null) {
                nodeCount = licenseKey.getNodeCount();
                clusterSize = licenseKey.getClusterSize();
                hostCount = licenseKey.getHostCount();
                licenseTier = licenseKey.getLicenseTier();
            }
        }
        // Clearing this makes the next isLicensed call parse the key again, even when no engine
        // was available here.
        cachedLicenseValid = null;
    }

    @Override
    public boolean isValidForInstance(LicenseKey key) {
        // A null key also returns true here; validateKey rejects a null key before it gets this
        // far.
        if (key == null || key.getConsumerAmount() <= 0) {
            // Don't check instance id when maintenance date is not available
            return true;
        } else {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            // A missing description becomes an empty string, so the equals calls below always have
            // a non-null receiver.
            String keyInstanceId = StringUtils.defaultString(StringUtils.right(key.getDescription(), MAC_LENGTH));
            if (engine == null) {
                // With no engine, the key is compared with a newly generated ID instead of stored
                // data.
                String instanceId = StringUtils.right(ClusterService.initInstanceId(new ClusterInstanceGenerator()), MAC_LENGTH);
                return StringUtils.equals(keyInstanceId, instanceId);
            } else {
                // On a registration server, if the root host ID is blank, a heartbeat is forced so
                // that listeners such as InstanceIdHeartbeatListener can write host rows, and the
                // lookup is tried again.
                if (engine.getParameterService().isRegistrationServer()) {
                    String databaseInstanceId = StringUtils.right(findRootInstanceId(), MAC_LENGTH);
                    if (StringUtils.isBlank(databaseInstanceId)) {
                        engine.heartbeat(true);
                        databaseInstanceId = StringUtils.right(findRootInstanceId(), MAC_LENGTH);
                    }
                    // When clustering is off, the key must match both the local cluster-service ID
                    // and the database host ID. For example, a key suffix aabbccddeeff passes only
                    // if both suffixes equal it.
                    if (!engine.getClusterService().isClusteringEnabled()) {
                        String fileInstanceId = StringUtils.right(engine.getClusterService().getInstanceId(), MAC_LENGTH);
                        return (keyInstanceId.equals(fileInstanceId) && keyInstanceId.equals(databaseInstanceId));
                    }
                }
                // Clustered registration servers and all other nodes accept the key if the suffix
                // of any root host matches it.
                List<NodeHost> rootNodeHosts = findRootNodeHosts();
                if (rootNodeHosts != null) {
                    for (NodeHost host : rootNodeHosts) {
                        if (keyInstanceId.equals(StringUtils.right(host.getInstanceId(), MAC_LENGTH))) {
                            return true;
                        }
                    }
                }
                // The key is rejected when there is no root node or no host matches.
                return false;
            }
        }
    }

    @Override
    public String getInstanceId2() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        if (engine == null) {
            // With no engine, this returns the last 36 characters of a freshly generated ID.
            return StringUtils.right(ClusterService.initInstanceId(new ClusterInstanceGenerator()), INSTANCE_ID_LENGTH);
        } else {
            IClusterService clusterService = engine.getClusterService();
            String instanceId = null;
            // A registration server reports its own cluster-service ID. Other nodes report the
            // root host ID, which can be null.
            if (engine.getParameterService().isRegistrationServer()) {
                instanceId = StringUtils.right(clusterService.getInstanceId(), INSTANCE_ID_LENGTH);
            } else {
                instanceId = findRootInstanceId();
            }
            return instanceId;
        }
    }

    /**
     * This needs a non-null engine; both callers call it only inside their engine-present
     * branches.
     */
    private String findRootInstanceId() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        INodeService nodeService = engine.getNodeService();
        Node rootNode = nodeService.findRootNode();
        boolean isRegistrationServer = engine.getParameterService().isRegistrationServer();
        String instanceId = StringUtils.right(engine.getClusterService().getInstanceId(), INSTANCE_ID_LENGTH);
        if (rootNode != null) {
            for (NodeHost host : nodeService.findNodeHosts(rootNode.getNodeId())) {
                String hostInstanceId = StringUtils.right(host.getInstanceId(), INSTANCE_ID_LENGTH);
                // A node that is not a registration server takes the first root host. A
                // registration server takes only the host whose 36-character suffix equals its own
                // cluster ID.
                if (!isRegistrationServer || instanceId.equals(hostInstanceId)) {
                    return hostInstanceId;
                }
            }
        }
        // Null when there is no root node or no host qualifies.
        return null;
    }

    /**
     * Returns null rather than an empty list when there is no root node, and isValidForInstance
     * checks for that.
     */
    private List<NodeHost> findRootNodeHosts() {
        INodeService nodeService = controller.getSymmetricEngine().getNodeService();
        Node rootNode = nodeService.findRootNode();
        if (rootNode != null) {
            return nodeService.findNodeHosts(rootNode.getNodeId());
        }
        return null;
    }

    /**
     * The order matters. The null check guards every later call on key, and the instance check
     * runs only for keys that passed the expiry and build-time checks. A null result means the key
     * is accepted.
     */
    @Override
    public String validateKey(LicenseKey key) {
        String message = null;
        if (key == null) {
            message = controller.getMessage("Invalid key.  Make sure you are pasting all of the license key text."); 
        } else if (key.isPersistent()) {
            message = controller.getMessage("Cannot install a license key that has already expired.");
        } else if (key.getConsumerAmount() > 0 && Version.getBuildTime() > key.getConsumerAmount()) {
            message = controller.getMessage("Cannot install a license key that has a maintenance date older than the software version.");
        } else if (!isValidForInstance(key)) {
            // A blank description leaves the key with no instance suffix to match, so a different
            // message is chosen.
            if (StringUtils.isBlank(key.getDescription())) {
                message = controller.getMessage("This software version requires a perpetual license key to include the instance ID."); 
            } else {
                message = controller.getMessage("Cannot install a license key that is assigned to another server instance."); 
            }
        } else if (!key.isSymmetricLicense()) {
            message = controller.getMessage("Cannot install a license key from another product.  Use a SymmetricDS license key."); 
        }
        return message;
    }

    /**
     * The result is computed once and then cached. A key counts until 90 days past its not-after
     * date: one ending on day 0 is accepted until day 90.
     */
    public static boolean isLicensed(IParameterService parameterService) {
        if (cachedLicenseValid == null) {
            String keyStr = parameterService.getString(ConsoleConstants.encodedTextA);
            LicenseKey key = parseLicenseKeyAs(keyStr, LicenseKey.class);
            // A null key stops the expression before getNotAfter is called.
            cachedLicenseValid = key != null && key.isSymmetricLicense() &&
                    System.currentTimeMillis() < key.getNotAfter().getTime() + NINETY_DAYS_MILLIS;
        }
        return cachedLicenseValid;
    }

    /**
     * Each call logs at most one message, checking the most severe window first. Each branch logs
     * only if enough time has passed since lastLogTime.
     */
    public static void logExpiryWarnings(IParameterService parameterService) {
        String keyStr = parameterService.getString(ConsoleConstants.encodedTextA);
        LicenseKey key = parseLicenseKeyAs(keyStr, LicenseKey.class);
        if (key == null) {
            return;
        }
        long notAfter = key.getNotAfter().getTime();
        long now = System.currentTimeMillis();
        // More than 90 days past expiry, an error is logged at most every 4 hours (14,400,000 ms).
        // If the last log was 3 hours ago, nothing is written.
        if (now > notAfter + NINETY_DAYS_MILLIS && (now - lastLogTime) > (4 * 60 * 60 * 1000)) {
            LOG.error("License expired on {}, so professional features are disabled", key.getNotAfter());
            lastLogTime = now;
        } else if (now > notAfter && (now - lastLogTime) > (4 * 60 * 60 * 1000)) {
            LOG.error("License expired on {} and professional features will be disabled on {}",
                    key.getNotAfter(), new Date(key.getNotAfter().getTime() + NINETY_DAYS_MILLIS));
            lastLogTime = now;
        } else if (now > notAfter - SEVEN_DAYS_MILLIS && (now - lastLogTime) > (4 * 60 * 60 * 1000)) {
            LOG.error("License will expire on {}", key.getNotAfter());
            lastLogTime = now;
        } else if (now > notAfter - THIRTY_DAYS_MILLIS && (now - lastLogTime) > (24 * 60 * 60 * 1000)) {
            LOG.warn("License will expire on {}", key.getNotAfter());
            lastLogTime = now;
        }
    }

    @Override
    public int getNodeCount() {
        return nodeCount;
    }
    @Override
    public int getHostCount() {
        return hostCount;
    }
    @Override
    public int getClusterSize() {
        return clusterSize;
    }
    @Override
    public int getLicenseTier() {
    	return licenseTier;
    }

}
