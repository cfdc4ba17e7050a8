/*
 * Narrows the sorted row file of one side to the rows whose keys fall inside the chunks listed as
 * different for the request. The chunk file must exist and be in DONE state. Otherwise a warning
 * is logged, and on the source side only, the status is set to level "C" and status "NE" and
 * saved. The selected chunks and the key-sorted rows are walked together in filterWrite. The stats
 * records from the input are copied through, and a record with the filter time is added before the
 * output is marked DONE.
 */
package com.norsator.symmetric.compare;

import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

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

public class ExtractRowFiltered extends AbstractCompare {
    
    final protected Logger log = LoggerFactory.getLogger(ExtractRowFiltered.class);
    
    public ExtractRowFiltered(ISymmetricEngine engine, ICompareService compareService) {
        this.engine = engine;
        this.compareService = compareService;
    }

    public void extract(CompareTableStatus status, boolean isSource, ProcessInfo processInfo) {        
        IStagedResource resourceChunks = findResource(status, "chunk");
        
        if (resourceChunks != null && resourceChunks.exists() && 
                resourceChunks.getState() == IStagedResource.State.DONE) {
            
            processInfo.setStatus(ProcessInfo.ProcessStatus.EXTRACTING);
            
            List<Chunk> chunks = new ArrayList<>();
            try {
                List<Chunk> allChunks = new ArrayList<>();
                Chunk.readChunksAndStats(resourceChunks, allChunks, null);

                // Numeric items are 1-based, so "3" picks index 2. On the source side, "B" adds
                // the first chunk and raises the offset to 0, so "B,3" picks indexes 0 and 3. "E"
                // adds the last chunk. On the target side, "B" and "E" are ignored and the offset
                // stays at -1, as are any other non-numeric items.
                int offset = -1;
                for (String chunkItem : status.getChunkDiffList().split(",")) {
                    try {
                        int chunkNum = Integer.parseInt(chunkItem);
                        chunks.add(allChunks.get(chunkNum+offset));
                    } catch (NumberFormatException ex) {
                        if (isSource) {
                            if (chunkItem.equals("B")) {
                                chunks.add(allChunks.get(0));
                                offset++;
                            } else if (chunkItem.equals("E")) {
                                chunks.add(allChunks.get(allChunks.size()-1));
                            }
                        }
                    }
                }
            } catch (IOException ex) {
                throw new IoException(ex);
            }
            
            log.info("Filtering rows by {} chunks for compare request {}",
                    chunks.size(), status.getNodeCompareIdStep());
            
            IStagedResource resourceIn = findResource(status, "row");
            IStagedResource resourceOut = createResource(status, "row-filtered");

            long ts = System.currentTimeMillis();
            long rowFilterMillis = 0;
            long count = 0;
            try (CsvReader reader = CsvUtils.getCsvReaderDquote(new InputStreamReader(resourceIn.getInputStream()));
                    CsvWriter writer = new CsvWriter(resourceOut.getOutputStream(), ',', Charset.defaultCharset())) {
                count = filterWrite(reader, writer, chunks, processInfo);
                rowFilterMillis = System.currentTimeMillis() - ts;
                writer.write("stats_columns");
                if (isSource) {
                    status.setSourceRowFilterMillis(rowFilterMillis);
                    writer.writeRecord(new String[] {"sourceRowFilterMillis"});
                    writer.write("stats");
                    writer.writeRecord(new String[] {String.valueOf(status.getSourceRowFilterMillis())});
                } else {
                    status.setTargetRowFilterMillis(rowFilterMillis);
                    writer.writeRecord(new String[] {"targetRowFilterMillis"});
                    writer.write("stats");
                    writer.writeRecord(new String[] {String.valueOf(status.getTargetRowFilterMillis())});
                }
            } catch (IOException ex) {
                throw new IoException(ex);
            } finally {
                // Both resources are closed even on failure, and the output is marked DONE only
                // after filterWrite and the stats records finish without an exception.
                resourceIn.close();
                resourceOut.close();   
            }
            resourceOut.setState(IStagedResource.State.DONE);
            log.info("Filtered {} rows for compare request {} in {} seconds", 
                    count, status.getNodeCompareIdStep(), rowFilterMillis/1000);
            
        } else {
            log.warn("Compare request {} is missing chunk file to filter rows", status.getNodeCompareIdStep());
            if (isSource) {
                status.setLevel("C");
                status.setStatus("NE");
                compareService.updateCompareTableStatus(status);
            }
        }
    }
    
    /**
     * Walks rows and chunks together, assuming both are in ascending key order. Rows before the
     * current chunk's start are dropped, and rows from its start to its end, inclusive, are
     * written. A row past the end moves to the next chunk without being consumed, so it is checked
     * again. The count includes dropped rows. With chunk 5..9 and rows 3, 5, 9, 12, row 3 is
     * dropped, rows 5 and 9 are written, the chunks run out, and the count is 3.
     */
    protected long filterWrite(CsvReader reader, CsvWriter writer, List<Chunk> chunks, ProcessInfo processInfo) throws IOException {
        long count = 0;
        Comparator<String[]> comparator = new ArrayComparator(0);
        
        Iterator<Chunk> iterator = chunks.iterator();

        Chunk chunk = null;
        if (iterator.hasNext()) {
            chunk = iterator.next();
        }
        // The first record is read before the loop. An empty values array ends both loops, which
        // also covers an empty input file.
        reader.readRecord();
        String[] tokens = reader.getValues();
        boolean foundStats = false;
        
        while (tokens.length != 0 && chunk != null) {
            // Row records need a tag plus at least one value after the checksum. Other records are
            // not compared, and only stats records among them are copied.
            if (tokens.length > 2 && (tokens[0].equals("cs") || tokens[0].equals("if"))) {
                String[] pkValues = ArrayUtils.subarray(tokens, 2, tokens.length);
                
                int compareStart = Objects.compare(pkValues, chunk.getStartPkValues(), comparator);
                int compareEnd = Objects.compare(pkValues, chunk.getEndPkValues(), comparator);
                
                if (compareStart < 0) {
                    reader.readRecord();
                    tokens = reader.getValues();
                    count++;
                    processInfo.incrementCurrentDataCount();
                } else if (compareEnd <= 0) {
                    writer.writeRecord(tokens);
                    reader.readRecord();
                    tokens = reader.getValues();
                    count++;
                    processInfo.incrementCurrentDataCount();
                    // A row equal to the chunk's end closes that chunk right away, so the next row
                    // is compared against the following chunk.
                    if (compareEnd == 0) {
                        chunk = iterator.hasNext() ? iterator.next() : null;
                    }
                } else {
                    chunk = iterator.hasNext() ? iterator.next() : null;
                }
            } else {
                if (tokens[0].equals("stats_columns") || tokens[0].equals("stats")) {
                    writer.writeRecord(tokens);
                    foundStats = true;
                }
                reader.readRecord();
                tokens = reader.getValues();
            }
        }
        
        // When the chunks run out before the stats records are reached, the rest of the file is
        // read only to copy those records, and no further rows are counted.
        if (!foundStats) {
            while (tokens.length > 0) {
                if (tokens[0].equals("stats_columns") || tokens[0].equals("stats")) {
                    writer.writeRecord(tokens);
                }
                reader.readRecord();
                tokens = reader.getValues();
            }
        }
        return count;
    }
}
