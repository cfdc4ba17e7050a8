// Stand-in for the host engine's data pipeline: reads a batch out of the source database through a reader source, a table each time the rows change table, with the extract filters applied.
package org.norsator.symmetric.io.data.reader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.IDataReader;
import org.norsator.util.Statistics;

public class ExtractDataReader implements IDataReader {

    protected IExtractDataReaderSource source;

    protected IExtractDataReaderSource currentSource;

    protected List<IExtractDataFilter> filters;

    protected IDatabasePlatform platform;

    protected IDatabasePlatform targetPlatform;

    protected boolean isUsingUnitypes;

    protected Batch batch;

    protected Table table;

    protected CsvData nextData;

    protected DataContext dataContext;

    protected Map<Batch, Statistics> statistics = new HashMap<>();

    public ExtractDataReader(IDatabasePlatform platform, IExtractDataReaderSource source) {
        this(platform, source, null, false, platform);
    }

    public ExtractDataReader(IDatabasePlatform platform, IExtractDataReaderSource source,
            List<IExtractDataFilter> filters, boolean isUsingUnitypes, IDatabasePlatform targetPlatform) {
        this.platform = platform;
        this.source = source;
        this.currentSource = source;
        this.filters = filters == null ? new ArrayList<>() : filters;
        this.isUsingUnitypes = isUsingUnitypes;
        this.targetPlatform = targetPlatform;
    }

    public void open(DataContext context) {
        this.dataContext = context;
    }

    public void close() {
        if (currentSource != null) {
            currentSource.close();
        }
    }

    public Map<Batch, Statistics> getStatistics() {
        return statistics;
    }

    public Batch nextBatch() {
        if (batch != null) {
            return null;
        }
        batch = currentSource.getBatch();
        if (batch != null) {
            statistics.put(batch, new Statistics());
        }
        return batch;
    }

    public Table nextTable() {
        table = null;
        if (nextData == null) {
            nextData = readFiltered();
        }
        if (nextData != null) {
            table = currentSource.getTargetTable() != null ? currentSource.getTargetTable()
                    : currentSource.getSourceTable();
        }
        return table;
    }

    public CsvData nextData() {
        if (table == null) {
            return null;
        }
        CsvData data = nextData != null ? nextData : readFiltered();
        nextData = null;
        if (data != null) {
            Table dataTable = currentSource.getTargetTable() != null ? currentSource.getTargetTable()
                    : currentSource.getSourceTable();
            if (dataTable != table && (dataTable == null || !dataTable.equalsByName(table))) {
                nextData = data;
                return null;
            }
            statistics.get(batch).increment("DATA_ROW_COUNT");
        }
        return data;
    }

    protected CsvData readFiltered() {
        CsvData data;
        while ((data = currentSource.next()) != null) {
            boolean keep = true;
            Table sourceTable = currentSource.getSourceTable();
            for (IExtractDataFilter filter : filters) {
                keep &= filter.filterData(dataContext, sourceTable, data);
            }
            if (keep) {
                return data;
            }
        }
        return null;
    }
}
