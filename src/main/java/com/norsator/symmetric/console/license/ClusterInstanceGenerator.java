/*
 * Builds and checks a node's cluster instance id: the host name cut to 23 characters, a dash, then
 * a random UUID whose last 12 characters become this machine's MAC address in hex when one is
 * found. isValid reads those 12 characters back and compares them with the interfaces found now.
 */
package com.norsator.symmetric.console.license;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.service.IClusterInstanceGenerator;
import org.norsator.util.AppUtils;

public class ClusterInstanceGenerator implements IBuiltInExtensionPoint, IClusterInstanceGenerator {

    @Override
    public String generateInstanceId() {
        String hostName = AppUtils.getHostName();
        String guid = UUID.randomUUID().toString();
        String mac = findMacAddress(null);
        if (mac != null && mac.length() == 12) {
            // The first 24 characters of a UUID run through its fourth dash, so the MAC replaces
            // the last group and the UUID part stays 36 characters long.
            guid = guid.substring(0, 24) + mac;
        }
        // A host name of any length contributes at most 23 characters, so the id is at most 60
        // characters.
        return StringUtils.left(hostName, 23) + "-" + guid;
    }

    @Override
    public boolean isValid(String instanceId) {
        if (instanceId != null) {
            // The last 12 characters of any id are taken as its MAC. If this machine has that
            // interface, the check passes; otherwise the fallback interface is compared, and a
            // different address makes the id invalid.
            String oldMac = StringUtils.right(instanceId, 12);
            String newMac = findMacAddress(oldMac);
            if (newMac != null) {
                return newMac.equals(oldMac);
            }
        }
        // A null id, or a machine where no MAC can be read, counts as valid.
        return true;
    }

    /**
     * Find the MAC address of this computer, and return it as hex characters, or null if
     * none could be found.
     */
    private String findMacAddress(String preferredMacAddress) {
        String macAddress = null;
        // Looking for the expected MAC first lets a machine with several adapters keep validating
        // an id built from any of them, not only from the first adapter listed.
        if (preferredMacAddress != null) {
            try {
                Enumeration<NetworkInterface> ifcs = NetworkInterface.getNetworkInterfaces();
                while (ifcs.hasMoreElements()) {
                    NetworkInterface ifc = ifcs.nextElement();
                    if (ifc.getHardwareAddress() != null && ifc.getHardwareAddress().length == 6) {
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
        // The fallback is the first 6-byte interface that is not loopback, virtual or
        // point-to-point and whose upper-cased display name contains none of DOCKER, VMWARE or
        // VIRTUAL. A SocketException from either pass is swallowed, which can leave null.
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

}
