// Stand-in for the host engine's data pipeline: the conflict resolver of writers that sit behind a transform writer; a fallback goes through the transforms again.
package org.norsator.symmetric.io.data.writer;

import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.AbstractDatabaseWriter.LoadStatus;

public class DefaultTransformWriterConflictResolver extends DefaultDatabaseWriterConflictResolver {

    protected TransformWriter transformWriter;

    public DefaultTransformWriterConflictResolver(TransformWriter transformWriter) {
        this.transformWriter = transformWriter;
    }

    @Override
    protected LoadStatus fallbackInsert(AbstractDatabaseWriter writer, CsvData data) {
        if (transformWriter != null && transformWriter.isTransformed(writer.getSourceTable())) {
            CsvData insert = new CsvData(DataEventType.INSERT, data.getParsedData(CsvData.ROW_DATA));
            transformWriter.write(insert);
            return LoadStatus.SUCCESS;
        }
        return super.fallbackInsert(writer, data);
    }

    public TransformWriter getTransformWriter() {
        return transformWriter;
    }
}
