/*
 * Creates a server whose TLS setup also checks client certificates against a CA file, either
 * requiring them or making them optional according to the flag. One constructor reads the
 * certificate, key and CA once. The other loads them through the advanced key and trust managers
 * and re-reads the files on a fixed schedule, so replaced certificates take effect without a
 * restart. getServerBuilder binds the inherited port with these credentials.
 */
package com.zoho.grpc;

import io.grpc.ServerCredentials;
import io.grpc.TlsServerCredentials;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.util.AdvancedTlsX509KeyManager;
import io.grpc.util.AdvancedTlsX509TrustManager;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

class MutualSecureServer extends Server {
    private final ServerCredentials credentials;

    MutualSecureServer(int port, File certificate, File privateKey, File certAuthority,
                           boolean isClientAuthOptional) throws IOException {

        super(port);

        TlsServerCredentials.Builder tlsBuilder = TlsServerCredentials.newBuilder()
                .keyManager(certificate, privateKey)
                .trustManager(certAuthority);
        // OPTIONAL accepts clients that send no certificate while still verifying any that do;
        // REQUIRE fails the handshake for clients without a valid one.
        TlsServerCredentials.ClientAuth clientAuth = (isClientAuthOptional) ? TlsServerCredentials.ClientAuth.OPTIONAL :
                TlsServerCredentials.ClientAuth.REQUIRE;
        tlsBuilder.clientAuth(clientAuth);
        credentials = tlsBuilder.build();
    }

    MutualSecureServer(int port, File certificate, File privateKey, File certAuthority,
                           boolean isClientAuthOptional, long certReloadIntervalInHours)
            throws IOException, GeneralSecurityException {

        super(port);
        AdvancedTlsX509KeyManager manager = new AdvancedTlsX509KeyManager();
        ScheduledExecutorService service = getExecutorService();
        // Loads the key and certificate now, throwing if they cannot be read, and schedules a
        // reload every certReloadIntervalInHours; with 24, the files are read again each day.
        manager.updateIdentityCredentialsFromFile(privateKey, certificate, certReloadIntervalInHours,
                TimeUnit.HOURS, service);

        AdvancedTlsX509TrustManager trust = AdvancedTlsX509TrustManager.newBuilder().build();
        // The CA file reloads on the same scheduler thread and at the same interval as the
        // identity files.
        trust.updateTrustCredentialsFromFile(certAuthority, certReloadIntervalInHours, TimeUnit.HOURS,
                service);

        TlsServerCredentials.Builder tlsBuilder = TlsServerCredentials.newBuilder()
                .keyManager(new KeyManager[] {manager})
                .trustManager(new TrustManager[] {trust});
        TlsServerCredentials.ClientAuth clientAuth = (isClientAuthOptional) ? TlsServerCredentials.ClientAuth.OPTIONAL :
                TlsServerCredentials.ClientAuth.REQUIRE;
        tlsBuilder.clientAuth(clientAuth);
        credentials = tlsBuilder.build();
    }

    private ScheduledExecutorService getExecutorService() {
        // The daemon thread's name ends with the port, so servers on different ports get distinct
        // reloader threads.
        ThreadFactory tlsReloadThreadFactory = new DefaultThreadFactory(TLS_RELOADER_THREAD_NAME + port, true);
        return Executors.newSingleThreadScheduledExecutor(tlsReloadThreadFactory);
    }

    @Override
    protected NettyServerBuilder getServerBuilder() {
        return NettyServerBuilder.forPort(port, credentials);
    }
}
