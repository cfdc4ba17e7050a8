package com.norsator.symmetric.console.ui.wizard.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.db.model.Table;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.TriggerRouter;
import org.vaadin.tatu.TwinColSelect;

import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.license.ILicenseService;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IMetaDataService;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.BackgroundRefresherService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;

/**
 * The add tables wizard, from its welcome screen over a link between two groups: the table picked
 * from the engine's database is saved as a trigger with a trigger router for the link's router.
 */
class AddTablesWizardTest {

    ClientSymmetricEngine engine;

    List<String> calls = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startEngine() {
        MockVaadin.setup();
        Properties properties = new Properties();
        properties.setProperty("engine.name", "tables-" + System.nanoTime());
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:tables" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        for (String job : List.of("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        engine.getSqlTemplate().update("create table item (id int primary key, name varchar(20))");
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        engine.getTriggerRouterService().saveRouter(new Router("corp_2_store", new NodeGroupLink("corp", "store")));
    }

    @AfterEach
    void tearDown() {
        engine.destroy();
        MockVaadin.tearDown();
    }

    @Test
    void savesThePickedTableForTheLinkRouter() throws Exception {
        AddTablesWizard wizard = new AddTablesWizard(controller(), false, false);
        wizard.open();
        assertTrue(wizard.getCurrentScreen() instanceof WelcomeScreen);
        next(wizard);
        assertTrue(wizard.getCurrentScreen() instanceof SelectGroupLinkScreen);
        next(wizard);
        @SuppressWarnings("unchecked")
        TwinColSelect<Table> tables = LocatorJ._get(wizard, TwinColSelect.class);
        assertEquals(List.of("ITEM"), tables.getListDataView().getItems().map(Table::getName).toList());
        tables.setValue(tables.getListDataView().getItems().collect(Collectors.toSet()));
        next(wizard);
        assertTrue(wizard.getCurrentScreen() instanceof BidirectionalScreen);
        next(wizard);
        assertTrue(wizard.getCurrentScreen() instanceof SummaryScreen);

        LocatorJ._click(wizard.finishButton);
        for (int i = 0; i < 100 && calls.isEmpty(); i++) {
            Thread.sleep(100);
            MockVaadin.clientRoundtrip();
        }

        List<TriggerRouter> saved = engine.getTriggerRouterService().getTriggerRouters(false);
        assertEquals(1, saved.size());
        assertEquals("ITEM", saved.get(0).getTrigger().getSourceTableName().toUpperCase());
        assertEquals("corp_2_store", saved.get(0).getRouter().getRouterId());
        assertEquals(List.of("displayLoadData"), calls);
    }

    @Test
    void aMissingForeignKeyParentIsAddedWithTheChild() throws Exception {
        engine.getSqlTemplate().update("create table orders (id int primary key, item_id int references item(id))");
        AddTablesWizard wizard = pick("ORDERS");
        assertTrue(wizard.getCurrentScreen() instanceof ForeignKeyScreen);
        next(wizard);
        next(wizard);
        finish(wizard);

        assertEquals(List.of("ITEM", "ORDERS"), engine.getTriggerRouterService().getTriggerRouters(false).stream()
                .map(tr -> tr.getTrigger().getSourceTableName().toUpperCase()).sorted().toList());
    }

    @Test
    void timeBasedCaptureSavesTheTablesTimestampColumn() throws Exception {
        engine.getParameterService().saveParameter("time.based.capture", "true", "tester");
        engine.getSqlTemplate().update("create table stock (id int primary key, last_updated timestamp)");
        AddTablesWizard wizard = pick("STOCK");
        assertTrue(wizard.getCurrentScreen() instanceof TimeBasedScreen);
        next(wizard);
        next(wizard);
        finish(wizard);

        assertEquals("LAST_UPDATED", engine.getTriggerRouterService().getTriggerRouters(false).get(0).getTrigger()
                .getTimeBasedCaptureColumn().toUpperCase());
    }

    @Test
    void bidirectionallyLinksAndRoutesTheTableBothWays() throws Exception {
        AddTablesWizard wizard = pick("ITEM");
        LocatorJ._get(wizard, RadioButtonGroup.class).setValue("Bidirectionally");
        next(wizard);
        finish(wizard);

        assertTrue(engine.getConfigurationService().getNodeGroupLinkFor("store", "corp", true) != null);
        assertEquals(List.of("corp>store ITEM", "store>corp ITEM"), engine.getTriggerRouterService().getTriggerRouters(false)
                .stream().map(tr -> tr.getRouter().getNodeGroupLink().getSourceNodeGroupId() + ">"
                        + tr.getRouter().getNodeGroupLink().getTargetNodeGroupId() + " "
                        + tr.getTrigger().getSourceTableName().toUpperCase()).sorted().toList());
    }

    AddTablesWizard pick(String table) throws InterruptedException {
        AddTablesWizard wizard = new AddTablesWizard(controller(), false, false);
        wizard.open();
        next(wizard);
        next(wizard);
        @SuppressWarnings("unchecked")
        TwinColSelect<Table> tables = LocatorJ._get(wizard, TwinColSelect.class);
        tables.setValue(tables.getListDataView().getItems().filter(t -> t.getName().equals(table)).collect(Collectors.toSet()));
        next(wizard);
        return wizard;
    }

    void finish(AddTablesWizard wizard) throws InterruptedException {
        assertTrue(wizard.getCurrentScreen() instanceof SummaryScreen);
        LocatorJ._click(wizard.finishButton);
        for (int i = 0; i < 100 && calls.isEmpty(); i++) {
            Thread.sleep(100);
            MockVaadin.clientRoundtrip();
        }
    }

    void next(AddTablesWizard wizard) throws InterruptedException {
        LocatorJ._click(wizard.nextButton);
        Thread.sleep(300);
        MockVaadin.clientRoundtrip();
    }

    IUIController controller() {
        ConsoleUser user = new ConsoleUser();
        user.setUserId("tester");
        BackgroundRefresherService[] refresher = new BackgroundRefresherService[1];
        UI ui = UI.getCurrent();
        IUIController controller = (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getMessage":
                        return args.length > 1 && args[1] != null ? String.format((String) args[0], (Object[]) args[1]) : args[0];
                    case "getSymmetricEngine":
                        return engine;
                    case "getSymmetricEngines":
                        return List.of(engine);
                    case "getConsoleUser":
                        return user;
                    case "getConsoleEventService":
                        return engine.getExtensionService().getExtensionPoint(IConsoleEventService.class);
                    case "checkLicenseViolations":
                        return false;
                    case "getContextPath":
                        return "";
                    case "displayLoadData": // a first table configured on a registration server goes on to Load Data
                        calls.add(method.getName());
                        return true;
                    case "getUI":
                        return Optional.of(ui);
                    case "getBackgroundRefresherService":
                        return refresher[0];
                    case "getMetaDataService":
                        return engine.getExtensionService().getExtensionPoint(IMetaDataService.class);
                    case "getLicenseService":
                        return engine.getExtensionService().getExtensionPoint(ILicenseService.class);
                    case "getCatalogs": // local metadata, as MainWindow without console.remote.meta.data
                    case "getSchemas":
                    case "getTables":
                    case "getDefaultCatalog":
                    case "getDefaultSchema":
                        return null;
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
        refresher[0] = new BackgroundRefresherService(controller);
        return controller;
    }
}
