/*
 * Exercises CompareWizard against a fresh engine for each test. Setup gives corp a W link to a
 * store group, a router, triggers on ITEM and PRICE, and registration opened for store node 001,
 * so the wizard has a target node and tables to offer. open() builds the wizard as the Compare
 * Data button would and picks node 001 on its first screen. The tests then step with nextButton
 * through OptionsScreen, a table picker when asked for, ScheduleScreen and ReportOrRepairScreen.
 * One checks the CompareWizardContext, one the CompareRequest that Finish stores and its console
 * event, and one that a bad timestamp scale blocks leaving the options.
 */
package com.norsator.symmetric.console.ui.wizard.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.vaadin.tatu.TwinColSelect;

import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.NodeGrid;
import com.norsator.symmetric.console.ui.screen.manage.CompareAndRepairPanel;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.datetimepicker.DateTimePicker;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;

/**
 * The compare wizard of Manage › Comparison › Compare Data: the node, tables and options chosen on its screens reach
 * the compare request its Finish stores, which is logged, and the console moves on to Comparison.
 */
class CompareWizardTest {

    /**
     * A new directory for each test method, so every test starts its engine in an empty home.
     */
    @TempDir
    Path home;

    SymmetricEngineHolder holder;

    ISymmetricEngine engine;

    @BeforeEach
    void startEngine() {
        // nanoTime gives each test's engine a name of its own; the same string is the key read
        // back from the holder's map.
        String name = "compare-wizard-" + System.nanoTime();
        holder = ConsoleTestWindow.start(home, ConsoleTestWindow.properties(name, home));
        engine = holder.getEngines().get(name);
        // Two plain tables for the triggers below; the wizard's table picker later offers them by
        // their upper-case source names.
        engine.getSqlTemplate().update("create table item (id int primary key, name varchar(20))");
        engine.getSqlTemplate().update("create table price (id int primary key, amount int)");
        // The store group and a corp-to-store link, which the router below is built on.
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        Router router = new Router("corp_2_store", new NodeGroupLink("corp", "store"));
        engine.getTriggerRouterService().saveRouter(router);
        // Each trigger is tied to the one corp_2_store router; the upper-case names are what the
        // first test filters the table picker on.
        for (String table : List.of("ITEM", "PRICE")) {
            Trigger trigger = new Trigger(table, "default");
            engine.getTriggerRouterService().saveTrigger(trigger);
            engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        }
        // Opening registration for store 001 creates the node that open() selects in the wizard's
        // NodeGrid.
        engine.getRegistrationService().openRegistration("store", "001");
    }

    @AfterEach
    void tearDown() {
        MockVaadin.tearDown();
        ConsoleTestWindow.stop(holder);
    }

    @Test
    void theChosenNodeAndTableReachReportOrRepair() {
        CompareWizard wizard = open();
        LocatorJ._click(wizard.nextButton);
        assertTrue(wizard.getCurrentScreen() instanceof OptionsScreen);
        // _find(...).get(0) takes the first group with this label. OPTION_SELECT makes the next
        // Next show a table picker instead of the schedule screen reached in the other test.
        LocatorJ._find((Component) wizard.getCurrentScreen(), RadioButtonGroup.class,
                spec -> spec.withLabel("Tables to compare:")).get(0).setValue(OptionsScreen.OPTION_SELECT);
        LocatorJ._click(wizard.nextButton);
        @SuppressWarnings("unchecked")
        TwinColSelect<TableSelect> tables = LocatorJ._get((Component) wizard.getCurrentScreen(), TwinColSelect.class);
        // Only ITEM is moved to the selected side, while PRICE stays out; the context check below
        // relies on this.
        tables.setValue(tables.getListDataView().getItems().filter(t -> t.getSourceTableName().equals("ITEM"))
                .collect(Collectors.toSet()));
        LocatorJ._click(wizard.nextButton);
        assertTrue(wizard.getCurrentScreen() instanceof ScheduleScreen);
        // The schedule is left at its default.
        LocatorJ._click(wizard.nextButton);

        assertTrue(wizard.getCurrentScreen() instanceof ReportOrRepairScreen);
        // Reads the wizard's shared context directly: the source is this engine's own node 000 and
        // the target is the chosen 001. compareAllTables is false because tables were picked.
        CompareWizardContext context = wizard.wizardContext;
        assertEquals(List.of("000"), context.getSourceNodes().stream().map(Node::getNodeId).toList());
        assertEquals(List.of("001"), context.getTargetNodes().stream().map(Node::getNodeId).toList());
        assertFalse(context.isCompareAllTables());
        assertEquals(List.of("ITEM"), context.getTablesSelected().stream().map(TableSelect::getSourceTableName).toList());
    }

