/*
 * Creates a server that presents a certificate and private key over TLS without asking clients for
 * certificates. One constructor reads the files once. The other hands them to an advanced key
 * manager that re-reads them on a schedule, so a renewed certificate is picked up while the server
 * keeps running.
 */
package com.zoho.grpc;

import io.grpc.ServerCredentials;
import io.grpc.TlsServerCredentials;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.util.AdvancedTlsX509KeyManager;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;

class SecureServer extends Server {
    private final ServerCredentials credentials;

    SecureServer(int port, File certificate, File privateKey) throws IOException {
        super(port);
        TlsServerCredentials.Builder tlsBuilder = TlsServerCredentials.newBuilder()
                .keyManager(certificate, privateKey);
        credentials = tlsBuilder.build();
    }

    SecureServer(int port, File certificate, File privateKey, long certReloadIntervalInHours)
            throws IOException, GeneralSecurityException {
        super(port);
        AdvancedTlsX509KeyManager manager = new AdvancedTlsX509KeyManager();
        ScheduledExecutorService service = getExecutorService();
        // Loads the key and certificate at once, failing construction if they cannot be read. It
        // then reloads them every certReloadIntervalInHours on the single daemon thread from
        // getExecutorService.
        manager.updateIdentityCredentialsFromFile(privateKey, certificate, certReloadIntervalInHours,
                TimeUnit.HOURS, service);

        TlsServerCredentials.Builder tlsBuilder = TlsServerCredentials.newBuilder()
                .keyManager(new KeyManager[] {manager});
        credentials = tlsBuilder.build();
    }

    private ScheduledExecutorService getExecutorService() {
        // Naming the thread with the inherited port keeps the reloader threads of several servers
        // apart.
        ThreadFactory tlsReloadThreadFactory = new DefaultThreadFactory(TLS_RELOADER_THREAD_NAME + port, true);
        return Executors.newSingleThreadScheduledExecutor(tlsReloadThreadFactory);
    }

    @Override
    protected NettyServerBuilder getServerBuilder() {
        return NettyServerBuilder.forPort(port, credentials);
    }
}
