package org.norsator.datasource.oracle;

import org.norsator.datasource.common.*;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Converts Timestamps coming from the LogMiner REDO_SQL
 * into a consistent Timestamp string, that can be easily parsed.
 * This allows databases with and without a timezone to be handled 
 * by a single path.
 */
public class TimestampConverter {

    public static final String TIME_PREFIX = "{t '";
    public static final String TIMESTAMP_PREFIX = "{ts '";
    public static final String LITERAL_SUFFIX = "'}";
    
    // If we don't get enough fields, we pad as follows.
    //  YYYY-MM-DD HH:MI:SS.mmmmmm -TZ
    private final int DATE_LENGTH = "2002-06-22".length();
    /**
     * Input length alone picks the branch in normalizeTimestamp: 10, 19, 26 and 33 characters.
     */
    private final int DATETIME_LENGTH = "2002-06-22 14:15:20".length();
    private final int DATETIME_MICROS_LENGTH = "2002-06-22 14:15:20.000000".length();
    private final int DATETIME_OFFSET_LENGTH = "2002-06-22 14:15:20.000000 -06:00".length();
    private String zonedPattern = "yyyy-MM-dd HH:mm:ss.SSSSSS xxx";
    private String localPattern = "yyyy-MM-dd HH:mm:ss.SSSSSS";
    /**
     * DateTimeFormatter is immutable and thread-safe, so one instance per converter is reused for
     * every parse and format.
     */
    DateTimeFormatter zonedFormatter = DateTimeFormatter.ofPattern(zonedPattern);
    DateTimeFormatter localFormatter = DateTimeFormatter.ofPattern(localPattern);

    /**
     * Unpack the Oracle Timestamp Literal {ts '2021-03-10 13:42:51.898317+04:00'}.
     * 
     * The string value is preserved, but if the value does not appear to be a timestamp, 
     * then it will be returned as is.
     * 
     * @param value the raw literal
     * @return TimestampValue with the parsed and/or original value
     */
    public TimestampValue parseTimestamp(String value){
        // Anything without the {ts ' prefix, including null, is passed through unchanged.
        if (value != null && value.startsWith(TIMESTAMP_PREFIX)){
            TimestampValue timestampValue = new TimestampValue(
                value.substring(TIMESTAMP_PREFIX.length(), (value.length()-LITERAL_SUFFIX.length())));
            return timestampValue;
        }
        return new TimestampValue(value);
    }
    
    /**
     * Transform a timestamp value into a consistent literal of 
     * TIMESTAMP type, including microseconds and optionally a timezone.
     * A date alone or a date and time without fraction is padded with zeros;
     * a value of any other unrecognized length is rejected.
     * 
     * The timestamp returned is wrapped in the {ts '...'} literal notation.
     *
     * @param input the raw, trimmed String value of the timestamp
     * @param field the column being processed
     * @return the timestamp in literal format.
     */
    public String normalizeTimestamp(String input, CollectionField field){

        // Example: "2002-06-22" (10 chars) becomes {ts '2002-06-22 00:00:00.000000'}; "2002-06-22
        // 14:15:20" (19) gets ".000000" appended.
        if (input.length() == DATE_LENGTH){
            return completeWithTime(input,field);
        } else if (input.length() == DATETIME_LENGTH) {          
            return appendFraction(input,field);
        } else if (input.length() == DATETIME_MICROS_LENGTH) {    
            return completeFullTimestamp(input,field);
        } else if (input.length() == DATETIME_OFFSET_LENGTH) {
            return formatZonedTimestamp(input);
        }
        // Any other length is rejected, e.g. a millisecond value "2002-06-22 14:15:20.123" is 23
        // characters.
        throw new LogMinerRuntimeException("Unrecognized timestamp format: " + input);
    }
    
    /**
     * Convert the string value, which should already be normalized
     * into an Instant value. 
     * 
     * If the value has a timezone, then that timezone is used, otherwise
     * UTC is used.
     * 
     * @param value the normalized timestamp string
     * @return the corresponding Instant
     */
    public Instant toInstant(String value){
        // Only a 33-character value is read as zoned. Every other value must match the local
        // pattern exactly or parsing throws, and it is taken as UTC.
        if (value.length() == DATETIME_OFFSET_LENGTH) {
            ZonedDateTime zdt = ZonedDateTime.parse(value, zonedFormatter);
            return zdt.toInstant();
        } else {
            LocalDateTime ldt = LocalDateTime.parse(value , localFormatter);
            return ldt.toInstant(ZoneOffset.UTC);
        }
    }
    
    protected String completeWithTime(String input, CollectionField field) {
        // Example: "2002-06-22" becomes "2002-06-22 00:00:00.000000" before parsing.
        String realizedDate = String.format("%s %s.%s", input, defaultTime(), defaultFraction());
        return formatLocalTimestamp(realizedDate);
    }

    protected String completeFullTimestamp(String input, CollectionField field) {
        return formatLocalTimestamp(input);
    }
    
    protected String appendFraction(String input, CollectionField field) {
        String realizedDate = String.format("%s.%s", input, defaultFraction());
        return formatLocalTimestamp(realizedDate);
    }
    
    // TODO: Handle 9 digit case
    protected String formatLocalTimestamp(String input){
        // Parse then format forces the exact six-digit pattern and rejects invalid dates with a
        // DateTimeParseException.
        LocalDateTime date = LocalDateTime.parse(input, localFormatter);
        String formattedString = date.format(localFormatter);
        return wrapTimestampLiteral(formattedString);
    }

    // TODO: Handle 9 digit case
    protected String formatZonedTimestamp(String input){
        ZonedDateTime date = ZonedDateTime.parse(input, zonedFormatter);
        // With the xxx pattern a zero offset is written as "+00:00", not "Z", so that output keeps
        // DATETIME_OFFSET_LENGTH.
        String formattedString = date.format(zonedFormatter);
        return wrapTimestampLiteral(formattedString);
    }
    
    protected String wrapTimestampLiteral(String formattedString) {
        // Example result: {ts '2002-06-22 14:15:20.000000'}.
        return TIMESTAMP_PREFIX + formattedString + LITERAL_SUFFIX;
    }

    // Placeholder date for values that carry no date.
    protected String defaultDate() {
        return "0001-01-01";        
    }
    // At least 00:00:00 was not provided.
    protected String defaultTime() {
        return "00:00:00";
    }
    // Enough zeros for a microsecond precision timestamp.
    protected String defaultFraction() {
        return "000000";
    }
}
