// Stand-in for the host engine's security service: secret encryption, password obfuscation, key and trust stores.
package org.norsator.security;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;

public interface ISecurityService {

    String encrypt(String plainText);

    String decrypt(String encText);

    String obfuscate(String text);

    String unobfuscate(String text);

    Cipher getCipher(int mode);

    String nextSecureHexString(int length);

    KeyManagerFactory getKeyManagerFactory();

    KeyStore getTrustStore();

    void saveTrustStore(KeyStore trustStore);

    X509Certificate getCurrentSslCert();

    String exportCurrentSslCert(boolean includePrivateKey);

    String exportTrustedCert(String alias);

    KeyStore.PrivateKeyEntry createDefaultSslCert(String hostName);

    KeyStore.PrivateKeyEntry createSslCert(byte[] data, String fileType, String alias, String password);

    KeyStore.TrustedCertificateEntry createTrustedCert(byte[] data, String fileType, String alias, String password);

    void installSslCert(KeyStore.PrivateKeyEntry entry);

    void installTrustedCert(KeyStore.TrustedCertificateEntry entry);

    boolean supportsBackupCertificate();

    boolean supportsExportCertificate();

    boolean supportsGenerateSelfSignedCertificate();

    boolean supportsImportCertificate();
}
