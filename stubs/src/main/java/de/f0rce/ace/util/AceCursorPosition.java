// Stand-in for the Ace editor add-on's cursor position (de.f0rce:ace): zero-based row and column.
package de.f0rce.ace.util;

import java.io.Serializable;

public class AceCursorPosition implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int row;

    private final int column;

    public AceCursorPosition(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }
}
