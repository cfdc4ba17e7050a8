// Stand-in for the host engine's staging: keeps staged resources in a folder (under the engine's home); numbers in a path are padded to ten digits.
package org.norsator.symmetric.io.stage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.io.stage.IStagedResource.State;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StagingManager implements IStagingManager {

    private static final Logger log = LoggerFactory.getLogger(StagingManager.class);

    protected File directory;

    protected boolean clusterEnabled;

    protected Map<String, IStagedResource> resourcePathsCache = new ConcurrentHashMap<>();

    public StagingManager(String directory, boolean clusterEnabled) {
        this.directory = new File(directory);
        this.directory.mkdirs();
        this.clusterEnabled = clusterEnabled;
    }

    public File getStagingDirectory() {
        return directory;
    }

    /** The relative path of a resource: its parts joined by '/', numbers padded to ten digits. */
    public static String buildFilePath(Object... path) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < path.length; i++) {
            Object part = path[i];
            if (part instanceof Number) {
                part = StringUtils.leftPad(part.toString(), 10, '0');
            }
            buffer.append(part);
            if (i < path.length - 1) {
                buffer.append('/');
            }
        }
        return buffer.toString();
    }

    protected IStagedResource createStagedResource(String filePath) {
        return new StagedResource(directory, filePath, this);
    }

    public IStagedResource create(Object... path) {
        String filePath = buildFilePath(path);
        IStagedResource resource = createStagedResource(filePath);
        if (resource.exists()) {
            resource.delete();
            resource = createStagedResource(filePath);
        }
        resourcePathsCache.put(filePath, resource);
        return resource;
    }

    public IStagedResource find(Object... path) {
        String filePath = buildFilePath(path);
        IStagedResource resource = resourcePathsCache.get(filePath);
        if (resource == null) {
            boolean onDisk = new File(directory, filePath + "." + State.DONE.getExtensionName()).exists()
                    || new File(directory, filePath + "." + State.CREATE.getExtensionName()).exists();
            if (onDisk) {
                resource = createStagedResource(filePath);
                resourcePathsCache.put(filePath, resource);
            }
        }
        return resource;
    }

    public void removeResourcePath(String path) {
        resourcePathsCache.remove(path);
    }

    /** The paths of all resources, those on disk and those only in memory. */
    public Collection<String> getResourceReferences() {
        TreeSet<String> paths = new TreeSet<>(resourcePathsCache.keySet());
        collectPaths(directory, "", paths);
        return paths;
    }

    private void collectPaths(File dir, String prefix, Collection<String> paths) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectPaths(file, prefix + file.getName() + "/", paths);
            } else {
                String name = file.getName();
                for (State state : State.values()) {
                    String ext = "." + state.getExtensionName();
                    if (name.endsWith(ext)) {
                        paths.add(prefix + name.substring(0, name.length() - ext.length()));
                    }
                }
            }
        }
    }

    /**
     * Deletes the resources that are complete, not in use and older than the time to live (all
     * complete ones for 0). Returns how many were deleted.
     */
    public long clean(long ttlInMs) {
        long purged = 0;
        long now = System.currentTimeMillis();
        List<String> paths = new ArrayList<>(getResourceReferences());
        for (String path : paths) {
            IStagedResource resource = find(path);
            if (resource == null) {
                resourcePathsCache.remove(path);
                continue;
            }
            boolean old = now - resource.getLastUpdateTime() >= ttlInMs;
            if (shouldClean(resource, path, ttlInMs, old)) {
                if (resource.delete()) {
                    purged++;
                } else {
                    log.warn("Failed to delete the staged resource {}", path);
                }
            }
        }
        return purged;
    }

    protected boolean shouldClean(IStagedResource resource, String path, long ttlInMs, boolean resourceIsOld) {
        return !resource.isInUse() && (ttlInMs == 0 || (resourceIsOld && resource.getState() == State.DONE));
    }
}
