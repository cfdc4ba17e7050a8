// Stand-in for the host engine's data pipeline: settles a conflict by the table's conflict setting (fall back to the other statement, ignore, or stop for a manual fix).
package org.norsator.symmetric.io.data.writer;

import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.AbstractDatabaseWriter.LoadStatus;
import org.norsator.util.Statistics;

public abstract class AbstractDatabaseWriterConflictResolver implements IDatabaseWriterConflictResolver {

    public void needsResolved(AbstractDatabaseWriter writer, CsvData data, LoadStatus loadStatus) {
        Conflict conflict = writer.getWriterSettings().pickConflict(writer.getTargetTable(), writer.getBatch());
        Statistics statistics = writer.getStatistics().get(writer.getBatch());
        DataEventType type = data.getDataEventType();
        switch (conflict.getResolveType()) {
            case IGNORE:
                statistics.increment(AbstractDatabaseWriter.IGNORECOUNT);
                break;
            case MANUAL:
                throw new ConflictException(data, writer.getTargetTable(), false);
            case NEWER_WINS:
            case FALLBACK:
            default:
                if (type == DataEventType.INSERT) {
                    statistics.increment(AbstractDatabaseWriter.FALLBACKUPDATECOUNT);
                    if (fallbackUpdate(writer, data) != LoadStatus.SUCCESS) {
                        throw new ConflictException(data, writer.getTargetTable(), true);
                    }
                } else if (type == DataEventType.UPDATE) {
                    statistics.increment(AbstractDatabaseWriter.FALLBACKINSERTCOUNT);
                    if (fallbackInsert(writer, data) != LoadStatus.SUCCESS) {
                        throw new ConflictException(data, writer.getTargetTable(), true);
                    }
                } else if (type == DataEventType.DELETE) {
                    statistics.increment(AbstractDatabaseWriter.MISSINGDELETECOUNT);
                }
                break;
        }
    }

    protected LoadStatus fallbackUpdate(AbstractDatabaseWriter writer, CsvData data) {
        return writer.update(data, false, false);
    }

    protected LoadStatus fallbackInsert(AbstractDatabaseWriter writer, CsvData data) {
        return writer.insert(data);
    }
}
