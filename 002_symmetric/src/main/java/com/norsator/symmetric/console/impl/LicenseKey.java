/*
 * Extends LicenseBase with integer license limits read from a LicenseContent. The product name and
 * the property keys come from StringDecoder when the class loads. loadContent first calls the
 * base, then, if the inherited licenseContent is set, parses five properties, each with its own
 * default. The getters return what the last such load stored. isSymmetricLicense compares the
 * inherited licenseProduct with the product name, ignoring case.
 */
package com.norsator.symmetric.console.impl;

import de.schlichtherle.license.LicenseContent;

public final class LicenseKey extends LicenseBase {

    private static final String productName = new StringDecoder(new long[] {
            -885493348614222743L, 481191341747977020L, 1580212869048975032L }).toString();

    private static final String nodeCountKey = new StringDecoder(new long[] {
            6954148418910434463L, 2694053749877031072L, 7543775889001556653L }).toString();
    private static final String hostCountKey = new StringDecoder(new long[] { 5360150939760001645L,
            3921106422762908979L, -444722155827554377L }).toString();
    private static final String clusterSizeKey = new StringDecoder(new long[] {
            -471022457855306094L, 2528149022678538498L }).toString();
    private static final String licenseTierKey = new StringDecoder(new long[] {
            2404048774838355972L, -2655466854020842374L, -9189878847719681404L,
            -4316194960539019155L }).toString();
    private static final String gracePeriodKey = new StringDecoder(new long[] {
            -7686546276946943619L, 2813951571854511712L }).toString();

    /**
     * These stay 0 until loadContent runs while licenseContent is non-null.
     */
    private int nodeCount;
    private int clusterSize;
    private int hostCount;
    private int gracePeriodDays;
    private int licenseTier;

    @Override
    public void loadContent(LicenseContent content) {
        // This runs before the check below, which reads the inherited licenseContent and not the
        // content argument.
        super.loadContent(content);
        if (licenseContent != null) {
            // The second argument is the default given to parseIntOrDefault: -1 for node count,
            // cluster size and host count, 40 for grace days and 1 for tier.
            nodeCount = parseIntOrDefault(licenseContent.getProperty(nodeCountKey), -1);
            clusterSize = parseIntOrDefault(licenseContent.getProperty(clusterSizeKey), -1);
            hostCount = parseIntOrDefault(licenseContent.getProperty(hostCountKey), -1);
            gracePeriodDays = parseIntOrDefault(licenseContent.getProperty(gracePeriodKey), 40);
            licenseTier = parseIntOrDefault(licenseContent.getProperty(licenseTierKey), 1);
        }
    }

    @Override
    public boolean isSymmetricLicense() {
        // The call is made on the constant, so a null licenseProduct gives false instead of an
        // exception.
        return productName.equalsIgnoreCase(licenseProduct);
    }

    public int getNodeCount() {
        return nodeCount;
    }

    public int getHostCount() {
        return hostCount;
    }

    public int getClusterSize() {
        return clusterSize;
    }

    public int getGracePeriodDays() {
        return gracePeriodDays;
    }

    public int getLicenseTier() {
        return licenseTier;
    }


}
