package org.norsator.datasource.common;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class TimestampValue extends Element {

    /**
     * 33 characters: the 26-character local pattern plus a space and a signed HH:MM offset. Only a
     * value of exactly this length, or one ending in Z (zero offset), is parsed with the zoned pattern.
     */
    private final int offsetPatternLength = "yyyy-MM-dd HH:mm:ss.SSSSSS -XX:XX".length();
    private static final String zonedPattern = "yyyy-MM-dd HH:mm:ss.SSSSSS XXX";
    private static final String localPattern = "yyyy-MM-dd HH:mm:ss.SSSSSS";

    // static, so that the value can be written to and read from JSON (log.DataQueue)
    static final DateTimeFormatter zonedFormatter = DateTimeFormatter.ofPattern(zonedPattern);
    static final DateTimeFormatter localFormatter = DateTimeFormatter.ofPattern(localPattern);
    private String value;

    public TimestampValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public Instant toInstant() {
        if (value == null) {
            return null;
        }
        if (value.length() == offsetPatternLength || value.endsWith("Z")) {
            // Value carries an explicit offset
            ZonedDateTime zdt = ZonedDateTime.parse(value, zonedFormatter);
            return zdt.toInstant();
        } else {
            // Any other value is read as local time and taken as UTC; text without exactly six
            // fraction digits throws DateTimeParseException.
            LocalDateTime ldt = LocalDateTime.parse(value, localFormatter);
            return ldt.toInstant(ZoneOffset.UTC);
        }
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public ValueType getType() {
        return ValueType.TIMESTAMP;
    }

    @Override
    public String getStringValue() {
        // Wrapped in double quotes here, unlike toString; null stays null.
        return value == null ? null : '"' + value + '"';
    }

    @Override
    public String toString() {
        return value;
    }
}
