// Stand-in for the host engine's data type: why a trigger was (re)built, recorded in its trigger history.
package org.norsator.symmetric.model;

public enum TriggerReBuildReason {

    NEW_TRIGGERS("N"), TABLE_SCHEMA_CHANGED("S"), TABLE_SYNC_CONFIGURATION_CHANGED("C"), FORCED("F"),
    TRIGGERS_MISSING("T"), TRIGGER_TEMPLATE_CHANGED("E"), TRIGGER_HIST_MISSING("H");

    private final String code;

    TriggerReBuildReason(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static TriggerReBuildReason fromCode(String code) {
        for (TriggerReBuildReason reason : values()) {
            if (reason.code.equals(code)) {
                return reason;
            }
        }
        return null;
    }
}
