package com.norsator.symmetric.console.ui.wizard.load;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Optional;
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
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.vaadin.tatu.TwinColSelect;

import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;

/**
 * The load data wizard opened from Nodes › Load Data on a store node: the node and the table
 * chosen on the way reach the summary that sends the load.
 */
class LoadDataWizardTest {

    ClientSymmetricEngine engine;

    @BeforeEach
    void startEngine() {
        MockVaadin.setup();
        Properties properties = new Properties();
        properties.setProperty("engine.name", "load-wizard-" + System.nanoTime());
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:loadwizard" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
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
        engine.getTriggerRouterService().syncTriggers();
    }

    @AfterEach
    void tearDown() {
        engine.destroy();
        MockVaadin.tearDown();
    }

    @Test
    void theChosenNodeAndTableReachTheSummary() {
        Node store = engine.getNodeService().findNode(engine.getRegistrationService().openRegistration("store", "001"));
        LoadWizardContext context = new LoadWizardContext();
        LoadDataWizard wizard = new LoadDataWizard(controller(), context, "000", List.of(store), false);
        wizard.open();
        assertTrue(wizard.getCurrentScreen() instanceof NodeSelectScreen);
        LocatorJ._click(wizard.nextButton);
        LocatorJ._find((Component) wizard.getCurrentScreen(), RadioButtonGroup.class).get(0)
                .setValue(CriteriaScreen.OPTION_SELECT_TABLES);
        LocatorJ._click(wizard.nextButton);
        @SuppressWarnings("unchecked")
        TwinColSelect<TableSelect> tables = LocatorJ._get((Component) wizard.getCurrentScreen(), TwinColSelect.class);
        tables.setValue(tables.getListDataView().getItems().filter(t -> t.getSourceTableName().equals("ITEM"))
                .collect(Collectors.toSet()));
        LocatorJ._click(wizard.nextButton);
        assertTrue(wizard.getCurrentScreen() instanceof WhereClauseScreen);
        LocatorJ._click(wizard.nextButton);

        assertTrue(wizard.getCurrentScreen() instanceof SummaryScreen);
        assertEquals(List.of("000"), context.getSourceNodes().stream().map(Node::getNodeId).toList());
        assertEquals(List.of("001"), context.getTargetNodes().stream().map(Node::getNodeId).toList());
        assertEquals(List.of("ITEM"), context.getTablesSelected().stream().map(TableSelect::getSourceTableName).toList());
        assertFalse(context.isFullLoad());
        assertEquals(CriteriaScreen.SELECT_BEFORE_ACTION_NONE, context.getBeforeOption());
    }

    @Test
    void aTriggerChangedSinceItsSetupOpensTableSetupWhichRunsTheSetupJob() throws Exception {
        Node store = engine.getNodeService().findNode(engine.getRegistrationService().openRegistration("store", "001"));
        Thread.sleep(20);
        engine.getTriggerRouterService().saveTrigger(engine.getTriggerRouterService().getTriggerById("ITEM", false));
        LoadDataWizard wizard = new LoadDataWizard(controller(), new LoadWizardContext(), "000", List.of(store), false);
        assertTrue(wizard.getCurrentScreen() instanceof TableSetupIncompleteScreen);

        LocatorJ._click(wizard.nextButton);

        assertTrue(wizard.getCurrentScreen() instanceof TableSetupInProgressScreen);
        assertFalse(wizard.lastButton.isEnabled());
        for (int i = 0; i < 100 && !wizard.hasTriggerHistory(); i++) {
            Thread.sleep(50);
        }
        assertTrue(wizard.hasTriggerHistory());
        assertEquals("SyncTriggers", engine.getExtensionService().getExtensionPoint(IConsoleEventService.class)
                .getEvents(null).get(0).getValue());
    }

