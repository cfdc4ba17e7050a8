// Stand-in for the host engine's data pipeline: where a batch of rows is written, table by table.
package org.norsator.symmetric.io.data;

import java.util.Map;

import org.norsator.db.model.Table;
import org.norsator.util.Statistics;

public interface IDataWriter extends IDataResource {

    Map<Batch, Statistics> getStatistics();

    void start(Batch batch);

    boolean start(Table table);

    void write(CsvData data);

    void end(Table table);

    void end(Batch batch, boolean inError);
}
