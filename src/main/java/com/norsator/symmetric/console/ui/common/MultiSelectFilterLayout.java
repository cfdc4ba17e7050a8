/*
 * Filter panel for one property, offering an in-list or not-in-list choice and a multi-select grid
 * of candidate values. On apply, it builds a FilterCriterion from the selected grid items and the
 * chosen option and hands it to window. With no selection, it shows a notice instead. propertyId,
 * title, titleLabel, applyButton and window are inherited from AbstractFilterLayout.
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

public class MultiSelectFilterLayout extends AbstractFilterLayout {
    private static final long serialVersionUID = 1L;
    
    private Select<FilterCriterion.FilterOption> options;
    private Grid<Object> checkGrid;
    private Consumer<Boolean> shortcutToggler;

    public MultiSelectFilterLayout(String propertyId, List<Object> itemIds) {
        setSpacing(true);
        this.propertyId = propertyId;
        // For example, "sourceNodeId" splits into source, Node and Id, is joined as "source Node
        // Id", and becomes "Source Node Id".
        this.title = StringUtils.capitalize(StringUtils.join(
                        StringUtils.splitByCharacterTypeCamelCase(propertyId), " "));
        titleLabel = new Label("<b>" + title + "</b>");
        titleLabel.setWidth("100px");
        titleLabel.getStyle().set("margin-top", "8px");
        add(titleLabel);
        
        List<FilterCriterion.FilterOption> optionList = new ArrayList<>();
        optionList.add(FilterCriterion.FilterOption.IN_LIST);
        optionList.add(FilterCriterion.FilterOption.NOT_IN_LIST);
        options = new Select<>();
        options.setItems(optionList);
        // No empty choice is allowed and IN_LIST is preset, so options.getValue is not empty when
        // the filter is applied.
        options.setEmptySelectionAllowed(false);
        options.setValue(FilterCriterion.FilterOption.IN_LIST);
        options.setWidth("200px");
        add(options);
        
        checkGrid = new Grid<>();
        // Clicking a cell selects only the clicked row
        checkGrid.addItemClickListener((ComponentEventListener & Serializable) event -> {
            ItemClickEvent<?> clickEvent = (ItemClickEvent<?>) event;
            // Clicks that report no column leave the current selection untouched.
            if (clickEvent.getColumn() != null) {
                checkGrid.deselectAll();
                checkGrid.select(clickEvent.getItem());
            }
        });
        checkGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        // Each value is shown through its toString.
        checkGrid.addColumn((ValueProvider & Serializable)(item -> item.toString()))
            .setHeader(title);
        checkGrid.setItems(itemIds);
        checkGrid.setHeight("201px");
        checkGrid.setWidth("200px");
        add(checkGrid);

        add(applyButton);
    }

    @Override
    public void onFilterApplied() {
        if (checkGrid.getSelectedItems().size() > 0) {
            FilterCriterion filterCriterion = new FilterCriterion();
            filterCriterion.setPropertyId(propertyId);
            // The selection is copied into a new list before being handed to the criterion.
            filterCriterion.setValues(new ArrayList<>(checkGrid.getSelectedItems()));
            filterCriterion.setOption(options.getValue());
            window.applyFilter(filterCriterion);
        } else {
            // shortcutToggler is passed along as-is, and stays null unless setShortcutToggler was
            // called.
            CommonUiUtils.notify("Please Select at Least One Value", shortcutToggler);
        }
    }

    public void setShortcutToggler(Consumer<Boolean> shortcutToggler) {
        this.shortcutToggler = shortcutToggler;
    }
}
