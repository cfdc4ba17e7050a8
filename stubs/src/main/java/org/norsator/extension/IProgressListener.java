// Stand-in for the host engine's listener of a long task's progress.
package org.norsator.extension;

public interface IProgressListener {

    void checkpoint(String name, int current, int total);
}
