package com.norsator.symmetric.file;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobContainerClientBuilder;
import com.azure.storage.blob.models.ListBlobsOptions;

import de.schlichtherle.util.ObfuscatedString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.filefilter.IOFileFilter;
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

public class AzureFileTracker implements IBuiltInExtensionPoint, IFileSourceTracker, ISymmetricEngineAware {

    protected final Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[]{-4866845549131977832L,
            4567185722261300334L, -8078390729781362287L, 5366039680453012069L, 8562077812063453632L,
            2596561224770536367L, 7999322825931268602L}).toString());
    
    protected ISymmetricEngine engine;
    protected IParameterService parameterService;
    protected ISecurityService securityService;
    
    /**
     * Set by checkSourceDir. trackChanges and the progress log report elapsed seconds from it.
     */
    protected long startTime;

    /**
     * Zero until the first progress log, and kept across all walks on this instance.
     */
    protected long lastProgressLogTime;

    
    public AzureFileTracker() {
    }
    
    @Override
    public boolean handlesDir(String baseDir) {
        if (baseDir.startsWith("azure://")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean checkSourceDir(String baseDir) {
        // Only records the start time. The directory is not examined, so the result is always
        // true.
        this.startTime = System.currentTimeMillis();
        return true;
    }

    protected BlobContainerClient getContainer(String container) {
        // A token stored as "enc:" plus ciphertext is decrypted with the security service. Any
        // other value, including null, is used as it is.
        String azureAccountName = parameterService.getString("file.sync.azure.account.name");
        String token = parameterService.getString("file.sync.azure.sas.token");
        if (token != null && token.startsWith("enc:")) {
            token = securityService.decrypt(token.substring("enc:".length()));
        }
        String azureSASToken = token;
        BlobContainerClient blobContainerClient = new BlobContainerClientBuilder()
                .endpoint("https://" + azureAccountName + ".blob.core.windows.net")
                .sasToken(azureSASToken)
                .containerName(container)
                .buildClient();
        return blobContainerClient;
    }
    
    @Override
    public DirectorySnapshot trackChanges(FileTriggerRouter fileTriggerRouter,
            DirectorySnapshot lastSnapshot, ProcessInfo processInfo, boolean useCrc) {

        DirectorySnapshot currentSnapshot = new DirectorySnapshot(fileTriggerRouter);
        BlobContainerClient blobContainerClient = getContainer(fileTriggerRouter.getFileTrigger().getBaseDir().replace("azure://", ""));
        // Get container directory list and recursively loop through blobs.
        ListBlobsOptions options = new ListBlobsOptions().setPrefix("");
        // The root listing with the "/" delimiter yields root files and top-level virtual
        // directories, which are handled like the entries of any deeper listing.
        listBlobsHierarchicalListing(blobContainerClient, options.getPrefix(), fileTriggerRouter, currentSnapshot, System.currentTimeMillis());
        
        // The stored snapshot for this trigger router is loaded here and used in place of the
        // lastSnapshot argument.
        lastSnapshot = engine.getFileSyncService().getDirectorySnapshot(fileTriggerRouter);
        DirectorySnapshot changes = lastSnapshot.diff(currentSnapshot);
        
        // Whole seconds by integer division, so 61500 ms gives 61.
        long runTime = (System.currentTimeMillis() - startTime) / 1000l;
        
        // Nothing is logged when the diff is empty.
        if (changes.size() > 0) {
            log.info("Tracked {} files in {} seconds.  Found {} files changed.", currentSnapshot.size(), runTime, changes.size());
        }

        return changes;

    }

    /**
     * Lists one level under prefix and adds a CREATE snapshot for every virtual directory and for
     * each file the trigger filter accepts. When the trigger recurses, it calls itself with each
     * directory's prefix. ts is the start of the whole walk and reaches every nested call
     * unchanged.
     */
    protected void listBlobsHierarchicalListing(BlobContainerClient blobContainerClient, String prefix,
            FileTriggerRouter fileTriggerRouter, DirectorySnapshot currentSnapshot, long ts) {
        String delimiter = "/";
        ListBlobsOptions options = new ListBlobsOptions().setPrefix(prefix);
        
        // The filter is rebuilt at every level and applies to files only; directories are never
        // filtered.
        IOFileFilter fileFilter = fileTriggerRouter.getFileTrigger().createIOFileFilter();
        long tss = ts;
        // With "/" as delimiter, each call sees only direct children. For example, under prefix
        // "a/" the blob "a/b/c.txt" comes back as the prefix item "a/b/".
        blobContainerClient.listBlobsByHierarchy(delimiter, options, null).forEach( blob -> {
            BlobClient blobClient = blobContainerClient.getBlobClient(blob.getName());
            // Prefix items are virtual directories. They are always added to the snapshot, whether
            // or not they are recursed into.
            if (blob.isPrefix()) {
                AzureFile azureFile = new AzureFile(blob.getName(), blobClient, false);
                FileSnapshot fileSnapshot = new FileSnapshot(fileTriggerRouter, azureFile, FileSnapshot.LastEventType.CREATE, false);
                currentSnapshot.add(fileSnapshot);
                if (fileTriggerRouter.getFileTrigger().isRecurse()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Recursing directory {}", azureFile.toString());
                    }
                    listBlobsHierarchicalListing(blobContainerClient, blob.getName(), fileTriggerRouter, currentSnapshot, tss);
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug("Not recursing directory {}", azureFile.toString());
                    }
                }
            }
            else {
                AzureFile azureFile = new AzureFile(blob.getName(), blobClient, true);
                // A rejected file is left out of the current snapshot entirely.
                if (fileFilter.accept(azureFile)) {
                    log.debug("Found file {}", azureFile.toString());
                    FileSnapshot fileSnapshot = new FileSnapshot(fileTriggerRouter, azureFile, FileSnapshot.LastEventType.CREATE, false);
                    currentSnapshot.add(fileSnapshot);
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug("Not accepting file {}", azureFile.toString());
                    }
                }
            }
        });
        // Progress is logged only once more than 60 seconds have passed since ts and the last
        // progress log.
        if (System.currentTimeMillis() - Math.max(ts, lastProgressLogTime) > 60000l) {
            // The check runs after every level, nested ones included. Say the walk started at 0 s
            // and the last log was at 70 s: a level ending at 131 s logs (131 − 70 > 60) and
            // resets the last-log time to 131 s.
            log.info("File tracker has been processing for {} seconds.  The following stats have been gathered: {}", 
                    (System.currentTimeMillis() - startTime) / 1000l, "{ fileCount=" + currentSnapshot.size() + " }");
            lastProgressLogTime = System.currentTimeMillis();
        }
    }

    @Override
    public boolean handlesFile(File file) {
        // Only AzureFile instances are handled, so files from other trackers are declined.
        return file instanceof AzureFile;
    }

    @Override
    public File createSourceFile(FileSnapshot snapshot) {
        // The trigger and router ids stored in the snapshot locate the trigger router, whose base
        // dir names the container.
        FileTriggerRouter fileTriggerRouter = engine.getFileSyncService().getFileTriggerRouter(snapshot.getTriggerId(), snapshot.getRouterId(), false);
        BlobContainerClient blobContainerClient = getContainer(fileTriggerRouter.getFileTrigger().getBaseDir().replace("azure://", ""));
        String blobName = snapshot.getFileName();
        String dir = snapshot.getRelativeDir();
        AzureFile azureFile;
        // A "/" is always appended to the relative dir, so dir "docs" and name "a.txt" give blob
        // "docs/a.txt".
        dir = dir + "/";
        // A name ending in "/" marks a virtual directory; any other name is built as a file.
        if (!snapshot.getFileName().endsWith("/")) {
            BlobClient blobClient = blobContainerClient.getBlobClient(dir + blobName);
            azureFile = new AzureFile(dir + blobName, blobClient, true);
        }
        else {
            BlobClient blobClient = blobContainerClient.getBlobClient(dir + blobName);
            azureFile = new AzureFile(dir + blobName, blobClient, false);
        }
        return azureFile;
    }

    /**
     * The blob name is the file path with a leading "<container>/" removed. An IOException is
     * thrown when the blob does not exist.
     */
    @Override
    public InputStream getInputStream(File file) throws IOException {
        AzureFile azureFile = (AzureFile) file;
        // The container is filled only for blobs that existed when the AzureFile was built, so for
        // other files it is null here.
        String container = azureFile.getContainer();
        BlobContainerClient blobContainerClient = getContainer(container);
        String dir = container + "/";
        String blobName = file.getPath();
        // In container "data", the path "data/docs/a.txt" becomes "docs/a.txt". A path without
        // that prefix is used unchanged.
        if (blobName.startsWith(dir)) {
            blobName = blobName.substring(dir.length());
        }
        BlobClient blobClient = blobContainerClient.getBlobClient(blobName);
        if (blobClient.exists()) {
          return blobClient.openInputStream();
        }
        else {
          throw new IOException("Blob not found.");
        }
    }
    
    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        // The services are stored once here. getContainer reads parameters through them on every
        // call, so this must run before tracking or reading.
        this.engine = engine;
        this.parameterService = engine.getParameterService();
        this.securityService = engine.getSecurityService();
    }

}
