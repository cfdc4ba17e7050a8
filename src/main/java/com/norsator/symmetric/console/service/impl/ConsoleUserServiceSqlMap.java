/*
 * Registers under named keys the SQL for console users, their password history, roles and role
 * privileges, through putSql of AbstractSqlMap. Each table appears only as a $(...) token, so the
 * same statements serve whatever table names the token map supplies. Each finder is split into a
 * select prefix and a where fragment: the prefix alone reads every row, and prefix plus fragment
 * reads the rows of one id.
 */
package com.norsator.symmetric.console.service.impl;

import java.util.Map;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.service.impl.AbstractSqlMap;

/**
 * $(console_user), $(console_user_hist), $(console_role) and $(console_role_privilege) are
 * replaced with the prefixed table names that ConsoleUserService passes in. The placeholder order
 * of each statement matches the parameter array ConsoleUserService builds for it.
 */
public class ConsoleUserServiceSqlMap extends AbstractSqlMap {

    /**
     * The platform and token map go to AbstractSqlMap first, as Java requires, before any putSql
     * call below registers a statement.
     */
    public ConsoleUserServiceSqlMap(IDatabasePlatform platform, Map<String, String> replacementTokens) {
        super(platform, replacementTokens);

        // Selects 27 columns with no filter, so on its own it returns every console user.
        putSql("findConsoleUserSqlPrefix",
                "select user_id, first_name, last_name, email, hashed_password, salt, encrypt_meth, failed_logins, "
                        + "auth_meth, user_role, last_login_time, last_login_ip_addr, last_login_node_id, last_update_by, "
                        + "last_update_time, create_time, last_password_time, otp_key, is_email_verified, is_reset_required, "
                        + "confirm_code, confirm_create_time, enabled, glass_break_required, break_glass_start_time, "
                        + "break_glass_end_time, break_glass_user_id from $(console_user)");
        // Starts with a space so it can be appended straight after the prefix and still form valid
        // SQL.
        putSql("findConsoleUserSqlWhere", " where user_id = ?");

        // Sets 25 columns, every one but user_id and create_time, then takes user_id as the 26th
        // placeholder; last_update_time comes before last_update_by here, the reverse of the
        // select.
        putSql("updateConsoleUserSql",
                "update $(console_user) set first_name = ?, last_name = ?, email = ?, hashed_password = ?, salt = ?, "
                        + "encrypt_meth = ?, failed_logins = ?, auth_meth = ?, user_role = ?, last_login_time = ?, "
                        + "last_login_ip_addr = ?, last_login_node_id = ?, last_update_time = ?, last_update_by = ?, "
                        + "last_password_time = ?, otp_key = ?, is_email_verified = ?, is_reset_required = ?, "
                        + "confirm_code = ?, confirm_create_time = ?, enabled = ?, glass_break_required = ?, "
                        + "break_glass_start_time = ?, break_glass_end_time = ?, break_glass_user_id = ? where user_id = ?");
        // Has 23 columns and 23 placeholders with user_id in eighth place; otp_key,
        // is_email_verified, confirm_code and confirm_create_time are not written by this insert.
        putSql("insertConsoleUserSql",
                "insert into $(console_user) (first_name, last_name, email, hashed_password, salt, encrypt_meth, "
                        + "failed_logins, user_id, auth_meth, user_role, last_login_time, last_login_ip_addr, "
                        + "last_login_node_id, last_update_time, last_update_by, create_time, last_password_time, "
                        + "is_reset_required, enabled, glass_break_required, break_glass_start_time, break_glass_end_time, "
                        + "break_glass_user_id) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        // Touches only the three login columns, so a login leaves the rest of the user row as it
        // was.
        putSql("loginConsoleUserSql",
                "update $(console_user) set last_login_time = ?, last_login_ip_addr = ?, last_login_node_id = ? "
                        + "where user_id = ?");
        // Both rename statements take the new id first and the old id second; the history table is
        // keyed by user_id too, so it needs its own rename to keep following the user.
        putSql("renameConsoleUserSql", "update $(console_user) set user_id = ? where user_id = ?");
        putSql("renameConsoleUserHistSql", "update $(console_user_hist) set user_id = ? where user_id = ?");
        // Removes only the user row; history rows go through deleteConsoleUserHistSql.
        putSql("deleteConsoleUserSql", "delete from $(console_user) where user_id = ?");
        // Disables rather than deletes, and only enabled users whose last login is before the
        // given time; a null last_login_time never compares as earlier in SQL, so users who never
        // logged in are not matched.
        putSql("purgeConsoleUserSql",
                "update $(console_user) set enabled = 0 where enabled = 1 and last_login_time < ?");

        putSql("findConsoleUserHistSqlPrefix",
                "select user_id, hist_id, hashed_password, salt, encrypt_meth, auth_meth from $(console_user_hist)");
        putSql("findConsoleUserHistSqlWhere", " where user_id = ?");
        putSql("insertConsoleUserHistSql",
                "insert into $(console_user_hist) (hist_id, hashed_password, salt, encrypt_meth, user_id, auth_meth) "
                        + "values (?,?,?,?,?,?)");
        putSql("deleteConsoleUserHistSql", "delete from $(console_user_hist) where user_id = ?");
        // Keeps the entries at or above the cutoff: with cutoff 5, hist_id 5 and up stay and 1 to
        // 4 go.
        putSql("deleteConsoleUserHistCutoffSql", "delete from $(console_user_hist) where user_id = ? and hist_id < ?");

        putSql("findConsoleRoleSqlPrefix",
                "select role_id, role_description, create_time, last_update_by, last_update_time from $(console_role)");
        putSql("findConsoleRoleSqlWhere", " where role_id = ?");
        putSql("updateConsoleRoleSql",
                "update $(console_role) set role_description = ?, last_update_time = ?, last_update_by = ? "
                        + "where role_id = ?");
        putSql("insertConsoleRoleSql",
                "insert into $(console_role) (role_id, role_description, create_time, last_update_by, last_update_time) "
                        + "values (?,?,?,?,?)");
        putSql("deleteConsoleRoleSql", "delete from $(console_role) where role_id = ?");

        putSql("findConsolePrivilegeSqlPrefix",
                "select role_id, privilege_name, is_read, is_write from $(console_role_privilege)");
        putSql("findConsolePrivilegeSqlWhere", " where role_id = ?");
        putSql("insertConsolePrivilegeSql",
                "insert into $(console_role_privilege) (role_id, privilege_name, is_read, is_write) values (?,?,?,?)");
        // Privileges have no update statement: the rows of a role can only be removed together by
        // role_id and inserted one at a time.
        putSql("deleteConsolePrivilegeSql", "delete from $(console_role_privilege) where role_id = ?");
    }

}
