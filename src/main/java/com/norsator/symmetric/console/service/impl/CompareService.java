/*
 * Keeps its state in three prefixed tables reached through CompareServiceSqlMap, plus an in-memory
 * map from table status beans to trigger ids. The row mapper and startRequests fill that map, and
 * it is read when statuses are matched to requests or written back. process, run by the compare
 * job, first turns due requests into compares, then gives each eligible table one step through
 * runStep. runStep hands off to CompareTable, CompareChunk, CompareRow or CompareRepair, each of
 * which is given this service. process and handleStartCompare are synchronized on the service, so
 * a remote start never runs on this instance while the job is stepping tables. The get and put
 * handlers work only on staged files.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.compare.CompareChunk;
import com.norsator.symmetric.compare.CompareFatalException;
import com.norsator.symmetric.compare.CompareRepair;
import com.norsator.symmetric.compare.CompareRow;
import com.norsator.symmetric.compare.CompareTable;
import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.CompareStatus;
import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.sql.ISqlRowMapper;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.Row;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfoKey;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.impl.ISqlMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compare and repair. Requests (compare_request) of one source/target pair are grouped under a
 * new compare id (compare_status) with one table status per table (compare_table_status). The
 * compare job then moves each table through the steps of the compare package: table checksum
 * ("T"), chunks ("C"), rows ("R") and fix ("F"), until it is complete (CO), repaired (OK),
 * fixed (FI) or cancelled (CA). The other node asks for, sends and receives the step files
 * through the /compare handler.
 */
public class CompareService implements ICompareService, IBuiltInExtensionPoint, ISymmetricEngineAware {

    private static final Logger log = LoggerFactory.getLogger(CompareService.class);

    /**
     * Values of compare_level. getResourceName maps each level to the name of its staged file.
     */
    public static final String LEVEL_TABLE = "T";
    public static final String LEVEL_CHUNK = "C";
    public static final String LEVEL_ROW = "R";
    public static final String LEVEL_FIX = "F";

    /**
     * Values of a table's status. isDone counts CO, OK and CA as finished on every node, but FI
     * only on the node that is not the source.
     */
    public static final String STATUS_REQUEST = "RQ";
    public static final String STATUS_COMPLETE = "CO";
    public static final String STATUS_OK = "OK";
    public static final String STATUS_FIXED = "FI";
    public static final String STATUS_CANCEL = "CA";

    private ISymmetricEngine engine;

    /**
     * Built in setSymmetricEngine, so no query method works before the engine is set.
     */
    private ISqlMap sql;

