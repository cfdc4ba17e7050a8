package com.norsator.symmetric.console.ui.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.h2.H2DatabasePlatform;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.vaadin.ui.sqlexplorer.SqlExplorer;

import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.HierarchicalQuery;

/** The Explore tab lists an engine's database and runs the SQL typed into it, within the user's privileges. */
class ExploreScreenTest {

    JdbcDataSource dataSource;

    @BeforeEach
    void createDatabase() throws Exception {
        dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:explore" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        dataSource.setUser("sa");
        try (Connection c = dataSource.getConnection(); Statement s = c.createStatement()) {
            s.execute("create table item (id int primary key, name varchar(20))");
            s.execute("insert into item values (1, 'apple'), (2, 'pear')");
        }
    }

    @Test
    void listsTheEngineDatabaseAndShowsTheRowsOfAQuery() {
        ExploreScreen screen = openScreen(true);

        TreeGrid<?> tree = find(screen, TreeGrid.class).findFirst().orElseThrow();
        assertEquals(List.of("corp"), captions(tree, null));

        Component queryTab = newQueryOn(screen, "corp");
        run(queryTab, "select name from item order by id");
        Grid<?> rows = find(queryTab, Grid.class).findFirst().orElseThrow();
        assertEquals(List.of("[apple]", "[pear]"),
                rows.getGenericDataView().getItems().map(Object::toString).collect(Collectors.toList()));
    }

    @Test
    void aUserWhoMayOnlyReadCannotChangeData() throws Exception {
        ExploreScreen screen = openScreen(false);

        Component queryTab = newQueryOn(screen, "corp");
        run(queryTab, "update item set name = 'plum' where id = 1");

        assertTrue(find(queryTab, Grid.class).findAny().isEmpty());
        try (Connection c = dataSource.getConnection(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("select name from item where id = 1")) {
            rs.next();
            assertEquals("apple", rs.getString(1));
        }
    }

    ExploreScreen openScreen(boolean mayWrite) {
        IDatabasePlatform platform = new H2DatabasePlatform(dataSource, new SqlTemplateSettings());
        ISymmetricDialect dialect = proxy(ISymmetricDialect.class, Map.of("getPlatform", platform));
        ISymmetricEngine engine = proxy(ISymmetricEngine.class,
                Map.of("getEngineName", "corp", "getTargetDialect", dialect, "getSymmetricDialect", dialect));
        ConsoleUser user = new ConsoleUser();
        user.setUserId("explorer-test-" + mayWrite);
        user.getPrivileges().put("SQL Editor", new ConsolePrivilege("role", "SQL Editor", true, mayWrite));
        IUIController controller = proxy(IUIController.class,
                Map.of("getConsoleUser", user, "getSymmetricEngines", List.of(engine)));
        ExploreScreen screen = new ExploreScreen(controller);
        screen.init();
        return screen;
    }

    /** Chooses New Query, then the database, in the explorer's menu; returns the query tab that opens. */
    Component newQueryOn(ExploreScreen screen, String database) {
        MenuBar menu = find(screen, MenuBar.class).findFirst().orElseThrow();
        MenuItem item = menu.getItems().stream().flatMap(i -> i.getSubMenu().getItems().stream())
                .filter(i -> database.equals(i.getText())).findFirst().orElseThrow();
        ComponentUtil.fireEvent(item, new ClickEvent<>(item));
        TextArea editor = find(screen, TextArea.class).findFirst().orElseThrow();
        return editor.getParent().orElseThrow();
    }

    void run(Component queryTab, String sql) {
        find(queryTab, TextArea.class).findFirst().orElseThrow().setValue(sql);
        Button runButton = find(queryTab, Button.class).filter(b -> "Run".equals(b.getText())).findFirst()
                .orElseThrow();
        ComponentUtil.fireEvent(runButton, new ClickEvent<>(runButton));
    }

    @SuppressWarnings("unchecked")
    static List<String> captions(TreeGrid<?> tree, SqlExplorer.DbNode parent) {
        return ((TreeGrid<SqlExplorer.DbNode>) tree).getDataProvider()
                .fetchChildren(new HierarchicalQuery<>(null, parent)).map(SqlExplorer.DbNode::getCaption)
                .collect(Collectors.toList());
    }

    static <T> Stream<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found.stream();
    }

    private static <T> void collect(Component component, Class<T> type, List<T> found) {
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        component.getChildren().forEach(child -> collect(child, type, found));
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return type.getSimpleName();
            default:
                if (answers.containsKey(method.getName())) {
                    return answers.get(method.getName());
                }
                throw new UnsupportedOperationException(method.getName());
            }
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
