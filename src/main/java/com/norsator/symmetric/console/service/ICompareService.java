package com.norsator.symmetric.console.service;

import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.CompareStatus;
import com.norsator.symmetric.console.model.CompareTableStatus;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.io.stage.IStagedResource;

/**
 * Compare and repair of tables between two nodes: stores the requests and the status of each
 * compare and table, runs the steps of the compare package from the compare job, and answers the
 * other node's /compare requests.
 */
public interface ICompareService extends IExtensionPoint {

    public void insertCompareRequest(CompareRequest request);

    public List<CompareRequest> findCompareRequests(String sourceNodeId, int compareId);

    public List<CompareRequest> findUnprocessedCompareRequests();

    public void cancelCompareRequest(String sourceNodeId, int compareId, String userId);

    public CompareStatus findCompareStatus(String sourceNodeId, int compareId);

    public List<CompareStatus> findActiveCompareStatuses();

    public List<CompareStatus> findAllCompareStatuses();

    public List<CompareTableStatus> findCompareTableStatuses(String sourceNodeId, int compareId);

    public void updateCompareTableStatus(CompareTableStatus status);

    public IStagedResource findResource(CompareTableStatus status, String name);

    public void process();

    public boolean handleStartCompare(String remoteNodeId, String sourceNodeId, long compareId, int stepNumber);

    public boolean handleGetCompare(String remoteNodeId, String sourceNodeId, long compareId, int stepNumber,
            String level, OutputStream out);

    public boolean handlePutCompare(String remoteNodeId, String sourceNodeId, long compareId, int stepNumber,
            String level, InputStream in);
}
