// Stand-in for the SAML sign-in service: no identity provider is reached; no user is signed in
// and no role is granted.
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.service.IConsoleUserAuthentication;

import org.norsator.symmetric.ISymmetricEngine;

/**
 * SAML sign-in of console users. The identity provider is an outside sign-in service that is
 * not part of this program: every login through it is refused and no role is mapped.
 */
public class UserAuthenticationSAML implements IConsoleUserAuthentication {

    @Override
    public AuthenticationStatus authenticate(String loginId, String password, ISymmetricEngine engine) {
        return AuthenticationStatus.INVALID;
    }

    /**
     * The console role of the signed-in SAML user, from the groups the provider reports; none are
     * reported here, so there is no role.
     */
    public String getRole(ISymmetricEngine engine) {
        return null;
    }
}
