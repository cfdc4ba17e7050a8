/*
 * Drives the load data wizard opened from Manage › Nodes on store node 001, over a corp_2_store
 * router with triggers for ITEM and PRICE. Before each test, node 001 is registered and marked
 * sync-enabled. Tests step through the screens with the wizard's nextButton and finishButton
 * fields. They then read back the stored rows of sym_table_reload_request through requests(), or
 * the console's events through events(). openOnStore, wizardAtCriteria and wizardAtTables build on
 * one another, each leaving the wizard one screen further on. Every test gets its own engine name
 * and temp home, so requests and events from one test cannot reach the next.
 */
package com.norsator.symmetric.console.ui.wizard.load;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.vaadin.tatu.TwinColSelect;

import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.screen.ManageScreen;
import com.norsator.symmetric.console.ui.screen.manage.NodesPanel;
import com.norsator.symmetric.console.ui.screen.manage.OutgoingLoadPanel;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;

/**
 * The load data wizard opened from Manage › Nodes › Load Data on the store node: the tables and the
 * action chosen on the way reach the load its Finish requests, and the console moves on to Outgoing Loads.
 */
class LoadDataWizardTest {

    @TempDir
    Path home;

    SymmetricEngineHolder holder;

    ISymmetricEngine engine;

    @BeforeEach
    void startEngine() {
        // The nanoTime suffix gives each test in the class a different engine name.
        String name = "load-wizard-" + System.nanoTime();
        holder = ConsoleTestWindow.start(home, ConsoleTestWindow.properties(name, home));
        engine = holder.getEngines().get(name);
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
        // Trigger setup runs now, so the wizard finds it complete unless a test changes a trigger
        // afterwards.
        engine.getTriggerRouterService().syncTriggers();
        // Opening registration creates node 001 in group store; the update below is the row change
        // that marks it sync-enabled.
        engine.getRegistrationService().openRegistration("store", "001");
        engine.getSqlTemplate().update("update sym_node set sync_enabled = 1 where node_id = ?", "001"); // registered
        // Each test starts logged in with the tabs open, ready for openOnStore.
        ConsoleTestWindow.openTabs(holder);
    }

    @AfterEach
    void tearDown() {
        MockVaadin.tearDown();
        ConsoleTestWindow.stop(holder);
    }

    @Test
    void aWhereClauseSavedAsAProfileLoadsPartOfTheChosenTableAndTheProfileBringsItBack() {
        LoadDataWizard wizard = wizardAtTables();
        @SuppressWarnings("unchecked")
        TwinColSelect<TableSelect> tables = LocatorJ._get((Component) wizard.getCurrentScreen(), TwinColSelect.class);
        // Only ITEM is chosen, so the request must name ITEM and not PRICE.
        tables.setValue(tables.getListDataView().getItems().filter(t -> t.getSourceTableName().equals("ITEM"))
                .collect(Collectors.toSet()));
        LocatorJ._click(wizard.nextButton);
        Component whereScreen = (Component) wizard.getCurrentScreen();
        assertTrue(whereScreen instanceof WhereClauseScreen);
        wizard.wizardContext.getTablesSelected().iterator().next().setInitialLoadSelect("id > 5"); // as the grid's editor does
        // The check box is ticked and the profile is named few, which the second wizard below
        // selects again.
        LocatorJ._setValue(LocatorJ._get(whereScreen, Checkbox.class), true);
        LocatorJ._setValue(LocatorJ._get(whereScreen, TextField.class, spec -> spec.withPlaceholder("Profile Name")), "few");
        LocatorJ._click(wizard.nextButton);
        // The confirmation screen names source node 000 and target node 001.
        assertTrue(((Component) wizard.getCurrentScreen()).getElement().getOuterHTML().contains("Load data from <span>000</span> into <span>001</span>"));
        LocatorJ._click(wizard.finishButton);

        // One request, for ITEM, carrying the where clause set through the context, create_table
        // true, delete_first false and no SQL before.
        assertEquals(List.of("000 001 ITEM id > 5 true false null"), requests()); // no node loaded yet: create first
        // Finish has taken the console to the Outgoing Loads panel; _get fails if that panel is
        // not shown.
        LocatorJ._get(OutgoingLoadPanel.class);
        wizard = wizardAtTables();
        // Choosing profile few in a new wizard restores ITEM with its where clause as the selected
        // value.
        LocatorJ._setValue(LocatorJ._get((Component) wizard.getCurrentScreen(), Select.class), "few");
        @SuppressWarnings("unchecked")
        TwinColSelect<TableSelect> restored = LocatorJ._get((Component) wizard.getCurrentScreen(), TwinColSelect.class);
        assertEquals(List.of("ITEM id > 5"), restored.getValue().stream()
                .map(t -> t.getSourceTableName() + " " + t.getInitialLoadSelect()).toList());
    }

