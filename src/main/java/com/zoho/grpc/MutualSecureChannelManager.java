/*
 * Builds client channels that present a certificate and private key during the TLS handshake, so
 * servers that require client authentication accept them. Each constructor checks its arguments
 * for null and then fills the inherited credentials field. Server certificates are verified
 * against the platform's default trust unless a CA file or trust managers are given.
 */
package com.zoho.grpc;

import io.grpc.TlsChannelCredentials;
import io.grpc.netty.NettyChannelBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import javax.net.ssl.TrustManager;

class MutualSecureChannelManager extends SecureChannelManager {

    /**
     * The implicit call to the no-argument SecureChannelManager constructor leaves credentials
     * null, so each constructor here must set it before any channel is built.
     */
    MutualSecureChannelManager(File certificate, File privateKey) throws IOException {
        Objects.requireNonNull(certificate, "Certificate cannot be null!");
        Objects.requireNonNull(privateKey, "PrivateKey cannot be null!");
        TlsChannelCredentials.Builder tlsBuilder = TlsChannelCredentials.newBuilder();
        tlsBuilder.keyManager(certificate, privateKey);
        credentials = tlsBuilder.build();
    }
    MutualSecureChannelManager(File certificate, File privateKey, File customCA) throws IOException {
        Objects.requireNonNull(certificate, "Certificate cannot be null!");
        Objects.requireNonNull(privateKey, "PrivateKey cannot be null!");
        Objects.requireNonNull(customCA, "Certificate Authority cannot be null!");
        TlsChannelCredentials.Builder tlsBuilder = TlsChannelCredentials.newBuilder();
        tlsBuilder.keyManager(certificate, privateKey);
        tlsBuilder.trustManager(customCA);
        credentials = tlsBuilder.build();
    }

    MutualSecureChannelManager(File certificate, File privateKey, TrustManager[] trustManagers) throws IOException {
        Objects.requireNonNull(certificate, "Certificate cannot be null!");
        Objects.requireNonNull(privateKey, "PrivateKey cannot be null!");
        Objects.requireNonNull(trustManagers, "Trust Managers cannot be null!");
        TlsChannelCredentials.Builder tlsBuilder = TlsChannelCredentials.newBuilder();
        tlsBuilder.keyManager(certificate, privateKey);
        tlsBuilder.trustManager(trustManagers);
        credentials = tlsBuilder.build();
    }

    @Override
    NettyChannelBuilder getBuilder(String authority) {
        // Unlike in SecureChannelManager, credentials is never null here, because every
        // constructor sets it.
        return NettyChannelBuilder.forTarget(authority, credentials);
    }
}
