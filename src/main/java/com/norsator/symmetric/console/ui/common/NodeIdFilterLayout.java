/*
 * Lays out one row in this order: the title, an IN_LIST or NOT_IN_LIST operator, a multi-select of
 * node ids, and the inherited apply button. The choices stay empty until setItems is called.
 * Applying sends the window a criterion holding the property id, every picked id and the operator.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.select.Select;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;

/**
 * Filter row for a node id: the batches of the nodes picked, or of all other nodes. The screen
 * hands in the node ids to choose from with setItems.
 */
public class NodeIdFilterLayout extends AbstractFilterLayout {

    private static final long serialVersionUID = 1L;

    private Select<FilterOption> options;

    private MultiSelectComboBox<Object> nodeSelect;

    public NodeIdFilterLayout(String propertyId) {
        setSpacing(true);
        this.propertyId = propertyId;
        // Turns a camel-case id into a spaced title, for example "nodeId" becomes "Node Id".
        this.title = StringUtils.capitalize(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(propertyId), " "));
        titleLabel = new Label("<b>" + title + "</b>");
        titleLabel.setWidth("100px");
        titleLabel.getStyle().set("margin-top", "8px");
        add(titleLabel);

        List<FilterOption> optionList = new ArrayList<FilterOption>();
        optionList.add(FilterOption.IN_LIST);
        optionList.add(FilterOption.NOT_IN_LIST);
        options = new Select<FilterOption>();
        options.setItems(optionList);
        options.setEmptySelectionAllowed(false);
        // The operator can never be empty and starts as IN_LIST.
        options.setValue(FilterOption.IN_LIST);
        options.setWidth("200px");
        add(options);

        nodeSelect = new MultiSelectComboBox<Object>();
        // Items are plain objects, so each label comes from String.valueOf, and a null item shows
        // as "null".
        nodeSelect.setItemLabelGenerator(String::valueOf);
        nodeSelect.setWidth("200px");
        add(nodeSelect);

        add(applyButton);
    }

    public void setItems(List<Object> items) {
        nodeSelect.setItems(items);
    }

    @Override
    public void onFilterApplied() {
        // An empty pick is refused with a notice and nothing is sent, so this row never gives the
        // window an empty value list.
        if (nodeSelect.getSelectedItems().isEmpty()) {
            CommonUiUtils.notify("Please Select at Least One Value");
            return;
        }
        FilterCriterion filterCriterion = new FilterCriterion();
        filterCriterion.setPropertyId(propertyId);
        // The selected set is copied into a new list, so the criterion does not hold the combo
        // box's own set. The list's order follows the set's iteration order.
        filterCriterion.setValues(new ArrayList<Object>(nodeSelect.getSelectedItems()));
        filterCriterion.setOption(options.getValue());
        window.applyFilter(filterCriterion);
    }

}
