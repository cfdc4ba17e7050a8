/*
 * Checks a console user's password against the stored hash and turns the result into an
 * authentication status, counting failed attempts and disabling the user when a configured limit
 * is reached. Finding and saving the user go through the console user service extension point.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication;
import com.norsator.symmetric.console.service.IConsoleUserService;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;

public class UserAuthenticationInternal implements IConsoleUserAuthentication {

    @Override
    public AuthenticationStatus authenticate(String userName, String password, ISymmetricEngine engine) {
        final IConsoleUserService userService = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);       

        ConsoleUser user = userService.findConsoleUser(userName);
        // Disabled is checked first, so a disabled user gets DISABLED even with the right
        // password. The password comparison is skipped only when both the stored hash and the
        // supplied password are blank; for example, a user with no hash who gives an empty
        // password passes.
        if (!user.isEnabled()) {
            return AuthenticationStatus.DISABLED;
        } else if ((StringUtils.isNotBlank(user.getHashedPassword()) || StringUtils.isNotBlank(password))
                && (user.getHashedPassword() == null
                    || !user.getHashedPassword().equals(
                        ConsoleUser.hashPassword(password, user.getEncryptionMethod(), user.getSalt())))) {
            // With the default limit of 0, failures are not counted at all. Example: with a limit
            // of 3 and a stored count of 2, this third failure disables the user, and the save
            // stores both changes.
            int maxFailedLoginAttempts = engine.getParameterService().getInt("console.password.failed.attempts", 0);
            if (maxFailedLoginAttempts > 0) {
                int failedLoginAttempts = user.getFailedLoginAttempts() + 1;
                user.setFailedLoginAttempts(failedLoginAttempts);
                if (failedLoginAttempts >= maxFailedLoginAttempts) {
                    user.setEnabled(false);
                }
                userService.save(user);
            }
            return AuthenticationStatus.INVALID;
        } else {
            // A successful login resets the failure count before checking expiry. Expiry is
            // checked before a required reset. A user who needs a glass break is refused outside
            // its window [start, end).
            if (user.getFailedLoginAttempts() > 0) {
                user.setFailedLoginAttempts(0);
                userService.save(user);
            }
            // Example: with a window from 09:00 to 10:00, a login at exactly 10:00 is refused, and
            // a user missing either time is always refused.
            long now = System.currentTimeMillis();
            if (user.isGlassBreakRequired() && (user.getBreakGlassStartTime() == null || user.getBreakGlassEndTime() == null
                    || now < user.getBreakGlassStartTime().getTime() || now >= user.getBreakGlassEndTime().getTime())) {
                return AuthenticationStatus.GLASS_BREAK_REQUIRED;
            } else if (userService.isUserPasswordExpired(user)) {
                return AuthenticationStatus.EXPIRED;
            } else if (user.isResetRequired()) {
                return AuthenticationStatus.RESET_REQUIRED;
            } else {
                return AuthenticationStatus.VALID;
            }
        }
    }
}
