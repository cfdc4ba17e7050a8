/*
 * Models one link on a configuration canvas from a source endpoint to a target endpoint, and holds
 * the tables sent over it in groups, the subset rules and the transform sets. Tables come in
 * through addTables, which merges them into an existing group when channel, trigger prefix,
 * defaulted target catalog and schema, and the source-catalog flag all match, and otherwise starts
 * a new group. Every add or remove of tables recomputes the outgoing table count, and removals
 * also prune subset rules and transforms that referred to those tables. Transforms are kept in
 * sets keyed by transform point and original source catalog and schema, where each set's first
 * element stands for the whole set, so every set is expected to be non-empty.
 * checkForConfigChanges walks all of this state and reports added and removed names using the
 * removed flags of the link, groups, tables, rules and transforms.
 */
package com.norsator.symmetric.console.ui.canvas;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.norsator.symmetric.console.model.AbstractSubsetRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.service.impl.TransformService;

public class ConfigCanvasLink {

	private String targetEndpointGuid; // The guid of the target endpoint on this target link
	private String targetEndpointId;
	private String sourceDiagramEndpointUuid; // The endpoint uuid of the source endpoint on this diagram
	private String targetDiagramEndpointUuid; // The endpoint uuid of the target endpoint on this diagram
	/**
	 * Tables on this link, grouped by the settings they share; excluded from JSON output.
	 */
	@JsonIgnore private List<ConfigCanvasTableGroup> tableGroupList = new ArrayList<ConfigCanvasTableGroup>();
	@JsonIgnore private List<AbstractSubsetRule> subsetRuleList = new ArrayList<AbstractSubsetRule>();
	/**
	 * Each set holds transforms that share one transform point and one original source catalog and
	 * schema; lookups read only the first element of a set, so an empty set here would make them
	 * throw.
	 */
	@JsonIgnore private List<Set<ConfigCanvasTransformTable>> transformList = new ArrayList<Set<ConfigCanvasTransformTable>>();
	private boolean userCreated; // True for a newly created link; False for a scanned existing link
	/**
	 * Transient, so this flag and the removed flag below are left out of Java serialization.
	 */
	private transient boolean isNew;
	private transient boolean removed;
	/**
	 * Kept equal to the summed sizes of all table groups after every add or remove of tables;
	 * incomingTableCount is only changed by the constructor, its setter and clear.
	 */
	private int outgoingTableCount = 0;
	private int incomingTableCount = 0;
	/**
	 * Set true whenever a transform is added and recomputed as false once the transform list is
	 * empty.
	 */
	private boolean outgoingTransformed;
	private boolean incomingTransformed;

	public ConfigCanvasLink(String targetEndpointGuid, String targetEndpointId, String sourceDiagramEndpointUuid,
			String targetDiagramEndpointUuid) {
		// Delegates with both table counts at zero, then stores the diagram endpoint uuids.
		this(targetEndpointGuid, targetEndpointId, 0, 0);
		this.sourceDiagramEndpointUuid = sourceDiagramEndpointUuid;
		this.targetDiagramEndpointUuid = targetDiagramEndpointUuid;
	}

	public ConfigCanvasLink(String targetEndpointGuid, String targetEndpointId,
			int outgoingTableCount, int incomingTableCount) {
		this.targetEndpointGuid = targetEndpointGuid;
		this.targetEndpointId = targetEndpointId;
		this.outgoingTableCount = outgoingTableCount;
		this.incomingTableCount = incomingTableCount;
	}

