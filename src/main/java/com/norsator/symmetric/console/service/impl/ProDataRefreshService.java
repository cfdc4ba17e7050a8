/*
 * Turns the data refresh type set on trigger routers into work requests. process finds this node's
 * identity and keeps each trigger router whose link starts at the identity's group and whose
 * refresh type is not blank. For every enabled node of the link's target group, it calls
 * requestReload when the type is full and requestCompare for any other value. A reload is stored
 * as a table reload request in its own transaction, while a compare is handed to the compare
 * service extension.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.service.IProDataRefreshService;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TriggerRouter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run by the data refresh job. For each table routing from this node's group that names a data
 * refresh type, every enabled node of the target group gets either a full reload of the table
 * ("full") or a compare and repair that sends only the rows that differ ("differences", and
 * "auto").
 */
public class ProDataRefreshService implements IProDataRefreshService, IBuiltInExtensionPoint, ISymmetricEngineAware {

    private static final Logger log = LoggerFactory.getLogger(ProDataRefreshService.class);

    /**
     * The only value that leads to a full reload; every other non-blank value leads to a compare.
     */
    public static final String TYPE_FULL = "full";

    private ISymmetricEngine engine;

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }

    @Override
    public void process() {
        Node identity = engine.getNodeService().findIdentity();
        // Without an identity there is no source group to match, so nothing is requested.
        if (identity == null) {
            return;
        }
        for (TriggerRouter triggerRouter : engine.getTriggerRouterService().getTriggerRouters(false)) {
            String type = triggerRouter.getDataRefreshType();
            // Skips routers with a blank type and routers whose link starts at another group.
            if (StringUtils.isBlank(type)
                    || !identity.getNodeGroupId().equals(triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId())) {
                continue;
            }
            String targetGroup = triggerRouter.getRouter().getNodeGroupLink().getTargetNodeGroupId();
            for (Node target : engine.getNodeService().findEnabledNodesFromNodeGroup(targetGroup)) {
                if (TYPE_FULL.equals(type)) {
                    requestReload(identity, target, triggerRouter);
                } else {
                    requestCompare(identity, target, triggerRouter);
                }
            }
        }
    }

    protected void requestReload(Node source, Node target, TriggerRouter triggerRouter) {
        TableReloadRequest request = new TableReloadRequest();
        request.setSourceNodeId(source.getNodeId());
        request.setTargetNodeId(target.getNodeId());
        request.setTriggerId(triggerRouter.getTriggerId());
        request.setRouterId(triggerRouter.getRouterId());
        // The target table is not created, and its rows are deleted before the reload.
        request.setCreateTable(false);
        request.setDeleteFirst(true);
        request.setCreateTime(new Date());
        request.setLastUpdateBy("dataRefresh");
        // Commits on success. Any runtime failure rolls back and is rethrown, and close runs
        // either way, so a failed insert is not committed.
        ISqlTransaction transaction = engine.getSqlTemplate().startSqlTransaction();
        try {
            engine.getDataService().insertTableReloadRequest(transaction, request);
            transaction.commit();
        } catch (RuntimeException e) {
            transaction.rollback();
            throw e;
        } finally {
            transaction.close();
        }
        log.info("Data refresh requested a full reload of {} for node {}", triggerRouter.getTriggerId(), target.getNodeId());
    }

    protected void requestCompare(Node source, Node target, TriggerRouter triggerRouter) {
        ICompareService compareService = engine.getExtensionService().getExtensionPoint(ICompareService.class);
        CompareRequest request = new CompareRequest();
        request.setSourceNodeId(source.getNodeId());
        request.setTargetNodeId(target.getNodeId());
        request.setTriggerId(triggerRouter.getTriggerId());
        request.setRouterId(triggerRouter.getRouterId());
        // Compares row by row in chunks, with repair sending only the rows that differ.
        request.setUseRowLevel(true);
        request.setUseChunking(true);
        request.setUseRepair(true);
        request.setLastUpdateBy("dataRefresh");
        compareService.insertCompareRequest(request);
        log.info("Data refresh requested a compare and repair of {} for node {}", triggerRouter.getTriggerId(),
                target.getNodeId());
    }
}
