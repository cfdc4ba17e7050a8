/*
 * Snapshots a user's stored password hash, under a history number, together with the salt,
 * encryption method and authentication method it was made with.
 */
package com.norsator.symmetric.console.model;

/**
 * One earlier password of a console user (table console_user_hist), kept so that a new password
 * can be checked against the previous ones.
 */
public class ConsoleUserHist {

    private String userId;
    /**
     * Numbers the snapshot within one user's history; nothing here assigns it, the caller passes
     * it in.
     */
    private int histId;
    private String hashedPassword;
    private String salt;
    private String encryptionMethod;
    private String authenticationMethod;

    /**
     * Leaves every field empty for filling through the setters.
     */
    public ConsoleUserHist() {
    }

    /**
     * Copies salt and method along with the hash because a candidate password has to go through
     * hashPassword with that same pair to be compared; the clear-text password is not copied, and
     * a null user throws NullPointerException.
     */
    public ConsoleUserHist(ConsoleUser user, int histId) {
        this.userId = user.getUserId();
        this.histId = histId;
        this.hashedPassword = user.getHashedPassword();
        this.salt = user.getSalt();
        this.encryptionMethod = user.getEncryptionMethod();
        this.authenticationMethod = user.getAuthenticationMethod();
    }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public int getHistId() { return histId; }
    public void setHistId(int histId) { this.histId = histId; }
    public String getHashedPassword() { return hashedPassword; }
    public void setHashedPassword(String hashedPassword) { this.hashedPassword = hashedPassword; }
    public String getSalt() { return salt; }
    public void setSalt(String salt) { this.salt = salt; }
    public String getEncryptionMethod() { return encryptionMethod; }
    public void setEncryptionMethod(String encryptionMethod) { this.encryptionMethod = encryptionMethod; }
    public String getAuthenticationMethod() { return authenticationMethod; }
    public void setAuthenticationMethod(String authenticationMethod) { this.authenticationMethod = authenticationMethod; }
}
