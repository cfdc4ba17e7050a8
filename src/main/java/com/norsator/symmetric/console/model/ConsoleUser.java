/*
 * Holds a console user's account, login, confirmation, one-time key and break-glass fields, and
 * does the password hashing for them. A clear-text password given to setPassword becomes
 * hashedPassword through updateEncryption, which first picks the method and salt.
 * cleanupClearTextPassword has to come after that call, since updateEncryption does nothing once
 * the password is null. Privilege checks read the privileges map keyed by privilege id, while
 * hasWrite and hasAdmin look only at the role string.
 */
package com.norsator.symmetric.console.model;

import org.norsator.symmetric.model.IModelObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

/**
 * A console user (table console_user). The clear-text password is held only until it is hashed
 * into hashedPassword; privileges are filled from the user's role when the user is looked up.
 */
public class ConsoleUser implements IModelObject {

    /**
     * Used by hashPassword whenever the method passed is null, empty or only whitespace.
     */
    public static final String DEFAULT_ENCRYPTION_METHOD = "SHA-256";

    /**
     * Round count for the PBKDF2 branch only; changing it changes every PBKDF2 hash, so hashes
     * stored under the old count would no longer match.
     */
    public static final int PBKDF2_ITERATIONS = 600000;

    private String userId;
    /**
     * Transient, so Java serialization leaves the clear-text password out; it stays null unless
     * setPassword is called.
     */
    private transient String password;
    private String hashedPassword;
    /**
     * Hex text of 16 random bytes (32 characters) after generateSalt, or null when no salt is
     * used.
     */
    private String salt;
    private String encryptionMethod;
    private String authenticationMethod = "INTERNAL";
    private String role;
    private String firstName;
    private String lastName;
    private String email;
    private boolean emailVerified;
    private boolean enabled = true;
    private boolean resetRequired;
    private int failedLoginAttempts;
    private Date lastLoginTime;
    private String lastLoginIpAddr;
    private String lastLoginNodeId;
    private Date lastPasswordTime;
    private String confirmCode;
    private Date confirmCreateTime;
    private String otpKey;
    private Date breakGlassStartTime;
    private Date breakGlassEndTime;
    private String breakGlassUserId;
    private boolean glassBreakRequired;
    private Date createTime;
    private String lastUpdateBy;
    private Date lastUpdateTime;
    /**
     * Keyed by privilege id; setPrivileges may replace it with null, which the privilege checks
     * treat as having no privileges.
     */
    private Map<String, ConsolePrivilege> privileges = new HashMap<String, ConsolePrivilege>();

    /**
     * Hashes the password with the given method and returns the hex result. A PBKDF2 method (such
     * as PBKDF2WithHmacSHA256) derives a 256-bit key over PBKDF2_ITERATIONS rounds with the salt,
     * or with the method name when no salt is set. Any other method is a MessageDigest algorithm
     * (SHA-256 when none is set) over salt + password. A null password hashes as an empty one.
     */
    public static String hashPassword(String password, String encryptionMethod, String salt) {
        // Example: null or "  " resolves to SHA-256, and the resolved name, not the argument, is
        // what the error message reports.
        String method = StringUtils.isBlank(encryptionMethod) ? DEFAULT_ENCRYPTION_METHOD : encryptionMethod;
        try {
            // Prefix match, so a name such as PBKDF2WithHmacSHA256 goes to SecretKeyFactory; an
            // unknown PBKDF2 name fails in getInstance and lands in the catch.
            if (method.startsWith("PBKDF2")) {
                // Without a salt, the method name's UTF-8 bytes serve as salt, so the result is
                // fixed for a given password and method; the 256-bit key length yields 32 bytes,
                // that is 64 hex characters.
                PBEKeySpec spec = new PBEKeySpec((password == null ? "" : password).toCharArray(),
                        (salt == null ? method : salt).getBytes(StandardCharsets.UTF_8), PBKDF2_ITERATIONS, 256);
                return Hex.encodeHexString(SecretKeyFactory.getInstance(method).generateSecret(spec).getEncoded());
            }
            // A name MessageDigest does not know throws NoSuchAlgorithmException here; with
            // SHA-256 the digest is 32 bytes, 64 hex characters.
            MessageDigest digest = MessageDigest.getInstance(method);
            // Salt bytes go in before the password, so salt "ab" with password "x" digests the
            // same bytes as the string "abx".
            if (salt != null) {
                digest.update(salt.getBytes(StandardCharsets.UTF_8));
            }
            digest.update((password == null ? "" : password).getBytes(StandardCharsets.UTF_8));
            return Hex.encodeHexString(digest.digest());
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            // Wraps the checked exceptions in an unchecked one, so callers need no try block, but
            // an unknown method ends the call.
            throw new IllegalStateException("Unknown password encryption method " + method, e);
        }
    }

    public void generateSalt() {
        // 16 bytes from a new SecureRandom, hex-encoded to 32 characters; a hash made with the old
        // salt no longer matches until the password is hashed again.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        salt = Hex.encodeHexString(bytes);
    }

