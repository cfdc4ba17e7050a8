/*
 * Declares the license queries the console uses: numeric limits, feature flags, key validation
 * against this install, the instance ID a key is matched to, and saving or rereading the stored
 * key.
 */
package com.norsator.symmetric.console.license;

import org.norsator.extension.IBuiltInExtensionPoint;

public interface ILicenseService extends IBuiltInExtensionPoint {
    int getMaxNodes();
    
    int getMaxTables();
    
    int getMaxRows();
    
    int getMaxGroups();
    
    int getMobileMultiplier();
    
    boolean isCompareRepair();
    
    boolean isFileSync();
    
    boolean isTrial();
    
    boolean isCommerce();

    /**
     * Returns a message saying why the key cannot be installed, or null when it can.
     */
    String validateLicenseKey(LicenseKey key);
    
    boolean isValidInstanceId(LicenseKey key);
    
    String getRootNodeInstanceId();
    
    void rereadLicense();
    
    void saveLicenseKey(String licenseKey, String user);
    
    void markProConfig();
}