    @Test
    void aWhereClauseSavedAsAProfileLoadsPartOfTheTableAndTheProfileBringsItBack() {
        Node store = engine.getNodeService().findNode(engine.getRegistrationService().openRegistration("store", "001"));
        LoadWizardContext context = new LoadWizardContext();
        LoadDataWizard wizard = wizardAtTables(context, store, CriteriaScreen.SELECT_BEFORE_ACTION_NONE);
        @SuppressWarnings("unchecked")
        TwinColSelect<TableSelect> tables = LocatorJ._get((Component) wizard.getCurrentScreen(), TwinColSelect.class);
        tables.setValue(tables.getListDataView().getItems().filter(t -> t.getSourceTableName().equals("ITEM"))
                .collect(Collectors.toSet()));
        LocatorJ._click(wizard.nextButton);
        Component whereScreen = (Component) wizard.getCurrentScreen();
        context.getTablesSelected().iterator().next().setInitialLoadSelect("id > 5"); // as the grid's editor does
        LocatorJ._setValue(LocatorJ._get(whereScreen, Checkbox.class), true);
        LocatorJ._setValue(LocatorJ._get(whereScreen, TextField.class, spec -> spec.withPlaceholder("Profile Name")), "few");
        LocatorJ._click(wizard.nextButton);
        ((SummaryScreen) wizard.getCurrentScreen()).finish();

        assertEquals(List.of("ITEM id > 5"), engine.getDataService().getTableReloadRequestToProcess("000").stream()
                .map(r -> r.getTriggerId() + " " + r.getReloadSelect()).toList());
        wizard = wizardAtTables(new LoadWizardContext(), store, CriteriaScreen.SELECT_BEFORE_ACTION_NONE);
        LocatorJ._setValue(LocatorJ._get((Component) wizard.getCurrentScreen(), Select.class), "few");
        @SuppressWarnings("unchecked")
        TwinColSelect<TableSelect> restored = LocatorJ._get((Component) wizard.getCurrentScreen(), TwinColSelect.class);
        assertEquals(List.of("ITEM id > 5"), restored.getValue().stream()
                .map(t -> t.getSourceTableName() + " " + t.getInitialLoadSelect()).toList());
    }

    @Test
    void theReloadSelectOverrideTakesItsVariablesAndReachesTheRequestWithPurgeFirst() {
        engine.getParameterService().saveParameter("initial.load.reload.select.override", "id > :min_id", "tester");
        Node store = engine.getNodeService().findNode(engine.getRegistrationService().openRegistration("store", "001"));
        LoadDataWizard wizard = wizardAtCriteria(new LoadWizardContext(), store, CriteriaScreen.SELECT_BEFORE_ACTION_DELETE);
        List<RadioButtonGroup> options = LocatorJ._find((Component) wizard.getCurrentScreen(), RadioButtonGroup.class);
        options.get(0).setValue(CriteriaScreen.OPTION_ALL_TABLES);
        options.get(1).setValue(CriteriaScreen.SELECT_BEFORE_ACTION_DELETE);
        LocatorJ._click(wizard.nextButton);
        assertTrue(wizard.getCurrentScreen() instanceof WhereClauseOverrideScreen);
        LocatorJ._setValue(LocatorJ._get((Component) wizard.getCurrentScreen(), TextField.class), "O'5");
        LocatorJ._click(wizard.nextButton);
        ((SummaryScreen) wizard.getCurrentScreen()).finish();

        TableReloadRequest request = engine.getDataService().getTableReloadRequestToProcess("000").get(0);
        assertEquals("ALL", request.getTriggerId());
        assertEquals("id > 'O''5'", request.getReloadSelect());
        assertTrue(request.isDeleteFirst());
        assertFalse(request.isCreateTable());
    }

    LoadDataWizard wizardAtCriteria(LoadWizardContext context, Node store, String beforeAction) {
        IUIController controller = controller();
        for (String option : List.of(CriteriaScreen.OPTION_ALL_TABLES, beforeAction)) {
            user.getPrivileges().put(option, new ConsolePrivilege("role", option, true, true));
        }
        LoadDataWizard wizard = new LoadDataWizard(controller, context, "000", List.of(store), false);
        LocatorJ._click(wizard.nextButton);
        return wizard;
    }

    LoadDataWizard wizardAtTables(LoadWizardContext context, Node store, String beforeAction) {
        LoadDataWizard wizard = wizardAtCriteria(context, store, beforeAction);
        LocatorJ._find((Component) wizard.getCurrentScreen(), RadioButtonGroup.class).get(0)
                .setValue(CriteriaScreen.OPTION_SELECT_TABLES);
        LocatorJ._click(wizard.nextButton);
        return wizard;
    }

    ConsoleUser user;

    IUIController controller() {
        user = new ConsoleUser();
        user.setUserId("tester");
        for (String option : List.of(CriteriaScreen.OPTION_ALL_TABLES, CriteriaScreen.OPTION_SELECT_TABLES,
                CriteriaScreen.SELECT_BEFORE_ACTION_NONE)) {
            user.getPrivileges().put(option, new ConsolePrivilege("role", option, true, true));
        }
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
                    case "getCatalogs": // local metadata, as MainWindow without console.remote.meta.data
                    case "getSchemas":
                    case "getTables":
                    case "getDefaultCatalog":
                    case "getDefaultSchema":
                        return null;
                    case "getConsoleEventService":
                        return engine.getExtensionService().getExtensionPoint(IConsoleEventService.class);
                    case "getTriggersToSyncCount":
                        return 0;
                    case "getUI":
                        return Optional.empty();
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
