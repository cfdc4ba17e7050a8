package com.norsator.symmetric.console.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.IReloadQueueThreadAssigner;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.file.DirectorySnapshot;
import org.norsator.symmetric.file.IFileSourceTracker;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.ExtractRequest;
import org.norsator.symmetric.model.FileSnapshot;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.NodeCommunication;
import org.norsator.symmetric.model.Router;

/**
 * The file-sync tracker and the reload thread assigner of 001 impl, found the way the engine finds
 * them: as extension points named in META-INF/services.
 */
class FileSyncAndReloadHandlersTest {

    /** An interface whose methods answer from the map by name, else a zero value. */
    @SuppressWarnings("unchecked")
    static <T> T answering(Class<T> type, Map<String, Object> answers) {
        // The handler also receives toString, equals and hashCode, because a proxy routes those
        // Object methods through it as well.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            // Answers are looked up by method name only, so every overload of a name gets the same
            // answer.
            if (answers.containsKey(method.getName())) {
                Object answer = answers.get(method.getName());
                // A Function answer receives the raw argument array, which is null for a method
                // that takes no arguments.
                return answer instanceof java.util.function.Function
                        ? ((java.util.function.Function<Object[], Object>) answer).apply(args) : answer;
            }
            // Primitive return types need a non-null value, since a proxy that returns null for
            // them throws NullPointerException on unboxing.
            Class<?> returnType = method.getReturnType();
            if (returnType == boolean.class) {
                return false;
            } else if (returnType == int.class || returnType == long.class || returnType == short.class) {
                // Each branch is cast to Object so it boxes to its own wrapper; without the casts
                // the ternary would promote 0 to 0L, and an int method would get a Long and fail
                // with ClassCastException.
                return returnType == long.class ? (Object) 0L : returnType == int.class ? (Object) 0 : (Object) (short) 0;
            } else if (method.getName().equals("toString")) {
                // Gives a readable name, such as ISymmetricEngine, where a proxy is printed.
                return type.getSimpleName();
            }
            // Object returns such as services come back null, so a test must map every service the
            // extension actually calls.
            return null;
        });
    }

    /**
     * Makes one pass over all IExtensionPoint providers and keeps those that are instances of
     * type, in loader order; returns an empty list when none match.
     */
    static <T> List<T> extensionPoints(Class<T> type) {
        List<T> found = new ArrayList<>();
        Iterator<IExtensionPoint> it = ServiceLoader.load(IExtensionPoint.class).iterator();
        while (true) {
            // hasNext sits inside the try as well, because ServiceLoader can throw
            // ServiceConfigurationError from hasNext or from next, and the loop then asks for the
            // next provider.
            try {
                if (!it.hasNext()) {
                    break;
                }
                IExtensionPoint point = it.next();
                if (type.isInstance(point)) {
                    found.add(type.cast(point));
                }
            } catch (ServiceConfigurationError e) {
                // another service that can't be created here
            }
        }
        return found;
    }

    @Test
    void vfsTrackerClaimsFileUrlsAndListsFilesDroppedIntoALocalFolder(@TempDir Path dir) throws Exception {
        // Builds a.txt at the top and sub/b.txt one level down, so recursion changes the count.
        Files.writeString(dir.resolve("a.txt"), "hello");
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("sub/b.txt"), "world");
        String baseDir = "file://" + dir.toAbsolutePath();

        IFileSourceTracker tracker = null;
        // Of all trackers that claim the URL, the last one found is kept.
        for (IFileSourceTracker t : extensionPoints(IFileSourceTracker.class)) {
            if (t.handlesDir(baseDir)) {
                tracker = t;
            }
        }
        assertNotNull(tracker, "a tracker registered for " + baseDir);
        assertTrue(tracker instanceof VfsFileSourceTracker);

        FileTrigger fileTrigger = new FileTrigger(baseDir, false, "*", null);
        fileTrigger.setTriggerId("drop");
        FileTriggerRouter ftr = new FileTriggerRouter(fileTrigger, new Router());
        // getDirectorySnapshot returns a fresh empty snapshot for whatever router it is given, and
        // getFileTriggerRouter returns ftr for any arguments.
        Object fileSyncService = answering(org.norsator.symmetric.service.IFileSyncService.class, Map.of(
                "getDirectorySnapshot", (java.util.function.Function<Object[], Object>) a -> new DirectorySnapshot((FileTriggerRouter) a[0]),
                "getFileTriggerRouter", ftr));
        ISymmetricEngine engine = answering(ISymmetricEngine.class, Map.of(
                "getParameterService", answering(org.norsator.symmetric.service.IParameterService.class, Map.of()),
                "getFileSyncService", fileSyncService));
        ((ISymmetricEngineAware) tracker).setSymmetricEngine(engine);

        // not recursive: the folder's own file only
        assertTrue(tracker.checkSourceDir(baseDir));
        // The previous snapshot is empty, so every listed file counts as a change: only a.txt, and
        // the sub folder itself isn't counted.
        assertEquals(1, tracker.trackChanges(ftr, new DirectorySnapshot(ftr), null, false).size());
        // recursive: the subfolder's file too
        fileTrigger.setRecurse(true);
        // Now a.txt and sub/b.txt, giving 2.
        assertEquals(2, tracker.trackChanges(ftr, new DirectorySnapshot(ftr), null, false).size());

        // the file is read back through the tracker
        FileSnapshot snapshot = new FileSnapshot(ftr, new File("/a.txt"), FileSnapshot.LastEventType.CREATE, false);
        // The snapshot holds the path relative to the trigger's base dir, and reading back "hello"
        // shows it resolves to dir/a.txt.
        File source = tracker.createSourceFile(snapshot);
        assertTrue(tracker.handlesFile(source));
        try (InputStream in = tracker.getInputStream(source)) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void reloadAssignerSpreadsOneNodesExtractsOverItsThreads() {
        List<IReloadQueueThreadAssigner> assigners = extensionPoints(IReloadQueueThreadAssigner.class);
        // Exactly one assigner must be registered, or the thread counts below wouldn't be this
        // one's.
        assertEquals(1, assigners.size());
        IReloadQueueThreadAssigner assigner = assigners.get(0);
        // getInt answers 2 for extract threads per server and 1 for any other key, and getString
        // enables use of all threads.
        Object parameters = answering(org.norsator.symmetric.service.IParameterService.class, Map.of(
                "getInt", (java.util.function.Function<Object[], Object>) a ->
                        a[0].equals("initial.load.extract.thread.per.server.count") ? 2 : 1,
                "getString", (java.util.function.Function<Object[], Object>) a ->
                        a[0].equals("initial.load.queue.use.all.threads") ? "true" : null));
        ISymmetricEngine engine = answering(ISymmetricEngine.class, Map.of("getParameterService", parameters));
        ((ISymmetricEngineAware) assigner).setSymmetricEngine(engine);

        // This is a mutable copy because addDynamicQueues appends to it, and adding to a bare
        // Arrays.asList list throws UnsupportedOperationException.
        Collection<String> queues = new ArrayList<>(Arrays.asList("default", "reload"));
        assigner.addDynamicQueues(queues, NodeCommunication.CommunicationType.EXTRACT);
        // Two threads per server add reload!0 and reload!1 after the existing names, and default
        // gets none.
        assertEquals(Arrays.asList("default", "reload", "reload!0", "reload!1"), queues);

        Channel channel = new Channel("reload", 1);
        channel.setMaxBatchSize(1000);
        channel.setMaxBatchToSend(10);
        List<ExtractRequest> requests = new ArrayList<>();
        // Two requests for one node and one load, 5000 rows each, both with status NE.
        for (long id = 1; id <= 2; id++) {
            ExtractRequest request = new ExtractRequest();
            request.setRequestId(id);
            request.setNodeId("store-001");
            request.setLoadId(7);
            request.setRows(5000);
            request.setStatus(ExtractRequest.ExtractStatus.NE);
            requests.add(request);
        }
        Collection<ExtractRequest> assigned = assigner.assignThreadsToExtractRequests(requests, channel);
        assertEquals(2, assigned.size());
        assertNotNull(requests.get(0).getThreadId());
        assertNotNull(requests.get(1).getThreadId());
        // Distinct thread ids show the node's two extracts are spread over its two reload threads.
        assertNotEquals(requests.get(0).getThreadId(), requests.get(1).getThreadId());
    }
}