	/**
	 * Merges the tables into the first group with the same settings, or adds a new group. Blank
	 * catalogs and schemas are replaced by the defaults on both sides before comparing. For
	 * example, with defaultTargetCatalog "db1", a targetCatalog of "" matches a group stored with
	 * a null catalog, because both become "db1".
	 */
	public void addTables(Set<ConfigCanvasTable> tableSet, String channelId,
			String triggerIdPrefix, String targetCatalog, String targetSchema,
			boolean useSourceCatalogSchema, String defaultTargetCatalog, String defaultTargetSchema) {
		// A blank prefix becomes null, so "  " matches a group created with no prefix.
		triggerIdPrefix = StringUtils.trimToNull(triggerIdPrefix);
		String newTargetCatalog = StringUtils.defaultIfBlank(targetCatalog, defaultTargetCatalog);
		String newTargetSchema = StringUtils.defaultIfBlank(targetSchema, defaultTargetSchema);
		boolean mergedTables = false;
		for (ConfigCanvasTableGroup tableGroup : tableGroupList) {
			String tableGroupTargetCatalog = StringUtils.defaultIfBlank(tableGroup.getTargetCatalog(),
					defaultTargetCatalog);
			String tableGroupTargetSchema = StringUtils.defaultIfBlank(tableGroup.getTargetSchema(),
					defaultTargetSchema);
			if (StringUtils.equals(channelId, tableGroup.getChannelId())
					&& StringUtils.equals(triggerIdPrefix, tableGroup.getTriggerIdPrefix())
					&& StringUtils.equals(newTargetCatalog, tableGroupTargetCatalog)
					&& StringUtils.equals(newTargetSchema, tableGroupTargetSchema)
					&& useSourceCatalogSchema == tableGroup.isUseSourceCatalogSchema()) {
				tableGroup.addTables(tableSet);
				mergedTables = true;
				// Only the first matching group receives the tables.
				break;
			}
		}
		if (!mergedTables) {
			// The new group stores the caller's raw catalog and schema, not the defaulted values,
			// which is why every lookup applies the defaults to both sides.
			tableGroupList.add(new ConfigCanvasTableGroup(tableSet, channelId, triggerIdPrefix,
					targetCatalog, targetSchema, useSourceCatalogSchema));
		}
		outgoingTableCount = getTableCount();
	}

	/**
	 * An index outside the list is ignored and nothing changes.
	 */
	public void removeTables(int tableGroupIndex) {
		if (tableGroupIndex >= 0 && tableGroupIndex < tableGroupList.size()) {
			Set<ConfigCanvasTable> removedTableSet = tableGroupList.remove(tableGroupIndex).getTableSet();
			// Rules and transforms that referred to the removed tables are pruned, and their
			// checks are reset, before the count is updated.
			removeTablesFromSubsetRulesAndTransforms(removedTableSet);
			resetChecks(removedTableSet);
			outgoingTableCount = getTableCount();
		}
	}

	/**
	 * Tables are matched by catalog, schema and name inside each group, and any group left with no
	 * tables is dropped from the list.
	 */
	public void removeTables(Collection<ConfigCanvasTable> tablesToRemove) {
		List<ConfigCanvasTableGroup> newTableGroupList = new ArrayList<ConfigCanvasTableGroup>();
		for (ConfigCanvasTableGroup group : tableGroupList) {
			group.removeTables(tablesToRemove);
			if (!group.getTableSet().isEmpty()) {
				newTableGroupList.add(group);
			}
		}
		tableGroupList = newTableGroupList;
		removeTablesFromSubsetRulesAndTransforms(tablesToRemove);
		resetChecks(tablesToRemove);
		outgoingTableCount = getTableCount();
	}

