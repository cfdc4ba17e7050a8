package org.norsator.symmetric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.INodeService;

class ClientSymmetricEngineTest {

    private ClientSymmetricEngine engine;

    @BeforeEach
    void setUp() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "test-" + System.nanoTime());
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        engine = new ClientSymmetricEngine(properties, false);
        engine.setup();
    }

    @AfterEach
    void tearDown() {
        engine.destroy();
    }

    @Test
    void setupCreatesTablesAndIdentity() {
        assertTrue(engine.getConfigurationService().getChannel("reload").isReloadFlag(), "the built-in channels are created");
        assertEquals("000", engine.getNodeId());
        assertEquals("corp", engine.getNodeService().findIdentity().getNodeGroupId());
        assertFalse(engine.getSymmetricDialect().initTablesAndDatabaseObjects(), "a second setup creates nothing");
    }

    @Test
    void channelSavedThroughConfigurationServiceReadsBack() {
        Channel channel = new Channel("sales", 5);
        channel.setMaxBatchSize(250);
        channel.setFileSyncFlag(true);
        engine.getConfigurationService().saveChannel(channel, true);
        Channel read = engine.getConfigurationService().getChannel("sales");
        assertNotNull(read);
        assertEquals(250, read.getMaxBatchSize());
        assertTrue(read.isFileSyncFlag());
        engine.getConfigurationService().deleteChannel(read);
        assertNull(engine.getConfigurationService().getChannels(true).get("sales"));
    }

    @Test
    void nodeGroupLinkKeepsItsAction() {
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        NodeGroupLink link = engine.getConfigurationService().getNodeGroupLinkFor("corp", "store", true);
        assertEquals(NodeGroupLinkAction.W, link.getDataEventAction());
    }

    @Test
    void databaseParameterOverridesPropertiesFile() {
        engine.getParameterService().saveParameter("job.purge.period.time.ms", 1234, "test");
        assertEquals(1234, engine.getParameterService().getInt("job.purge.period.time.ms"));
        engine.getParameterService().deleteParameter("job.purge.period.time.ms");
        assertEquals(7, engine.getParameterService().getInt("job.purge.period.time.ms", 7));
    }

    @Test
    void lockIsHeldUntilUnlocked() {
        assertTrue(engine.getClusterService().lock("Purge"));
        assertTrue(engine.getClusterService().isLocked("Purge"));
        Lock lock = engine.getClusterService().findLocks().get("Purge");
        assertEquals(engine.getClusterService().getServerId(), lock.getLockingServerId());
        engine.getClusterService().unlock("Purge");
        assertFalse(engine.getClusterService().isLocked("Purge"));
    }

    @Test
    void authenticationCountsFailedLogins() {
        String me = engine.getNodeId();
        String password = engine.getNodeService().findNodeSecurity(me).getNodePassword();
        assertEquals(INodeService.AuthenticationStatus.FORBIDDEN, engine.getNodeService().getAuthenticationStatus(me, "bad"));
        assertEquals(1, engine.getNodeService().findNodeSecurity(me).getFailedLogins());
        assertEquals(INodeService.AuthenticationStatus.ACCEPTED, engine.getNodeService().getAuthenticationStatus(me, password));
        assertEquals(0, engine.getNodeService().findNodeSecurity(me).getFailedLogins());
        assertEquals(INodeService.AuthenticationStatus.REGISTRATION_REQUIRED,
                engine.getNodeService().getAuthenticationStatus("999", password));
    }

    @Test
    void filteredBatchListAndCount() {
        for (long id = 1; id <= 3; id++) {
            OutgoingBatch batch = new OutgoingBatch("001", id == 2 ? "config" : "default",
                    id == 3 ? AbstractBatch.Status.ER : AbstractBatch.Status.OK);
            batch.setBatchId(id);
            engine.getOutgoingBatchService().updateOutgoingBatch(batch);
        }
        List<FilterCriterion> filter = Arrays.asList(
                new FilterCriterion("channelId", "default", FilterCriterion.FilterOption.EQUALS));
        assertEquals(2, engine.getOutgoingBatchService().countOutgoingBatchesWithLimit(filter));
        List<OutgoingBatch> page = engine.getOutgoingBatchService().listOutgoingBatchesWithLimit(0, 1, filter, "batchId", "desc");
        assertEquals(1, page.size());
        assertEquals(3, page.get(0).getBatchId());
        assertEquals(AbstractBatch.Status.ER, engine.getOutgoingBatchService()
                .listOutgoingBatches(null, null, Arrays.asList(AbstractBatch.Status.ER), null, -1, -1, true).get(0).getStatus());
    }

    interface Greeter extends org.norsator.extension.IExtensionPoint {
    }

    static class EngineAwareGreeter implements Greeter, org.norsator.symmetric.ext.ISymmetricEngineAware {
        ISymmetricEngine engine;

        @Override
        public void setSymmetricEngine(ISymmetricEngine engine) {
            this.engine = engine;
        }
    }

    @Test
    void extensionServiceHandsOutEngineAwareExtensionsByType() {
        EngineAwareGreeter greeter = new EngineAwareGreeter();
        engine.getExtensionService().addExtensionPoint(greeter);
        assertEquals(greeter, engine.getExtensionService().getExtensionPoint(Greeter.class));
        assertEquals(1, engine.getExtensionService().getExtensionPointList(Greeter.class).size());
        assertEquals(engine, greeter.engine);
        engine.getExtensionService().removeExtensionPoint(greeter);
        assertNull(engine.getExtensionService().getExtensionPoint(Greeter.class));
    }

    @Test
    void jobRunsNowOnRequest() {
        org.norsator.symmetric.job.IJob heartbeat = engine.getJobManager().getJob("Heartbeat");
        assertTrue(heartbeat.invoke(true));
        assertEquals(1, engine.getNodeService().findNodeHosts("000").size());
        assertNotNull(heartbeat.getLastFinishTime());
    }
}
