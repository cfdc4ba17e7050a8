// Stand-in for the host engine's configuration service: node groups, node group links and channels in the engine's
// tables, with the channel settings of each node from the node channel control table.
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.sql.ISqlTemplate;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;

public class ConfigurationService implements IConfigurationService {

    private final IParameterService parameterService;

    private final ISymmetricDialect symmetricDialect;

    private final INodeService nodeService;

    private volatile Map<String, Channel> channelCache;

    private volatile List<NodeGroupLink> nodeGroupLinkCache;

    public ConfigurationService(IParameterService parameterService, ISymmetricDialect symmetricDialect,
            INodeService nodeService) {
        this.parameterService = parameterService;
        this.symmetricDialect = symmetricDialect;
        this.nodeService = nodeService;
    }

    private ISqlTemplate sql() {
        return symmetricDialect.getPlatform().getSqlTemplate();
    }

    private String prefix() {
        return parameterService.getTablePrefix();
    }

    @Override
    public void clearCache() {
        channelCache = null;
        nodeGroupLinkCache = null;
    }

    @Override
    public List<NodeGroup> getNodeGroups() {
        return EngineTables.NODE_GROUP.select(sql(), prefix(), "order by node_group_id");
    }

    @Override
    public void saveNodeGroup(NodeGroup group) {
        Date now = new Date();
        if (group.getCreateTime() == null) {
            group.setCreateTime(now);
        }
        group.setLastUpdateTime(now);
        EngineTables.NODE_GROUP.save(sql(), prefix(), group);
    }

    @Override
    public void deleteNodeGroup(String nodeGroupId) {
        EngineTables.NODE_GROUP.delete(sql(), prefix(), "where node_group_id = ?", nodeGroupId);
    }

    @Override
    public List<NodeGroupLink> getNodeGroupLinks(boolean refreshCache) {
        List<NodeGroupLink> links = nodeGroupLinkCache;
        if (links == null || refreshCache) {
            links = EngineTables.NODE_GROUP_LINK.select(sql(), prefix(),
                    "order by source_node_group_id, target_node_group_id");
            nodeGroupLinkCache = links;
        }
        return new ArrayList<NodeGroupLink>(links);
    }

    @Override
    public List<NodeGroupLink> getNodeGroupLinksFor(String sourceNodeGroupId, boolean refreshCache) {
        List<NodeGroupLink> links = new ArrayList<NodeGroupLink>();
        for (NodeGroupLink link : getNodeGroupLinks(refreshCache)) {
            if (link.getSourceNodeGroupId().equals(sourceNodeGroupId)) {
                links.add(link);
            }
        }
        return links;
    }

    @Override
    public NodeGroupLink getNodeGroupLinkFor(String sourceNodeGroupId, String targetNodeGroupId,
            boolean refreshCache) {
        for (NodeGroupLink link : getNodeGroupLinksFor(sourceNodeGroupId, refreshCache)) {
            if (link.getTargetNodeGroupId().equals(targetNodeGroupId)) {
                return link;
            }
        }
        return null;
    }

    @Override
    public void saveNodeGroupLink(NodeGroupLink link) {
        Date now = new Date();
        if (link.getCreateTime() == null) {
            link.setCreateTime(now);
        }
        link.setLastUpdateTime(now);
        EngineTables.NODE_GROUP_LINK.save(sql(), prefix(), link);
        nodeGroupLinkCache = null;
    }

    @Override
    public void deleteNodeGroupLink(NodeGroupLink link) {
        EngineTables.NODE_GROUP_LINK.delete(sql(), prefix(),
                "where source_node_group_id = ? and target_node_group_id = ?", link.getSourceNodeGroupId(),
                link.getTargetNodeGroupId());
        nodeGroupLinkCache = null;
    }

    @Override
    public void renameNodeGroupLink(String oldSourceNodeGroupId, String oldTargetNodeGroupId, NodeGroupLink link) {
        EngineTables.NODE_GROUP_LINK.delete(sql(), prefix(),
                "where source_node_group_id = ? and target_node_group_id = ?", oldSourceNodeGroupId,
                oldTargetNodeGroupId);
        saveNodeGroupLink(link);
    }

