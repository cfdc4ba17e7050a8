/*
 * Builds a 220px-wide palette with a filter field on top and a scrollable column of database
 * buttons below it. The buttons come from dbMap, which pairs each DatabaseType with an icon base
 * name, and they appear in the order the entries were put into the map. Each change to the filter
 * clears the column and rebuilds it with only the types whose name contains the typed text. Each
 * button, when clicked, asks the design panel to add its database. Each button is also a drag
 * source whose drag data is the button itself.
 */
package com.norsator.symmetric.console.ui.screen.design;

import static com.norsator.symmetric.console.ui.wizard.db.SetupDatabaseScreen.*;

import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.DatabaseType;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dnd.DragSource;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabasePalette extends VerticalLayout {
    private static final long serialVersionUID = 1L;
    final Logger log = LoggerFactory.getLogger(getClass());

    DesignOverviewPanel designPanel;

    /**
     * LinkedHashMap keeps insertion order, so the palette lists databases in the order of the put
     * calls below. Values are icon base names that DatabasePaletteItem turns into image paths.
     */
    Map<DatabaseType, String> dbMap;

    VerticalLayout databaseLayout;
    
    /**
     * Null until the first filter event and always lowercase afterwards; a null or empty value
     * lets every type through.
     */
    String filterText;

    final int WIDTH = 220;

    public DatabasePalette(DesignOverviewPanel designPanel) {
        this.designPanel = designPanel;
        setMargin(false);
        setSpacing(false);
        setWidth("220px");
        setHeightFull();

        HorizontalLayout topWrapper = new HorizontalLayout();
        topWrapper.getStyle().set("margin", "16px 0 0 0");

        HorizontalLayout top = new HorizontalLayout();
        top.getStyle().set("margin", "0 16px 16px 16px");
        topWrapper.add(top);
        add(topWrapper);

        TextField filterField = new TextField();
        filterField.setWidth("190px");
        filterField.setPlaceholder("Filter");
        filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
        // With LAZY mode and a 200 ms timeout, the listener fires once typing pauses rather than
        // on every keystroke.
        filterField.setValueChangeMode(ValueChangeMode.LAZY);
        filterField.setValueChangeTimeout(200);
        filterField.addValueChangeListener(event -> {
            // Lowercased to pair with the lowercased type name in populateDatabasePalette, so
            // matching ignores case; typing "SQL" or "sql" gives the same result.
            filterText = event.getValue().toLowerCase();
            // Clearing first is required because populateDatabasePalette only appends, so without
            // this the matches would pile up under the old items.
            databaseLayout.removeAll();
            populateDatabasePalette();
        });
        top.add(filterField);
        
        Scroller panel = new Scroller();
        panel.setSizeFull();
        panel.setScrollDirection(Scroller.ScrollDirection.VERTICAL);
        databaseLayout = new VerticalLayout();
        databaseLayout.setSpacing(false);
        databaseLayout.getStyle().set("margin", "16px 0 0 0");
        databaseLayout.addClassName("scrollable");
        panel.setContent(databaseLayout);
        // addAndExpand gives the scroller all the height left below the filter row, so only the
        // list scrolls.
        addAndExpand(panel);

        this.dbMap = new LinkedHashMap<>();
        this.dbMap.put(ORACLE, "oracle");
        this.dbMap.put(MYSQL, "mysql");
        this.dbMap.put(SQL_SERVER, "mssql");
        this.dbMap.put(POSTGRESQL, "postgres");
        this.dbMap.put(BIG_QUERY, "bigquery");
        this.dbMap.put(CASSANDRA, "cassandra");
        this.dbMap.put(COSMOS, "cosmos");
        this.dbMap.put(DB2_AS400, "db2");
        this.dbMap.put(DERBY, "derby");
        this.dbMap.put(ELASTICSEARCH, "elasticsearch");
        this.dbMap.put(FIREBIRD, "firebird");
        this.dbMap.put(GREENPLUM, "greenplum");
        this.dbMap.put(H2, "h2");
        this.dbMap.put(SAP_HANA, "hana");
        this.dbMap.put(HBASE, "hbase");
        this.dbMap.put(HSQLDB, "hsqldb");
        this.dbMap.put(IGNITE, "ignite");
        this.dbMap.put(INFORMIX, "informix");
        this.dbMap.put(INTERBASE, "interbase");
        this.dbMap.put(KAFKA, "kafka");
        this.dbMap.put(MARIADB, "mariadb");
        this.dbMap.put(MONGODB_ATLAS, "mongo");
        this.dbMap.put(SQL_SERVER_AZURE, "mssql-azure");
        this.dbMap.put(NUODB, "nuodb");
        this.dbMap.put(OPENSEARCH, "opensearch");
        this.dbMap.put(REDSHIFT, "redshift");
        this.dbMap.put(SNOWFLAKE, "snowflake");
        this.dbMap.put(SQLITE, "sqlite");
        this.dbMap.put(SYBASE_ASE, "sybase");
        this.dbMap.put(SYBASE_SQL_ANYWHERE, "sybase-asa");
        this.dbMap.put(TERADATA, "teradata");
        this.dbMap.put(TIBERO, "tibero");
        this.dbMap.put(VOLTDB, "voltdb");
        
        // filterText is still null here, so the first pass shows every entry in dbMap.
        populateDatabasePalette();
    }

    /**
     * Walks dbMap in insertion order and appends each matching type to databaseLayout. It never
     * clears the layout, so callers rebuilding the list must call removeAll first.
     */
    protected void populateDatabasePalette() {
        for (DatabaseType type : dbMap.keySet()) {
            // StringUtils.isEmpty is true for null as well as "", which covers the state before
            // any filter event.
            if (StringUtils.isEmpty(filterText) || type.getName().toLowerCase().contains(filterText)) {
                addItemToDatabasePanelSection(type, databaseLayout, dbMap.get(type));
            }
        }
    }

    protected void addItemToDatabasePanelSection(DatabaseType databaseType,
            VerticalLayout componentLayout, String imageName) {
        DatabasePaletteItem paletteItem = new DatabasePaletteItem(databaseType, imageName);
        paletteItem.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        paletteItem.addClassName("leftAligned");
        // The database type is read from the item when the click happens, so this handler follows
        // any later setDatabaseType call.
        paletteItem.addClickListener(event -> designPanel.addDatabase(paletteItem.getDatabaseType()));

        DragSource<DatabasePaletteItem> extension = DragSource.create(paletteItem);
        // Setting the item itself as drag data lets a drop target read the database type from
        // whatever it receives.
        extension.setDragData(paletteItem);
        componentLayout.add(paletteItem);
        componentLayout.setHorizontalComponentAlignment(Alignment.CENTER, paletteItem);
    }

}
