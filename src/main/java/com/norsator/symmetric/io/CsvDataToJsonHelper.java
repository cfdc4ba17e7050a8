/*
 * Groups captured row changes into parent/child trees according to table-group hierarchies, then
 * turns each tree into nested column maps. A caller first calls start(table) to select the
 * hierarchies for the current table, then processAsGroup for each of that table's rows. Each row
 * is stored in changesMap under its hierarchy and its joined primary-key values. It is also
 * attached as a child to matching parent rows already recorded. getChanges returns the top-level
 * rows, and createDataMap walks one such tree recursively, nesting each child's map under the
 * child's table name. Parent rows must be processed before their children, because a child only
 * links to parent entries present at that moment.
 */
package com.norsator.symmetric.io;

import com.norsator.symmetric.console.model.TableGroupHier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.transform.CsvDataHier;

public class CsvDataToJsonHelper {
	
	/**
	 * Maps a lower-case fully qualified table name to the hierarchies that table takes part in;
	 * when null, start always returns false.
	 */
	protected Map<String, List<TableGroupHier>> tableGroupHierMap;
	/**
	 * Hierarchies for the current table, set by start; while null, processAsGroup records nothing.
	 */
	protected List<TableGroupHier> tableGroupHiers;
	protected Table table;
	/**
	 * Per hierarchy, the recorded rows keyed by joined primary-key values; entries accumulate
	 * across tables and nothing here clears them.
	 */
	protected Map<TableGroupHier,Map<String,CsvDataHier>> changesMap;
	
	public CsvDataToJsonHelper(Map<String, List<TableGroupHier>> tableGroupHierMap) {
		this.tableGroupHierMap = tableGroupHierMap;
		changesMap = new HashMap<TableGroupHier,Map<String,CsvDataHier>>();
	}
	
	/**
	 * Must precede processAsGroup for each table; returns true only when the table has at least
	 * one hierarchy.
	 */
	public boolean start(Table table) {
		this.table = table;
		if (tableGroupHierMap == null) {
			return false;
		} else {
			tableGroupHiers = tableGroupHierMap.get(table.getFullyQualifiedTableNameLowerCase());
			return tableGroupHiers != null;
		}
	}
	
	public boolean processAsGroup(CsvData csvData) {
		if (tableGroupHiers == null) {
			return false;
		} else {
			Map<String,String> columnMap;
			// A delete carries its values only in the old data, so keys for deletes are built from
			// that.
			if (!DataEventType.DELETE.equals(csvData.getDataEventType())) {
				columnMap = csvData.toColumnNameValuePairs(table.getColumnNames(), CsvData.ROW_DATA);	
			} else {
				columnMap = csvData.toColumnNameValuePairs(table.getColumnNames(), CsvData.OLD_DATA);
			}
			for (TableGroupHier tableGroupHier : tableGroupHiers) {
				Map<String, CsvDataHier> map = changesMap.get(tableGroupHier);
				if (map == null) {
					map = new HashMap<String, CsvDataHier>();
				}
				// The key joins primary-column values with ":", so columns id and region holding 7
				// and EU give "7:EU"; a later row with the same key replaces the earlier one.
				String key = "";
    			for (String columnName : tableGroupHier.getParsedPrimaryColumnNames()) {
    				if (!key.equals("")) {
    					key = key + ":";
    				}
   					key = key + columnMap.get(columnName);
    			}
				CsvDataHier value = new CsvDataHier(csvData, table, tableGroupHier.getRelationType().name());
				map.put(key, value);
				changesMap.put(tableGroupHier,map);
				
				TableGroupHier parentTableGroupHier = tableGroupHier.getParent();
				if (parentTableGroupHier != null) {
					Map<String, CsvDataHier> parentMap = changesMap.get(parentTableGroupHier);
					// If the parent group has no rows yet, the child stays only in its own group
					// and is not linked.
					if (parentMap != null) {
						// When the child's parent columns are exactly the parent's primary
						// columns, the child's local-column values already form the parent's key,
						// so one lookup is enough.
						if (Arrays.equals(tableGroupHier.getParsedParentColumnNames(), parentTableGroupHier.getParsedPrimaryColumnNames())) {
							String parentKey = "";
			    			for (String columnName : tableGroupHier.getParsedLocalColumnNames()) {
			    				if (!parentKey.equals("")) {
			    					parentKey = parentKey + ":";
			    				}
			    				parentKey = parentKey + columnMap.get(columnName);
			    			}
							CsvDataHier parentCsvDataHier = parentMap.get(parentKey);
							if (parentCsvDataHier != null) {
								parentCsvDataHier.addChild(value);
								parentMap.put(parentKey, parentCsvDataHier);
								changesMap.put(parentTableGroupHier,parentMap);
							}
						} else {
							// Adds the child to each row of the parent group whose key matches its local key.
							for (Map.Entry<String, CsvDataHier> parentEntry : parentMap.entrySet()) {
								CsvDataHier parentCsvDataHier = parentEntry.getValue();
								CsvData parentData = parentCsvDataHier.getCsvData();
								// Parent values come from old data for deletes and from row data
								// otherwise, mirroring how the child's own values were read.
								Map<String, String> parentColumnMap = parentData.toColumnNameValuePairs(parentCsvDataHier.getTableObject().getColumnNames(),
										DataEventType.DELETE.equals(parentData.getDataEventType()) ? CsvData.OLD_DATA : CsvData.ROW_DATA);
    			    			String parentKey = "";
    			    			for (String columnName : tableGroupHier.getParsedParentColumnNames()) {
    			    				if (!parentKey.equals("")) {
    			    					parentKey = parentKey + ":";
    			    				}
    			    				parentKey = parentKey + parentColumnMap.get(columnName);
    			    			}
    							String localKey = "";
    			    			for (String columnName : tableGroupHier.getParsedLocalColumnNames()) {
    			    				if (!localKey.equals("")) {
    			    					localKey = localKey + ":";
    			    				}
    			    				localKey = localKey + columnMap.get(columnName); 
    			    			}
								// For example, parent column code holding "A" and local column
								// parent_code holding "A" give equal keys, so the child is added
								// to that parent.
								if (parentKey.equals(localKey)) {
									parentCsvDataHier.addChild(value);
									parentMap.put(parentEntry.getKey(), parentCsvDataHier);
									changesMap.put(parentTableGroupHier,parentMap);
								}
							}
						}
					}			
				}
			}
			return true;
		}
	}
	