    /**
     * Switches to the given method (and a new salt when useSalt is set) and hashes the clear-text
     * password with them.
     */
    public void updateEncryption(boolean useSalt, String encryptionMethod) {
        // With no clear-text password nothing changes: method, salt and hash stay as they were, so
        // they keep matching each other.
        if (password == null) {
            return;
        }
        // Method and salt are replaced before hashing so the new hash is stored beside the very
        // method and salt it was made with; a blank method is stored as given and hashes as
        // SHA-256, as it will again on any later hashPassword call.
        this.encryptionMethod = encryptionMethod;
        // With useSalt false the salt is cleared, giving the unsalted digest or, for PBKDF2, the
        // method-name salt.
        if (useSalt) {
            generateSalt();
        } else {
            salt = null;
        }
        if (password != null) {
            hashedPassword = hashPassword(password, this.encryptionMethod, salt);
        }
    }

    public void cleanupClearTextPassword() {
        // Once this runs, updateEncryption returns at once, so hashing has to happen first.
        password = null;
    }

    /**
     * Write implies read: a privilege with only writeFlag set still passes; a missing id or a null
     * map gives false.
     */
    public boolean hasPrivilegeRead(String privilegeId) {
        ConsolePrivilege privilege = privileges == null ? null : privileges.get(privilegeId);
        return privilege != null && (privilege.isReadFlag() || privilege.isWriteFlag());
    }

    /**
     * Only writeFlag counts here; readFlag alone gives false.
     */
    public boolean hasPrivilegeWrite(String privilegeId) {
        ConsolePrivilege privilege = privileges == null ? null : privileges.get(privilegeId);
        return privilege != null && privilege.isWriteFlag();
    }

    public boolean hasWrite() {
        // Goes by the role string alone, not the privileges map; case is ignored, so "write",
        // "WRITE" or "admin" pass, and a null role fails.
        return "WRITE".equalsIgnoreCase(role) || hasAdmin();
    }

    public boolean hasAdmin() {
        return "ADMIN".equalsIgnoreCase(role);
    }

    public void setPrivileges(Map<String, ConsolePrivilege> privileges) {
        // Stores the map itself, so later changes the caller makes to it show through here.
        this.privileges = privileges;
    }

    public Map<String, ConsolePrivilege> getPrivileges() {
        return privileges;
    }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getHashedPassword() { return hashedPassword; }
    public void setHashedPassword(String hashedPassword) { this.hashedPassword = hashedPassword; }
    public String getSalt() { return salt; }
    public void setSalt(String salt) { this.salt = salt; }
    public String getEncryptionMethod() { return encryptionMethod; }
    public void setEncryptionMethod(String encryptionMethod) { this.encryptionMethod = encryptionMethod; }
    public String getAuthenticationMethod() { return authenticationMethod; }
    public void setAuthenticationMethod(String authenticationMethod) { this.authenticationMethod = authenticationMethod; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public boolean isEmailVerified() { return emailVerified; }
    public void setEmailVerified(boolean emailVerified) { this.emailVerified = emailVerified; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isResetRequired() { return resetRequired; }
    public void setResetRequired(boolean resetRequired) { this.resetRequired = resetRequired; }
    public int getFailedLoginAttempts() { return failedLoginAttempts; }
    public void setFailedLoginAttempts(int failedLoginAttempts) { this.failedLoginAttempts = failedLoginAttempts; }
    public Date getLastLoginTime() { return lastLoginTime; }
    public void setLastLoginTime(Date lastLoginTime) { this.lastLoginTime = lastLoginTime; }
    public String getLastLoginIpAddr() { return lastLoginIpAddr; }
    public void setLastLoginIpAddr(String lastLoginIpAddr) { this.lastLoginIpAddr = lastLoginIpAddr; }
    public String getLastLoginNodeId() { return lastLoginNodeId; }
    public void setLastLoginNodeId(String lastLoginNodeId) { this.lastLoginNodeId = lastLoginNodeId; }
    public Date getLastPasswordTime() { return lastPasswordTime; }
    public void setLastPasswordTime(Date lastPasswordTime) { this.lastPasswordTime = lastPasswordTime; }
    public String getConfirmCode() { return confirmCode; }
    public void setConfirmCode(String confirmCode) { this.confirmCode = confirmCode; }
    public Date getConfirmCreateTime() { return confirmCreateTime; }
    public void setConfirmCreateTime(Date confirmCreateTime) { this.confirmCreateTime = confirmCreateTime; }
    public String getOtpKey() { return otpKey; }
    public void setOtpKey(String otpKey) { this.otpKey = otpKey; }
    public Date getBreakGlassStartTime() { return breakGlassStartTime; }
    public void setBreakGlassStartTime(Date breakGlassStartTime) { this.breakGlassStartTime = breakGlassStartTime; }
    public Date getBreakGlassEndTime() { return breakGlassEndTime; }
    public void setBreakGlassEndTime(Date breakGlassEndTime) { this.breakGlassEndTime = breakGlassEndTime; }
    public String getBreakGlassUserId() { return breakGlassUserId; }
    public void setBreakGlassUserId(String breakGlassUserId) { this.breakGlassUserId = breakGlassUserId; }
    public boolean isGlassBreakRequired() { return glassBreakRequired; }
    public void setGlassBreakRequired(boolean glassBreakRequired) { this.glassBreakRequired = glassBreakRequired; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public String getLastUpdateBy() { return lastUpdateBy; }
    public void setLastUpdateBy(String lastUpdateBy) { this.lastUpdateBy = lastUpdateBy; }
    public Date getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(Date lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
}
