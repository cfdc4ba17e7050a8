/*
 * Stores console users, roles, role privileges and password history through SQL looked up by key
 * in a dialect-specific map, and applies password rules read from engine parameters.
 * setSymmetricEngine must run before anything else: it stores the engine, builds the SQL map with
 * table-prefixed names and registers those tables, and every other method depends on both. Lookups
 * catch any failure, log it through one shared countdown and return null. Saves try an update and
 * insert only when no row changed, and password changes go through validatePasswordComplexity,
 * isPreviousPassword and updateUserHistory, which check against and trim the stored history rows.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.common.ConsoleConstants;
import com.norsator.symmetric.console.common.PrivilegeConstants;
import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.ConsoleUserHist;
import com.norsator.symmetric.console.model.ValidationResult;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.db.ConsoleRoleUpgradeListener;
import com.vaadin.flow.server.VaadinSession;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.db.sql.ISqlRowMapper;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.Row;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.properties.DefaultParameterParser;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.impl.ISqlMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Being an engine-aware built-in extension point, it receives its engine through
 * setSymmetricEngine rather than a constructor.
 */
public class ConsoleUserService implements IConsoleUserService, IBuiltInExtensionPoint,
        ISymmetricEngineAware {

    final Logger log = LoggerFactory.getLogger(getClass());

    private ISymmetricEngine engine;
    protected ISqlTemplate sqlTemplate;
    private ISqlMap sql;
    
    /**
     * Shared by every lookup method and never reset here. The first ten failures of any lookups on
     * this instance are logged at debug level, and every failure after that at error level.
     */
    private int logErrorsCountdown = 10;

    @Override
    public ConsoleUser findConsoleUser(String userId) {
        ConsoleUser user = null;
        try {
            // The prefix and where-clause keys are combined by the SQL map into one statement
            // bound to userId.
            user = engine.getSqlTemplate().queryForObject(
                    getSql("findConsoleUserSqlPrefix", "findConsoleUserSqlWhere"),
                    new ConsoleUserRowMapper(), userId);
            // Only a found user gets privileges. They are resolved from its role, then adjusted
            // for this server and stored as a map keyed by privilege id.
            if (user != null) {
                List<ConsolePrivilege> privileges = findConsolePrivileges(user.getRole());
                user.setPrivileges(findConsolePrivilegesForServer(user.getRole(), privileges));
            }
        } catch (Exception ex) {
            if ( logErrorsCountdown > 0 ) {
                log.debug("Failed to lookup the console user", ex);
                logErrorsCountdown--;
            } else {
                log.error("Failed to lookup the console user", ex);
            }
        }
        return user;
    }

    @Override
    public ConsoleRole findConsoleRole(String roleId) {
        try {
            return engine.getSqlTemplate().queryForObject(
                    getSql("findConsoleRoleSqlPrefix", "findConsoleRoleSqlWhere"),
                    new ConsoleRoleRowMapper(), roleId);
        } catch (Exception ex) {
            if ( logErrorsCountdown > 0 ) {
                log.debug("Failed to lookup the console role", ex);
                logErrorsCountdown--;
            } else {
                log.error("Failed to lookup the console role", ex);
            }
            return null;
        }
    }

    @Override
    public List<ConsoleUser> findConsoleUsers() {
        try {
            // Only the prefix key is used, with no where clause and an empty argument array. Users
            // listed here carry no privileges, unlike findConsoleUser.
            return engine.getSqlTemplate().query(
                    getSql("findConsoleUserSqlPrefix"),
                    new ConsoleUserRowMapper(), new Object[0]);
        } catch (Exception ex) {
            if ( logErrorsCountdown > 0 ) {
                log.debug("Failed to lookup the console users", ex);
                logErrorsCountdown--;
            } else {
                log.error("Failed to lookup the console users", ex);
            }
            return null;
        }
    }

    @Override
    public List<ConsoleRole> findConsoleRoles() {
        try {
            // Same prefix-only pattern as findConsoleUsers, returning every role row.
            return engine.getSqlTemplate().query(
                    getSql("findConsoleRoleSqlPrefix"),
                    new ConsoleRoleRowMapper(), new Object[0]);
        } catch (Exception ex) {
            if ( logErrorsCountdown > 0 ) {
                log.debug("Failed to lookup the console roles", ex);
                logErrorsCountdown--;
            } else {
                log.error("Failed to lookup the console roles", ex);
            }
            return null;
        }
    }

    @Override
    public List<ConsolePrivilege> findConsolePrivileges(String roleId) {
        try {
        	// The three built-in role names are matched ignoring case and always come from
        	// PrivilegeConstants; only custom roles are read from the privilege table. A null
        	// roleId lands in the catch and returns null.
        	if ( roleId.equalsIgnoreCase("ADMIN")) {
        		return PrivilegeConstants.getAdminPrivs();
        	} else if ( roleId.equalsIgnoreCase("WRITE")) {
        		return PrivilegeConstants.getWritePrivs();
        	} else if ( roleId.equalsIgnoreCase("READ")) {
        		return PrivilegeConstants.getReadPrivs();
        	} else {
	            // Custom roles read their rows from the privilege table, bound to the role id as
	            // given.
	            return engine.getSqlTemplate().query(
	                        getSql("findConsolePrivilegeSqlPrefix", "findConsolePrivilegeSqlWhere"),
	                        new ConsolePrivilegeRowMapper(), roleId);
        	}
        } catch (Exception ex) {
            if ( logErrorsCountdown > 0 ) {
                log.debug("Failed to lookup the console user hist table", ex);
                logErrorsCountdown--;
            } else {
                log.error("Failed to lookup the console user hist table", ex);
            }
            return null;
        }
    }
    
    
    /**
     * Returns the same privilege objects it receives, keyed by id, after possibly rewriting their
     * flags in place. Each rewrite sets exactly one of the write and read flags. A null list or
     * null roleId is not caught here.
     */
    @Override
    public Map<String, ConsolePrivilege> findConsolePrivilegesForServer(String roleId, List<ConsolePrivilege> privileges) {        
        IParameterService parameterService = this.engine.getParameterService();
        boolean clientConfig = parameterService.is(
                "console.auth.config.client", false);
        boolean isOnRegServer = parameterService.isRegistrationServer();
        // The local loop variable shadows the engine field. If any engine returned by findEngines
        // is a registration server, the override is turned off.
        for (ISymmetricEngine engine : AbstractSymmetricEngine.findEngines()) {
            if (engine.getParameterService().isRegistrationServer()) {
                isOnRegServer = true;
            }
        }
        // The override applies only when no engine is a registration server and
        // console.auth.config.client is false.
        boolean override = isOnRegServer == false && clientConfig == false;
        Map<String, ConsolePrivilege> privMap = new HashMap<String, ConsolePrivilege>();
        for (ConsolePrivilege priv : privileges) {
            // Only privileges that carry write access are changed. Read-only entries pass through
            // untouched.
            if ( override && priv.isWriteFlag() ) {
                if ( PrivilegeConstants.getRemoteWritePrivileges().contains(priv.getPrivilegeId())) {
                    // ADMIN keeps write on remote-write privileges. WRITE keeps it unless the
                    // privilege is also admin-only; for example, a WRITE role's admin-only
                    // remote-write privilege becomes read-only. Any other role becomes read-only.
                    if ( roleId.equalsIgnoreCase("ADMIN")) {
                        priv.setWriteFlag(true);
                        priv.setReadFlag(false);
                    } else if ( roleId.equalsIgnoreCase("WRITE")) {
                        if ( PrivilegeConstants.getAdminOnlyPrivs().contains(priv.getPrivilegeId())) {
                            priv.setWriteFlag(false);
                            priv.setReadFlag(true);
                        } else {
                            priv.setWriteFlag(true);
                            priv.setReadFlag(false);
                        }
                    } else {
                        priv.setWriteFlag(false);
                        priv.setReadFlag(true);
                    }                        
                } else {
                    // Write privileges missing from the remote-write list become read-only for
                    // every role.
                    priv.setWriteFlag(false);
                    priv.setReadFlag(true);
                }
            }
            // If two privileges share an id, the later one replaces the earlier one in the map.
            privMap.put(priv.getPrivilegeId(), priv);
        }
        return privMap;
    }

    /**
     * Returns the user's history rows in whatever order the mapped SQL gives, or null on any
     * failure.
     */
    public List<ConsoleUserHist> findConsoleUserHist(String userId) {
        try {
            return engine.getSqlTemplate().query(
                    getSql("findConsoleUserHistSqlPrefix", "findConsoleUserHistSqlWhere"),
                    new ConsoleUserHistRowMapper(), userId);
        } catch (Exception ex) {
            if ( logErrorsCountdown > 0 ) {
                log.debug("Failed to lookup the console user hist table", ex);
                logErrorsCountdown--;
            } else {
                log.error("Failed to lookup the console user hist table", ex);
            }
            return null;
        }
    }

    @Override
    public void delete(ConsoleUser user) {
        // The user row and its history are removed in two separate updates, not in one
        // transaction.
        engine.getSqlTemplate().update(
                getSql("deleteConsoleUserSql"), user.getUserId());
        deleteHist(user);
    }

    /**
     * Which rows are removed relative to histCutoff is decided by the mapped SQL.
     * updateUserHistory passes the hist id of the oldest entry it keeps.
     */
    protected void deleteHist(ConsoleUser user, int histCutoff) {
        engine.getSqlTemplate().update(
               getSql("deleteConsoleUserHistCutoffSql"), user.getUserId(), histCutoff);
    }

    protected void deleteHist(ConsoleUser user) {
        engine.getSqlTemplate().update(
               getSql("deleteConsoleUserHistSql"), user.getUserId());
    }

    @Override
    public void save(ConsoleUser user) {
        // The update time is stamped and the clear-text password cleanup runs before any values
        // are bound.
        user.setLastUpdateTime(new Date());
        user.cleanupClearTextPassword();

        // Values are bound by position, so their order must match the updateConsoleUserSql
        // placeholders, with the user id last as the key. Booleans are stored as 1 or 0. Zero rows
        // updated means no such user, so insert runs.
        if (0 >= engine.getSqlTemplate().update(getSql("updateConsoleUserSql"), new Object[] {
                user.getFirstName(), user.getLastName(), user.getEmail(),
                user.getHashedPassword(), user.getSalt(),
                user.getEncryptionMethod(), user.getFailedLoginAttempts(),
                user.getAuthenticationMethod(),
                
                user.getRole(), 
                user.getLastLoginTime(),
                user.getLastLoginIpAddr(), 
                user.getLastLoginNodeId(), user.getLastUpdateTime(),
                user.getLastUpdateBy(), user.getLastPasswordTime(),
                user.getOtpKey(), user.isEmailVerified() ? 1 : 0,
                user.isResetRequired() ? 1 : 0, user.getConfirmCode(),
                user.getConfirmCreateTime(), user.isEnabled() ? 1: 0,
                user.isGlassBreakRequired() ? 1 : 0, user.getBreakGlassStartTime(),
                user.getBreakGlassEndTime(), user.getBreakGlassUserId(), user.getUserId(), })) {

            insert(user);
        }
    }

    /**
     * The user id is the eighth value here rather than the last. This insert binds no OTP key,
     * email-verified flag, confirm code or confirm time, so a new row gets none of those from the
     * user object.
     */
    protected void insert(ConsoleUser user) {
            engine.getSqlTemplate().update(
                    getSql("insertConsoleUserSql"),
                    new Object[] {
                            user.getFirstName(), user.getLastName(),
                            user.getEmail(), user.getHashedPassword(),
                            user.getSalt(), user.getEncryptionMethod(),
                            user.getFailedLoginAttempts(), user.getUserId(),
                            user.getAuthenticationMethod(), user.getRole(),
                            user.getLastLoginTime(), user.getLastLoginIpAddr(),
                            user.getLastLoginNodeId(), user.getLastUpdateTime(),
                            user.getLastUpdateBy(), user.getCreateTime(),
                            user.getLastPasswordTime(),
                            user.isResetRequired() ? 1 : 0,
                            user.isEnabled() ? 1: 0,
                            user.isGlassBreakRequired() ? 1 : 0, user.getBreakGlassStartTime(),
                            user.getBreakGlassEndTime(), user.getBreakGlassUserId()});
    }

    @Override
    public void saveAsCopy(ConsoleUser user) {
        // Always inserts without trying an update. The create time and the last update time share
        // the same instant.
        user.setCreateTime(new Date());
        user.setLastUpdateTime(user.getCreateTime());
        user.cleanupClearTextPassword();
        insert(user);
    }

    @Override
    public void rename(String oldUserId, ConsoleUser user) {
        // The user row and its history rows are moved to the new id first, so the following save
        // finds the renamed row and updates it instead of inserting a second user.
        engine.getSqlTemplate().update(getSql("renameConsoleUserSql"), user.getUserId(), oldUserId);
        engine.getSqlTemplate().update(getSql("renameConsoleUserHistSql"), user.getUserId(), oldUserId);
        save(user);
    }

    @Override
    public void login(ConsoleUser user) {
        user.setLastLoginTime(new Date());
        // VaadinSession.getCurrent() is only set on a Vaadin request thread, so login must be
        // called from the UI. Bracketed IPv6 addresses such as "[::1]" are stored as "::1".
        String ip = VaadinSession.getCurrent().getBrowser().getAddress();
        if (ip.startsWith("[") && ip.endsWith("]")) {
            ip = ip.substring(1, ip.length() - 1);
        }
        user.setLastLoginIpAddr(ip);
        user.setLastLoginNodeId(engine.getNodeId());

        // Only the three login columns are written, leaving the rest of the user row as stored.
        engine.getSqlTemplate().update(getSql("loginConsoleUserSql"),
                user.getLastLoginTime(), user.getLastLoginIpAddr(),
                user.getLastLoginNodeId(), user.getUserId());
    }

    /**
     * The keys are passed to the SQL map set by setSymmetricEngine, so calling this before that
     * method fails.
     */
    protected String getSql(String... keys) {
        return sql.getSql(keys);
    }

    @Override
    public void save(ConsoleRole role) {
        role.setLastUpdateTime(new Date());

        // Updates by role id, and inserts when no row changed. The insert uses the create time the
        // caller set on the role.
        if (0 >= engine.getSqlTemplate().update(getSql("updateConsoleRoleSql"),
                new Object[] { role.getRoleDescription(),
                        role.getLastUpdateTime(), role.getLastUpdateBy(),
                        role.getRoleId() })) {
            
            engine.getSqlTemplate().update(getSql("insertConsoleRoleSql"),
                    role.getRoleId(),role.getRoleDescription(),
                    role.getCreateTime(),role.getLastUpdateBy(),
                    role.getLastUpdateTime());
        }
    }

    /**
     * Replaces every privilege of roleId inside one transaction. The delete uses roleId, but each
     * insert uses the privilege's own role id. An empty list leaves the role with no privilege
     * rows.
     */
    @Override
    public void save(List<ConsolePrivilege> privilegeList, String roleId) {
        ISqlTransaction transaction = null;
        try {
            transaction = engine.getSqlTemplate().startSqlTransaction();
           
            // delete old privileges
            transaction.prepareAndExecute(getSql("deleteConsolePrivilegeSql"), roleId);
            
            // insert new privileges   
            if (privilegeList.size() != 0) {
                for (ConsolePrivilege privilege : privilegeList) {   
                    transaction.prepareAndExecute(getSql("insertConsolePrivilegeSql"),
                        privilege.getRoleId(),
                        privilege.getPrivilegeId(),                   
                        privilege.isReadFlag() ? 1 : 0,
                        privilege.isWriteFlag() ? 1 : 0);  
                }
            }
            
            // Commit comes only after all inserts. Any Error or RuntimeException rolls back the
            // delete as well and is rethrown, and the finally block always closes the transaction.
            transaction.commit();

        } catch (Error ex) {
            if (transaction != null) transaction.rollback();
            throw ex;
        } catch (RuntimeException ex) {
            if (transaction != null) transaction.rollback();
            throw ex;
        } finally {
            if (transaction != null) transaction.close();
        }
    }

    @Override
    public void delete(String privilegeRoleId) {
        // Removes only the role's privilege rows; the role row itself stays.
        engine.getSqlTemplate().update(
                getSql("deleteConsolePrivilegeSql"), privilegeRoleId);
    }

    @Override
    public void delete(ConsoleRole role) {
        // Privileges are deleted before the role row they belong to.
        engine.getSqlTemplate().update(
                getSql("deleteConsolePrivilegeSql"), role.getRoleId());
        engine.getSqlTemplate().update(
                getSql("deleteConsoleRoleSql"), role.getRoleId());
    }

    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;

        Map<String, String> replacementTokens = new HashMap<String, String>();

        // Each table name is the engine prefix, an underscore and the base name; a prefix of "sym"
        // gives "sym_console_user". The map keys are the tokens replaced in the SQL text.
        String prefixedTable = String.format("%s_%s", engine.getTablePrefix(),
                "console_user");
        replacementTokens.put("console_user",
                prefixedTable);
        
        String prefixedHistTable = String.format("%s_%s", engine.getTablePrefix(),
                "console_user_hist");
        replacementTokens.put("console_user_hist",
                prefixedHistTable);
        
        String prefixedRoleTable = String.format("%s_%s",
                engine.getTablePrefix(), "console_role");
        replacementTokens.put("console_role",
                prefixedRoleTable);

        String prefixedPrivilegeTable = String.format("%s_%s",
                engine.getTablePrefix(),
                "console_role_privilege");
        replacementTokens.put("console_role_privilege",
                prefixedPrivilegeTable);

        // The SQL map is built for the engine's database platform, with the prefixed names
        // substituted.
        sql = new ConsoleUserServiceSqlMap(engine.getSymmetricDialect()
                .getPlatform(), replacementTokens);

        // Registers all four console tables as extra configuration tables with the trigger router
        // service.
        engine.getTriggerRouterService().addExtraConfigTable(
                prefixedRoleTable);
        engine.getTriggerRouterService().addExtraConfigTable(
                prefixedTable);
        engine.getTriggerRouterService().addExtraConfigTable(
                prefixedHistTable);
        engine.getTriggerRouterService().addExtraConfigTable(
                prefixedPrivilegeTable);

        // Adds a new ConsoleRoleUpgradeListener to the extension service each time this method
        // runs.
        engine.getExtensionService().addExtensionPoint(
                new ConsoleRoleUpgradeListener());
    }

    /**
     * Maps one user row by column name. The flag columns are read with getBoolean and the time
     * columns with getDateTime.
     */
    class ConsoleUserRowMapper implements ISqlRowMapper<ConsoleUser> {
        @Override
        public ConsoleUser mapRow(Row rs) {
            ConsoleUser user = new ConsoleUser();
            user.setUserId(rs.getString("user_id"));
            user.setFirstName(rs.getString("first_name"));
            user.setLastName(rs.getString("last_name"));
            user.setEmail(rs.getString("email"));
            user.setHashedPassword(rs.getString("hashed_password"));
            user.setSalt(rs.getString("salt"));
            user.setEncryptionMethod(rs.getString("encrypt_meth"));
            user.setFailedLoginAttempts(rs.getInt("failed_logins"));
            user.setAuthenticationMethod(rs.getString("auth_meth"));
            
            user.setRole(rs.getString("user_role"));
            
            user.setLastLoginTime(rs.getDateTime("last_login_time"));
            user.setLastLoginIpAddr(rs.getString("last_login_ip_addr"));
            user.setLastLoginNodeId(rs.getString("last_login_node_id"));

            user.setLastUpdateBy(rs.getString("last_update_by"));
            user.setLastUpdateTime(rs.getDateTime("last_update_time"));
            user.setCreateTime(rs.getDateTime("create_time"));
            user.setLastPasswordTime(rs.getDateTime("last_password_time"));
            user.setOtpKey(rs.getString("otp_key"));
            user.setEmailVerified(rs.getBoolean("is_email_verified"));
            user.setResetRequired(rs.getBoolean("is_reset_required"));
            user.setConfirmCode(rs.getString("confirm_code"));
            user.setConfirmCreateTime(rs.getDateTime("confirm_create_time"));
            user.setEnabled(rs.getBoolean("enabled"));
            user.setGlassBreakRequired(rs.getBoolean("glass_break_required"));
            user.setBreakGlassStartTime(rs.getDateTime("break_glass_start_time"));
            user.setBreakGlassEndTime(rs.getDateTime("break_glass_end_time"));
            user.setBreakGlassUserId(rs.getString("break_glass_user_id"));

            return user;
        }
    }

    class ConsoleRoleRowMapper implements ISqlRowMapper<ConsoleRole> {
        @Override
        public ConsoleRole mapRow(Row rs) {
            // The role is built empty and then filled from the row.
            ConsoleRole role = new ConsoleRole(null, null);
            role.setRoleId(rs.getString("role_id"));
            role.setRoleDescription(rs.getString("role_description"));
            role.setLastUpdateBy(rs.getString("last_update_by"));
            role.setLastUpdateTime(rs.getDateTime("last_update_time"));
            role.setCreateTime(rs.getDateTime("create_time"));

            return role;
        }
    }

    class ConsolePrivilegeRowMapper implements ISqlRowMapper<ConsolePrivilege> {
        @Override
        public ConsolePrivilege mapRow(Row rs) {
            ConsolePrivilege privilege = new ConsolePrivilege(null, null, false, false);
            // The privilege_name column holds the privilege id.
            privilege.setPrivilegeId(rs.getString("privilege_name"));
            privilege.setReadFlag(rs.getBoolean("is_read"));
            privilege.setWriteFlag(rs.getBoolean("is_write"));
            privilege.setRoleId(rs.getString("role_id"));

            return privilege;
        }
    }
    
    /**
     * Only id, user id and the stored password fields are mapped, which is all isPreviousPassword
     * needs to rehash a candidate.
     */
    class ConsoleUserHistRowMapper implements ISqlRowMapper<ConsoleUserHist> {
        @Override
        public ConsoleUserHist mapRow(Row rs) {
            ConsoleUserHist userHist = new ConsoleUserHist();
            userHist.setHistId(rs.getInt("hist_id"));
            userHist.setUserId(rs.getString("user_id"));
            userHist.setHashedPassword(rs.getString("hashed_password"));
            userHist.setSalt(rs.getString("salt"));
            userHist.setEncryptionMethod(rs.getString("encrypt_meth"));
            userHist.setAuthenticationMethod(rs.getString("auth_meth"));

            return userHist;
        }
    }

    @Override
    public void updateUserEncryption(ConsoleUser user) {
        IParameterService parameterService = engine.getParameterService();
        // Parameters are reread and taken from the ALL/ALL database set, so a change takes effect
        // without a restart. A missing key falls back to the metadata default.
        parameterService.rereadParameters();
        Map<String, DefaultParameterParser.ParameterMetaData> map = ConsoleConstants.getParameterMetaData();
        DefaultParameterParser.ParameterMetaData saltParam = map.get("console.password.salt");
        DefaultParameterParser.ParameterMetaData encryptParam = map.get("console.password.encrypt.method");
        TypedProperties params = parameterService.getDatabaseParameters("ALL", "ALL");
        Object value = params.get(saltParam.getKey(), saltParam.getDefaultValue());
        // The value must be a String for the cast. Boolean.parseBoolean treats anything other than
        // "true", in any case, as false.
        boolean useSalt = Boolean.parseBoolean((String) value);
        String encryptionMethod = params.get(
                encryptParam.getKey(), encryptParam.getDefaultValue());
        user.updateEncryption(useSalt, encryptionMethod);
    }

    @Override
    public ValidationResult validatePasswordComplexity(ConsoleUser user, String password, String newPassword) {
        IParameterService parameterService = engine.getParameterService();
        boolean symbol = parameterService.is("console.password.require.symbol");
        boolean alphanum = parameterService.is("console.password.require.alphanum");
        boolean mixedCase = parameterService.is("console.password.require.mixed.case");
        int minLength = parameterService.getInt("console.password.min.length");
        boolean prohibitCommon = parameterService.is("console.password.prohibit.common.words");
        
        ConsoleUserServiceHelper service = new ConsoleUserServiceHelper();
        ValidationResult result = service.validatePasswordComplexity(user, 
                symbol, alphanum, mixedCase, prohibitCommon, minLength);
        // The candidate checked is user.getPassword(), not the newPassword argument.
        if (parameterService.getInt("console.password.prohibit.previous") != 0) {
            if (isPreviousPassword(user)) {
                result = new ValidationResult(ValidationResult.ValidationStatus.INVALID, "Previous passwords are prohibited");
            }
        }
        int minChangeChars = parameterService.getInt("console.password.min.change.chars");
        // The minimum-change check runs only when an old password was supplied and minChangeChars
        // is positive.
        if (minChangeChars > 0 && password != null) {
        	if (!minCharsHaveChanged(minChangeChars, password, newPassword)) {
        		result = new ValidationResult(ValidationResult.ValidationStatus.INVALID, String.format(
        				"A minimum of %s characters must be changed from your old password", minChangeChars));
        	}
        }
        return result;
    }

    /**
     * The stored user is appended as a history entry with id 0 after the rows from the query. The
     * loop checks only the first prohibitPrevious entries, or all when the limit is -1. So with a
     * limit of 2 and three history rows, only indexes 0 and 1 are compared and the appended entry
     * is never reached.
     */
    protected boolean isPreviousPassword(ConsoleUser user) {
        ConsoleUser lastUser = findConsoleUser(user.getUserId());
        IParameterService parameterService = engine.getParameterService();
        parameterService.rereadParameters();
        TypedProperties params = parameterService.getDatabaseParameters("ALL", "ALL");
        Map<String, DefaultParameterParser.ParameterMetaData> map = ConsoleConstants.getParameterMetaData();
        DefaultParameterParser.ParameterMetaData histParam = map.get("console.password.prohibit.previous");
        Object value = params.get(histParam.getKey(), histParam.getDefaultValue());
        int prohibitPrevious = Integer.parseInt((String) value);

        boolean result = false;
        if (prohibitPrevious != 0 && lastUser != null) {
            List<ConsoleUserHist> history = findConsoleUserHist(user.getUserId());
            ConsoleUserHist lastUserHist = new ConsoleUserHist(lastUser, 0);
            history.add(lastUserHist);
            
            int histIndex = 0;
            while (histIndex < history.size() && (histIndex < prohibitPrevious || prohibitPrevious == -1) ) {
                ConsoleUserHist userHist = history.get(histIndex);
                // Each entry is rehashed with that entry's own method and salt, so older entries
                // stored with another method still compare correctly. A match sets the result, and
                // the loop keeps going.
                String newHashedPassword = ConsoleUser.hashPassword(
                        user.getPassword(), userHist.getEncryptionMethod(), userHist.getSalt());
                if (userHist.getHashedPassword().equals(newHashedPassword)) {
                    result = true;
                }
                histIndex++;
            }
        }
        
        return result;
    }
    
    /**
     * This method verifies that the newPassword differs from the password
     * by at least minChangeChars characters (tested using 2 char segments)
     */
    protected boolean minCharsHaveChanged(int minChangeChars, String password, String newPassword) {
    	// Every position of newPassword covered by a two-character pair also found in password
    	// counts as unchanged. For example, with "abcd" and "abxy", the pair "ab" marks positions
    	// 0 and 1, so 4 - 2 = 2 characters changed. Strings shorter than two characters match
    	// nothing.
    	Set<Integer> matches = new HashSet<>();
        for (int i = 0; i < password.length()-1; i++) {
        	String searchString = password.substring(i, i+2);
			for (int j = 0; j < newPassword.length()-1; j++) {
				if (searchString.equals(newPassword.substring(j, j+2))) {
					matches.add(j);
					matches.add(j+1);
				}
    		}
        }
        return newPassword.length() - matches.size() >= minChangeChars;
    }

    /**
     * Archives the password currently stored in the database. It records the old password only if
     * called before the new one is saved.
     */
    @Override
    public void updateUserHistory(ConsoleUser user) {
        ConsoleUser lastUser = findConsoleUser(user.getUserId());
        IParameterService parameterService = engine.getParameterService();
        parameterService.rereadParameters();
        TypedProperties params = parameterService.getDatabaseParameters("ALL", "ALL");
        Map<String, DefaultParameterParser.ParameterMetaData> map = ConsoleConstants.getParameterMetaData();
        DefaultParameterParser.ParameterMetaData histParam = map.get("console.password.prohibit.previous");
        Object value = params.get(histParam.getKey(), histParam.getDefaultValue());
        int prohibitPrevious = Integer.parseInt((String) value);

        if (prohibitPrevious != 0 && lastUser != null) {
            List<ConsoleUserHist> history = findConsoleUserHist(user.getUserId());
            // Sorts newest first by hist id, so the next id is the highest id plus one, or 0 when
            // there is no history.
            Collections.sort(history, new Comparator<ConsoleUserHist>() {
                @Override
                public int compare(ConsoleUserHist user1, ConsoleUserHist user2) {
                    return user2.getHistId() - user1.getHistId();
                }
            });                
            int nextHistId = 0;
            if (history.size() > 0) {
                nextHistId = history.get(0).getHistId() + 1;
            }
            ConsoleUserHist lastUserHist = new ConsoleUserHist(lastUser, nextHistId);
            // The new entry is placed at the front of the list as well as inserted, so the cutoff
            // count below includes it.
            history.add(0, lastUserHist);
            engine.getSqlTemplate().update(
                    getSql("insertConsoleUserHistSql"),
                    lastUserHist.getHistId(),
                    lastUserHist.getHashedPassword(), 
                    lastUserHist.getSalt(),
                    lastUserHist.getEncryptionMethod(),
                    lastUserHist.getUserId(),
                    lastUserHist.getAuthenticationMethod());
            
            // With prohibitPrevious 3 and ids [5,4,3,2] after the add, the cutoff is
            // history.get(2), id 3. A limit of -1 keeps every entry.
            if (prohibitPrevious != -1 && history.size() >= prohibitPrevious) {
                int histCutoff = history.get(prohibitPrevious-1).getHistId();
                deleteHist(user, histCutoff);
            }
        }
    }

    @Override
    public boolean isUserPasswordExpired(ConsoleUser user) {
        IParameterService parameterService = engine.getParameterService();
        parameterService.rereadParameters();
        Map<String, DefaultParameterParser.ParameterMetaData> map = ConsoleConstants.getParameterMetaData();
        DefaultParameterParser.ParameterMetaData expireParam = map.get("console.password.expire.days");
        TypedProperties params = parameterService.getDatabaseParameters("ALL", "ALL");
        Object value = params.get(expireParam.getKey(), expireParam.getDefaultValue());
        // Zero or a negative value turns expiry off, and a user with no last password time never
        // expires.
        int expireDays = Integer.parseInt((String) value);

        boolean result = false;
        if (expireDays > 0) {
            Calendar userCal = Calendar.getInstance();
            if (user.getLastPasswordTime() != null) {
                userCal.setTime(user.getLastPasswordTime());
                // Calendar adds the days across month and year boundaries. The password expires
                // only once the current time is strictly after that moment.
                userCal.add(Calendar.DAY_OF_MONTH, expireDays);
                Calendar nowCal = Calendar.getInstance();
                nowCal.setTime(new Date());
                if (nowCal.after(userCal)) {
                    result = true;
                }
            }
        }    
        return result;
    }

	@Override
    public IConsoleUserAuthentication getConsoleUserAuthentication(ConsoleUser user) {
		IConsoleUserAuthentication authenticationMethod = null;
		// Matching is exact and case-sensitive. A new instance is made on each call, and any other
		// method, including null, yields null.
		if ("INTERNAL".equals(user.getAuthenticationMethod())) {
			authenticationMethod = new UserAuthenticationInternal();
		} else if ("LDAP".equals(user.getAuthenticationMethod())) {
			authenticationMethod = new UserAuthenticationLDAP();
		}
		return authenticationMethod;
    }

    @Override
    public long purgeUsers() {
    	// The 1000L keeps the product in long arithmetic; 30 days gives 2,592,000,000 ms, which is
    	// beyond int range. Zero or negative days skip the purge, and the return value is the
    	// update count reported by the purge SQL.
    	long maxMsInactive = engine.getParameterService().getInt("console.user.disable.inactive.days") * (1000L * 60 * 60 * 24);
    	long rowsPurged = 0;
    	if (maxMsInactive > 0) {
    		Date purgeBefore = new Date(System.currentTimeMillis() - maxMsInactive);
    		rowsPurged += engine.getSqlTemplate().update(
        			getSql("purgeConsoleUserSql"),
        			purgeBefore);
    	}
    	return rowsPurged;
    }
}
