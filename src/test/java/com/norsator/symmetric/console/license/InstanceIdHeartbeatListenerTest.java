package com.norsator.symmetric.console.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ext.IHeartbeatListener;
import org.norsator.symmetric.service.impl.ClusterService;

/**
 * The engine's heartbeat runs the licence heartbeat listener (an extension point named in
 * META-INF/services): on the registration server it puts this machine's MAC at the end of the
 * host row's instance id. No licence key is installed, so its expiry warning has nothing to log.
 */
class InstanceIdHeartbeatListenerTest {

    @Test
    void heartbeatOnTheRegistrationServerPutsThisMachinesMacInTheHostsInstanceId(@TempDir Path home) throws Exception {
        Set<String> macs = new HashSet<>();
        for (NetworkInterface ifc : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ifc.getHardwareAddress() != null && ifc.getHardwareAddress().length == 6) {
                macs.add(new String(Hex.encodeHex(ifc.getHardwareAddress())));
            }
        }
        assumeFalse(macs.isEmpty(), "this machine has no MAC address");

        // an installation id made on another machine (a copied install): its last 12 characters are no MAC of this one
        Field field = ClusterService.class.getDeclaredField("instanceId");
        field.setAccessible(true);
        Object saved = field.get(null);
        String copied = "0f8e6c8a-1b2c-4d3e-8f90-a1b2c3d4e5f6";
        field.set(null, copied);
        Properties properties = new Properties();
        properties.setProperty("engine.name", "heartbeat-" + System.nanoTime());
        properties.setProperty("sym.home", home.toString());
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:heartbeat" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        for (String job : List.of("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush",
                "initial.load.queue", "initial.load.extract", "file.sync.tracker")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        ClientSymmetricEngine engine = new ClientSymmetricEngine(properties, false);
        try {
            engine.start();
            List<IHeartbeatListener> listeners = engine.getExtensionService().getExtensionPointList(IHeartbeatListener.class);
            assertEquals(1, listeners.stream().filter(l -> l instanceof InstanceIdHeartbeatListener).count());

            engine.heartbeat(true);
            String instanceId = engine.getNodeService().findNodeHosts("000").get(0).getInstanceId();
            assertTrue(instanceId.startsWith("0f8e6c8a-1b2c-4d3e-8f90-") && macs.contains(instanceId.substring(24)), instanceId);

            // another node than the registration server leaves the id the engine wrote
            engine.getParameterService().saveParameter("registration.url", "http://localhost:31415/sync/corp-000", "test");
            engine.heartbeat(true);
            assertEquals(copied, engine.getNodeService().findNodeHosts("000").get(0).getInstanceId());
        } finally {
            engine.destroy();
            field.set(null, saved);
        }
    }
}