    /** True when some group both sends to and receives from the same other group. */
    @Override
    public boolean isMasterToMaster() {
        String nodeGroupId = parameterService.getNodeGroupId();
        for (NodeGroupLink link : getNodeGroupLinksFor(nodeGroupId, false)) {
            if (link.getTargetNodeGroupId().equals(nodeGroupId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Channel getChannel(String channelId) {
        return getChannels(false).get(channelId);
    }

    @Override
    public Map<String, Channel> getChannels(boolean refreshCache) {
        Map<String, Channel> channels = channelCache;
        if (channels == null || refreshCache) {
            channels = new LinkedHashMap<String, Channel>();
            for (Channel channel : EngineTables.CHANNEL.select(sql(), prefix(),
                    "order by processing_order, channel_id")) {
                channels.put(channel.getChannelId(), channel);
            }
            channelCache = channels;
        }
        return new LinkedHashMap<String, Channel>(channels);
    }

    @Override
    public List<Channel> getFileSyncChannels() {
        List<Channel> list = new ArrayList<Channel>();
        for (Channel channel : getChannels(false).values()) {
            if (channel.isFileSyncFlag()) {
                list.add(channel);
            }
        }
        return list;
    }

    @Override
    public List<NodeChannel> getNodeChannels(boolean refreshExtractMillis) {
        String nodeId = nodeService.findIdentityNodeId();
        Map<String, Map<String, Object>> controls = new HashMap<String, Map<String, Object>>();
        sql().query("select channel_id, suspend_enabled, ignore_enabled, last_extract_time from "
                + EngineTables.NODE_CHANNEL_CTL.tableName(prefix()) + " where node_id = ?", row -> {
                    controls.put(row.getString("channel_id"), row);
                    return null;
                }, nodeId);
        List<NodeChannel> list = new ArrayList<NodeChannel>();
        for (Channel channel : getChannels(refreshExtractMillis).values()) {
            NodeChannel nodeChannel = new NodeChannel();
            nodeChannel.setChannel(channel);
            nodeChannel.setNodeId(nodeId);
            Map<String, Object> control = controls.get(channel.getChannelId());
            if (control != null) {
                nodeChannel.setSuspendEnabled(Boolean.TRUE.equals(BeanTable.convert(control.get("suspend_enabled"), boolean.class)));
                nodeChannel.setIgnoreEnabled(Boolean.TRUE.equals(BeanTable.convert(control.get("ignore_enabled"), boolean.class)));
                nodeChannel.setLastExtractTime((Date) BeanTable.convert(control.get("last_extract_time"), Date.class));
            }
            list.add(nodeChannel);
        }
        return list;
    }

    @Override
    public NodeChannel getNodeChannel(String channelId, boolean refreshExtractMillis) {
        for (NodeChannel nodeChannel : getNodeChannels(refreshExtractMillis)) {
            if (nodeChannel.getChannelId().equals(channelId)) {
                return nodeChannel;
            }
        }
        return null;
    }

    @Override
    public void saveChannel(Channel channel, boolean reloadChannels) {
        Date now = new Date();
        if (channel.getCreateTime() == null) {
            channel.setCreateTime(now);
        }
        channel.setLastUpdateTime(now);
        EngineTables.CHANNEL.save(sql(), prefix(), channel);
        channelCache = null;
        if (reloadChannels) {
            getChannels(true);
        }
    }

    @Override
    public void saveChannelAsCopy(Channel channel, boolean reloadChannels) {
        String newId = channel.getChannelId();
        int i = 2;
        while (getChannels(true).containsKey(newId)) {
            newId = channel.getChannelId() + "_" + i++;
        }
        channel.setChannelId(newId);
        channel.setCreateTime(null);
        saveChannel(channel, reloadChannels);
    }

    @Override
    public void renameChannel(String oldChannelId, Channel channel) {
        EngineTables.CHANNEL.delete(sql(), prefix(), "where channel_id = ?", oldChannelId);
        saveChannel(channel, true);
        sql().update("update " + EngineTables.TRIGGER.tableName(prefix()) + " set channel_id = ? where channel_id = ?",
                channel.getChannelId(), oldChannelId);
    }

    @Override
    public void deleteChannel(Channel channel) {
        EngineTables.CHANNEL.delete(sql(), prefix(), "where channel_id = ?", channel.getChannelId());
        channelCache = null;
    }

    @Override
    public boolean isChannelInUse(String channelId) {
        return sql().queryForInt("select count(*) from " + EngineTables.TRIGGER.tableName(prefix())
                + " where channel_id = ? or reload_channel_id = ?", channelId, channelId) > 0;
    }

    @Override
    public boolean isUseSourceStagingEnabled(String channelId) {
        return parameterService.is("stream.to.file.enabled", true);
    }
}
