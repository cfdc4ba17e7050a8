/*
 * Models one link between two canvas endpoints: the groups of tables sent over it, the subset
 * rules and the transform sets that refer to those tables. Tables join groups keyed by channel,
 * trigger-id prefix, target catalog and schema (blanks resolved to caller-supplied defaults) and
 * the source-catalog/schema flag. Removing tables cascades into subset rules and transforms,
 * resets each table's check results and recomputes the outgoing table count. Transforms are kept
 * in sets keyed by transform point and original source catalog/schema, read from each set's first
 * element. The transient new/removed flags decide what checkForConfigChanges reports as added or
 * removed.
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
import org.apache.commons.lang3.Strings;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.service.impl.TransformService;

/**
 * Representation of the link between 2 nodes on the Config Canvas.
 *
 */
public class ConfigCanvasLink {
	// Endpoint GUID used by SymmetricDS
	private String targetEndpointGuid;
	// Endpoint ID used by SymmetricDS
	private String targetEndpointId;
	// Uuid used internally by the canvas as a unique identifier
	private String sourceDiagramEndpointUuid;
	// Uuid used internally by the canvas as a unique identifier
	private String targetDiagramEndpointUuid;
	/**
	 * Excluded from JSON, like the next two lists; addTables merges into the first group whose
	 * five keys match, so it never creates a second group with the same resolved key.
	 */
	@JsonIgnore
	private List<ConfigCanvasTableGroup> tableGroupList = new ArrayList<>();
	@JsonIgnore
	private List<AbstractSubsetRule> subsetRuleList = new ArrayList<>();
	/**
	 * Each inner set shares one transform point and original source catalog/schema;
	 * getTransformSet and addTransformIfInUse call iterator().next() on every set, so an empty set
	 * left here would throw NoSuchElementException.
	 */
	@JsonIgnore
	private List<Set<ConfigCanvasTransformTable>> transformList = new ArrayList<>();
	private boolean userCreated;
	/**
	 * Transient flags kept apart by their setters: setNew(true) clears removed, and
	 * setRemoved(true) clears new.
	 */
	private transient boolean isNew;
	private transient boolean removed;
	/**
	 * Recomputed from the table groups after every add or remove; incomingTableCount changes only
	 * through the constructor or its setter.
	 */
	private int outgoingTableCount = 0;
	private int incomingTableCount = 0;
	/**
	 * Set true when a transform is added; cleared only when removals leave transformList empty.
	 */
	private boolean outgoingTransformed;
	private boolean incomingTransformed;

