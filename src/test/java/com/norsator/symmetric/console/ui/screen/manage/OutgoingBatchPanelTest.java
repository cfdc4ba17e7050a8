package com.norsator.symmetric.console.ui.screen.manage;

import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.OutgoingBatch;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.select.Select;

/** The Manage > Outgoing Batches tab shows the batches still in progress, or all of them, outside the hidden system channels. */
class OutgoingBatchPanelTest {

    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "outgoing-panel");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:outgoing-panel;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/outgoing-panel");
        properties.setProperty("console.web.hide.system.info", "true");
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        batch(1, "default", Status.OK);
        batch(2, "default", Status.ER);
        batch(3, "heartbeat", Status.ER);
    }

    static void batch(long id, String channelId, Status status) {
        OutgoingBatch batch = new OutgoingBatch("001", channelId, status);
        batch.setBatchId(id);
        engine.getOutgoingBatchService().updateOutgoingBatch(batch);
    }

    @AfterAll
    static void stopEngine() {
        engine.stop();
    }

    @BeforeEach
    void setUpVaadin() {
        MockVaadin.setup();
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    @Test
    void showsBatchesInProgressThenAllOutsideTheSystemChannels() {
        OutgoingBatchPanel panel = new OutgoingBatchPanel(JobManagePanelTest.controller(engine, true));
        panel.init();
        panel.onRefresh();
        @SuppressWarnings("unchecked")
        Grid<OutgoingBatch> grid = _get(panel, Grid.class);
        assertEquals(List.of(2L), batchIds(grid));

        @SuppressWarnings("unchecked")
        Select<Object> status = _get(panel, Select.class, spec -> spec.withLabel("Status"));
        status.setValue("<Any>");
        assertEquals(List.of(1L, 2L), batchIds(grid));
    }

    static List<Long> batchIds(Grid<OutgoingBatch> grid) {
        return GridKt._findAll(grid).stream().map(OutgoingBatch::getBatchId).sorted().collect(Collectors.toList());
    }
}
