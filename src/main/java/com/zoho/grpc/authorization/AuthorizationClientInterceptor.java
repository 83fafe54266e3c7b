/*
 * Client interceptor that adds an authorization header, grpc-auth-token, to each outgoing call.
 * Tokens come from the shared AuthTokenProvider and are cached per destination host in tokenMap,
 * while constructedToken caches the header string built from each token; both are dropped and
 * rebuilt together when a token expires. Any failure in fetching or building a token is logged and
 * the call still starts, only without the header.
 */
package com.zoho.grpc.authorization;

import com.zoho.grpc.authorization.authToken.AuthTokenProvider;
import com.zoho.grpc.authorization.authToken.AuthTokenServiceFactory;
import com.zoho.grpc.authorization.authToken.AuthorizationToken;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import java.net.InetAddress;
import java.util.Base64;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthorizationClientInterceptor implements ClientInterceptor {
    private static final Logger LOGGER = Logger.getLogger(AuthorizationClientInterceptor.class.getName());

    private static final Metadata.Key<String> AUTH_TOKEN_GRPC_KEY = Metadata.Key.of("grpc-auth-token", Metadata.ASCII_STRING_MARSHALLER);
    private static final AuthTokenProvider TOKEN_PROVIDER = AuthTokenServiceFactory.getTokenProvider();

    /**
     * Keyed by destination host; the provider's token objects are read here only for their expiry.
     */
    private final Map<String, AuthorizationToken> tokenMap = new ConcurrentHashMap<>();
    /**
     * Keyed by destination host; holds the header value Base64(clientIp) joined to the token by a
     * dot, and has an entry only while a token was built for that host.
     */
    private final Map<String, String> constructedToken = new ConcurrentHashMap<>();

    private String data;

    /**
     * @deprecated use {@link #AuthorizationClientInterceptor() } default constructor instead
     * @param clientInfo as string
     */
    @Deprecated
    public AuthorizationClientInterceptor(String clientInfo) {
        // The stored value is replaced by a timestamp at the first generateAuthToken call.
        this.data = clientInfo;
    }

    public AuthorizationClientInterceptor() {
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> methodDescriptor, CallOptions callOptions, Channel channel) {
        return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(channel.newCall(methodDescriptor, callOptions)) {
            @Override
            public void start(Listener<RespT> responseListener, Metadata headers) {
                String authority = channel.authority();
                // Host part of the channel authority, e.g. "billing:8443" gives "billing"; it is
                // both the cache key and the domain sent to the provider.
                String destDomain = authority.split(":")[0];
                try {
                    // The local host address serves as the client IP, both for the provider and
                    // for the Base64 header prefix.
                    String clientIp = InetAddress.getLocalHost().getHostAddress();
                    getAuthToken(destDomain, clientIp);
                    String authToken = constructedToken.get(destDomain);
                    // A missing or empty header value still lets the call start; the server
                    // interceptor then rejects calls that arrive without it.
                    if (authToken != null && !authToken.isEmpty()) {
                        headers.put(AUTH_TOKEN_GRPC_KEY, authToken);
                        super.start(responseListener, headers);
                    } else {
                        super.start(responseListener, headers);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Excetion in ", e);
                    super.start(responseListener, headers);
                }
            }
        };
    }

    public void getAuthToken(String domain, String clientIp) {
        AuthorizationToken token = tokenMap.get(domain);
        if (token == null) {
            // If generation throws or returns null, computeIfAbsent records no mapping, so the
            // next call tries again.
            tokenMap.computeIfAbsent(domain, mapKey -> {
                try {
                    //Generate Authorized Token
                    return generateAuthToken(domain, clientIp);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, e.getMessage(), e);
                }
                return null;
            });
        } else {
            if (isExpired(token)) {
                // Both caches are cleared before regenerating so that computeIfAbsent in
                // generateAuthToken builds a new header; if regeneration fails, the domain stays
                // absent and calls go out without a header.
                tokenMap.remove(domain);
                constructedToken.remove(domain);
                AuthorizationToken newToken = generateAuthToken(domain, clientIp);
                // ConcurrentHashMap does not accept null values
                if (newToken != null) {
                    tokenMap.put(domain, newToken);
                }
            }
        }
    }

    public boolean isExpired(AuthorizationToken token) {
        // Expiry is compared with epoch milliseconds, and a token whose expiry equals the current
        // time is not yet expired.
        if (token.getExpiry() < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    public AuthorizationToken generateAuthToken(String domain, String clientIp) {
        try {
            // The current time in milliseconds is passed to the provider as the data value for
            // each new token.
            data = String.valueOf(System.currentTimeMillis());
            AuthorizationToken authToken = TOKEN_PROVIDER.getClientToken(data, domain, clientIp);
            // computeIfAbsent keeps an existing header string, so a header is rebuilt only after
            // getAuthToken has removed it on expiry.
            constructedToken.computeIfAbsent(domain, token -> {
                return constructClientToken(authToken, clientIp);
            });
            return authToken;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Failed to create Bullet Authorized Token ", e);
        }
        return null;
    }

    private String constructClientToken(AuthorizationToken authToken, String clientIp) {
        if (authToken != null) {
            // <Base64 Client Ip>.<Token>
            StringJoiner token = new StringJoiner(".");
            // The IP bytes use the platform default charset.
            token.add(Base64.getEncoder().encodeToString(clientIp.getBytes()));
            token.add(authToken.getAuthToken());
            return token.toString();
        }
        return null;
    }
}
