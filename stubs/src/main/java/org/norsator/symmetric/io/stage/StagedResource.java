// Stand-in for the host engine's staging: a staged resource kept under the staging folder as <path>.create while written and <path>.done once complete.
package org.norsator.symmetric.io.stage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class StagedResource implements IStagedResource {

    protected File directory;

    protected String path;

    protected File file;

    protected StagingManager stagingManager;

    protected State state;

    protected StringBuilder memoryBuffer;

    protected long lastUpdateTime;

    protected int references;

    protected BufferedWriter writer;

    protected OutputStream outputStream;

    protected List<AutoCloseable> readers = new ArrayList<>();

    public StagedResource(File directory, String path, StagingManager stagingManager) {
        this.directory = directory;
        this.path = path;
        this.stagingManager = stagingManager;
        File doneFile = buildFile(directory, path, State.DONE);
        if (doneFile.exists()) {
            this.state = State.DONE;
            this.file = doneFile;
        } else {
            this.state = State.CREATE;
            this.file = buildFile(directory, path, State.CREATE);
        }
        this.lastUpdateTime = file.exists() ? file.lastModified() : System.currentTimeMillis();
    }

    protected static File buildFile(File directory, String path, State state) {
        return new File(directory, path + "." + state.getExtensionName());
    }

    public String getPath() {
        return path;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        if (state != this.state) {
            File newFile = buildFile(directory, path, state);
            if (file.exists()) {
                close();
                newFile.delete();
                if (!file.renameTo(newFile)) {
                    throw new IllegalStateException("Could not rename " + file + " to " + newFile);
                }
            }
            file = newFile;
            this.state = state;
        }
        refreshLastUpdateTime();
    }

    public File getFile() {
        return file;
    }

    public boolean exists() {
        return file.exists() || (memoryBuffer != null && memoryBuffer.length() > 0);
    }

    public boolean isFileResource() {
        return file.exists();
    }

    public long getSize() {
        if (file.exists()) {
            return file.length();
        }
        return memoryBuffer == null ? 0 : memoryBuffer.length();
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void refreshLastUpdateTime() {
        lastUpdateTime = System.currentTimeMillis();
    }

    public BufferedReader getReader() {
        try {
            BufferedReader reader = file.exists() ? createReader()
                    : new BufferedReader(new StringReader(memoryBuffer == null ? "" : memoryBuffer.toString()));
            readers.add(reader);
            return reader;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected BufferedReader createReader() throws IOException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /** A writer that keeps up to threshold characters in memory before it moves them to the file. */
    public BufferedWriter getWriter(long threshold) {
        if (writer == null) {
            if (memoryBuffer == null) {
                memoryBuffer = new StringBuilder();
            }
            file.getParentFile().mkdirs();
            writer = createWriter(threshold);
        }
        return writer;
    }

    protected BufferedWriter createWriter(long threshold) {
        return new BufferedWriter(new ThresholdFileWriter(threshold, memoryBuffer, file));
    }

    public InputStream getInputStream() {
        try {
            InputStream in = file.exists() ? new FileInputStream(file)
                    : IOUtils.toInputStream(memoryBuffer == null ? "" : memoryBuffer.toString(), StandardCharsets.UTF_8);
            readers.add(in);
            return in;
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public OutputStream getOutputStream() {
        return getOutputStream(false);
    }

    public OutputStream getOutputStream(boolean append) {
        if (outputStream == null) {
            try {
                file.getParentFile().mkdirs();
                outputStream = new FileOutputStream(file, append);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        return outputStream;
    }

    public void close() {
        closeReaders();
        try {
            if (writer != null) {
                writer.close();
                writer = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        refreshLastUpdateTime();
    }

    public void closeReaders() {
        for (AutoCloseable reader : readers) {
            try {
                reader.close();
            } catch (Exception e) {
                // a reader that fails to close holds nothing more
            }
        }
        readers.clear();
    }

    public boolean delete() {
        close();
        boolean deleted = !file.exists() || file.delete();
        if (memoryBuffer != null) {
            memoryBuffer.setLength(0);
        }
        if (deleted && stagingManager != null) {
            stagingManager.removeResourcePath(path);
        }
        return deleted;
    }

    public void reference() {
        references++;
    }

    public void dereference() {
        references--;
    }

    public boolean isInUse() {
        return references > 0 || writer != null || outputStream != null || !readers.isEmpty();
    }

    @Override
    public String toString() {
        return file.getAbsolutePath();
    }
}
