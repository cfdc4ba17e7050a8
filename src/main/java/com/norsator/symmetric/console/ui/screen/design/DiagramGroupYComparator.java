/*
 * Orders diagram groups by ascending y; Integer.compare avoids the overflow that subtraction could
 * cause.
 */
package com.norsator.symmetric.console.ui.screen.design;

import java.util.Comparator;

public class DiagramGroupYComparator implements Comparator<DiagramGroup> {

    @Override
    public int compare(DiagramGroup o1, DiagramGroup o2) {
        return Integer.compare(o1.getY(), o2.getY());
    }

}
