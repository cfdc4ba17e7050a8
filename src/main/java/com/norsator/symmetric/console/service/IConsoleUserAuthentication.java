/*
 * Contract for checking a console login: authenticate takes a login id, a password and the engine,
 * and either returns one of the enum's statuses or throws ConsoleAuthenticationException.
 */
package com.norsator.symmetric.console.service;

import com.norsator.symmetric.console.authentication.ConsoleAuthenticationException;

import org.norsator.symmetric.ISymmetricEngine;

public interface IConsoleUserAuthentication {

    public enum AuthenticationStatus {
        VALID, INVALID, DISABLED, EXPIRED, RESET_REQUIRED, GLASS_BREAK_REQUIRED
    }

    AuthenticationStatus authenticate(String loginId, String password, ISymmetricEngine engine)
            throws ConsoleAuthenticationException;

}
