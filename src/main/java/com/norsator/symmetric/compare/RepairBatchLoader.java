/*
 * Applies a repair file in batch CSV form by passing itself to the data loader as an incoming
 * transport whose line reader streams the staged resource. A successful load adds one to the
 * applied count. A failed load adds one to the rejected count, may copy the whole file to the next
 * resource for another attempt, and rethrows the error.
 */
package com.norsator.symmetric.compare;

import com.norsator.symmetric.console.model.CompareTableStatus;
import com.microsoft.azure.documentdb.repackaged.com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.transport.IIncomingTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepairBatchLoader implements IRepairLoader, IIncomingTransport {

    final protected Logger log = LoggerFactory.getLogger(RepairBatchLoader.class);
    
    /**
     * Set at the start of load, so openReader streams from the resource of the current call.
     */
    protected IStagedResource resource;
    protected BufferedReader reader;
    protected int appliedCount;
    protected int rejectedCount;

    @Override
    public void load(ISymmetricEngine engine, CompareTableStatus status, ProcessInfo processInfo,
            IStagedResource resource, IStagedResource nextResource, int attemptCount) throws IOException {
        this.resource = resource;
        status.setErrorFlag(false);
        status.setErrorMessage(null);

        Node sourceNodeId = engine.getNodeService().findNode(status.getSourceNodeId());

        try {
            engine.getDataLoaderService().loadDataFromTransport(processInfo, sourceNodeId, this);
            // Added on top of the per-line increments from openReader, so appliedCount is the
            // number of lines read plus the number of successful loads.
            appliedCount++;
        } catch (IOException ex) {
            // Through attempt 9, the entire file is staged again, not just the failing rows. From
            // attempt 10 on, nothing is copied, but the error still propagates.
            if (attemptCount < 10) {
                nextResource.getOutputStream().close();
                Files.copy(resource.getFile(), nextResource.getFile());
                nextResource.setState(IStagedResource.State.DONE);
            }
            rejectedCount++;
            throw ex;
        } finally {
            // Both resources are closed whether or not loading failed.
            resource.close();
            nextResource.close();
        }
    }

    @Override
    public int getAppliedCount() {
        return appliedCount;
    }

    @Override
    public int getRejectedCount() {
        return rejectedCount;
    }
    
    public BufferedReader openReader() throws IOException {
        // Every readLine call adds to appliedCount, including the final call that returns null at
        // end of stream.
        this.reader = new BufferedReader(new InputStreamReader(resource.getInputStream())) {
            @Override
            public String readLine() throws IOException {
                appliedCount++;
                return super.readLine();
            }
        };
        return this.reader;
    }

    @Override
    public InputStream openStream() throws IOException {
        return null;
    }

    @Override
    public void close() {
        // Errors while closing the reader are ignored.
        try {
            reader.close();
        } catch (IOException ignore) {
        }
    }

    public boolean isOpen() {
        return false;
    }

    public String getRedirectionUrl() {
        return null;
    }

    public String getUrl() {
        return null;
    }

    @Override
    public Map<String, String> getHeaders() {
        return null;
    }
}
