package com.norsator.symmetric.console.impl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One captured change event with its table, transaction, ordered headers and payload.
 */
public class DataObject {

	private long dataId;
	private int eventType;
	private String tableName;
	private String transactionId;
	/**
	 * Insertion-ordered, so getHeaderNames lists headers in the order they were first put; putting
	 * an existing name replaces its value.
	 */
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private DataValue data;
	private int savepointRollback;
	private String rowId;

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

	public DataValue getData() {
		return data;
	}

	public void setData(DataValue data) {
		this.data = data;
	}

	public void putHeader(String header, String headerValue) {
		headers.put(header, headerValue);
	}

	public String getHeader(String header) {
		return headers.get(header);
	}

	public Set<String> getHeaderNames() {
		return headers.keySet();
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String collectionName) {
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

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowid) {
		this.rowId = rowid;
	}

	/**
	 * Only insert, update and delete count; RELOAD, CUSTOM_OPERATION and any other code return
	 * false.
	 */
	public boolean isDml() {
		return eventType == DataRequest.INSERT ||
				eventType == DataRequest.DELETE ||
				eventType == DataRequest.UPDATE;
	}

	public String toString() {
		return "DataObject: {dataId: " + dataId + " eventType: " + eventType
				+ " data: " + (data == null ? null : data.getStringValue()) + "}";
	}

	/**
	 * Catalog and schema come from the payload, which must be an ObjectValue or asObject throws.
	 * Examples: catalog and schema "cat.sch.tbl", catalog only "cat.tbl", schema only "sch.tbl",
	 * neither "tbl". Null data gives "".
	 */
	public String getQualifiedTableName() {
		String tableKey = "";
		if (data != null) {
			Map<String, DataValue> map = data.asObject();
			DataValue catalogElement = map.get("catalog");
			DataValue schemaElement = map.get("schema");
			if (catalogElement != null) {
				tableKey += catalogElement.asString();
				if (schemaElement == null) {
					tableKey += ".";
				}
			}
			if (schemaElement != null) {
				if (catalogElement != null) {
					tableKey += ".";
				}
				tableKey += schemaElement.asString() + ".";
			}
			tableKey += tableName;
		}
		return tableKey;
	}
}
