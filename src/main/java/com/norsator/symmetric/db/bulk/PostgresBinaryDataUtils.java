package com.norsator.symmetric.db.bulk;

import de.schlichtherle.util.ObfuscatedString;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that turn Java values into pieces of the PostgreSQL binary COPY encoding: epoch
 * shifts, base-10000 numeric digits, versioned jsonb bytes, and parsing of date and time text.
 */
public class PostgresBinaryDataUtils {
    private static final Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[]{7028455807915151822L, 3365856829070220930L, 2951479121405918235L, -2199566962055234992L, -9092237521078321943L, 299491137910582993L, 7082745707932328119L, -8797924790727934880L}).toString()); // NOSONAR

    /**
     * The encoding for any strings in streams in PostgreSQL.
     */
    public static final Charset CHARSET_UTF8 = StandardCharsets.UTF_8;

    /**
     * Number of decimal digits in one PostgreSQL numeric digit.
     */
    private static final int DECIMAL_DIGITS = 4;

    /**
     * PostgreSQL numeric format constant
     */
    private static final BigInteger DECIMAL_TEN_THOUSAND = new BigInteger("10000");

    /**
     * Passing this to convertToPostgresJson makes it the first byte of a jsonb field, ahead of the
     * UTF-8 text.
     */
    public static final byte PG_JSONB_VERSION = 1;

    /**
     * Time-only values are placed on this day by parseTimeIso, so the time still travels as a
     * LocalDateTime.
     */
    public static final LocalDate PG_EPOCH_DATE = LocalDate.of(2000, 1, 1);

    /**
     * Seconds from 1970-01-01T00:00Z to 2000-01-01T00:00Z: 30 years of 365 days plus 7 leap days
     * gives 10957 days, and 10957 * 86400 = 946684800.
     */
    public static final long PG_EPOCH_SecondsOffset = 946684800L;

    public static final String DateIsoFormat = "yyyy-MM-dd";

    public static final String TimeWithNanoSecondsFormat = "HH:mm:ss.SSSSSSSSS";

    public static final String TimestampWithNanoSecondsFormat = "yyyy-MM-dd HH:mm:ss.SSSSSSSSS";

    public static final String ZonedTimestampWithNanoSecondsFormat = "yyyy-MM-dd HH:mm:ss.SSSSSSSSS XXX";

    public static final DateTimeFormatter DateIsoFormatter = DateTimeFormatter.ofPattern(DateIsoFormat);

    public static final DateTimeFormatter TimeWithNanoSecondsFormatter = DateTimeFormatter.ofPattern(TimeWithNanoSecondsFormat);

    public static final DateTimeFormatter TimestampWithNanoSecondsFormatter = DateTimeFormatter.ofPattern(TimestampWithNanoSecondsFormat);

    public static final DateTimeFormatter ZonedTimestampWithNanoSecondsFormatter = DateTimeFormatter.ofPattern(ZonedTimestampWithNanoSecondsFormat);

    /**
     * Convert local date time to PG days (count to truncate).
     * @param dateTime local date time, treated as UTC
     * @return PostgreSQL days value
     */
    public static int convertToPostgresDays(LocalDateTime dateTime) {
        // Date type has no time portion.
        long secs = convertToPostgresSeconds(getSecondsSinceJavaEpoch(dateTime));
        // PostgreSQL dates are measured relative to January 1, 2000.
        return (int) TimeUnit.SECONDS.toDays(secs);
    }

    /**
     * Convert Java seconds to PostgreSQL seconds.
     *
     * @param seconds Java epoch seconds
     * @return PostgreSQL timestamp epoch seconds
     */
    public static long convertToPostgresSeconds(final long seconds) {
        // We need to shift the epoch from  Java January 1, 1970, to PostgreSQL January 1, 2000.
        long pgSecs = seconds - PG_EPOCH_SecondsOffset;

        // The bound is checked on the shifted value, but the message reports the unshifted Java
        // seconds that were passed in.
        if (pgSecs < -13165977600L) {
            throw new PostgresBulkCopyBinaryWriteException(String.format("%s! Value=%d", "Unsupported PostgreSQL timestamp value", seconds));
        }
        return pgSecs;
    }

    /**
     * Convert local date time into PostgreSQL microseconds.
     * @param localDateTime local date time without time-zone
     * @return PostgreSQL timestamp epoch microseconds
     */
    public static long convertToPostgresMicroSeconds(LocalDateTime localDateTime) {
        // Pinning to UTC makes the result independent of the JVM default zone.
        OffsetDateTime utcDateTime = localDateTime.atOffset(ZoneOffset.UTC);
        Instant instant = utcDateTime.toInstant();
        // Adjust for UTC offset from epoch.
        long javaEpochSeconds = instant.getEpochSecond();
        // getEpochSecond floors, so the positive nano part is added to it. For example,
        // 1999-12-31T23:59:59.5 gives -1 s * 1000000 + 500000 = -500000 µs.
        long postgresEpochSeconds = convertToPostgresSeconds(javaEpochSeconds);
        // Adjust for microseconds.
        return postgresEpochSeconds * 1000000 + localDateTime.getNano() / 1000;
    }

    /**
     * Convert locale date time and time-zone into PostgreSQL microseconds.
     * @param zonedDateTime date time with zone
     * @return PostgreSQL timestamp epoch microseconds
     */
    public static long convertToPostgresMicroSeconds(ZonedDateTime zonedDateTime) {
        // Unlike the LocalDateTime overload, this honours the zone offset, so the same instant in
        // any zone yields the same microseconds.
        Instant instant = zonedDateTime.toInstant();
        long javaEpochSeconds = instant.getEpochSecond();
        long postgresEpochSeconds = convertToPostgresSeconds(javaEpochSeconds);
        return postgresEpochSeconds * TimeUnit.SECONDS.toMicros(1) + zonedDateTime.getNano() / 1000;
    }

    /**
     * Gets seconds since the Java epoch, treating the local date time as UTC.
     *
     * @param localDateTime local date time
     * @return seconds
     */
    public static long getSecondsSinceJavaEpoch(LocalDateTime localDateTime) {
        // The milliseconds are truncated toward zero when converted to seconds, so -500 ms becomes
        // 0 s, not -1.
        OffsetDateTime utcDateTime = localDateTime.atOffset(ZoneOffset.UTC);
        long milliSeconds = utcDateTime.toInstant().toEpochMilli();
        return TimeUnit.MILLISECONDS.toSeconds(milliSeconds);
    }

    /**
     * The COPY length prefix needs this byte count, not String.length(). For example, "é" is one
     * char but two bytes. A null value throws NullPointerException.
     */
    public static byte[] getStringAsUtf8Bytes(String value) {
        return value.getBytes(CHARSET_UTF8);
    }

    /**
     * Converts string (utf-8) into PostgreSQL json format.
     *
     * @param value The JSON string.
     * @param jsonVersion The version byte written before the JSON content.
     * @return The JSON string as UTF-8 bytes, preceded by the version byte.
     */
    public static byte[] convertToPostgresJson(String value, byte jsonVersion) {
        byte[] utf8Bytes = getStringAsUtf8Bytes(value);
        // The version byte and then the UTF-8 text, so the array is one byte longer than the text.
        // An empty string yields just the version byte.
        byte[] versionedBytes = new byte[utf8Bytes.length + 1];
        versionedBytes[0] = jsonVersion;
        System.arraycopy(utf8Bytes, 0, versionedBytes, 1, utf8Bytes.length);
        return versionedBytes;
    }

    /**
     * Extracts the digits for decimal type.
     *
     * @param value exponent separated decimal
     * @return the decimal digits in 4-digit base 10 chunks with decimal point already adjusted (if possible)
     */
    public static List<Integer> getDecimalDigits(final BigDecimal value) {
        // Digits are built from the magnitude and returned least significant first; the sign is
        // written separately. A zero value yields an empty list.
        BigInteger unscaledValue = value.unscaledValue();
        if (value.signum() == -1) {
            unscaledValue = unscaledValue.negate();
        }
        List<Integer> digits = new ArrayList<>();
        // Fraction groups must line up with the decimal point. For example, 12.345 has unscaled
        // 12345 and scale 3, so 345 is padded to 3450 and then 12 follows, giving [3450, 12].
        if (value.scale() > 0) {
            int scaleRemainder = value.scale() % DECIMAL_DIGITS;
            if (scaleRemainder != 0) {
                BigInteger[] result = unscaledValue.divideAndRemainder(BigInteger.TEN.pow(scaleRemainder));
                // Use factor for fraction 4 decimals.
                int digit = result[1].intValue() * (int) Math.pow(10, (DECIMAL_DIGITS - scaleRemainder));
                digits.add(digit);
                unscaledValue = result[0];
            }
            // High-order zero groups are never emitted. The caller's weight calculation, based on
            // the list size, accounts for them.
            while (!unscaledValue.equals(BigInteger.ZERO)) {
                BigInteger[] result = unscaledValue.divideAndRemainder(DECIMAL_TEN_THOUSAND);
                digits.add(result[1].intValue());
                unscaledValue = result[0];
            }
        } else {
            // Bring up the base 10000 decimal point so it is never negative.
            BigInteger originalValue = unscaledValue.multiply(BigInteger.TEN.pow(Math.abs(value.scale())));
            // With scale <= 0 the value is an integer. For example, 1.2E+5 is 12 * 10^4 = 120000,
            // giving [0, 12].
            while (!originalValue.equals(BigInteger.ZERO)) {
                BigInteger[] result = originalValue.divideAndRemainder(DECIMAL_TEN_THOUSAND);
                digits.add(result[1].intValue());
                originalValue = result[0];
            }
        }
        return digits;
    }

    /**
     * Parse date using ISO-8601 format.
     *
     * @param strValue The input string to parse.
     * @return The parsed date object.
     */
    public static LocalDateTime parseDateIso(String strValue) {
        DateTimeFormatter currentFormatter = DateIsoFormatter;
        // Anything longer than "yyyy-MM-dd" (10 chars) is parsed as a timestamp, and its time part
        // is dropped.
        if (strValue.length() > DateIsoFormat.length()) {
            return parseTimestampIso(strValue).toLocalDate().atStartOfDay();
        }
        return LocalDate.parse(strValue, currentFormatter).atStartOfDay();
    }

    /**
     * Parse time using ISO-8601 format.
     *
     * @param strValue The input string to parse.
     * @return The parsed LocalDateTime object with PG EPOCH DATE.
     */
    public static LocalDateTime parseTimeIso(String strValue) {
        // Only the text after the first space is kept, so a full timestamp string yields its time
        // part.
        if (strValue.contains(" ")) {
            strValue = strValue.substring(strValue.indexOf(" ") + 1);
        }
        // The text is normalised to 18 chars. "12:30:00" becomes "12:30:00.000000000" and
        // "12:30:00.5" becomes "12:30:00.500000000".
        return LocalDateTime.of(
                PG_EPOCH_DATE,
                LocalTime.parse(
                        formatTimeToLength(strValue, TimeWithNanoSecondsFormat.length()),
                        TimeWithNanoSecondsFormatter));
    }

    /**
     * Parse timestamp using ISO-8601 format.
     *
     * @param strValue The input string to parse.
     * @return The parsed LocalDateTime object.
     */
    public static LocalDateTime parseTimestampIso(String strValue) {
        // The pattern is 29 chars. Fractions longer than nine digits are cut to nanoseconds.
        return LocalDateTime.parse(
                formatTimeToLength(strValue, TimestampWithNanoSecondsFormat.length()),
                TimestampWithNanoSecondsFormatter);
    }

    /**
     * Parse timestamp using ISO-8601 format.
     *
     * @param strValue The input string to parse.
     * @return The parsed ZonedDateTime object.
     */
    public static ZonedDateTime parseTimestampWithTimeZoneIso(String strValue) {
        // The split is at the last space, so the offset stays separate. Input without a space
        // throws StringIndexOutOfBoundsException.
        String timestamp = formatTimeToLength(
                strValue.substring(0, strValue.lastIndexOf(" ")),
                TimestampWithNanoSecondsFormat.length());
        // The zone part keeps its leading space, which matches the space before XXX in the
        // pattern.
        String timeZone = strValue.substring(strValue.lastIndexOf(" "));
        return ZonedDateTime.parse(timestamp + timeZone, ZonedTimestampWithNanoSecondsFormatter);
    }

    /**
     * Truncates or appends decimal point or zeros to reach expected length.
     *
     * @param time             given time string.
     * @param correctLength expecting length.
     * @return truncated or padded result.
     */
    private static String formatTimeToLength(String time, int correctLength) {
        // Truncation only ever removes excess fraction digits, because the fixed-width fields come
        // first.
        if (time.length() > correctLength) {
            time = time.substring(0, correctLength);
        } else {
            int lengthDifference = correctLength - time.length();
            // More missing than the nine fraction digits means the decimal point is missing too.
            if (lengthDifference > 9) {
                time += ".";
                lengthDifference--;
            }
            time += "0".repeat(lengthDifference);
        }
        return time;
    }

    /**
     * Log content of byte array stored in memory, suitable only for debugging.
     * @param bytes The data buffer.
     * @param offset The starting position in the buffer.
     * @param size The number of bytes to log.
     */
    public static void logByteArray(byte[] bytes, int offset, int size) {
        // Builds a hex dump with 16 bytes per line and an extra gap after the 8th. Bytes below 32
        // appear as '^' in the ASCII column.
        StringBuilder sb = new StringBuilder();
        char[] lineOf16Chars = new char[16];
        Arrays.fill(lineOf16Chars, ' ');
        int lineOffset = 0;
        sb.append("Byte array=\nOffset | Hex                                              | ASCII\n");
        for (int i = 0; i < size; i++) {
            byte b = bytes[i + offset];
            int posInLine = i % 16;
            lineOf16Chars[posInLine] = b < 32 ? '^' : (char) b;
            if (posInLine == 0) {
                sb.append(String.format("%06d | ", lineOffset));
            }
            sb.append(String.format("%02X ", b));
            if (posInLine == 7) {
                sb.append(" ");
            }
            // The last partial line is padded by 3 spaces per missing byte, plus the mid-line gap
            // if it was not reached, so the ASCII column lines up.
            if (posInLine >= 15 || i + 1 >= size) {
                if (posInLine < 15) {
                    sb.append("   ".repeat(15 - posInLine));
                    if (posInLine < 7) {
                        sb.append(" ");
                    }
                }
                sb.append("| ");
                sb.append(String.copyValueOf(lineOf16Chars));
                sb.append('\n');
                Arrays.fill(lineOf16Chars, ' ');
                // The running offset counts the bytes dumped, so the final total equals size.
                lineOffset += posInLine + 1;
            }
        }
        sb.append(String.format("%06d | <END> Total bytes=%d", lineOffset, lineOffset));
        log.trace(sb.toString());
    }
}
