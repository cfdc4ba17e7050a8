/*
 * Describes one collection by its name, short name and ordered list of CollectionField entries,
 * and looks fields up by name through a map built lazily from that list. getField goes through
 * getFieldMap, which builds the map on first use, so the list must hold its final fields before
 * the first lookup.
 */
package org.norsator.datasource.oracle;

import org.norsator.datasource.common.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionMetaData {

	private String collectionName;
	private String collectionShortName;
	private List<CollectionField> fields = new ArrayList<CollectionField>();
	/**
	 * Null until getFieldMap first runs and never reset, so after that point setFields, or edits
	 * to the list returned by getFields, leave lookups working on the old contents.
	 */
	private Map<String, CollectionField> fieldMap;

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public String getCollectionShortName() {
		return collectionShortName;
	}

	public void setCollectionShortName(String collectionShortName) {
		this.collectionShortName = collectionShortName;
	}

	public List<CollectionField> getFields() {
		return fields;
	}

	public void setFields(List<CollectionField> fields) {
		this.fields = fields;
	}

	public CollectionField getField(String fieldName) {
		return getFieldMap().get(fieldName);
	}

	public Map<String, CollectionField> getFieldMap() {
		if (fieldMap == null) {
			fieldMap = new HashMap<String, CollectionField>();
			// If two fields share a name, the later one in the list replaces the earlier one in
			// the map.
			for (CollectionField field : fields) {
				fieldMap.put(field.getFieldName(), field);
			}
		}
		return fieldMap;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(collectionName);
		// With fields a and b this gives name [a:ta, b:tb ], where ta and tb are the field types;
		// fields is null only after setFields(null), and then only the name is printed.
		if (fields != null) {
			sb.append(" [");
			int i = 0;
			for (CollectionField field : fields) {
				if (i++ != 0) {
					sb.append(", ");
				}
				sb.append(field.getFieldName()).append(":").append(field.getType());
			}
			sb.append(" ]");
		}
		return sb.toString();
	}

}
