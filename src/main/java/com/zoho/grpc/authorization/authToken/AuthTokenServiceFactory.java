package com.zoho.grpc.authorization.authToken;

/**
 * Hands out the one token provider that the authorization interceptors share.
 */
public final class AuthTokenServiceFactory {

    private static final AuthTokenProvider TOKEN_PROVIDER = new AuthTokenImpl();

    private AuthTokenServiceFactory() {
    }

    public static AuthTokenProvider getTokenProvider() {
        return TOKEN_PROVIDER;
    }
}
