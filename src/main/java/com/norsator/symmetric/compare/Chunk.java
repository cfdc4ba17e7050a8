/*
 * Holds one chunk of a table as its first and last primary-key values plus a checksum, and parses
 * a staged CSV file into such chunks. readChunksAndStats walks each record. It keeps the last
 * stats_columns row so later stats rows can become name/value pairs, and turns each cs row into a
 * Chunk through readChunk.
 */
package com.norsator.symmetric.compare;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.norsator.symmetric.csv.CsvReader;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.stage.IStagedResource;

public class Chunk {

    private String[] startPkValues;

    private String[] endPkValues;
    
    private long checksum;

    public Chunk(String[] startPkValues, String[] endPkValues,long checksum) {
        this.startPkValues = startPkValues;
        this.endPkValues = endPkValues;
        this.checksum = checksum;
    }

    public String[] getStartPkValues() {
        return startPkValues;
    }

    public String[] getEndPkValues() {
        return endPkValues;
    }
    
    public long getChecksum() {
        return checksum;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("startPkValues", startPkValues).append("endPkValues", endPkValues)
                .append("checksum", checksum).toString();
    }

    public static void readChunksAndStats(IStagedResource resource, List<Chunk> chunks, 
            Map<String, Object> statMap) throws IOException {
        try (CsvReader reader = CsvUtils
                .getCsvReaderDquote(new InputStreamReader(resource.getInputStream()))) {
            String[] statsColumns = null;
            while (reader.readRecord()) {
                String[] tokens = reader.getValues();
                if (tokens.length > 1) {
                    // A stats row is read against the last stats_columns row, so that header must
                    // come earlier in the file.
                    if ("stats_columns".equals(tokens[0])) {
                        statsColumns = tokens;
                    } else if ("stats".equals(tokens[0]) && statMap != null) {
                        for (int i = 1; i < tokens.length; i++) {
                            statMap.put(statsColumns[i], tokens[i]);
                        }
                    } else if ("cs".equals(tokens[0]) && tokens.length > 2) {
                        chunks.add(readChunk(tokens));
                    }
                }
            }
        } finally {
            // The staged resource is closed here as well as the reader, whether or not reading
            // fails.
            resource.close();
        }
    }

    protected static Chunk readChunk(String[] tokens) {
        // Tokens are cs, checksum, start keys, then end keys. For example, 6 tokens give pkCount
        // 2, so the start keys are tokens[2..3] and the end keys are tokens[4..5], because
        // subarray ends are exclusive.
        int pkCount = (tokens.length - 2) / 2;
        int pk1Start = 2;
        int pk1End = pk1Start + pkCount;
        int pk2Start = pk1End;
        int pk2End = tokens.length;

        return new Chunk(ArrayUtils.subarray(tokens, pk1Start,
                pk1End), ArrayUtils.subarray(tokens, pk2Start,
                        pk2End), Long.parseLong(tokens[1]));
    }
}
