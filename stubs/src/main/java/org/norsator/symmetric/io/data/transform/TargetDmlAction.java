// Stand-in for the host engine's transforms: what a transform does at the target when a row is deleted at the source.
package org.norsator.symmetric.io.data.transform;

public enum TargetDmlAction {
    DEL_ROW, UPD_ROW, INS_ROW, UPDATE_COL, NONE
}
