/*
 * Final screen of the data-load wizard. The constructor shows one-line summaries of the source and
 * target nodes, the table scope and the before-action taken from the shared DataLoadContext, and
 * onRefresh carries out the load. When hasOlderNodes() is true, onRefresh only enables reverse
 * initial load on each source node. Otherwise it maps the chosen before-action to create, delete
 * or truncate settings and may first cancel unfinished reloads. In a single SQL transaction it
 * then writes reload requests, either ALL-scope or per table, or inserts events directly for
 * tables that have a trigger history. Last, it records a console event for each source node,
 * closes the wizard and opens the outgoing loads view.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.html.Span;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadDataSummaryStep extends AbstractWizardScreen {

    private static final long serialVersionUid = 1L;
    final Logger logger3 = LoggerFactory.getLogger(getClass());

  

    public LoadDataSummaryStep(final DataLoadWizard loadDataWizard, final ConsoleController controller, final DataLoadContext properties) {
        super(loadDataWizard, controller, "Load Data Summary", null, properties);
        // With more than one target this shows a count such as "3 nodes", and otherwise the single
        // node id. This requires at least one target, because iterator().next() on an empty set
        // throws.
        String targetNodeStr = properties.getTargetNodes().size() > 1 ? properties.getTargetNodes().size() + " nodes"
                : properties.getTargetNodes().iterator().next().getNodeId();
        String sourceNodeStr = properties.getSourceNodes().size() > 1
                ? properties.getSourceNodes().size() + " nodes"
                : properties.getSourceNodes().iterator().next().getNodeId();

        Label summaryItem = new Label(controller.getMessage("Load data from <span>%s</span> into <span>%s</span>", sourceNodeStr, targetNodeStr));
        summaryItem.setClassName("wizard_summary_item_sm");
        add(summaryItem);

        // The precedence is full load ("ALL"), then a selected channel, then the number of
        // selected tables. For example, a partial load with no channel and 4 tables shows 4.
        Label summaryItemTables = new Label(controller.getMessage("Tables: <span>%s</span>", 
                properties.getFullLoad() ? "ALL" : properties.getChannelSelected() != null ? "ALL tables in " + properties.getChannelSelected() + " channel" : properties.getTablesSelected().size()));
        summaryItemTables.setClassName("wizard_summary_item_sm");
        add(summaryItemTables);

        
        Label summaryItemBeforeAction = new Label(controller.getMessage("Before action: <span>%s</span>", properties.getBeforeOption()));
        summaryItemBeforeAction.setClassName("wizard_summary_item_sm");
        add(summaryItemBeforeAction);
        
        // The option is compared by its exact text, so these strings must match the wizard's
        // option labels word for word.
        if (properties.beforeOption.equals("Run custom SQL for each table.")) {
            Label summaryItemBeforeActionSQL = new Label(controller.getMessage("Before SQL: <span>%s</span>", properties.getCustomBeforeSql()));
            summaryItemBeforeActionSQL.setClassName("wizard_summary_item_sm");
            add(summaryItemBeforeActionSQL);
        }
        
        // The expanded empty span takes up the remaining height, which keeps the summary lines at
        // the top.
        addAndExpand(new Span());
    }

    @Override
    public void onRefresh() {

        ISymmetricEngine engine = controller.getSymmetricEngine();
        String userId = controller.getConsoleUser().getUserId();
        // Both flags start false, and customSQL starts as the user's custom SQL; only the truncate
        // option replaces it below.
        boolean createFirst = false;
        boolean deleteFirst = false;
        String customSQL = properties.getCustomBeforeSql();
        // One timestamp is shared by every request written in this run.
        Date createTime = new Date();

        // In this branch no reload requests or events are written, and the before-action and table
        // choices go unused.
        if (hasOlderNodes()) {
            for (Node sourceNode : properties.getSourceNodes()) {
                engine.getNodeService().setReverseInitialLoadEnabled(sourceNode.getNodeId(), true, true, -1, userId);
            }
        } else {

            if (properties.getBeforeOption().equals("Create table(s) or alter them to match the source.")) {
                createFirst = true;
            } else if (properties.getBeforeOption().equals("Purge data in the table(s). (initial load delete or delete all)")) {
                deleteFirst = true;
            } else if (properties.getBeforeOption().equals("Truncate the table(s).")) {
                // This is a template whose %s is later filled with the table name. For table
                // ORDERS, createReloadEvents produces "truncate table ORDERS".
                customSQL = "truncate table %s";
            }
            
            
            ISqlTransaction transaction = null;

            // These cancellations run before the transaction below is opened and do not use it.
            if (properties.cancelPendingLoads) {
                for (Node target : properties.getTargetNodes()) {
                    // Terminate all pending reloads
                    List<TableReloadStatus> statuses = engine.getDataService().getTableReloadStatusByTarget(target.getNodeId());
                    for (TableReloadStatus status : statuses) {
                        // Only loads that are neither completed nor cancelled are cancelled again.
                        if (!status.isCompleted() && !status.isCancelled()) {
                            controller.getProConsoleService().cancelLoad(controller, status, logger3);    
                        }
                    }
                }
            }

            try {
                transaction = controller.getSymmetricEngine().getDatabasePlatform().getSqlTemplate().startSqlTransaction();
                for (Node targetNode : properties.getTargetNodes()) {
                    // Keeps only the non-blank initial-load selects of the chosen tables. The
                    // result is the same for every target.
                    List<String> initialLoadSelects = properties.getTablesSelected().stream().map(e -> e.getInitialLoadSelect()).filter(e -> {return e!=null && !e.equalsIgnoreCase("");}).collect(Collectors.toList());;
                    // An ALL-scope request is used for a full load with no per-table selects, or
                    // whenever a channel was chosen. A full load where one table carries a select
                    // takes the per-table branch instead.
                    if ((properties.getFullLoad() && (initialLoadSelects == null || initialLoadSelects.size() == 0)) || properties.getChannelSelected() != null) {
                        for (Node source : properties.getSourceNodes()) {
                            TableReloadRequest request = new TableReloadRequest();
                            // Writes one request for each source and target pair. The channel id
                            // is null unless a channel was selected.
                            request.setTriggerId("ALL");
                            request.setRouterId("ALL");
                            request.setSourceNodeId(source.getNodeId());
                            request.setTargetNodeId(targetNode.getNodeId());
                            request.setCreateTable(createFirst);
                            request.setDeleteFirst(deleteFirst);
                            request.setBeforeCustomSql(customSQL);
                            request.setCreateTime(createTime);
                            request.setLastUpdateBy(userId);
                            request.setChannelId(properties.getChannelSelected());
                            engine.getDataService().insertTableReloadRequest(transaction, request);
                        }
                    } else {
                        for (Node source : properties.getSourceNodes()) {
                            List<TriggerHistory> histories = new ArrayList<>();
                            Map<Integer, String> loadSqlMap = new HashMap<>();
                            for (TableSelect select : properties.getTablesSelected()) {
                                // Tables with a trigger history become events, and their select is
                                // keyed by history id for createReloadEvents. Tables without one
                                // become per-table reload requests that carry their own select.
                                if (select.getTriggerHistory() != null) {
                                    loadSqlMap.put(select.getTriggerHistory().getTriggerHistoryId(), select.getInitialLoadSelect());
                                    histories.add(select.getTriggerHistory());
                                } else {
                                    TriggerRouter triggerRouter = select.getTriggerRouter();
                                    TableReloadRequest request = new TableReloadRequest();
                                    request.setTriggerId(triggerRouter.getTriggerId());
                                    request.setRouterId(triggerRouter.getRouterId());
                                    request.setSourceNodeId(source.getNodeId());
                                    request.setTargetNodeId(targetNode.getNodeId());
                                    request.setCreateTable(createFirst);
                                    request.setDeleteFirst(deleteFirst);
                                    request.setBeforeCustomSql(customSQL);
                                    request.setReloadSelect(select.getInitialLoadSelect());
                                    request.setCreateTime(createTime);
                                    request.setLastUpdateBy(userId);

                                    engine.getDataService().insertTableReloadRequest(transaction, request);
                                }
                            }
                            // createReloadEvents is given only the target node, so events are
                            // created once per target, with the first source node.
                            if (histories.size() > 0 && source == properties.getSourceNodes().iterator().next()) {
                                createReloadEvents(transaction, targetNode, histories, loadSqlMap, createFirst, deleteFirst, customSQL);
                            }
                        }

                    }

                }
                // The commit runs only after every target is handled, so all requests and events
                // are saved together.
                transaction.commit();

            } catch (Error ex) {
                // Both Error and RuntimeException roll back and then rethrow, so a failure on any
                // target keeps none of this run's writes. The transaction is still null if
                // starting it threw, and finally closes it in every case.
                if (transaction != null) {
                    transaction.rollback();
                }
                throw ex;
            } catch (RuntimeException ex) {
                if (transaction != null) {
                    transaction.rollback();
                }
                throw ex;
            } finally {
                if (transaction != null) {
                    transaction.close();
                }
            }

        }

        // The node id of this node fills the node field of each console event.
        Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
        String targetNode = properties.getTargetNodes().size() > 1 ? properties.getTargetNodes().size() + " nodes"
                : properties.getTargetNodes().iterator().next().getNodeId();
        // For example, a partial load of 3 tables with delete first gives "Partial Load,
        // Tables[3], Create First[false], Delete First[true], customSQL[null]". In the older-nodes
        // branch both flags stay false.
        StringBuilder value = new StringBuilder(properties.getFullLoad() ? "Full Load" : "Partial Load")
                .append(", Tables[").append(properties.getTablesSelected() == null ? "ALL" : properties.getTablesSelected().size())
                .append("], Create First[").append(createFirst).append("], Delete First[").append(deleteFirst).append("], customSQL[").append(customSQL).append("]");

        // One event is written per source node, and each names the same target text.
        for (Node source : properties.getSourceNodes()) {
            controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Send load", identity.getNodeId(), source.getNodeId(), targetNode,
                    value.toString()));
        }
        
        getWizard().close();
        controller.goToView(controller.getMessage("Manage"), controller.getMessage("Outgoing Loads"), "dataLoadWizard");

    }

    /**
     * Looks up the trigger routers for each history, from the parameter service's node group to
     * the target's group. For each router it inserts a create event when createFirst is set, then
     * an SQL event, then a reload event with the table's select, which may be null. Custom SQL
     * takes precedence over delete-first. Delete-first uses the initial.load.delete.first.sql
     * parameter, formatted with the source table name. Every event goes on the trigger's reload
     * channel.
     */
    protected void createReloadEvents(ISqlTransaction transaction, Node targetNode, List<TriggerHistory> triggerHistories, Map<Integer, String> loadSqlMap,
            boolean createFirst, boolean deleteFirst, String customSQL) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        ITriggerRouterService triggerRouterService = engine.getTriggerRouterService();
        IDataService dataService = engine.getDataService();
        IParameterService parameterService = engine.getParameterService();
        Map<Integer, List<TriggerRouter>> triggerRoutersByHistoryId = triggerRouterService.fillTriggerRoutersByHistIdAndSortHist(
                parameterService.getNodeGroupId(), targetNode.getNodeGroupId(), triggerHistories);

        String createBy = controller.getConsoleUser().getUserId();
        for (TriggerHistory triggerHistory : triggerHistories) {
            List<TriggerRouter> triggerRouters = triggerRoutersByHistoryId.get(triggerHistory.getTriggerHistoryId());
            for (TriggerRouter triggerRouter : triggerRouters) {
                String reloadChannelId = triggerRouter.getTrigger().getReloadChannelId();
                if (createFirst) {
                    dataService.insertCreateEvent(transaction, targetNode, triggerHistory, reloadChannelId, false, -1, createBy, false, false, false);
                }

                if (StringUtils.isNotBlank(customSQL)) {
                    String sql = String.format(customSQL, triggerHistory.getSourceTableName());
                    dataService.insertSqlEvent(transaction, triggerHistory, reloadChannelId, targetNode, sql, false, -1, createBy);
                } else if (deleteFirst) {
                    String sql = parameterService.getString("initial.load.delete.first.sql");
                    sql = String.format(sql, triggerHistory.getSourceTableName());
                    dataService.insertSqlEvent(transaction, triggerHistory, reloadChannelId, targetNode, sql, false, -1, createBy);
                }

                String loadSql = loadSqlMap.get(triggerHistory.getTriggerHistoryId());
                dataService.insertReloadEvent(transaction, targetNode, triggerRouter, triggerHistory, loadSql, false, -1, createBy, AbstractBatch.Status.NE, 0);
            }
        }
    }

    @Override
    public boolean isBackAllowed() {
        return true;
    }

    @Override
    public boolean isCancelAllowed() {
        return true;
    }

    @Override
    public boolean isNextAllowed() {
        return true;
    }

    @Override
    public boolean isFinishAllowed() {
        return true;
    }
    
    /**
     * Returns true without doing any work, because the load itself is carried out in onRefresh.
     */
    @Override
    public boolean saveAndFinish() {
        return true;
    }

}
