// Stand-in for the host engine's extractor service: configuration export and the extract requests of loads.
package org.norsator.symmetric.service;

import java.io.Writer;
import java.util.List;

import org.norsator.symmetric.io.stage.StagingFileLock;
import org.norsator.symmetric.model.ExtractRequest;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;

public interface IDataExtractorService {

    void extractConfigurationStandalone(Node node, Writer writer, List<String> tablesToExclude);

    void extractOnlyOutgoingBatch(String nodeId, long batchId, Writer writer);

    StagingFileLock acquireStagingFileLock(OutgoingBatch batch);

    List<ExtractRequest> getTablesForExtractByLoadId(long loadId);

    List<ExtractRequest> getTablesForExtractByLoadIdAndNodeId(long loadId, String nodeId);

    List<ExtractRequest> getCompletedTablesForExtractByLoadId(long loadId);

    List<ExtractRequest> getPendingTablesForExtractByLoadId(long loadId);
}
