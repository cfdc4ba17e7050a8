/*
 * Decides console logins by binding to an LDAP directory and, for directory users, finds their
 * console role from their groups. The three-argument authenticate reads the host, base DN, search
 * attribute and principal pattern from the engine's parameters and delegates to the seven-argument
 * one. That method resolves a DN through findUserDN and proves the password by opening a context
 * with bind. getRole repeats that check, then lists the user's groups through findGroups and
 * matches them against the role group map. Every context opened here is closed before its method
 * returns. Directory and connection failures come out as ConsoleAuthenticationException or one of
 * its credential and connection variants.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.authentication.ConsoleAuthenticationConnectionException;
import com.norsator.symmetric.console.authentication.ConsoleAuthenticationCredentialException;
import com.norsator.symmetric.console.authentication.ConsoleAuthenticationException;
import com.norsator.symmetric.console.common.ConsoleConstants;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication;
import com.norsator.symmetric.console.service.IConsoleUserService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.service.IParameterService;

/**
 * Checks console logins against an LDAP directory (JNDI). The user is found by the search
 * attribute under the base DN, with the admin DN's bind when one is set, else the user binds as
 * "attribute=user,baseDN" or as the security principal pattern, whose ${searchAttribute},
 * ${username} and ${baseDN} (or {0} for the user) are filled in. The role
 * group map ("group==role", comma separated) gives a role to directory users without a console
 * user; the first group the user belongs to wins.
 */
public class UserAuthenticationLDAP implements IConsoleUserAuthentication {

    /**
     * A console user who exists but is disabled is refused before the directory is contacted. With
     * no user service or no matching console user, LDAP alone decides. INVALID comes back only for
     * a blank password, because a rejected bind throws instead of returning false.
     */
    @Override
    public AuthenticationStatus authenticate(String loginId, String password, ISymmetricEngine engine)
            throws ConsoleAuthenticationException {
        IParameterService parameters = engine.getParameterService();
        IConsoleUserService userService = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
        ConsoleUser user = userService == null ? null : userService.findConsoleUser(loginId);
        if (user != null && !user.isEnabled()) {
            return AuthenticationStatus.DISABLED;
        }
        boolean valid = authenticate(loginId, password, parameters.getString(ConsoleConstants.LDAP_HOST),
                parameters.getString(ConsoleConstants.LDAP_BASE_DN), parameters.getString(ConsoleConstants.LDAP_SEARCH_ATR),
                parameters.getString(ConsoleConstants.LDAP_SECURITY_PRINCIPAL), engine);
        return valid ? AuthenticationStatus.VALID : AuthenticationStatus.INVALID;
    }

    /**
     * Binds as the user; true when the directory accepts the password. A blank password is
     * refused without asking, as LDAP treats it as an anonymous bind.
     */
    public boolean authenticate(String user, String password, String url, String baseDN, String searchAttribute,
            String securityPrincipal, ISymmetricEngine engine) throws ConsoleAuthenticationException {
        if (StringUtils.isBlank(password)) {
            return false;
        }
        // With an admin DN set this already binds as admin and searches, and it throws when no
        // entry matches.
        String userDN = findUserDN(user, url, baseDN, searchAttribute, securityPrincipal, engine);
        // bind throws when the directory refuses the password, so reaching the next line means
        // success; the context is opened only as proof and is closed at once.
        DirContext context = bind(url, userDN, password, false);
        close(context);
        return true;
    }

    /**
     * The console role of the first mapped group the user belongs to, or null.
     */
    public String getRole(String user, String password, ISymmetricEngine engine) throws ConsoleAuthenticationException {
        IParameterService parameters = engine.getParameterService();
        String url = parameters.getString(ConsoleConstants.LDAP_HOST);
        String baseDN = parameters.getString(ConsoleConstants.LDAP_BASE_DN);
        // A blank password gives null here without contacting the directory.
        if (!authenticate(user, password, url, baseDN, parameters.getString(ConsoleConstants.LDAP_SEARCH_ATR),
                parameters.getString(ConsoleConstants.LDAP_SECURITY_PRINCIPAL), engine)) {
            return null;
        }
        String userDN = findUserDN(user, url, baseDN, parameters.getString(ConsoleConstants.LDAP_SEARCH_ATR),
                parameters.getString(ConsoleConstants.LDAP_SECURITY_PRINCIPAL), engine);
        // Groups are read under the admin bind when an admin DN is set, else under the user's own
        // DN and password.
        List<String> groups = findGroups(userDN, url, baseDN, password, engine);
        String[] items = CsvUtils.tokenizeCsvData(parameters.getString(ConsoleConstants.LDAP_ROLE_GROUP_MAP));
        if (items != null) {
            for (String item : items) {
                // The limit -1 keeps a trailing empty part: "CN=Ops==admin" gives ["CN=Ops",
                // "admin"], "CN=Ops==" gives ["CN=Ops", ""] and so an empty role, and "a==b==c"
                // has three parts and is skipped.
                String[] groupRole = item.split("==", -1);
                if (groupRole.length == 2) {
                    // The map entries form the outer loop, so the earliest map entry that matches
                    // any of the user's groups decides the role.
                    for (String group : groups) {
                        // The comparison ignores case, and only the map side is trimmed; group
                        // names are used exactly as the directory returned them.
                        if (group.equalsIgnoreCase(groupRole[0].trim())) {
                            return groupRole[1].trim();
                        }
                    }
                }
            }
        }
        return null;
    }

