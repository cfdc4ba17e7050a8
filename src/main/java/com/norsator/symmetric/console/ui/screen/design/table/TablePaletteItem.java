/*
 * A palette entry whose label renders a given HTML string and which carries a type string, one of
 * the constants below, that the click and drop handlers branch on.
 */
package com.norsator.symmetric.console.ui.screen.design.table;

import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.norsator.vaadin.ui.common.Label;

public class TablePaletteItem extends VerticalLayout {
    private static final long serialVersionUID = 1L;

    public static final String TABLES_ALL = "all";
    public static final String TABLES_SUBSET = "subset";
    public static final String TABLES_TRANSFORM = "transform";
    public static final String TABLES_FILE = "file";

    String type;
    Label label;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The argument becomes the label's inner HTML, not the type; callers set the type afterwards
     * with setType.
     */
    public TablePaletteItem(String tableType) {
        setMargin(false);
        setSizeUndefined();
        label = new Label();
        label.getElement().setProperty("innerHTML", tableType);
        label.setSizeUndefined();
        label.addClassName("diagram-node-drag");
        add(label);
    }

}
