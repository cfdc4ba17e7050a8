/*
 * Detects file changes under a base directory reached through Commons VFS by a file, ftp or sftp
 * URL, and reads the files it finds. The engine first injects itself, which sets the services and
 * the VFS manager that every later call needs; checkSourceDir then stamps the start time used in
 * log messages. trackChanges resolves the root URL, walks its children through scanFile into a
 * fresh snapshot, and diffs the stored snapshot for the trigger router against it. Found files are
 * wrapped as VfsFile, which createSourceFile rebuilds from a snapshot and getInputStream opens.
 */
package com.norsator.symmetric.console.impl;

import de.schlichtherle.util.ObfuscatedString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.VFS;
import org.norsator.exception.IoException;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.file.DirectorySnapshot;
import org.norsator.symmetric.file.IFileSourceTracker;
import org.norsator.symmetric.model.FileSnapshot;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VfsFileSourceTracker
        implements IBuiltInExtensionPoint, ISymmetricEngineAware, IFileSourceTracker {
    protected final Logger log = LoggerFactory.getLogger(
            new ObfuscatedString(new long[]{2616612687049049061L, -1070269909040564323L,
                    -1469430389953423869L, 652774676178937303L, 3271675177651925752L,
                    -1716319545129550939L, -8857668391009332313L}).toString());
    /**
     * These four fields are set only by setSymmetricEngine, so it must run before any other method
     * here.
     */
    protected ISymmetricEngine engine;
    protected IParameterService parameterService;
    protected ISecurityService securityService;
    protected FileSystemManager vfsManager;
    /**
     * Written by checkSourceDir and read by trackChanges and scanFile for elapsed seconds, so
     * checkSourceDir must run first in each pass.
     */
    protected long startTime;
    /**
     * Time of the last progress message; it is kept across runs and starts at zero, so the first
     * check measures from ts alone.
     */
    private long progressTime;

    @Override
    public boolean handlesDir(String baseDir) {
        return baseDir.startsWith("file://") || baseDir.startsWith("ftp://")
                || baseDir.startsWith("sftp://");
    }

    @Override
    public boolean checkSourceDir(String baseDir) {
        // Start of the run, used for the elapsed seconds in the log messages. It always returns
        // true.
        startTime = System.currentTimeMillis();
        return true;
    }

    @Override
    public DirectorySnapshot trackChanges(FileTriggerRouter fileTriggerRouter,
            DirectorySnapshot lastSnapshot, ProcessInfo processInfo, boolean useCrc) {
        DirectorySnapshot currentSnapshot = new DirectorySnapshot(fileTriggerRouter);
        // The filter is built once and shared by the whole recursive scan.
        IOFileFilter fileFilter = fileTriggerRouter.getFileTrigger().createIOFileFilter();
        try {
            // getRootUrl may have added a user and password to the base dir before it is resolved.
            FileObject fileObject = vfsManager.resolveFile(getRootUrl(fileTriggerRouter));
            // the base dir's own entries are always tracked; recurse decides only on subdirectories
            for (FileObject childFileObject : fileObject.getChildren()) {
                // Each top-level child gets its own fresh timestamp, so the 60 second progress
                // window in scanFile restarts with every top-level entry.
                scanFile(childFileObject, fileTriggerRouter, fileFilter, currentSnapshot,
                        System.currentTimeMillis());
            }
        } catch (FileSystemException e) {
            throw new IoException(e);
        }
        // determine if files have changed
        lastSnapshot = engine.getFileSyncService().getDirectorySnapshot(fileTriggerRouter);
        // The stored snapshot replaces the argument before diffing, as in the S3 tracker.
        DirectorySnapshot changes = lastSnapshot.diff(currentSnapshot);
        long runTime = (System.currentTimeMillis() - startTime) / 1000;
        // A pass with no changes logs nothing at info level.
        if (changes.size() > 0) {
            log.info("Tracked {} files in {} seconds.  Found {} files changed.", currentSnapshot.size(),
                    runTime, changes.size());
        }
        return changes;
    }

    /**
     * Directories are never added to the snapshot themselves. The children of a subdirectory are
     * scanned only when the trigger recurses.
     */
    protected void scanFile(FileObject fileObject, FileTriggerRouter fileTriggerRouter,
            IOFileFilter fileFilter, DirectorySnapshot currentSnapshot, long ts)
            throws FileSystemException {
        // The wrapper carries the path with the base dir stripped, and it is this wrapper that the
        // filter judges.
        VfsFile ftpFile = new VfsFile(getRelativePath(fileObject, fileTriggerRouter), fileObject);
        if (ftpFile.isDirectory()) {
            if (fileTriggerRouter.getFileTrigger().isRecurse()) {
                log.debug("Recursing directory {}", ftpFile);
                for (FileObject childFileObject : fileObject.getChildren()) {
                    scanFile(childFileObject, fileTriggerRouter, fileFilter, currentSnapshot, ts);
                }
            }
        } else if (fileFilter.accept(ftpFile)) {
            log.debug("Found file {}", ftpFile);
            FileSnapshot fileSnapshot = new FileSnapshot(fileTriggerRouter, ftpFile,
                    FileSnapshot.LastEventType.CREATE, false);
            currentSnapshot.add(fileSnapshot);
        }
        // Logs progress once more than 60 seconds have passed since ts and the last progress
        // message. The seconds shown count from startTime.
        if (System.currentTimeMillis() - Math.max(ts, progressTime) > 60000) {
            log.info(
                    "File tracker has been processing for {} seconds.  The following stats have been gathered: {}",
                    (System.currentTimeMillis() - startTime) / 1000,
                    "{ fileCount=" + currentSnapshot.size() + " }");
            // Restarts the window, so the next message comes at least 60 seconds after this one.
            progressTime = System.currentTimeMillis();
        }
    }

    @Override
    public boolean handlesFile(File file) {
        // getInputStream casts without checking, so callers should confirm with this method first.
        return file instanceof VfsFile;
    }

    @Override
    public File createSourceFile(FileSnapshot snapshot) {
        FileTriggerRouter fileTriggerRouter = engine.getFileSyncService().getFileTriggerRouter(
                snapshot.getTriggerId(), snapshot.getRouterId(), false);

        try {
            // Reopens the file from the root URL, the snapshot's relative dir and the file name,
            // joined with "/".
            FileObject fileObject = vfsManager
                    .resolveFile(getRootUrl(fileTriggerRouter) + "/"
                            + snapshot.getRelativeDir() + "/" + snapshot.getFileName());
            // The relative path is recomputed from the resolved object in the same way scanFile
            // computes it, so it matches the scanned entries.
            return new VfsFile(getRelativePath(fileObject, fileTriggerRouter), fileObject);
        } catch (FileSystemException e) {
            throw new IoException(e);
        }
    }

    @Override
    public InputStream getInputStream(File file) throws IOException {
        return new VfsInputStream(((VfsFile) file).getFileObject());
    }

    protected String getRelativePath(FileObject fileObject,
            FileTriggerRouter fileTriggerRouter) throws FileSystemException {
        String path = fileObject.getName().getPathDecoded();
        String baseDir = null;
        try {
            baseDir = new URI(fileTriggerRouter.getFileTrigger().getBaseDir()).getPath();
        } catch (URISyntaxException e) {
            throw new IoException(e);
        }
        // When the path lies outside the base dir, the full decoded path is returned unchanged.
        if (path.startsWith(baseDir)) {
            path = path.substring(baseDir.length());
        }
        return path;
    }

    protected String getRootUrl(FileTriggerRouter fileTriggerRouter) {
        URI uri = null;
        String url = fileTriggerRouter.getFileTrigger().getBaseDir();
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new IoException(e);
        }
        // use the configured credentials when a remote base dir carries none; a local file:///
        // path has no host to put them on
        if (uri.getUserInfo() == null && uri.getHost() != null) {
            String user = parameterService.getString("file.sync.vfs.user");
            // A value with the "enc:" prefix is decrypted after the prefix is removed; any other
            // value is used as stored.
            if (user != null && user.startsWith("enc:")) {
                user = securityService.decrypt(user.substring("enc:".length()));
            }
            String pass = parameterService.getString("file.sync.vfs.pass");
            if (pass != null && pass.startsWith("enc:")) {
                pass = securityService.decrypt(pass.substring("enc:".length()));
            }
            // Only scheme, host, port and path are rebuilt, so any query or fragment in the base
            // dir is dropped; a port of -1 means none was given and is omitted.
            url = uri.getScheme() + "://" + user + ":" + pass + "@" + uri.getHost()
                    + (uri.getPort() != -1 ? ":" + uri.getPort() : "") + uri.getPath();
        }
        return url;
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        // Both services are cached here because getRootUrl reads credentials through them on every
        // call.
        this.parameterService = engine.getParameterService();
        this.securityService = engine.getSecurityService();

        try {
            // Uses the shared default VFS manager. A failure is rethrown unchecked, so engine
            // wiring stops here.
            vfsManager = VFS.getManager();
        } catch (FileSystemException e) {
            throw new IoException(e);
        }
    }
}
