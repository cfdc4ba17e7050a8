/*
 * Orders string arrays element by element from a fixed start index; an empty array sorts after a
 * non-empty one, and a null element sorts before a non-null one.
 */
package com.norsator.symmetric.compare;

import java.util.Comparator;

public class ArrayComparator implements Comparator<String[]> {
    
    int startIndex;
    public ArrayComparator(int startIndex) {
        this.startIndex = startIndex;
    }

    public int compare(String[] x, String[] y) {
        int compareTo = 0;
        if (x.length == 0) {
            compareTo = 1;
        } else if (y.length == 0) {
            compareTo = -1;
        }
        // The loop stops at the shorter length, so ["a"] and ["a","b"] compare as 0.
        for (int i = startIndex; compareTo == 0 && i < x.length && i < y.length; i++) {
            if (x[i] == null) {
                compareTo = -1;
            } else if (y[i] == null) {
                compareTo = 1;
            } else {
                compareTo = x[i].compareTo(y[i]); 
            } 
        }
        return compareTo;
    }
}
