// Stand-in for the host engine's CSV writer: writes delimited records, quoting values with a text qualifier that is doubled or backslash-escaped inside them.
package org.norsator.symmetric.csv;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class CsvWriter implements AutoCloseable {

    public static final int ESCAPE_MODE_DOUBLED = 1;

    public static final int ESCAPE_MODE_BACKSLASH = 2;

    private final Writer writer;

    private char delimiter = ',';

    private char textQualifier = '"';

    private boolean useTextQualifier = true;

    private boolean forceQualifier;

    private int escapeMode = ESCAPE_MODE_DOUBLED;

    /**
     * Records end with a line feed here unless setRecordDelimiter is called. Without that call,
     * the library writer ends them with the system line separator.
     */
    private String recordDelimiter = "\n";

    private boolean firstColumn = true;

    public CsvWriter(Writer writer, char delimiter) {
        this.writer = writer;
        this.delimiter = delimiter;
    }

    public CsvWriter(OutputStream out, char delimiter, Charset charset) {
        this(new BufferedWriter(new OutputStreamWriter(out, charset)), delimiter);
    }

    public CsvWriter(String fileName, char delimiter, Charset charset) throws IOException {
        this(new FileOutputStream(fileName), delimiter, charset);
    }

    public void write(String content, boolean preserveSpaces) throws IOException {
        if (!firstColumn) {
            writer.write(delimiter);
        }
        firstColumn = false;
        // In this stub a null value writes nothing after the delimiter. The library writer first
        // turns null into an empty string.
        if (content == null) {
            return;
        }
        if (!preserveSpaces) {
            content = content.trim();
        }
        boolean quote = useTextQualifier && (forceQualifier || content.isEmpty() || content.indexOf(delimiter) >= 0
                || content.indexOf(textQualifier) >= 0 || content.indexOf('\n') >= 0 || content.indexOf('\r') >= 0
                || (escapeMode == ESCAPE_MODE_BACKSLASH && content.indexOf('\\') >= 0)
                || (!content.isEmpty() && (Character.isWhitespace(content.charAt(0))
                        || Character.isWhitespace(content.charAt(content.length() - 1)))));
        if (quote) {
            String escaped;
            if (escapeMode == ESCAPE_MODE_BACKSLASH) {
                escaped = content.replace("\\", "\\\\").replace(String.valueOf(textQualifier), "\\" + textQualifier);
            } else {
                escaped = content.replace(String.valueOf(textQualifier), "" + textQualifier + textQualifier);
            }
            writer.write(textQualifier);
            writer.write(escaped);
            writer.write(textQualifier);
        } else if (!useTextQualifier && escapeMode == ESCAPE_MODE_BACKSLASH) {
            writer.write(content.replace("\\", "\\\\").replace(String.valueOf(delimiter), "\\" + delimiter)
                    .replace("\n", "\\n").replace("\r", "\\r"));
        } else {
            writer.write(content);
        }
    }

    public void write(String content) throws IOException {
        write(content, false);
    }

    public void writeRecord(String[] values, boolean preserveSpaces) throws IOException {
        if (values != null && values.length > 0) {
            for (String value : values) {
                write(value, preserveSpaces);
            }
            endRecord();
        }
    }

    public void writeRecord(String[] values) throws IOException {
        writeRecord(values, false);
    }

    public void writeComment(String comment) throws IOException {
        writer.write('#');
        writer.write(comment);
        writer.write(recordDelimiter);
        firstColumn = true;
    }

    public void endRecord() throws IOException {
        writer.write(recordDelimiter);
        firstColumn = true;
    }

    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void close() {
        try {
            writer.close();
        } catch (IOException e) {
            // closing a writer that can't close leaves nothing to do
        }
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

    public void setForceQualifier(boolean forceQualifier) {
        this.forceQualifier = forceQualifier;
    }

    public void setEscapeMode(int escapeMode) {
        this.escapeMode = escapeMode;
    }

    public void setRecordDelimiter(char recordDelimiter) {
        this.recordDelimiter = String.valueOf(recordDelimiter);
    }
}
