// Stand-in for the licence library's client (the licence server): it always refuses, so no key text decodes into a key.
package com.norsator.license;

/**
 * Decodes licence key text for the console. This stand-in holds no key material and reaches no licence server,
 * so every text is refused: decodeLicenseKey answers null, which the callers treat as an invalid or missing key.
 */
public class LicenseKeyClient {

    public static <T> T decodeLicenseKey(String keyText, Class<T> keyClass) {
        return null;
    }

}
