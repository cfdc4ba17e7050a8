/*
 * Tests the Manage screen's Outgoing Batches filters and the Monitors count field against one
 * engine started once for the whole class. startEngine stores five outgoing batches and two
 * monitor events that every test reads and none changes, so the expected results are fixed.
 * tearDownVaadin resets the mock UI after each test. Each test opens a grid through open or
 * openAdvancedFilter and sets filter controls. It then compares the sorted ids from batchIds or
 * the grid's row count.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.common.AdvancedFilterWindow;
import com.norsator.symmetric.console.ui.common.DateFilterLayout;
import com.norsator.symmetric.console.ui.common.NodeIdFilterLayout;
import com.norsator.symmetric.console.ui.common.TextFilterLayout;
import com.norsator.symmetric.console.ui.common.ValidTextField;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.datetimepicker.DateTimePicker;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;

/**
 * Manage > Outgoing Batches: the batches in progress, or all of them, outside the hidden system channels; its Advanced
 * Filter: the node id and date filter rows narrow the batches the grid shows;
 * Manage > Monitors: the count field refuses what is not a number and keeps the rows it limited.
 */
class FilterLayoutsTest {

    /**
     * Shared by all tests; started once in startEngine and stopped in stopEngine.
     */
    static SymmetricEngineHolder holder;

    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() throws Exception {
        Path home = Files.createTempDirectory("filter-layouts");
        Properties properties = ConsoleTestWindow.properties("filter-layouts", home);
        // Hides the system channels, which keeps batch 5 on the heartbeat channel out of the
        // Outgoing Batches grid in every test.
        properties.setProperty("console.web.hide.system.info", "true");
        holder = ConsoleTestWindow.start(home, properties);
        engine = holder.getEngines().get("filter-layouts");
        // Batch 1 is node 001, OK, January; batches 2 and 3 are node 002, OK, March and June;
        // batch 4 is node 001, ER, June 11; batch 5 is like 4 but on heartbeat. So the default
        // view shows 4, any status shows 1 to 4, node 002 shows 2 and 3, and February to May shows
        // only 2.
        batch(1, "001", "default", Status.OK, LocalDateTime.of(2024, 1, 10, 12, 0));
        batch(2, "002", "default", Status.OK, LocalDateTime.of(2024, 3, 10, 12, 0));
        batch(3, "002", "default", Status.OK, LocalDateTime.of(2024, 6, 10, 12, 0));
        batch(4, "001", "default", Status.ER, LocalDateTime.of(2024, 6, 11, 12, 0));
        batch(5, "001", "heartbeat", Status.ER, LocalDateTime.of(2024, 6, 11, 12, 0));
        // Two monitor events, cpu and disk, both for node 000 at severity 300, so the Monitors
        // grid has two rows when every status is shown.
        for (String monitorId : List.of("cpu", "disk")) {
            MonitorEvent event = new MonitorEvent();
            event.setMonitorId(monitorId);
            event.setNodeId("000");
            event.setType(monitorId);
            event.setEventTime(new Date());
            event.setSeverityLevel(300);
            engine.getExtensionService().getExtensionPoint(IMonitorService.class).insertMonitorEvent(event);
        }
    }

    /**
     * Stores a batch with a fixed id and creation time, taking the time as UTC. The date filter's
     * bounds lie weeks from every batch time, so no time zone shift can move a batch across them.
     */
    static void batch(long id, String nodeId, String channelId, Status status, LocalDateTime created) {
        OutgoingBatch batch = new OutgoingBatch(nodeId, channelId, status);
        batch.setBatchId(id);
        batch.setCreateTime(Date.from(created.toInstant(ZoneOffset.UTC)));
        engine.getOutgoingBatchService().updateOutgoingBatch(batch);
    }

