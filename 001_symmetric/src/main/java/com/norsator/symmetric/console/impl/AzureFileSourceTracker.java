package com.norsator.symmetric.console.impl;

import de.schlichtherle.util.ObfuscatedString;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobContainerClientBuilder;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.ListBlobsOptions;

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

public class AzureFileSourceTracker implements IBuiltInExtensionPoint, ISymmetricEngineAware, IFileSourceTracker {

	/** A logger for this class. */
	protected final Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[] { -4866845549131977832L,
			4567185722261300334L, -8078390729781362287L, 5366039680453012069L, 8562077812063453632L,
			2596561224770536367L, 7999322825931268602L }).toString());

	protected ISymmetricEngine engine;

	protected IParameterService parameterService;
	
	protected ISecurityService securityService;

	/**
	 * Start time in epoch milliseconds, set by checkSourceDir; trackChanges and the progress log
	 * measure elapsed seconds from it.
	 */
	protected long sourceCheckTime;

	/**
	 * Time of the last progress log line; scanBlobs waits until a minute has passed since the
	 * later of this and its own start time before logging again.
	 */
	protected long lastProgressLogTime;
	
	public boolean handlesDir(String baseDir) {
		return baseDir.startsWith(UriSchemes.azurePrefix);
	}

	/**
	 * Never rejects a directory; it only records the scan start time.
	 */
	public boolean checkSourceDir(String baseDir) {
		sourceCheckTime = System.currentTimeMillis();
		return true;
	}

	protected BlobContainerClient createContainerClient(String container) {
		String azureAccountName = parameterService.getString("file.sync.azure.account.name");
		String token = parameterService.getString("file.sync.azure.sas.token");
		if (token != null && token.startsWith("enc:")) {
			token = securityService.decrypt(token.substring("enc:".length()));
		}
		String azureSASToken = token;
		BlobContainerClient blobContainerClient = new BlobContainerClientBuilder()
		        .endpoint("https://" + azureAccountName + ".blob.core.windows.net").sasToken(azureSASToken)
		        .containerName(container).buildClient();
		return blobContainerClient;
	}	

	public DirectorySnapshot trackChanges(FileTriggerRouter fileTriggerRouter, DirectorySnapshot lastSnapshot,
			ProcessInfo processInfo, boolean useCrc) {
		// The new snapshot receives every entry found now, and comparing it with the stored
		// snapshot decides what counts as a change.
		DirectorySnapshot currentSnapshot = new DirectorySnapshot(fileTriggerRouter);
		BlobContainerClient blobContainerClient = createContainerClient(
		        fileTriggerRouter.getFileTrigger().getBaseDir().replace(UriSchemes.azurePrefix, ""));
		ListBlobsOptions options = new ListBlobsOptions().setPrefix("");
		// The name of each top-level entry becomes the prefix of a further hierarchical listing,
		// and each call gets its own current time as the start for progress logging.
		for (BlobItem blobItem : blobContainerClient.listBlobsByHierarchy("/", options, null)) {
			scanBlobs(blobContainerClient, blobItem.getName(), fileTriggerRouter, currentSnapshot, System.currentTimeMillis());
		}
		// The diff baseline is the snapshot the file sync service holds for this trigger router.
		lastSnapshot = engine.getFileSyncService().getDirectorySnapshot(fileTriggerRouter);
		DirectorySnapshot changes = lastSnapshot.diff(currentSnapshot);
		long runTime = (System.currentTimeMillis() - sourceCheckTime) / 1000;
		// Nothing is logged when the scan finds no changes.
		if (changes.size() > 0) {
			log.info("Tracked {} files in {} seconds.  Found {} files changed.", lastSnapshot.size(), runTime,
					changes.size());
		}
		return changes;
	}

	/**
	 * Lists one level under prefix and adds its entries to currentSnapshot, recursing into
	 * sub-prefixes when the trigger recurses; ts is the start time the progress check measures
	 * against.
	 */
	protected void scanBlobs(BlobContainerClient blobContainerClient, String prefix,
			FileTriggerRouter fileTriggerRouter, DirectorySnapshot currentSnapshot, long ts) {
		String delimiter = "/";
		ListBlobsOptions options = new ListBlobsOptions().setPrefix(prefix);

		IOFileFilter fileFilter = fileTriggerRouter.getFileTrigger().createIOFileFilter();
		final long tss = ts;
		blobContainerClient.listBlobsByHierarchy(delimiter, options, null).forEach(blob -> {
			BlobClient blobClient = blobContainerClient.getBlobClient(blob.getName());

			// Virtual folders are added to the snapshot without passing through the file filter,
			// so they are tracked even when recursion is off.
			if (blob.isPrefix()) {
				// this is a folder
				AzureBlobFile azureFile = new AzureBlobFile(blob.getName(), blobClient, false);

				FileSnapshot fileSnapshot = new FileSnapshot(fileTriggerRouter, azureFile,
						FileSnapshot.LastEventType.CREATE, false);
				currentSnapshot.add(fileSnapshot);
				if (fileTriggerRouter.getFileTrigger().isRecurse()) {
					if (log.isDebugEnabled()) {
						log.debug("Recursing directory {}", azureFile.toString());
					}
					scanBlobs(blobContainerClient, blob.getName(), fileTriggerRouter, currentSnapshot, tss);
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Not recursing directory {}", azureFile.toString());
					}
				}
			} else {
				// Only blobs that pass the trigger's file filter reach the snapshot; every entry
				// is marked CREATE here, and the later diff decides the real event.
				AzureBlobFile azureFile = new AzureBlobFile(blob.getName(), blobClient, true);

				if (fileFilter.accept(azureFile)) {
					log.debug("Found file {}", azureFile.toString());
					FileSnapshot fileSnapshot = new FileSnapshot(fileTriggerRouter, azureFile,
							FileSnapshot.LastEventType.CREATE, false);
					currentSnapshot.add(fileSnapshot);
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Not accepting file {}", azureFile.toString());
					}
				}
			}
		});

		// Logs progress when scanning has run for more than a minute since ts or the last progress log.
		if (System.currentTimeMillis() - Math.max(ts, lastProgressLogTime) > 60000L) {
			// Resetting the timestamp keeps progress lines at least a minute apart across nested
			// and sibling calls.
			log.info(
					"File tracker has been processing for {} seconds.  The following stats have been gathered: {}",
					(System.currentTimeMillis() - sourceCheckTime) / 1000,
					"{ fileCount=" + currentSnapshot.size() + " }");
			lastProgressLogTime = System.currentTimeMillis();
		}
	}

	@Override
	public boolean handlesFile(File file) {
		return file instanceof AzureBlobFile;
	}

	@Override
	public File createSourceFile(FileSnapshot snapshot) {
		// The trigger router comes from the ids stored on the snapshot, and its base dir yields
		// the container.
		FileTriggerRouter fileTriggerRouter = engine.getFileSyncService().getFileTriggerRouter(snapshot.getTriggerId(),
				snapshot.getRouterId(), false);
		BlobContainerClient blobContainerClient = createContainerClient(
		        fileTriggerRouter.getFileTrigger().getBaseDir().replace(UriSchemes.azurePrefix, ""));
		String blobName = snapshot.getFileName();
		String dir = snapshot.getRelativeDir();
		// The blob name is the relative dir, a slash and the file name, so relative dir reports
		// and file a.csv give reports/a.csv.
		dir = dir + "/";
		AzureBlobFile azureFile;
		
		// A trailing slash on the stored name marks a virtual folder, which is built with false
		// instead of true as the last argument.
		if (!snapshot.getFileName().endsWith("/")) {
			// File
			BlobClient blobClient = blobContainerClient.getBlobClient(dir + blobName);
			azureFile = new AzureBlobFile(dir + blobName, blobClient, true);
		} else {
			// Directory
			BlobClient blobClient = blobContainerClient.getBlobClient(dir + blobName);
			azureFile = new AzureBlobFile(dir + blobName, blobClient, false);
		}
		return azureFile;
	}
	
	/**
	 * Expects an AzureBlobFile, which handlesFile checks for; any other File fails the cast with
	 * ClassCastException.
	 */
	public InputStream getInputStream(File file) throws IOException {
		AzureBlobFile azureFile = (AzureBlobFile)file;
		String container = azureFile.getContainer();

		BlobContainerClient blobContainerClient = createContainerClient(container);
		String dir = container + "/";
		// Strips a leading "container/" from the path to get the blob name.
		String blobName = file.getPath();
		// For container data and path data/in/a.csv, the blob name becomes in/a.csv; a path
		// without that prefix is used unchanged.
		if (blobName.startsWith(dir)) {
			blobName = blobName.substring(dir.length());
		}
		BlobClient blobClient = blobContainerClient.getBlobClient(blobName);
		// A missing blob raises IOException instead of returning a stream.
		if (blobClient.exists()) {
			return blobClient.openInputStream();
		} else {
			throw new IOException("Blob not found.");
		}
	}

	/**
	 * Caches the services that every other method reads; the storage methods fail before this
	 * call.
	 */
	@Override
	public void setSymmetricEngine(ISymmetricEngine symmetricEngine) {
		this.engine = symmetricEngine;
		this.parameterService = symmetricEngine.getParameterService();
		this.securityService = symmetricEngine.getSecurityService();
	}

}
