/*
 * Orders compare requests by target node id, then by create time ascending, so each node's
 * requests sort oldest first.
 */
package com.norsator.symmetric.compare;

import com.norsator.symmetric.console.model.CompareRequest;

import java.util.Comparator;

public class CompareRequestComparator implements Comparator<CompareRequest> {

    public int compare(CompareRequest x, CompareRequest y) {
        int i = x.getTargetNodeId().compareTo(y.getTargetNodeId());
        return i == 0 ? x.getCreateTime().compareTo(y.getCreateTime()) : i;
    }
}
