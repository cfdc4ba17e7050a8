// Stand-in for the host engine's staging: one staged file (or, while small, memory buffer) of batch or other data.
package org.norsator.symmetric.io.stage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public interface IStagedResource {

    enum State {
        CREATE("create"), DONE("done");

        private final String extensionName;

        State(String extensionName) {
            this.extensionName = extensionName;
        }

        public String getExtensionName() {
            return extensionName;
        }
    }

    String getPath();

    State getState();

    void setState(State state);

    File getFile();

    boolean exists();

    boolean isFileResource();

    long getSize();

    long getLastUpdateTime();

    void refreshLastUpdateTime();

    BufferedReader getReader();

    BufferedWriter getWriter(long threshold);

    InputStream getInputStream();

    OutputStream getOutputStream();

    OutputStream getOutputStream(boolean append);

    void close();

    void closeReaders();

    boolean delete();

    void reference();

    void dereference();

    boolean isInUse();
}
