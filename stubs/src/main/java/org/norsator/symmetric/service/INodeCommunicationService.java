// Stand-in for the host engine's node communication service: the push/pull threads to other nodes.
package org.norsator.symmetric.service;

import java.util.List;

import org.norsator.symmetric.model.NodeCommunication;

public interface INodeCommunicationService {

    List<NodeCommunication> listAll(NodeCommunication.CommunicationType communicationType);

    int getAvailableThreads(NodeCommunication.CommunicationType communicationType);
}
