// Stand-in for the host engine's data pipeline: asked for each extracted row whether it goes into the batch.
package org.norsator.symmetric.io.data.reader;

import org.norsator.db.model.Table;
import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;

public interface IExtractDataFilter extends IExtensionPoint {

    boolean filterData(DataContext context, Table table, CsvData data);
}
