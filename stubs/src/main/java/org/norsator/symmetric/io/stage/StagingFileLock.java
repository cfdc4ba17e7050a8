// Stand-in for the host engine's staging: a lock file beside a staged batch while it is being extracted.
package org.norsator.symmetric.io.stage;

import java.io.File;
import java.io.IOException;

public class StagingFileLock {

    protected File lockFile;

    protected boolean acquired;

    public StagingFileLock(File lockFile) {
        this.lockFile = lockFile;
        try {
            lockFile.getParentFile().mkdirs();
            this.acquired = lockFile.createNewFile();
        } catch (IOException e) {
            this.acquired = false;
        }
    }

    public boolean isAcquired() {
        return acquired;
    }

    public File getLockFile() {
        return lockFile;
    }

    public void releaseLock() {
        if (acquired && lockFile.delete()) {
            acquired = false;
        }
    }
}
