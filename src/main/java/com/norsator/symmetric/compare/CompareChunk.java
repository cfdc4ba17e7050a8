/*
 * Runs the chunk level of a table compare between two nodes. Each side stages a file of chunk
 * checksums, and the target's file is sent to the source. Once the source has that copy under the
 * remote suffix, it extracts its own chunks and merges the two lists. The merge result is written
 * back to the compare status, which either completes the compare or moves it on to row level.
 */
package com.norsator.symmetric.compare;

import static com.norsator.symmetric.compare.CompareConstants.*;

import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.beanutils.BeanUtils;
import org.norsator.exception.IoException;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagedResource.State;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfo.ProcessStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompareChunk extends AbstractCompare {
    
    protected final Logger log = LoggerFactory.getLogger(CompareChunk.class);

    protected CompareTransportManager transportMan;

    protected ExtractChunk extractChunk;

    public CompareChunk(ISymmetricEngine engine, ICompareService compareService) {
        this.engine = engine;
        this.compareService = compareService;
        transportMan = new CompareTransportManager(engine, compareService);
        extractChunk = new ExtractChunk(engine, compareService);
    }

    public void compare(CompareTableStatus status, ProcessInfo processInfo) {
        IStagedResource resource = findResource(status, FILE_CHUNK_CHECKSUM);
        // The target extracts only when no finished local file exists, so a repeated call does not
        // redo the extraction.
        if (isTarget(status) && (resource == null
                || !resource.exists() || resource.getState() != State.DONE)) {
            extractChunk.extract(status, null, isSource(status), processInfo);
            resource = findResource(status, FILE_CHUNK_CHECKSUM);
        }
        // While the status is still new, the chunk file is transported, with the target node id
        // passed before the source node id.
        if (status.getStatus().equals(STATUS_NEW)) {
            transportMan.transportResource(status,
                    FILE_CHUNK_CHECKSUM, status.getTargetNodeId(), status.getSourceNodeId());
        }
        if (isSource(status)) {
            IStagedResource resourceRemote = findResource(status, FILE_CHUNK_CHECKSUM+SUFFIX_REMOTE);
            
            if (resourceRemote != null && resourceRemote.exists()
                    && resourceRemote.getState() == State.DONE) {
                // Unlike the target, the source's extraction is given the chunks read from the
                // remote file rather than null.
                if (resource == null || !resource.exists() || resource.getState() != State.DONE) {
                    List<Chunk> chunks = new ArrayList<>();
                    try {
                        Chunk.readChunksAndStats(resourceRemote, chunks, null);
                        resourceRemote.close();
                    } catch (IOException e) {
                        throw new IoException(e);
                    }
                    extractChunk.extract(status, chunks, isSource(status), processInfo);
                    resource = findResource(status, FILE_CHUNK_CHECKSUM);
                }
                if (resource != null && resource.exists()
                        && resource.getState() == State.DONE) {
                    // Comparing starts only once both files are done, and the status becomes sent
                    // unless a status is already set.
                    setStatusIfNotSet(status, STATUS_SENT);
                    compareResources(status, resource, resourceRemote, processInfo);
                }
            }
        }
    }

    /**
     * Merges the two chunk lists in the way sorted lists are merged, so both are expected in
     * ascending start-key order as ArrayComparator defines it. Equal starts have their checksums
     * compared, a local chunk with no remote match counts as a difference, and a remote chunk with
     * no local match is only logged.
     */
    protected void compareResources(CompareTableStatus status, IStagedResource resource, 
            IStagedResource resourceRemote, ProcessInfo processInfo) {
        processInfo.setStatus(ProcessStatus.PROCESSING);
        processInfo.setCurrentDataCount(0);

        long ts = System.currentTimeMillis();
        Map<String, Object> statMap = new HashMap<>();
        List<Chunk> chunks = new ArrayList<>();
        List<Chunk> chunksRemote = new ArrayList<>();
        
        try {
            Chunk.readChunksAndStats(resource, chunks, null);
            // Stats are collected only from the remote file and are later copied onto the status.
            Chunk.readChunksAndStats(resourceRemote, chunksRemote, statMap);
        } catch (IOException e) {
            throw new IoException(e);
        }

        StringBuilder chunkDiff = new StringBuilder();
        int chunkMatchCount = 0;
        int chunkDiffCount = 0;

        Comparator<String[]> comparator = new ArrayComparator(0);
         
        Iterator<Chunk> iter = chunks.iterator();
        Iterator<Chunk> iterRemote = chunksRemote.iterator();
        
        Chunk chunk = iter.hasNext() ? iter.next() : null;
        Chunk chunkRemote = iterRemote.hasNext() ? iterRemote.next() : null;
        
        // i numbers remote chunks from 1 and advances only when a remote chunk is consumed, so
        // diff entries name positions in the remote list.
        int i = 1;
        
        while(chunk != null || chunkRemote != null) {
            // An exhausted side sorts last: with local used up compare is 1, and with remote used
            // up it is -1.
            int compare = chunk == null ? 1 : chunkRemote == null ? -1 :
                Objects.compare(chunk.getStartPkValues(), chunkRemote.getStartPkValues(), comparator); 
            
            if (compare == 0) {
                if (chunk.getChecksum() != chunkRemote.getChecksum()) {
                    // For example, if local and remote both start at [a] and [m] but the second
                    // pair's checksums differ, chunkDiff becomes "2".
                    appendChunkToCsv(chunkDiff, i);
                    chunkDiffCount++;
                } else {
                    chunkMatchCount++;
                }
                chunk = iter.hasNext() ? iter.next() : null;
                chunkRemote = iterRemote.hasNext() ? iterRemote.next() : null;
                i++;
            } else if (compare < 0) {
                // An unmatched local chunk is recorded as B, or as E once the remote chunks are
                // used up, instead of as a number.
                appendChunkToCsv(chunkDiff, chunkRemote == null ? CHUNK_DIFF_ENDING : CHUNK_DIFF_BEGINNING);
                chunkDiffCount++;
                chunk = iter.hasNext() ? iter.next() : null;
            } else {
                log.warn("Missing local chunk for remote chunk {}", chunkRemote);
                chunkRemote = iterRemote.hasNext() ? iterRemote.next() : null;
                i++;
            }
            processInfo.incrementCurrentDataCount();
        }

        status.setChunkCompareMillis(System.currentTimeMillis() - ts);
        status.setChunkMatchCount(chunkMatchCount);
        status.setChunkDiffCount(chunkDiffCount);
        status.setChunkDiffList(chunkDiff.length() > 0 ? chunkDiff.toString() : null);
        // Any difference moves the compare to row level and sets the status back to new; with
        // none, the table is complete at chunk level.
        status.setLevel(chunkDiffCount <= 0 ? LEVEL_CHUNK : LEVEL_ROW);
        status.setStatus(chunkDiffCount <= 0 ? STATUS_COMPLETE : STATUS_NEW);
        status.setErrorFlag(false);
        status.setErrorMessage(null);

        try {
            // Copies the stats values onto status properties named by the stats_columns header; a
            // failure only logs a warning, so the compare result is still saved.
            BeanUtils.populate(status, statMap);
        } catch (Exception e) {
            log.warn("Unable to update statistics for compare request {}-{} step {} because: {}: {}", 
                    status.getSourceNodeId(), status.getCompareId(), status.getStepNumber(), 
                    e.getClass().getName(), e.getMessage());
        }

        compareService.updateCompareTableStatus(status);

        // Staged files are removed only when nothing differs, because otherwise the status moves
        // on to row level.
        if (chunkDiffCount == 0) {
            cleanUp(status);
        }

        log.info("Compared chunks of table {} for compare request {}: "
                + "compareMillis={} matchCount={} diffCount={} diffList={}",
                (isSource(status) ? status.getSourceTableName() : status.getTargetTableName()),
                status.getNodeCompareIdStep(), status.getChunkCompareMillis(), 
                status.getChunkMatchCount(), status.getChunkDiffCount(), status.getChunkDiffList());
    }
    
    protected void appendChunkToCsv(StringBuilder chunkDiff, Object value) {
        if (chunkDiff.length() > 0) {
            chunkDiff.append(",");
        }
        chunkDiff.append(value);
    }
    
}
