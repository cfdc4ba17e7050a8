/*
 * Checks whether an S3 bucket can be reached with the given keys and region. Keys that start with
 * "enc:" are decrypted first through the engine's security service, taken from the console
 * context.
 */
package com.norsator.symmetric.console.impl;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.norsator.symmetric.console.ui.common.ConsoleContext;

public class S3ConnectionTester {
    public boolean testConnection(String bucket, String awsAccessKey, String awsSecretKey,
            String region, ConsoleContext controller) {
        try {
            String token = awsAccessKey;
            // Only values with the enc: prefix are decrypted, and the prefix is stripped first, so
            // "enc:abc" passes "abc" to decrypt; plain or null keys are used unchanged.
            if (token != null && token.startsWith("enc:")) {
                token = controller.getSymmetricEngine().getSecurityService()
                        .decrypt(token.substring("enc:".length()));
            }
            String accessKey = token;

            token = awsSecretKey;
            if (token != null && token.startsWith("enc:")) {
                token = controller.getSymmetricEngine().getSecurityService()
                        .decrypt(token.substring("enc:".length()));
            }
            String secretKey = token;

            BasicAWSCredentials awsCreds = new BasicAWSCredentials(accessKey, secretKey);
            AmazonS3 s3client = AmazonS3ClientBuilder.standard()
                    .withCredentials(new AWSStaticCredentialsProvider(awsCreds)).withRegion(region)
                    .build();

            return s3client.doesBucketExistV2(bucket);

        } catch (Exception e) {
            // Any exception, from decrypting, building the client or the bucket check, returns
            // false, so a missing bucket and bad credentials look the same.
            return false;
        }
    }
}
