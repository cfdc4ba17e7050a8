package com.norsator.symmetric.console.model;

/**
 * A licence limit that is exceeded: its type ("Nodes", "Tables", "Rows" ...), the limit and the
 * actual count.
 */
public class Violation {

    private String message;
    private long expected;
    private long actual;
    private String type;

    public Violation(String message, long expected, long actual, String type) {
        this.message = message;
        this.expected = expected;
        this.actual = actual;
        this.type = type;
    }

    public String getMessage() { return message; }
    public long getExpected() { return expected; }
    public long getActual() { return actual; }
    public String getType() { return type; }
}