	/**
	 * Subset rules left with no tables are dropped. A transform is removed when its fully
	 * qualified source name equals a removed table's fully qualified target name. This follows
	 * from addTransformIfInUse, which matches a transform's source against a group's target
	 * catalog and schema. Emptied transform sets are dropped, which keeps every set non-empty.
	 */
	private void removeTablesFromSubsetRulesAndTransforms(Collection<ConfigCanvasTable> tablesToRemove) {
		List<AbstractSubsetRule> newSubsetRuleList = new ArrayList<AbstractSubsetRule>();
		for (AbstractSubsetRule rule : subsetRuleList) {
			rule.removeTables(tablesToRemove);
			if (!rule.getTableSet().isEmpty()) {
				newSubsetRuleList.add(rule);
			}
		}
		subsetRuleList = newSubsetRuleList;
		List<Set<ConfigCanvasTransformTable>> newTransformList = new ArrayList<Set<ConfigCanvasTransformTable>>();
		for (Set<ConfigCanvasTransformTable> transformSet : transformList) {
			Set<ConfigCanvasTransformTable> newTransformSet = new HashSet<ConfigCanvasTransformTable>();
			for (ConfigCanvasTransformTable transform : transformSet) {
				boolean removeEntry = false;
				String fullyQualifiedTableName = transform.getFullyQualifiedSourceTableName();
				for (ConfigCanvasTable tableToRemove : tablesToRemove) {
					if (fullyQualifiedTableName.equals(tableToRemove.getFullyQualifiedTargetTableName())) {
						removeEntry = true;
						break;
					}
				}
				if (!removeEntry) {
					newTransformSet.add(transform);
				}
			}
			if (!newTransformSet.isEmpty()) {
				newTransformList.add(newTransformSet);
			}
		}
		transformList = newTransformList;
		outgoingTransformed = !transformList.isEmpty();
	}
	
	/**
	 * Clears the foreign key skip flag and sets the source-exists state back to null (unknown) for
	 * each table.
	 */
	private void resetChecks(Collection<ConfigCanvasTable> tables) {
		for (ConfigCanvasTable table : tables) {
			table.setSkippedForeignKeyCheck(false);
			table.setSourceTableExists(null);
		}
	}

	public boolean hasTableBeenAdded(ConfigCanvasTable table, String defaultCatalog, String defaultSchema) {
		// Each group checks by catalog, schema and name, filling blanks from the given defaults.
		return tableGroupList.stream().anyMatch(g -> g.containsByName(table.getCatalog(), table.getSchema(),
				table.getName(), defaultCatalog, defaultSchema));
	}

	@JsonIgnore
	public Set<ConfigCanvasTable> getAllTables() {
		Set<ConfigCanvasTable> tableSet = new HashSet<ConfigCanvasTable>();
		for (ConfigCanvasTableGroup tableGroup : tableGroupList) {
			tableSet.addAll(tableGroup.getTableSet());
		}
		return tableSet;
	}

	@JsonIgnore
	private int getTableCount() {
		int tableCount = 0;
		for (ConfigCanvasTableGroup tableGroup : tableGroupList) {
			tableCount += tableGroup.getTableSet().size();
		}
		return tableCount;
	}

	/**
	 * Uses the same matching as addTables, except that the prefix is compared as given, so callers
	 * pass the trimmed form that addTables stores. Returns null when no group matches.
	 */
	public ConfigCanvasTableGroup getTableGroup(String channelId, String triggerIdPrefix,
			String targetCatalog, String targetSchema, boolean useSourceCatalogSchema,
			String defaultTargetCatalog, String defaultTargetSchema) {
		String searchTargetCatalog = StringUtils.defaultIfBlank(targetCatalog, defaultTargetCatalog);
		String searchTargetSchema = StringUtils.defaultIfBlank(targetSchema, defaultTargetSchema);
		for (ConfigCanvasTableGroup tableGroup : tableGroupList) {
			String tableGroupTargetCatalog = StringUtils.defaultIfBlank(tableGroup.getTargetCatalog(),
					defaultTargetCatalog);
			String tableGroupTargetSchema = StringUtils.defaultIfBlank(tableGroup.getTargetSchema(),
					defaultTargetSchema);
			if (StringUtils.equals(channelId, tableGroup.getChannelId())
					&& StringUtils.equals(triggerIdPrefix, tableGroup.getTriggerIdPrefix())
					&& StringUtils.equals(searchTargetCatalog, tableGroupTargetCatalog)
					&& StringUtils.equals(searchTargetSchema, tableGroupTargetSchema)
					&& useSourceCatalogSchema == tableGroup.isUseSourceCatalogSchema()) {
				return tableGroup;
			}
		}
		return null;
	}

