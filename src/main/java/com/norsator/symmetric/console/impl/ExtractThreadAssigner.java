/*
 * Spreads initial-load extract requests across numbered per-node threads, once for the extract
 * phase (status NE) and once for the load phase (status OK). For each phase, countThreads picks a
 * thread count. buildWorkloadByNode and initWorkloads then give each node a list whose index is
 * the thread id and whose value is that thread's row total. assignRequestThreads gives each
 * request without a thread the least loaded thread below a row cap. The requests that received a
 * thread are returned for the caller to save, addDynamicQueues adds the matching reload!N queue
 * names, and setSymmetricEngine must run before anything else.
 */
package com.norsator.symmetric.console.impl;

import de.schlichtherle.util.ObfuscatedString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.IReloadQueueThreadAssigner;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.ExtractRequest;
import org.norsator.symmetric.model.NodeCommunication;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.IOutgoingBatchService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.impl.ISqlMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractThreadAssigner implements IBuiltInExtensionPoint, IReloadQueueThreadAssigner, ISymmetricEngineAware {

	/** A logger for this class. */
	protected final Logger log = LoggerFactory.getLogger(new ObfuscatedString(
			new long[] { 1278760054575187713L, 708597516668529269L, -6828260145649147778L, 716491715332151442L,
					-332565345809892134L, 4386048267040986492L, -1896426193850702384L, -1994859665260498025L })
							.toString());

	protected static final String autoMode = "auto";

	protected ISymmetricEngine engine;

	protected IParameterService parameterService;
	protected IConfigurationService configurationService;
	protected IOutgoingBatchService outgoingBatchService;
	protected IDataService dataService;
	protected ISqlMap sqlMap;

	@Override
	public Collection<ExtractRequest> assignThreadsToExtractRequests(List<ExtractRequest> extractRequests,
			Channel reloadChannel) {
		// The two phases use separate thread limits, and the returned set merges the requests
		// changed in both.
		int maxExtractThreadCount = parameterService.getInt("initial.load.extract.thread.per.server.count");
		int maxSyncThreadCount = parameterService.getInt("initial.load.queue.sync.thread.count");
		int extractThreadCount = countThreads(extractRequests, 1, maxExtractThreadCount, ExtractRequest.ExtractStatus.NE);
		int syncThreadCount = countThreads(extractRequests, 1, maxSyncThreadCount, ExtractRequest.ExtractStatus.OK);
		Map<Long, TableReloadRequest> loads = loadTableReloadRequests(extractRequests);
		Set<ExtractRequest> requestsToUpdate = new HashSet<>();
		requestsToUpdate.addAll(assignThreads(extractRequests, reloadChannel, extractThreadCount, loads, ExtractRequest.ExtractStatus.NE));
		requestsToUpdate.addAll(assignThreads(extractRequests, reloadChannel, syncThreadCount, loads, ExtractRequest.ExtractStatus.OK));
		return requestsToUpdate;
	}

	/**
	 * Counts distinct node and load pairs with the given status and divides the limit among them:
	 * limit 8 with pairs n1+5, n1+6 and n2+5 gives 8 / 3 = 2 threads each. With no pairs, or with
	 * a quotient below minThreadCount, minThreadCount is returned.
	 */
	protected int countThreads(List<ExtractRequest> extractRequests, int minThreadCount, int maxThreadCount, ExtractRequest.ExtractStatus status) {
		Set<String> workload = new HashSet<>();
		Set<String> workloadNodes = new HashSet<>();
		for (ExtractRequest request : extractRequests) {
			if (request.getStatus() == status) {
				workload.add(request.getNodeId() + "+" + request.getLoadId());
				workloadNodes.add(request.getNodeId());
			}
		}
		// For the load phase without ready queues the count is fixed at 1. With ready queues, each
		// node holding other ready batches joins the divisor, so limit 8 with two pairs and two
		// more ready nodes gives 2.
		if (status == ExtractRequest.ExtractStatus.OK) {
			// with ready queues, nodes that have other ready batches also count
			// toward the reload threads calculation.
			if (!parameterService.is("sync.use.ready.queues")) {
				return 1;
			} else {
				Map<String, Collection<String>> readyQueuesCache = outgoingBatchService.getReadyQueues(false);
				for (String nodeId : readyQueuesCache.keySet()) {
					if (!workloadNodes.contains(nodeId)) {
						workload.add(nodeId);
					}
				}
			}
		}
		return Integer.max(workload.size() == 0 ? 0 : maxThreadCount / workload.size(), minThreadCount);
	}

	protected Collection<ExtractRequest> assignThreads(List<ExtractRequest> extractRequests, Channel reloadChannel,
			int totalThreadCount, Map<Long, TableReloadRequest> loads, ExtractRequest.ExtractStatus status) {
		List<ExtractRequest> requestsToUpdate = new ArrayList<>();
		boolean isMaxWorkload = false;
		// The row cap per thread is batches per send times rows per batch, so 10 batches of 10000
		// rows allow 100000 rows on one thread.
		int maxRows = reloadChannel.getMaxBatchToSend() * reloadChannel.getMaxBatchSize();
		List<ExtractRequest> requests = filterRequests(extractRequests, status, true);
		Map<String, List<Long>> workloadByNode = null;
		// For the load phase the workload map is built even with no OK requests, as long as any
		// requests exist, so the later step has a map to add nodes to.
		if (!requests.isEmpty() || (status == ExtractRequest.ExtractStatus.OK && !extractRequests.isEmpty())) {
			workloadByNode = buildWorkloadByNode(requests, reloadChannel.getMaxBatchSize(), totalThreadCount, loads);
		}
		if (!requests.isEmpty()) {
			log.info("Found {} extract requests to assign threads for {} with {} threads", requests.size(),
					status == ExtractRequest.ExtractStatus.NE ? "extracting" : "loading", totalThreadCount);
			isMaxWorkload = assignRequestThreads(requests, requestsToUpdate, maxRows, workloadByNode, status);
		}
		// Unless every node's load threads are full, NE requests that already hold a thread get a
		// load thread ahead of time. An empty assignment also counts as full, so this step is
		// skipped when OK requests exist and all of them already had a load thread.
		if (status == ExtractRequest.ExtractStatus.OK && !isMaxWorkload) {
			// load the pending extract requests partial for reference if in loading status
			List<ExtractRequest> requestsForExtract = filterRequests(extractRequests, ExtractRequest.ExtractStatus.NE, false);
			if (!requestsForExtract.isEmpty()) {
				log.info("Found {} extract requests partial to assign threads for loading with {} threads", requestsForExtract.size(),
						totalThreadCount);
				// initWorkloads adds only nodes not yet in the map, so nodes already counted keep
				// their totals.
				initWorkloads(workloadByNode, requestsForExtract, totalThreadCount, loads);
				assignRequestThreads(requestsForExtract, requestsToUpdate, maxRows, workloadByNode, status);
			}
		}
		return requestsToUpdate;
	}

	/**
	 * With keepUnassigned true only the status is checked; with false, requests whose
	 * getThreadId() is null are also dropped.
	 */
	protected List<ExtractRequest> filterRequests(List<ExtractRequest> requests, ExtractRequest.ExtractStatus status,
			boolean keepUnassigned) {
		List<ExtractRequest> filteredRequests = new ArrayList<>();
		for (ExtractRequest request : requests) {
			if (request.getStatus() == status && (keepUnassigned || request.getThreadId() != null)) {
				filteredRequests.add(request);
			}
		}
		return filteredRequests;
	}
	
	/**
	 * Assigns the least loaded thread of its node to each request that has no
	 * thread for the given status yet.
	 *
	 * @param requests          the requests to assign threads to
	 * @param requestsToUpdate  the return parameter to add the new thread
	 *                          assignments to
	 * @param maxRows           the maximum number of rows that can be on a
	 *                          thread per node
	 * @param workloadByNode    row count per thread for each node
	 * @param status            the status whose thread is assigned
	 * @return true if every node without a free thread hit the maximum workload
	 */
	protected boolean assignRequestThreads(List<ExtractRequest> requests, List<ExtractRequest> requestsToUpdate,
			int maxRows, Map<String, List<Long>> workloadByNode, ExtractRequest.ExtractStatus status) {
		// Records per node whether its last attempt found no thread below the cap; since workloads
		// only grow within a call, a node that is full once stays full for the rest of the call.
		Map<String, Boolean> maxWorkloadByNode = new HashMap<>();
		logWorkload(workloadByNode);
		for (ExtractRequest request : requests) {
			Integer threadId = request.getThreadId(status);
			// only requests not yet assigned a thread for this status are assigned one
			if (threadId == null) {
				// The node's list must already exist; callers build it from the same requests
				// beforehand.
				List<Long> workloads = workloadByNode.get(request.getNodeId());
				threadId = findLeastLoadedThread(workloads, maxRows);
				if (threadId != null) {
					request.setThreadId(threadId, status);
					// Adding the request's rows at once makes the next pick see this thread as
					// busier.
					workloads.set(threadId, workloads.get(threadId) + request.getRows());
					requestsToUpdate.add(request);
					maxWorkloadByNode.put(request.getNodeId(), false);
					log.info("Assigning load ID {} extract request {} table {} to {} thread {}", request.getLoadId(),
							request.getRequestId(), request.getTableName(),
							status == ExtractRequest.ExtractStatus.NE ? "extract" : "load", threadId);
					logWorkload(workloadByNode);
				} else {
					maxWorkloadByNode.put(request.getNodeId(), true);
				}
			}
		}
		// Starting from true means that a call with no attempts at all also returns true.
		boolean isMaxWorkload = true;
		for (boolean nodeMaxWorkload : maxWorkloadByNode.values()) {
			isMaxWorkload &= nodeMaxWorkload;
		}
		return isMaxWorkload;
	}

	/** Finds the least loaded thread.  Will only use threads below max row count */
	protected Integer findLeastLoadedThread(List<Long> workloads, int maxRows) {
		Integer threadId = null;
		long smallestRowCount = Long.MAX_VALUE;
		for (int i = 0; i < workloads.size(); i++) {
			long rowCount = workloads.get(i);
			if (rowCount < smallestRowCount && (rowCount < maxRows)) {
				threadId = i;
				smallestRowCount = rowCount;
			}
		}
		return threadId;
	}

	protected void logWorkload(Map<String, List<Long>> workload) {
		if (log.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (Map.Entry<String, List<Long>> entry : workload.entrySet()) {
				if (!first) {
					sb.append(", ");
				}
				sb.append("Node ").append(entry.getKey()).append(" ").append(entry.getValue());
				first = false;
			}
			log.debug("Workload: {}", sb);
		}
	}

	/**
	 * Fetches each distinct load once, and only when constraint creation is deferred; otherwise
	 * the map stays empty.
	 */
	protected Map<Long, TableReloadRequest> loadTableReloadRequests(List<ExtractRequest> extractRequests) {
		Map<Long, TableReloadRequest> loads = new HashMap<>();
		if (parameterService.is("initial.load.defer.create.constraints")) {
			for (ExtractRequest request : extractRequests) {
				TableReloadRequest load = loads.get(request.getLoadId());
				if (load == null) {
					load = dataService.getTableReloadRequest(request.getLoadId());
					loads.put(load.getLoadId(), load);
				}
			}
		}
		return loads;
	}

	/**
	 * Creates a map of nodeId to a list of thread ids, where the thread id is the index in the list and the value is the row count.  
	 */
	protected Map<String, List<Long>> buildWorkloadByNode(List<ExtractRequest> requests, int maxBatchSize, int totalThreadCount, Map<Long, TableReloadRequest> loads) {
		Map<String, List<Long>> workloadByNode = new HashMap<>();
		initWorkloads(workloadByNode, requests, totalThreadCount, loads);
		for (ExtractRequest request : requests) {
			List<Long> workloads = workloadByNode.get(request.getNodeId());
			Integer threadId = request.getThreadId();
			if (threadId != null && (threadId < workloads.size())) {
				workloads.set(threadId, workloads.get(threadId) + Long.max(request.getRows(), maxBatchSize / 4));
			}
		}
		return workloadByNode;
	}

	/**
	 * Creates a list of zero totals for each node not yet in the map. The thread count is 1 unless
	 * initial.load.queue.use.all.threads is true, or is auto (the default) and the node's first
	 * request belongs to a load that creates tables while constraint creation is deferred; in
	 * those cases it is totalThreadCount.
	 */
	protected void initWorkloads(Map<String, List<Long>> workloadByNode, List<ExtractRequest> requests, int totalThreadCount, Map<Long, TableReloadRequest> loads) {
		String initialLoadUseAllThreads = parameterService.getString("initial.load.queue.use.all.threads", autoMode);
		boolean deferConstraints = parameterService.is("initial.load.defer.create.constraints");
		for (ExtractRequest request : requests) {
			List<Long> workloads = workloadByNode.get(request.getNodeId());
			if (workloads == null) {
				workloads = new ArrayList<>();
				int threadCount = 1;
				if (initialLoadUseAllThreads.equals(Boolean.TRUE.toString())) {
					threadCount = totalThreadCount;
				} else if (initialLoadUseAllThreads.equals(autoMode)) {
					TableReloadRequest load = loads.get(request.getLoadId());
					if (load != null && load.isCreateTable() && deferConstraints) {
						threadCount = totalThreadCount;
					}
				}
				for (int i = 0; i < threadCount; i++) {
					workloads.add(0l);
				}
				workloadByNode.put(request.getNodeId(), workloads);
			}
		}
	}
	
    @Override
    public void addDynamicQueues(Collection<String> queues, NodeCommunication.CommunicationType communicationType) {
        int reloadThreadCount = getReloadThreadCount(communicationType);
        if (queues.contains("reload")) {
            for (int i = 0; i < reloadThreadCount; i++) {
            	queues.add("reload!" + i);
            }
        }
    }
    
    /**
     * Extract uses the per-server extract thread count, pull and push use the sync thread count,
     * and any other type uses 1; a value of zero or below becomes 1.
     */
    protected int getReloadThreadCount(NodeCommunication.CommunicationType communicationType) {
        int reloadThreadCount = 1;
        if (communicationType == NodeCommunication.CommunicationType.EXTRACT) {
            reloadThreadCount = parameterService.getInt("initial.load.extract.thread.per.server.count");
        } else if (communicationType == NodeCommunication.CommunicationType.PULL
                || communicationType == NodeCommunication.CommunicationType.PUSH) {
            reloadThreadCount = parameterService.getInt("initial.load.queue.sync.thread.count");
        }
        return reloadThreadCount > 0 ? reloadThreadCount : 1;
    }

	@Override
	public void setSymmetricEngine(ISymmetricEngine symmetricEngine) {
        // Caches the services that the other methods read.
        this.engine = symmetricEngine;
        this.parameterService = symmetricEngine.getParameterService();
        this.configurationService = symmetricEngine.getConfigurationService();	
        this.outgoingBatchService = symmetricEngine.getOutgoingBatchService();
        this.dataService = symmetricEngine.getDataService();
	}
}
