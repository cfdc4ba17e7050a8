package com.norsator.symmetric.monitor;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An insight's recommendation: the problem found, the action suggested and, when it can be
 * approved, the options to choose from. It travels as JSON in the details of a monitor event; the
 * nodes that raised it are kept with the time of their event. Two recommendations are the same
 * when they come from the same monitor with the same problem and action.
 */
public class Recommendation {

    private String type;

    private String monitorId;

    private int severityLevel;

    private String problemDescription;

    private String actionDescription;

    private boolean canApprove;

    private List<Option> options;

    private Map<String, Set<String>> details = new HashMap<String, Set<String>>();

    private Map<String, Date> eventTimeByNodeIdMap = new HashMap<String, Date>();

    public Recommendation(String problemDescription, String actionDescription, boolean canApprove) {
        this.problemDescription = problemDescription;
        this.actionDescription = actionDescription;
        this.canApprove = canApprove;
    }

    public String getType() {
        return type;
    }

    public String getMonitorId() {
        return monitorId;
    }

    public int getSeverityLevel() {
        return severityLevel;
    }

    public String getProblemDescription() {
        return problemDescription;
    }

    public String getActionDescription() {
        return actionDescription;
    }

    public boolean isCanApprove() {
        return canApprove;
    }

    public List<Option> getOptions() {
        return options;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }

    protected Option getOption(int optionId) {
        if (options != null) {
            for (Option option : options) {
                if (option.getOptionId() == optionId) {
                    return option;
                }
            }
        }
        return null;
    }

    /** The description of the option with this id, or null when there is none. */
    public String getOptionDescription(int optionId) {
        Option option = getOption(optionId);
        return option == null ? null : option.getDescription();
    }

    /** The value of the option with this id, or 0 when there is none. */
    public int getOptionValue(int optionId) {
        Option option = getOption(optionId);
        return option == null ? 0 : option.getValue();
    }

    public void putDetail(String name, Set<String> values) {
        details.put(name, values);
    }

    public Collection<String> getDetail(String name) {
        return details.get(name);
    }

    public Map<String, Date> getEventTimeByNodeIdMap() {
        return eventTimeByNodeIdMap;
    }

    public void putEventTimeByNodeId(String nodeId, Date eventTime) {
        if (eventTimeByNodeIdMap == null) {
            eventTimeByNodeIdMap = new HashMap<String, Date>();
        }
        eventTimeByNodeIdMap.put(nodeId, eventTime);
    }

    public void removeNodeId(String nodeId) {
        if (eventTimeByNodeIdMap != null) {
            eventTimeByNodeIdMap.remove(nodeId);
        }
    }

    public void clearEventTimeByNodeIdMap() {
        if (eventTimeByNodeIdMap != null) {
            eventTimeByNodeIdMap.clear();
        }
    }

    /** The latest event time of the nodes that raised it, or null when there are none. */
    public Date getMostRecentEventTime() {
        Date mostRecent = null;
        if (eventTimeByNodeIdMap != null) {
            for (Date eventTime : eventTimeByNodeIdMap.values()) {
                if (eventTime != null && (mostRecent == null || eventTime.after(mostRecent))) {
                    mostRecent = eventTime;
                }
            }
        }
        return mostRecent;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof Recommendation)) {
            return false;
        }
        Recommendation other = (Recommendation) obj;
        return Objects.equals(monitorId, other.monitorId) && Objects.equals(problemDescription, other.problemDescription)
                && Objects.equals(actionDescription, other.actionDescription);
    }

    @Override
    public int hashCode() {
        return Objects.hash(monitorId, problemDescription, actionDescription);
    }

    /**
     * One way to carry out the recommendation, chosen by its id when approving.
     */
    public class Option {

        private int optionId;

        private String description;

        private int value;

        public Option(int optionId, String description) {
            this(optionId, description, 0);
        }

        public Option(int optionId, String description, int value) {
            this.optionId = optionId;
            this.description = description;
            this.value = value;
        }

        public int getOptionId() {
            return optionId;
        }

        public String getDescription() {
            return description;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return description;
        }
    }
}
