/*
 * Shows the JVM's system properties in a read-only grid whose rows are the property keys, filtered
 * by a case-insensitive substring of the key. The filter field calls onRefresh once typing pauses,
 * and onRefresh rebuilds the key list from System.getProperties() each time. The value column
 * looks up each value when its cell is rendered, and a double-click on a value opens a read-only
 * dialog sized from the browser window.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.ReadOnlyTextAreaDialog;

public class SystemPropertiesPanel extends AbstractScreen
        implements ScreenPanel, Refreshable2 {

    private static final long serialVersionUID = 1L;

    private TextField filterField;

    /**
     * Items are raw property keys, typed as Object because Properties keys are Objects.
     */
    private Grid<Object> grid;

    @SuppressWarnings("unchecked")
    public SystemPropertiesPanel(final ConsoleController controller) {
        super(controller, null,
                "The following list of properties have been set for the application as of startup time.  "
                        + "They can be adjusted by editing the application startup script and passing "
                        + "-Dproperty=value arguments to java.");

        HorizontalLayout filterLayout = new HorizontalLayout();
        filterLayout.addAndExpand(new Span());

        filterField = new TextField();
        filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
        filterField.setPlaceholder("Filter Parameters");
        // LAZY mode with a 200 ms timeout refreshes once typing pauses for that long rather than
        // on every keystroke.
        filterField.setValueChangeMode(ValueChangeMode.LAZY);
        filterField.setValueChangeTimeout(200);
        filterField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
            onRefresh();
        });
        filterLayout.add(filterField);

        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        filterLayout.add(columnVisibilityToggler);

        content.add(filterLayout);

        grid = new Grid<>();
        grid.setSelectionMode(Grid.SelectionMode.NONE);
        grid.setColumnReorderingAllowed(true);

        // The Key column renders the key itself and is the only column made sortable.
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<Object, Object> & Serializable) key -> {
            return key;
        }).setHeader("Key"), "Key").setSortable(true);
        columnVisibilityToggler
                .addColumn(grid.addComponentColumn((ValueProvider<Object, Span> & Serializable) key -> {
                    // String.valueOf turns a missing value into the text "null" instead of
                    // failing.
                    String value = String.valueOf(System.getProperties().get(key));
                    Span span = new Span(value);
                    span.addClickListener((ComponentEventListener<ClickEvent<Span>> & Serializable) event -> {
                        // Only a double-click opens the dialog; single clicks are ignored.
                        if (event.getClickCount() == 2) {
                            ReadOnlyTextAreaDialog dialog = new ReadOnlyTextAreaDialog(
                                    "Value of " + key, value, false);
                            // The size is set when the browser reports its window size, leaving
                            // 300 px vertically and 600 px horizontally: a 1000 by 1900 window
                            // gives a dialog 700 px high and 1300 px wide.
                            UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable) details -> {
                                dialog.setHeight(details.getWindowInnerHeight() - 300 + "px");
                                dialog.setWidth(details.getWindowInnerWidth() - 600 + "px");
                            });
                            dialog.open();
                        }
                    });
                    return span;
                }).setHeader("Value"), "Value");

        grid.setSizeFull();
        // Makes each column resizable once both columns exist.
        for (com.vaadin.flow.component.grid.Grid.Column<Object> column : grid.getColumns()) {
            column.setResizable(true);
        }
        content.addAndExpand(grid);
    }

    @Override
    public String getTitleKey() {
        return "System Properties";
    }

    @Override
    public void onRefresh(Object... params) {
        List<Object> filteredProperties = new ArrayList<>();
        for (Object property : System.getProperties().keySet()) {
            // The filter text is lowercased and compared with the lowercased key, so "Java"
            // matches "java.version"; an empty filter keeps every key.
            String filterValue = ((String) this.filterField.getValue()).toLowerCase();

            if (StringUtils.isEmpty(filterValue)
                    || property.toString().toLowerCase()
                            .contains(filterValue)) {
                filteredProperties.add(property);
            }
        }
        grid.setItems(filteredProperties);
        // Column widths are recalculated because the new rows may hold wider or narrower values.
        grid.recalculateColumnWidths();
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Always returns true, so leaving this screen is never blocked.
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_jvm_properties";
    }

}
