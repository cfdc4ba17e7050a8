// Stand-in for the host engine's configuration service: node groups, their links and the channels.
package org.norsator.symmetric.service;

import java.util.List;
import java.util.Map;

import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;

public interface IConfigurationService {

    void clearCache();

    List<NodeGroup> getNodeGroups();

    void saveNodeGroup(NodeGroup group);

    void deleteNodeGroup(String nodeGroupId);

    List<NodeGroupLink> getNodeGroupLinks(boolean refreshCache);

    List<NodeGroupLink> getNodeGroupLinksFor(String sourceNodeGroupId, boolean refreshCache);

    NodeGroupLink getNodeGroupLinkFor(String sourceNodeGroupId, String targetNodeGroupId, boolean refreshCache);

    void saveNodeGroupLink(NodeGroupLink link);

    void deleteNodeGroupLink(NodeGroupLink link);

    void renameNodeGroupLink(String oldSourceNodeGroupId, String oldTargetNodeGroupId, NodeGroupLink link);

    boolean isMasterToMaster();

    Channel getChannel(String channelId);

    Map<String, Channel> getChannels(boolean refreshCache);

    List<Channel> getFileSyncChannels();

    List<NodeChannel> getNodeChannels(boolean refreshExtractMillis);

    NodeChannel getNodeChannel(String channelId, boolean refreshExtractMillis);

    void saveChannel(Channel channel, boolean reloadChannels);

    void saveChannelAsCopy(Channel channel, boolean reloadChannels);

    void renameChannel(String oldChannelId, Channel channel);

    void deleteChannel(Channel channel);

    boolean isChannelInUse(String channelId);

    boolean isUseSourceStagingEnabled(String channelId);
}
