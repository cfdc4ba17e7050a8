/*
 * Lists the JVM's system properties in a two-column grid with a text filter and a column toggler.
 * `init` builds the filter row and grid once, using `grid` being null as its guard, and must run
 * before `onRefresh`, which reads `filterField`. Grid items are the property keys themselves. The
 * value column looks up each value from `System.getProperties()` when a cell is rendered, and
 * double-clicking a value opens it in a read-only dialog.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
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

import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ReadOnlyTextAreaDialog;

public class SystemPropertiesPanel extends UIVerticalLayout implements IView, ITitled {

    private static final long serialVersionUID = 1L;

    private TextField filterField;

    private Grid<Object> grid;

    public SystemPropertiesPanel(IUIController controller) {
        super(controller, null,
                "The following list of properties have been set for the application as of startup time.  "
                        + "They can be adjusted by editing the application startup script and passing -Dproperty=value arguments to java.");
    }

    public void init() {
        if (grid == null) {
            HorizontalLayout filterLayout = new HorizontalLayout();
            filterLayout.addAndExpand(new Span());
            filterField = new TextField();
            filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
            filterField.setPlaceholder("Filter Parameters");
            // Lazy mode with a 200 ms timeout runs the refresh only after typing pauses, not on
            // every keystroke.
            filterField.setValueChangeMode(ValueChangeMode.LAZY);
            filterField.setValueChangeTimeout(200);
            filterField.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> & Serializable) e -> onRefresh());
            filterLayout.add(filterField);
            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            filterLayout.add(columnVisibilityToggler);
            this.content.add(filterLayout);
            grid = new Grid<>();
            grid.setSelectionMode(Grid.SelectionMode.NONE);
            grid.setColumnReorderingAllowed(true);
            // The key column renders the item itself, which is the property key.
            columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<Object, Object> & Serializable) key -> key).setHeader("Key"),
                    "Key").setSortable(true);
            columnVisibilityToggler.addColumn(grid.addComponentColumn((ValueProvider<Object, Component> & Serializable) key -> {
                // `String.valueOf` turns a key that no longer has a value into the text "null"
                // rather than failing.
                String value = String.valueOf(System.getProperties().get(key));
                Span span = new Span(value);
                span.addClickListener((ComponentEventListener<ClickEvent<Span>> & Serializable) e -> {
                    // Only a double click opens the dialog; single clicks are ignored.
                    if (e.getClickCount() == 2) {
                        ReadOnlyTextAreaDialog dialog = new ReadOnlyTextAreaDialog(
                                "Value of " + key, value, false);
                        // Sizes the dialog from the browser window once its details arrive, which
                        // can be after `open` has run. For example, a 1000 by 1600 pixel window
                        // gives a 700px high, 1000px wide dialog.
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
            for (Grid.Column<Object> column : grid.getColumns()) {
                column.setResizable(true);
            }
            this.content.addAndExpand(grid);
        }
    }

    @Override
    public String getTitleKey() {
        return "System Properties";
    }

    @Override
    public void onRefresh(Object... params) {
        List<Object> filteredProperties = new ArrayList<>();
        // Rereads the property keys on each refresh, so properties set since the last refresh
        // appear.
        for (Object property : System.getProperties().keySet()) {
            if (!CommonUiUtils.isFilteredOut(property.toString(), filterField.getValue())) {
                filteredProperties.add(property);
            }
        }
        grid.setItems(filteredProperties);
        // Column widths are recalculated because the new rows may need wider or narrower columns.
        grid.recalculateColumnWidths();
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Leaving this screen is never blocked, since it holds no unsaved state.
        return true;
    }
    
    @Override
	public String getDocAnchor() {
		return "/doc/html/user-guide.html#_jvm_properties";
	}


}
