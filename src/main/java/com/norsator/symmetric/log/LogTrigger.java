/*
 * Decides, for one trigger and its trigger history, whether a captured change should be kept.
 * matchesDml or matchesEventType check the operation against the trigger's sync-on-insert, update
 * and delete flags. meetsSyncCondition then tests the row against the condition set for that event
 * type. matchAllDml caches whether all three flags are set and is recomputed only by the
 * constructor and setTrigger, so a later change to the held Trigger's flags is not seen until
 * setTrigger is called. Static toString helpers give short, capped summaries for logging.
 */
package com.norsator.symmetric.log;

import de.schlichtherle.util.ObfuscatedString;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.ColumnMatchExpression;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.util.DataUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class used to determine if an insert, update or delete should be
 * captured based on the trigger configuration as well as the current trigger
 * hist.
 */
public class LogTrigger {

    /**
     * Used only by meetsSyncCondition to report, at debug level, rows that fail their sync
     * condition.
     */
    private final static Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[] { 1581042408997431306L,
            -3698925458935856861L, 3223016586420033477L, 7028532475471020791L, 5039755254893269508L,
            -6269081479973416568L }).toString());

    /**
     * Caps both toString helpers: once the counter reaches 20 they append "..." and stop, so at
     * most 19 entries are listed.
     */
    protected final static int MAX_ENTRIES_TO_LOG = 20;

    protected Trigger trigger;

    protected TriggerHistory triggerHistory;

    protected boolean matchAllDml;

    public LogTrigger(Trigger trigger, TriggerHistory triggerHistory) {
        this.trigger = trigger;
        this.triggerHistory = triggerHistory;
        this.matchAllDml = (trigger.isSyncOnInsert() && trigger.isSyncOnUpdate() && trigger
                .isSyncOnDelete());
    }

    /** DML type codes: 1 = insert, 3 = update, 2 = delete */
    public boolean matchesDml(int dmlType) {
        // A true matchAllDml short-circuits the per-type tests, so any code, even one outside 1, 2
        // and 3, matches when all three flags are set.
        return matchAllDml
                || (trigger.isSyncOnInsert() && dmlType == 1)
                || (trigger.isSyncOnUpdate() && dmlType == 3)
                || (trigger.isSyncOnDelete() && dmlType == 2);
    }

    public boolean matchesEventType(DataEventType eventType) {
        // Same decision as matchesDml but taken from the event type; when matchAllDml is true,
        // other event types also match, otherwise they never do.
        return matchAllDml
                || (trigger.isSyncOnInsert() && eventType.equals(DataEventType.INSERT))
                || (trigger.isSyncOnUpdate() && eventType.equals(DataEventType.UPDATE))
                || (trigger.isSyncOnDelete() && eventType.equals(DataEventType.DELETE));
    }

    public boolean meetsSyncCondition(Data data) {

        // A blank or "1=1" condition means every row qualifies, so nothing is parsed.
        if (!hasSyncCondition(data.getDataEventType())) {
            return true;
        }

        String syncCondition = getSyncCondition(data.getDataEventType());

        List<ColumnMatchExpression> expressionList = ColumnMatchExpression.parse(syncCondition);

        if (!expressionList.isEmpty()) {

            // Builds a map from column name to value for the row; only the Data is supplied, and
            // the other metadata arguments are null.
            Map<String, String> columnValues = DataUtils.getDataMap(new DataMetaData(data, null, null, null));

            if (columnValues != null) {

                for (ColumnMatchExpression expression : expressionList) {

                    // The column name is trimmed; the right-hand value is not.
                    String column = expression.getTokens()[0].trim();

                    String value = expression.getTokens()[1];

                    String columnValue = columnValues.get(column);

                    // A value starting with a colon names another column of the same row, so ":ID"
                    // is replaced by that row's ID value; the literal NULL becomes a Java null.
                    if (value.startsWith(":")) {

                        value = columnValues.get(value.substring(1));

                    } else if (value.equals("NULL")) {

                        value = null;

                    }

                    // Expressions are OR-ed: the first one that holds accepts the row, and the
                    // rest are skipped.
                    if (expression.run(columnValue, value)) {
                        return true;
                    }

                }

                // Row and old data are read only when debug logging is on, so the rejection path
                // stays cheap otherwise.
                if (log.isDebugEnabled()) {
                    log.debug("Sync condition wasn't met: {}", syncCondition);
                    String csvData = data.getCsvData("rowData");
                    if (StringUtils.isNotBlank(csvData)) {
                        log.debug("Row data: {}", csvData);
                    }
                    csvData = data.getCsvData("oldData");
                    if (StringUtils.isNotBlank(csvData)) {
                        log.debug("Old data: {}", csvData);
                    }
                }

                return false;

            }

        }

        // Reached when the condition parses to no expressions or the row yields no column map; in
        // both cases the row is captured.
        return true;

    }

    public boolean hasSyncCondition(DataEventType dataEventType) {

        String syncCondition = getSyncCondition(dataEventType);

        return StringUtils.isNotBlank(syncCondition)
                && !"1=1".equals(syncCondition);

    }

    /**
     * Other event types get an empty string, which hasSyncCondition treats as no condition.
     */
    public String getSyncCondition(DataEventType dataEventType) {

        switch (dataEventType) {

            case INSERT:
                return trigger.getSyncOnInsertCondition();

            case UPDATE:
                return trigger.getSyncOnUpdateCondition();

            case DELETE:
                return trigger.getSyncOnDeleteCondition();

            default:
                return "";

        }

    }

    public Trigger getTrigger() {
        return trigger;
    }

    public void setTrigger(Trigger trigger) {
        this.trigger = trigger;
        // Recomputed here because matchesDml and matchesEventType read the cached flag rather than
        // the trigger.
        matchAllDml = trigger.isSyncOnInsert() && trigger.isSyncOnUpdate()
                && trigger.isSyncOnDelete();
    }

    public TriggerHistory getTriggerHistory() {
        return triggerHistory;
    }

    public void setTriggerHistory(TriggerHistory triggerHistory) {
        this.triggerHistory = triggerHistory;
    }

    /**
     * Letters follow the flags in I, U, D order, so insert and delete only gives "ID"; with no
     * flags set the result is empty.
     */
    public String getDmlSummary() {
        String summary = "";
        if (trigger.isSyncOnInsert()) {
            summary += "I";
        }
        if (trigger.isSyncOnUpdate()) {
            summary += "U";
        }
        if (trigger.isSyncOnDelete()) {
            summary += "D";
        }
        return summary;
    }

    /**
     * Built from trigger and trigger history, the same fields that equals compares, so equal
     * objects hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((trigger == null) ? 0 : trigger.hashCode());
        result = prime * result
                + ((triggerHistory == null) ? 0 : triggerHistory.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LogTrigger other = (LogTrigger) obj;
        if (trigger == null) {
            if (other.trigger != null)
                return false;
        } else if (!trigger.equals(other.trigger))
            return false;
        if (triggerHistory == null) {
            if (other.triggerHistory != null)
                return false;
        } else if (!triggerHistory.equals(other.triggerHistory))
            return false;
        return true;
    }

    /**
     * Lists each map key with its DML summary, such as "orders (IU)", in the map's iteration
     * order; a map of 25 entries prints 19 of them and then "...".
     */
    public static String toString(Map<String, LogTrigger> logTriggerMap) {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, LogTrigger> entry : logTriggerMap.entrySet()) {
            if (++count >= MAX_ENTRIES_TO_LOG) {
                sb.append("...");
                break;
            }
            if (count != 1) {
                sb.append(", ");
            }
            sb.append(entry.getKey()).append(" (")
                    .append(entry.getValue().getDmlSummary()).append(")");
        }
        return sb.toString();
    }

    public static String toString(List<LogTrigger> logTriggers) {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        for (LogTrigger logTrigger : logTriggers) {
            if (++count >= MAX_ENTRIES_TO_LOG) {
                sb.append("...");
                break;
            }
            if (count != 1) {
                sb.append(", ");
            }
            // Each trigger needs a trigger history here, because its fully qualified source table
            // name is what gets listed.
            sb.append(logTrigger.getTriggerHistory().getFullyQualifiedSourceTableName());
            sb.append(" (").append(logTrigger.getDmlSummary()).append(")");
        }
        return sb.toString();
    }

}
