// Stand-in for the host engine's filter of a batch or node list: a column, an operator and the values it compares with.
package org.norsator.symmetric.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FilterCriterion {

    public enum FilterOption {
        EQUALS("="), NOT_EQUALS("<>"), CONTAINS("like"), NOT_CONTAINS("not like"), GREATER(">"),
        GREATER_EQUAL(">="), LESS("<"), LESS_EQUAL("<="), BETWEEN("between"), IN_LIST("in"), NOT_IN_LIST("not in");

        private final String sql;

        FilterOption(String sql) {
            this.sql = sql;
        }

        public String toSql() {
            return sql;
        }
    }

    private String propertyId;

    private List<Object> values = new ArrayList<Object>();

    private FilterOption option;

    public FilterCriterion() {
    }

    public FilterCriterion(String propertyId, Object value, FilterOption option) {
        this.propertyId = propertyId;
        this.option = option;
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else {
            values.add(value);
        }
    }

    public String getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(String propertyId) {
        this.propertyId = propertyId;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }

    public FilterOption getOption() {
        return option;
    }

    public void setOption(FilterOption option) {
        this.option = option;
    }

    /** A short text for a filter tag, such as "status = ER" or "batch id between 1, 10". */
    public String toAbbrevString() {
        StringBuilder sb = new StringBuilder();
        sb.append(propertyId).append(' ').append(option == null ? "" : option.toSql()).append(' ');
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(values.get(i));
        }
        return sb.toString().trim();
    }
}
