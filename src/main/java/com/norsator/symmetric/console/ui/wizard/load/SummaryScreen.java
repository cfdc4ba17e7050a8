/*
 * Final step of the load-data wizard: it shows a summary of the chosen source and target nodes,
 * table scope and before-load action, then turns those choices into reload work when the user
 * finishes. For a receive from a legacy node it only enables reverse initial load on each source.
 * Otherwise it maps the before option to create, delete or custom-SQL settings, and on a full load
 * cancels open loads that have no reload select. It then writes table reload requests, or
 * per-table reload events, inside one SQL transaction. Finally it logs console events, closes the
 * wizard and opens the incoming or outgoing loads view, running the initial load jobs in the
 * background for outgoing loads.
 */
package com.norsator.symmetric.console.ui.wizard.load;

import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.service.IBackgroundNoHangupService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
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
import org.norsator.symmetric.job.IJob;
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

/**
 * Every choice is read from the inherited wizardContext; both the constructor and finish call
 * iterator().next() on the node lists, so an empty source or target list throws
 * NoSuchElementException.
 */
public class SummaryScreen extends AbstractLoadDataScreen {
    
    private static final long serialVersionUID = 1L;
    
    final Logger logger = LoggerFactory.getLogger(getClass());    
    
    /**
     * The labels are built once, here, so the summary shows the context as it stood when this
     * screen was created.
     */
    public SummaryScreen(final LoadDataWizard loadDataWizard, final IUIController controller, LoadWizardContext properties) {
               
        super(loadDataWizard, controller, "Load Data Summary", null, properties);
                
        // Summary context
        String targetNodeStr = wizardContext.getTargetNodes().size()>1
                ? wizardContext.getTargetNodes().size() + " nodes" 
                : wizardContext.getTargetNodes().iterator().next().getNodeId();
        String sourceNodeStr = wizardContext.getSourceNodes().size()>1
                ? wizardContext.getSourceNodes().size() + " nodes"
                : wizardContext.getSourceNodes().iterator().next().getNodeId();
        Label summaryItem = new Label(controller.getMessage("Load data from <span>%s</span> into <span>%s</span>", sourceNodeStr, targetNodeStr));
        summaryItem.setClassName("wizard_summary_item_sm");
        add(summaryItem);

        // Full load wins, then a selected channel, then the count of selected tables; e.g. a
        // partial load with no channel and 4 tables shows "Tables: 4".
        Label summaryItemTables = new Label(controller.getMessage("Tables: <span>%s</span>", 
                wizardContext.isFullLoad() ? "ALL" :
                    wizardContext.getChannelSelected() != null ? "ALL tables in " + wizardContext.getChannelSelected() + " channel" : wizardContext.getTablesSelected().size()));
        summaryItemTables.setClassName("wizard_summary_item_sm");
        add(summaryItemTables);

        Label summaryItemBeforeAction = new Label(controller.getMessage("Before action: <span>%s</span>", wizardContext.getBeforeOption()));
        summaryItemBeforeAction.setClassName("wizard_summary_item_sm");
        add(summaryItemBeforeAction);
        
        // The extra SQL line appears only when the before option text matches the custom SQL
        // choice exactly; the beforeOption field is read directly, so a null value throws here.
        if(wizardContext.beforeOption.equals("Run custom SQL for each table.")) {
            Label summaryItemBeforeActionSQL = new Label(controller.getMessage("Before SQL: <span>%s</span>", wizardContext.getCustomBeforeSql()));
            summaryItemBeforeActionSQL.setClassName("wizard_summary_item_sm");
            add(summaryItemBeforeActionSQL);
        }

        // The expanding empty span fills the space left below the summary lines.
        addAndExpand(new Span());
    }

