/*
 * Holds the state behind a column-mapping diagram: source and target column names, which of them
 * are primary keys, the selected source and target column, the autoMap and readOnly flags, and the
 * set of links between columns. addTransformColumn merges repeated reports for the same
 * source/target pair into one DiagramTransformColumn. Each link keeps a separate transform type
 * for ALL, INSERT, UPDATE and DELETE. getLabel turns those types into the text shown on the link,
 * or null when nothing but "copy" applies.
 */
package com.norsator.symmetric.console.ui.canvas;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.io.data.transform.TransformColumn;

public class TransformColumnsDiagramDetail {
	private Set<String> sourceColumnSet = new HashSet<>();
	
	private Set<String> targetColumnSet = new HashSet<>();
	
	private Set<String> sourcePkSet = new HashSet<>();
	
	private Set<String> targetPkSet = new HashSet<>();
	
	private String selectedSourceColumn;
		
	private String selectedTargetColumn;
	
	/**
	 * DiagramTransformColumn defines no equals or hashCode, so this set compares links by
	 * identity. Duplicate pairs are kept out only by the scan in addTransformColumn.
	 */
	private Set<DiagramTransformColumn> transformColumnSet = new HashSet<>();
	
	private boolean autoMap;
	
	private boolean readOnly;
	
	/**
	 * One source-to-target link. Only the include-on kinds that have been reported for it hold a
	 * non-null transform type.
	 */
	public class DiagramTransformColumn {
		
		private String sourceColumn;
		private String targetColumn;
		private transient String allTransformType;
		private transient String insertTransformType;
		private transient String updateTransformType;
		private transient String deleteTransformType;
		private boolean pk;
		
		/**
		 * Puts transformType only in the field that matches includeOn and leaves the other three
		 * null. includeOn must not be null, because a switch on a null enum throws
		 * NullPointerException.
		 */
		public DiagramTransformColumn(String sourceColumn, String targetColumn,
				String transformType, boolean pk, TransformColumn.IncludeOnType includeOn) {
			this.sourceColumn = sourceColumn;
			this.targetColumn = targetColumn;
			this.pk = pk;
			switch (includeOn) {
			case ALL:
				this.allTransformType = transformType;
				break;
			case INSERT:
				this.insertTransformType = transformType;
				break;
			case UPDATE:
				this.updateTransformType = transformType;
				break;
			case DELETE:
				this.deleteTransformType = transformType;
				break;
			default:
				break;
			}
		}
		
		/**
		 * If no INSERT, UPDATE or DELETE type is set, the ALL type is returned unless it is null
		 * or "copy". If any of them is set, the ALL type is ignored and the non-null ones are
		 * joined. Example: insert "lookup" and update "copy" give "lookup (I), copy (U)". Insert
		 * "copy" alone still gives "copy (I)", because the null update type counts as not "copy".
		 */
		public String getLabel() {
			String label = null;
			boolean includeOnAll = insertTransformType == null && updateTransformType == null && deleteTransformType == null;
			if ((allTransformType != null && !allTransformType.equals("copy")) || (!includeOnAll 
					&& (!"copy".equals(insertTransformType) || !"copy".equals(updateTransformType) 
							|| !"copy".equals(deleteTransformType)))) {
				if (includeOnAll) {
					label = allTransformType;
				} else {
					StringBuilder labelBuilder = new StringBuilder();
					addTransformTypeToLabel(labelBuilder, insertTransformType, "I");
					addTransformTypeToLabel(labelBuilder, updateTransformType, "U");
					addTransformTypeToLabel(labelBuilder, deleteTransformType, "D");
					label = labelBuilder.toString();
				}
			}
			return label;
		}

		private void addTransformTypeToLabel(StringBuilder labelBuilder, String transformType, String dmlType) {
			if (transformType != null) {
				// Adds the separator only between entries, never before the first.
				if (!labelBuilder.isEmpty()) {
					labelBuilder.append(", ");
				}
				labelBuilder.append(transformType + " (" + dmlType + ")");
			}
		}

		public String getSourceColumn() {
			return sourceColumn;
		}

		public String getTargetColumn() {
			return targetColumn;
		}
		
		public void setAllTransformType(String allTransformType) {
			this.allTransformType = allTransformType;
		}
		
		public void setInsertTransformType(String insertTransformType) {
			this.insertTransformType = insertTransformType;
		}
		
		public void setUpdateTransformType(String updateTransformType) {
			this.updateTransformType = updateTransformType;
		}
		
		public void setDeleteTransformType(String deleteTransformType) {
			this.deleteTransformType = deleteTransformType;
		}

		public boolean isPk() {
			return pk;
		}
		
		public void setPk(boolean pk) {
			this.pk = pk;
		}		

	}
	
	public Set<String> getSourceColumnSet() {
		return sourceColumnSet;
	}

	public void setSourceColumnSet(Set<String> sourceColumnSet) {
		this.sourceColumnSet = sourceColumnSet;
	}

	public Set<String> getTargetColumnSet() {
		return targetColumnSet;
	}

	public void setTargetColumnSet(Set<String> targetColumnSet) {
		this.targetColumnSet = targetColumnSet;
	}

	public Set<String> getSourcePkSet() {
		return sourcePkSet;
	}

	public void setSourcePkSet(Set<String> sourcePkSet) {
		this.sourcePkSet = sourcePkSet;
	}

	public Set<String> getTargetPkSet() {
		return targetPkSet;
	}

	public void setTargetPkSet(Set<String> targetPkSet) {
		this.targetPkSet = targetPkSet;
	}

	public String getSelectedSourceColumn() {
		return selectedSourceColumn;
	}

	public void setSelectedSourceColumn(String selectedSourceColumn) {
		this.selectedSourceColumn = selectedSourceColumn;
	}

	public String getSelectedTargetColumn() {
		return selectedTargetColumn;
	}

	public void setSelectedTargetColumn(String selectedTargetColumn) {
		this.selectedTargetColumn = selectedTargetColumn;
	}

	public Set<DiagramTransformColumn> getTransformColumnSet() {
		return transformColumnSet;
	}
	
	/**
	 * StringUtils.equals treats two nulls as equal. The first matching link gets the type for
	 * includeOn, which replaces any earlier type of that kind. pk is only ever raised here, so a
	 * later call with pk false keeps an earlier true.
	 */
	public void addTransformColumn(String sourceColumn, String targetColumn,
			String transformType, boolean pk, TransformColumn.IncludeOnType includeOn) {
		for (DiagramTransformColumn transformColumn : transformColumnSet) {
			if (StringUtils.equals(sourceColumn, transformColumn.getSourceColumn()) && 
					StringUtils.equals(targetColumn, transformColumn.getTargetColumn())) {
				switch (includeOn) {
				case ALL:
					transformColumn.setAllTransformType(transformType);
					break;
				case INSERT:
					transformColumn.setInsertTransformType(transformType);
					break;
				case UPDATE:
					transformColumn.setUpdateTransformType(transformType);
					break;
				case DELETE:
					transformColumn.setDeleteTransformType(transformType);
					break;
				default:
					break;
				}
				if (pk) {
					transformColumn.setPk(pk);
				}
				return;
			}
		}		
		transformColumnSet.add(new DiagramTransformColumn(sourceColumn, targetColumn, transformType, pk, includeOn));
	}

	public boolean isAutoMap() {
		return autoMap;
	}

	public void setAutoMap(boolean autoMap) {
		this.autoMap = autoMap;
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}
	
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

}