    @Test
    void aTriggerChangedSinceItsSetupOpensTableSetupWhichRunsTheSetupJob() throws Exception {
        // The short pause makes the re-saved trigger's change time later than the setup that
        // syncTriggers recorded.
        Thread.sleep(20);
        // Saving ITEM again, unchanged, is enough for the wizard to open on the incomplete-setup
        // screen instead of node selection.
        engine.getTriggerRouterService().saveTrigger(engine.getTriggerRouterService().getTriggerById("ITEM", false));
        LoadDataWizard wizard = openOnStore();
        assertTrue(wizard.getCurrentScreen() instanceof TableSetupIncompleteScreen);

        LocatorJ._click(wizard.nextButton);

        // While setup runs, the wizard shows its progress screen with lastButton disabled.
        assertTrue(wizard.getCurrentScreen() instanceof TableSetupInProgressScreen);
        assertFalse(wizard.lastButton.isEnabled());
        // Polls up to 100 times at 50 ms, about 5 seconds, calling hasTriggerHistory directly with
        // no client roundtrip.
        for (int i = 0; i < 100 && !wizard.hasTriggerHistory(); i++) {
            Thread.sleep(50);
        }
        assertTrue(wizard.hasTriggerHistory());
        // The setup was started as a Run Job Now event whose value is SyncTriggers.
        assertTrue(events("Run Job Now").contains("SyncTriggers"));
    }

    @Test
    void theReloadSelectOverrideTakesItsVariablesAndReachesTheRequestWithPurgeFirst() {
        // The override holds the variable :min_id, and that variable is what brings up
        // WhereClauseOverrideScreen.
        engine.getParameterService().saveParameter("initial.load.reload.select.override", "id > :min_id", "tester");
        LoadDataWizard wizard = wizardAtCriteria();
        List<RadioButtonGroup> options = LocatorJ._find((Component) wizard.getCurrentScreen(), RadioButtonGroup.class);
        // The first radio group chooses all tables and the second chooses delete as the action
        // before loading; the groups are taken in screen order.
        options.get(0).setValue(CriteriaScreen.OPTION_ALL_TABLES);
        options.get(1).setValue(CriteriaScreen.SELECT_BEFORE_ACTION_DELETE);
        LocatorJ._click(wizard.nextButton);
        assertTrue(wizard.getCurrentScreen() instanceof WhereClauseOverrideScreen);
        LocatorJ._setValue(LocatorJ._get((Component) wizard.getCurrentScreen(), TextField.class), "O'5");
        LocatorJ._click(wizard.nextButton);
        LocatorJ._click(wizard.finishButton);

        // The typed value O'5 replaces :min_id quoted, with its quote doubled, giving id > 'O''5';
        // ALL stands for all tables, and delete_first is true.
        assertEquals(List.of("000 001 ALL id > 'O''5' false true null"), requests());
    }

