/*
 * Compares one table between two nodes using a single checksum per side instead of per row, and
 * picks the next step from the result. compare extracts a "table" resource when none is DONE,
 * moves it between nodes through CompareTransportManager, and on the source node runs
 * compareResources once the local and "-remote" copies are both DONE. compareResources reads each
 * file's checksum and statistics. It then either completes the step, sends it on to chunk or row
 * level, or completes it with missing or extra figures based on row counts.
 */
package com.norsator.symmetric.compare;

import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.norsator.exception.IoException;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.csv.CsvReader;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.ProcessInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompareTable extends AbstractCompare {

    protected final Logger log = LoggerFactory.getLogger(CompareTable.class);

    protected CompareTransportManager transportMan;
    protected ExtractTable extractTable;

    public CompareTable(ISymmetricEngine engine, ICompareService compareService) {
        this.engine = engine;
        this.compareService = compareService;
        this.transportMan = new CompareTransportManager(engine, compareService);
        this.extractTable = new ExtractTable(engine, compareService);
    }

    /**
     * Same flow as the row compare, except that the initiator sets status NE itself before
     * extracting, and its status is saved through the update flag on the source node.
     */
    public void compare(CompareTableStatus status, ProcessInfo processInfo) {
        boolean statusNeedsUpdate = false;
        IStagedResource resource = findResource(status, "table");
        if (resource == null || !resource.exists() || resource.getState() != IStagedResource.State.DONE) {
            if (isInitiator(status.getCompareRequest())) {
                transportMan.transportStartQuery(status);
                status.setStatus("NE");
                extractTable.extract(status, isSource(status), processInfo);
                resource = findResource(status, "table");
                statusNeedsUpdate = true;
            } else if (status.getStatus().equals("NE") ||
                status.getStatus().equals("SE")) {
                extractTable.extract(status, isSource(status), processInfo);
                resource = findResource(status, "table");
                statusNeedsUpdate = true;
            }
        }

        RuntimeException e = null;
        // Passes the status target as the transfer source, so the extract moves toward the source
        // node; a failure is held and rethrown after the comparison attempt.
        if (status.getStatus().equals("NE")) {
            try {
                transportMan.transportResource(status, "table", status.getTargetNodeId(), status.getSourceNodeId());
            } catch (RuntimeException ex) {
                /* Rethrow if there is an exception, but still want to attempt comparison because the remote side may be done */
                e = ex;
            }
        }

        if (isSource(status)) {
            IStagedResource resourceRemote = findResource(status, "table" + "-remote");
            if (resourceRemote != null && resourceRemote.exists() && resourceRemote.getState() == IStagedResource.State.DONE &&
                resource != null && resource.exists() && resource.getState() == IStagedResource.State.DONE) {
                processInfo.setStatus(ProcessInfo.ProcessStatus.PROCESSING);
                setStatusIfNotSet(status, "SE");
                // compareResources saves the status itself, which is why the flag is cleared.
                compareResources(status, resource, resourceRemote);
                statusNeedsUpdate = false;
            }
        }

        if (isSource(status) && statusNeedsUpdate) {
            compareService.updateCompareTableStatus(status);
        }
        if (e != null) {
            throw e;
        }
    }

    /**
     * Statistics from both files go into one map, so the remote file's values replace the local
     * ones for column names they share.
     */
    protected void compareResources(CompareTableStatus status, IStagedResource resource, IStagedResource resourceRemote) {
        long checksum, checksumRemote;
        Map<String, Object> statMap = new HashMap<String, Object>();
        try {
            checksum = readTableChecksumAndStats(resource, statMap);
            checksumRemote = readTableChecksumAndStats(resourceRemote, statMap);
        } catch (IOException e) {
            throw new IoException(e);
        }
        try {
            BeanUtils.populate(status, statMap);
        } catch (Exception e) {
            log.warn("Unable to update statistics for compare request {}-{} step {} because: {}: {}",
                    status.getSourceNodeId(), status.getCompareId(), status.getStepNumber(), e.getClass().getName(),
                    e.getMessage());
        }
        // Equal checksums complete the step as a match, take the match count from the source row
        // count and clear any earlier error.
        if (checksum == checksumRemote) {
            status.setStatus("CO");
            status.setMatchFlag(true);
            status.setRowMatchCount(status.getSourceRowCount());
            status.setErrorFlag(false);
            status.setErrorMessage(null);
            cleanUp(status);
        } else if (status.getCompareRequest().isUseRowLevel() || 
                status.getCompareRequest().isUseScript() ||
                status.getCompareRequest().isUseRepair()) {
            // Chunking is chosen only when the source row count divided by the chunk size exceeds
            // 1; for example, 1,000,000 rows with a chunk size of 100,000 gives 10, so level C,
            // while a count below the chunk size gives level R.
            if (status.getCompareRequest().isUseChunking() &&
                (status.getSourceRowCount()/getChunkSize(status.getSourceRowCount()) > 1)) {
                status.setLevel("C");
                status.setStatus("NE");
            } else {
                status.setLevel("R");
                status.setStatus("NE");
            }
        } else {
            // Without row level, script or repair, the step ends unmatched and only the row-count
            // gap is recorded: 120 source rows against 100 target rows gives 20 missing, and equal
            // counts leave both missing and extra unset.
            status.setStatus("CO");
            status.setMatchFlag(false);
            status.setErrorFlag(false);
            status.setErrorMessage(null);
            if (status.getSourceRowCount() > status.getTargetRowCount()) {
                status.setRowMissingCount(status.getSourceRowCount()-status.getTargetRowCount());
            } else if (status.getSourceRowCount() < status.getTargetRowCount()) {
                status.setRowExtraCount(status.getTargetRowCount()-status.getSourceRowCount());
            }
            cleanUp(status);
        }
        compareService.updateCompareTableStatus(status);
        log.info("Compared table {} for compare request {}: {}",
                    isSource(status) ? status.getSourceTableName() : status.getTargetTableName(),
                    status.getNodeCompareIdStep(),
                    checksum==checksumRemote?"MATCHED":"DIFFERENT");
    }

    /**
     * Scans every record with more than one token: the last "cs" row supplies the checksum, which
     * stays 0 if there is none, and stats rows are mapped by the latest stats_columns header. The
     * resource is closed in all cases.
     */
    protected long readTableChecksumAndStats(IStagedResource resource, Map<String, Object> statMap) throws IOException {
        long checksum = 0;
        try (CsvReader reader = CsvUtils
                .getCsvReaderDquote(new InputStreamReader(resource.getInputStream()))) {
            String[] statsColumns = null;
            while (reader.readRecord()) {
                String[] tokens = reader.getValues();
                if (tokens.length > 1) {
                    if ("stats_columns".equals(tokens[0])) {
                        statsColumns = tokens;
                    } else if ("stats".equals(tokens[0]) && statMap != null){
                        for (int i = 1; i < tokens.length; i++) {
                            statMap.put(statsColumns[i], tokens[i]);
                        }
                    } else if ("cs".equals(tokens[0])) {
                        checksum = Long.parseLong(tokens[1]);
                    }
                }
            }
        } finally {
            resource.close();
        }
        return checksum;
    }

}
