// Stand-in for the host engine's column chooser: a button whose menu shows or hides the grid columns added to it.
package org.norsator.vaadin.ui.common;

import java.util.HashMap;
import java.util.Map;

import com.vaadin.flow.component.HasElement;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;

public class ColumnVisibilityToggler extends Button {

    private static final long serialVersionUID = 1L;

    private final ContextMenu menu;

    private final Map<Grid.Column<?>, MenuItem> items = new HashMap<>();

    public ColumnVisibilityToggler() {
        super(VaadinIcon.ELLIPSIS_DOTS_V.create());
        addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
        getElement().setAttribute("title", "Show or hide columns");
        menu = new ContextMenu(this);
        menu.setOpenOnClick(true);
        addClickListener(event -> syncChecks());
    }

    /**
     * Lists the column in the menu under the caption; checking the item shows the column. A column made invisible
     * later (through the returned column) is shown unchecked when the menu opens.
     */
    public <C extends HasElement> C addColumn(C column, String caption) {
        Grid.Column<?> gridColumn = (Grid.Column<?>) column;
        MenuItem item = menu.addItem(caption, event -> gridColumn.setVisible(event.getSource().isChecked()));
        item.setCheckable(true);
        item.setChecked(true);
        item.setKeepOpen(true);
        items.put(gridColumn, item);
        return column;
    }

    public <T> void removeColumn(Grid.Column<T> column) {
        MenuItem item = items.remove(column);
        if (item != null) {
            menu.remove(item);
        }
    }

    /** Brings the check marks in line with the columns' visibility (which callers may change directly). */
    private void syncChecks() {
        items.forEach((column, item) -> item.setChecked(column.isVisible()));
    }
}