	public ConfigCanvasLink(String targetEndpointGuid, String targetEndpointId, String sourceDiagramEndpointUuid, String targetDiagramEndpointUuid) {
		// Delegates with both table counts at zero, then records the canvas UUIDs, which the other
		// constructor leaves null.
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
     * Add the given tables to the table list of a group with the same channel and target spec.
     * A new group will be created if no existing group matches all parameters.
	 */
	public void addTables(Set<ConfigCanvasTable> tableSet, String channelId, String triggerIdPrefix, String targetCatalog, String targetSchema,
			boolean useSourceCatalogSchema, String defaultTargetCatalog, String defaultTargetSchema) {
		// Trimming makes a blank prefix equal to null, so "  " merges with a group stored with a
		// null prefix, and a new group stores the trimmed value.
		triggerIdPrefix = StringUtils.trimToNull(triggerIdPrefix);
		// Defaults are used only for comparison; a new group stores the raw catalog and schema.
		// With default schema "dbo", a group stored with null and a call passing "dbo" both
		// resolve to "dbo" and merge.
		String newTargetCatalog = StringUtils.defaultIfBlank(targetCatalog, defaultTargetCatalog);
		String newTargetSchema = StringUtils.defaultIfBlank(targetSchema, defaultTargetSchema);
		boolean mergedTables = false;
		for (ConfigCanvasTableGroup tableGroup : tableGroupList) {
			String tableGroupTargetCatalog = StringUtils.defaultIfBlank(tableGroup.getTargetCatalog(), defaultTargetCatalog);
			String tableGroupTargetSchema = StringUtils.defaultIfBlank(tableGroup.getTargetSchema(), defaultTargetSchema);

			// All five keys are compared case-sensitively; the first matching group takes the
			// tables and the search stops.
			if (Strings.CS.equals(channelId, tableGroup.getChannelId()) && Strings.CS.equals(triggerIdPrefix, tableGroup.getTriggerIdPrefix())
					&& Strings.CS.equals(newTargetCatalog, tableGroupTargetCatalog) && Strings.CS.equals(newTargetSchema, tableGroupTargetSchema)
					&& useSourceCatalogSchema == tableGroup.isUseSourceCatalogSchema()) {
				tableGroup.addTables(tableSet);
				mergedTables = true;
				break;
			}
		}
		if (!mergedTables) {
			tableGroupList.add(new ConfigCanvasTableGroup(tableSet, channelId, triggerIdPrefix, targetCatalog,
					targetSchema, useSourceCatalogSchema));
		}
		// Counted from the group sets, so re-adding a table already in the matching group leaves
		// the count unchanged.
		outgoingTableCount = getTableCount();
	}

	public void removeTables(int tableGroupIndex) {
		// An out-of-range index is ignored without error; otherwise the whole group goes and its
		// tables are also stripped from rules and transforms.
		if (tableGroupIndex >= 0 && tableGroupIndex < tableGroupList.size()) {
			Set<ConfigCanvasTable> removedTableSet = tableGroupList.remove(tableGroupIndex).getTableSet();
			removeTablesFromSubsetRulesAndTransforms(removedTableSet);
			resetChecks(removedTableSet);
			outgoingTableCount = getTableCount();
		}
	}

	public void removeTables(Collection<ConfigCanvasTable> tablesToRemove) {
		List<ConfigCanvasTableGroup> newTableGroupList = new ArrayList<>();
		for (ConfigCanvasTableGroup group : tableGroupList) {
			// Each group drops tables matching by catalog, schema and name; groups left empty are
			// not carried into the new list.
			group.removeTables(tablesToRemove);
			if(!group.getTableSet().isEmpty()) {
				newTableGroupList.add(group);
			}
		}
		tableGroupList = newTableGroupList;
		removeTablesFromSubsetRulesAndTransforms(tablesToRemove);
		resetChecks(tablesToRemove);
		outgoingTableCount = getTableCount();
	}

	/**
	 * Remove the given tables from any subset rules and transforms.
	 */
	private void removeTablesFromSubsetRulesAndTransforms(Collection<ConfigCanvasTable> tablesToRemove) {
		List<AbstractSubsetRule> newSubsetRuleList = new ArrayList<>();
		for (AbstractSubsetRule rule : subsetRuleList) {
			// Rules left with no tables are dropped from the list.
			rule.removeTables(tablesToRemove);
			if(!rule.getTableSet().isEmpty()) {
				newSubsetRuleList.add(rule);
			}
		}
		subsetRuleList = newSubsetRuleList;

		List<Set<ConfigCanvasTransformTable>> newTransformList = new ArrayList<>();
		for (Set<ConfigCanvasTransformTable> transformSet : transformList) {
			Set<ConfigCanvasTransformTable> newTransformSet = new HashSet<>();
			for (ConfigCanvasTransformTable transform : transformSet) {
				boolean removeEntry = false;
				String fullyQualifiedTableName = transform.getFullyQualifiedSourceTableName();
				for (ConfigCanvasTable tableToRemove : tablesToRemove) {
					// A transform is dropped when its fully qualified source name equals the fully
					// qualified target name of any removed table; sets left empty are not kept.
					if(fullyQualifiedTableName.equals(tableToRemove.getFullyQualifiedTargetTableName())) {
						removeEntry = true;
						break;
					}
				}
				if (!removeEntry) {
					newTransformSet.add(transform);
				}
			}
			if(!newTransformSet.isEmpty()) {
				newTransformList.add(newTransformSet);
			}
		}
		transformList = newTransformList;
		// Recomputed from what remains rather than only cleared, because other transform sets may
		// survive.
		outgoingTransformed = !transformList.isEmpty();
	}

	/**
	 * Reset check results on the given tables so they are checked again if added back.
	 */
	private void resetChecks(Collection<ConfigCanvasTable> tables) {
		for (ConfigCanvasTable table : tables) {
			// Run the foreign key check again if the table is added back
			table.setSkippedForeignKeyCheck(false);
			// Check again for the source table's existence if the table is added back
			table.setSourceTableExists(null);
		}
	}

	/**
	 * Check if a table with the given catalog, schema and name has been added to the link.
	 */
	public boolean hasTableBeenAdded(ConfigCanvasTable table, String defaultCatalog, String defaultSchema) {
		// Matches by catalog, schema and name through each group, with blanks resolved to the
		// given defaults, not by object identity.
		return tableGroupList.stream()
				.anyMatch(g -> g.containsByName(table.getCatalog(), table.getSchema(), table.getName(), defaultCatalog, defaultSchema));
	}

	@JsonIgnore
	public Set<ConfigCanvasTable> getAllTables() {
		// A table held by several groups appears once, as decided by its equals and hashCode.
		Set<ConfigCanvasTable> tableSet = new HashSet<>();
		for (ConfigCanvasTableGroup tableGroup : tableGroupList) {
			tableSet.addAll(tableGroup.getTableSet());
		}
		return tableSet;
	}

	/**
	 * @return The total number of tables set to be synced over to the downstream or target endpoint.
	 */
	@JsonIgnore
	private int getTableCount() {
		int tableCount = 0;

		for (ConfigCanvasTableGroup tableGroup : tableGroupList) {
			tableCount += tableGroup.getTableSet().size();
		}
		return tableCount;
	}

	public ConfigCanvasTableGroup getTableGroup(String channelId, String triggerIdPrefix, String targetCatalog, String targetSchema,
			boolean useSourceCatalogSchema, String defaultTargetCatalog, String defaultTargetSchema) {
		// Same five-key match as addTables, except the prefix is compared as given, without
		// trimming; returns null when no group matches.
		String searchTargetCatalog = StringUtils.defaultIfBlank(targetCatalog, defaultTargetCatalog);
		String searchTargetSchema = StringUtils.defaultIfBlank(targetSchema, defaultTargetSchema);

		for (ConfigCanvasTableGroup tableGroup : tableGroupList) {
			String tableGroupTargetCatalog = StringUtils.defaultIfBlank(tableGroup.getTargetCatalog(), defaultTargetCatalog);
			String tableGroupTargetSchema = StringUtils.defaultIfBlank(tableGroup.getTargetSchema(), defaultTargetSchema);
			if (Strings.CS.equals(channelId, tableGroup.getChannelId()) && Strings.CS.equals(triggerIdPrefix, tableGroup.getTriggerIdPrefix())
					&& Strings.CS.equals(searchTargetCatalog, tableGroupTargetCatalog) && Strings.CS.equals(searchTargetSchema, tableGroupTargetSchema)
					&& useSourceCatalogSchema == tableGroup.isUseSourceCatalogSchema()) {
				return tableGroup;
			}
		}
		return null;
	}

	public AbstractSubsetRule getSubsetRule(String subsetRuleName) {
		for (AbstractSubsetRule subsetRule : subsetRuleList) {
			// Returns the first rule with an equal name, or null; a rule whose name is null makes
			// equals throw NullPointerException.
			if (subsetRule.getName().equals(subsetRuleName)) {
				return subsetRule;
			}
		}
		return null;
	}

	/**
	 * Add the given transform if its source table is in one of the table groups or, for a load transform,
	 * is the target table of an extract transform.
	 *
	 * @return false if the transform's source table is not in use on this link
	 */
	public boolean addTransformIfInUse(TransformService.TransformTableNodeGroupLink newTransform,
			String defaultSourceCatalog, String defaultSourceSchema) {
		String originalSourceCatalog = null;
		String originalSourceSchema = null;
		boolean found = false;
		String sourceCatalogName = newTransform.getSourceCatalogName();
		String sourceSchemaName = newTransform.getSourceSchemaName();
		for (ConfigCanvasTableGroup group : tableGroupList) {
			// First pass: a group whose target catalog and schema equal the transform's source
			// catalog and schema, holding a table of the transform's source name. The table's own
			// catalog and schema become the original source. Example: group target schema "sales",
			// table "orders" from schema "crm", transform source "sales.orders" gives original
			// schema "crm".
			if (Strings.CS.equals(sourceCatalogName, group.getTargetCatalog()) && Strings.CS.equals(sourceSchemaName, group.getTargetSchema())) {
				for(ConfigCanvasTable table : group.getTableSet()) {
					if(table.getName().equals(newTransform.getSourceTableName())) {
						originalSourceCatalog = table.getCatalog();
						originalSourceSchema = table.getSchema();
						found = true;
						break;
					}
				}
			}
			// Second pass on the same group: the table's own catalog and schema must equal the
			// transform's source, with null treated as an empty string on both sides.
			if(!found) {
				for(ConfigCanvasTable table : group.getTableSet()) {
					if(table.getName().equals(newTransform.getSourceTableName()) &&
							StringUtils.defaultString(sourceCatalogName).equals(StringUtils.defaultString(table.getCatalog())) &&
							StringUtils.defaultString(sourceSchemaName).equals(StringUtils.defaultString(table.getSchema()))) {
						originalSourceCatalog = table.getCatalog();
						originalSourceSchema = table.getSchema();
						found = true;
						break;
					}
				}
			}
			if(found) {
				break;
			}
		}

		TransformPoint transformPoint = newTransform.getTransformPoint();
		// For load transforms, look for the source table among the target tables of extract transforms
		if (!found) {
			if(TransformPoint.LOAD.equals(transformPoint)) {
				for (Set<ConfigCanvasTransformTable> set : transformList) {
					// Each set's transform point is read from its first element only.
					ConfigCanvasTransformTable firstTransform = set.iterator().next();
					if(TransformPoint.EXTRACT.equals(firstTransform.getTransformPoint())) {
						for (ConfigCanvasTransformTable transform : set) {
							// A load transform qualifies when its source is the target of an
							// extract transform; the original source catalog and schema are
							// inherited from that extract transform.
							if(Strings.CS.equals(sourceCatalogName, transform.getTargetCatalogName()) && Strings.CS.equals(sourceSchemaName, transform.getTargetSchemaName()) &&
									newTransform.getSourceTableName().equals(transform.getTargetTableName())) {
								originalSourceCatalog = transform.getOriginalSourceCatalogName();
								originalSourceSchema = transform.getOriginalSourceSchemaName();
								found = true;
								break;
							}
						}
					}
				}
			}
			if (!found) {
				return false;
			}
		}

		// Filled before the transform is wrapped, so the stored entry and its reported name use
		// the source table name.
		if (newTransform.getTargetTableName() == null) {
			// Best guess of this field if it is not set
			newTransform.setTargetTableName(newTransform.getSourceTableName());
		}
		outgoingTransformed = true;

		Set<ConfigCanvasTransformTable> transformSet = getTransformSet(transformPoint, originalSourceCatalog, originalSourceSchema,
				defaultSourceCatalog, defaultSourceSchema);
		if(transformSet == null) {
			transformSet = new HashSet<>();
			transformList.add(transformSet);
		}
		// Returns Set.add's result, so false is also returned when an equal transform is already
		// in the set.
		return transformSet.add(new ConfigCanvasTransformTable(newTransform, originalSourceCatalog, originalSourceSchema));
	}

	public void addTransforms(Set<ConfigCanvasTransformTable> newTransformSet, String defaultSourceCatalog, String defaultSourceSchema, int index) {
		// A non-negative index inserts the whole set as a new entry at that position and must lie
		// within 0..size; otherwise the set merges into the one with the same point and original
		// source, keyed by its first element, so it must not be empty.
		if (index > -1) {
			transformList.add(index, newTransformSet);
		} else {
			ConfigCanvasTransformTable firstTransform = newTransformSet.iterator().next();
			Set<ConfigCanvasTransformTable> existingTransformSet = getTransformSet(firstTransform.getTransformPoint(),
					firstTransform.getOriginalSourceCatalogName(), firstTransform.getOriginalSourceSchemaName(), defaultSourceCatalog, defaultSourceSchema);
			if(existingTransformSet != null) {
				existingTransformSet.addAll(newTransformSet);
			} else {
				transformList.add(newTransformSet);
			}
		}
		outgoingTransformed = true;
	}

	public void removeTransforms(int index) {
		// List.remove throws IndexOutOfBoundsException for an index outside the list.
		transformList.remove(index);
		if(transformList.isEmpty()) {
			outgoingTransformed = false;
		}
	}

	public Set<ConfigCanvasTransformTable> getTransformSet(TransformPoint transformPoint, String originalSourceCatalog, String originalSourceSchema,
			String defaultSourceCatalog, String defaultSourceSchema) {
		// Blank catalog and schema on both sides resolve to the defaults before the case-sensitive
		// comparison; transformPoint must be non-null, since equals is called on it.
		String searchSourceCatalog = StringUtils.defaultIfBlank(originalSourceCatalog, defaultSourceCatalog);
		String searchSourceSchema = StringUtils.defaultIfBlank(originalSourceSchema, defaultSourceSchema);
		for (Set<ConfigCanvasTransformTable> transformSet : transformList) {
			ConfigCanvasTransformTable firstTransform = transformSet.iterator().next();
			String transformSourceCatalog = StringUtils.defaultIfBlank(firstTransform.getOriginalSourceCatalogName(), defaultSourceCatalog);
			String transformSourceSchema = StringUtils.defaultIfBlank(firstTransform.getOriginalSourceSchemaName(), defaultSourceSchema);

			if(transformPoint.equals(firstTransform.getTransformPoint()) &&
					Strings.CS.equals(searchSourceCatalog, transformSourceCatalog) &&
					Strings.CS.equals(searchSourceSchema, transformSourceSchema)) {
				return transformSet;
			}
		}
		return null;
	}

	public void checkForConfigChanges(boolean endpointRemoved, Collection<String> addedTableNames, Collection<String> addedSubsetRuleNames,
			Collection<String> addedTransformNames, Collection<String> removedTableNames, Collection<String> removedSubsetRuleNames,
			Collection<String> removedTransformNames) {
		// Report all configuration as removed if the endpoint or this link was removed
		if(!endpointRemoved && !removed) {
			for (ConfigCanvasTableGroup tableGroup : tableGroupList) {
				if (tableGroup.isRemoved()) {
					removedTableNames.addAll(tableGroup.getTableSet().stream().map(t -> t.getName()).collect(Collectors.toList()));
				} else {
					// In a kept group, each table's own removed flag decides which list gets its
					// name.
					addedTableNames.addAll(tableGroup.getTableSet().stream().filter(t -> !t.isRemoved()).map(t -> t.getName()).collect(Collectors.toList()));
					removedTableNames.addAll(tableGroup.getTableSet().stream().filter(t -> t.isRemoved()).map(t -> t.getName()).collect(Collectors.toList()));
				}
			}
			addedSubsetRuleNames.addAll(subsetRuleList.stream().filter(r -> !r.isRemoved()).map(r -> r.getName()).collect(Collectors.toList()));
			removedSubsetRuleNames.addAll(subsetRuleList.stream().filter(r -> r.isRemoved()).map(r -> r.getName()).collect(Collectors.toList()));
			for (Set<ConfigCanvasTransformTable> transformSet : transformList) {
				// Transforms are named "source to target" from their table names.
				addedTransformNames.addAll(transformSet.stream().filter(t -> !t.isRemoved()).map(t -> t.getSourceTableName() + " to " + t.getTargetTableName())
						.collect(Collectors.toList()));
				removedTransformNames.addAll(transformSet.stream().filter(t -> t.isRemoved()).map(t -> t.getSourceTableName() + " to " + t.getTargetTableName())
						.collect(Collectors.toList()));
			}
		} else {
			// Everything is reported removed regardless of the individual flags.
			for (ConfigCanvasTableGroup tableGroup : tableGroupList) {
				removedTableNames.addAll(tableGroup.getTableSet().stream().map(t -> t.getName()).collect(Collectors.toList()));
			}
			removedSubsetRuleNames.addAll(subsetRuleList.stream().map(r -> r.getName()).collect(Collectors.toList()));
			for (Set<ConfigCanvasTransformTable> transformSet : transformList) {
				removedTransformNames.addAll(transformSet.stream().map(t -> t.getSourceTableName() + " to " + t.getTargetTableName()).collect(Collectors.toList()));
			}
		}
	}

	public void clear() {
		// Endpoint ids, canvas UUIDs and the userCreated, new and removed flags are left
		// unchanged.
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
		return this.isNew;
	}


	/**
	 * Only true propagates: it marks every transform new and clears removed; false leaves
	 * transforms and removed as they are.
	 */
	public void setNew(boolean isNew) {
		this.isNew = isNew;
		if(isNew) {
			setTransformsNew(true);
			this.removed = false;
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
	 * Only true propagates: it clears new on the link and on every transform.
	 */
	public void setRemoved(boolean removed) {
		this.removed = removed;
		if(removed) {
			this.setNew(false);
			this.setTransformsNew(false);
		}
	}


	public int getOutgoingTableCount() {
		return outgoingTableCount;
	}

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
	 * Non-static inner class, so each group is tied to an enclosing link; its tables live in the
	 * tableSet inherited from HasConfigCanvasTableSet.
	 */
	public class ConfigCanvasTableGroup extends HasConfigCanvasTableSet {
		private String channelId;
		private String triggerIdPrefix;
		private String targetCatalog;
		private String targetSchema;
		private boolean useSourceCatalogSchema;
		/**
		 * Transient; when set, checkForConfigChanges reports every table of the group as removed.
		 */
		private transient boolean removed;

		public ConfigCanvasTableGroup(Collection<ConfigCanvasTable> tableCollection, String channelId,
		        String triggerIdPrefix, String targetCatalog, String targetSchema, boolean useSourceCatalogSchema) {
			this.channelId = channelId;
			this.triggerIdPrefix = triggerIdPrefix;
			this.targetCatalog = targetCatalog;
			this.targetSchema = targetSchema;
			this.useSourceCatalogSchema = useSourceCatalogSchema;
			addTables(tableCollection);
		}

		public void addTables(Collection<ConfigCanvasTable> tablesToAdd) {
			// Duplicates by equals are ignored, as the set holds at most one of each.
			tableSet.addAll(tablesToAdd);
		}

		public void removeTables(Collection<ConfigCanvasTable> tablesToRemove) {
			// The field is replaced by a newly built set rather than filtered in place; catalog
			// and schema are compared null-safely and case-sensitively, while a table with a null
			// name throws NullPointerException.
			Set<ConfigCanvasTable> newTableSet = new HashSet<>();
			for(ConfigCanvasTable table : tableSet) {
				boolean removeTable = false;
				for (ConfigCanvasTable tableToRemove : tablesToRemove) {
					if(Strings.CS.equals(table.getCatalog(), tableToRemove.getCatalog()) &&
							Strings.CS.equals(table.getSchema(), tableToRemove.getSchema()) &&
							table.getName().equals(tableToRemove.getName())) {
						removeTable = true;
						break;
					}
				}
				if(!removeTable) {
					newTableSet.add(table);
				}
			}
			tableSet = newTableSet;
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

		public void setRemoved(boolean removed) {
			this.removed = removed;
		}
	}
}
