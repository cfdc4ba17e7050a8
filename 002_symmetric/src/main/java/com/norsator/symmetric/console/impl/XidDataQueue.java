/*
 * Stores the data objects of one transaction id in FIFO order. It keeps them in a linked list
 * until the list reaches maxQueueThreshold entries, then moves them into a staged file of the
 * logminer category with one JSON object per line. After that swap, each add appends a line, and
 * each removal returns the current lookahead entry and then reads the next line. writeLine and
 * readLine close the other stream before using their own, and closing either stream clears
 * current. open() rebuilds a file-mode queue from an existing staged file, the Queue methods
 * delegate to enqueue, dequeue and head, and the bulk Collection methods throw
 * NotImplementedException.
 */
package com.norsator.symmetric.console.impl;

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
import org.norsator.exception.IoException;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XidDataQueue implements Queue {
    
    private static final Logger log = LoggerFactory.getLogger(XidDataQueue.class);
    
    protected IStagingManager stagingManager;
    
    protected String xid;
    
    protected LinkedList<DataObject> queue = new LinkedList<DataObject>();
    
    /**
     * Entry count at which enqueue moves the list to disk; the file-mode constructor leaves it at
     * 0.
     */
    protected int maxQueueThreshold;
    
    /**
     * Once true, entries live only in the staged file; swapToDisk drains the list when it sets
     * this.
     */
    protected boolean usingFile; 
    
    protected IStagedResource resource;
    
    protected BufferedWriter writer;
    
    protected Gson gson;
    
    protected BufferedReader reader;

    /**
     * One-entry lookahead in file mode: the entry that head() shows and dequeue() hands out next.
     * It is null at end of file or right after a stream is closed.
     */
    protected DataObject current;
    
    public XidDataQueue(IStagingManager stagingManager, String xid, int maxQueueThreshold) {
        this.stagingManager = stagingManager;
        this.xid = xid;
        this.maxQueueThreshold = maxQueueThreshold;
        // A DataValue instance is registered as the type adapter for DataValue, so values of that
        // type inside DataObject are serialized and parsed through it.
        GsonBuilder gsonBuilder = new GsonBuilder().registerTypeAdapter(DataValue.class, new DataValue());
        gson = gsonBuilder.create();
    }
    
    /**
     * Used by open(); it starts in file mode with no staging manager and a threshold of 0.
     */
    protected XidDataQueue(IStagedResource resource, String xid) {
        this.resource = resource;
        this.xid = xid;
        this.usingFile = true;
        GsonBuilder gsonBuilder = new GsonBuilder().registerTypeAdapter(DataValue.class, new DataValue());
        gson = gsonBuilder.create();        
    }
    
    public static XidDataQueue open(IStagingManager stagingManager, String xid) {
        XidDataQueue dataQueue = null;
        // Returns null when no staged file exists for this xid, so callers must check for null.
        IStagedResource resource = stagingManager.find("logminer", xid);
        if (resource != null) {
            log.info("Loading open XID {} from staging", xid);
            dataQueue = new XidDataQueue(resource, xid);
        }
        return dataQueue;
    }
    
    public boolean enqueue(DataObject data) {
        if (usingFile) {
            writeLine(gson.toJson(data));
        } else {
            queue.add(data);
            // With a threshold of 3, the third add makes the size 3, so all three entries go to
            // the file and the list empties. A threshold of 0 or less swaps on the very first add.
            if (queue.size() >= maxQueueThreshold) {
                swapToDisk();
            }
        }
        return true;
    }
    
    public DataObject dequeue() {
        if (usingFile) {
            // The first read opens the file and loads its first entry into current.
            if (reader == null) {
                readNext();
            }
            // Returns the loaded entry and reads ahead one line. Past the last line both are null,
            // so dequeue returns null rather than throwing.
            DataObject removeData = current;
            readNext();
            return removeData;            
        } else {
            return queue.poll();
        }
    }
    
    protected void readNext() {
        String line = readLine();
        if (line != null) {
            current = gson.fromJson(line, DataObject.class);
        } else {
            current = null;
        }        
    }
    
    public DataObject head() {
        if (usingFile) {
            if (reader == null) {
                readNext();
            }
            return current;
        } else {
            return queue.peek();
        }        
    }    
    
    public boolean offerData(DataObject data) {         
        return enqueue(data);
    }
    
    /**
     * Works like dequeue but throws NoSuchElementException when empty, as Queue.remove() requires.
     */
    public DataObject removeFirstData() {
        DataObject data = dequeue();
        if (data == null) {
            throw new NoSuchElementException();
        }
        return data;
    }
    
    public DataObject getHeadOrThrow() {
        DataObject data = head();
        if (data == null) {
            throw new NoSuchElementException();
        }
        return data;
    }
    
    @Override
    public void clear() {
        // Deletes the staged file and goes back to list mode; the list is already empty here,
        // because swapToDisk drained it.
        if (usingFile) {
            closeStreams();
            resource.delete();
            usingFile = false;
        } else {
            queue.clear();
        }
    }
    
    @Override
    public int size() {
        if (usingFile) {
            return head() == null ? 0 : 1;
        } else {
            return queue.size();
        }
    }
    
    @Override
    public boolean isEmpty() {
        if (usingFile) {
            // In file mode the queue is empty when no head entry can be read from the file.
            return head() == null;
        } else {
            return queue.isEmpty();
        }
    }    

    @Override
    public boolean remove(Object o) {
        throw new NotImplementedException();
    }

    @Override
    public boolean containsAll(Collection c) {
        throw new NotImplementedException();
    }

    @Override
    public boolean addAll(Collection c) {
        throw new NotImplementedException();
    }

    @Override
    public boolean removeAll(Collection c) {
        throw new NotImplementedException();
    }

    @Override
    public boolean retainAll(Collection c) {
        throw new NotImplementedException();
    }

    @Override
    public boolean contains(Object o) {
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
    public Object[] toArray(Object[] a) {
        throw new NotImplementedException();
    }      
    
    /**
     * Marks the new resource DONE and creates its parent directories, then drains the list into
     * the file oldest first so FIFO order holds. The writer stays open for later writeLine calls.
     */
    protected void swapToDisk() {
        try {
            log.info("Swapping XID {} to disk", this.xid);
            this.usingFile = true;
            resource = stagingManager.create("logminer", xid);
            resource.setState(IStagedResource.State.DONE);
            File file = resource.getFile();
            file.getParentFile().mkdirs();
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8.name()));
            DataObject data = null;
            while ((data = queue.poll()) != null) {
                writer.write(gson.toJson(data));
                writer.newLine();
            }
            writer.flush();            
        } catch (IOException ex) {
            // The checked IOException is wrapped in the unchecked IoException.
            throw new IoException(ex);
        }  
    }
    
    protected void writeLine(String line) {
        try {
            // Switching from reading to writing drops the reader and current, so the next read
            // reopens the file at its first line.
            if (reader != null) {
                closeReader();
            }
            if (writer == null) {
                // Opened in append mode so lines already in the file, from swapToDisk or an
                // earlier run, are kept.
                writer = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(resource.getFile(), true),
                                StandardCharsets.UTF_8.name()));
            }
            writer.write(line);
            writer.newLine();
            // Each line is flushed so that a reader opened later sees every entry.
            writer.flush();
        } catch (IOException ex) {
            throw new IoException(ex);
        }
    }
    
    protected String readLine() {
        try {
            // Closing the writer flushes any buffered lines before the file is read.
            if (writer != null) {
                closeWriter();
            }
            if (reader == null) {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(resource.getFile()), StandardCharsets.UTF_8.name()));
            }
            return reader.readLine();
        } catch (IOException ex) {
            throw new IoException(ex);
        }
    }
    
    /**
     * Unlike clear(), this accepts a null resource, so it can run in list mode; it leaves the
     * in-memory list as it is.
     */
    public void discard() {
        closeStreams();
        if (resource != null) {
            resource.delete();
        }
        usingFile = false;
    }
    
    public void closeStreams() {
        closeReader();
        closeWriter();
    }
    
    protected void closeReader() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                log.warn("Failed to close reader", e);
            }
            reader = null;
        }
        // current is cleared with either stream so that head() reads again after a switch.
        current = null;
    }
    
    protected void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                log.warn("Failed to close writer", e);
            }
            writer = null;
        }        
        current = null;
    }
    
    public String getXid() {
        return xid;
    }
    
    @Override
    public String toString() {
        StringBuilder content = new StringBuilder();
        content.append("xid=");
        content.append(this.xid);
        content.append(", maxQueueThreshold=");
        content.append(this.maxQueueThreshold);
        content.append(", usingFile=");
        content.append(this.usingFile);
        content.append(", resource=");
        // resource is read only in file mode, because in list mode it may be null.
        content.append(this.usingFile ? this.resource.getFile().toString() : null);
        content.append(", queue=");
        content.append(this.queue.toString());
        return content.toString(); 
    }

    @Override
    public Object peek() {
        return head();
    }

    @Override
    public Object element() {
        return getHeadOrThrow();
    }

    @Override
    public Object poll() {
        return dequeue();
    }

    @Override
    public Object remove() {
        return removeFirstData();
    }

    @Override
    public boolean offer(Object e) {
        return offerData((DataObject)e);
    }

    @Override
    public boolean add(Object e) {
        return enqueue((DataObject)e);
    }
    
}
