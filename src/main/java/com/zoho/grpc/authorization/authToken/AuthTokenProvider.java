package com.zoho.grpc.authorization.authToken;

/**
 * Gets authorization tokens for a client and checks the tokens that a server receives.
 */
public interface AuthTokenProvider {

    /**
     * Signs data with the client's key and asks the TokenManager on domain for a token.
     */
    AuthorizationToken getClientToken(String data, String domain, String clientIp) throws Exception;

    /**
     * The token is "<Base64 client IP>.<JWT>", as the client interceptor sends it.
     */
    boolean isTokenValid(String authToken) throws Exception;
}