	/**
	 * Returns the first rule whose name equals the given name exactly, or null.
	 */
	public AbstractSubsetRule getSubsetRule(String subsetRuleName) {
		for (AbstractSubsetRule subsetRule : subsetRuleList) {
			if (subsetRule.getName().equals(subsetRuleName)) {
				return subsetRule;
			}
		}
		return null;
	}

	/**
	 * Accepts a transform only if its source table is delivered by this link. First it looks in
	 * groups whose stored target catalog and schema equal the transform's source catalog and
	 * schema, with no defaults applied, for a table of the same name. For example, a group with
	 * target schema "sales" holding table "orders" with schema "app" matches a transform from
	 * sales.orders and records "app" as the original schema. A LOAD transform may instead chain
	 * onto an EXTRACT transform whose target is its source. Returns false when neither check
	 * succeeds, and otherwise returns whether the set gained the transform.
	 */
	public boolean addTransformIfInUse(TransformService.TransformTableNodeGroupLink newTransform,
			String defaultSourceCatalog, String defaultSourceSchema) {
		String originalSourceCatalog = null;
		String originalSourceSchema = null;
		boolean inUse = false;
		String sourceCatalog = newTransform.getSourceCatalogName();
		String sourceSchema = newTransform.getSourceSchemaName();
		for (ConfigCanvasTableGroup tableGroup : tableGroupList) {
			// Raw comparison: a group stored with a null target schema only matches a transform
			// whose source schema is null.
			if (StringUtils.equals(sourceCatalog, tableGroup.getTargetCatalog())
					&& StringUtils.equals(sourceSchema, tableGroup.getTargetSchema())) {
				for (ConfigCanvasTable table : tableGroup.getTableSet()) {
					if (table.getName().equals(newTransform.getSourceTableName())) {
						originalSourceCatalog = table.getCatalog();
						originalSourceSchema = table.getSchema();
						inUse = true;
						break;
					}
				}
			}
			if (inUse) {
				break;
			}
		}
		TransformPoint transformPoint = newTransform.getTransformPoint();
		if (!inUse) {
			// Only LOAD transforms are checked against existing EXTRACT sets, and they inherit the
			// original source catalog and schema of the EXTRACT transform they follow.
			if (TransformPoint.LOAD.equals(transformPoint)) {
				for (Set<ConfigCanvasTransformTable> transformSet : transformList) {
					// The set's first element gives the transform point for the whole set.
					if (TransformPoint.EXTRACT
							.equals(transformSet.iterator().next().getTransformPoint())) {
						for (ConfigCanvasTransformTable extractTransform : transformSet) {
							if (StringUtils.equals(sourceCatalog, extractTransform.getTargetCatalogName())
									&& StringUtils.equals(sourceSchema, extractTransform.getTargetSchemaName())
									&& newTransform.getSourceTableName()
											.equals(extractTransform.getTargetTableName())) {
								originalSourceCatalog = extractTransform.getOriginalSourceCatalogName();
								originalSourceSchema = extractTransform.getOriginalSourceSchemaName();
								inUse = true;
								break;
							}
						}
					}
				}
			}
			
			if (!inUse) {
				return false;
			}
		}
		// Changes the caller's object: a missing target table name defaults to the source table
		// name.
		if (newTransform.getTargetTableName() == null) {
			newTransform.setTargetTableName(newTransform.getSourceTableName());
		}
		outgoingTransformed = true;
		Set<ConfigCanvasTransformTable> transformSet = getTransformSet(transformPoint,
				originalSourceCatalog, originalSourceSchema, defaultSourceCatalog, defaultSourceSchema);
		if (transformSet == null) {
			transformSet = new HashSet<ConfigCanvasTransformTable>();
			transformList.add(transformSet);
		}
		// HashSet.add returns false when an equal transform is already in the set, so duplicates
		// report false.
		return transformSet.add(new ConfigCanvasTransformTable(newTransform, originalSourceCatalog, originalSourceSchema));
	}

