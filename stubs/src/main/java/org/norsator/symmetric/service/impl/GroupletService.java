// Stand-in for the host engine's grouplet service: grouplets with their node links and trigger routers, in the
// engine's tables.
package org.norsator.symmetric.service.impl;

import java.util.Date;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Grouplet;
import org.norsator.symmetric.model.GroupletLink;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.model.TriggerRouterGrouplet;
import org.norsator.symmetric.service.IGroupletService;

public class GroupletService extends AbstractService implements IGroupletService {

    public GroupletService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public List<Grouplet> getGrouplets(boolean refreshCache) {
        List<Grouplet> grouplets = EngineTables.GROUPLET.select(sql(), prefix(), "order by grouplet_id");
        for (Grouplet grouplet : grouplets) {
            grouplet.setGroupletLinks(EngineTables.GROUPLET_LINK.select(sql(), prefix(),
                    "where grouplet_id = ? order by external_id", grouplet.getGroupletId()));
            grouplet.setTriggerRouterGrouplets(EngineTables.TRIGGER_ROUTER_GROUPLET.select(sql(), prefix(),
                    "where grouplet_id = ? order by trigger_id, router_id", grouplet.getGroupletId()));
        }
        return grouplets;
    }

    @Override
    public void saveGrouplet(Grouplet grouplet) {
        Date now = new Date();
        if (grouplet.getCreateTime() == null) {
            grouplet.setCreateTime(now);
        }
        grouplet.setLastUpdateTime(now);
        EngineTables.GROUPLET.save(sql(), prefix(), grouplet);
    }

    @Override
    public void saveGroupletAsCopy(Grouplet grouplet) {
        String id = grouplet.getGroupletId();
        int i = 2;
        while (EngineTables.GROUPLET.selectOne(sql(), prefix(), "where grouplet_id = ?", id) != null) {
            id = grouplet.getGroupletId() + "_" + i++;
        }
        String originalId = grouplet.getGroupletId();
        grouplet.setGroupletId(id);
        grouplet.setCreateTime(null);
        saveGrouplet(grouplet);
        for (GroupletLink link : EngineTables.GROUPLET_LINK.select(sql(), prefix(), "where grouplet_id = ?", originalId)) {
            link.setGroupletId(id);
            EngineTables.GROUPLET_LINK.save(sql(), prefix(), link);
        }
    }

    @Override
    public void renameGrouplet(Grouplet oldGrouplet, Grouplet grouplet) {
        saveGrouplet(grouplet);
        sql().update("update " + EngineTables.GROUPLET_LINK.tableName(prefix())
                + " set grouplet_id = ? where grouplet_id = ?", grouplet.getGroupletId(), oldGrouplet.getGroupletId());
        sql().update("update " + EngineTables.TRIGGER_ROUTER_GROUPLET.tableName(prefix())
                + " set grouplet_id = ? where grouplet_id = ?", grouplet.getGroupletId(), oldGrouplet.getGroupletId());
        EngineTables.GROUPLET.delete(sql(), prefix(), "where grouplet_id = ?", oldGrouplet.getGroupletId());
    }

    @Override
    public void deleteGrouplet(Grouplet grouplet) {
        EngineTables.GROUPLET_LINK.delete(sql(), prefix(), "where grouplet_id = ?", grouplet.getGroupletId());
        EngineTables.TRIGGER_ROUTER_GROUPLET.delete(sql(), prefix(), "where grouplet_id = ?", grouplet.getGroupletId());
        EngineTables.GROUPLET.delete(sql(), prefix(), "where grouplet_id = ?", grouplet.getGroupletId());
    }

    @Override
    public void saveGroupletLink(Grouplet grouplet, GroupletLink link) {
        link.setGroupletId(grouplet.getGroupletId());
        if (link.getCreateTime() == null) {
            link.setCreateTime(new Date());
        }
        link.setLastUpdateTime(new Date());
        EngineTables.GROUPLET_LINK.save(sql(), prefix(), link);
    }

    @Override
    public void deleteGroupletLink(Grouplet grouplet, GroupletLink link) {
        EngineTables.GROUPLET_LINK.delete(sql(), prefix(), "where grouplet_id = ? and external_id = ?",
                grouplet.getGroupletId(), link.getExternalId());
    }

    @Override
    public void saveTriggerRouterGrouplet(Grouplet grouplet, TriggerRouterGrouplet triggerRouterGrouplet) {
        triggerRouterGrouplet.setGroupletId(grouplet.getGroupletId());
        if (triggerRouterGrouplet.getCreateTime() == null) {
            triggerRouterGrouplet.setCreateTime(new Date());
        }
        triggerRouterGrouplet.setLastUpdateTime(new Date());
        EngineTables.TRIGGER_ROUTER_GROUPLET.save(sql(), prefix(), triggerRouterGrouplet);
    }

    @Override
    public void deleteTriggerRouterGrouplet(Grouplet grouplet, TriggerRouterGrouplet triggerRouterGrouplet) {
        EngineTables.TRIGGER_ROUTER_GROUPLET.delete(sql(), prefix(),
                "where grouplet_id = ? and trigger_id = ? and router_id = ? and applies_when = ?",
                grouplet.getGroupletId(), triggerRouterGrouplet.getTriggerId(), triggerRouterGrouplet.getRouterId(),
                triggerRouterGrouplet.getAppliesWhen() == null ? null : triggerRouterGrouplet.getAppliesWhen().name());
    }

    @Override
    public void deleteTriggerRouterGroupletsFor(TriggerRouter triggerRouter) {
        EngineTables.TRIGGER_ROUTER_GROUPLET.delete(sql(), prefix(), "where trigger_id = ? and router_id = ?",
                triggerRouter.getTriggerId(), triggerRouter.getRouterId());
    }

    /** True unless a source-side grouplet on the trigger router leaves this node out. */
    @Override
    public boolean isSourceEnabled(TriggerRouter triggerRouter) {
        String externalId = parameterService.getExternalId();
        for (Grouplet grouplet : getGrouplets(false)) {
            for (TriggerRouterGrouplet trg : grouplet.getTriggerRouterGrouplets()) {
                if (trg.getTriggerId().equals(triggerRouter.getTriggerId())
                        && trg.getRouterId().equals(triggerRouter.getRouterId())
                        && trg.getAppliesWhen() != TriggerRouterGrouplet.AppliesWhen.T) {
                    boolean listed = false;
                    for (GroupletLink link : grouplet.getGroupletLinks()) {
                        listed |= link.getExternalId().equals(externalId);
                    }
                    boolean include = grouplet.getGroupletLinkPolicy() != Grouplet.GroupletLinkPolicy.E;
                    if (listed != include) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
