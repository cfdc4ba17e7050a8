/*
 * Orders compare statuses by last update time ascending, breaking ties by step number so that the
 * lower step sorts first.
 */
package com.norsator.symmetric.compare;

import com.norsator.symmetric.console.model.CompareTableStatus;

import java.util.Comparator;

public class CompareTableStatusComparator implements Comparator<CompareTableStatus> {

    @Override
    public int compare(CompareTableStatus x, CompareTableStatus y) {
        int compare = x.getLastUpdateTime().compareTo(y.getLastUpdateTime());
        if (compare == 0) {
            compare = x.getStepNumber() > y.getStepNumber() ? 1 : (x.getStepNumber() < y.getStepNumber() ? -1 : 0);
        }
        return compare;
    }

}
