// Stand-in for the host engine's data pipeline: reads and writes the comma separated, double-quoted row format.
package org.norsator.symmetric.io.data;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.csv.CsvReader;
import org.norsator.symmetric.csv.CsvWriter;

/**
 * Splits one CSV record into values with a hand-written tokenizer that stops at the first line
 * break after content. It joins values back into text through CsvWriter, quoting every value and
 * escaping with backslashes unless told otherwise. The two readers it builds differ only in escape
 * mode.
 */
public class CsvUtils {

    public static final String DELIMITER = ", ";

    private CsvUtils() {
    }

    public static CsvReader getCsvReader(Reader reader) {
        CsvReader csvReader = new CsvReader(reader);
        csvReader.setEscapeMode(CsvReader.ESCAPE_MODE_BACKSLASH);
        csvReader.setSafetySwitch(false);
        csvReader.setCaptureRawRecord(false);
        return csvReader;
    }

    public static CsvReader getCsvReaderDquote(Reader reader) {
        CsvReader csvReader = new CsvReader(reader);
        csvReader.setEscapeMode(CsvReader.ESCAPE_MODE_DOUBLED);
        csvReader.setSafetySwitch(false);
        csvReader.setCaptureRawRecord(false);
        return csvReader;
    }

    /**
     * Splits one row of the format into its values: quoted values keep their text (with backslash
     * escapes undone), an unquoted empty value is null.
     */
    public static String[] tokenizeCsvData(String csvData) {
        if (csvData == null) {
            return null;
        }
        List<String> tokens = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean inQuotes = false;
        int len = csvData.length();
        for (int i = 0; i < len; i++) {
            char ch = csvData.charAt(i);
            if (inQuotes) {
                if (ch == '\\' && i + 1 < len) {
                    char n = csvData.charAt(++i);
                    field.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n == 't' ? '\t' : n);
                } else if (ch == '"') {
                    inQuotes = false;
                } else {
                    field.append(ch);
                }
            } else if (ch == ',') {
                tokens.add(toToken(field, quoted));
                field.setLength(0);
                quoted = false;
            } else if (ch == '"' && field.toString().trim().isEmpty()) {
                field.setLength(0);
                quoted = true;
                inQuotes = true;
            } else if (ch == '\n' || ch == '\r') {
                if (!quoted && field.toString().trim().isEmpty() && tokens.isEmpty()) {
                    continue;
                }
                break;
            } else if (!quoted) {
                field.append(ch);
            }
        }
        tokens.add(toToken(field, quoted));
        return tokens.toArray(new String[tokens.size()]);
    }

    private static String toToken(StringBuilder field, boolean quoted) {
        if (quoted) {
            return field.toString();
        }
        String value = field.toString().trim();
        return value.isEmpty() ? null : value;
    }

    public static String escapeCsvData(String data) {
        return escapeCsvData(new String[] { data });
    }

    public static String escapeCsvData(String[] data) {
        return escapeCsvData(data, '\0', '"');
    }

    public static String escapeCsvData(String[] data, char recordDelimiter, char quoteCharacter) {
        return escapeCsvData(data, recordDelimiter, quoteCharacter, CsvWriter.ESCAPE_MODE_BACKSLASH, null);
    }

    public static String escapeCsvData(String[] data, char recordDelimiter, char quoteCharacter, int escapeMode,
            String nullString) {
        StringWriter out = new StringWriter();
        CsvWriter writer = new CsvWriter(out, ',');
        writer.setEscapeMode(escapeMode);
        if (recordDelimiter != '\0') {
            writer.setRecordDelimiter(recordDelimiter);
        }
        writer.setTextQualifier(quoteCharacter);
        writer.setUseTextQualifier(true);
        writer.setForceQualifier(true);
        try {
            for (String s : data) {
                if (s == null && nullString != null) {
                    writer.write(nullString, true);
                } else {
                    writer.write(s, true);
                }
            }
            if (recordDelimiter != '\0') {
                writer.endRecord();
            }
            writer.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        writer.close();
        return out.toString();
    }

    public static String escapeAndQuoteCsvData(String data) {
        return data == null ? null : escapeCsvData(data);
    }
}
