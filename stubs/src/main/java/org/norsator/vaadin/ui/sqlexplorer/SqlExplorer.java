// Stand-in for the host engine's SQL explorer: a tree of the databases it is given (catalogs, schemas, tables,
// columns) beside tabs where SQL is typed and run on one of them, and where results of other tools are shown.
package org.norsator.vaadin.ui.sqlexplorer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDdlReader;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.CustomSplitLayout;
import org.norsator.vaadin.ui.common.TabSheet;
import org.norsator.vaadin.ui.common.TabbedApplicationPanel;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.AbstractBackEndHierarchicalDataProvider;
import com.vaadin.flow.data.provider.hierarchy.HierarchicalQuery;

public class SqlExplorer extends CustomSplitLayout {

    private static final long serialVersionUID = 1L;

    private final IDbProvider databaseProvider;

    private final ISettingsProvider settingsProvider;

    private final IDbMenuItem[] additionalMenuItems;

    protected final MenuBar menuBar = new MenuBar();

    protected final TreeGrid<DbNode> tree = new TreeGrid<>();

    protected final TabbedApplicationPanel contentTabs = new TabbedApplicationPanel();

    private Component lastSelectedContent;

    public SqlExplorer(String configDir, IDbProvider databaseProvider, String user,
            IDbMenuItem... additionalMenuItems) {
        this(configDir, databaseProvider, new DefaultSettingsProvider(configDir, user), user, additionalMenuItems);
    }

    public SqlExplorer(String configDir, IDbProvider databaseProvider, ISettingsProvider settingsProvider, String user,
            IDbMenuItem... additionalMenuItems) {
        this.databaseProvider = databaseProvider;
        this.settingsProvider = settingsProvider;
        this.additionalMenuItems = additionalMenuItems == null ? new IDbMenuItem[0] : additionalMenuItems;
        setSizeFull();
        addClassName("sqlexplorer");

        tree.addHierarchyColumn(DbNode::getCaption).setHeader("Databases");
        tree.setSizeFull();
        tree.setDataProvider(new DbTreeDataProvider());
        tree.addItemDoubleClickListener(event -> {
            DbNode node = event.getItem();
            if (node != null && node.type == DbNode.Type.TABLE) {
                openQueryTab(node.db).appendSql("select * from " + node.qualifiedTableName());
            }
        });
        VerticalLayout left = new VerticalLayout(menuBar, tree);
        left.setPadding(false);
        left.setSizeFull();
        left.expand(tree);
        addToPrimary(left);

        contentTabs.setSizeFull();
        contentTabs.addSelectedTabChangeListener(event -> contentSelected());
        addToSecondary(contentTabs);
        setSplitterPosition(25);

        buildMenu();
        // The first database gets a query tab at once, so there is somewhere to type SQL.
        List<IDb> databases = databaseProvider.getDatabases();
        if (!databases.isEmpty()) {
            openQueryTab(databases.get(0));
        }
    }

    public ISettingsProvider getSettingsProvider() {
        return settingsProvider;
    }

    protected void buildMenu() {
        menuBar.removeAll();
        MenuItem newQuery = menuBar.addItem(new Icon(VaadinIcon.FILE_ADD));
        newQuery.add("New Query");
        SubMenu dbMenu = newQuery.getSubMenu();
        for (IDb db : databaseProvider.getDatabases()) {
            dbMenu.addItem(db.getName(), event -> openQueryTab(db));
        }
        menuBar.addItem(new Icon(VaadinIcon.REFRESH), event -> refresh()).getElement().setAttribute("title",
                "Refresh");
        for (IDbMenuItem item : additionalMenuItems) {
            MenuItem menuItem = menuBar.addItem(item.getIcon() != null ? item.getIcon() : new Icon(VaadinIcon.COG));
            menuItem.getElement().setAttribute("title", item.getCaption());
            // The listener is asked for on each click: an item may be allowed or not at that moment.
            menuItem.addClickListener(event -> {
                var listener = item.getListener();
                if (listener != null) {
                    listener.onComponentEvent(event);
                } else {
                    CommonUiUtils.notify(item.getCaption(), "You are not allowed to use this.");
                }
            });
        }
    }

    /** Reads the databases again: the tree, the New Query menu, and the query tabs of databases now gone. */
    public void refresh() {
        buildMenu();
        tree.getDataProvider().refreshAll();
        List<String> names = new ArrayList<>();
        for (IDb db : databaseProvider.getDatabases()) {
            names.add(db.getName());
        }
        for (TabSheet.EnhancedTab tab : new ArrayList<>(contentTabsList())) {
            if (tab.getComponent() instanceof QueryPanel
                    && !names.contains(((QueryPanel) tab.getComponent()).getDb().getName())) {
                contentTabs.remove(tab);
            }
        }
    }

    private List<TabSheet.EnhancedTab> contentTabsList() {
        List<TabSheet.EnhancedTab> tabs = new ArrayList<>();
        for (int i = 0; i < contentTabs.getTabCount(); i++) {
            tabs.add(contentTabs.getTab(i));
        }
        return tabs;
    }

    public void focus() {
        TabSheet.EnhancedTab selected = contentTabs.getSelectedTab();
        if (selected != null && selected.getComponent() instanceof QueryPanel) {
            ((QueryPanel) selected.getComponent()).focusEditor();
        }
    }

