/*
 * Issues and checks HMAC-signed JWTs that bind a client IP. On the server, getJWTToken answers a
 * token request with a JWT carrying the request's client IP and an expiry. On the client,
 * getClientToken signs data with the EC key from configuration and sends that request over a
 * mutual-TLS channel. isTokenValid splits a received "<Base64 IP>.<JWT>" value and verifies the
 * JWT against the per-JVM HMAC secret, so only the JVM that issued a token can accept it. The
 * channel manager is built lazily once and then shared by all token requests.
 */
package com.zoho.grpc.authorization.authToken;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.zoho.conf.Configuration;
import com.zoho.grpc.ChannelManager;
import com.zoho.grpc.ChannelManagerBuilder;

import io.grpc.Channel;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The TokenManager service, which issues JWTs signed by this server, and the token provider of
 * both ends: a client signs its data with its EC key to get a token over mutual TLS, and a server
 * accepts the tokens that it issued.
 */
public class AuthTokenImpl extends TokenManagerGrpc.TokenManagerImplBase implements AuthTokenProvider {

    private static final Logger LOGGER = Logger.getLogger(AuthTokenImpl.class.getName());

    private static final String TOKEN_VALIDITY_KEY = "grpc.auth.token.validity.minutes";
    private static final int DEFAULT_TOKEN_VALIDITY_MINUTES = 60;
    private static final String TOKEN_PORT_KEY = "grpc.auth.token.port";
    private static final int DEFAULT_TOKEN_PORT = 443;
    private static final String CLIENT_CERT_KEY = "grpc.auth.client.cert";
    private static final String CLIENT_KEY_KEY = "grpc.auth.client.key";
    private static final String BULLET_CA_PATH = System.getProperty("user.home") + "/.bullet/ca.crt";

    private static final String CLIENT_IP_CLAIM = "clientIp";
    private static final String KEY_ALGORITHM = "EC";
    private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
    private static final long TOKEN_DEADLINE_SECONDS = 30L;

    /**
     * Made at random once per JVM, so a server accepts the tokens that it issued.
     */
    private static final Algorithm JWT_ALGORITHM;

    static {
        // The 32 random bytes live only in this JVM, so tokens stop verifying after a restart, and
        // two server JVMs reject each other's tokens.
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        JWT_ALGORITHM = Algorithm.HMAC256(secret);
    }

    private ChannelManager channelManager;

    @Override
    public void getJWTToken(Token request, StreamObserver<AuthorizationToken> responseObserver) {
        // Validity is read on each request; with the default 60 minutes, 3,600,000 ms are added to
        // the current time, and the same expiry goes into both the JWT and the response.
        long validity = TimeUnit.MINUTES.toMillis(Configuration.getInteger(TOKEN_VALIDITY_KEY, DEFAULT_TOKEN_VALIDITY_MINUTES));
        long expiry = System.currentTimeMillis() + validity;
        String authToken = JWT.create()
                .withClaim(CLIENT_IP_CLAIM, request.getClientIp())
                .withExpiresAt(new Date(expiry))
                .sign(JWT_ALGORITHM);
        responseObserver.onNext(AuthorizationToken.newBuilder().setAuthToken(authToken).setExpiry(expiry).build());
        responseObserver.onCompleted();
    }

    @Override
    public AuthorizationToken getClientToken(String data, String domain, String clientIp) throws Exception {
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        // The key file is read and parsed on every call, and the signature covers the
        // platform-default bytes of data.
        signature.initSign(readPrivateKey(Configuration.getString(CLIENT_KEY_KEY)));
        signature.update(data.getBytes());
        Token token = Token.newBuilder()
                .setToken(Base64.getEncoder().encodeToString(signature.sign()))
                .setSecretData(data)
                .setClientIp(clientIp)
                .build();
        // The request goes to the TokenManager on domain at the configured port, 443 by default,
        // and fails with a deadline error if no answer arrives within 30 seconds.
        Channel channel = getChannelManager().getChannel(domain, Configuration.getInteger(TOKEN_PORT_KEY, DEFAULT_TOKEN_PORT));
        return TokenManagerGrpc.newBlockingStub(channel)
                .withDeadlineAfter(TOKEN_DEADLINE_SECONDS, TimeUnit.SECONDS)
                .getJWTToken(token);
    }

    @Override
    public boolean isTokenValid(String authToken) {
        // The first dot ends the client-IP prefix, because standard Base64 never contains a dot;
        // with no dot at all, indexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException instead of returning false.
        int separator = authToken.indexOf('.');
        String clientIp = new String(Base64.getDecoder().decode(authToken.substring(0, separator)));
        try {
            // Verification fails when the signature was not made with this JVM's secret, when the
            // token has expired, or when its clientIp claim differs from the prefix, so a genuine
            // JWT sent with another address's prefix is refused.
            JWT.require(JWT_ALGORITHM)
                    .withClaim(CLIENT_IP_CLAIM, clientIp)
                    .build()
                    .verify(authToken.substring(separator + 1));
            return true;
        } catch (JWTVerificationException e) {
            LOGGER.log(Level.FINE, "Auth token of " + clientIp + " is not valid", e);
            return false;
        }
    }

    /**
     * The channels to the TokenManager present the client's certificate and trust the Bullet CA.
     */
    private synchronized ChannelManager getChannelManager() throws IOException {
        // Configuration is read only on the first call, so later changes to the certificate or key
        // paths do not reach the cached manager.
        if (channelManager == null) {
            channelManager = ChannelManagerBuilder.newMutualSecureChannelManagerBuilder(
                    new File(Configuration.getString(CLIENT_CERT_KEY)),
                    new File(Configuration.getString(CLIENT_KEY_KEY)),
                    new File(BULLET_CA_PATH)).build();
        }
        return channelManager;
    }

    /**
     * Reads a PKCS#8 PEM private key.
     */
    private static PrivateKey readPrivateKey(String path) throws IOException, GeneralSecurityException {
        String pem = new String(Files.readAllBytes(Paths.get(path)));
        // Drops the BEGIN and END lines and all whitespace, leaving only the Base64 body of the
        // key.
        String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }
}
