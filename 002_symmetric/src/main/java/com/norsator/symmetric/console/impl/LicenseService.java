/*
 * Contract for reading license limits and tier, checking a key against this instance, and
 * reloading the stored key.
 */
package com.norsator.symmetric.console.impl;

public interface LicenseService {
	public int getNodeCount();

	public int getHostCount();

	public int getClusterSize();

	public int getLicenseTier();

	public String validateKey(LicenseKey key);

	public boolean isValidForInstance(LicenseKey key);

	public String getInstanceId2();

	public void reload();
}
