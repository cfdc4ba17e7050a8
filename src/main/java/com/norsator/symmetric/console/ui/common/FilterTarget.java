/*
 * Callback that receives a list of FilterCriterion to apply.
 */
package com.norsator.symmetric.console.ui.common;

import java.util.List;

import org.norsator.symmetric.service.FilterCriterion;

public interface FilterTarget {
    public void applyFilters(List<FilterCriterion> filters);
}
