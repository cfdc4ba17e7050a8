// Stand-in for the host engine's node communication service: the push, pull and extract queues of the node
// communication table and the threads left for them.
package org.norsator.symmetric.service.impl;

import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeCommunication;
import org.norsator.symmetric.service.INodeCommunicationService;

public class NodeCommunicationService extends AbstractService implements INodeCommunicationService {

    public NodeCommunicationService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public List<NodeCommunication> listAll(NodeCommunication.CommunicationType communicationType) {
        return EngineTables.NODE_COMMUNICATION.select(sql(), prefix(),
                "where communication_type = ? order by node_priority desc, node_id", communicationType.name());
    }

    /** The configured threads of the type less those whose queue is locked now. */
    @Override
    public int getAvailableThreads(NodeCommunication.CommunicationType communicationType) {
        String parameter = communicationType.name().toLowerCase().replace('_', '.');
        int threads = parameterService.getInt(parameter + ".thread.per.server.count", 10);
        int busy = 0;
        for (NodeCommunication communication : listAll(communicationType)) {
            if (communication.getLockTime() != null) {
                busy++;
            }
        }
        return Math.max(0, threads - busy);
    }
}