	/**
	 * With an index of zero or more, the set is inserted as its own entry at that position and is
	 * not merged. With a negative index, it is merged into the set that has the same key as its
	 * first element, or appended if there is none; in that case the set must be non-empty, because
	 * next() on an empty set throws.
	 */
	public void addTransforms(Set<ConfigCanvasTransformTable> newTransformSet, String defaultSourceCatalog,
			String defaultSourceSchema, int index) {
		if (index > -1) {
			transformList.add(index, newTransformSet);
		} else  {
			ConfigCanvasTransformTable firstTransform = newTransformSet.iterator().next();
			Set<ConfigCanvasTransformTable> existingTransformSet = getTransformSet(firstTransform.getTransformPoint(),
					firstTransform.getOriginalSourceCatalogName(), firstTransform.getOriginalSourceSchemaName(),
					defaultSourceCatalog, defaultSourceSchema);
			if (existingTransformSet != null) {
				existingTransformSet.addAll(newTransformSet);
			} else {
				transformList.add(newTransformSet);
			}
		}
		outgoingTransformed = true;
	}

	/**
	 * The index must be valid, or List.remove throws IndexOutOfBoundsException.
	 */
	public void removeTransforms(int index) {
		transformList.remove(index);
		if (transformList.isEmpty()) {
			outgoingTransformed = false;
		}
	}

	/**
	 * Finds the set whose first transform has the same point and, after blanks are filled from the
	 * defaults on both sides, the same original source catalog and schema. transformPoint must be
	 * non-null because equals is called on it. Returns null when nothing matches.
	 */
	public Set<ConfigCanvasTransformTable> getTransformSet(TransformPoint transformPoint,
			String originalSourceCatalog, String originalSourceSchema, String defaultSourceCatalog,
			String defaultSourceSchema) {
		String searchSourceCatalog = StringUtils.defaultIfBlank(originalSourceCatalog, defaultSourceCatalog);
		String searchSourceSchema = StringUtils.defaultIfBlank(originalSourceSchema, defaultSourceSchema);
		for (Set<ConfigCanvasTransformTable> transformSet : transformList) {
			ConfigCanvasTransformTable firstTransform = transformSet.iterator().next();
			String transformSourceCatalog = StringUtils.defaultIfBlank(firstTransform.getOriginalSourceCatalogName(),
					defaultSourceCatalog);
			String transformSourceSchema = StringUtils.defaultIfBlank(firstTransform.getOriginalSourceSchemaName(),
					defaultSourceSchema);
			if (transformPoint.equals(firstTransform.getTransformPoint())
					&& StringUtils.equals(searchSourceCatalog, transformSourceCatalog)
					&& StringUtils.equals(searchSourceSchema, transformSourceSchema)) {
				return transformSet;
			}
		}
		return null;
	}

