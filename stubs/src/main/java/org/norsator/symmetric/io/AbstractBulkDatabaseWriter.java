// Stand-in for the host engine's data pipeline: the base of bulk writers. Rows go to the subclass's bulk path unless the batch was switched to the default writer, which then applies them one by one.
package org.norsator.symmetric.io;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterConflictResolver;

public abstract class AbstractBulkDatabaseWriter extends DynamicDefaultDatabaseWriter {

    /** The context key that names the writer a batch uses: "bulk" or "default". */
    public static final String BULK_WRITER_TO_USE = "bulkWriterToUse";

    protected boolean useDefaultDataWriter;

    public AbstractBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform,
            String tablePrefix) {
        super(symmetricPlatform, targetPlatform, tablePrefix);
    }

    public AbstractBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform,
            String tablePrefix, DatabaseWriterSettings settings) {
        super(symmetricPlatform, targetPlatform, tablePrefix, settings);
    }

    public AbstractBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform,
            String tablePrefix, IDatabaseWriterConflictResolver conflictResolver, DatabaseWriterSettings settings) {
        super(symmetricPlatform, targetPlatform, tablePrefix, conflictResolver, settings);
    }

    @Override
    public void start(Batch batch) {
        super.start(batch);
        useDefaultDataWriter = false;
        if (context != null) {
            context.remove(BULK_WRITER_TO_USE);
        }
    }

    /**
     * The default writer is used for the engine's own tables, for batches marked for it, and once a
     * batch was switched to it (the context names "default").
     */
    public boolean isFallBackToDefault() {
        return useDefaultDataWriter || (context != null && "default".equals(context.get(BULK_WRITER_TO_USE)));
    }

    @Override
    public void write(CsvData data) {
        if (isFallBackToDefault() || isSymmetricTable(targetTable != null ? targetTable : sourceTable)) {
            writeDefault(data);
        } else {
            context.setData(data);
            lastData = data;
            bulkWrite(data);
        }
    }

    /** Applies the row through the default writer. */
    protected void writeDefault(CsvData data) {
        super.write(data);
    }

    protected abstract void bulkWrite(CsvData data);
}
