/*
 * Turns Base64 license key text into a LicenseParameters object. parseLicenseKeyAs creates an
 * instance of the requested class and fills it with the LicenseContent that decodeLicenseContent
 * pulls from the decoded certificate. Null or blank text, a decode failure or any exception yields
 * null. Exceptions have their stack trace printed rather than being thrown to the caller.
 */
package com.norsator.symmetric.console.impl;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.xml.GenericCertificate;

import org.apache.commons.codec.binary.Base64;

public class LicenseKeyReader {
    
    public static LicenseParameters parseLicenseKey(String keyText) {
        // Uses LicenseBase as the concrete type, so callers get it back typed as
        // LicenseParameters.
        LicenseBase key = parseLicenseKeyAs(keyText, LicenseBase.class);
        return key;
    }
    
    public static <T extends LicenseParameters> T parseLicenseKeyAs(String keyText, Class<T> clazz) {     
        T licenseKey = null;        
        if (keyText != null && !keyText.trim().equals("")) { 
            try {
                // The class needs an accessible no-argument constructor. Otherwise the reflective
                // call throws, the catch below prints it, and null is returned.
                licenseKey = clazz.getDeclaredConstructor().newInstance();
                LicenseContent content = decodeLicenseContent(keyText);
                if (content != null) licenseKey.setLicenseContent(content);
                else licenseKey = null; // not a valid license key       
            } catch (Exception exception) {
                exception.printStackTrace();
                licenseKey = null; // not a valid license key       
            }
        }        
        
        return licenseKey;
    }
    
    static LicenseContent decodeLicenseContent(String keyText) {
        LicenseContent content = null;
        // Blank input skips every keystore and cipher setup and returns null at once.
        if (keyText != null && !keyText.trim().equals("")) {           
            de.schlichtherle.license.g keyStoreParam = new de.schlichtherle.license.d(LicenseKeyReader.class,
                    StringConstants.keyStoreResource,
                    StringConstants.keyStoreAlias,
                    StringConstants.keyStorePassword,
                    null);
            de.schlichtherle.license.n notary = new de.schlichtherle.license.n(keyStoreParam);
            de.schlichtherle.license.b cipherParam = new de.schlichtherle.license.c(StringConstants.cipherPassword);
            de.schlichtherle.license.t privacyGuard = new de.schlichtherle.license.t(cipherParam);

            // The key text is turned into bytes with the platform default charset before Base64
            // decoding.
            byte[] key = Base64.decodeBase64(keyText.getBytes());
            try {
                // If any of these three steps throws, content stays null, which parseLicenseKeyAs
                // treats as an invalid key.
                GenericCertificate certificate = privacyGuard.a(key);
                notary.a(certificate);
                content = (LicenseContent) certificate.getContent();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } 
        
        return content;
    }
}
