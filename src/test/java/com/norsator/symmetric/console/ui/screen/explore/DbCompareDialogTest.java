package com.norsator.symmetric.console.ui.screen.explore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.io.DbCompareReport.TableReport;

import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.screen.ExploreScreen;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;

/**
 * Explore's DB Compare compares the tables of two engines' databases and reports the rows that
 * differ; a user who may write "DB Compare" can apply the differences to the target instead.
 */
class DbCompareDialogTest {

    ClientSymmetricEngine source;

    ClientSymmetricEngine target;

    @BeforeEach
    void startEngines() {
        MockVaadin.setup();
        source = engine("corp");
        target = engine("store");
        source.getSqlTemplate().update("create table item (id int primary key, name varchar(20))");
        source.getSqlTemplate().update("insert into item values (1, 'apple'), (2, 'pear')");
        target.getSqlTemplate().update("create table item (id int primary key, name varchar(20))");
        target.getSqlTemplate().update("insert into item values (1, 'apple'), (2, 'plum')");
    }

    @AfterEach
    void tearDown() {
        source.destroy();
        target.destroy();
        MockVaadin.tearDown();
    }

    @Test
    void reportsTheRowThatDiffers() {
        DbCompareDialog dialog = openCompare(false);
        RadioButtonGroup<String> output = LocatorJ._get(dialog, RadioButtonGroup.class);
        assertFalse(output.getGenericDataView().getItems().anyMatch("Apply differences to target tables"::equals));

        LocatorJ._click(LocatorJ._get(dialog, Button.class, spec -> spec.withText("Compare")));

        DbCompareResultLayout result = LocatorJ._get(DbCompareResultLayout.class);
        @SuppressWarnings("unchecked")
        List<TableReport> reports = LocatorJ._get(result, Grid.class).getGenericDataView().getItems().toList();
        assertEquals(1, reports.size());
        assertEquals("ITEM", reports.get(0).getTargetTable().toUpperCase());
        assertEquals(1, reports.get(0).getMatchedRows());
        assertEquals(1, reports.get(0).getDifferentRows());
    }

    @Test
    void repairAppliesTheDifferenceToTheTarget() {
        DbCompareDialog dialog = openCompare(true);
        LocatorJ._get(dialog, RadioButtonGroup.class).setValue("Apply differences to target tables");

        LocatorJ._click(LocatorJ._get(dialog, Button.class, spec -> spec.withText("Compare")));

        for (File script : new File(".").listFiles((dir, name) -> name.startsWith("DB-Compare-"))) {
            script.delete();
        }
        assertEquals("pear", target.getSqlTemplate().queryForString("select name from item where id = 2"));
    }

    /** Opens Explore, chooses DB Compare in its menu, source corp and target store, then Next. */
    @SuppressWarnings("unchecked")
    DbCompareDialog openCompare(boolean mayRepair) {
        ExploreScreen screen = new ExploreScreen(controller(mayRepair));
        UI.getCurrent().add(screen);
        screen.init();
        MenuItem compareItem = LocatorJ._get(screen, MenuBar.class).getItems().stream()
                .filter(i -> "DB Compare".equals(i.getElement().getAttribute("title"))).findFirst().orElseThrow();
        ComponentUtil.fireEvent(compareItem, new ClickEvent<>(compareItem));
        DbCompareDialog dialog = LocatorJ._get(DbCompareDialog.class);
        LocatorJ._get(dialog, ComboBox.class, spec -> spec.withLabel("Source Engine")).setValue("corp");
        LocatorJ._get(dialog, ComboBox.class, spec -> spec.withLabel("Target Engine")).setValue("store");
        LocatorJ._click(LocatorJ._get(dialog, Button.class, spec -> spec.withText("Next")));
        return dialog;
    }

    ClientSymmetricEngine engine(String name) {
        String unique = name + System.nanoTime();
        Properties properties = new Properties();
        properties.setProperty("engine.name", name);
        properties.setProperty("group.id", name);
        properties.setProperty("external.id", name);
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:" + unique + ";DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        for (String job : List.of("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        ClientSymmetricEngine engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        return engine;
    }

    IUIController controller(boolean mayRepair) {
        ConsoleUser user = new ConsoleUser();
        user.setUserId("db-compare-" + mayRepair);
        user.getPrivileges().put("DB Compare", new ConsolePrivilege("role", "DB Compare", true, mayRepair));
        Map<String, Object> answers = Map.of("getConsoleUser", user, "getSymmetricEngines", List.of(source, target));
        return (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        if (answers.containsKey(method.getName())) {
                            return answers.get(method.getName());
                        }
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
