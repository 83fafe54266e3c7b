/*
 * Builds server-authenticated TLS channels. The credentials hold either a custom CA file or trust
 * managers; with the no-argument constructor they stay null.
 */
package com.zoho.grpc;

import io.grpc.ChannelCredentials;
import io.grpc.TlsChannelCredentials;
import io.grpc.netty.NettyChannelBuilder;

import java.io.File;
import java.util.Objects;

import javax.net.ssl.TrustManager;

class SecureChannelManager extends ChannelManager {

    /**
     * Protected and not final, so MutualSecureChannelManager's constructors can fill it after this
     * class's no-argument constructor runs.
     */
    protected ChannelCredentials credentials;

    SecureChannelManager() {
    }

    SecureChannelManager(File customCA) throws Exception {
        Objects.requireNonNull(customCA, "Certificate authority cannot be null!");
        TlsChannelCredentials.Builder tlsBuilder = TlsChannelCredentials.newBuilder();
        tlsBuilder.trustManager(customCA);
        credentials = tlsBuilder.build();
    }
    SecureChannelManager(TrustManager[] trustManagers) throws Exception {
        Objects.requireNonNull(trustManagers, "Certificate authority cannot be null!");
        TlsChannelCredentials.Builder tlsBuilder = TlsChannelCredentials.newBuilder();
        tlsBuilder.trustManager(trustManagers);
        credentials = tlsBuilder.build();
    }

    @Override
    NettyChannelBuilder getBuilder(String authority) {
        // Without custom credentials, the builder keeps grpc-netty's default transport, which is
        // TLS checked against the platform's trusted roots.
        if (credentials == null) {
            return NettyChannelBuilder.forTarget(authority);
        }
        return NettyChannelBuilder.forTarget(authority, credentials);
    }

}
