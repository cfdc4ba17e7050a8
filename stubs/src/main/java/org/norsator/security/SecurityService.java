// Stand-in for the host engine's security service: an AES key and the server's key pair kept in
// "<home>/security/keystore" (PKCS12), trusted certificates in "<home>/security/cacerts".
package org.norsator.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.KeyManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.norsator.properties.TypedProperties;
import org.norsator.util.AppUtils;
import org.norsator.util.FormatUtils;

public class SecurityService implements ISecurityService {

    static final String SECRET_ALIAS = "sym.secret";

    static final String SSL_ALIAS = "sym";

    private static final byte[] OBFUSCATION_MASK = "norsator-obf".getBytes(StandardCharsets.US_ASCII);

    private static final Pattern PEM_BLOCK = Pattern.compile(
            "-----BEGIN ([A-Z0-9 ]+)-----([A-Za-z0-9+/=\\s]+)-----END \\1-----");

    private final SecureRandom random = new SecureRandom();

    private final TypedProperties properties;

    public SecurityService(TypedProperties properties) {
        this.properties = properties != null ? properties : new TypedProperties();
    }

    protected File getSecurityDir() {
        return new File(properties.get("sym.home", AppUtils.getSymHome()), "security");
    }

    protected File getKeyStoreFile() {
        String path = System.getProperty("sym.keystore.file");
        return path != null ? new File(path) : new File(getSecurityDir(), "keystore");
    }

    protected File getTrustStoreFile() {
        String path = System.getProperty("javax.net.ssl.trustStore");
        return path != null ? new File(path) : new File(getSecurityDir(), "cacerts");
    }

    protected char[] getKeyStorePassword() {
        return storePassword(System.getProperty("javax.net.ssl.keyStorePassword"));
    }

    protected char[] getTrustStorePassword() {
        return storePassword(System.getProperty("javax.net.ssl.trustStorePassword"));
    }

    private char[] storePassword(String password) {
        if (password == null || password.isEmpty()) {
            return "changeit".toCharArray();
        }
        return (password.startsWith("obf:") ? unobfuscate(password.substring(4)) : password).toCharArray();
    }

