// Stand-in for the host engine's CSV export of a data provider, offered as a download.
package org.norsator.vaadin.ui.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.DownloadResponse;

public class CsvExport<T> {

    private final IDataProvider<T> dataProvider;

    private String fileName = "export.csv";

    public CsvExport(IDataProvider<T> dataProvider) {
        this.dataProvider = dataProvider;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** The rows as CSV, captions first. */
    public String toCsv() {
        StringBuilder out = new StringBuilder();
        appendRecord(out, dataProvider.getColumnCaptions());
        for (List<Object> row : dataProvider.getRows()) {
            appendRecord(out, row);
        }
        return out.toString();
    }

    /** One CSV line (RFC 4180): values with a comma, quote or line break are quoted, quotes doubled. */
    private static void appendRecord(StringBuilder out, List<?> values) {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            Object value = values.get(i);
            String text = value == null ? "" : value.toString();
            if (text.indexOf(',') >= 0 || text.indexOf('"') >= 0 || text.indexOf('\n') >= 0
                    || text.indexOf('\r') >= 0) {
                out.append('"').append(text.replace("\"", "\"\"")).append('"');
            } else {
                out.append(text);
            }
        }
        out.append("\r\n");
    }

    /** Builds the CSV when the download is requested, so it holds the rows of that moment. */
    public DownloadHandler getDownloadHandler() {
        return DownloadHandler.fromInputStream(event -> {
            byte[] bytes = toCsv().getBytes(StandardCharsets.UTF_8);
            return new DownloadResponse(new ByteArrayInputStream(bytes), fileName, "text/csv", bytes.length);
        });
    }

    public ExportFileDownloader getFileDownloader() {
        try {
            File file = Files.createTempFile("export", ".csv").toFile();
            file.deleteOnExit();
            Files.writeString(file.toPath(), toCsv());
            return new ExportFileDownloader(fileName, "text/csv", file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