	/**
	 * Appends names to the caller's collections and does not clear them first. Transforms are
	 * named as source and target table joined by " to ", so orders to orders_archive is reported
	 * as "orders to orders_archive".
	 */
	public void checkForConfigChanges(
			boolean endpointRemoved,
			Collection<String> addedTableNames,
			Collection<String> addedSubsetRuleNames,
			Collection<String> addedTransformNames,
			Collection<String> removedTableNames,
			Collection<String> removedSubsetRuleNames,
			Collection<String> removedTransformNames) {
		// When the endpoint or this link is removed, everything is reported as removed, whatever
		// its own flags say.
		if (endpointRemoved || removed) {
			for (ConfigCanvasTableGroup tableGroup : tableGroupList) {
				removedTableNames.addAll(tableGroup.getTableSet().stream().map(t -> t.getName())
						.collect(Collectors.toList()));
			}
			removedSubsetRuleNames.addAll(subsetRuleList.stream().map(r -> r.getName())
					.collect(Collectors.toList()));
			for (Set<ConfigCanvasTransformTable> transformSet : transformList) {
				removedTransformNames.addAll(transformSet.stream()
						.map(t -> t.getSourceTableName() + " to " + t.getTargetTableName())
						.collect(Collectors.toList()));
			}
		} else {
			for (ConfigCanvasTableGroup tableGroup : tableGroupList) {
				// A removed group reports all its tables as removed; otherwise each table is
				// sorted by its own removed flag.
				if (tableGroup.isRemoved()) {
					removedTableNames.addAll(tableGroup.getTableSet().stream().map(t -> t.getName())
							.collect(Collectors.toList()));
				} else {
					addedTableNames.addAll(tableGroup.getTableSet().stream()
							.filter(t -> !t.isRemoved())
							.map(t -> t.getName())
							.collect(Collectors.toList()));
					removedTableNames.addAll(tableGroup.getTableSet().stream()
							.filter(t -> t.isRemoved())
							.map(t -> t.getName())
							.collect(Collectors.toList()));
				}
			}
			addedSubsetRuleNames.addAll(subsetRuleList.stream()
					.filter(r -> !r.isRemoved())
					.map(r -> r.getName())
					.collect(Collectors.toList()));
			removedSubsetRuleNames.addAll(subsetRuleList.stream()
					.filter(r -> r.isRemoved())
					.map(r -> r.getName())
					.collect(Collectors.toList()));
			for (Set<ConfigCanvasTransformTable> transformSet : transformList) {
				addedTransformNames.addAll(transformSet.stream()
						.filter(t -> !t.isRemoved())
						.map(t -> t.getSourceTableName() + " to " + t.getTargetTableName())
						.collect(Collectors.toList()));
				removedTransformNames.addAll(transformSet.stream()
						.filter(t -> t.isRemoved())
						.map(t -> t.getSourceTableName() + " to " + t.getTargetTableName())
						.collect(Collectors.toList()));
			}
		}
	}

	/**
	 * Empties the content and the counters and flags, but keeps the endpoint identifiers and the
	 * userCreated, new and removed flags.
	 */
	public void clear() {
		tableGroupList.clear();
		subsetRuleList.clear();
		transformList.clear();
		outgoingTableCount = 0;
		incomingTableCount = 0;
		outgoingTransformed = false;
		incomingTransformed = false;
	}

	public String getTargetEndpointGuid() {
		return targetEndpointGuid;
	}

	public String getTargetEndpointId() {
		return targetEndpointId;
	}

	public void setTargetEndpointId(String targetEndpointId) {
		this.targetEndpointId = targetEndpointId;
	}

	public String getSourceDiagramEndpointUuid() {
		return sourceDiagramEndpointUuid;
	}

	public String getTargetDiagramEndpointUuid() {
		return targetDiagramEndpointUuid;
	}

	public List<ConfigCanvasTableGroup> getTableGroupList() {
		return tableGroupList;
	}

	public List<AbstractSubsetRule> getSubsetRuleList() {
		return subsetRuleList;
	}

	public List<Set<ConfigCanvasTransformTable>> getTransformList() {
		return transformList;
	}

	public boolean isUserCreated() {
		return userCreated;
	}

	public void setUserCreated(boolean userCreated) {
		this.userCreated = userCreated;
	}

	@JsonIgnore
	public boolean isNew() {
		return isNew;
	}

	/**
	 * True also marks every current transform new and clears removed; false changes only this
	 * flag.
	 */
	public void setNew(boolean isNew) {
		this.isNew = isNew;
		if (isNew) {
			setTransformsNew(true);
			removed = false;
		}
	}

	public void setTransformsNew(boolean isNew) {
		for (Set<ConfigCanvasTransformTable> transformSet : transformList) {
			for (ConfigCanvasTransformTable transform : transformSet) {
				transform.setNew(isNew);
			}
		}
	}