    protected synchronized KeyStore loadStore(File file, char[] password) {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    store.load(in, password);
                }
            } else {
                store.load(null, password);
            }
            return store;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to open key store " + file, e);
        }
    }

    protected synchronized void saveStore(KeyStore store, File file, char[] password) {
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, password);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to save key store " + file, e);
        }
    }

    /** The AES key of this installation, made and saved on first use. */
    protected synchronized SecretKey getSecretKey() {
        try {
            KeyStore store = loadStore(getKeyStoreFile(), getKeyStorePassword());
            KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(getKeyStorePassword());
            KeyStore.Entry entry = store.getEntry(SECRET_ALIAS, protection);
            if (entry instanceof KeyStore.SecretKeyEntry) {
                return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            }
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256, random);
            SecretKey key = generator.generateKey();
            store.setEntry(SECRET_ALIAS, new KeyStore.SecretKeyEntry(key), protection);
            saveStore(store, getKeyStoreFile(), getKeyStorePassword());
            return key;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read the secret key", e);
        }
    }

    @Override
    public String encrypt(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), new GCMParameterSpec(128, iv));
            byte[] enc = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to encrypt", e);
        }
    }

    @Override
    public String decrypt(String encText) {
        if (encText == null) {
            return null;
        }
        try {
            byte[] in = Base64.getDecoder().decode(encText.trim());
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to decrypt", e);
        }
    }

    /** A cipher for streams (files): AES/CBC with an IV derived from the key, so what one writes another reads. */
    @Override
    public Cipher getCipher(int mode) {
        try {
            SecretKey key = getSecretKey();
            byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getEncoded()), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, new IvParameterSpec(iv));
            return cipher;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to create cipher", e);
        }
    }

    /** Hides a password from a casual reader (not encryption): bytes masked and hex-encoded. */
    @Override
    public String obfuscate(String text) {
        if (text == null) {
            return null;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format("%02x", (bytes[i] ^ OBFUSCATION_MASK[i % OBFUSCATION_MASK.length]) & 0xff));
        }
        return sb.toString();
    }

    @Override
    public String unobfuscate(String text) {
        if (text == null) {
            return null;
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int b = Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
            bytes[i] = (byte) (b ^ OBFUSCATION_MASK[i % OBFUSCATION_MASK.length]);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public String nextSecureHexString(int length) {
        byte[] bytes = new byte[(length + 1) / 2];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.substring(0, length);
    }

    @Override
    public KeyManagerFactory getKeyManagerFactory() {
        try {
            KeyStore store = loadStore(getKeyStoreFile(), getKeyStorePassword());
            store.deleteEntry(SECRET_ALIAS);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(store, getKeyStorePassword());
            return factory;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to create the key manager factory", e);
        }
    }

    @Override
    public KeyStore getTrustStore() {
        return loadStore(getTrustStoreFile(), getTrustStorePassword());
    }

    @Override
    public void saveTrustStore(KeyStore trustStore) {
        saveStore(trustStore, getTrustStoreFile(), getTrustStorePassword());
    }

    @Override
    public X509Certificate getCurrentSslCert() {
        try {
            Certificate cert = loadStore(getKeyStoreFile(), getKeyStorePassword()).getCertificate(SSL_ALIAS);
            return cert instanceof X509Certificate ? (X509Certificate) cert : null;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read the certificate", e);
        }
    }

    @Override
    public String exportCurrentSslCert(boolean includePrivateKey) {
        try {
            KeyStore store = loadStore(getKeyStoreFile(), getKeyStorePassword());
            Certificate cert = store.getCertificate(SSL_ALIAS);
            if (!(cert instanceof X509Certificate)) {
                return null;
            }
            StringBuilder pem = new StringBuilder();
            if (includePrivateKey) {
                java.security.Key key = store.getKey(SSL_ALIAS, getKeyStorePassword());
                if (key != null) {
                    pem.append(toPem("PRIVATE KEY", key.getEncoded()));
                }
            }
            pem.append(FormatUtils.convertToPem((X509Certificate) cert));
            return pem.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to export the certificate", e);
        }
    }

    @Override
    public String exportTrustedCert(String alias) {
        try {
            Certificate cert = getTrustStore().getCertificate(alias);
            return cert instanceof X509Certificate ? FormatUtils.convertToPem((X509Certificate) cert) : null;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to export the certificate", e);
        }
    }

    /** A self-signed RSA certificate for the host, made by the JDK's keytool. */
    @Override
    public KeyStore.PrivateKeyEntry createDefaultSslCert(String hostName) {
        File dir = null;
        try {
            dir = Files.createTempDirectory("selfsigned").toFile();
            File file = new File(dir, "keystore.p12");
            String password = nextSecureHexString(16);
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getAbsolutePath();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", SSL_ALIAS, "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + hostName, "-ext", "SAN=dns:" + hostName,
                    "-storetype", "PKCS12", "-keystore", file.getAbsolutePath(), "-storepass", password, "-keypass",
                    password).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IllegalStateException("keytool failed: " + output);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, password.toCharArray());
            }
            return (KeyStore.PrivateKeyEntry) store.getEntry(SSL_ALIAS,
                    new KeyStore.PasswordProtection(password.toCharArray()));
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to create a self-signed certificate", e);
        } finally {
            if (dir != null) {
                for (File f : dir.listFiles()) {
                    f.delete();
                }
                dir.delete();
            }
        }
    }

    @Override
    public KeyStore.PrivateKeyEntry createSslCert(byte[] data, String fileType, String alias, String password) {
        try {
            if (isKeyStoreType(fileType)) {
                KeyStore store = loadKeyStore(data, fileType, password);
                String chosen = chooseAlias(store, alias, true);
                char[] pw = password == null ? new char[0] : password.toCharArray();
                return (KeyStore.PrivateKeyEntry) store.getEntry(chosen, new KeyStore.PasswordProtection(pw));
            }
            List<Certificate> certs = new ArrayList<>();
            PrivateKey key = null;
            Matcher m = PEM_BLOCK.matcher(new String(data, StandardCharsets.US_ASCII));
            while (m.find()) {
                byte[] der = Base64.getMimeDecoder().decode(m.group(2));
                if (m.group(1).equals("CERTIFICATE")) {
                    certs.add(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
                } else if (m.group(1).equals("PRIVATE KEY")) {
                    key = readPrivateKey(der);
                }
            }
            if (key == null || certs.isEmpty()) {
                throw new IllegalArgumentException("The PEM data needs a PRIVATE KEY (PKCS#8) and a CERTIFICATE");
            }
            return new KeyStore.PrivateKeyEntry(key, certs.toArray(new Certificate[0]));
        } catch (KeystoreAliasException | IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read the key: " + e.getMessage(), rootOfWrongPassword(e));
        }
    }

    @Override
    public KeyStore.TrustedCertificateEntry createTrustedCert(byte[] data, String fileType, String alias,
            String password) {
        try {
            if (isKeyStoreType(fileType)) {
                KeyStore store = loadKeyStore(data, fileType, password);
                return new KeyStore.TrustedCertificateEntry(store.getCertificate(chooseAlias(store, alias, false)));
            }
            Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
            return new KeyStore.TrustedCertificateEntry(cert);
        } catch (KeystoreAliasException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read the certificate: " + e.getMessage(), rootOfWrongPassword(e));
        }
    }

    @Override
    public void installSslCert(KeyStore.PrivateKeyEntry entry) {
        try {
            KeyStore store = loadStore(getKeyStoreFile(), getKeyStorePassword());
            store.setEntry(SSL_ALIAS, entry, new KeyStore.PasswordProtection(getKeyStorePassword()));
            saveStore(store, getKeyStoreFile(), getKeyStorePassword());
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to install the certificate", e);
        }
    }

    @Override
    public void installTrustedCert(KeyStore.TrustedCertificateEntry entry) {
        try {
            KeyStore store = getTrustStore();
            store.setEntry(aliasOf(entry.getTrustedCertificate()), entry, null);
            saveTrustStore(store);
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to install the certificate", e);
        }
    }

    @Override
    public boolean supportsBackupCertificate() {
        return true;
    }

    @Override
    public boolean supportsExportCertificate() {
        return true;
    }

    @Override
    public boolean supportsGenerateSelfSignedCertificate() {
        return true;
    }

    @Override
    public boolean supportsImportCertificate() {
        return true;
    }

    private static boolean isKeyStoreType(String fileType) {
        String type = fileType == null ? "" : fileType.toLowerCase();
        return type.equals("p12") || type.equals("pfx") || type.equals("pkcs12") || type.equals("jks")
                || type.equals("keystore");
    }

    private static KeyStore loadKeyStore(byte[] data, String fileType, String password) throws Exception {
        String type = fileType.toLowerCase();
        KeyStore store = KeyStore.getInstance(type.equals("jks") || type.equals("keystore") ? "JKS" : "PKCS12");
        store.load(new ByteArrayInputStream(data), password == null ? new char[0] : password.toCharArray());
        return store;
    }

    private static String chooseAlias(KeyStore store, String alias, boolean privateKey) throws Exception {
        if (alias != null && !alias.isEmpty()) {
            if (!store.containsAlias(alias)) {
                throw new IllegalArgumentException("No entry with alias " + alias);
            }
            return alias;
        }
        List<String> aliases = new ArrayList<>();
        for (String a : Collections.list(store.aliases())) {
            if (privateKey ? store.isKeyEntry(a) : store.getCertificate(a) != null) {
                aliases.add(a);
            }
        }
        if (aliases.isEmpty()) {
            throw new IllegalArgumentException("The key store holds no " + (privateKey ? "private key" : "certificate"));
        }
        if (aliases.size() > 1) {
            throw new KeystoreAliasException(aliases);
        }
        return aliases.get(0);
    }

    /** A wrong store password shows as an UnrecoverableKeyException cause, which callers look for. */
    private static Throwable rootOfWrongPassword(Exception e) {
        return e.getCause() instanceof java.security.UnrecoverableKeyException ? e.getCause() : e;
    }

    private static PrivateKey readPrivateKey(byte[] der) throws Exception {
        Exception last = null;
        for (String algorithm : new String[] { "RSA", "EC", "DSA" }) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
            } catch (Exception e) {
                last = e;
            }
        }
        throw last;
    }

    private static String aliasOf(Certificate cert) throws Exception {
        if (cert instanceof X509Certificate) {
            String name = ((X509Certificate) cert).getSubjectX500Principal().getName(X500Principal.RFC2253);
            Matcher m = Pattern.compile("CN=([^,]+)").matcher(name);
            if (m.find()) {
                return m.group(1).trim().toLowerCase();
            }
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(String.format("%02x", digest[i] & 0xff));
        }
        return sb.toString();
    }

    private static String toPem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }
}
