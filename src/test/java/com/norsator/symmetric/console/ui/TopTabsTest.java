/*
 * Starts one engine for the class, opens the console's tabs in a mocked Vaadin UI and checks that
 * each top tab shows a screen whose recursive text holds a word expected on it. The mock UI is
 * torn down after each test, and the engine is stopped once after all of them.
 */
package com.norsator.symmetric.console.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.ui.screen.ConfigScreen;
import com.norsator.symmetric.console.ui.screen.ExploreScreen;
import com.norsator.symmetric.console.ui.screen.HelpScreen;
import com.norsator.symmetric.console.ui.screen.ManageScreen;
import com.vaadin.flow.component.Component;

/**
 * The top tabs MainWindow.initializeTabs() builds for an administrator each open their screen. The Dashboard is
 * tested in DashboardScreenTest.
 */
class TopTabsTest {

    static SymmetricEngineHolder holder;

    @AfterAll
    static void stopEngine() {
        ConsoleTestWindow.stop(holder);
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    @Test
    void eachTabOpensItsScreen() throws Exception {
        Path home = Files.createTempDirectory("top-tabs");
        holder = ConsoleTestWindow.start(home, ConsoleTestWindow.properties("top-tabs", home));
        ConsoleTestWindow.openTabs(holder);
        // Each tab is opened by its screen class and caption; the test expects "corp" on Configure
        // and the engine name "top-tabs" on Explore.
        assertTrue(text(ConsoleTestWindow.tab(ManageScreen.class, "Manage")).contains("Nodes"));
        assertTrue(text(ConsoleTestWindow.tab(ConfigScreen.class, "Configure")).contains("corp"));
        assertTrue(text(ConsoleTestWindow.tab(ExploreScreen.class, "Explore")).contains("top-tabs"));
        assertTrue(text(ConsoleTestWindow.tab(HelpScreen.class, "Help")).contains("About"));
    }

    static String text(Component screen) {
        // Reads the text of the whole screen subtree, so a word in any nested child counts.
        return screen.getElement().getTextRecursively();
    }
}
