// Stand-in for the host engine's data pipeline: asked by a database writer when a row fails to load.
package org.norsator.symmetric.io.data.writer;

import org.norsator.db.model.Table;
import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;

public interface IDatabaseWriterErrorHandler extends IExtensionPoint {

    /** @return true to go on with the batch, false to fail it */
    boolean handleError(DataContext context, Table table, CsvData data, Exception ex);
}
