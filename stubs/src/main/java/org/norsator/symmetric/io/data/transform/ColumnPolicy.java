// Stand-in for the host engine's transforms: whether a transform writes only the columns it names or all columns.
package org.norsator.symmetric.io.data.transform;

public enum ColumnPolicy {
    SPECIFIED, IMPLIED
}
