// Stand-in for the host engine's data pipeline: hands out batches, their tables and their rows in order.
package org.norsator.symmetric.io.data;

import java.util.Map;

import org.norsator.db.model.Table;
import org.norsator.util.Statistics;

public interface IDataReader extends IDataResource {

    Map<Batch, Statistics> getStatistics();

    Batch nextBatch();

    Table nextTable();

    CsvData nextData();
}
