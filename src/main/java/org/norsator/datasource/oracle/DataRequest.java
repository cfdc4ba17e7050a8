/*
 * Mutable holder for one requested row operation: an int operation code, the target catalog,
 * schema and table, and three string maps for primary key values, new values and old values. Each
 * map starts as an empty LinkedHashMap, so entries come back in the order they were put, until a
 * setter swaps in another map.
 */
package org.norsator.datasource.oracle;

import org.norsator.datasource.common.*;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataRequest {

	/**
	 * Not the operation codes DmlParser sets (insert 1, delete 2, update 3), which DataObject.isDml checks.
	 */
	public static final int INSERT = 1;

	/**
	 * Here UPDATE is 2 and DELETE is 3, the reverse of DataObject's DELETE 2 and UPDATE 3, so a
	 * code copied between the two classes without mapping names the wrong operation.
	 */
	public static final int UPDATE = 2;

	public static final int DELETE = 3;

	public static final int RELOAD = 7;

	public static final int CUSTOM_OPERATION = 36;

	/**
	 * Accepts any int; nothing here checks it against the constants above, and it is 0 until set.
	 */
	private int operation;

	private String catalog;

	private String schema;

	private String table;

	private Map<String, String> pkValues = new LinkedHashMap<String, String>();

	private Map<String, String> values = new LinkedHashMap<String, String>();

	private Map<String, String> oldValues = new LinkedHashMap<String, String>();

	public int getOperation() {
		return operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public Map<String, String> getPkValues() {
		return pkValues;
	}

	public void setPkValues(Map<String, String> pkValues) {
		this.pkValues = pkValues;
	}

	public Map<String, String> getValues() {
		return values;
	}

	public void setValues(Map<String, String> values) {
		this.values = values;
	}

	public Map<String, String> getOldValues() {
		return oldValues;
	}

	public void setOldValues(Map<String, String> oldValues) {
		this.oldValues = oldValues;
	}

}
