/*
 * Implemented by components that accept a list of filter criteria to apply.
 */
package com.norsator.symmetric.console.ui.common;

import java.util.List;

import org.norsator.symmetric.service.FilterCriterion;

public interface IFilterable {
    public void applyFilters(List<FilterCriterion> filterCriteria);
}
