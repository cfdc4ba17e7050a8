/*
 * Builds the left-hand column of three palette items, full tables, subset tables and file sync,
 * inside a vertically scrolling area. Each item opens its wizard through the owning
 * TableOverviewPanel when clicked. Each item is also a drag source, so the panel's drop listener
 * can read its type.
 */
package com.norsator.symmetric.console.ui.screen.design.table;

import com.vaadin.flow.component.dnd.DragSource;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a list of draggable design elements representing options of things to configure
 * in a group link.
 */
public class TablePalette extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    final Logger log = LoggerFactory.getLogger(getClass());

    TableOverviewPanel overviewPanel;
    VerticalLayout tableDesignLayout;
    String filterText;
    /**
     * The palette stays 130 pixels wide while the right side of the overview panel expands to fill
     * the rest.
     */
    final int WIDTH = 130;

    public TablePalette(TableOverviewPanel overviewPanel) {
        this.overviewPanel = overviewPanel;
        setMargin(false);
        setSpacing(false);
        setWidth(WIDTH + "px");
        setHeightFull();

        Scroller panel = new Scroller();
        panel.setSizeFull();
        panel.setScrollDirection(Scroller.ScrollDirection.VERTICAL);
        tableDesignLayout = new VerticalLayout();
        tableDesignLayout.getStyle().set("margin", "16px 0 0 0");
        panel.setContent(tableDesignLayout);

        addAndExpand(panel);
        // Items are added in the order full, subset, file, which is their top-to-bottom order in
        // the column.
        buildTableSyncOptions();
    }

    public void buildTableSyncOptions(){
        addItemPalette("Full Table", TablePaletteItem.TABLES_ALL, new Icon(VaadinIcon.TABLE));
        addItemPalette("Subset Table", TablePaletteItem.TABLES_SUBSET, new Icon(VaadinIcon.PIE_CHART));
        addItemPalette("File Sync", TablePaletteItem.TABLES_FILE, new Icon(VaadinIcon.FILE));
    }
    protected void addItemPalette(String labelName, String tableType, Icon icon){
        StringBuilder buttonText = new StringBuilder();
        buttonText.append("<div>")
                .append(icon.getElement().getOuterHTML())
                .append("</div><div>")
                .append(labelName)
                .append("</div>");

        TablePaletteItem paletteItem = new TablePaletteItem( buttonText.toString() );
        paletteItem.addClassName("leftAligned");
        paletteItem.setType(tableType);
        // The subset branch tests whether the subset constant ends with tableType, which holds for
        // the subset type. Any other type, including the file type, opens the file wizard.
        if(TablePaletteItem.TABLES_ALL.equals(tableType)) {
            paletteItem.addClickListener(event -> overviewPanel.addTables(false));
        } else if(TablePaletteItem.TABLES_SUBSET.endsWith(tableType)) {
            paletteItem.addClickListener(event -> overviewPanel.addTables(true));
        } else {
            paletteItem.addClickListener(event -> overviewPanel.addFiles());
        }

        // Making the item a drag source lets the design area's drop listener receive it as the
        // drag source component and read its type.
        DragSource<TablePaletteItem> dragSource = DragSource.create(paletteItem);
        dragSource.setDragData(paletteItem);
        tableDesignLayout.add(paletteItem);
        tableDesignLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, paletteItem);
    }

}
