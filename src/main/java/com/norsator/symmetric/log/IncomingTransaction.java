package com.norsator.symmetric.log;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a transaction which came from a source node.
 *
 */
public class IncomingTransaction {
    /**
     * Caps the static toString listing; the counter is incremented before the check, so at most 19
     * elements appear before "...".
     */
    private static final int MAX_XIDS_TO_LOG = 20;
    private static final String ELEMENT_SEPARATOR = ",";
    private static final String SUB_ELEMENT_SEPARATOR = ":";
    private String xid;
    private String sourceNodeId;
    private Date createTime;

    /**
     * @param xid
     *            The transaction ID
     * @param sourceNodeId
     *            The source node ID
     */
    public IncomingTransaction(String xid, String sourceNodeId) {
        this.xid = xid;
        this.sourceNodeId = sourceNodeId;
        this.createTime = new Date();
    }

    public IncomingTransaction(String xid, String sourceNodeId, Date createTime) {
        this(xid, sourceNodeId);
        this.createTime = createTime;
    }

    /**
     * Convert a collection of {@link IncomingTransaction} objects to a string.
     *
     * @param objects
     *            The objects to convert
     * @return A string representation of the objects
     */
    public static String encode(Collection<IncomingTransaction> objects) {
        // Elements are joined with commas and fields with colons, e.g. xid 7, node 001, time 1000
        // gives "7:001:1000". A null collection gives an empty string, and every create time must
        // be non-null.
        StringBuilder sb = new StringBuilder();
        if (objects != null) {
            for (IncomingTransaction object : objects) {
                // A comma goes only before the second and later elements, so there is no leading
                // or trailing comma.
                if (sb.length() != 0) {
                    sb.append(ELEMENT_SEPARATOR);
                }
                sb.append(object.getXid())
                        .append(SUB_ELEMENT_SEPARATOR)
                        .append(object.getSourceNodeId());
                sb.append(SUB_ELEMENT_SEPARATOR)
                    .append(object.getCreateTime().getTime());
            }
        }
        return sb.toString();
    }

    /**
     * Decode a string to obtain a collection of {@link IncomingTransaction} objects.
     *
     * @param objects
     *            The string to decode
     * @return A map of objects keyed by transaction ID
     */
    public static Map<String, IncomingTransaction> decode(String objects) {
        Map<String, IncomingTransaction> map = new HashMap<>();
        // Null or colon-free input gives an empty map. Otherwise each element must hold three
        // colon-separated fields with a numeric third.
        if (objects != null && objects.contains(SUB_ELEMENT_SEPARATOR)) {
            for (String element : objects.split(ELEMENT_SEPARATOR)) {
                String[] tokens = element.split(SUB_ELEMENT_SEPARATOR);
                // Keyed by xid alone, so a later element with the same xid replaces the earlier
                // one.
                map.put(tokens[0], new IncomingTransaction(tokens[0], tokens[1], new Date(Long.parseLong(tokens[2]))));
            }
        }
        return map;
    }

    /** Convert the given collection of objects to a string */
    public static <T> String toString(Collection<T> objects) {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        for (T obj : objects) {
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
        // Same xid:node:millis form that encode writes for one element.
        return xid + SUB_ELEMENT_SEPARATOR + sourceNodeId + SUB_ELEMENT_SEPARATOR + createTime.getTime();
    }

    @Override
    public int hashCode() {
        // Equality and hash use only node and xid. The create time is ignored, so one transaction
        // seen at different times counts once in sets.
        return Objects.hash(sourceNodeId, xid);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        IncomingTransaction other = (IncomingTransaction) obj;
        return Objects.equals(sourceNodeId, other.sourceNodeId) && Objects.equals(xid, other.xid);
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public void setSourceNodeId(String sourceNodeId) {
        this.sourceNodeId = sourceNodeId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
