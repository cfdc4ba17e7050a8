package com.norsator.symmetric.file;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import de.schlichtherle.util.ObfuscatedString;

import java.io.File;
import java.io.FilterInputStream;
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

/**
 * This class is used to collect files from AWS S3 for file synchronization.
 */
public class S3FileTracker implements IBuiltInExtensionPoint, IFileSourceTracker, ISymmetricEngineAware {  

    protected final Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[]{-4866845549131977832L,
            4567185722261300334L, -8078390729781362287L, 5366039680453012069L, 8562077812063453632L,
            2596561224770536367L, 7999322825931268602L}).toString());
    /**
     * This separator splits the bucket from the path and is also the listing delimiter. As a
     * result, each listing returns the objects directly under a prefix, plus a common prefix for
     * each subfolder.
     */
    protected String delimiter = "/";
    /**
     * Set by checkSourceDir. The run time in trackChanges and in the progress logs is measured
     * from it.
     */
    protected long startTime;

    /**
     * Starts at 0, so the first progress log depends only on the listing start time.
     */
    protected long lastProgressLogTime;

    protected IParameterService parameterService;
    
    protected ISecurityService securityService;
    
    protected ISymmetricEngine engine; 

    public boolean handlesDir(String baseDir) {
        return baseDir.startsWith(FileConstants.S3_URI_PREFIX);
    }

    public boolean checkSourceDir(String baseDir) {
        startTime = System.currentTimeMillis();
        return true;
    }

    protected String getBucket(FileTriggerRouter fileTriggerRouter) {   	    	
    	String bucketName = fileTriggerRouter.getFileTrigger().getBaseDir().replace(FileConstants.S3_URI_PREFIX, "");
    	
    	if (bucketName.contains(delimiter)) {
    		bucketName = bucketName.substring(0, bucketName.indexOf(delimiter));
    	}
    	return bucketName;
    }

    protected AmazonS3 getClient() {
        try {       	    	

        	String token = parameterService.getString("file.sync.s3.account.key");
        	// Values starting with enc: are stripped of that marker and decrypted. Other values,
        	// including null, are used as they are.
        	if (token != null && token.startsWith("enc:")) {        		
        		token = securityService.decrypt(token.substring("enc:".length()));
        	}        	
        	String awsAccessKey = token;        	
        	        	
        	token = parameterService.getString("file.sync.s3.secret.key");
        	if (token != null && token.startsWith("enc:")) {
        		token = securityService.decrypt(token.substring("enc:".length()));
        	}
        	String awsSecretKey = token;		
        	
        	String region = parameterService.getString("file.sync.s3.region");
        	
            BasicAWSCredentials awsCreds = new BasicAWSCredentials(awsAccessKey, awsSecretKey );
		
            AmazonS3 s3client = AmazonS3ClientBuilder
            			.standard()
            			.withCredentials(new AWSStaticCredentialsProvider(awsCreds))
            			.withRegion(region)
            			.build();            
                       
            return s3client;
        } 
        catch (Exception e) {
            // Any failure while building the client is logged, and null is returned to the caller.
            log.error("Error getting Amazon S3 Client: " + e);
            return null;
        }
    }

    @Override
    public DirectorySnapshot trackChanges(FileTriggerRouter fileTriggerRouter, DirectorySnapshot lastSnapshot,
            ProcessInfo processInfo, boolean useCrc) {

        DirectorySnapshot currentSnapshot = new DirectorySnapshot(fileTriggerRouter);
        
        final AmazonS3 client = getClient();        
        
        ListObjectsV2Request request = new ListObjectsV2Request();
        
        String bucket = getBucket(fileTriggerRouter);
        request.setBucketName(bucket);
        request.setDelimiter(delimiter);               
        
        String dir = fileTriggerRouter.getFileTrigger().getBaseDir().replace(FileConstants.S3_URI_PREFIX, "");
        dir = dir.substring(bucket.length()); 
                       
        if (dir.length() > 0) {
        	dir = dir.substring(1);
        }
                	                                
        request.setPrefix(dir);
                               
        try {
            ListObjectsV2Result res2 = client.listObjectsV2(request);

            handleRecursion(client, res2, dir, fileTriggerRouter, currentSnapshot, System.currentTimeMillis(), bucket);
        } finally {
            client.shutdown();
        }

        // The snapshot passed in is replaced by the one stored for this trigger router, and
        // changes are measured against that stored snapshot.
        lastSnapshot = engine.getFileSyncService().getDirectorySnapshot(fileTriggerRouter);
        DirectorySnapshot changes = lastSnapshot.diff(currentSnapshot);
        // Integer division, so runs under one second report 0.
        long runTime = (System.currentTimeMillis() - startTime) / 1000;
        if (changes.size() > 0) {
            log.info("Tracked {} files in {} seconds. Found {} files changed.", currentSnapshot.size(), runTime,
                    changes.size());
        }
        return changes;
    }
    
    /**
     * Adds each accepted object of one listing page to currentSnapshot. It then follows
     * continuation pages of the same prefix and, when the trigger recurses, lists each common
     * prefix one level deeper. Every call shares the same client and snapshot, and ts is used only
     * for the progress log.
     */
    private void handleRecursion(AmazonS3 client, ListObjectsV2Result result, String prefix, FileTriggerRouter fileTriggerRouter,
            DirectorySnapshot currentSnapshot, long ts, String bucket) {                       
    	
    	long tss = ts;
        final IOFileFilter fileFilter = fileTriggerRouter.getFileTrigger().createIOFileFilter();                                       
        
        

        //List objects
        for (S3ObjectSummary summary : result.getObjectSummaries()) {                                    	                	        	            	
        	    // A full GET is made for each summary to obtain the object's metadata and bucket
        	    // name.
        	    S3Object s3Object = client.getObject(new GetObjectRequest(bucket, summary.getKey()));
	            // The key becomes the path, and every listed object is treated as a file.
	            S3File s3File = new S3File(s3Object.getKey(), s3Object, true);	            
	            	            
                if (fileFilter.accept(s3File)) {
                    log.debug("Found file {}", s3File.toString());
                    // Every accepted object is recorded with event type CREATE.
                    FileSnapshot fileSnapshot = new FileSnapshot(fileTriggerRouter, s3File, FileSnapshot.LastEventType.CREATE, false);
                    currentSnapshot.add(fileSnapshot);
                } else {                	
                    if (log.isDebugEnabled()) {
                        log.debug("Not accepting file {}", s3File.toString());
                    }
                }            	
                // Aborting the body stream releases the request without downloading the object's
                // content.
                s3Object.getObjectContent().abort();
        }

        // A truncated result means more keys remain under this prefix. The next page is requested
        // with the continuation token and the same prefix, delimiter and bucket.
        if (result.isTruncated()) {
            ListObjectsV2Request request = new ListObjectsV2Request();
            request.setPrefix(prefix);
            request.setDelimiter(this.delimiter);
            request.setBucketName(bucket);
            request.setContinuationToken(result.getNextContinuationToken());
            handleRecursion(client, client.listObjectsV2(request), prefix, fileTriggerRouter, currentSnapshot, tss, bucket);
        }
       
        // Only the common prefixes of this page are descended into here. Later pages handle their
        // own common prefixes in their recursive calls.
        if (fileTriggerRouter.getFileTrigger().isRecurse()) {
        	        	
	        //List directories that share the request prefix, delimiter and the bucket name.
	    	for(String nextPrefix: result.getCommonPrefixes()) {
	
	    		    ListObjectsV2Request request = new ListObjectsV2Request();
	    			request.setPrefix(nextPrefix);
	    			request.setDelimiter(this.delimiter);
	    			request.setBucketName(bucket);
	
	    			ListObjectsV2Result nextResult = client.listObjectsV2(request);
	
	    			handleRecursion(client, nextResult, nextPrefix, fileTriggerRouter, currentSnapshot, tss, bucket);
	    	}
    	}
    	    	
        // Logs progress once a level has run for over a minute (60000 ms) since ts and the last
        // progress log.
        if (System.currentTimeMillis() - Math.max(ts, lastProgressLogTime) > 60000) {            
            log.info("File tracker has been processing for {} seconds.  The following stats have been gathered: {}",
                    (System.currentTimeMillis() - startTime) / 1000,
                    "{ fileCount=" + currentSnapshot.size() + " }");
            // Resets the timer, so the next progress log needs another minute without one.
            lastProgressLogTime = System.currentTimeMillis();
        }
    }

    @Override
    public boolean handlesFile(File file) {
        // Only S3File instances are claimed, which are the files this tracker creates.
        return file instanceof S3File;
    }

    @Override
    public File createSourceFile(FileSnapshot snapshot) {
        // The trigger router is looked up from the snapshot's trigger and router ids, so the
        // bucket can be taken from its base directory.
        FileTriggerRouter fileTriggerRouter = engine.getFileSyncService().getFileTriggerRouter(snapshot.getTriggerId(),
                snapshot.getRouterId(), false);
        AmazonS3 client = getClient();
        S3File s3file = null;
        S3Object object = null;
        String bucket = getBucket(fileTriggerRouter);        

        // For a DELETE, no object is fetched. The resulting S3File therefore has no bucket, and
        // exists() returns false.
        if (!snapshot.getLastEventType().equals(FileSnapshot.LastEventType.DELETE)) {
        	object = client.getObject(bucket, snapshot.getFileName());                
        	// The content is aborted unread; only the metadata is needed.
        	object.getObjectContent().abort();
        }
        if (client != null) {
            client.shutdown();
        }
        
        // A name ending in the delimiter, such as photos/, is a folder key and is built as a
        // non-file.
        if (!snapshot.getFileName().endsWith(delimiter)){
        	s3file = new S3File(snapshot.getFileName(), object, true);
        }else{
        	s3file = new S3File(snapshot.getFileName(), object, false);
        }
        return s3file;
    }

    /**
     * Opens the object named by the file's key in the file's bucket. The caller must close the
     * returned stream, because closing it is what shuts down the client.
     */
    public InputStream getInputStream(File file) throws IOException {
    	S3File s3File = (S3File) file;
        String objectName = s3File.getName();

        final AmazonS3 client = getClient();
          
        S3Object s3Object = client.getObject(s3File.getBucketName(), objectName);
        
        return new FilterInputStream(s3Object.getObjectContent()) {
            @Override
            public void close() throws IOException {
                // The client is shut down even if closing the underlying stream throws.
                try {
                    super.close();
                } finally {
                    client.shutdown();
                }
            }
        };
    }
    
	@Override
	public void setSymmetricEngine(ISymmetricEngine engine) {
		this.engine = engine;
		// Caches the services that getClient uses to read and decrypt the S3 settings.
		this.parameterService = engine.getParameterService();
		this.securityService = engine.getSecurityService();
	}    
}
