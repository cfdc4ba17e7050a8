// Stand-in for the host engine's data pipeline: a load filter a database writer asks before and after each row and at each batch step.
package org.norsator.symmetric.io.data.writer;

import org.norsator.db.model.Table;
import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;

public interface IDatabaseWriterFilter extends IExtensionPoint {

    /** @return false to skip the row */
    boolean beforeWrite(DataContext context, Table table, CsvData data);

    void afterWrite(DataContext context, Table table, CsvData data);

    /** @return true when the filter takes care of rows whose table is missing at the target */
    boolean handlesMissingTable(DataContext context, Table table);

    void earlyCommit(DataContext context);

    void batchComplete(DataContext context);

    void batchCommitted(DataContext context);

    void batchRolledback(DataContext context);
}