    protected String findUserDN(String user, String url, String baseDN, String searchAttribute, String securityPrincipal,
            ISymmetricEngine engine) throws ConsoleAuthenticationException {
        String adminDN = engine.getParameterService().getString(ConsoleConstants.LDAP_ADMIN_DN);
        if (StringUtils.isNotBlank(adminDN)) {
            DirContext context = bind(url, adminDN, getAdminPassword(engine), true);
            try {
                SearchControls controls = new SearchControls();
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                // The user name goes in as a filter argument for {0}, which JNDI encodes; the
                // search attribute is placed into the filter as written.
                NamingEnumeration<SearchResult> results = context.search(baseDN, "(" + searchAttribute + "={0})",
                        new Object[] { user }, controls);
                // Only the first match is used; further matches are ignored.
                if (results.hasMore()) {
                    return results.next().getNameInNamespace();
                }
                throw new ConsoleAuthenticationCredentialException("User " + user + " not found", false, null);
            } catch (NamingException e) {
                throw new ConsoleAuthenticationException(e.getMessage(), e);
            } finally {
                // The admin context is closed whether the search finds the user, finds no one or
                // fails.
                close(context);
            }
        } else if (StringUtils.isNotBlank(securityPrincipal)) {
            // Example: the pattern "${searchAttribute}=${username},${baseDN}" with uid, jdoe and
            // ou=people gives "uid=jdoe,ou=people", and the pattern "{0}" gives just "jdoe".
            return StringUtils.replaceEach(securityPrincipal, new String[] { "${searchAttribute}", "${username}", "${baseDN}", "{0}" },
                    new String[] { searchAttribute, user, baseDN, user });
        }
        // Example: uid, jdoe and ou=people give "uid=jdoe,ou=people"; neither the user nor the
        // base DN is escaped.
        return searchAttribute + "=" + user + "," + baseDN;
    }

    /**
     * The user's groups: its memberOf values when console.auth.ldap.use.memberOf is set, else the
     * entries under the base DN whose member attribute names the user.
     */
    protected List<String> findGroups(String userDN, String url, String baseDN, String password, ISymmetricEngine engine)
            throws ConsoleAuthenticationException {
        IParameterService parameters = engine.getParameterService();
        String adminDN = parameters.getString(ConsoleConstants.LDAP_ADMIN_DN);
        // Without an admin DN the user's own bind must be allowed to read its groups.
        DirContext context = StringUtils.isNotBlank(adminDN) ? bind(url, adminDN, getAdminPassword(engine), true)
                : bind(url, userDN, password, false);
        List<String> groups = new ArrayList<String>();
        try {
            if (parameters.is(ConsoleConstants.LDAP_USE_MEMBEROF, false)) {
                // Only memberOf is requested. A user with no such attribute gives a null here and
                // ends with an empty list.
                Attribute memberOf = context.getAttributes(userDN, new String[] { "memberOf" }).get("memberOf");
                if (memberOf != null) {
                    for (int i = 0; i < memberOf.size(); i++) {
                        groups.add(memberOf.get(i).toString());
                    }
                }
            } else {
                String memberAttribute = StringUtils.defaultIfBlank(parameters.getString(ConsoleConstants.LDAP_MEMBER_ATR),
                        "member");
                SearchControls controls = new SearchControls();
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                // Finds entries whose member attribute equals the full user DN, so the DN must
                // match the form stored in the group entries.
                NamingEnumeration<SearchResult> results = context.search(baseDN, "(" + memberAttribute + "={0})",
                        new Object[] { userDN }, controls);
                while (results.hasMore()) {
                    groups.add(results.next().getNameInNamespace());
                }
            }
        } catch (NamingException e) {
            throw new ConsoleAuthenticationException(e.getMessage(), e);
        } finally {
            close(context);
        }
        return groups;
    }

    protected String getAdminPassword(ISymmetricEngine engine) {
        String password = engine.getParameterService().getString(ConsoleConstants.LDAP_ADMIN_PASSWORD);
        // A value starting with "enc:" is decrypted after the prefix is stripped; any other value,
        // null included, is returned unchanged.
        if (password != null && password.startsWith("enc:")) {
            password = engine.getSecurityService().decrypt(password.substring("enc:".length()));
        }
        return password;
    }

    protected DirContext bind(String url, String principal, String password, boolean admin)
            throws ConsoleAuthenticationException {
        Hashtable<String, String> env = new Hashtable<String, String>();
        // Simple authentication sends the principal and password exactly as given.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, principal);
        // Hashtable does not accept null values, so a missing password is sent as an empty string.
        env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
        // Limits the connection attempt to 10000 milliseconds.
        env.put("com.sun.jndi.ldap.connect.timeout", "10000");
        try {
            // AuthenticationException and CommunicationException are both NamingExceptions, so
            // they must be caught before the general case to keep their own exception types.
            return new InitialDirContext(env);
        } catch (AuthenticationException e) {
            throw new ConsoleAuthenticationCredentialException("Invalid credentials for " + principal, admin, e);
        } catch (CommunicationException e) {
            throw new ConsoleAuthenticationConnectionException("Unable to connect to " + url, e);
        } catch (NamingException e) {
            throw new ConsoleAuthenticationException(e.getMessage(), e);
        }
    }

    protected void close(DirContext context) {
        try {
            // Errors on close are ignored, so closing never replaces the method's result or an
            // earlier exception.
            context.close();
        } catch (NamingException e) {
        }
    }
}
