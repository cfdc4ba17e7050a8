/*
 * Wraps a Trigger and its TriggerHistory and decides whether a change row is accepted, by testing
 * a numeric DML code or a DataEventType against the trigger's insert, update and delete sync
 * flags. The syncsAllDml shortcut is computed only in the constructor and setTrigger, so later
 * flag changes on the same Trigger object are not reflected in it. Equality and hashing use only
 * the trigger and history, and the static helpers build capped one-line log summaries.
 */
package com.norsator.symmetric.console.impl;

import java.util.List;
import java.util.Map;

import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;

/**
 * The LoggedTrigger provides the mechanism for determining
 * what results are accepted by the reader. This is basically a holder
 * for the trigger and trigger history.
 *
 */
public class LoggedTrigger {
    protected static final int MAX_LISTED = 20;
    protected Trigger trigger;
    protected TriggerHistory triggerHistory;
    // true when insert, update and delete are all synced
    protected boolean syncsAllDml; 
    /**
     * The trigger is dereferenced here, so a null trigger throws NullPointerException.
     */
    public LoggedTrigger(Trigger trigger, TriggerHistory triggerHistory) {
        this.trigger = trigger;
        this.triggerHistory = triggerHistory;
        this.syncsAllDml = trigger.isSyncOnInsert() 
                        && trigger.isSyncOnUpdate()
                        && trigger.isSyncOnDelete();
    }
    
    /**
     * Code 1 is tested against insert, 3 against update and 2 against delete. For a trigger
     * syncing only updates, 3 gives true and 1 false. When all three flags are set, any code, even
     * an unknown one, returns true.
     */
    public boolean matchesDmlType(int dmlType){
        return syncsAllDml
            || (trigger.isSyncOnInsert() && dmlType == 1 
                || (trigger.isSyncOnUpdate() && dmlType == 3
                    || (trigger.isSyncOnDelete() && dmlType == 2 )));
    }

    /**
     * When all flags are set this returns true without touching eventType. Otherwise a null
     * eventType throws NullPointerException once a set flag's equals test is reached, and event
     * types other than these three return false.
     */
    public boolean matchesEventType(DataEventType eventType){
        return syncsAllDml 
        || (trigger.isSyncOnInsert() && eventType.equals(DataEventType.INSERT)
            || (trigger.isSyncOnUpdate() && eventType.equals(DataEventType.UPDATE) 
                || (trigger.isSyncOnDelete() && eventType.equals(DataEventType.DELETE) )));
    }
    public Trigger getTrigger() {
        return trigger;
    }
    public void setTrigger(Trigger trigger) {
        this.trigger = trigger;
        this.syncsAllDml = trigger.isSyncOnInsert() 
        && trigger.isSyncOnUpdate()
        && trigger.isSyncOnDelete();
    }
    public TriggerHistory getTriggerHistory() {
        return triggerHistory;
    }
    public void setTriggerHistory(TriggerHistory triggerHistory) {
        this.triggerHistory = triggerHistory;
    }
    
    /**
     * Letters come in fixed I, U, D order, so insert plus delete gives "ID" and no flags give an
     * empty string.
     */
    public String getSyncSummary(){
        String summary="";
        if (trigger.isSyncOnInsert()){
            summary = summary + "I";
        }
        if (trigger.isSyncOnUpdate()){
            summary = summary + "U";
        }
        if (trigger.isSyncOnDelete()){
            summary = summary + "D";
        }
        return summary;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((trigger == null) ? 0 : trigger.hashCode());
        result = prime * result + ((triggerHistory == null) ? 0 : triggerHistory.hashCode());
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
        LoggedTrigger other = (LoggedTrigger) obj;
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

    public static String summarizeTriggerMap(Map<String,LoggedTrigger> logTriggerMap){
        int count =0;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String,LoggedTrigger> entry  : logTriggerMap.entrySet()){
            count++;
            // The count is checked before appending, so at most 19 entries are listed. With 25
            // entries, 19 are written and then "..." follows with no comma, in the map's own
            // iteration order.
            if (count >= MAX_LISTED){
                sb.append("...");
                break;
            }
            if (count != 1 ){
                sb.append(", ");
            }
            sb.append(entry.getKey()).append(" (")
                .append(entry.getValue().getSyncSummary()).append(")");
        }
        return sb.toString();
    }

    public static String summarizeLogTriggers(List<LoggedTrigger> logTriggers) {
        int count =0;
        StringBuilder sb = new StringBuilder();
        for (LoggedTrigger logTrigger : logTriggers){
            count++;
            if (count >= MAX_LISTED){
                sb.append("...");
                break;
            }
            if (count != 1 ){
                sb.append(", ");
            }
            // This uses the history's table name rather than a map key, so each entry needs a
            // non-null TriggerHistory.
            sb.append(logTrigger.getTriggerHistory().getFullyQualifiedSourceTableName());
            sb.append(" (").append(logTrigger.getSyncSummary()).append(")");

        }
        return sb.toString();
    }
}
