// Stand-in for the host's datasource library: a reader of a database's change log, one captured change at a time.
package org.norsator.datasource.common;

public interface ILogMiner {

    /** Starts reading at the options' start position. */
    void open();

    /** The next change, or null when the log holds no more for now. */
    DataObject readDataObject();

    /** The log position reached. */
    long getCurrentScn();

    /** Ends the current mining session and keeps the miner ready to open again. */
    void endMining();

    void close();
}