    /**
     * The trigger of each table status, which the bean does not carry; kept while the bean lives.
     */
    private final Map<CompareTableStatus, String> triggerIds = Collections.synchronizedMap(
            new WeakHashMap<CompareTableStatus, String>());

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        sql = new CompareServiceSqlMap(engine.getSymmetricDialect().getPlatform(), engine.getTablePrefix());
        // Registers the prefixed names with the trigger router service as extra config tables.
        // With prefix "sym", they become sym_compare_request, sym_compare_status and
        // sym_compare_table_status, the same form that table() builds.
        for (String table : new String[] { "compare_request", "compare_status", "compare_table_status" }) {
            engine.getTriggerRouterService().addExtraConfigTable(String.format("%s_%s", engine.getTablePrefix(), table));
        }
    }

    protected String getSql(String... keys) {
        return sql.getSql(keys);
    }

    @Override
    public void insertCompareRequest(CompareRequest request) {
        Date now = new Date();
        // A preset create time is kept because create time is part of the key that
        // updateCompareRequestProcessedSql uses to find the row again in startRequests.
        if (request.getCreateTime() == null) {
            request.setCreateTime(now);
        }
        request.setLastUpdateTime(now);
        // A null router id is stored as "ALL". startRequests substitutes "ALL" the same way when
        // it marks the request processed, so the two keys match.
        engine.getSqlTemplate().update(getSql("insertCompareRequestSql"), request.getSourceNodeId(),
                request.getTargetNodeId(), request.getTriggerId(), request.getRouterId() == null ? "ALL" : request.getRouterId(),
                request.getCreateTime(), request.getCompareId(), request.getNotBefore(), flag(request.isUseRowLevel()),
                flag(request.isUseChunking()), flag(request.isUseInflight()), flag(request.isUseRepair()),
                flag(request.isUseScript()), flag(request.isUseTableChecksum()), flag(request.isExcludeSurrogate()),
                request.getChecksumAlgorithm(), request.getDecimalScale(), request.getRealScale(),
                request.getTimestampScale(), flag(request.isProcessed()), flag(request.isCompleted()),
                flag(request.isCancelled()), request.getLastUpdateBy(), request.getLastUpdateTime());
    }

    @Override
    public List<CompareRequest> findCompareRequests(String sourceNodeId, int compareId) {
        return engine.getSqlTemplate().query(
                getSql("selectCompareRequestSql", "whereCompareRequestByCompareIdSql", "orderCompareRequestSql"),
                new CompareRequestRowMapper(), sourceNodeId, compareId);
    }

    @Override
    public List<CompareRequest> findUnprocessedCompareRequests() {
        return engine.getSqlTemplate().query(
                getSql("selectCompareRequestSql", "whereCompareRequestUnprocessedSql", "orderCompareRequestSql"),
                new CompareRequestRowMapper());
    }

    /**
     * Marks the requests and the compare cancelled, and each table that is not finished CA.
     */
    @Override
    public void cancelCompareRequest(String sourceNodeId, int compareId, String userId) {
        Date now = new Date();
        // The requests are cancelled first, so a request that has no compare status yet is still
        // stopped before startRequests picks it up. The compare status and tables are updated only
        // if they exist.
        engine.getSqlTemplate().update(getSql("cancelCompareRequestSql"), userId, now, sourceNodeId, compareId);
        CompareStatus status = findCompareStatus(sourceNodeId, compareId);
        if (status != null) {
            status.setCancelled(true);
            status.setEndTime(now);
            status.setLastUpdateBy(userId);
            updateCompareStatus(status);
        }
        for (CompareTableStatus tableStatus : findCompareTableStatuses(sourceNodeId, compareId)) {
            // Tables already CO, OK or CA, or FI on a non-source node, keep their final status.
            if (!isDone(tableStatus)) {
                tableStatus.setStatus(STATUS_CANCEL);
                tableStatus.setEndTime(now);
                updateCompareTableStatus(tableStatus);
            }
        }
    }

    @Override
    public CompareStatus findCompareStatus(String sourceNodeId, int compareId) {
        List<CompareStatus> list = engine.getSqlTemplate().query(
                getSql("selectCompareStatusSql", "whereCompareStatusByIdSql"), new CompareStatusRowMapper(), sourceNodeId,
                compareId);
        // Yields the first row, or null when the compare does not exist.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<CompareStatus> findActiveCompareStatuses() {
        return engine.getSqlTemplate().query(
                getSql("selectCompareStatusSql", "whereCompareStatusActiveSql", "orderCompareStatusSql"),
                new CompareStatusRowMapper());
    }

    @Override
    public List<CompareStatus> findAllCompareStatuses() {
        return engine.getSqlTemplate().query(getSql("selectCompareStatusSql", "orderCompareStatusSql"),
                new CompareStatusRowMapper());
    }

    @Override
    public List<CompareTableStatus> findCompareTableStatuses(String sourceNodeId, int compareId) {
        List<CompareTableStatus> list = engine.getSqlTemplate().query(
                getSql("selectCompareTableStatusSql", "whereCompareTableStatusByIdSql", "orderCompareTableStatusSql"),
                new CompareTableStatusRowMapper(), sourceNodeId, compareId);
        // Attaching requests matters because process skips, and handleStartCompare refuses, any
        // table status without a request.
        attachRequests(list);
        return list;
    }

    protected CompareTableStatus findCompareTableStatus(String sourceNodeId, int compareId, int stepNumber) {
        List<CompareTableStatus> list = engine.getSqlTemplate().query(
                getSql("selectCompareTableStatusSql", "whereCompareTableStatusStepSql"), new CompareTableStatusRowMapper(),
                sourceNodeId, compareId, stepNumber);
        attachRequests(list);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Each table status gets the request of its trigger (or the "ALL" request of its compare).
     */
    protected void attachRequests(List<CompareTableStatus> statuses) {
        // Caches requests per node compare id, so a list of many tables from one compare reads its
        // requests once.
        Map<String, List<CompareRequest>> requestsByCompare = new LinkedHashMap<String, List<CompareRequest>>();
        for (CompareTableStatus status : statuses) {
            List<CompareRequest> requests = requestsByCompare.computeIfAbsent(status.getNodeCompareId(),
                    k -> findCompareRequests(status.getSourceNodeId(), status.getCompareId()));
            // The trigger id comes from the weak map, so only beans made by the row mapper or
            // startRequests have one.
            String triggerId = triggerIds.get(status);
            CompareRequest match = null;
            for (CompareRequest request : requests) {
                // An exact trigger match wins, and if several match, the last one does. Otherwise
                // the first "ALL" request is used. For example, with requests [ALL, orders],
                // trigger "orders" gets orders and trigger "items" gets ALL.
                if (request.getTriggerId().equals(triggerId) || (match == null && "ALL".equals(request.getTriggerId()))) {
                    match = request;
                }
            }
            // With no match, the compare's first request is used, or null when the compare has
            // none.
            status.setCompareRequest(match != null ? match : requests.isEmpty() ? null : requests.get(0));
        }
    }

    /**
     * Deletes and inserts the row, so every column follows the bean.
     */
    @Override
    public void updateCompareTableStatus(CompareTableStatus status) {
        status.setLastUpdateTime(new Date());
        // If the weak map has no trigger id, the attached request's trigger id is written instead,
        // and that can be "ALL".
        String triggerId = triggerIds.get(status);
        if (triggerId == null && status.getCompareRequest() != null) {
            triggerId = status.getCompareRequest().getTriggerId();
        }
        Map<String, Object> columns = toColumns(status, triggerId);
        // Builds the column list and placeholders in the map's insertion order, so names and
        // values line up. toColumns gives 55 of each.
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String name : columns.keySet()) {
            names.append(names.length() > 0 ? ", " : "").append(name);
            marks.append(marks.length() > 0 ? ", " : "").append("?");
        }
        ISqlTransaction transaction = null;
        try {
            // Delete and insert run in one transaction, so a failed insert leaves the previous
            // row. A RuntimeException rolls back and is rethrown, and the transaction is closed in
            // every case.
            transaction = engine.getSqlTemplate().startSqlTransaction();
            transaction.prepareAndExecute(getSql("deleteCompareTableStatusSql"), status.getSourceNodeId(),
                    status.getCompareId(), status.getStepNumber());
            transaction.prepareAndExecute("insert into " + table("compare_table_status") + " (" + names + ") values ("
                    + marks + ")", columns.values().toArray());
            transaction.commit();
        } catch (RuntimeException e) {
            if (transaction != null) {
                transaction.rollback();
            }
            throw e;
        } finally {
            if (transaction != null) {
                transaction.close();
            }
        }
    }

    @Override
    public IStagedResource findResource(CompareTableStatus status, String name) {
        // The staged path is "compare", then the source node id, then "compareId-step-name". For
        // example, compare 7, step 3 and name chunk give "7-3-chunk".
        return engine.getStagingManager().find(new Object[] { "compare", status.getSourceNodeId(),
                String.format("%d-%d-%s", status.getCompareId(), status.getStepNumber(), name) });
    }

    protected IStagedResource createResource(CompareTableStatus status, String name) {
        // Same path as findResource, but creates the file instead of looking it up.
        return engine.getStagingManager().create(new Object[] { "compare", status.getSourceNodeId(),
                String.format("%d-%d-%s", status.getCompareId(), status.getStepNumber(), name) });
    }

    /**
     * Run by the compare job: starts the requests due for which this node is the source, then
     * moves every unfinished table of the active compares one step on.
     */
    @Override
    public synchronized void process() {
        String nodeId = engine.getNodeId();
        // Without its own node id, the engine cannot tell source from target, so the pass does
        // nothing.
        if (nodeId == null) {
            return;
        }
        // Requests are started before the active compares are read, so compares created here can
        // be stepped in the same pass.
        startRequests(nodeId);
        for (CompareStatus compareStatus : findActiveCompareStatuses()) {
            List<CompareTableStatus> tableStatuses = findCompareTableStatuses(compareStatus.getSourceNodeId(),
                    compareStatus.getCompareId());
            boolean isSource = nodeId.equals(compareStatus.getSourceNodeId());
            boolean allDone = true;
            boolean error = false;
            int compared = 0;
            for (CompareTableStatus tableStatus : tableStatuses) {
                // Each eligible table gets at most one step per pass. A table is eligible when it
                // is unfinished, has a request, and this node is the compare's source or the
                // table's target.
                if (!isDone(tableStatus) && tableStatus.getCompareRequest() != null
                        && (isSource || nodeId.equals(tableStatus.getTargetNodeId()))) {
                    runStep(tableStatus);
                }
                // Evaluated after any step, so a table finished by this pass counts right away
                // toward the done count and the error flag.
                allDone &= isDone(tableStatus);
                error |= tableStatus.isErrorFlag();
                compared += isDone(tableStatus) ? 1 : 0;
            }
            // Only the source writes compare_status, and only when the done count or the error
            // flag changed, or all tables are done. For example, 3 tables with 2 done, stored as
            // 1, writes tables_compared 2.
            if (isSource && (compared != compareStatus.getTablesCompared() || allDone || error != compareStatus.isErrorFlag())) {
                compareStatus.setTablesCompared(compared);
                compareStatus.setErrorFlag(error);
                if (allDone) {
                    compareStatus.setCompleted(true);
                    compareStatus.setEndTime(new Date());
                }
                updateCompareStatus(compareStatus);
            }
        }
    }

    /**
     * Groups the due, unprocessed requests of this source node by target node; each group becomes
     * one compare with a table status per trigger router from the source to the target group.
     */
    protected void startRequests(String nodeId) {
        // Insertion order keeps targets in the order their first request was read.
        Map<String, List<CompareRequest>> byTarget = new LinkedHashMap<String, List<CompareRequest>>();
        Date now = new Date();
        for (CompareRequest request : findUnprocessedCompareRequests()) {
            if (nodeId.equals(request.getSourceNodeId()) && !request.isCancelled()
                    && (request.getNotBefore() == null || !request.getNotBefore().after(now))) {
                byTarget.computeIfAbsent(request.getTargetNodeId(), k -> new ArrayList<CompareRequest>()).add(request);
            }
        }
        for (Map.Entry<String, List<CompareRequest>> entry : byTarget.entrySet()) {
            String targetNodeId = entry.getKey();
            // The new id is one above the highest compare id of this source node. For example, a
            // maximum of 4 gives compare 5.
            int compareId = engine.getSqlTemplate().queryForInt(getSql("selectMaxCompareIdSql"), nodeId) + 1;
            String sourceGroup = engine.getNodeService().findNode(nodeId).getNodeGroupId();
            String targetGroup = engine.getNodeService().findNode(targetNodeId).getNodeGroupId();
            // Step numbers run across all requests of one target, starting at 1, so every table of
            // the compare gets its own step. The final value is stored as the table count. For
            // example, requests matching 3 and 2 trigger routers give steps 1 to 5 and a count of
            // 5.
            int step = 0;
            for (CompareRequest request : entry.getValue()) {
                for (TriggerRouter triggerRouter : engine.getTriggerRouterService().getTriggerRouters(false)) {
                    // Matches on the node group link of the two nodes, plus the exact trigger id
                    // or "ALL". Each matching trigger router, not each trigger, gets its own
                    // table.
                    if (sourceGroup.equals(triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId())
                            && targetGroup.equals(triggerRouter.getRouter().getNodeGroupLink().getTargetNodeGroupId())
                            && ("ALL".equals(request.getTriggerId())
                                    || request.getTriggerId().equals(triggerRouter.getTrigger().getTriggerId()))) {
                        CompareTableStatus tableStatus = new CompareTableStatus();
                        tableStatus.setSourceNodeId(nodeId);
                        tableStatus.setTargetNodeId(targetNodeId);
                        tableStatus.setCompareId(compareId);
                        tableStatus.setStepNumber(++step);
                        tableStatus.setLevel(LEVEL_TABLE);
                        tableStatus.setStatus(STATUS_REQUEST);
                        tableStatus.setSourceCatalogName(triggerRouter.getTrigger().getSourceCatalogName());
                        tableStatus.setSourceSchemaName(triggerRouter.getTrigger().getSourceSchemaName());
                        tableStatus.setSourceTableName(triggerRouter.getTrigger().getSourceTableName());
                        String targetTable = triggerRouter.getRouter().getTargetTableName();
                        // Blank target catalog and schema become null. A blank target table falls
                        // back to the source table name.
                        tableStatus.setTargetCatalogName(StringUtils.defaultIfBlank(triggerRouter.getRouter().getTargetCatalogName(), null));
                        tableStatus.setTargetSchemaName(StringUtils.defaultIfBlank(triggerRouter.getRouter().getTargetSchemaName(), null));
                        tableStatus.setTargetTableName(targetTable == null || targetTable.trim().isEmpty()
                                ? triggerRouter.getTrigger().getSourceTableName() : targetTable);
                        tableStatus.setStartTime(now);
                        tableStatus.setCompareRequest(request);
                        // The trigger id goes into the map before the write, so
                        // updateCompareTableStatus stores it.
                        triggerIds.put(tableStatus, triggerRouter.getTrigger().getTriggerId());
                        updateCompareTableStatus(tableStatus);
                    }
                }
                // Each request is marked processed under the new compare id, even when it matched
                // no trigger router. Its router id gets the same "ALL" substitution as on insert.
                engine.getSqlTemplate().update(getSql("updateCompareRequestProcessedSql"), compareId, now,
                        request.getSourceNodeId(), request.getTargetNodeId(), request.getTriggerId(),
                        request.getRouterId() == null ? "ALL" : request.getRouterId(), request.getCreateTime());
            }
            // The compare takes its create time and last_update_by from the group's first request.
            // A group that matched nothing is still created, with step 0 as its table count.
            CompareRequest first = entry.getValue().get(0);
            engine.getSqlTemplate().update(getSql("insertCompareStatusSql"), nodeId, compareId, targetNodeId, step, 0, 0, 0,
                    0, now, null, first.getCreateTime(), first.getLastUpdateBy(), now);
            log.info("Started compare {}-{} of {} tables with node {}", nodeId, compareId, step, targetNodeId);
        }
    }

    /**
     * Hands the table on to the step of its level. A fatal compare error that asks for it
     * cancels the table; any other error is kept on the table until a later try of the step.
     */
    protected void runStep(CompareTableStatus status) {
        // Process info is keyed by the two node ids, with the current table name set on it.
        ProcessInfo processInfo = engine.getStatisticManager().newProcessInfo(
                new ProcessInfoKey(status.getSourceNodeId(), status.getTargetNodeId(), ProcessType.ANY));
        processInfo.setCurrentTableName(status.getSourceTableName());
        // Clearing the error first leaves the bean carrying only the error of this try.
        status.setErrorFlag(false);
        status.setErrorMessage(null);
        try {
            // An unknown level matches no branch, so nothing runs and the process is marked OK.
            if (LEVEL_TABLE.equals(status.getLevel())) {
                new CompareTable(engine, this).compare(status, processInfo);
            } else if (LEVEL_CHUNK.equals(status.getLevel())) {
                new CompareChunk(engine, this).compare(status, processInfo);
            } else if (LEVEL_ROW.equals(status.getLevel())) {
                new CompareRow(engine, this).compare(status, processInfo);
            } else if (LEVEL_FIX.equals(status.getLevel())) {
                new CompareRepair(engine, this).repair(status, processInfo);
            }
            processInfo.setStatus(ProcessInfo.ProcessStatus.OK);
        } catch (CompareFatalException e) {
            log.error("Compare {} failed for table {}: {}", status.getNodeCompareIdStep(), status.getSourceTableName(),
                    e.getMessage());
            processInfo.setStatus(ProcessInfo.ProcessStatus.ERROR);
            status.setErrorFlag(true);
            status.setErrorMessage(e.getMessage());
            // Only a fatal error that asks for it ends the table as CA with an end time. Otherwise
            // the level and status stay, and the error is only recorded.
            if (e.isShouldCancel()) {
                status.setStatus(STATUS_CANCEL);
                status.setEndTime(new Date());
            }
            saveIfSource(status);
        } catch (RuntimeException e) {
            log.warn("Compare {} step for table {} will be retried: {}", status.getNodeCompareIdStep(),
                    status.getSourceTableName(), e.toString());
            processInfo.setStatus(ProcessInfo.ProcessStatus.ERROR);
            status.setErrorFlag(true);
            status.setErrorMessage(e.getClass().getSimpleName() + ": " + e.getMessage());
            saveIfSource(status);
        }
    }

    protected void saveIfSource(CompareTableStatus status) {
        // Only the source persists error results, so on the target node the error stays on the
        // bean.
        if (status.getSourceNodeId().equals(engine.getNodeId())) {
            updateCompareTableStatus(status);
        }
    }

    protected boolean isDone(CompareTableStatus status) {
        String s = status.getStatus();
        // On the source, FI does not count as finished, so a fixed table keeps being stepped
        // there. On the target node it is final.
        return STATUS_COMPLETE.equals(s) || STATUS_OK.equals(s) || STATUS_CANCEL.equals(s)
                || (STATUS_FIXED.equals(s) && !status.getSourceNodeId().equals(engine.getNodeId()));
    }

    /**
     * The other node asks this node to run the step now.
     */
    @Override
    public synchronized boolean handleStartCompare(String remoteNodeId, String sourceNodeId, long compareId, int stepNumber) {
        // The long id is narrowed to int to match the stored compare id.
        CompareTableStatus status = findCompareTableStatus(sourceNodeId, (int) compareId, stepNumber);
        if (status == null || status.getCompareRequest() == null) {
            return false;
        }
        // Returns true for a known table even when it is already finished; in that case the step
        // is simply not run.
        if (!isDone(status)) {
            runStep(status);
        }
        return true;
    }

    /**
     * Streams this node's finished file of the step's level to the other node.
     */
    @Override
    public boolean handleGetCompare(String remoteNodeId, String sourceNodeId, long compareId, int stepNumber,
            String level, OutputStream out) {
        CompareTableStatus status = findCompareTableStatus(sourceNodeId, (int) compareId, stepNumber);
        if (status == null) {
            return false;
        }
        IStagedResource resource = findResource(status, getResourceName(status, level));
        // Only a staged file in state DONE is sent. A missing or unfinished file gives false, and
        // nothing is written.
        if (resource == null || !resource.exists() || resource.getState() != IStagedResource.State.DONE) {
            return false;
        }
        try (InputStream in = resource.getInputStream()) {
            IOUtils.copy(in, out);
        } catch (IOException e) {
            // IOException is rethrown unchecked. The staged resource is closed whether or not the
            // copy succeeds.
            throw new RuntimeException(e);
        } finally {
            resource.close();
        }
        return true;
    }

    /**
     * Stores the other node's file of the step's level as this node's "-remote" copy.
     */
    @Override
    public boolean handlePutCompare(String remoteNodeId, String sourceNodeId, long compareId, int stepNumber,
            String level, InputStream in) {
        CompareTableStatus status = findCompareTableStatus(sourceNodeId, (int) compareId, stepNumber);
        if (status == null) {
            return false;
        }
        // Stored under the level's name plus "-remote". For example, compare 7, step 3 at level C
        // becomes "7-3-chunk-remote".
        IStagedResource resource = createResource(status, getResourceName(status, level) + "-remote");
        try (OutputStream out = resource.getOutputStream()) {
            IOUtils.copy(in, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            resource.close();
        }
        // DONE is set only after the copy succeeds. On an IOException, the exception is thrown
        // first, so the file never reaches DONE and handleGetCompare-style checks skip it.
        resource.setState(IStagedResource.State.DONE);
        return true;
    }

    protected String getResourceName(CompareTableStatus status, String level) {
        if (LEVEL_CHUNK.equals(level)) {
            return "chunk";
        } else if (LEVEL_ROW.equals(level)) {
            // The row file is "row-filtered" once the chunk step found differing chunks. For
            // example, a chunk diff count of 2 gives row-filtered and 0 gives row. Level T and any
            // unknown level give "table".
            return status.getChunkDiffCount() > 0 ? "row-filtered" : "row";
        } else if (LEVEL_FIX.equals(level)) {
            return "repair";
        }
        return "table";
    }

    protected void updateCompareStatus(CompareStatus status) {
        // The compare is addressed by source node id and compare id. The last update time is
        // always set to now, whatever the bean holds.
        engine.getSqlTemplate().update(getSql("updateCompareStatusSql"), status.getTablesCompared(),
                flag(status.isCompleted()), flag(status.isCancelled()), flag(status.isErrorFlag()), status.getEndTime(),
                status.getLastUpdateBy(), new Date(), status.getSourceNodeId(), status.getCompareId());
    }

    /**
     * The keys are the column names of compare_table_status, and their order is the order of the
     * insert in updateCompareTableStatus. Booleans go through flag as 1 or 0.
     */
    protected Map<String, Object> toColumns(CompareTableStatus s, String triggerId) {
        Map<String, Object> c = new LinkedHashMap<String, Object>();
        c.put("source_node_id", s.getSourceNodeId());
        c.put("compare_id", s.getCompareId());
        c.put("step_number", s.getStepNumber());
        c.put("target_node_id", s.getTargetNodeId());
        c.put("trigger_id", triggerId);
        c.put("compare_level", s.getLevel());
        c.put("status", s.getStatus());
        c.put("source_catalog_name", s.getSourceCatalogName());
        c.put("source_schema_name", s.getSourceSchemaName());
        c.put("source_table_name", s.getSourceTableName());
        c.put("target_catalog_name", s.getTargetCatalogName());
        c.put("target_schema_name", s.getTargetSchemaName());
        c.put("target_table_name", s.getTargetTableName());
        c.put("source_row_count", s.getSourceRowCount());
        c.put("target_row_count", s.getTargetRowCount());
        c.put("row_match_count", s.getRowMatchCount());
        c.put("row_diff_count", s.getRowDiffCount());
        c.put("row_extra_count", s.getRowExtraCount());
        c.put("row_missing_count", s.getRowMissingCount());
        c.put("chunk_match_count", s.getChunkMatchCount());
        c.put("chunk_diff_count", s.getChunkDiffCount());
        c.put("chunk_diff_list", s.getChunkDiffList());
        c.put("repair_reject_count", s.getRepairRejectCount());
        c.put("source_row_count_millis", s.getSourceRowCountMillis());
        c.put("target_row_count_millis", s.getTargetRowCountMillis());
        c.put("source_row_extract_millis", s.getSourceRowExtractMillis());
        c.put("target_row_extract_millis", s.getTargetRowExtractMillis());
        c.put("source_row_extract_size", s.getSourceRowExtractSize());
        c.put("target_row_extract_size", s.getTargetRowExtractSize());
        c.put("source_row_sort_millis", s.getSourceRowSortMillis());
        c.put("target_row_sort_millis", s.getTargetRowSortMillis());
        c.put("source_row_filter_millis", s.getSourceRowFilterMillis());
        c.put("target_row_filter_millis", s.getTargetRowFilterMillis());
        c.put("source_row_checksum_millis", s.getSourceRowChecksumMillis());
        c.put("target_row_checksum_millis", s.getTargetRowChecksumMillis());
        c.put("source_table_checksum_millis", s.getSourceTableChecksumMillis());
        c.put("target_table_checksum_millis", s.getTargetTableChecksumMillis());
        c.put("source_chunk_millis", s.getSourceChunkMillis());
        c.put("target_chunk_millis", s.getTargetChunkMillis());
        c.put("source_inflight_count", s.getSourceInflightCount());
        c.put("target_inflight_count", s.getTargetInflightCount());
        c.put("source_inflight_millis", s.getSourceInflightMillis());
        c.put("target_inflight_millis", s.getTargetInflightMillis());
        c.put("chunk_compare_millis", s.getChunkCompareMillis());
        c.put("row_compare_millis", s.getRowCompareMillis());
        c.put("repair_query_millis", s.getRepairQueryMillis());
        c.put("repair_load_millis", s.getRepairLoadMillis());
        c.put("match_flag", flag(s.isMatchFlag()));
        c.put("ignore_flag", flag(s.isIgnoreFlag()));
        c.put("error_flag", flag(s.isErrorFlag()));
        c.put("repaired", flag(s.isRepaired()));
        c.put("error_message", s.getErrorMessage());
        c.put("start_time", s.getStartTime());
        c.put("end_time", s.getEndTime());
        c.put("last_update_time", s.getLastUpdateTime());
        return c;
    }

    /**
     * For example, prefix "sym" and name compare_table_status give "sym_compare_table_status".
     */
    protected String table(String name) {
        return String.format("%s_%s", engine.getTablePrefix(), name);
    }

    /**
     * Booleans are written as 1 or 0 and read back with row.getBoolean in the row mappers.
     */
    protected static int flag(boolean value) {
        return value ? 1 : 0;
    }

    class CompareRequestRowMapper implements ISqlRowMapper<CompareRequest> {
        @Override
        public CompareRequest mapRow(Row row) {
            CompareRequest r = new CompareRequest();
            r.setSourceNodeId(row.getString("source_node_id"));
            r.setTargetNodeId(row.getString("target_node_id"));
            r.setTriggerId(row.getString("trigger_id"));
            r.setRouterId(row.getString("router_id"));
            r.setCreateTime(row.getDateTime("create_time"));
            r.setCompareId(row.getInt("compare_id"));
            r.setNotBefore(row.getDateTime("not_before"));
            r.setUseRowLevel(row.getBoolean("use_row_level"));
            r.setUseChunking(row.getBoolean("use_chunking"));
            r.setUseInflight(row.getBoolean("use_inflight"));
            r.setUseRepair(row.getBoolean("use_repair"));
            r.setUseScript(row.getBoolean("use_script"));
            r.setUseTableChecksum(row.getBoolean("use_table_checksum"));
            r.setExcludeSurrogate(row.getBoolean("exclude_surrogate"));
            r.setChecksumAlgorithm(row.getString("checksum_algorithm"));
            r.setDecimalScale(row.getInt("decimal_scale"));
            r.setRealScale(row.getInt("real_scale"));
            r.setTimestampScale(row.getInt("timestamp_scale"));
            r.setProcessed(row.getBoolean("processed"));
            r.setCompleted(row.getBoolean("completed"));
            r.setCancelled(row.getBoolean("cancelled"));
            r.setLastUpdateBy(row.getString("last_update_by"));
            r.setLastUpdateTime(row.getDateTime("last_update_time"));
            return r;
        }
    }

    class CompareStatusRowMapper implements ISqlRowMapper<CompareStatus> {
        @Override
        public CompareStatus mapRow(Row row) {
            CompareStatus s = new CompareStatus();
            s.setSourceNodeId(row.getString("source_node_id"));
            s.setCompareId(row.getInt("compare_id"));
            s.setTargetNodeId(row.getString("target_node_id"));
            s.setTablesRequested(row.getInt("tables_requested"));
            s.setTablesCompared(row.getInt("tables_compared"));
            s.setCompleted(row.getBoolean("completed"));
            s.setCancelled(row.getBoolean("cancelled"));
            s.setErrorFlag(row.getBoolean("error_flag"));
            s.setStartTime(row.getDateTime("start_time"));
            s.setEndTime(row.getDateTime("end_time"));
            s.setCreateTime(row.getDateTime("create_time"));
            s.setLastUpdateBy(row.getString("last_update_by"));
            s.setLastUpdateTime(row.getDateTime("last_update_time"));
            return s;
        }
    }

    /**
     * An inner class rather than a static nested one, because it writes each row's trigger id into
     * the service's triggerIds map.
     */
    class CompareTableStatusRowMapper implements ISqlRowMapper<CompareTableStatus> {
        @Override
        public CompareTableStatus mapRow(Row row) {
            CompareTableStatus s = new CompareTableStatus();
            s.setSourceNodeId(row.getString("source_node_id"));
            s.setCompareId(row.getInt("compare_id"));
            s.setStepNumber(row.getInt("step_number"));
            s.setTargetNodeId(row.getString("target_node_id"));
            s.setLevel(row.getString("compare_level"));
            s.setStatus(row.getString("status"));
            s.setSourceCatalogName(row.getString("source_catalog_name"));
            s.setSourceSchemaName(row.getString("source_schema_name"));
            s.setSourceTableName(row.getString("source_table_name"));
            s.setTargetCatalogName(row.getString("target_catalog_name"));
            s.setTargetSchemaName(row.getString("target_schema_name"));
            s.setTargetTableName(row.getString("target_table_name"));
            s.setSourceRowCount(row.getLong("source_row_count"));
            s.setTargetRowCount(row.getLong("target_row_count"));
            s.setRowMatchCount(row.getLong("row_match_count"));
            s.setRowDiffCount(row.getLong("row_diff_count"));
            s.setRowExtraCount(row.getLong("row_extra_count"));
            s.setRowMissingCount(row.getLong("row_missing_count"));
            s.setChunkMatchCount(row.getInt("chunk_match_count"));
            s.setChunkDiffCount(row.getInt("chunk_diff_count"));
            s.setChunkDiffList(row.getString("chunk_diff_list"));
            s.setRepairRejectCount(row.getInt("repair_reject_count"));
            s.setSourceRowCountMillis(row.getLong("source_row_count_millis"));
            s.setTargetRowCountMillis(row.getLong("target_row_count_millis"));
            s.setSourceRowExtractMillis(row.getLong("source_row_extract_millis"));
            s.setTargetRowExtractMillis(row.getLong("target_row_extract_millis"));
            s.setSourceRowExtractSize(row.getLong("source_row_extract_size"));
            s.setTargetRowExtractSize(row.getLong("target_row_extract_size"));
            s.setSourceRowSortMillis(row.getLong("source_row_sort_millis"));
            s.setTargetRowSortMillis(row.getLong("target_row_sort_millis"));
            s.setSourceRowFilterMillis(row.getLong("source_row_filter_millis"));
            s.setTargetRowFilterMillis(row.getLong("target_row_filter_millis"));
            s.setSourceRowChecksumMillis(row.getLong("source_row_checksum_millis"));
            s.setTargetRowChecksumMillis(row.getLong("target_row_checksum_millis"));
            s.setSourceTableChecksumMillis(row.getLong("source_table_checksum_millis"));
            s.setTargetTableChecksumMillis(row.getLong("target_table_checksum_millis"));
            s.setSourceChunkMillis(row.getLong("source_chunk_millis"));
            s.setTargetChunkMillis(row.getLong("target_chunk_millis"));
            s.setSourceInflightCount(row.getInt("source_inflight_count"));
            s.setTargetInflightCount(row.getInt("target_inflight_count"));
            s.setSourceInflightMillis(row.getLong("source_inflight_millis"));
            s.setTargetInflightMillis(row.getLong("target_inflight_millis"));
            s.setChunkCompareMillis(row.getLong("chunk_compare_millis"));
            s.setRowCompareMillis(row.getLong("row_compare_millis"));
            s.setRepairQueryMillis(row.getLong("repair_query_millis"));
            s.setRepairLoadMillis(row.getLong("repair_load_millis"));
            s.setMatchFlag(row.getBoolean("match_flag"));
            s.setIgnoreFlag(row.getBoolean("ignore_flag"));
            s.setErrorFlag(row.getBoolean("error_flag"));
            s.setRepaired(row.getBoolean("repaired"));
            s.setErrorMessage(row.getString("error_message"));
            s.setStartTime(row.getDateTime("start_time"));
            s.setEndTime(row.getDateTime("end_time"));
            s.setLastUpdateTime(row.getDateTime("last_update_time"));
            // The trigger id is not a bean field, so it is kept in the weak map keyed by the new
            // bean. That lets attachRequests and later writes recover it for as long as the bean
            // is referenced.
            triggerIds.put(s, row.getString("trigger_id"));
            return s;
        }
    }
}
