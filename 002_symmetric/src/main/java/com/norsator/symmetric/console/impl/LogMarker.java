package com.norsator.symmetric.console.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The LogMarker has a unique transaction ID and a starting system change number (SCN). 
 *  
 * There can be multiple markers active at any given point in the logs, which can be
 * combined in a List or Collection. The start SCN represents the earliest possible
 * start point for the log scanner to resume in oracle log.
 */
public class LogMarker {
    private static final int MAX_LISTED = 20;
    private static final String SEPARATOR = ",";
    private static final String XID_SEPARATOR = ":";
    private String xid; // XID String representation aligned with the LogMiner result set, typically looks like  "07001A0028500300"
    private long startId; // SCN to use as a start point for reading the transaction.

    public LogMarker(String xid, long startId){
        this.xid = xid;
        this.startId = startId;
    }
    /**
     * Writes "xid:scn" pairs joined by commas, e.g. "07001A0028500300:17405947". Null or empty
     * input gives "". An xid containing ":" or "," would not parse back.
     */
    public static String serializeMarkers(Collection<LogMarker> markers){
        StringBuilder sb = new StringBuilder();
        if (markers != null){
            for (LogMarker marker : markers) {
                if (sb.length() != 0) {
                    sb.append(SEPARATOR);
                }
                sb.append(marker.getXid()).append(XID_SEPARATOR).append(marker.getStartId());
            }
        }
        return sb.toString();
    }
    
    public static Collection<LogMarker> parseMarkers(String markers){
        List<LogMarker> list = new ArrayList<LogMarker>();
        // format of a marker is TransactionId:StartSCN
        // 07001A0028500300:17405947 
        // multiple are separated by commas.
        if ( markers!=null && markers.contains(XID_SEPARATOR)){
            for( String xidDataId : markers.split(SEPARATOR) ){
                String tokens[] = xidDataId.split(XID_SEPARATOR);
                list.add( new LogMarker(tokens[0], Long.parseLong(tokens[1])));
            }
        }
        return list;
    }
    
    /**
     * For large lists of LogMarker or String or any object in the collection,
     * we'll trim to simplify things.
     * @param logMarkers the objects to list
     * @return a comma separated summary
     */
    public static <T> String summarizeMarkers(Collection<T> logMarkers){
        int count =0;
        StringBuilder sb = new StringBuilder();
        for (T obj : logMarkers){
            count++;
            // "..." replaces the 20th item, so at most 19 are listed. A collection of exactly 20
            // shows 19 followed by "...".
            if (count >= MAX_LISTED){
                sb.append("...");
                break;
            }
            if (count != 1 ){
                sb.append(", ");
            }
            sb.append(obj.toString());
        }
        return sb.toString();
    }
    
    @Override
    public String toString(){
        // Same form as one entry of serializeMarkers.
        return xid + XID_SEPARATOR + startId;
    }
    public String getXid() {
        return xid;
    }
    public void setXid(String xid) {
        this.xid = xid;
    }
    public long getStartId() {
        return startId;
    }
    public void setStartId(long startId) {
        this.startId = startId;
    }
}
