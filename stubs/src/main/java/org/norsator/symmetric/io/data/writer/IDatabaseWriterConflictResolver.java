// Stand-in for the host engine's data pipeline: settles a row that could not be applied as sent (missing row, duplicate key).
package org.norsator.symmetric.io.data.writer;

import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.writer.AbstractDatabaseWriter.LoadStatus;

public interface IDatabaseWriterConflictResolver {

    void needsResolved(AbstractDatabaseWriter writer, CsvData data, LoadStatus loadStatus);
}
