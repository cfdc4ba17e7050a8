// Stand-in for the host engine's factory of its security service.
package org.norsator.security;

import org.norsator.properties.TypedProperties;

public class SecurityServiceFactory {

    public enum SecurityServiceType {
        CLIENT
    }

    public static ISecurityService create() {
        return create(SecurityServiceType.CLIENT, null);
    }

    public static ISecurityService create(SecurityServiceType type, TypedProperties properties) {
        return new SecurityService(properties);
    }
}
