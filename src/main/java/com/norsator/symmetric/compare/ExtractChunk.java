/*
 * Turns a table's staged row file of checksummed rows into a chunk file for comparing the two
 * sides of a compare request. extract reuses the row file if it is finished and otherwise runs
 * ExtractRow first. It then writes one "cs" record per chunk, holding a combined checksum and the
 * start and end primary key values. With no remote chunks, chunks are cut by row count; with them,
 * local rows are split at the remote key boundaries so both sides describe matching ranges. Timing
 * stats close the file and are also saved on the status.
 */
package com.norsator.symmetric.compare;

import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.zip.Checksum;

import org.apache.commons.lang3.ArrayUtils;
import org.norsator.exception.IoException;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.csv.CsvReader;
import org.norsator.symmetric.csv.CsvWriter;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.ProcessInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractChunk extends AbstractCompare {
    final protected Logger log = LoggerFactory.getLogger(ExtractChunk.class);
    
    protected ExtractRow compareExtractRow;
    
    public ExtractChunk(ISymmetricEngine engine, ICompareService compareService) {
        this.engine = engine;
        this.compareService = compareService;
        this.compareExtractRow = new ExtractRow(engine, compareService);
    }
    
    /**
     * Runs on either side; isSource picks the source or target table name, row count and timing
     * fields of status.
     */
    public void extract(CompareTableStatus status, List<Chunk> remoteChunks, boolean isSource, ProcessInfo processInfo) {           
        processInfo.setStatus(ProcessInfo.ProcessStatus.PROCESSING);
        IStagedResource resourceIn = findResource(status, "row");
        // The row file is reused only when it exists and is marked DONE; otherwise rows are
        // extracted again and the resource is looked up afresh.
        if (resourceIn == null || !resourceIn.exists() || resourceIn.getState() != IStagedResource.State.DONE) {
            compareExtractRow.extract(status, isSource, processInfo);
            resourceIn = findResource(status, "row");
            processInfo.setCurrentDataCount(0);
            processInfo.incrementBatchCount();
        } 

        String tableName = isSource ? status.getSourceTableName() : status.getTargetTableName();
        IStagedResource resourceOut = createResource(status, "chunk");
        long rowCount = isSource ? status.getSourceRowCount() : status.getTargetRowCount();
        long chunkSize = this.getChunkSize(rowCount);
        // Timing starts after any row extraction, so the chunk millis cover only the chunking
        // pass.
        long ts = System.currentTimeMillis();
        long count = 0;

        log.info("Chunking compare request {} for table {} using chunk size {}", 
                new Object[] { status.getNodeCompareIdStep(), tableName, chunkSize });
        
        // The reader and writer close through try-with-resources, and the finally block also
        // closes both staged resources when writing fails.
        try (CsvReader reader = CsvUtils.getCsvReaderDquote(new InputStreamReader(resourceIn.getInputStream()));
                CsvWriter writer = new CsvWriter(resourceOut.getOutputStream(), ',', Charset.defaultCharset())) {
           Checksum checksum = getChecksumAlgo(status.getCompareRequest());
           if (remoteChunks != null && remoteChunks.size() > 0) {
               count = extractUsingRemoteChunks(reader, writer, checksum, chunkSize, remoteChunks, processInfo);
           } else {
               count = extractChunks(reader, writer, checksum, chunkSize, processInfo);
           }
           
           writer.write("stats_columns");
           if (isSource) {
               writer.writeRecord(new String[] { "sourceChunkMillis" });
           } else {
               writer.writeRecord(new String[] { "targetChunkMillis" });
           }
           writer.write("stats");
           if (isSource) {
               writer.writeRecord(new String[] { String.valueOf(status.getSourceChunkMillis()) });
           } else {
               writer.writeRecord(new String[] { String.valueOf(status.getTargetChunkMillis()) });
           }
        } catch (IOException e) {
            throw new IoException(e);
        } finally {
            resourceIn.close();
            resourceOut.close();
        }
        // Reached only when nothing was thrown, because an IOException is rethrown as IoException,
        // so a DONE chunk file was fully written.
        resourceOut.setState(IStagedResource.State.DONE);
        long chunkMillis = System.currentTimeMillis() - ts;
        if (isSource) {
            status.setSourceChunkMillis(chunkMillis);
        } else {
            status.setTargetChunkMillis(chunkMillis);
        }
        
        // chunkMillis/1000 is integer division, so 1999 ms is logged as 1 second.
        log.info("Chunked {} rows for compare request {} for table {} in {} seconds", 
                new Object[] { count, status.getNodeCompareIdStep(), tableName, chunkMillis/1000 });
    }
    
    /**
     * Reads row records laid out as "cs", row checksum, key values, and adds each row checksum
     * into checksum. It writes a chunk each time maxChunkSize rows have been summed, and skips
     * records that are not "cs" rows. Splitting stops once chunkCount reaches MAX_CHUNK_COUNT, so
     * the last chunk takes every remaining row. With maxChunkSize 3 and 7 rows, rows 1–3 and 4–6
     * form full chunks and row 7 becomes the closing partial chunk.
     */
    protected long extractChunks(CsvReader reader,
            CsvWriter writer, Checksum checksum, long maxChunkSize, ProcessInfo processInfo) throws IOException {
        long count = 0, chunkCount = 1, currentChunkSize = 0;
        String[] startTokens = null, lastTokens = null;
        while (reader.readRecord()) {
            String[] tokens = reader.getValues();
            if (tokens[0].equals("cs")) {
                updateChecksum(checksum, tokens[1]);
                if (++currentChunkSize == maxChunkSize && chunkCount < CompareConstants.MAX_CHUNK_COUNT) {
                    writeChunk(writer, checksum, startTokens, tokens, 2);
                    // Reset so the next chunk's checksum covers only its own rows.
                    checksum.reset();
                    chunkCount++;
                    currentChunkSize = 0;
                } else if (currentChunkSize == 1) {  
                    startTokens = tokens;
                }
                count++;
                processInfo.incrementCurrentDataCount();
                lastTokens = tokens;
            }
        }

        // Clean up last possible partial chunk
        if (currentChunkSize > 0) {
            writeChunk(writer, checksum, startTokens, lastTokens, 2);
        }
        
        return count;
    }

    /**
     * Walks the local rows and the remote chunk list together, relying on both being in the same
     * key order. Each remote chunk is written with its own start and end keys, so both sides can
     * match checksums range by range. Local rows that fall before the next remote chunk, or after
     * the last one, are gathered into an extra chunk that spans their first to last key.
     */
    protected long extractUsingRemoteChunks(CsvReader reader,
            CsvWriter writer, Checksum checksum, long maxChunkSize, List<Chunk> remoteChunks, ProcessInfo processInfo) throws IOException  {
        Comparator<String[]> comparator = new ArrayComparator(0);
        Iterator<Chunk> iterator = remoteChunks.iterator();
        Chunk chunk = iterator.hasNext() ? iterator.next() : null;
        String[] extraChunkStartPkValues = null, extraChunkEndPkValues = null;
        reader.readRecord();
        String[] tokens = reader.getValues();
        boolean inChunk = false;
        long count = 0;
        
        // An empty value array is taken as the end of the local rows; the loop goes on until both
        // local rows and remote chunks are used up.
        while (tokens.length != 0 || chunk != null) {
            // Records that are not "cs" rows or that carry no key values fall to the last branch
            // and are skipped.
            if (tokens.length > 2 && tokens[0].equals("cs")) {
                String[] pkValues = ArrayUtils.subarray(tokens, 2, tokens.length);
                if (inChunk) {
                    // Example with a chunk ending at key 10: key 9 is summed and read past; key 10
                    // is summed and also closes the chunk; key 12 closes the chunk without being
                    // read, so it is tested again against the next remote chunk.
                    int compare = Objects.compare(pkValues, chunk.getEndPkValues(), comparator);
                    if (compare <= 0) {
                        updateChecksum(checksum, tokens[1]);
                        reader.readRecord();
                        tokens = reader.getValues();
                        count++;
                        processInfo.incrementCurrentDataCount();
                    }
                    
                    if (compare >= 0) {
                        writeChunk(writer, checksum, chunk.getStartPkValues(), chunk.getEndPkValues(), 0);
                        checksum.reset();
                        chunk = iterator.hasNext() ? iterator.next() : null;
                        inChunk = false;
                    }
                } else {
                    // With no remote chunks left, compare is -1, so every remaining row joins the
                    // extra chunk.
                    int compare = chunk == null ? -1 : Objects.compare(pkValues, chunk.getStartPkValues(), comparator);
                    if (compare < 0) {
                        if (extraChunkStartPkValues == null) {
                            extraChunkStartPkValues = pkValues;
                        }
                        extraChunkEndPkValues = pkValues;
                        reader.readRecord();
                        tokens = reader.getValues();
                        count++;
                        processInfo.incrementCurrentDataCount();
                    } else {
                        // The row is not consumed here; the next pass tests it against this
                        // chunk's end key.
                        inChunk = true;
                        // Pending extra rows all sort before this chunk, so they are written first
                        // to keep the records in key order.
                        if (extraChunkStartPkValues != null) {
                            writeChunk(writer, checksum, extraChunkStartPkValues, extraChunkEndPkValues, 0);
                            extraChunkEndPkValues = null;
                            extraChunkStartPkValues = null;
                        }
                    }                    
                }
            } else if (tokens.length == 0) {
                // The local rows ran out, so each remaining remote chunk is written with the rows
                // summed so far, after any pending extra chunk that sorts before it.
                if (extraChunkStartPkValues != null) {
                    writeChunk(writer, checksum, extraChunkStartPkValues, extraChunkEndPkValues, 0);
                    extraChunkEndPkValues = null;
                    extraChunkStartPkValues = null;
                }
                // chunk is non-null here, because the loop only continues on empty tokens while a
                // remote chunk remains.
                writeChunk(writer, checksum, chunk.getStartPkValues(), chunk.getEndPkValues(), 0);
                checksum.reset();
                chunk = iterator.hasNext() ? iterator.next() : null;
                inChunk = false;
            } else {
                reader.readRecord();
                tokens = reader.getValues();
            }
        }
        
        // Writes extra rows that sorted after the last remote chunk.
        if (extraChunkStartPkValues != null) {
            writeChunk(writer, checksum, extraChunkStartPkValues, extraChunkEndPkValues, 0);
        }
        return count;
    }

    /**
     * Writes one chunk record: "cs", the checksum value, then the start and end key values from
     * pkValuesIndex onward. Raw row tokens use index 2, which skips the marker and row checksum,
     * and arrays of key values only use index 0.
     */
    protected void writeChunk(CsvWriter writer, Checksum checksum, String[] startPkValues,
            String[] endPkValues, int pkValuesIndex) throws IOException {
        writer.write("cs");
        writer.write(String.valueOf(checksum.getValue()));
        writeTokens(writer, startPkValues, pkValuesIndex);
        writeTokens(writer, endPkValues, pkValuesIndex);
        writer.endRecord();
    }

    protected void writeTokens(CsvWriter writer, String[] tokens, int index) throws IOException {
        for (int i = index; i < tokens.length; i++) {
            writer.write(tokens[i]);
        }
    }
}
