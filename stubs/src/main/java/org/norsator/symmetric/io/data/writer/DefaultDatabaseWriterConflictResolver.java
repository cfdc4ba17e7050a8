// Stand-in for the host engine's data pipeline: the conflict resolver a database writer uses unless it is given another.
package org.norsator.symmetric.io.data.writer;

public class DefaultDatabaseWriterConflictResolver extends AbstractDatabaseWriterConflictResolver {
}
