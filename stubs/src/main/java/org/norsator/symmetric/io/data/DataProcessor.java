// Stand-in for the host engine's data pipeline: moves every batch a reader hands out, table by table and row by row, into a writer, and tells a listener.
package org.norsator.symmetric.io.data;

import org.norsator.db.model.Table;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProcessor {

    private static final Logger log = LoggerFactory.getLogger(DataProcessor.class);

    protected IDataReader dataReader;

    protected IDataWriter defaultDataWriter;

    protected IDataProcessorListener listener;

    protected String name;

    public DataProcessor(IDataReader dataReader, IDataWriter dataWriter, IDataProcessorListener listener, String name) {
        this.dataReader = dataReader;
        this.defaultDataWriter = dataWriter;
        this.listener = listener;
        this.name = name;
    }

    public DataProcessor(IDataReader dataReader, IDataWriter dataWriter, String name) {
        this(dataReader, dataWriter, null, name);
    }

    /** @return the number of rows moved */
    public long process(DataContext context) {
        long rows = 0;
        context.setReader(dataReader);
        dataReader.open(context);
        try {
            Batch batch;
            while ((batch = dataReader.nextBatch()) != null) {
                context.setBatch(batch);
                if (listener != null && !listener.beforeBatchStarted(context)) {
                    skipBatch();
                    continue;
                }
                IDataWriter writer = chooseDataWriter(batch);
                context.setWriter(writer);
                writer.open(context);
                try {
                    writer.start(batch);
                    if (listener != null) {
                        listener.afterBatchStarted(context);
                    }
                    rows += processTables(context, writer);
                    if (listener != null) {
                        listener.beforeBatchEnd(context);
                    }
                    writer.end(batch, false);
                    if (listener != null) {
                        listener.batchSuccessful(context);
                    }
                } catch (RuntimeException ex) {
                    context.setLastError(ex);
                    log.debug("Batch {} of {} failed: {}", batch.getBatchId(), name, ex.getMessage());
                    try {
                        writer.end(batch, true);
                    } finally {
                        if (listener != null) {
                            listener.batchInError(context, ex);
                        }
                    }
                    throw ex;
                } finally {
                    writer.close();
                }
            }
        } finally {
            dataReader.close();
        }
        return rows;
    }

    /** The writer a batch goes to; the one given at construction unless a subclass picks one by batch. */
    protected IDataWriter chooseDataWriter(Batch batch) {
        return defaultDataWriter;
    }

    protected long processTables(DataContext context, IDataWriter writer) {
        long rows = 0;
        Table table;
        while ((table = dataReader.nextTable()) != null) {
            context.setTable(table);
            boolean process = writer.start(table);
            CsvData data;
            while ((data = dataReader.nextData()) != null) {
                if (process) {
                    writer.write(data);
                }
                rows++;
                if (listener != null) {
                    listener.dataRowProcessed();
                }
            }
            if (process) {
                writer.end(table);
            }
            if (listener != null) {
                listener.batchProgressUpdate(context);
            }
        }
        return rows;
    }

    protected void skipBatch() {
        while (dataReader.nextTable() != null) {
            while (dataReader.nextData() != null) {
                // the batch is skipped
            }
        }
    }
}
