/*
 * Edit form whose select or combo box shows the item "-1" as "Unrouted" and every other item by
 * its toString.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ItemLabelGenerator;

import java.io.Serializable;
import java.util.List;

public class RouterSelectField extends AbstractEditForm {
    
    private static final long serialVersionUID = 1L;

    public RouterSelectField(String propertyId) {
        super(propertyId);
    }

    public RouterSelectField(String propertyId, List<Object> itemIds) {
        super(propertyId, itemIds);
    }
    
    @Override
    public void setItems(List<Object> itemIds) {
        super.setItems(itemIds);
        // The label generator goes on select when it exists, and otherwise on comboSelect. It is
        // set after super.setItems has run.
        if (select != null) {
            select.setItemLabelGenerator((ItemLabelGenerator<Object> & Serializable) item -> {
                // The check compares against the String "-1", so a numeric -1 item would still be
                // shown as "-1".
                if ("-1".equals(item)) {
                    return "Unrouted";
                }
                return item.toString();
            });
        }else {
            comboSelect.setItemLabelGenerator((ItemLabelGenerator<Object> & Serializable) item -> {
                if ("-1".equals(item)) {
                    return "Unrouted";
                }
                return item.toString();
            });
        }
    }

}
