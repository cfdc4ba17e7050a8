// Stand-in for the host engine's data loader service: conflict settings, incoming errors and the loading of batches.
package org.norsator.symmetric.service;

import java.io.IOException;
import java.util.List;

import org.norsator.extension.IProcessInfoListener;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.IncomingError;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.service.impl.DataLoaderService.ConflictNodeGroupLink;
import org.norsator.symmetric.transport.IIncomingTransport;

public interface IDataLoaderService {

    void clearCache();

    List<String> getAvailableDataLoaderFactories();

    List<ConflictNodeGroupLink> getConflictSettingsNodeGroupLinks();

    List<ConflictNodeGroupLink> getConflictSettinsNodeGroupLinksFromDb(NodeGroupLink link);

    void save(ConflictNodeGroupLink conflict);

    void delete(ConflictNodeGroupLink conflict);

    IncomingError getCurrentIncomingError(long batchId, String nodeId);

    void updateIncomingError(IncomingError incomingError);

    List<IncomingBatch> loadDataBatch(String batchData);

    List<IncomingBatch> loadDataBatch(String batchData, IProcessInfoListener listener);

    void loadDataFromTransport(ProcessInfo processInfo, Node sourceNode, IIncomingTransport transport) throws IOException;
}
