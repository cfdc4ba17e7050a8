package com.norsator.symmetric.console.ui.wizard.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.vaadin.tatu.TwinColSelect;

import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.NodeGrid;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.datetimepicker.DateTimePicker;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;

/**
 * The compare wizard opened from Manage › Comparison: the node and the table chosen on its first
 * screens reach the report-or-repair step.
 */
class CompareWizardTest {

    ClientSymmetricEngine engine;

    @BeforeEach
    void startEngine() {
        MockVaadin.setup();
        Properties properties = new Properties();
        properties.setProperty("engine.name", "compare-wizard-" + System.nanoTime());
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:comparewizard" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        for (String job : List.of("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        engine.getSqlTemplate().update("create table item (id int primary key, name varchar(20))");
        engine.getSqlTemplate().update("create table price (id int primary key, amount int)");
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        Router router = new Router("corp_2_store", new NodeGroupLink("corp", "store"));
        engine.getTriggerRouterService().saveRouter(router);
        for (String table : List.of("ITEM", "PRICE")) {
            Trigger trigger = new Trigger(table, "default");
            engine.getTriggerRouterService().saveTrigger(trigger);
            engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        }
        engine.getRegistrationService().openRegistration("store", "001");
    }

    @AfterEach
    void tearDown() {
        engine.destroy();
        MockVaadin.tearDown();
    }

    @Test
    void theChosenNodeAndTableReachReportOrRepair() {
        ICompareService compareService = engine.getExtensionService().getExtensionPoint(ICompareService.class);
        CompareWizardContext context = new CompareWizardContext();
        context.setCompareService(compareService);
        CompareWizard wizard = new CompareWizard(controller(), context, "000", null, false, compareService);
        wizard.open();
        NodeGrid nodes = LocatorJ._get((Component) wizard.getCurrentScreen(), NodeGrid.class);
        nodes.select(nodes.getGenericDataView().getItems().filter(n -> n.getNodeId().equals("001")).findFirst().orElseThrow());
        LocatorJ._click(wizard.nextButton);
        assertTrue(wizard.getCurrentScreen() instanceof OptionsScreen);
        LocatorJ._find((Component) wizard.getCurrentScreen(), RadioButtonGroup.class,
                spec -> spec.withLabel("Tables to compare:")).get(0).setValue(OptionsScreen.OPTION_SELECT);
        LocatorJ._click(wizard.nextButton);
        @SuppressWarnings("unchecked")
        TwinColSelect<TableSelect> tables = LocatorJ._get((Component) wizard.getCurrentScreen(), TwinColSelect.class);
        tables.setValue(tables.getListDataView().getItems().filter(t -> t.getSourceTableName().equals("ITEM"))
                .collect(Collectors.toSet()));
        LocatorJ._click(wizard.nextButton);
        assertTrue(wizard.getCurrentScreen() instanceof ScheduleScreen);
        LocatorJ._click(wizard.nextButton);

        assertTrue(wizard.getCurrentScreen() instanceof ReportOrRepairScreen);
        assertEquals(List.of("000"), context.getSourceNodes().stream().map(Node::getNodeId).toList());
        assertEquals(List.of("001"), context.getTargetNodes().stream().map(Node::getNodeId).toList());
        assertFalse(context.isCompareAllTables());
        assertEquals(List.of("ITEM"), context.getTablesSelected().stream().map(TableSelect::getSourceTableName).toList());
    }

    @Test
    void theChosenOptionsAndScheduleReachTheStoredRequest() {
        ICompareService compareService = engine.getExtensionService().getExtensionPoint(ICompareService.class);
        CompareWizardContext context = new CompareWizardContext();
        context.setCompareService(compareService);
        CompareWizard wizard = new CompareWizard(controller(), context, "000", null, false, compareService);
        wizard.open();
        NodeGrid nodes = LocatorJ._get((Component) wizard.getCurrentScreen(), NodeGrid.class);
        nodes.select(nodes.getGenericDataView().getItems().filter(n -> n.getNodeId().equals("001")).findFirst().orElseThrow());
        LocatorJ._click(wizard.nextButton);
        Component options = (Component) wizard.getCurrentScreen();
        LocatorJ._get(options, RadioButtonGroup.class, spec -> spec.withLabel("How to detect difference:"))
                .setValue(OptionsScreen.OPTION_ROW_CHECKSUMS);
        LocatorJ._setValue(LocatorJ._get(options, TextField.class, spec -> spec.withLabel("Scale for decimals")), "4");
        LocatorJ._setValue(LocatorJ._get(options, Checkbox.class, spec -> spec.withLabel("Use in-flight data")), true);
        LocatorJ._get(options, Select.class).setValue("Adler32");
        LocatorJ._click(wizard.nextButton);
        LocatorJ._get((Component) wizard.getCurrentScreen(), RadioButtonGroup.class).setValue(ScheduleScreen.OPTION_SCHED);
        LocatorJ._setValue(LocatorJ._get((Component) wizard.getCurrentScreen(), DateTimePicker.class),
                LocalDateTime.of(2030, 1, 2, 3, 4));
        LocatorJ._click(wizard.nextButton);
        LocatorJ._click(wizard.finishButton);

        CompareRequest request = compareService.findUnprocessedCompareRequests().get(0);
        assertEquals("ALL", request.getTriggerId());
        assertTrue(request.isUseTableChecksum());
        assertEquals(4, request.getDecimalScale());
        assertTrue(request.isUseInflight());
        assertEquals("Adler32", request.getChecksumAlgorithm());
        assertEquals(Timestamp.valueOf(LocalDateTime.of(2030, 1, 2, 3, 4)).getTime(), request.getNotBefore().getTime());
    }

    IUIController controller() {
        ConsoleUser user = new ConsoleUser();
        user.setUserId("tester");
        return (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getMessage":
                        return args.length > 1 && args[1] != null ? String.format((String) args[0], (Object[]) args[1]) : args[0];
                    case "getSymmetricEngine":
                        return engine;
                    case "getConsoleUser":
                        return user;
                    case "getProConsoleService":
                        return engine.getExtensionService().getExtensionPoint(IProConsoleService.class);
                    case "getDefaultCatalog": // local metadata, as MainWindow without console.remote.meta.data
                    case "getDefaultSchema":
                        return null;
                    case "getConsoleEventService":
                        return engine.getExtensionService().getExtensionPoint(IConsoleEventService.class);
                    case "goToView":
                        return null;
                    case "getContextPath":
                        return "";
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
