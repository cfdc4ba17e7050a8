/*
 * Shared codes and limits for the table compare: single-letter level codes, two-letter status
 * codes, staged file names, CSV record tags, checksum algorithm names and request parameter names.
 */
package com.norsator.symmetric.compare;

public class CompareConstants {
    
    public static final char CHAR_COMMA = ',';

    
    private CompareConstants() {
    }

    public static final byte[] BYTES_EMPTY = new byte[0];

    public static final int MAX_CHUNK_COUNT = 200;
    
    /**
     * 200 * 1,000,000 = 200,000,000, which fits in an int.
     */
    public static final int MAX_CHUNKS_REACHED_ROW_COUNT = MAX_CHUNK_COUNT * 1_000_000;

    /**
     * This also bounds the numbered repair files scanned when a repair resumes.
     */
    public static final int MAX_REPAIR_ATTEMPTS = 10;

    public static final String LEVEL_TABLE = "T";

    public static final String LEVEL_CHUNK = "C";

    public static final String LEVEL_ROW = "R";

    public static final String LEVEL_FIX = "F";

    public static final String STATUS_REQUEST = "RQ";

    public static final String STATUS_NEW = "NE";

    public static final String STATUS_SENT = "SE";

    public static final String STATUS_FIXED = "FI";

    public static final String STATUS_COMPLETE = "CO";

    public static final String STATUS_OK = "OK";

    public static final String STATUS_CANCEL = "CA";

    public static final String KEY_SEPARATOR = "|";

    public static final String FILE_TABLE_CHECKSUM = "table";

    public static final String FILE_ROW_UNSORTED = "row-unsorted";
    
    public static final String FILE_ROW_FILTERED = "row-filtered";

    public static final String FILE_ROW_CHECKSUM = "row";

    public static final String FILE_CHUNK_CHECKSUM = "chunk";

    public static final String FILE_REPAIR = "repair";

    /**
     * Appended to a file name for the copy received from the other node, as in chunk-remote.
     */
    public static final String SUFFIX_REMOTE = "-remote";
    
    /**
     * Tag at the start of a chunk checksum row in the staged CSV.
     */
    public static final String CSV_CHECKSUM = "cs";
    
    public static final String CSV_INFLIGHT = "if";

    public static final String ALGO_JAVA_CRC32 = "PureJavaCrc32";

    public static final String ALGO_ADLER32 = "Adler32";

    public static final String ALGO_XXHASH32 = "XXHash32";

    public static final String ALGO_CRC32 = "CRC32";
    
    public static final String PARAM_SOURCE_NODE_ID = "sourceNodeId";

    public static final String PARAM_COMPARE_ID = "compareId";

    public static final String PARAM_STEP_NUM = "stepNum";

    public static final String PARAM_LEVEL = "level";
    
    public static final String PARAM_DOWNLOAD = "download";

    /**
     * Marks an unmatched local chunk in the chunk diff list: B before the remote chunks run out,
     * and E after.
     */
    public static final String CHUNK_DIFF_BEGINNING = "B";

    public static final String CHUNK_DIFF_ENDING = "E";
}
