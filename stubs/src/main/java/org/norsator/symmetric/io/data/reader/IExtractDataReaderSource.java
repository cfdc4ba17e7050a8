// Stand-in for the host engine's data pipeline: where an extract reader takes its batch, tables and rows from.
package org.norsator.symmetric.io.data.reader;

import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;

public interface IExtractDataReaderSource {

    Batch getBatch();

    Table getSourceTable();

    Table getTargetTable();

    CsvData next();

    boolean requiresLobsSelectedFromSource(CsvData data);

    void close();
}