    @AfterAll
    static void stopEngine() {
        ConsoleTestWindow.stop(holder);
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    /** Manage > the menu entry, and the grid it shows. */
    @SuppressWarnings("unchecked")
    static <T> Grid<T> open(String entry) {
        // Opens the entry through ManageMenuTest and returns the only Grid on that screen; _get
        // fails if there is none or several.
        return _get(ManageMenuTest.open(holder, entry), Grid.class);
    }

    @Test
    void outgoingBatchesShowsTheBatchesInProgressThenAllOutsideTheSystemChannels() {
        Grid<OutgoingBatch> grid = open("Outgoing Batches");
        // By default only batches in progress show, which leaves batch 4 in error. Batches 1 to 3
        // are OK, and batch 5 is on a hidden system channel.
        assertEquals(List.of(4L), batchIds(grid));

        @SuppressWarnings("unchecked")
        Select<Object> status = _get(_get(OutgoingBatchPanel.class), Select.class, spec -> spec.withLabel("Status"));
        // <Any> drops the status filter and adds the OK batches 1 to 3, while batch 5 stays hidden
        // by its channel.
        status.setValue("<Any>");
        assertEquals(List.of(1L, 2L, 3L, 4L), batchIds(grid));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theNodeIdFilterKeepsTheBatchesOfTheNodesPicked() {
        Grid<OutgoingBatch> grid = openAdvancedFilter();
        NodeIdFilterLayout nodeFilter = _get(NodeIdFilterLayout.class);
        // Node 002 owns batches 2 and 3.
        _get(nodeFilter, MultiSelectComboBox.class).setValue(Set.of("002"));
        // Apply sets the node criterion, and OK on the Advanced Filter window then applies it to
        // the grid.
        _get(nodeFilter, Button.class, spec -> spec.withText("Apply")).click();
        _get(_get(AdvancedFilterWindow.class), Button.class, spec -> spec.withText("OK")).click();
        assertEquals(List.of(2L, 3L), batchIds(grid));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theNodeIdFilterKeepsTheBatchesOfTheNodesPickedWithAutoRefreshOff() {
        Grid<OutgoingBatch> grid = open("Outgoing Batches");
        assertEquals(List.of(4L), batchIds(grid));
        // Auto Refresh is turned off first, to check that the filter still reloads the grid
        // without the timed refresh.
        _get(_get(OutgoingBatchPanel.class), Checkbox.class, spec -> spec.withLabel("Auto Refresh")).setValue(false);
        _get(_get(OutgoingBatchPanel.class), Button.class, spec -> spec.withText("Advanced Filter")).click();
        NodeIdFilterLayout nodeFilter = _get(NodeIdFilterLayout.class);
        _get(nodeFilter, MultiSelectComboBox.class).setValue(Set.of("002"));
        _get(nodeFilter, Button.class, spec -> spec.withText("Apply")).click();
        _get(_get(AdvancedFilterWindow.class), Button.class, spec -> spec.withText("OK")).click();
        // The row count is checked apart from the ids: exactly the two batches of node 002 remain.
        assertEquals(2, GridKt._size(grid));
        assertEquals(List.of(2L, 3L), batchIds(grid));
    }

    @Test
    @SuppressWarnings("unchecked")
    void clearFiltersGoesBackToTheBatchesInProgress() {
        Grid<OutgoingBatch> grid = openAdvancedFilter();
        NodeIdFilterLayout nodeFilter = _get(NodeIdFilterLayout.class);
        _get(nodeFilter, MultiSelectComboBox.class).setValue(Set.of("002"));
        _get(nodeFilter, Button.class, spec -> spec.withText("Apply")).click();
        _get(_get(AdvancedFilterWindow.class), Button.class, spec -> spec.withText("OK")).click();
        // Clear Filters drops the node filter, and the grid shows only the in-progress batch 4
        // again.
        _get(_get(OutgoingBatchPanel.class), Button.class, spec -> spec.withText("Clear Filters")).click();
        assertEquals(List.of(4L), batchIds(grid));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theDateFilterKeepsTheBatchesCreatedBetweenTheTimesPickedAndRefusesAnEndBeforeTheStart() {
        Grid<OutgoingBatch> grid = openAdvancedFilter();
        DateFilterLayout dateFilter = _get(DateFilterLayout.class);
        // BETWEEN gives two pickers, the start and then the end, found in that order by _find.
        _get(dateFilter, Select.class).setValue(FilterOption.BETWEEN);
        List<DateTimePicker> pickers = _find(dateFilter, DateTimePicker.class);
        pickers.get(0).setValue(LocalDateTime.of(2024, 5, 1, 0, 0));
        // The end (February 1) comes before the start (May 1), so Apply refuses the range and the
        // window still shows (No Filters).
        pickers.get(1).setValue(LocalDateTime.of(2024, 2, 1, 0, 0));
        Button apply = _get(dateFilter, Button.class, spec -> spec.withText("Apply"));
        apply.click();
        assertTrue(_get(_get(AdvancedFilterWindow.class), Span.class,
                spec -> spec.withText("(No Filters)")).isVisible());

        // Now the range is February 1 to May 1. Only batch 2, created March 10, falls inside:
        // batch 1 is from January, and batches 3 and 4 are from June.
        pickers.get(0).setValue(LocalDateTime.of(2024, 2, 1, 0, 0));
        pickers.get(1).setValue(LocalDateTime.of(2024, 5, 1, 0, 0));
        apply.click();
        _get(_get(AdvancedFilterWindow.class), Button.class, spec -> spec.withText("OK")).click();
        assertEquals(List.of(2L), batchIds(grid));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theBatchIdRangeTakesNumbersTypedWithSpacesAround() {
        Grid<OutgoingBatch> grid = openAdvancedFilter();
        // Picks, among the text filter rows, the one whose property id is batchId.
        TextFilterLayout batchFilter = _get(TextFilterLayout.class, spec -> spec.withPredicate(
                filter -> filter.getPropertyId().equals("batchId")));
        _get(batchFilter, Select.class).setValue(FilterOption.BETWEEN);
        List<TextField> fields = _find(batchFilter, TextField.class);
        // Spaces around the numbers are accepted, so the range 2 to 3 keeps batches 2 and 3.
        fields.get(0).setValue(" 2");
        fields.get(1).setValue("3 ");
        _get(batchFilter, Button.class, spec -> spec.withText("Apply")).click();
        _get(_get(AdvancedFilterWindow.class), Button.class, spec -> spec.withText("OK")).click();
        assertEquals(List.of(2L, 3L), batchIds(grid));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theMonitorCountRefusesAWordAndKeepsTheRowsItLimited() {
        Grid<MonitorEvent> grid = open("Monitors");
        // With Status set to -1, the grid holds both monitor events.
        _get(_get(MonitorPanel.class), Select.class, spec -> spec.withLabel("Status")).setValue(-1);
        assertEquals(2, GridKt._size(grid));
        ValidTextField count = _get(_get(MonitorPanel.class), ValidTextField.class);
        // A count of 1 limits the grid to one of the two events.
        count.setValue("1");
        assertEquals(1, GridKt._size(grid));

        // A word is not a number, so the field is marked invalid and the last valid limit of 1
        // stays in force.
        count.setValue("many");
        assertTrue(count.isInvalid());
        assertEquals(1, GridKt._size(grid));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aMonitorCountPastTheLargestIntegerStillRefreshes() {
        Grid<MonitorEvent> grid = open("Monitors");
        _get(_get(MonitorPanel.class), Select.class, spec -> spec.withLabel("Status")).setValue(-1);
        // 99999999999 is larger than Integer.MAX_VALUE (2147483647); the refresh still runs and
        // shows both events.
        _get(_get(MonitorPanel.class), ValidTextField.class).setValue("99999999999");
        // The refresh button is the one whose icon element carries vaadin:refresh; the null check
        // skips buttons without an icon.
        _get(_get(MonitorPanel.class), Button.class, spec -> spec.withPredicate(button -> button.getIcon() != null
                && "vaadin:refresh".equals(button.getIcon().getElement().getAttribute("icon")))).click();
        assertEquals(2, GridKt._size(grid));
    }

    /** Opens Manage > Outgoing Batches and clicks Advanced Filter; returns the batch grid. */
    static Grid<OutgoingBatch> openAdvancedFilter() {
        Grid<OutgoingBatch> grid = open("Outgoing Batches");
        _get(_get(OutgoingBatchPanel.class), Button.class, spec -> spec.withText("Advanced Filter")).click();
        return grid;
    }

    static List<Long> batchIds(Grid<OutgoingBatch> grid) {
        // Ids are sorted so the assertions do not depend on the grid's row order.
        return GridKt._findAll(grid).stream().map(OutgoingBatch::getBatchId).sorted().collect(Collectors.toList());
    }
}
