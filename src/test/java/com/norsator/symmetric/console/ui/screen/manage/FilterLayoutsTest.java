package com.norsator.symmetric.console.ui.screen.manage;

import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.common.AdvancedFilterWindow;
import com.norsator.symmetric.console.ui.common.DateFilterLayout;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.NodeIdFilterLayout;
import com.norsator.symmetric.console.ui.common.ValidTextField;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.datetimepicker.DateTimePicker;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.select.Select;

/**
 * Manage > Outgoing Batches > Advanced Filter: the node id and date filter rows narrow the batches the grid shows;
 * Manage > Monitors: the count field refuses what is not a number and keeps the rows it limited.
 */
class FilterLayoutsTest {

    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "filter-layouts");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:filter-layouts;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/filter-layouts");
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        batch(1, "001", LocalDateTime.of(2024, 1, 10, 12, 0));
        batch(2, "002", LocalDateTime.of(2024, 3, 10, 12, 0));
        batch(3, "002", LocalDateTime.of(2024, 6, 10, 12, 0));
        for (String monitorId : List.of("cpu", "disk")) {
            MonitorEvent event = new MonitorEvent();
            event.setMonitorId(monitorId);
            event.setNodeId("000");
            event.setType(monitorId);
            event.setEventTime(new Date());
            event.setSeverityLevel(300);
            monitors().insertMonitorEvent(event);
        }
    }

    static IMonitorService monitors() {
        return engine.getExtensionService().getExtensionPoint(IMonitorService.class);
    }

    static void batch(long id, String nodeId, LocalDateTime created) {
        OutgoingBatch batch = new OutgoingBatch(nodeId, "default", Status.OK);
        batch.setBatchId(id);
        batch.setCreateTime(Date.from(created.toInstant(ZoneOffset.UTC)));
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
    @SuppressWarnings("unchecked")
    void theNodeIdFilterKeepsTheBatchesOfTheNodesPicked() {
        Grid<OutgoingBatch> grid = openAdvancedFilter();
        NodeIdFilterLayout nodeFilter = _get(NodeIdFilterLayout.class);
        _get(nodeFilter, MultiSelectComboBox.class).setValue(Set.of("002"));
        _get(nodeFilter, Button.class, spec -> spec.withText("Apply")).click();
        _get(_get(AdvancedFilterWindow.class), Button.class, spec -> spec.withText("OK")).click();
        assertEquals(List.of(2L, 3L), OutgoingBatchPanelTest.batchIds(grid));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theDateFilterKeepsTheBatchesCreatedBetweenTheTimesPickedAndRefusesAnEndBeforeTheStart() {
        Grid<OutgoingBatch> grid = openAdvancedFilter();
        DateFilterLayout dateFilter = _get(DateFilterLayout.class);
        _get(dateFilter, Select.class).setValue(FilterOption.BETWEEN);
        List<DateTimePicker> pickers = _find(dateFilter, DateTimePicker.class);
        pickers.get(0).setValue(LocalDateTime.of(2024, 5, 1, 0, 0));
        pickers.get(1).setValue(LocalDateTime.of(2024, 2, 1, 0, 0));
        Button apply = _get(dateFilter, Button.class, spec -> spec.withText("Apply"));
        apply.click();
        assertTrue(_get(_get(AdvancedFilterWindow.class), Span.class,
                spec -> spec.withText("(No Filters)")).isVisible());

        pickers.get(0).setValue(LocalDateTime.of(2024, 2, 1, 0, 0));
        pickers.get(1).setValue(LocalDateTime.of(2024, 5, 1, 0, 0));
        apply.click();
        _get(_get(AdvancedFilterWindow.class), Button.class, spec -> spec.withText("OK")).click();
        assertEquals(List.of(2L), OutgoingBatchPanelTest.batchIds(grid));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theMonitorCountRefusesAWordAndKeepsTheRowsItLimited() {
        MonitorPanel panel = new MonitorPanel(controller());
        panel.init();
        panel.onRefresh();
        _get(panel, Select.class, spec -> spec.withLabel("Status")).setValue(-1);
        Grid<MonitorEvent> grid = _get(panel, Grid.class);
        assertEquals(2, GridKt._size(grid));
        ValidTextField count = _get(panel, ValidTextField.class);
        count.setValue("1");
        assertEquals(1, GridKt._size(grid));

        count.setValue("many");
        assertTrue(count.isInvalid());
        assertEquals(1, GridKt._size(grid));
    }

    /** Opens the Outgoing Batches tab as the Manage menu does and clicks Advanced Filter; returns the batch grid. */
    @SuppressWarnings("unchecked")
    static Grid<OutgoingBatch> openAdvancedFilter() {
        OutgoingBatchPanel panel = new OutgoingBatchPanel(controller());
        panel.init();
        panel.onRefresh();
        _get(panel, Button.class, spec -> spec.withText("Advanced Filter")).click();
        return _get(panel, Grid.class);
    }

    /** The Jobs tab's controller that also tells the browser's time zone (UTC) and the monitor service. */
    static IUIController controller() {
        IUIController base = JobManagePanelTest.controller(engine, true);
        return (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> method.getName().equals("getTimezoneOffset")
                        ? 0 : method.getName().equals("getMonitorService") ? monitors() : method.invoke(base, args));
    }
}
