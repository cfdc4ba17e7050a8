// Stand-in for the host engine's listener of the data count of a running process.
package org.norsator.extension;

public interface IProcessInfoListener {

    void changeDataCount(long totalDataCount, long currentDataCount);
}
