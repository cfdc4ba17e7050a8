// Stand-in for the host engine's data pipeline: reads batches in the engine's line protocol.
// Each line is CSV, its first value the keyword: nodeid, binary, channel, batch, catalog, schema,
// table, keys, columns, insert, old, update (new row values, then key values), delete (key values),
// sql, create, bsh, commit.
package org.norsator.symmetric.io.data.reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.Batch.BatchType;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.IDataReader;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.util.Statistics;

public class ProtocolDataReader implements IDataReader {

    protected BatchType batchType;

    protected String targetNodeId;

    protected IStagedResource stagedResource;

    protected Reader sourceReader;

    protected BufferedReader reader;

    protected DataContext context;

    protected Map<Batch, Statistics> statistics = new HashMap<>();

    protected String sourceNodeId;

    protected String channelId;

    protected BinaryEncoding binaryEncoding = BinaryEncoding.NONE;

    protected String catalog;

    protected String schema;

    protected String tableName;

    protected String[] keys;

    protected Table table;

    protected Batch batch;

    protected String[] oldData;

    /** A batch, table or row read ahead of the call that hands it out. */
    protected Object next;

    protected int lineNumber;

    public ProtocolDataReader(BatchType batchType, String targetNodeId, StringBuilder input) {
        this(batchType, targetNodeId, new StringReader(input.toString()));
    }

    public ProtocolDataReader(BatchType batchType, String targetNodeId, String input) {
        this(batchType, targetNodeId, new StringReader(input));
    }

    public ProtocolDataReader(BatchType batchType, String targetNodeId, InputStream input) {
        this(batchType, targetNodeId, new InputStreamReader(input, StandardCharsets.UTF_8));
    }

    public ProtocolDataReader(BatchType batchType, String targetNodeId, Reader input) {
        this.batchType = batchType;
        this.targetNodeId = targetNodeId;
        this.sourceReader = input;
    }

    public ProtocolDataReader(BatchType batchType, String targetNodeId, IStagedResource stagedResource) {
        this.batchType = batchType;
        this.targetNodeId = targetNodeId;
        this.stagedResource = stagedResource;
    }

    public void open(DataContext context) {
        this.context = context;
        Reader in = stagedResource != null ? stagedResource.getReader() : sourceReader;
        this.reader = in instanceof BufferedReader ? (BufferedReader) in : new BufferedReader(in);
    }

    public void close() {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
            // nothing more to read
        }
        if (stagedResource != null) {
            stagedResource.close();
        }
    }

    public Map<Batch, Statistics> getStatistics() {
        return statistics;
    }

    /**
     * The next batch, table or row in the input, or null at the end of the input and at the end
     * of a batch.
     */
    public Object readNext() {
        if (next != null) {
            Object object = next;
            next = null;
            return object;
        }
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] tokens = CsvUtils.tokenizeCsvData(line);
                if (tokens == null || tokens.length == 0 || tokens[0] == null) {
                    continue;
                }
                String keyword = tokens[0].trim().toLowerCase();
                String[] values = Arrays.copyOfRange(tokens, 1, tokens.length);
                String value = values.length > 0 ? values[0] : null;
                switch (keyword) {
                    case "nodeid":
                        sourceNodeId = value;
                        break;
                    case "binary":
                        binaryEncoding = value == null ? BinaryEncoding.NONE : BinaryEncoding.valueOf(value.trim());
                        break;
                    case "channel":
                        channelId = value;
                        break;
                    case "batch":
                        batch = new Batch(batchType, Long.parseLong(value.trim()), channelId, binaryEncoding,
                                sourceNodeId, targetNodeId, false);
                        Statistics stats = new Statistics();
                        batch.setStatistics(stats);
                        statistics.put(batch, stats);
                        table = null;
                        return batch;
                    case "catalog":
                        catalog = value;
                        break;
                    case "schema":
                        schema = value;
                        break;
                    case "table":
                        tableName = value;
                        keys = null;
                        break;
                    case "keys":
                        keys = values;
                        break;
                    case "columns":
                        table = new Table(catalog, schema, tableName, values, keys);
                        return table;
                    case "old":
                        oldData = values;
                        break;
                    case "insert":
                        return data(DataEventType.INSERT, null, values, null);
                    case "update": {
                        int columnCount = table.getColumnCount();
                        String[] row = Arrays.copyOfRange(values, 0, Math.min(columnCount, values.length));
                        String[] pk = values.length > columnCount ? Arrays.copyOfRange(values, columnCount, values.length)
                                : null;
                        return data(DataEventType.UPDATE, pk, row, oldData);
                    }
                    case "delete":
                        return data(DataEventType.DELETE, values, null, oldData);
                    case "sql":
                        return data(DataEventType.SQL, null, values, null);
                    case "create":
                        return data(DataEventType.CREATE, null, values, null);
                    case "bsh":
                        return data(DataEventType.BSH, null, values, null);
                    case "commit":
                        if (batch != null) {
                            batch.setComplete(true);
                        }
                        return null;
                    default:
                        break;
                }
            }
            return null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected CsvData data(DataEventType type, String[] pkData, String[] rowData, String[] old) {
        CsvData data = new CsvData(type);
        if (rowData != null) {
            data.putParsedData(CsvData.ROW_DATA, rowData);
        }
        if (pkData != null) {
            data.putParsedData(CsvData.PK_DATA, pkData);
        }
        if (old != null) {
            data.putParsedData(CsvData.OLD_DATA, old);
        }
        oldData = null;
        if (batch != null) {
            Statistics stats = statistics.get(batch);
            stats.increment("DATA_ROW_COUNT");
            if (type == DataEventType.INSERT) {
                stats.increment("DATA_INSERT_ROW_COUNT");
            }
        }
        return data;
    }

    public Batch nextBatch() {
        Object object;
        do {
            object = readNext();
            if (object == null) {
                object = readNext();
                if (object == null) {
                    return null;
                }
            }
        } while (!(object instanceof Batch));
        return (Batch) object;
    }

    public Table nextTable() {
        Object object = readNext();
        while (object instanceof CsvData) {
            object = readNext();
        }
        if (object instanceof Table) {
            return (Table) object;
        }
        if (object instanceof Batch) {
            next = object;
        }
        return null;
    }

    public CsvData nextData() {
        Object object = readNext();
        if (object instanceof CsvData) {
            return (CsvData) object;
        }
        if (object != null) {
            next = object;
        }
        return null;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public Table getTable() {
        return table;
    }

    public Column[] getColumns() {
        return table == null ? null : table.getColumns();
    }
}