	public boolean isRemoved() {
		return removed;
	}

	/**
	 * setNew(false) leaves the transforms alone, so their new flags are cleared separately here.
	 */
	public void setRemoved(boolean removed) {
		this.removed = removed;
		if (removed) {
			setNew(false);
			setTransformsNew(false);
		}
	}

	public int getOutgoingTableCount() {
		return outgoingTableCount;
	}

	/**
	 * Overwritten by the next add or remove of tables, which recomputes the count.
	 */
	public void setOutgoingTableCount(int outgoingTableCount) {
		this.outgoingTableCount = outgoingTableCount;
	}

	public int getIncomingTableCount() {
		return incomingTableCount;
	}

	public void setIncomingTableCount(int incomingTableCount) {
		this.incomingTableCount = incomingTableCount;
	}

	public boolean isOutgoingTransformed() {
		return outgoingTransformed;
	}

	public void setOutgoingTransformed(boolean outgoingTransformed) {
		this.outgoingTransformed = outgoingTransformed;
	}

	public boolean isIncomingTransformed() {
		return incomingTransformed;
	}

	public void setIncomingTransformed(boolean incomingTransformed) {
		this.incomingTransformed = incomingTransformed;
	}

	/**
	 * Non-static inner class, so each group is tied to an enclosing link; tableSet is inherited
	 * from HasConfigCanvasTableSet.
	 */
	public class ConfigCanvasTableGroup extends HasConfigCanvasTableSet {
		private String channelId;
		private String triggerIdPrefix;
		private String targetCatalog;
		private String targetSchema;
		private boolean useSourceCatalogSchema;
		private transient boolean removed;

		/**
		 * Stores the raw catalog and schema, which lookups default later.
		 */
		public ConfigCanvasTableGroup(Collection<ConfigCanvasTable> tableCollection,
				String channelId, String triggerIdPrefix, String targetCatalog, String targetSchema,
				boolean useSourceCatalogSchema) {
			this.channelId = channelId;
			this.triggerIdPrefix = triggerIdPrefix;
			this.targetCatalog = targetCatalog;
			this.targetSchema = targetSchema;
			this.useSourceCatalogSchema = useSourceCatalogSchema;
			addTables(tableCollection);
		}

		public void addTables(Collection<ConfigCanvasTable> tablesToAdd) {
			tableSet.addAll(tablesToAdd);
		}

		/**
		 * Matches tables by null-safe catalog and schema and exact name rather than by equals. It
		 * builds a new set and assigns it to the field, so a set handed out earlier by getTableSet
		 * is left as it was.
		 */
		public void removeTables(Collection<ConfigCanvasTable> tablesToRemove) {
			Set<ConfigCanvasTable> newTableSet = new HashSet<ConfigCanvasTable>();
			for (ConfigCanvasTable table : tableSet) {
				boolean removeTable = false;
				for (ConfigCanvasTable tableToRemove : tablesToRemove) {
					if (StringUtils.equals(table.getCatalog(), tableToRemove.getCatalog())
							&& StringUtils.equals(table.getSchema(), tableToRemove.getSchema())
							&& table.getName().equals(tableToRemove.getName())) {
						removeTable = true;
						break;
					}
				}
				if (!removeTable) {
					newTableSet.add(table);
				}
			}
			this.tableSet = newTableSet;
		}

		public String getChannelId() {
			return channelId;
		}

		public String getTriggerIdPrefix() {
			return triggerIdPrefix;
		}

		public String getTargetCatalog() {
			return targetCatalog;
		}

		public String getTargetSchema() {
			return targetSchema;
		}

		public boolean isUseSourceCatalogSchema() {
			return useSourceCatalogSchema;
		}

		public boolean isRemoved() {
			return removed;
		}

		/**
		 * Read by checkForConfigChanges, which then reports every table in this group as removed.
		 */
		public void setRemoved(boolean removed) {
			this.removed = removed;
		}
	}
}
