// Stand-in for the host engine's bandwidth service: measures the transfer speed to and from another node.
package org.norsator.symmetric.service;

import java.util.Collection;

import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.impl.BandwidthService.BandwidthResults;

public interface IBandwidthService {

    Collection<BandwidthResults> diagnoseDownloadBandwidth(Node localNode, Node remoteNode);

    Collection<BandwidthResults> diagnoseUploadBandwidth(Node localNode, Node remoteNode);
}
