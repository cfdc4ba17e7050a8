// Stand-in for the host engine's transforms: where a transform runs, when a batch is extracted or when it is loaded.
package org.norsator.symmetric.io.data.transform;

public enum TransformPoint {
    EXTRACT, LOAD
}
