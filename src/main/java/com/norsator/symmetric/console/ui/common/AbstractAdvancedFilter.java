/*
 * Base for a filter that carries the same condition in two forms: a FilterCriterion for backend
 * SQL queries, and a getter plus predicate for filtering batches in memory. The fields are
 * protected and start null; the public getters widen their types to wildcards.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.service.FilterCriterion;

public abstract class AbstractAdvancedFilter {

    /**
     * Used for backend (SQL) queries
     */
    protected FilterCriterion filterCriterion;

    /**
     * Used for frontend queries
     */
    protected ValueProvider<? extends AbstractBatch, Object> getter;
    protected SerializablePredicate<Object> predicate;
    
    public FilterCriterion getFilterCriterion() {
        return filterCriterion;
    }
    
    public ValueProvider<? extends AbstractBatch, ?> getGetter() {
        return getter;
    }
    
    public SerializablePredicate<?> getPredicate() {
        return predicate;
    }
    
}
