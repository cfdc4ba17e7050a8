/*
 * Runs the full deploy path on a new engine for each test. startEngine creates item and price, the
 * store group, a corp-to-store link with its router, and a trigger router for ITEM only, so PRICE
 * is the table that can be added. The test reuses DeployWizardJobsTest's static helpers to open
 * the canvas, select PRICE on the link, and open and finish the wizard. It then checks the saved
 * trigger routers, the console's Deploy event and the link label.
 */
package com.norsator.symmetric.console.ui.wizard.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvas;
import com.norsator.symmetric.console.ui.screen.ConfigScreen;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;

/**
 * A table added to a link on the Configure canvas is deployed through the deploy wizard the
 * canvas opens: its trigger and trigger router are saved for the link's router, and the canvas
 * then shows the link's two tables.
 */
class DeployWizardTest {

    /**
     * A new directory for each test; JUnit deletes it afterwards.
     */
    @TempDir
    Path home;

    SymmetricEngineHolder holder;

    ISymmetricEngine engine;

    @BeforeEach
    void startEngine() {
        holder = ConsoleTestWindow.start(home, ConsoleTestWindow.properties("deploy", home));
        engine = holder.getEngines().get("deploy");
        engine.getSqlTemplate().update("create table item (id int primary key, name varchar(20))");
        engine.getSqlTemplate().update("create table price (id int primary key, amount int)");
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        // Only ITEM gets a trigger router here, so that PRICE shows up as new in the wizard and
        // afterwards.
        Trigger trigger = new Trigger("ITEM", "default");
        engine.getTriggerRouterService().saveTrigger(trigger);
        Router router = new Router("corp to store", new NodeGroupLink("corp", "store"));
        engine.getTriggerRouterService().saveRouter(router);
        engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
    }

    @AfterEach
    void tearDown() {
        // The mock UI is torn down before the engines are stopped.
        MockVaadin.tearDown();
        ConsoleTestWindow.stop(holder);
    }

    @Test
    void deploysATableAddedOnTheCanvas() throws Exception {
        // openCanvas also sets DeployWizardJobsTest's static window; this test does not use it.
        ConfigCanvas canvas = DeployWizardJobsTest.openCanvas(holder);
        DeployWizardJobsTest.selectOnLink(canvas, "PRICE");
        DeployWizard wizard = DeployWizardJobsTest.openWizard(canvas);
        // The wizard lists PRICE before anything is deployed.
        assertTrue(wizard.getElement().getTextRecursively().contains("PRICE"));
        DeployWizardJobsTest.finish(wizard);

        // Trigger routers print as table:router and are sorted, so the order in which the service
        // returns them does not matter; ITEM is unchanged and PRICE now shares the same router.
        assertEquals(List.of("ITEM:corp to store", "PRICE:corp to store"), engine.getTriggerRouterService()
                .getTriggerRouters(false).stream().map(Object::toString).sorted().toList());
        assertTrue(engine.getExtensionService().getExtensionPoint(IConsoleEventService.class).getEvents(null)
                .stream().anyMatch(e -> e.getEventCode().equals("Deploy")));
        // After the deployment the canvas shows one link label reading 2 tables.
        assertEquals(List.of("2 tables"), LocatorJ._find(canvas, Span.class).stream()
                .filter(s -> s.getClassNames().contains("config-canvas-link")).map(Span::getText).toList());
    }
}
