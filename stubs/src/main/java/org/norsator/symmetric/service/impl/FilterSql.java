// Stand-in for the host engine's filtered lists: turns filter criteria on bean properties into a SQL where clause
// with parameters over the columns of one engine table.
package org.norsator.symmetric.service.impl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;

final class FilterSql {

    private FilterSql() {
    }

    private static String column(FilterCriterion criterion, BeanTable<?> table) {
        String column = BeanTable.toColumn(criterion.getPropertyId());
        for (BeanTable.Col col : table.getColumns()) {
            if (col.getName().equals(column)) {
                return column;
            }
        }
        return null;
    }

    private static Object value(Object value) {
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        } else if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    static String where(List<FilterCriterion> filter, BeanTable<?> table) {
        StringBuilder where = new StringBuilder();
        if (filter != null) {
            for (FilterCriterion criterion : filter) {
                String column = column(criterion, table);
                if (column == null || criterion.getOption() == null || criterion.getValues().isEmpty()) {
                    continue;
                }
                where.append(where.length() == 0 ? "where " : " and ");
                FilterOption option = criterion.getOption();
                switch (option) {
                    case BETWEEN:
                        where.append(column).append(" between ? and ?");
                        break;
                    case IN_LIST:
                    case NOT_IN_LIST:
                        where.append(column).append(' ').append(option.toSql()).append(" (");
                        for (int i = 0; i < criterion.getValues().size(); i++) {
                            where.append(i > 0 ? ", ?" : "?");
                        }
                        where.append(')');
                        break;
                    case CONTAINS:
                    case NOT_CONTAINS:
                        where.append(column).append(' ').append(option.toSql()).append(" ?");
                        break;
                    default:
                        where.append(column).append(' ').append(option.toSql()).append(" ?");
                }
            }
        }
        return where.toString();
    }

    static Object[] args(List<FilterCriterion> filter) {
        List<Object> args = new ArrayList<Object>();
        if (filter != null) {
            for (FilterCriterion criterion : filter) {
                if (criterion.getOption() == null || criterion.getValues().isEmpty()
                        || criterion.getPropertyId() == null) {
                    continue;
                }
                FilterOption option = criterion.getOption();
                if (option == FilterOption.CONTAINS || option == FilterOption.NOT_CONTAINS) {
                    args.add("%" + criterion.getValues().get(0) + "%");
                } else if (option == FilterOption.BETWEEN) {
                    args.add(value(criterion.getValues().get(0)));
                    args.add(value(criterion.getValues().get(criterion.getValues().size() > 1 ? 1 : 0)));
                } else if (option == FilterOption.IN_LIST || option == FilterOption.NOT_IN_LIST) {
                    for (Object v : criterion.getValues()) {
                        args.add(value(v));
                    }
                } else {
                    args.add(value(criterion.getValues().get(0)));
                }
            }
        }
        return args.toArray();
    }

    /** Keeps only the arguments of criteria whose property is a column of the table. */
    static Object[] args(List<FilterCriterion> filter, BeanTable<?> table) {
        List<FilterCriterion> kept = new ArrayList<FilterCriterion>();
        if (filter != null) {
            for (FilterCriterion criterion : filter) {
                if (column(criterion, table) != null) {
                    kept.add(criterion);
                }
            }
        }
        return args(kept);
    }

    static String orderBy(String orderColumn, String orderDirection, BeanTable<?> table, String defaultColumn) {
        String column = defaultColumn;
        if (orderColumn != null) {
            String candidate = BeanTable.toColumn(orderColumn);
            for (BeanTable.Col col : table.getColumns()) {
                if (col.getName().equals(candidate)) {
                    column = candidate;
                }
            }
        }
        String direction = "desc".equalsIgnoreCase(orderDirection) || "descending".equalsIgnoreCase(orderDirection)
                ? " desc" : " asc";
        return " order by " + column + direction;
    }

    static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), list.size());
        int to = limit <= 0 ? list.size() : Math.min(list.size(), from + limit);
        return new ArrayList<T>(list.subList(from, to));
    }
}