    @Override
    public void finish() {
        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        String userId = controller.getConsoleUser().getUserId();
        
        boolean createFirst = false;
        boolean deleteFirst = false;
        String customSQL = wizardContext.getCustomBeforeSql();
        // One timestamp is shared by every reload request created in this call.
        Date createTime = new Date();
                        
        // The legacy path creates no reload requests or events; createFirst and deleteFirst stay
        // false and customSQL keeps the user's value, which only shows up in the logged summary.
        if(isReceiveFromLegacyNode()) {
            // Set reverse load capture
            for(Node sourceNode : wizardContext.getSourceNodes()) {
                symmetricEngine.getNodeService().setReverseInitialLoadEnabled(sourceNode.getNodeId(), true, true, -1, userId);                        
            }        
            
        } else {
        
            // extract selected options
            if(wizardContext.getBeforeOption().equals("Create table(s) or alter them to match the source.")) {
                // Options are matched by exact display text; the custom SQL option, and any
                // unmatched text, leave both flags false and keep the user's SQL. The truncate
                // options replace it with a template whose %s later receives each table name.
                createFirst = true;
            } else if(wizardContext.getBeforeOption().equals("Purge data in the table(s). (initial load delete or delete all)")) {
                deleteFirst = true;
            } else if(wizardContext.getBeforeOption().equals("Truncate the table(s).")) {
                customSQL = "truncate table %s";
            } else if(wizardContext.getBeforeOption().equals("Truncate the table(s) and defer constraints and indexes.")) {
                // This option also sets createFirst, which, with the defer-constraints parameter
                // on, turns off foreign-key sorting in sendReloadEvents.
                createFirst = true;
                customSQL = "truncate table %s";
            }
            
            // On a full load, cancel pending loads to the targets that have no reload select
            ISqlTransaction transaction = null;
            // Only loads that are neither completed nor cancelled and whose request has a blank
            // reload select are cancelled; filtered loads are kept. Each cancellation is logged as
            // a "Cancel load" event before cancelLoad runs, and neither call is given the
            // transaction opened below.
            if(wizardContext.fullLoad) {
                Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
                for(Node target : wizardContext.getTargetNodes()) {
                    List<TableReloadStatus> statuses = symmetricEngine.getDataService().getTableReloadStatusByTarget(target.getNodeId());
                    for(TableReloadStatus status : statuses) {
                        if(!status.isCompleted() && !status.isCancelled()) {
                            TableReloadRequest reloadRequest = symmetricEngine.getDataService().getTableReloadRequest(status.getLoadId()); 
                            if(StringUtils.isBlank(reloadRequest.getReloadSelect())) {
                                ConsoleEvent event = new ConsoleEvent(userId, "Cancel load",
                                        identity.getNodeId(), status.getSourceNodeId(), status.getTargetNodeId(), String.valueOf(status.getLoadId()));
                                controller.getConsoleEventService().addEvent(event);
                                controller.getProConsoleService().cancelLoad(status);
                            }
                        }
                    }           
                }                
            }
            
            try {
                // Every insert for every target and source goes through this one transaction,
                // which is committed once after all targets are handled.
                transaction = controller.getSymmetricEngine().getDatabasePlatform().getSqlTemplate().startSqlTransaction();

                for (Node targetNode : wizardContext.getTargetNodes()) {

                    // Collects the non-null, non-empty initial load selects of the selected
                    // tables; the result depends only on the context, so it is the same for each
                    // target.
                    List<String> initialLoadSelects = wizardContext.getTablesSelected().stream().map( e -> e.getInitialLoadSelect())
                                        .filter( e -> e != null && !e.equalsIgnoreCase("")).collect(Collectors.toList());

                    // One request covering all tables is made for a full load with no table-level
                    // select, or whenever a channel is chosen; e.g. a full load where one table
                    // has the select "id > 100" takes the per-table branch instead.
                    if((wizardContext.isFullLoad() && (initialLoadSelects == null || initialLoadSelects.size() == 0)) 
                            || wizardContext.getChannelSelected() != null) {
                        // Create request for all tables
                        for (Node source : wizardContext.getSourceNodes()) {
                            TableReloadRequest request = new TableReloadRequest();
                            // "ALL" as trigger and router id, with the selected channel id (null
                            // when none), makes a single request per source and target pair
                            // instead of one per table.
                            request.setTriggerId("ALL");
                            request.setRouterId("ALL");
                            request.setSourceNodeId(source.getNodeId());
                            request.setTargetNodeId(targetNode.getNodeId());
                            request.setCreateTable(createFirst);
                            request.setDeleteFirst(deleteFirst);
                            request.setBeforeCustomSql(customSQL);
                            request.setReloadSelect(wizardContext.getReloadSelect()); 
                            request.setCreateTime(createTime);
                            request.setLastUpdateBy(userId);
                            request.setChannelId(wizardContext.getChannelSelected());
                            symmetricEngine.getDataService().insertTableReloadRequest(transaction, request);
                        }
                        
                    } else {
                        for (Node source : wizardContext.getSourceNodes()) {
                            // Tables with a trigger history are collected for sendReloadEvents,
                            // keyed by history id to their load SQL; tables without one get their
                            // own reload request built from their trigger router. A wizard-wide
                            // reload select overrides each table's initial load select in both
                            // cases.
                            List<TriggerHistory> histories = new ArrayList<TriggerHistory>();
                            Map<Integer,String> loadSQLMap = new HashMap<>();
                            for (TableSelect select : wizardContext.getTablesSelected()) {
                                if (select.getTriggerHistory() != null) {
                                    loadSQLMap.put(select.getTriggerHistory().getTriggerHistoryId(), 
                                            wizardContext.getReloadSelect() != null ? wizardContext.getReloadSelect() : select.getInitialLoadSelect());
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
                                    request.setReloadSelect(wizardContext.getReloadSelect() != null ? wizardContext.getReloadSelect() : select.getInitialLoadSelect());
                                    request.setCreateTime(createTime);
                                    request.setLastUpdateBy(userId);
                                    
                                    symmetricEngine.getDataService().insertTableReloadRequest(transaction, request);
                                }
                            }
                            // sendReloadEvents is called only when at least one table has a
                            // history. It is given only the target node, so it is called once per
                            // target, with the first source.
                            if(histories.size() > 0 && source == wizardContext.getSourceNodes().iterator().next()) {
                                sendReloadEvents(transaction, targetNode, histories, loadSQLMap, createFirst, deleteFirst, customSQL);
                            }
                        }
                    }
                }
                transaction.commit();

            } catch (Error e) {
               // Errors and runtime exceptions are treated alike: roll back every insert, then
               // rethrow the original failure, so finish ends there, no "Send load" event is
               // logged and the wizard is not closed.
               if (transaction != null) {
                   transaction.rollback();
               }
               throw e;
            } catch (RuntimeException e) {
               if (transaction != null) {
                   transaction.rollback();
               }
               throw e;
            } finally {
               // The transaction is closed on every path, after either the commit or the rollback.
               if (transaction != null) {
                   transaction.close();
               }
            }

        }
        
        // Identity is looked up here again because the earlier lookup is local to the full-load
        // block and the legacy path never made it.
        Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
        String targetNode = wizardContext.getTargetNodes().size()>1
                ? wizardContext.getTargetNodes().size() + " nodes" 
                : wizardContext.getTargetNodes().iterator().next().getNodeId();
        // For example a full load of 3 tables with the truncate option gives "Full Load,
        // Tables[3], Create First[false], Delete First[false], customSQL[truncate table %s]"; the
        // cast lets the conditional yield either "ALL" or the count.
        StringBuilder value = new StringBuilder(wizardContext.isFullLoad() ? "Full Load" : "Partial Load")
                .append(", Tables[").append(wizardContext.getTablesSelected() == null ? "ALL" : (Object) wizardContext.getTablesSelected().size())
                .append("], Create First[").append(createFirst)
                .append("], Delete First[").append(deleteFirst)
                .append("], customSQL[").append(customSQL).append("]");
        
        // Log console event
        for (Node source : wizardContext.getSourceNodes()) {             
            // One "Send load" event is logged per source, with the target shown as an id or a
            // count.
            controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Send load",
                identity.getNodeId(), source.getNodeId(), targetNode, value.toString()));
        }
        
        getLoadDataWizard().close();
        // A load whose only target is this node is incoming, so that view is opened with no job
        // run; any other target set opens the outgoing view.
        if (wizardContext.getTargetNodes().size() == 1 && wizardContext.getTargetNodes().get(0).equals(identity)) {
            controller.goToView(controller.getMessage("Manage"),
                    controller.getMessage("Incoming Loads"), "dataLoadWizard");
        } else {
            IView manageScreen = (IView) controller.goToView(controller.getMessage("Manage"),
                    controller.getMessage("Outgoing Loads"), "dataLoadWizard");
            IBackgroundNoHangupService backService = symmetricEngine.getExtensionService()
                    .getExtensionPoint(IBackgroundNoHangupService.class);
            // The work runs the queue job, then the extract job, off the UI thread; the outgoing
            // loads view is refreshed only when the queue job actually ran, and the extract job's
            // result is ignored.
            backService.queueWork(new IBackgroundRefreshable<Boolean>() {
                @Override
                public Boolean onBackgroundDataRefresh(ISymmetricEngine engine) {
                    boolean ranInitialLoadQueueJob = runJob(engine, "Initial Load Queue");
                    runJob(engine, "Initial Load Extract");
                    return ranInitialLoadQueueJob;
                }

                @Override
                public void onBackgroundUIRefresh(Boolean ranInitialLoadQueueJob) {
                    if (ranInitialLoadQueueJob) {
                        manageScreen.onRefresh(controller.getMessage("Outgoing Loads"), "dataLoadWizard");
                    }
                }

                @Override
                public void onUIError(Throwable ex) {
                }
            }, controller);
        }            
    }
    
    /**
     * For each history and each of its trigger routers toward the target, inserts in this order:
     * an optional create event, then either the custom SQL or the delete SQL, then the reload
     * event with status NE, all in the caller's transaction.
     */
    protected void sendReloadEvents(ISqlTransaction transaction, Node targetNode,             
            List<TriggerHistory> triggerHistories, Map<Integer,String> loadSqlMap, boolean createFirst, boolean deleteFirst, String customSQL) {

        ISymmetricEngine engine = controller.getSymmetricEngine();
        ITriggerRouterService triggerRouterService = engine.getTriggerRouterService();
        IDataService dataService = engine.getDataService();
        IParameterService parameterService = engine.getParameterService();
        
        // Foreign-key sorting is dropped only when tables are created first and
        // initial.load.defer.create.constraints is true; e.g. the truncate-and-defer option with
        // that parameter on gives sortByFk false.
        boolean sortByFk = !(createFirst && parameterService.is("initial.load.defer.create.constraints", false));
        // Gives the trigger routers for each history id between this node's group and the target's
        // group and external id, with sortByFk passed through.
        Map<Integer, List<TriggerRouter>> triggerRoutersByHistoryId = triggerRouterService.fillTriggerRoutersByHistIdAndSortHist(
                parameterService.getNodeGroupId(), targetNode.getNodeGroupId(),
                targetNode.getExternalId(), triggerHistories, sortByFk);

        String createBy = controller.getConsoleUser().getUserId();
        for (TriggerHistory triggerHistory : triggerHistories) {
            List<TriggerRouter> triggerRouters = triggerRoutersByHistoryId.get(triggerHistory
                    .getTriggerHistoryId());
            for (TriggerRouter triggerRouter : triggerRouters) {
                String reloadChannelId = triggerRouter.getTrigger().getReloadChannelId();
                if (createFirst) {
                    // Create table
                    dataService.insertCreateEvent(transaction, targetNode, triggerHistory,
                            reloadChannelId, false, -1, createBy, false, false, false);
                }
                
                // A non-blank customSQL takes precedence, so no delete SQL is added even when
                // deleteFirst is set; e.g. "truncate table %s" for table ORDERS becomes "truncate
                // table ORDERS".
                if(StringUtils.isNotBlank(customSQL)) {
                    // Custom SQL before load
                    String sql = String.format(customSQL, triggerHistory.getSourceTableName());
                    dataService.insertSqlEvent(transaction, triggerHistory, reloadChannelId, targetNode, sql, false, -1, createBy);
                } else {
                    if (deleteFirst) {
                        // Delete table
                        String sql = parameterService.getString("initial.load.delete.first.sql");
                        sql = String.format(sql, triggerHistory.getSourceTableName());
                        dataService.insertSqlEvent(transaction, triggerHistory, reloadChannelId,targetNode, sql, false, -1, createBy);
                    }
                }
                
                // Null when neither a wizard-wide reload select nor the table's initial load
                // select was set.
                String loadSql = loadSqlMap.get(triggerHistory.getTriggerHistoryId());
                dataService.insertReloadEvent(transaction, targetNode, triggerRouter,
                        triggerHistory, loadSql, false, -1, createBy, AbstractBatch.Status.NE, 0);
            }
        }
    }    
    
    /**
     * The named job is invoked only when it is not already running and no cluster lock is held
     * under that name. A successful invoke is logged as "Run Job Now", with this node as both
     * source and target, and returns true. A skipped or unsuccessful invoke returns false.
     */
    protected boolean runJob(ISymmetricEngine engine, String jobName) {
        IJob job = engine.getJobManager().getJob(jobName);
        if (!job.isRunning() && !engine.getClusterService().isLocked(jobName)) {                    
            if (job.invoke(true)) {
                String nodeId = engine.getNodeId();
                controller.getConsoleEventService().addEvent(new ConsoleEvent(
                        controller.getConsoleUser().getUserId(), "Run Job Now", nodeId, 
                        nodeId, null, jobName));
                return true;
            }                
        }
        return false;
    }

    /**
     * Finish and last stay visible and enabled at all times on this final screen.
     */
    @Override
    public boolean isFinishVisible() {        
        return true;
    }

    @Override
    public boolean isFinishEnabled() {
        return true;
    }

    @Override
    public boolean isLastVisible() {
        return true;
    }

    @Override
    public boolean isLastEnabled() {
        return true;
    }

    /**
     * Returns true without any further action.
     */
    @Override
    public boolean last() {
        return true;
    }

}
