/*
 * Wraps a table chosen for an initial load, taken either from a trigger history or from a trigger
 * router, together with an editable select expression. The name getters prefer the trigger history
 * when it is set and otherwise read the router's trigger, so one of the two must be present before
 * names are read. Ordering and name equality look only at table, schema and catalog.
 */
package com.norsator.symmetric.console.model;

import java.util.Comparator;

import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;

public class TableSelect implements Comparable<TableSelect> {

	private static final Comparator<String> NAME_ORDER = Comparator.nullsFirst(Comparator.naturalOrder());

	protected TriggerRouter triggerRouter;
	protected TriggerHistory triggerHistory;
	/**
	 * Starts as an empty string rather than null.
	 */
	protected String initialLoadSelect = "";

	/**
	 * Leaves both sources null, so a setter must supply one before any name getter or compareTo
	 * runs.
	 */
	public TableSelect() {
	}
	
	public TableSelect(TriggerRouter triggerRouter) {
		this.triggerRouter = triggerRouter;
	}

	public TableSelect(TriggerHistory triggerHistory) {
		this.triggerHistory = triggerHistory;
	}

	public String getSourceTableName() {
		if (triggerHistory != null) {
			return triggerHistory.getSourceTableName();
		} else {
			return triggerRouter.getTrigger().getSourceTableName();
		}
	}

	public String getSourceCatalogName() {
		if (triggerHistory != null) {
			return triggerHistory.getSourceCatalogName();
		} else {
			return triggerRouter.getTrigger().getSourceCatalogName();
		}
	}

	public String getSourceSchemaName() {
		if (triggerHistory != null) {
			return triggerHistory.getSourceSchemaName();
		} else {
			return triggerRouter.getTrigger().getSourceSchemaName();
		}
	}

	public TriggerRouter getTriggerRouter() {
		return triggerRouter;
	}

	public void setTriggerRouter(TriggerRouter triggerRouter) {
		this.triggerRouter = triggerRouter;
	}

	public TriggerHistory getTriggerHistory() {
		return triggerHistory;
	}

	public void setTriggerHistory(TriggerHistory triggerHistory) {
		this.triggerHistory = triggerHistory;
	}

	public String getInitialLoadSelect() {
		return initialLoadSelect;
	}

	public void setInitialLoadSelect(String initialLoadSelect) {
		this.initialLoadSelect = initialLoadSelect;
	}

	/**
	 * Same table name, schema and catalog; which trigger names the table does not matter.
	 */
	public boolean equalsByName(TableSelect other) {
		return compareTo(other) == 0;
	}

	/**
	 * Orders by table name, then schema, then catalog.
	 */
	@Override
	public int compareTo(TableSelect other) {
		// Nulls sort first at each level, so table "t" with a null schema comes before "t" in
		// schema "s". The catalog decides only when table and schema tie.
		return Comparator.comparing(TableSelect::getSourceTableName, NAME_ORDER)
				.thenComparing(TableSelect::getSourceSchemaName, NAME_ORDER)
				.thenComparing(TableSelect::getSourceCatalogName, NAME_ORDER).compare(this, other);
	}

}
