/*
 * Checks whether an account name and SAS token can reach a blob container by building a container
 * client and calling exists(). The result is false only if that call throws; a container reported
 * as absent still yields true.
 */
package com.norsator.symmetric.file;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobContainerClientBuilder;

public class AzureBlobHelper {
    
    public boolean testConnection(String container, String accountName, String sasToken) {
        
        BlobContainerClient blobContainerClient = new BlobContainerClientBuilder()
                .endpoint("https://" + accountName + ".blob.core.windows.net")
                .sasToken(sasToken)
                .containerName(container)
                .buildClient();
        
        Boolean value = true;
        try {
            blobContainerClient.exists();
        }
        catch (Exception e) {
            value = false;
        }
        return value;
    
    }
}
