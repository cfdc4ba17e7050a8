package org.norsator.datasource.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One captured change event with its table, transaction, ordered headers and payload.
 */
public class DataObject {

	public static final int INSERT = 1;
	public static final int DELETE = 2;
	public static final int UPDATE = 3;

	private long dataId;
	private int eventType;
	private String tableName;
	private String transactionId;
	/**
	 * Insertion-ordered, so getHeaderNames lists headers in the order they were first put; putting
	 * an existing name replaces its value.
	 */
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private Element data;
	private int savepointRollback;
	private String rowId;
	private boolean autoCommit;

	public long getDataId() {
		return dataId;
	}

	public void setDataId(long dataId) {
		this.dataId = dataId;
	}

	public int getEventType() {
		return eventType;
	}

	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public Element getData() {
		return data;
	}

	public void setData(Element data) {
		this.data = data;
	}

	public void putHeader(String header, String headerValue) {
		headers.put(header, headerValue);
	}

	public String getHeaderValue(String header) {
		return headers.get(header);
	}

	public Set<String> getHeaderNames() {
		return headers.keySet();
	}

	public String getCollectionName() {
		return tableName;
	}

	public void setCollectionName(String collectionName) {
		this.tableName = collectionName;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public int getSavepointRollback() {
		return savepointRollback;
	}

	public void setSavepointRollback(int savepointRollback) {
		this.savepointRollback = savepointRollback;
	}

	public String getRowid() {
		return rowId;
	}

	public void setRowid(String rowid) {
		this.rowId = rowid;
	}

	/**
	 * A change that is a transaction of its own, with no commit event to wait for.
	 */
	public boolean isAutoCommit() {
		return autoCommit;
	}

	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	/**
	 * The key the captured tables are looked up by, as getQualifiedTableName gives it.
	 */
	public String getTableKey() {
		return getQualifiedTableName();
	}

	/**
	 * Only insert, update and delete count; RELOAD, CUSTOM_OPERATION and any other code return
	 * false.
	 */
	public boolean isDml() {
		return eventType == INSERT ||
				eventType == DELETE ||
				eventType == UPDATE;
	}

	public String toString() {
		return "DataObject: {dataId: " + dataId + " eventType: " + eventType
				+ " data: " + (data == null ? null : data.getStringValue()) + "}";
	}

	/**
	 * Catalog and schema come from the payload, which must be an ObjectValue or getObject throws.
	 * Examples: catalog and schema "cat.sch.tbl", catalog only "cat.tbl", schema only "sch.tbl",
	 * neither "tbl". Null data gives "".
	 */
	public String getQualifiedTableName() {
		String tableKey = "";
		if (data != null) {
			Map<String, Element> map = data.getObject();
			Element catalogElement = map.get("catalog");
			Element schemaElement = map.get("schema");
			if (catalogElement != null) {
				tableKey += catalogElement.getString();
				if (schemaElement == null) {
					tableKey += ".";
				}
			}
			if (schemaElement != null) {
				if (catalogElement != null) {
					tableKey += ".";
				}
				tableKey += schemaElement.getString() + ".";
			}
			tableKey += tableName;
		}
		return tableKey;
	}
}
