// Stand-in for the host engine's data pipeline: the kind of change a row of CSV data carries.
package org.norsator.symmetric.io.data;

import org.norsator.db.sql.DmlStatement.DmlType;

public enum DataEventType {

    INSERT("I"), UPDATE("U"), DELETE("D"), SQL("S"), CREATE("C"), BSH("B"), RELOAD("R"), UNKNOWN("X");

    private final String code;

    DataEventType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean isDml() {
        return this == INSERT || this == UPDATE || this == DELETE;
    }

    public DmlType getDmlType() {
        switch (this) {
            case INSERT:
                return DmlType.INSERT;
            case UPDATE:
                return DmlType.UPDATE;
            case DELETE:
                return DmlType.DELETE;
            default:
                return null;
        }
    }

    /**
     * Besides the one-letter code, this stub also accepts the constant's name in any case, so
     * "insert" gives INSERT; the engine's method matches the code alone.
     */
    public static DataEventType getEventType(String s) {
        if (s != null) {
            for (DataEventType type : values()) {
                if (type.code.equals(s) || type.name().equalsIgnoreCase(s)) {
                    return type;
                }
            }
        }
        throw new IllegalStateException("Invalid data event type of " + s);
    }
}
