// Stand-in for the host engine's hook that spreads the extract requests of a load over queues.
package org.norsator.symmetric.ext;

import java.util.Collection;
import java.util.List;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.ExtractRequest;
import org.norsator.symmetric.model.NodeCommunication;

public interface IReloadQueueThreadAssigner extends IExtensionPoint {

    Collection<ExtractRequest> assignThreadsToExtractRequests(List<ExtractRequest> extractRequests, Channel channel);

    void addDynamicQueues(Collection<String> queues, NodeCommunication.CommunicationType communicationType);
}