    /** The query tab of the database (by name), opened and selected. */
    public QueryPanel openQueryTab(IDb db) {
        for (TabSheet.EnhancedTab tab : contentTabsList()) {
            if (tab.getComponent() instanceof QueryPanel
                    && ((QueryPanel) tab.getComponent()).getDb().getName().equals(db.getName())) {
                contentTabs.setSelectedTab(tab.getComponent());
                return (QueryPanel) tab.getComponent();
            }
        }
        QueryPanel panel = new QueryPanel(db, settingsProvider);
        contentTabs.addCloseableTab(db.getName(), new Icon(VaadinIcon.DATABASE), panel);
        return panel;
    }

    /** Puts the SQL in the database's query tab, to be reviewed and run there. */
    public void putResultsInQueryTab(String sql, IDb db) {
        openQueryTab(db).appendSql(sql);
    }

    public void addResultsTab(String caption, Icon icon, IContentTab panel) {
        contentTabs.addCloseableTab(caption, icon, (Component) panel);
    }

    private void contentSelected() {
        TabSheet.EnhancedTab selected = contentTabs.getSelectedTab();
        Component content = selected == null ? null : selected.getComponent();
        if (lastSelectedContent instanceof IContentTab && lastSelectedContent != content) {
            ((IContentTab) lastSelectedContent).unselected();
        }
        if (content instanceof IContentTab && content != lastSelectedContent) {
            ((IContentTab) content).selected();
        }
        lastSelectedContent = content;
    }

    /** A node of the database tree. */
    public static class DbNode implements Serializable {

        private static final long serialVersionUID = 1L;

        public enum Type {
            DATABASE, CATALOG, SCHEMA, TABLE, COLUMN
        }

        final Type type;

        final IDb db;

        final String catalog;

        final String schema;

        final String table;

        final String caption;

        DbNode(Type type, IDb db, String catalog, String schema, String table, String caption) {
            this.type = type;
            this.db = db;
            this.catalog = catalog;
            this.schema = schema;
            this.table = table;
            this.caption = caption;
        }

        public String getCaption() {
            return caption;
        }

        String qualifiedTableName() {
            StringBuilder name = new StringBuilder();
            if (catalog != null) {
                name.append(catalog).append('.');
            }
            if (schema != null) {
                name.append(schema).append('.');
            }
            return name.append(table).toString();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DbNode)) {
                return false;
            }
            DbNode n = (DbNode) o;
            return type == n.type && db.getName().equals(n.db.getName()) && Objects.equals(catalog, n.catalog)
                    && Objects.equals(schema, n.schema) && Objects.equals(table, n.table)
                    && Objects.equals(caption, n.caption);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, db.getName(), catalog, schema, table, caption);
        }
    }

    /** Lists the children of a node from the database's metadata when the node is expanded. */
    private class DbTreeDataProvider extends AbstractBackEndHierarchicalDataProvider<DbNode, Void> {

        private static final long serialVersionUID = 1L;

        @Override
        public int getChildCount(HierarchicalQuery<DbNode, Void> query) {
            return children(query.getParent()).size();
        }

        @Override
        public boolean hasChildren(DbNode item) {
            return item.type != DbNode.Type.COLUMN;
        }

        @Override
        protected Stream<DbNode> fetchChildrenFromBackEnd(HierarchicalQuery<DbNode, Void> query) {
            return children(query.getParent()).stream().skip(query.getOffset()).limit(query.getLimit());
        }

        List<DbNode> children(DbNode parent) {
            List<DbNode> nodes = new ArrayList<>();
            if (parent == null) {
                for (IDb db : databaseProvider.getDatabases()) {
                    nodes.add(new DbNode(DbNode.Type.DATABASE, db, null, null, null, db.getName()));
                }
                return nodes;
            }
            try {
                IDdlReader reader = parent.db.getPlatform().getDdlReader();
                switch (parent.type) {
                case DATABASE:
                    for (String catalog : reader.getCatalogNames()) {
                        nodes.add(new DbNode(DbNode.Type.CATALOG, parent.db, catalog, null, null, catalog));
                    }
                    if (nodes.isEmpty()) {
                        addSchemasOrTables(nodes, reader, parent.db, null);
                    }
                    break;
                case CATALOG:
                    addSchemasOrTables(nodes, reader, parent.db, parent.catalog);
                    break;
                case SCHEMA:
                    addTables(nodes, reader, parent.db, parent.catalog, parent.schema);
                    break;
                case TABLE:
                    Table table = reader.readTable(parent.catalog, parent.schema, parent.table);
                    if (table != null) {
                        for (Column column : table.getColumns()) {
                            String caption = column.getName() + " ("
                                    + (column.getJdbcTypeName() != null ? column.getJdbcTypeName()
                                            : column.getMappedType())
                                    + (column.isPrimaryKey() ? ", PK" : "") + ")";
                            nodes.add(new DbNode(DbNode.Type.COLUMN, parent.db, parent.catalog, parent.schema,
                                    parent.table, caption));
                        }
                    }
                    break;
                default:
                    break;
                }
            } catch (RuntimeException e) {
                CommonUiUtils.notifyError("Could not read " + parent.caption + ": " + e.getMessage());
                return Collections.emptyList();
            }
            return nodes;
        }

        private void addSchemasOrTables(List<DbNode> nodes, IDdlReader reader, IDb db, String catalog) {
            for (String schema : reader.getSchemaNames(catalog)) {
                nodes.add(new DbNode(DbNode.Type.SCHEMA, db, catalog, schema, null, schema));
            }
            if (nodes.isEmpty()) {
                addTables(nodes, reader, db, catalog, null);
            }
        }

        private void addTables(List<DbNode> nodes, IDdlReader reader, IDb db, String catalog, String schema) {
            for (String table : reader.getTableNames(catalog, schema, null)) {
                nodes.add(new DbNode(DbNode.Type.TABLE, db, catalog, schema, table, table));
            }
        }
    }
}
