// Stand-in for the Ace editor add-on's selection (de.f0rce:ace): start and end as offsets into the text.
package de.f0rce.ace.util;

import java.io.Serializable;

public class AceSelection implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int startIndex;

    private final int endIndex;

    public AceSelection(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
