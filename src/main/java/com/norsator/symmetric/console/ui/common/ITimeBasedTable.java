/*
 * Wraps a table of type T with its catalog, schema, name and time-based column names, tells
 * whether the source table exists, and is comparable so instances can be sorted.
 */
package com.norsator.symmetric.console.ui.common;

import java.util.List;

public interface ITimeBasedTable<T> extends Comparable<ITimeBasedTable<T>>{
	public T getTable();
	public String getCatalog();
	public String getSchema();
	public String getName();
	public List<String> getTimeBasedColumns();
    public void addTimeBasedColumn(String columnName);
    public boolean sourceTableExists();
}
