package com.zoho.grpc.authentication;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * A one-time key issued for a client address, a full service name and a bare method name. Issued
 * keys wait in TRUSTED_KEYS until a call uses them.
 */
final class TrustedKey {

    static final Map<String, TrustedKey> TRUSTED_KEYS = new ConcurrentHashMap<>();

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int KEY_LENGTH = 32;

    private final String remoteIp;
    private final String service;
    private final String method;

    TrustedKey(String remoteIp, String service, String method) {
        this.remoteIp = remoteIp;
        this.service = service;
        this.method = method;
    }

    String generateToken() {
        byte[] bytes = new byte[KEY_LENGTH];
        RANDOM.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        TRUSTED_KEYS.put(token, this);
        return token;
    }

    /**
     * The host may be a name or an address, so addresses are compared, not spellings.
     */
    void validateToken(String host, String service, String method) throws SSLPeerUnverifiedException {
        if (!this.service.equals(service) || !this.method.equals(method)) {
            throw new SSLPeerUnverifiedException("The key was not issued for " + service + "/" + method);
        }
        try {
            InetAddress clientAddress = InetAddress.getByName(remoteIp);
            if (!Arrays.asList(InetAddress.getAllByName(host)).contains(clientAddress)) {
                throw new SSLPeerUnverifiedException("The key was not issued for the client " + host);
            }
        } catch (UnknownHostException e) {
            throw new SSLPeerUnverifiedException("The client address could not be resolved: " + e.getMessage());
        }
    }
}
