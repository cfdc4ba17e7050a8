/*
 * Extension point for console users, roles and privileges, covering lookup, save, rename, delete,
 * password checks and history, login and purging. ConsoleUpdateService reads findConsoleUsers to
 * count all users and LDAP users. ConsolePurgeListener adds the count returned by purgeUsers to
 * its purge total. getConsoleUserAuthentication returns the IConsoleUserAuthentication to use for
 * a given user.
 */
package com.norsator.symmetric.console.service;

import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.ValidationResult;

import java.util.List;
import java.util.Map;

import org.norsator.extension.IExtensionPoint;

public interface IConsoleUserService extends IExtensionPoint {

    public ConsoleUser findConsoleUser(String userId);

    public List<ConsoleUser> findConsoleUsers();

    public void save(ConsoleUser user);

    /**
     * Inserts the user as a new row; an existing user with the same id is not overwritten.
     */
    public void saveAsCopy(ConsoleUser user);

    /**
     * Moves the user and its password history from oldUserId to the user's id, then saves it.
     */
    public void rename(String oldUserId, ConsoleUser user);

    public void delete(ConsoleUser user);

    public void updateUserEncryption(ConsoleUser user);

    /**
     * Takes the candidate password, an environment password and the user, and reports the outcome
     * as a ValidationResult.
     */
    public ValidationResult validatePasswordComplexity(ConsoleUser user, String password,
            String environmentPassword);

    public void updateUserHistory(ConsoleUser user);

    public boolean isUserPasswordExpired(ConsoleUser user);

    public void login(ConsoleUser user);

    public ConsoleRole findConsoleRole(String roleId);

    public List<ConsoleRole> findConsoleRoles();

    public List<ConsolePrivilege> findConsolePrivileges(String roleId);

    public Map<String, ConsolePrivilege> findConsolePrivilegesForServer(String statusServerId,
            List<ConsolePrivilege> privileges);


    public void save(ConsoleRole role);

    public void save(List<ConsolePrivilege> privileges, String roleId);

    public void delete(ConsoleRole role);

    public void delete(String roleId);
    
    public IConsoleUserAuthentication getConsoleUserAuthentication(ConsoleUser user);

    public long purgeUsers();
}
