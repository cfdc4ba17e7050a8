/*
 * Describes a license. setLicenseContent supplies a LicenseContent, and the getters expose the
 * product name, issuer and holder, issue, validity and expiry dates, persistence and revocability
 * flags, consumer amount and description.
 */
package com.norsator.symmetric.console.impl;

import de.schlichtherle.license.LicenseContent;

import java.util.Date;

import javax.security.auth.x500.X500Principal;

public interface LicenseParameters {
    public void setLicenseContent(LicenseContent content);

    public String getProductName();

    public X500Principal getIssuer();

    public X500Principal getHolder();

    public Date getIssueTime();

    public Date getNotBefore();

    public Date getNotAfter();

    public boolean isPersistent();

    public boolean isRevocable();

    public int getConsumerAmount();

    public Date getExpiry();

    public String getDescription();
}