    @Test
    void aFullLoadThatTruncatesFirstRequestsAllTablesForTheTargetAndIsQueuedAndExtracted() throws Exception {
        LoadDataWizard wizard = wizardAtCriteria();
        List<RadioButtonGroup> options = LocatorJ._find((Component) wizard.getCurrentScreen(), RadioButtonGroup.class);
        options.get(0).setValue(CriteriaScreen.OPTION_ALL_TABLES);
        options.get(1).setValue(CriteriaScreen.SELECT_BEFORE_ACTION_TRUNCATE);
        LocatorJ._click(wizard.nextButton);
        LocatorJ._click(wizard.finishButton);

        // Waits up to 100 times 100 ms, about 10 seconds, for both job events to be recorded.
        for (int i = 0; i < 100 && events("Run Job Now").size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("Initial Load Extract", "Initial Load Queue"), events("Run Job Now"));
        assertEquals(List.of("Full Load, Tables[0], Create First[false], Delete First[false], customSQL[truncate table %s]"),
                events("Send load"));
        // Truncation travels as before_custom_sql truncate table %s, with delete_first false and
        // no where clause.
        assertEquals(List.of("000 001 ALL null false false truncate table %s"), requests());
        // the queue job made the load: a truncate batch and a reload batch for each table, which the extract job staged
        TableReloadRequest request = engine.getDataService().getTableReloadRequestByLoadIdMap().values().iterator().next().get(0);
        assertTrue(request.isProcessed());
        TableReloadStatus status = engine.getDataService().getTableReloadStatusByLoadId(request.getLoadId());
        assertEquals(2, status.getTableCount());
        // The load's batches are looked up by the request's load id.
        List<OutgoingBatch> batches = engine.getOutgoingBatchService().getOutgoingBatchByLoad(request.getLoadId()).getBatches();
        assertEquals(4, batches.size());
        for (OutgoingBatch batch : batches) {
            // Every batch still has status NE; only batches that extracted rows are expected to
            // have a staged file under outgoing for node 001.
            assertEquals(AbstractBatch.Status.NE, batch.getStatus());
            assertTrue(batch.getExtractCount() == 0 || engine.getStagingManager().find("outgoing", "001", batch.getBatchId()).exists());
        }
    }

    /** Manage › Nodes, the store node selected, Load Data: the wizard it opens. */
    LoadDataWizard openOnStore() {
        ManageScreen screen = ConsoleTestWindow.tab(ManageScreen.class, "Manage");
        ConsoleTestWindow.menu(screen, "Nodes");
        NodesPanel nodes = LocatorJ._get(screen, NodesPanel.class);
        // Tree items include more than nodes, so the filter keeps only the Node with id 001.
        nodes.getTreeGrid().select(nodes.getAllItems().stream()
                .filter(item -> item instanceof Node && ((Node) item).getNodeId().equals("001")).findFirst().orElseThrow());
        LocatorJ._click(LocatorJ._get(nodes, Button.class, spec -> spec.withText("Load Data...")));
        return LocatorJ._get(LoadDataWizard.class);
    }

    /**
     * Fails unless setup was found complete, that is, the wizard opened on NodeSelectScreen; one
     * Next then moves to CriteriaScreen.
     */
    LoadDataWizard wizardAtCriteria() {
        LoadDataWizard wizard = openOnStore();
        assertTrue(wizard.getCurrentScreen() instanceof NodeSelectScreen);
        LocatorJ._click(wizard.nextButton);
        return wizard;
    }

    /**
     * Picks the select-tables option in the first radio group, so the following Next lands on the
     * table picker.
     */
    LoadDataWizard wizardAtTables() {
        LoadDataWizard wizard = wizardAtCriteria();
        LocatorJ._find((Component) wizard.getCurrentScreen(), RadioButtonGroup.class).get(0)
                .setValue(CriteriaScreen.OPTION_SELECT_TABLES);
        LocatorJ._click(wizard.nextButton);
        return wizard;
    }

    /** The load requests stored: source, target, table, where clause, create first, delete first and SQL before. */
    List<String> requests() {
        // String.join writes a null column as the text null and the booleans as true or false, as
        // in 000 001 ALL null false false truncate table %s.
        return engine.getSqlTemplate().query("select * from sym_table_reload_request", row -> String.join(" ",
                row.getString("source_node_id"), row.getString("target_node_id"), row.getString("trigger_id"),
                row.getString("reload_select"), String.valueOf(row.getBoolean("create_table")),
                String.valueOf(row.getBoolean("delete_first")), row.getString("before_custom_sql")));
    }

    /**
     * Returns the values of the events with the given code, in the order getEvents(null) yields
     * them.
     */
    List<String> events(String code) {
        return engine.getExtensionService().getExtensionPoint(IConsoleEventService.class).getEvents(null).stream()
                .filter(event -> event.getEventCode().equals(code)).map(ConsoleEvent::getValue).toList();
    }
}
