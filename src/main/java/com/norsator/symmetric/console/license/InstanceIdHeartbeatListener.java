/*
 * Heartbeat extension that logs license expiry and, on a registration server, keeps this host's
 * instance ID ending in a current MAC address. Each heartbeat finds this node's host row by host
 * name, and in a cluster also by the cluster instance ID. It replaces the last 12 characters of
 * the row's instance ID with a MAC chosen by findMacAddress, then saves the row.
 * setSymmetricEngine must run before the first heartbeat. LicenseServiceImpl matches license keys
 * against the suffix written here.
 */
package com.norsator.symmetric.console.license;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.IHeartbeatListener;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.service.INodeService;
import org.norsator.util.AppUtils;

public class InstanceIdHeartbeatListener implements IBuiltInExtensionPoint, IHeartbeatListener, ISymmetricEngineAware {

    private ISymmetricEngine symmetricEngine;

    @Override
    public void heartbeat(Node me) {
        // This runs on every node, before the registration-server check returns early.
        LicenseService.logLicenseExpiration(symmetricEngine.getParameterService());
        if (!symmetricEngine.getParameterService().isRegistrationServer()) {
            return;
        }
        INodeService nodeService = symmetricEngine.getNodeService();
        // The host name is cut to 60 characters before it is compared with the stored host names.
        String hostName = StringUtils.left(AppUtils.getHostName(), 60);
        String clusterInstanceId = symmetricEngine.getClusterService().getInstanceId();
        boolean isClustered = symmetricEngine.getClusterService().isClusteringEnabled();
        NodeHost nodeHost = null;
        for (NodeHost host : nodeService.findNodeHosts(me.getNodeId())) {
            // In a cluster the host name alone is not enough: the stored instance ID must also
            // equal this instance's cluster ID. The first match wins.
            if (host.getHostName().equals(hostName) && (!isClustered || clusterInstanceId.equals(host.getInstanceId()))) {
                nodeHost = host;
                break;
            }
        }
        if (nodeHost != null) {
            // This is null when the stored ID is null, because StringUtils.right returns null for
            // null input. An ID shorter than 12 characters is returned whole.
            String oldMac = StringUtils.right(nodeHost.getInstanceId(), 12);
            // The current suffix is passed as the preferred MAC, so it is kept while this machine
            // still has that interface and the ID does not switch between interfaces.
            String newMac = findMacAddress(oldMac);
            // The ID is rewritten only when none is stored, or when a 12-character MAC was found
            // that differs from the stored one.
            if (oldMac == null || (newMac != null && newMac.length() == 12 && !newMac.equals(oldMac))) {
                String instanceId = nodeHost.getInstanceId();
                if (StringUtils.isBlank(instanceId)) {
                    // Same shape as ClusterInstanceGenerator: 23-character host prefix, "-", then a
                    // 36-character UUID.
                    instanceId = StringUtils.left(hostName, 23) + "-" + UUID.randomUUID().toString();
                }
                // Everything but the last 12 characters is kept: a 60-character ID keeps its first
                // 48 and gets the new MAC.
                instanceId = instanceId.substring(0, instanceId.length() - 12) + newMac;
                nodeHost.setInstanceId(instanceId);
                // The row is saved only when it changed, so an unchanged heartbeat makes no
                // database write.
                nodeService.updateNodeHost(nodeHost);
            }
        }
    }

    @Override
    public long getTimeBetweenHeartbeatsInSeconds() {
        // Runs every second, so logLicenseExpiration limits how often it actually logs.
        return 1;
    }

    /**
     * Find the MAC address of this computer, and return it as hex characters, or null if
     * none could be found.
     */
    private String findMacAddress(String preferredMacAddress) {
        String macAddress = null;
        // First pass: keep the preferred MAC if any 6-byte interface still has it. A socket error
        // only moves on to the second pass.
        if (preferredMacAddress != null) {
            try {
                Enumeration<NetworkInterface> ifcs = NetworkInterface.getNetworkInterfaces();
                while (ifcs.hasMoreElements()) {
                    NetworkInterface ifc = ifcs.nextElement();
                    if (ifc.getHardwareAddress() != null && ifc.getHardwareAddress().length == 6) {
                        // Hex.encodeHex gives lowercase characters, and 6 bytes become 12, which
                        // matches the suffix length used elsewhere.
                        String currentMacAddress = new String(Hex.encodeHex(ifc.getHardwareAddress()));
                        if (preferredMacAddress.equals(currentMacAddress)) {
                            macAddress = currentMacAddress;
                            break;
                        }
                    }
                }
            } catch (SocketException e) {
            }
        }
        // Second pass: take the first 6-byte interface that is not loopback, virtual or
        // point-to-point and whose display name, upper-cased, does not contain DOCKER, VMWARE or
        // VIRTUAL.
        if (macAddress == null) {
            try {
                Enumeration<NetworkInterface> ifcs = NetworkInterface.getNetworkInterfaces();
                while (ifcs.hasMoreElements()) {
                    NetworkInterface ifc = ifcs.nextElement();
                    String name = StringUtils.trimToEmpty(ifc.getDisplayName()).toUpperCase();
                    if (!ifc.isLoopback() && !ifc.isVirtual() && !ifc.isPointToPoint() && ifc.getHardwareAddress() != null
                            && ifc.getHardwareAddress().length == 6 && !name.contains("DOCKER") && !name.contains("VMWARE")
                            && !name.contains("VIRTUAL")) {
                        macAddress = new String(Hex.encodeHex(ifc.getHardwareAddress()));
                        break;
                    }
                }
            } catch (SocketException e) {
            }
        }
        return macAddress;
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        // This must be set before heartbeat runs, because heartbeat uses the engine at once.
        this.symmetricEngine = engine;
    }

}
