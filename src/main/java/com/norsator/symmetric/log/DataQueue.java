/*
 * Queues the DataObject items of one transaction id, first in a LinkedList and then, once the item
 * count reaches a threshold, in a staged file holding one Gson JSON line per item. After the swap,
 * add appends lines, and poll and peek read the file through a one-item read-ahead kept in
 * nextData. The reader and the writer are never open together: opening one closes the other, and
 * closing either also clears nextData. findDataQueue reopens a file left in staging for an id, and
 * destroy or clear deletes it.
 */
package com.norsator.symmetric.log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

import org.apache.commons.lang3.NotImplementedException;
import org.norsator.datasource.common.DataObject;
import org.norsator.datasource.common.Element;
import org.norsator.exception.IoException;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataQueue implements Queue<DataObject> {

    private final static Logger log = LoggerFactory.getLogger(DataQueue.class);

    protected IStagingManager stagingManager;

    protected String xid;

    protected LinkedList<DataObject> queue = new LinkedList<>();

    /**
     * Count of in-memory items at which add moves everything to the file; with 3, the third add
     * swaps. It stays 0 for a queue rebuilt from staging, which starts in file mode and never
     * swaps.
     */
    protected int maxQueueThreshold;

    /**
     * While true, every add, poll, peek, size and isEmpty call goes through the file; only clear
     * and destroy set it back.
     */
    protected boolean usingFile;

    protected IStagedResource resource;
    
    protected BufferedWriter fileWriter;
    
    protected Gson gson;
    
    protected BufferedReader fileReader;
    
    /**
     * The next item read ahead from the file, or null when nothing has been read yet or the file
     * is at its end.
     */
    protected DataObject nextData;
    
    public DataQueue(IStagingManager stagingManager, String xid, int maxQueueThreshold) {
        this.stagingManager = stagingManager;
        this.xid = xid;
        this.maxQueueThreshold = maxQueueThreshold;
        // Both constructors register the same Element adapter, so lines written by add and
        // swapToFile are parsed back by readNextData with the same conversion.
        this.gson = new GsonBuilder().registerTypeAdapter(Element.class, new Element()).create();
    }

    /**
     * Used only by findDataQueue; stagingManager stays null, which is fine because add calls
     * swapToFile only in memory mode.
     */
    protected DataQueue(IStagedResource resource, String xid) {
        this.resource = resource;
        this.xid = xid;
        usingFile = true;
        this.gson = new GsonBuilder().registerTypeAdapter(Element.class, new Element()).create();
    }

    /**
     * Returns null when staging holds no "logminer" resource for this xid.
     */
    public static DataQueue findDataQueue(IStagingManager stagingManager, String xid) {
        DataQueue dataQueue = null;
        IStagedResource resource = stagingManager.find("logminer", xid);
        if (resource != null) {
            log.info("Loading open XID {} from staging", xid);
            dataQueue = new DataQueue(resource, xid);
        }
        return dataQueue;
    }

    @Override
    public boolean add(DataObject data) {
        if (usingFile) {
            writeLine(gson.toJson(data));
        } else {
            queue.add(data);
            // The size is checked after adding, so the item that reaches the threshold is written
            // to the file too.
            if (queue.size() >= maxQueueThreshold) {
                swapToFile();
            }
        }

        return true;
    }

    @Override
    public DataObject poll() {
        if (usingFile) {
            if (fileReader == null) {
                // A null reader means nothing has been read ahead yet, so the first item is loaded
                // before it is handed back.
                readNextData();
            }
            // The buffered item is returned and the next one is read ahead; at end of file both
            // become null, so poll returns null.
            DataObject removeData = nextData;
            readNextData();
            return removeData;
        } else {
            return queue.poll();
        }
    }
    
    protected void readNextData() {
        String line = readLine();
        if (line != null) {
            nextData = gson.fromJson(line, DataObject.class);
        } else {
            nextData = null;
        }
    }

    @Override
    public DataObject peek() {
        if (usingFile) {
            if (fileReader == null) {
                readNextData();
            }
            return nextData;
        } else {
            return queue.peek();
        }
    }

    @Override
    public boolean offer(DataObject data) {
        return add(data);
    }

    @Override
    public DataObject remove() {
        DataObject data = poll();
        if (data == null) {
            throw new NoSuchElementException();
        } else {
            return data;
        }
    }

    @Override
    public DataObject element() {
        DataObject data = peek();
        if (data == null) {
            throw new NoSuchElementException();
        } else {
            return data;
        }
    }

    @Override
    public void clear() {
        if (usingFile) {
            // Closes both streams, deletes the staged file and goes back to the in-memory list,
            // which is already empty after a swap.
            close();
            resource.delete();
            usingFile = false;
        } else {
            queue.clear();
        }
    }
    
    @Override
    public int size() {
        if (usingFile) {
            // In file mode only whether an item remains is known, so this returns 1 even when many
            // lines are left.
            return peek() == null ? 0 : 1;
        } else {
            return queue.size();
        }
    }

    @Override
    public boolean isEmpty() {
        if (usingFile) {
            return peek() == null;
        } else {
            return queue.isEmpty();
        }
    }

    @Override
    public boolean remove(Object object) {
        throw new NotImplementedException();
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        throw new NotImplementedException();
    }

    @Override
    public boolean addAll(Collection<? extends DataObject> collection) {
        throw new NotImplementedException();
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        throw new NotImplementedException();
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        throw new NotImplementedException();
    }

    @Override
    public boolean contains(Object object) {
        throw new NotImplementedException();
    }

    @Override
    public Iterator<DataObject> iterator() {
        throw new NotImplementedException();
    }

    @Override
    public Object[] toArray() {
        throw new NotImplementedException();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        throw new NotImplementedException();
    }

    protected void swapToFile() {
        try {
            log.info("Swapping XID {} to disk", xid);
            usingFile = true;
            resource = stagingManager.create("logminer", xid);
            resource.setState(IStagedResource.State.DONE);
            File file = resource.getFile();
            // Missing parent directories are created first, since FileOutputStream cannot open a
            // file in a directory that does not exist.
            file.getParentFile().mkdirs();
            // The file is opened without append, so it is written from scratch; the loop then
            // drains the list in FIFO order, leaving it empty.
            fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),
                    StandardCharsets.UTF_8.name()));
            DataObject data = null;
            while ((data = queue.poll()) != null) {
                fileWriter.write(gson.toJson(data));
                fileWriter.newLine();
            }
            fileWriter.flush();
        } catch (IOException ex) {
            throw new IoException(ex);
        }
    }

    protected void writeLine(String line) {
        try {
            // Writing closes any open reader, which also drops nextData, so the next read opens
            // the file again from its start.
            if (fileReader != null) {
                closeFileReader();
            }
            if (fileWriter == null) {
                // Append mode keeps the lines already in the file.
                fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(resource.getFile(), true),
                        StandardCharsets.UTF_8.name()));
            }
            fileWriter.write(line);
            fileWriter.newLine();
            // Each line is flushed at once, so a reader opened later sees it.
            fileWriter.flush();
        } catch (IOException ex) {
            throw new IoException(ex);
        }
    }

    protected String readLine() {
        try {
            // Closing the writer flushes and releases the file before it is opened for reading.
            if (fileWriter != null) {
                closeFileWriter();
            }
            if (fileReader == null) {
                fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(resource.getFile()),
                        StandardCharsets.UTF_8.name()));
            }
            // Returns null at end of file, which readNextData turns into a null nextData.
            return fileReader.readLine();
        } catch (IOException ex) {
            throw new IoException(ex);
        }
    }

    /**
     * Unlike clear, deletes the staged resource whenever one exists, even when the queue is back
     * in memory mode.
     */
    public void destroy() {
        close();
        if (resource != null) {
            resource.delete();
        }
        usingFile = false;
    }

    public void close() {
        closeFileReader();
        closeFileWriter();
    }
    
    protected void closeFileReader() {
        if (fileReader != null) {
            try {
                fileReader.close();
            } catch (IOException e) {
                log.warn("Failed to close reader", e);
            }
            fileReader = null;
        }
        // Cleared even when no reader was open, so a later peek cannot return a stale item.
        nextData = null;
    }
    
    protected void closeFileWriter() {
        if (fileWriter != null) {
            try {
                fileWriter.close();
            } catch (IOException e) {
                log.warn("Failed to close writer", e);
            }
            fileWriter = null;
        }
        nextData = null;
    }

    public String getXid() {
        return xid;
    }

    @Override
    public String toString() {
        // The file path is shown only in file mode; the queue shown is the in-memory list, which
        // is empty after a swap.
        return "xid=" + xid + ", maxQueueThreshold=" + maxQueueThreshold + ", usingFile=" + usingFile + ", resource="
                + (usingFile ? resource.getFile().toString() : null) + ", queue=" + queue.toString();
    }
}
