/*
 * Compares one table's rows between a source node and a target node using two staged CSV extracts,
 * and records the outcome on a CompareTableStatus. compare decides whether a local extract still
 * has to be produced (the chunk-filtered, initiator or follower path) and moves the extract
 * between nodes through CompareTransportManager. Only on the source node, and only once both the
 * local and the "-remote" resource are DONE, does it run compareResources. compareResources walks
 * both sorted files in step, classes each key as match, diff, missing or extra, hands rows that
 * differ to a repair writer, and then saves counts, timings, statistics and the next status.
 */
package com.norsator.symmetric.compare;

import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.norsator.db.model.Table;
import org.norsator.exception.IoException;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.csv.CsvReader;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.ProcessInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompareRow extends AbstractCompare {

    protected final Logger log = LoggerFactory.getLogger(CompareRow.class);

    /**
     * Sends start queries and moves extract files between the two nodes; extractRow writes a full
     * row extract, and extractRowFiltered is the one used when the status already has chunk
     * differences.
     */
    protected CompareTransportManager transportMan;
    protected ExtractRow extractRow;
    protected ExtractRowFiltered extractRowFiltered;

    public CompareRow(ISymmetricEngine engine, ICompareService compareService) {
        this.engine = engine;
        this.compareService = compareService;
        this.transportMan = new CompareTransportManager(engine, compareService);
        this.extractRow = new ExtractRow(engine, compareService);
        this.extractRowFiltered = new ExtractRowFiltered(engine, compareService);
    }

    /**
     * Can run on either node and can be called again for the same step: it extracts only when the
     * named resource is absent or not DONE, and each later step checks its own preconditions.
     */
    public void compare(CompareTableStatus status, ProcessInfo processInfo) {
        boolean statusNeedsUpdate = false;
        String resourceName = getResourceName(status);
        IStagedResource resource = findResource(status, resourceName);
        // A resource counts as usable only when it exists and is in state DONE; anything else
        // leads to an extract attempt.
        if (resource == null || !resource.exists() || resource.getState() != IStagedResource.State.DONE) {
            // A positive chunk diff count takes precedence over the initiator and status checks,
            // so the filtered extract is used whenever chunk differences were recorded.
            if (status.getChunkDiffCount() > 0) {
                extractRowFiltered.extract(status, isSource(status), processInfo);
                statusNeedsUpdate = true;
            } else if (isInitiator(status.getCompareRequest())) {
                transportMan.transportStartQuery(status);
                extractRow.extract(status, isSource(status), processInfo);
                if (status.getSourceNodeId().equals(engine.getNodeId())) {
                    compareService.updateCompareTableStatus(status);
                }
            } else
                if (status.getStatus().equals("NE") ||
                    status.getStatus().equals("SE")) {
                extractRow.extract(status, isSource(status), processInfo);
                statusNeedsUpdate = true;
            }
            // Looked up again because the extract may have just created it.
            resource = findResource(status, resourceName);
        }

        RuntimeException e = null;
        // The node arguments are swapped: the status target is passed as the transfer source, so
        // the extract travels from the target node toward the source node, and a failure is held
        // rather than thrown at once.
        if (status.getStatus().equals("NE")) {
            try {
                transportMan.transportResource(status, resourceName, status.getTargetNodeId(), status.getSourceNodeId());
            } catch (RuntimeException ex) {
                /* Rethrow if there is an exception, but still want to attempt comparison because the remote side may be done */
                e = ex;
            }
        }

        // Only the source node compares, and only once both its own extract and the copy received
        // from the other node are DONE; otherwise the call ends without comparing and a later call
        // tries again.
        if (isSource(status)) {
            IStagedResource resourceRemote = findResource(status, resourceName + "-remote");
            if (resourceRemote != null && resourceRemote.exists() && resourceRemote.getState() == IStagedResource.State.DONE &&
                resource != null && resource.exists() && resource.getState() == IStagedResource.State.DONE) {
                setStatusIfNotSet(status, "SE");
                compareResources(status, resource, resourceRemote, true, processInfo);
                // compareResources saves the status itself, so the save below is skipped.
                statusNeedsUpdate = false;
            }
        }

        if (isSource(status) && statusNeedsUpdate) {
            compareService.updateCompareTableStatus(status);
        }
        // A transport failure is thrown only after the comparison has had its chance, since the
        // remote copy may already have been complete.
        if (e != null) {
            throw e;
        }
    }

    /**
     * Merge-joins two CSV files that must both be sorted in the order ArrayComparator(2) defines,
     * advancing whichever side is behind. Example with source keys 1,2,4 and target keys 1,3,4:
     * key 1 pairs as a match or diff; 2 sorts before 3, so it is missing; 3 then sorts before 4 on
     * the target, so it is extra; and 4 pairs up. Rows whose first token is not "cs" carry
     * statistics and are stepped past.
     */
    protected void compareResources(CompareTableStatus status, IStagedResource resourceSrc, IStagedResource resourceTgt,
            boolean isSource, ProcessInfo processInfo) {
        processInfo.setCurrentDataCount(0);
        processInfo.setStatus(ProcessInfo.ProcessStatus.PROCESSING);
        long ts = System.currentTimeMillis();
        long compareTs = ts;
        long count = 0;
        Map<String, Object> statMap = new HashMap<String, Object>();
        String[] statColumnsSrc = null;
        String[] statColumnsTgt = null;
        IRepairWriter writer = null;
        IStagedResource resourceRepair = null;
        Table table = null;
        // The table and the repair resource are set up only when a repair or a script is
        // requested; otherwise both writer types receive null for them.
        if (status.getCompareRequest().isUseScript() || status.getCompareRequest().isUseRepair()) {
            table = getTable(status, isSource);
            resourceRepair = createResource(status, "repair");
        }
        Node targetNode = findNode(status.getTargetNodeId(), status.getCompareRequest());
        // The parameter chooses between the batch CSV repair writer and the SQL repair writer;
        // both get the target node's database name.
        if (engine.getParameterService().is("compare.repair.batch.csv")) {
            writer = new RepairBatchWriter(engine, status, table, targetNode.getDatabaseName(), resourceRepair);
        } else {
            writer = new RepairSqlWriter(engine, status, table, targetNode.getDatabaseName(), resourceRepair);
        }
        try (CsvReader readerSrc = CsvUtils
                .getCsvReaderDquote(new InputStreamReader(resourceSrc.getInputStream()));
                CsvReader readerTgt = CsvUtils
                        .getCsvReaderDquote(new InputStreamReader(resourceTgt.getInputStream()));) {
            ArrayComparator comparator = new ArrayComparator(2);
            // Both readers are primed with their first record; the loop relies on getValues
            // returning an empty array once a reader is exhausted, and it ends only when both are.
            readerSrc.readRecord();
            readerTgt.readRecord();
            String[] tokensSrc = readerSrc.getValues();
            String[] tokensTgt = readerTgt.getValues();
            String[] tokensSrcLastDiff = null;
            writer.open();
            while (tokensSrc.length != 0 || tokensTgt.length != 0) {
                // Non-"cs" rows are consumed first, so the comparison branch below only sees "cs"
                // rows or an exhausted side.
                if ((tokensSrc.length != 0 && !tokensSrc[0].equals("cs")) ||
                        (tokensTgt.length != 0 && !tokensTgt[0].equals("cs"))) {
                    /* advance past non-checksum rows on each side, recording any statistics */
                    if (tokensSrc.length > 0 && !tokensSrc[0].equals("cs")) {
                        statColumnsSrc = updateStatMap(tokensSrc, statColumnsSrc, statMap);
                        readerSrc.readRecord();
                        tokensSrc = readerSrc.getValues();
                    }
                    if (tokensTgt.length > 0 && !tokensTgt[0].equals("cs")) {
                        statColumnsTgt = updateStatMap(tokensTgt, statColumnsTgt, statMap);
                        readerTgt.readRecord();
                        tokensTgt = readerTgt.getValues();
                    }
                } else {
                    // A zero result pairs the two rows; equal second tokens then mean a match,
                    // while unequal ones count a diff and send the row data from index 2 onward to
                    // the writer.
                    int compareTo = Objects.compare(tokensSrc, tokensTgt, comparator);
                    if (compareTo == 0) {
                        /* rows match */
                        if (tokensSrc[1].equals(tokensTgt[1]) || tokensSrc[0].equals("if") || tokensTgt[0].equals("if")) {
                            status.incrementRowMatchCount();
                        } else {
                            /* rows are different */
                            status.incrementRowDiffCount();
                            writer.writeDiff(ArrayUtils.subarray(tokensSrc, 2, tokensSrc.length));
                            // Remembered so that a following source row with the same key can be
                            // caught as a duplicate.
                            tokensSrcLastDiff = tokensSrc;
                        }
                        readerSrc.readRecord();
                        readerTgt.readRecord();
                        tokensSrc = readerSrc.getValues();
                        tokensTgt = readerTgt.getValues();
                    } else if (compareTo < 0) {
                        // A source row that sorts equal to the last differing source row means its
                        // key is not unique on the source, which breaks the merge, so the compare
                        // stops with a fatal error.
                        if (tokensSrcLastDiff != null && Objects.compare(tokensSrc, tokensSrcLastDiff, comparator) == 0) {
                            throw new CompareFatalException("Table " + status.getSourceTableName() + " with pk columns of " 
                                    + ArrayUtils.toString((table != null ? table : getTable(status, isSource)).getPrimaryKeyColumnNames()) 
                                    + " cannot be compared because it has multiple rows for the same pk value of " 
                                    + ArrayUtils.toString((Object[])ArrayUtils.subarray(tokensSrc, 2, tokensSrc.length)));
                        }
                        /* row is missing */
                        status.incrementRowMissingCount();
                        // The source row data from index 2 onward goes to the writer as missing,
                        // and only the source reader advances.
                        writer.writeMissing(ArrayUtils.subarray(tokensSrc, 2, tokensSrc.length));
                        readerSrc.readRecord();
                        tokensSrc = readerSrc.getValues();
                    } else if (compareTo > 0) {
                        /* row is extra */
                        status.incrementRowExtraCount();
                        // Extra rows come from the target side, so only the target reader
                        // advances.
                        writer.writeExtra(ArrayUtils.subarray(tokensTgt, 2, tokensTgt.length));
                        readerTgt.readRecord();
                        tokensTgt = readerTgt.getValues();
                    }
                }
                // count also includes the steps that skip statistics rows, not only compared keys.
                count++;
                processInfo.incrementCurrentDataCount();
                // Checked once per step, so a cancelled compare stops in the middle of the file.
                if (Thread.currentThread().isInterrupted()) {
                    throw new IoException("This thread was interrupted");
                }
                // Once a minute the cluster lock named Compare is refreshed and progress is
                // logged, so the lock is renewed during long compares.
                if (System.currentTimeMillis() - compareTs > 60000) {
                    engine.getClusterService().refreshLock("Compare");
                    log.info("Comparing rows for compare request {} for table {} for {} seconds and {} rows",
                            status.getNodeCompareIdStep(), status.getTargetTableName(),
                            (System.currentTimeMillis() - ts) / 1000, count);
                    compareTs = System.currentTimeMillis();
                }
            }
        } catch (IOException e) {
            // The writer is flagged as in error before the finally block closes it.
            writer.setInError(true);
            throw new IoException(e);
        } finally {
            // The writer and both staged resources are closed whether or not the loop finished.
            try {
                writer.close();
                resourceSrc.close();
                resourceTgt.close();
            } catch (IOException e) {
                throw new IoException(e);
            }
        }

        try {
            // Stats rows from both files were written into one map, so for a column present on
            // both sides the target value is the one applied; a value that cannot be applied only
            // logs a warning.
            BeanUtils.populate(status, statMap);
        } catch (Exception e) {
            log.warn("Unable to update statistics for compare request {}-{} step {} because: {}: {}",
                    status.getSourceNodeId(), status.getCompareId(), status.getStepNumber(), e.getClass().getName(),
                    e.getMessage());
        }
        // Time spent inside the writer is reported separately as repair query time and subtracted
        // from the row compare time.
        status.setRowCompareMillis(System.currentTimeMillis() - ts - writer.getMillis());
        status.setRepairQueryMillis(writer.getMillis());
        status.setMatchFlag(status.getRowDiffCount() == 0 &&
                status.getRowMissingCount() == 0 &&
                status.getRowExtraCount() == 0);
        // Differences with a repair or script requested move the step to level F with status NE;
        // any other outcome completes it as CO and cleans up.
        if (!status.isMatchFlag() && 
                (status.getCompareRequest().isUseRepair() || status.getCompareRequest().isUseScript())) {
            status.setLevel("F");
            status.setStatus("NE");
        } else {
            status.setStatus("CO");
            cleanUp(status);
        }
        compareService.updateCompareTableStatus(status);
        log.info("Compared {} rows for compare request {} for table {} in {} seconds: match={} diff={} miss={} extra={}",
                count,
                status.getNodeCompareIdStep(), status.getTargetTableName(),
                (System.currentTimeMillis() - ts) / 1000, status.getRowMatchCount(),
                status.getRowDiffCount(), status.getRowMissingCount(), status.getRowExtraCount());
    }

    /**
     * Tracks one side's stats header: a "stats_columns" row becomes the header, and a later
     * "stats" row maps each header name from index 1 onward to the token at the same index. For
     * the header stats_columns,a,b and the row stats,5,7 the map gets a=5 and b=7. A stats row
     * seen before any header is ignored, and the header is returned so the caller can hold it
     * between calls.
     */
    protected String[] updateStatMap(String[] tokens, String[] statColumns, Map<String, Object> statMap) {
        if (tokens[0].equals("stats_columns")) {
            statColumns = tokens;
        } else if (tokens[0].equals("stats") && statColumns != null) {
            for (int i = 1; i < statColumns.length; i++) {
                statMap.put(statColumns[i], tokens[i]);
            }
        }
        return statColumns;
    }

}
