package com.norsator.symmetric.log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents a marker used to find the beginning of a sequence of changes in
 * the change log.
 */
public class LogMarker {
    private static final int MAX_XIDS_TO_LOG = 20;
    private static final String ELEMENT_SEPARATOR = ",";
    private static final String SUB_ELEMENT_SEPARATOR = ":";

    private String xid;
    private long startId;

    public LogMarker(String xid, long startId) {
        this.xid = xid;
        this.startId = startId;
    }

    /**
     * Convert a collection of log markers to a string
     *
     * @param markers
     *            The log markers to convert
     * @return A string representation of the markers
     */
    public static String encode(Collection<LogMarker> markers) {
        // Writes comma-separated xid:startId pairs, e.g. markers (a, 5) and (b, 9) give "a:5,b:9".
        // A null collection gives an empty string.
        StringBuilder sb = new StringBuilder();
        if (markers != null) {
            for (LogMarker marker : markers) {
                if (sb.length() != 0) {
                    sb.append(ELEMENT_SEPARATOR);
                }
                sb.append(marker.getXid())
                        .append(SUB_ELEMENT_SEPARATOR)
                        .append(marker.getStartId());
            }
        }
        return sb.toString();
    }

    /**
     * Decode the string into a collection of {@link LogMarker} objects.
     *
     * @param markers
     *            A string representation of the markers
     * @return The collection of markers
     */
    public static Collection<LogMarker> decode(String markers) {
        List<LogMarker> list = new ArrayList<>();
        // Null or colon-free input gives an empty list. Order follows the string, and repeated
        // xids are all kept.
        if (markers != null && markers.contains(SUB_ELEMENT_SEPARATOR)) {
            for (String xidDataId : markers.split(ELEMENT_SEPARATOR)) {
                String[] tokens = xidDataId.split(SUB_ELEMENT_SEPARATOR);
                // The second field must be numeric, or parseLong throws NumberFormatException.
                list.add(new LogMarker(tokens[0], Long.parseLong(tokens[1])));
            }
        }
        return list;
    }

    /** Convert the given collection of log markers to a string */
    public static <T> String toString(Collection<T> logMarkers) {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        for (T obj : logMarkers) {
            // Pre-incremented counter: at most 19 markers are listed before "...".
            if (++count >= MAX_XIDS_TO_LOG) {
                sb.append("...");
                break;
            }
            if (count != 1) {
                sb.append(", ");
            }
            sb.append(obj.toString());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return xid + SUB_ELEMENT_SEPARATOR + startId;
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