    @Test
    void theChosenOptionsScheduleAndDepthReachTheStoredRequest() {
        CompareWizard wizard = open();
        LocatorJ._click(wizard.nextButton);
        // Each option set here maps to one request field checked below. The row checksum choice
        // becomes useTableChecksum, scale 4 becomes decimalScale, the in-flight box becomes
        // useInflight, and the screen's only Select becomes checksumAlgorithm.
        Component options = (Component) wizard.getCurrentScreen();
        LocatorJ._get(options, RadioButtonGroup.class, spec -> spec.withLabel("How to detect difference:"))
                .setValue(OptionsScreen.OPTION_ROW_CHECKSUMS);
        LocatorJ._setValue(LocatorJ._get(options, TextField.class, spec -> spec.withLabel("Scale for decimals")), "4");
        LocatorJ._setValue(LocatorJ._get(options, Checkbox.class, spec -> spec.withLabel("Use in-flight data")), true);
        LocatorJ._get(options, Select.class).setValue("Adler32");
        LocatorJ._click(wizard.nextButton);
        // OPTION_SCHED together with the picked date-time becomes the request's notBefore.
        LocatorJ._get((Component) wizard.getCurrentScreen(), RadioButtonGroup.class).setValue(ScheduleScreen.OPTION_SCHED);
        LocatorJ._setValue(LocatorJ._get((Component) wizard.getCurrentScreen(), DateTimePicker.class),
                LocalDateTime.of(2030, 1, 2, 3, 4));
        LocatorJ._click(wizard.nextButton);
        // OPTION_LEV2 is the choice that yields useRowLevel true and useRepair false in the stored
        // request.
        LocatorJ._get((Component) wizard.getCurrentScreen(), RadioButtonGroup.class).setValue(ReportOrRepairScreen.OPTION_LEV2);
        LocatorJ._click(wizard.finishButton);

        List<CompareRequest> requests = engine.getExtensionService().getExtensionPoint(ICompareService.class)
                .findUnprocessedCompareRequests();
        // Exactly one unprocessed request must exist, the one this Finish stored.
        assertEquals(1, requests.size());
        CompareRequest request = requests.get(0);
        // All four values are joined into one string so a single assertion reports them together.
        // They are source 000, target 001, trigger id ALL for the default all-tables choice, and
        // the console user admin.
        assertEquals("000 001 ALL admin", String.join(" ", request.getSourceNodeId(), request.getTargetNodeId(),
                request.getTriggerId(), request.getLastUpdateBy()));
        assertTrue(request.isUseTableChecksum());
        assertEquals(4, request.getDecimalScale());
        assertTrue(request.isUseInflight());
        assertEquals("Adler32", request.getChecksumAlgorithm());
        // Timestamp.valueOf reads the picked LocalDateTime in the JVM's default zone; comparing
        // getTime() values avoids Timestamp's nanosecond-aware equals.
        assertEquals(Timestamp.valueOf(LocalDateTime.of(2030, 1, 2, 3, 4)).getTime(), request.getNotBefore().getTime());
        assertTrue(request.isUseRowLevel());
        assertFalse(request.isUseRepair());
        // orElseThrow fails the test if no Compare Requested event was logged; the event names
        // target 001 and its value starts with ALL tables.
        ConsoleEvent event = engine.getExtensionService().getExtensionPoint(IConsoleEventService.class).getEvents(null)
                .stream().filter(e -> e.getEventCode().equals("Compare Requested")).findFirst().orElseThrow();
        assertEquals("001", event.getTargetNode());
        assertTrue(event.getValue().startsWith("ALL tables"), event.getValue());
        // _get fails unless the Comparison panel is showing, which proves the console moved there
        // after Finish.
        LocatorJ._get(CompareAndRepairPanel.class);
    }

    @Test
    void aTimestampScaleOutOfRangeKeepsTheWizardOnItsOptions() {
        CompareWizard wizard = open();
        LocatorJ._click(wizard.nextButton);
        // Scale 12 lies outside what the options screen accepts for timestamps, so Next must leave
        // the wizard where it was.
        LocatorJ._setValue(LocatorJ._get((Component) wizard.getCurrentScreen(), TextField.class,
                spec -> spec.withLabel("Scale for timestamps")), "12");
        LocatorJ._click(wizard.nextButton);
        assertTrue(wizard.getCurrentScreen() instanceof OptionsScreen);
    }

    /**
     * The wizard as Comparison's Compare Data button opens it; the button is off without a licence that allows
     * comparing, so it is built as the button does, with the console's MainWindow as its controller.
     */
    CompareWizard open() {
        MainWindow window = ConsoleTestWindow.openTabs(holder);
        // The same compare service goes both into the context and into the wizard's constructor.
        ICompareService cs = engine.getExtensionService().getExtensionPoint(ICompareService.class);
        CompareWizardContext context = new CompareWizardContext();
        context.setCompareService(cs);
        // The source node id is this engine's own, 000 in the first test's assertion.
        CompareWizard wizard = new CompareWizard(window, context, window.getSymmetricEngine().getNodeId(), null, false, cs);
        wizard.open();
        NodeGrid nodes = LocatorJ._get((Component) wizard.getCurrentScreen(), NodeGrid.class);
        // Selecting 001, the node opened for registration in startEngine, is the precondition for
        // every Next in the tests; orElseThrow fails if the grid doesn't offer it.
        nodes.select(nodes.getGenericDataView().getItems().filter(n -> n.getNodeId().equals("001")).findFirst().orElseThrow());
        return wizard;
    }
}
