/*
 * Builds a one-line filter editor: a bold title label, an EQUALS/NOT_EQUALS operator select, a
 * value picker and the inherited apply button. The value picker is created lazily by setItems: a
 * Select for eight items or fewer, otherwise a ComboBox with text filtering. onFilterApplied reads
 * the single chosen value and sends a FilterCriterion with the chosen operator to the window.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.select.Select;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;

public class DropDownFilterLayout extends AbstractFilterLayout {

    private static final long serialVersionUID = 1L;

    private Select<FilterOption> options;

    protected Select<Object> select = null;

    protected ComboBox<Object> comboSelect = null;

    private static final int NATIVE_SELECT_CUTOFF = 8;

    public DropDownFilterLayout(String propertyId) {
        this(propertyId, null);
    }

    public DropDownFilterLayout(String propertyId, List<Object> itemIds) {

        this.setSpacing(true);

        this.propertyId = propertyId;

        // The camel-case property id becomes a spaced, capitalised title, e.g. "channelId" splits
        // to "channel","Id", joins to "channel Id" and capitalises to "Channel Id".
        title = StringUtils
                .capitalize(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(propertyId), " "));
        titleLabel = new Label("<b>" + title + "</b>");
        titleLabel.setWidth("100px");

        titleLabel.getStyle().set("margin-top","8px");

        add(titleLabel);

        List<FilterOption> optionList = new ArrayList<FilterOption>();
        optionList.add(FilterOption.EQUALS);
        optionList.add(FilterOption.NOT_EQUALS);
        options = new Select<>();
        options.setItems(optionList);
        // Disallowing empty selection and defaulting to EQUALS means options always has an
        // operator when a filter is applied.
        options.setEmptySelectionAllowed(false);
        options.setValue(FilterOption.EQUALS);
        options.setWidth("200px");
        add(options);

        if (itemIds != null) {
            setItems(itemIds);
        }

        add(applyButton);
    }

    @Override
    public void onFilterApplied() {
        // If setItems was never called, neither picker exists and the criterion is sent with an
        // empty value list.
        List<Object> values = new ArrayList<>();
        if (select != null) {
            values.add(select.getValue());
        } else if (comboSelect != null) {
            values.add(comboSelect.getValue());
        }
        window.applyFilter(new FilterCriterion(propertyId, values, options.getValue()));
    }

    public void setItems(List<Object> itemIds) {
        // The picker type is chosen only on the first call; later calls reuse it whatever the new
        // list size.
        if (select == null && comboSelect == null) {
            if (itemIds.size() <= NATIVE_SELECT_CUTOFF) {
                select = new Select<Object>();
                select.setEmptySelectionAllowed(false);
                select.setWidth("200px");
                // Index 2 puts the picker after the title and operator; when setItems runs after
                // construction, this places it before the apply button.
                addComponentAtIndex(2, select);
            } else {
                comboSelect = new ComboBox<Object>();
                comboSelect.setWidth("200px");
                addComponentAtIndex(2, comboSelect);
            }
        }
        // Sorts the caller's list in place by natural order, so the items must be mutually
        // Comparable.
        itemIds.sort(null);
        if (select != null) {
            select.setItems(itemIds);
            if (itemIds.size() > 0) {
                select.setValue(itemIds.get(0));
            }
        } else if (comboSelect != null) {
            // The ComboBox filter compares each item's toString text, with null items giving null
            // text, against what the user types.
            ComboBox.ItemFilter<Object> filter =  (item, filterString) -> {
                String text = Objects.toString(item, null);
                return !CommonUiUtils.isFilteredOut(text, filterString);
            };            
            comboSelect.setItems(filter, itemIds);            
            if (itemIds.size() > 0) {
                comboSelect.setValue(itemIds.get(0));
            }
        }
    }
}
