/*
 * Drives the repair step of a table compare. The source's repair file is sent to the target, the
 * target loads it, and the source cleans up once the status reads fixed. Loading runs in numbered
 * attempts: rows rejected in one attempt go to the next staged file, which a later call resumes
 * from. Each pass saves the status through the compare service.
 */
package com.norsator.symmetric.compare;

import static com.norsator.symmetric.compare.CompareConstants.*;

import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagedResource.State;
import org.norsator.symmetric.model.ProcessInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompareRepair extends AbstractCompare {
    
    protected final Logger log = LoggerFactory.getLogger(CompareRepair.class);
    
    protected CompareTransportManager transportMan;

    public CompareRepair(ISymmetricEngine engine, ICompareService compareService) {
        this.engine = engine;
        this.compareService = compareService;
        transportMan = new CompareTransportManager(engine, compareService);
    }

    public void repair(CompareTableStatus status, ProcessInfo processInfo) {
        // The source finishes the request here once the target has marked it fixed.
        if (isSource(status) && status.getStatus().equals(STATUS_FIXED) ) {
            cleanUp(status);
            status.setStatus(STATUS_OK);
            status.setEndTime(new Date());
            compareService.updateCompareTableStatus(status);
        }
        if (status.getStatus().equals(STATUS_NEW)) {
            // Here the source node id is passed before the target node id.
            transportMan.transportResource(status,
                    FILE_REPAIR, status.getSourceNodeId(), status.getTargetNodeId());
        }
        if (isTarget(status) && !status.getStatus().equals(STATUS_FIXED)) {
            IStagedResource resource = findResource(status, FILE_REPAIR + SUFFIX_REMOTE);
            if (resource != null && resource.exists()
                    && resource.getState() == State.DONE) {
                // Without useRepair the file is not applied, but the status still goes to fixed so
                // the source can finish.
                if (status.getCompareRequest().isUseRepair() ) {
                    setStatusIfNotSet(status, STATUS_SENT);
                    loadRepairBatch(status, processInfo, resource);
                } else {
                    status.setStatus(STATUS_FIXED);
                    compareService.updateCompareTableStatus(status);
                    cleanUp(status);
                }
            }
        }
    }

    protected void loadRepairBatch(CompareTableStatus status, ProcessInfo processInfo, IStagedResource resource) {
        long ts = System.currentTimeMillis();
        
        log.info("Repairing data for compare request {} for table {}", 
                status.getNodeCompareIdStep(), status.getTargetTableName());
        
        String name = FILE_REPAIR+SUFFIX_REMOTE;
        IStagedResource nextResource = null;
        int attemptCount;
        
        // Takes the newest finished rejects file as the input and creates the first missing one
        // for this attempt's rejects. For example, if repair-remote-1 is done and repair-remote-2
        // is missing, resource becomes -1, nextResource becomes -2 and attemptCount is 2.
        for (attemptCount = 1; attemptCount <= MAX_REPAIR_ATTEMPTS; attemptCount++) {
            String nextName = name + '-' + attemptCount;
            nextResource = findResource(status, nextName);
            if (nextResource != null && nextResource.exists() && 
                    nextResource.getState() == State.DONE) {
                resource = nextResource;
                log.info("Resuming repair for compare request {} for table {} with {}",
                        status.getNodeCompareIdStep(), status.getTargetTableName(), resource.getFile().getName());
            } else {
                nextResource = createResource(status, nextName);
                break;
            }
        }
        
        int appliedCount = 0;
        int rejectedCount = 0;
        Exception exception = null;
        
        try {
            IRepairLoader loader = null;
            // The loader is chosen from the input file's first line.
            if (isBatchCsv(resource)) {
                loader = new RepairBatchLoader();
            } else {
                loader = new RepairSqlLoader();
            }
            loader.load(engine, status, processInfo, resource, nextResource, attemptCount);
            appliedCount = loader.getAppliedCount();
            rejectedCount = loader.getRejectedCount();
        } catch (Exception e) {
            status.setErrorFlag(true);
            status.setErrorMessage(e.getClass().getName() 
                    + (e.getMessage() != null ? (": " + e.getMessage()) : ""));
            exception = e;
        }
        
        // Marking the rejects file done lets the next call pick it up as its resume point.
        if (exception == null && rejectedCount > 0) {
            nextResource.setState(State.DONE);
        }
        
        long repairMillis = System.currentTimeMillis() - ts;
        status.setRepairLoadMillis(repairMillis);
        status.setRepairRejectCount(rejectedCount);
        
        if (exception != null) {
            log.error("Failed to repair compare request " + status.getNodeCompareIdStep() 
                + " for table " + status.getTargetTableName(), exception);
        } else {
            log.info("Repaired data for compare request {} for table {} with {} rows applied {}in {} seconds",
                    status.getNodeCompareIdStep(), status.getTargetTableName(), 
                    appliedCount, rejectedCount == 0 ? "" : "and " + rejectedCount + " rows rejected ", 
                            repairMillis / 1000);
        }
        
        // keep trying to load if some rows are loaded on each attempt, while
        // there are still rows rejected and we haven't tried too many times.
        boolean retryRejects = (rejectedCount > 0 && (attemptCount == 1 || appliedCount > 0) 
                && attemptCount < MAX_REPAIR_ATTEMPTS);
        
        // For example, attempt 1 with 5 rejects retries, but an attempt 2 that applies 0 rows and
        // rejects 5 stops. An exception also stops the repair, leaving the status fixed with its
        // error flag set.
        if (exception != null || !retryRejects) {
            status.setStatus(STATUS_FIXED);
            cleanUp(status);
        }
        
        // When retrying, the status keeps its current value, and the next repair call continues
        // from the rejects file.
        compareService.updateCompareTableStatus(status);
    }

    /**
     * Reads only the first line: a file starting with nodeid counts as batch CSV, and an empty
     * file does not. The resource is closed afterwards.
     */
    protected boolean isBatchCsv(IStagedResource resource) throws IOException {
        boolean isBatchCsv = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource.getInputStream()))) {
            String line = reader.readLine();
            isBatchCsv = (line != null && line.startsWith("nodeid"));
        } finally {
            resource.close();
        }
        return isBatchCsv;
    }
}
