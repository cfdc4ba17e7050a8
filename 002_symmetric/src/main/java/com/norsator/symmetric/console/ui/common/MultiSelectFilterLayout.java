/*
 * Filter panel for a single property. A Select picks IN_LIST or NOT_IN_LIST, and a multi-select
 * grid lists the candidate values. The inherited apply button leads to onFilterApplied, which
 * builds a FilterCriterion from the selected values and the chosen option and passes it to the
 * window's applyFilter. With nothing selected, it shows a notification instead, handing over the
 * toggler set through setShortcutToggler.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;

public class MultiSelectFilterLayout extends Filter {


    private static final long serialVersionUID = 1L;

    private Select<FilterCriterion.FilterOption> options;

    private Grid<Object> checkGrid;

    /**
     * Passed to the notification shown when nothing is selected; it stays null unless
     * setShortcutToggler is called.
     */
    private Consumer<Boolean> shortcutToggler;

    public MultiSelectFilterLayout(String propertyId, List<Object> itemIds) {
        setSpacing(true);
        this.propertyId = propertyId;
        // Derives a readable title from the property id. For example, "sourceNodeId" splits into
        // source, Node, Id, which are joined as "source Node Id" and capitalized to "Source Node
        // Id".
        this.title = StringUtils.capitalize(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(propertyId), " "));

        titleLabel = new Label("<b>" + title + "</b>");
        titleLabel.setWidth("100px");
        add(titleLabel);
        List<FilterCriterion.FilterOption> optionList = new ArrayList<FilterCriterion.FilterOption>();
        optionList.add(FilterCriterion.FilterOption.IN_LIST);
        optionList.add(FilterCriterion.FilterOption.NOT_IN_LIST);
        options = new Select<FilterCriterion.FilterOption>(optionList.toArray(new FilterCriterion.FilterOption[optionList.size()]));
        options.setEmptySelectionAllowed(false);
        options.setValue(FilterCriterion.FilterOption.IN_LIST);
        options.setWidth("200px");
        add(options);
        checkGrid = new Grid<Object>();
        // A click that reports a column replaces the whole selection with the clicked row. A click
        // whose event has no column leaves the selection as it is.
        checkGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<Object>> & Serializable) itemEvent -> {
            ItemClickEvent<Object> event = (ItemClickEvent<Object>) itemEvent;
            if (event.getColumn() != null) {
                checkGrid.deselectAll();
                checkGrid.select(event.getItem());
            }
        });
        checkGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        checkGrid.addColumn((ValueProvider<Object, String> & Serializable) item -> {
            return item.toString();
        }).setHeader(title);
        checkGrid.setItems(itemIds);
        checkGrid.setHeight("201px");
        checkGrid.setWidth("200px");
        add(checkGrid);
        add(applyButton);
    }

    @Override
    public void onFilterApplied() {
        // At least one value must be selected before a criterion is built.
        if (checkGrid.getSelectedItems().size() > 0) {
            FilterCriterion filterCriterion = new FilterCriterion();
            filterCriterion.setPropertyId(propertyId);
            // The selected items are copied into a new list, so the criterion does not hold the
            // grid's selection set.
            filterCriterion.setValues(new ArrayList<Object>(checkGrid.getSelectedItems()));
            filterCriterion.setOption(options.getValue());
            window.applyFilter(filterCriterion);
        } else {
            CommonUiUtils.notify("Please Select at Least One Value", shortcutToggler);
        }
    }

    public void setShortcutToggler(Consumer<Boolean> shortcutToggler) {
        this.shortcutToggler = shortcutToggler;
    }
}
