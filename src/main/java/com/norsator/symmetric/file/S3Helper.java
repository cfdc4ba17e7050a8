/*
 * Tests S3 settings entered in the UI. Key and secret values marked enc: are decrypted through the
 * engine's security service, a client is built for the region, and the bucket's existence is
 * checked. Any exception, from decryption, a null key, client building or the check itself, yields
 * false, so false does not tell which step failed.
 */
package com.norsator.symmetric.file;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.norsator.symmetric.console.ui.common.IUIController;

public class S3Helper {

	public boolean testConnection(String bucket, String awsAccessKey, String awsSecretKey, String region, IUIController controller) {
		try {
			String token = awsAccessKey;        	
        	// Values without the enc: marker are used exactly as given.
        	if (token != null && token.startsWith("enc:")) {        		
        		token = controller.getSymmetricEngine().getSecurityService().decrypt(token.substring("enc:".length()));
        	}        	
        	String accessKey = token;
        	        	
        	token = awsSecretKey;
        	if (token != null && token.startsWith("enc:")) {
        		token = controller.getSymmetricEngine().getSecurityService().decrypt(token.substring("enc:".length()));
        	}
        	String secretKey = token;			
        	
            BasicAWSCredentials awsCreds = new BasicAWSCredentials(accessKey, secretKey );
		
            AmazonS3 s3client = AmazonS3ClientBuilder
            			.standard()
            			.withCredentials(new AWSStaticCredentialsProvider(awsCreds))
            			.withRegion(region)
            			.build();                       
        	
			try {
				// True only when the bucket exists and is reachable with these credentials. The
				// client is shut down whether this returns or throws.
				return s3client.doesBucketExistV2(bucket);
			} finally {
				s3client.shutdown();
			}
		}
		catch (Exception ex) {
			return false;
		}
    }
}
