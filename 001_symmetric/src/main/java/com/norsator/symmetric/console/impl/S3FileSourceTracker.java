package com.norsator.symmetric.console.impl;

import de.schlichtherle.util.ObfuscatedString;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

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

public class S3FileSourceTracker implements IBuiltInExtensionPoint, ISymmetricEngineAware, IFileSourceTracker {
    protected final Logger log = LoggerFactory
            .getLogger(new ObfuscatedString(new long[]{-4866845549131977832L, 4567185722261300334L, -8078390729781362287L,
                    5366039680453012069L, 8562077812063453632L, 2596561224770536367L, 7999322825931268602L})
                    .toString());
    protected ISymmetricEngine engine;
    protected IParameterService parameterService;
    protected ISecurityService securityService;
    protected long startTime;
    protected long lastProgressLogTime;
    /**
     * Serves both as the separator between bucket and prefix in the base directory and as the
     * listing delimiter, so S3 groups keys up to the next slash into common prefixes.
     */
    protected String delimiter = "/";

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        this.parameterService = engine.getParameterService();
        this.securityService = engine.getSecurityService();
    }

    @Override
    public boolean handlesDir(String baseDir) {
        return baseDir.startsWith("s3://");
    }

    @Override
    public boolean checkSourceDir(String baseDir) {
        // Start of the current run; the seconds reported in trackChanges and scanBucket count from
        // the most recent call here.
        startTime = System.currentTimeMillis();
        return true;
    }

    protected String getBucketName(FileTriggerRouter fileTriggerRouter) {
        String bucketName = fileTriggerRouter.getFileTrigger().getBaseDir().replace("s3://", "");

        if (bucketName.contains(delimiter)) {
            bucketName = bucketName.substring(0, bucketName.indexOf(delimiter));
        }
        return bucketName;
    }

    /**
     * Builds a fresh client on each call from the file.sync.s3 parameters, decrypting keys that
     * carry the enc: prefix. Any exception is logged and the method returns null.
     */
    protected AmazonS3 createS3Client() {
        AmazonS3 s3client = null;

        try {
            String token = parameterService.getString("file.sync.s3.account.key");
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

            BasicAWSCredentials awsCreds = new BasicAWSCredentials(awsAccessKey, awsSecretKey);
            s3client = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                    .withRegion(region).build();
        } catch (Exception ex) {
            log.error("Error getting Amazon S3 Client: " + ex);
        }
        return s3client;
    }

    @Override
    public DirectorySnapshot trackChanges(FileTriggerRouter fileTriggerRouter,
            DirectorySnapshot lastSnapshot, ProcessInfo processInfo, boolean useCrc) {
        DirectorySnapshot currentSnapshot = new DirectorySnapshot(fileTriggerRouter);
        AmazonS3 client = createS3Client();
        ListObjectsV2Request request = new ListObjectsV2Request();

        String bucket = getBucketName(fileTriggerRouter);
        request.setBucketName(bucket);
        request.setDelimiter(delimiter);
        // the prefix is whatever follows the bucket name and its separator
        String dir = fileTriggerRouter.getFileTrigger().getBaseDir().replace("s3://", "");
        dir = dir.substring(bucket.length());
        if (dir.length() > 0) {
            dir = dir.substring(1);
        }
        // With the delimiter set, keys below in/ come back as the common prefix in/ rather than as
        // objects, and the prefix also matches sibling keys such as inbox.
        request.setPrefix(dir);
        try {
            ListObjectsV2Result res = client.listObjectsV2(request);

            scanBucket(client, res, dir, fileTriggerRouter, currentSnapshot,
                    System.currentTimeMillis(), bucket);
        } finally {
            // The client is shut down even if listing or scanning throws; in that case the diff
            // below is never reached.
            client.shutdown();
        }

        // determine if files have changed
        lastSnapshot = engine.getFileSyncService().getDirectorySnapshot(fileTriggerRouter);
        // The diff uses the snapshot reread from the file sync service, not the lastSnapshot
        // argument, which is overwritten just above.
        DirectorySnapshot changes = lastSnapshot.diff(currentSnapshot);
        long runTime = (System.currentTimeMillis() - startTime) / 1000;
        // Only runs that find changes are logged at info level.
        if (changes.size() > 0) {
            log.info("Tracked {} files in {} seconds. Found {} files changed.", currentSnapshot.size(),
                    runTime, changes.size());
        }
        return changes;
    }

    /**
     * Adds the accepted objects of one listing page to currentSnapshot, then follows the
     * continuation token to the next page and, if the trigger recurses, lists and scans each
     * common prefix the same way. Call depth grows with both the number of pages and the folder
     * depth, and ts is passed down unchanged.
     */
    private void scanBucket(AmazonS3 client, ListObjectsV2Result result, String prefix,
            FileTriggerRouter fileTriggerRouter, DirectorySnapshot currentSnapshot, long ts,
            String bucket) {
        long tss = ts;
        IOFileFilter fileFilter = fileTriggerRouter.getFileTrigger().createIOFileFilter();
        for (S3ObjectSummary summary : result.getObjectSummaries()) {
            // Each key is fetched as a whole object so that an S3File can be built from its data.
            S3Object s3Object = client.getObject(new GetObjectRequest(bucket, summary.getKey()));
            S3File s3File = new S3File(s3Object.getKey(), s3Object, true);
            if (fileFilter.accept(s3File)) {
                log.debug("Found file {}", s3File.toString());
                FileSnapshot fileSnapshot = new FileSnapshot(fileTriggerRouter, s3File,
                        FileSnapshot.LastEventType.CREATE, false);
                currentSnapshot.add(fileSnapshot);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Not accepting file {}", s3File.toString());
                }
            }
            // Aborting drops the connection instead of reading the rest of the body; this runs for
            // accepted and rejected objects alike.
            s3Object.getObjectContent().abort();

        }
        // A truncated page means more keys under the same prefix, so the next page is fetched with
        // the continuation token.
        if (result.isTruncated()) {
            ListObjectsV2Request request = new ListObjectsV2Request();
            request.setPrefix(prefix);
            request.setDelimiter(delimiter);
            request.setBucketName(bucket);
            request.setContinuationToken(result.getNextContinuationToken());
            scanBucket(client, client.listObjectsV2(request), prefix, fileTriggerRouter,
                    currentSnapshot, tss, bucket);
        }
        // Only the common prefixes of this page are visited here; later pages handle their own
        // prefixes in their own calls.
        if (fileTriggerRouter.getFileTrigger().isRecurse()) {
            for (String nextPrefix : result.getCommonPrefixes()) {
                ListObjectsV2Request request = new ListObjectsV2Request();
                request.setPrefix(nextPrefix);
                request.setDelimiter(delimiter);
                request.setBucketName(bucket);
                ListObjectsV2Result nextResult = client.listObjectsV2(request);
                scanBucket(client, nextResult, nextPrefix, fileTriggerRouter, currentSnapshot, tss,
                        bucket);
            }
        }

        // Logs progress once this level has run more than 60 seconds past ts and the last progress
        // log. The seconds shown count from startTime.
        if (System.currentTimeMillis() - Math.max(ts, lastProgressLogTime) > 60000) {
            log.info(
                    "File tracker has been processing for {} seconds.  The following stats have been gathered: {}",
                    (System.currentTimeMillis() - startTime) / 1000,
                    "{ fileCount=" + currentSnapshot.size() + " }");
            // lastProgressLogTime is a field shared by all recursion levels, so progress lines are
            // spaced at least 60 seconds apart across the whole scan.
            lastProgressLogTime = System.currentTimeMillis();
        }
    }

    @Override
    public boolean handlesFile(File file) {
        return file instanceof S3File;
    }

    @Override
    public File createSourceFile(FileSnapshot snapshot) {
        FileTriggerRouter fileTriggerRouter = engine.getFileSyncService().getFileTriggerRouter(
                snapshot.getTriggerId(), snapshot.getRouterId(), false);

        AmazonS3 client = createS3Client();
        S3File s3file = null;
        S3Object object = null;
        String bucket = getBucketName(fileTriggerRouter);
        if (!snapshot.getLastEventType().equals(FileSnapshot.LastEventType.DELETE)) {
            object = client.getObject(bucket, snapshot.getFileName());
            object.getObjectContent().abort();
        }
        if (client != null) {
            client.shutdown();
        }

        // Keys that end in the delimiter get false as the third S3File argument; all other keys
        // get true.
        if (!snapshot.getFileName().endsWith(delimiter)) {
            s3file = new S3File(snapshot.getFileName(), object, true);
        } else {
            s3file = new S3File(snapshot.getFileName(), object, false);
        }

        return s3file;
    }

    @Override
    public InputStream getInputStream(File file) throws IOException {
        S3File s3File = (S3File) file;
        String objectName = s3File.getName();
        final AmazonS3 client = createS3Client();
        S3Object s3Object = client.getObject(s3File.getBucketName(), objectName);
        return new FilterInputStream(s3Object.getObjectContent()) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    client.shutdown();
                }
            }
        };
    }

}