	public List<CsvDataHier> getChanges() {
		List<CsvDataHier> list = new ArrayList<CsvDataHier>();
		// Only rows of root hierarchies are returned; child rows reach the caller through their
		// parents' children.
		for (TableGroupHier tableGroupHier : changesMap.keySet()) {
			if (tableGroupHier.getParent() == null) {
				list.addAll(changesMap.get(tableGroupHier).values());
			}
		}
		return list;
	}
	
	public List<TableGroupHier> getTableGroupHiers(Table table) {
		return tableGroupHierMap.get(table.getFullyQualifiedTableNameLowerCase());
	}
	
	/**
	 * True when any hierarchy of the current table has a root parent path length of zero; relies
	 * on start having set table.
	 */
	public boolean isTableRoot() {
		for (TableGroupHier tableGroupHier : tableGroupHierMap.get(table.getFullyQualifiedTableNameLowerCase())) {
			if (tableGroupHier.getRootParentPathLength() == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds one row's map recursively; parentTable is null on the top call and is this row's
	 * table on each child call.
	 */
	public Map<String, Object> createDataMap(Map<String, List<TableGroupHier>> tableGroupHierMap, Map<String, Table> targetTables, CsvDataHier hier, Table parentTable) {
        Map<String, Object> dataMap = new HashMap<String, Object>();
		//get table information
        Table table = null;
		// The target table is matched on catalog, schema and name, ignoring case.
		for (Table targetTable : targetTables.values()) {
			if (StringUtils.equalsIgnoreCase(targetTable.getCatalog(), hier.getCatalog()) &&
					StringUtils.equalsIgnoreCase(targetTable.getSchema(), hier.getSchema()) &&
					StringUtils.equalsIgnoreCase(targetTable.getName(), hier.getTable())) {
				table = targetTable;
				break;
			}
		}
		DataEventType eventType = hier.getCsvData().getDataEventType();
		boolean isInsert;
		boolean isUpdate;
		boolean isCreate;
		// Without an event type, the kind is inferred from which data is present; new data with no
		// old data counts as an insert.
		if (eventType != null) {
			isInsert = eventType.equals(DataEventType.INSERT );
			isUpdate = eventType.equals(DataEventType.UPDATE);
			isCreate = eventType.equals(DataEventType.CREATE);
		} else {
			String oldData = hier.getCsvData().getCsvData(CsvData.OLD_DATA);
			String newData = hier.getCsvData().getCsvData(CsvData.ROW_DATA);
			isInsert = (oldData == null && newData != null);
		    isUpdate = (oldData != null && newData != null);
		    isCreate = (oldData != null && newData != null);
		}
		if (isInsert || isUpdate || isCreate) {
			Set<Map.Entry<String, String>> entrySet = hier.getCsvData().toColumnNameValuePairs(table.getColumnNames(), CsvData.ROW_DATA).entrySet(); 
			for (Map.Entry<String, String> entry : entrySet) {
				// skip the _id column
				if (!entry.getKey().equals("_id")) {
					dataMap.put(entry.getKey(), entry.getValue());
				}
			}
		}
		
		//remove parent foreign keys
		if (parentTable != null) {
			// Parent columns from the first hierarchy of this table are removed from a child's
			// map, since nesting under the parent already expresses the link.
			List<TableGroupHier> tableGroupHiers = tableGroupHierMap.get(table.getFullyQualifiedTableNameLowerCase());
			if (tableGroupHiers != null && !tableGroupHiers.isEmpty()) {
				for (String pk : tableGroupHiers.get(0).getParsedParentColumnNames()) {
					dataMap.remove(pk.toUpperCase());
				}
			}
		}
		//now do children
		List<CsvDataHier> children = hier.getChildren();
		if (children != null) {
			for (CsvDataHier child : children) {
				Map<String, Object> childDataMap = createDataMap(tableGroupHierMap, targetTables, child, table);
				Object existingChildData = dataMap.get(child.getTable());
				String relationType = child.getRelationType();
				// ARRAY children collect in a list under the child's table name, so two order line
				// children give a list of two maps; for other relation types each later child
				// replaces the earlier value.
				if (relationType != null && relationType.equals(TableGroupHier.RelationType.ARRAY.name())) {
					if (existingChildData instanceof List) {
						((List<Object>)existingChildData).add(childDataMap);
						dataMap.put(child.getTable(), existingChildData);
					} else {
						List<Object> childDataList = new ArrayList<Object>();
						// A non-list value already stored under that name is kept as the list's
						// first element.
						if (existingChildData != null) {
						    childDataList.add(existingChildData);
						}
						childDataList.add(childDataMap);
						dataMap.put(child.getTable(), childDataList);
					}
				} else {
					dataMap.put(child.getTable(), childDataMap);
				}
			}
		}
		return dataMap;
	}
}
