// Stand-in for the host engine's CSV reader: reads delimited records with a text qualifier (quote) that is either doubled or backslash-escaped inside values.
package org.norsator.symmetric.csv;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class CsvReader implements AutoCloseable {

    public static final int ESCAPE_MODE_DOUBLED = 1;

    public static final int ESCAPE_MODE_BACKSLASH = 2;

    private final Reader reader;

    private char delimiter = ',';

    private char textQualifier = '"';

    private boolean useTextQualifier = true;

    private int escapeMode = ESCAPE_MODE_DOUBLED;

    private boolean skipEmptyRecords = true;

    private boolean trimWhitespace = true;

    private String[] values = new String[0];

    private String[] headers;

    private String rawRecord = "";

    private long currentRecord = -1;

    private int pushedBack = -2;

    public CsvReader(Reader reader, char delimiter) {
        this.reader = reader instanceof BufferedReader ? reader : new BufferedReader(reader);
        this.delimiter = delimiter;
    }

    public CsvReader(Reader reader) {
        this(reader, ',');
    }

    public CsvReader(InputStream in, char delimiter, Charset charset) {
        this(new InputStreamReader(in, charset), delimiter);
    }

    public CsvReader(InputStream in, Charset charset) {
        this(in, ',', charset);
    }

    public CsvReader(String fileName, char delimiter, Charset charset) throws IOException {
        this(new FileInputStream(fileName), delimiter, charset);
    }

    /** A reader over the text itself. */
    public static CsvReader parse(String data) {
        // Null data gives an empty input here, so the first readRecord returns false. The library
        // reader throws IllegalArgumentException for null data.
        return new CsvReader(new StringReader(data == null ? "" : data));
    }

    private int read() throws IOException {
        if (pushedBack != -2) {
            int c = pushedBack;
            pushedBack = -2;
            return c;
        }
        return reader.read();
    }

    /** Reads the next record; false at the end of the input. */
    public boolean readRecord() throws IOException {
        while (true) {
            List<String> fields = new ArrayList<>();
            StringBuilder raw = new StringBuilder();
            StringBuilder field = new StringBuilder();
            boolean quoted = false;
            boolean inQuotes = false;
            boolean any = false;
            int c;
            while (true) {
                c = read();
                if (c == -1) {
                    break;
                }
                any = true;
                char ch = (char) c;
                if (inQuotes) {
                    raw.append(ch);
                    if (escapeMode == ESCAPE_MODE_BACKSLASH && ch == '\\') {
                        int next = read();
                        if (next == -1) {
                            field.append(ch);
                            break;
                        }
                        raw.append((char) next);
                        char n = (char) next;
                        switch (n) {
                        case 'n': field.append('\n'); break;
                        case 'r': field.append('\r'); break;
                        case 't': field.append('\t'); break;
                        default: field.append(n);
                        }
                    } else if (ch == textQualifier) {
                        int next = read();
                        if (escapeMode == ESCAPE_MODE_DOUBLED && next == textQualifier) {
                            raw.append((char) next);
                            field.append(textQualifier);
                        } else {
                            inQuotes = false;
                            pushedBack = next;
                        }
                    } else {
                        field.append(ch);
                    }
                } else if (ch == delimiter) {
                    raw.append(ch);
                    fields.add(quoted || !trimWhitespace ? field.toString() : field.toString().trim());
                    field.setLength(0);
                    quoted = false;
                } else if (ch == '\n' || ch == '\r') {
                    if (ch == '\r') {
                        int next = read();
                        if (next != '\n') {
                            pushedBack = next;
                        }
                    }
                    break;
                } else if (useTextQualifier && ch == textQualifier && field.toString().trim().isEmpty()) {
                    raw.append(ch);
                    field.setLength(0);
                    quoted = true;
                    inQuotes = true;
                } else if (escapeMode == ESCAPE_MODE_BACKSLASH && ch == '\\') {
                    raw.append(ch);
                    int next = read();
                    if (next != -1) {
                        raw.append((char) next);
                        field.append((char) next);
                    }
                } else {
                    raw.append(ch);
                    field.append(ch);
                }
            }
            if (!any) {
                values = new String[0];
                rawRecord = "";
                return false;
            }
            fields.add(quoted || !trimWhitespace ? field.toString() : field.toString().trim());
            rawRecord = raw.toString();
            if (skipEmptyRecords && fields.size() == 1 && !quoted && fields.get(0).isEmpty()) {
                if (c == -1) {
                    values = new String[0];
                    return false;
                }
                continue;
            }
            values = fields.toArray(new String[0]);
            currentRecord++;
            return true;
        }
    }

    public boolean readHeaders() throws IOException {
        boolean read = readRecord();
        headers = read ? values.clone() : new String[0];
        return read;
    }

    public String[] getHeaders() {
        return headers;
    }

    public String[] getValues() {
        return values.clone();
    }

    public String get(int index) {
        return index < values.length ? values[index] : "";
    }

    public String get(String header) {
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                if (headers[i].equals(header)) {
                    return get(i);
                }
            }
        }
        return "";
    }

    public int getColumnCount() {
        return values.length;
    }

    public long getCurrentRecord() {
        return currentRecord;
    }

    public String getRawRecord() {
        return rawRecord;
    }

    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    public void setTextQualifier(char textQualifier) {
        this.textQualifier = textQualifier;
    }

    public void setUseTextQualifier(boolean useTextQualifier) {
        this.useTextQualifier = useTextQualifier;
    }

    public void setEscapeMode(int escapeMode) {
        this.escapeMode = escapeMode;
    }

    public void setSkipEmptyRecords(boolean skipEmptyRecords) {
        this.skipEmptyRecords = skipEmptyRecords;
    }

    public void setTrimWhitespace(boolean trimWhitespace) {
        this.trimWhitespace = trimWhitespace;
    }

    /**
     * This stub ignores the argument and reads columns of any length. With the switch on, the
     * library reader throws an IOException once a column passes 100,000 characters.
     */
    public void setSafetySwitch(boolean safetySwitch) {
        // records are not limited in size here
    }

    /**
     * This stub ignores the argument. The library reader leaves getRawRecord empty when capture is
     * off.
     */
    public void setCaptureRawRecord(boolean captureRawRecord) {
        // the raw record is always kept
    }

    @Override
    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            // closing a reader that can't close leaves nothing to do
        }
    }
}
