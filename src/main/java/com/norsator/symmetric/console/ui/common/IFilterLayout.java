/*
 * Contract for a filter editor bound to one property id, with a settable, hideable title, linked
 * to an AdvancedFilterWindow and told when a filter is applied.
 */
package com.norsator.symmetric.console.ui.common;

public interface IFilterLayout {

    public void setFilterWindow(AdvancedFilterWindow filterWindow);

    public void onFilterApplied();

    public String getPropertyId();

    public void setPropertyId(String propertyId);

    public String getTitle();

    public void setTitle(String title);
    
    public void setTitleVisible(boolean visible);
}
