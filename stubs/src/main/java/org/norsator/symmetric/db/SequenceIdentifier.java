// Stand-in for the host engine's names of the sequences it keeps.
package org.norsator.symmetric.db;

public enum SequenceIdentifier {
    DATA("data_id"), TRIGGER_HIST("trigger_hist_id"), OUTGOING_BATCH("batch_id"), REQUEST("load_id");

    private final String sequenceName;

    SequenceIdentifier(String sequenceName) {
        this.sequenceName = sequenceName;
    }

    public String getSequenceName() {
        return sequenceName;
    }
}
