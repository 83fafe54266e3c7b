/*
 * Configures a Server through chained calls. Each factory creates the concrete server variant up
 * front, each setter writes straight into that server's package-private fields, and build hands
 * back that same instance. Nothing is applied to gRPC here: Server.start reads these fields, so
 * anything set before start takes effect.
 */
package com.zoho.grpc;

import io.grpc.ServerInterceptor;
import io.grpc.ServerTransportFilter;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

public class ServerBuilder {

    private static final int DEFAULT_WORKER_COUNT = 2;

    /**
     * This is the one server every setter changes. build returns it rather than a copy, so setter
     * calls made after build still alter the returned server.
     */
    private final Server server;

    private ServerBuilder(Server server) {
        this.server = server;
    }

    public static ServerBuilder newSimpleServerBuilder(int port) {
        return new ServerBuilder(new SimpleServer(port));
    }

    public static ServerBuilder newSecureServerBuilder(int port, File certificate, File privateKey) throws IOException {
        SecureServer server = new SecureServer(port, certificate, privateKey);
        return new ServerBuilder(server);
    }

    /**
     * The certReloadIntervalInHours variants pass the interval on to the server and can also throw
     * GeneralSecurityException.
     */
    public static ServerBuilder newSecureServerBuilder(int port, File certificate, File privateKey, long certReloadIntervalInHours) throws IOException, GeneralSecurityException {
        SecureServer server = new SecureServer(port, certificate, privateKey, certReloadIntervalInHours);
        return new ServerBuilder(server);
    }

    public static ServerBuilder newMutualSecureServerBuilder(int port, File certificate, File privateKey,
                                                             File certAuthority, boolean isClientAuthOptional) throws IOException {
        MutualSecureServer server = new MutualSecureServer(port, certificate, privateKey,
                certAuthority, isClientAuthOptional);
        return new ServerBuilder(server);
    }

    public static ServerBuilder newMutualSecureServerBuilder(int port, File certificate, File privateKey,
                                                             File certAuthority, boolean isClientAuthOptional,
                                                             long certReloadIntervalInHours) throws IOException, GeneralSecurityException {
        MutualSecureServer server = new MutualSecureServer(port, certificate, privateKey,
                certAuthority, isClientAuthOptional, certReloadIntervalInHours);
        return new ServerBuilder(server);
    }

    public ServerBuilder setBindableServiceProvider(BindableServiceProvider bindableServiceProvider) {
        server.bindableServiceProvider = bindableServiceProvider;
        return this;
    }

    public ServerBuilder setInterceptors(List<ServerInterceptor> interceptors) {
        Objects.requireNonNull(interceptors, "Interceptors cannot be null!");
        // The caller's list is reversed in place and then appended. gRPC runs the interceptor
        // added last first, and Server adds these in list order. For [A, B, C] it adds C, B, A, so
        // A runs first. Repeated calls append to the list. The built-in authentication
        // interceptors are added after these, so they run before any of them.
        Collections.reverse(interceptors);
        server.interceptors.addAll(interceptors);
        return this;
    }

    public ServerBuilder setTransportFilters(List<ServerTransportFilter> transportFilters) {
        Objects.requireNonNull(transportFilters, "Transport filters cannot be null!");
        // Filters are appended in order, so repeated calls add to the list rather than replacing
        // it.
        server.transportFilters.addAll(transportFilters);
        return this;
    }

    public ServerBuilder setKeepAliveConfig(KeepAliveConfig keepAliveConfig) {
        Objects.requireNonNull(keepAliveConfig, "KeepAliveConfig cannot be null!");
        server.keepAliveConfig = keepAliveConfig;
        return this;
    }

    public ServerBuilder setWorkerCount(int workerCount) {
        // Values below the default are raised to it, so 1, 0 or a negative count becomes 2 while 8
        // stays 8. The count sizes the worker event loop group created at start.
        server.workerCount = workerCount > ServerBuilder.DEFAULT_WORKER_COUNT ? workerCount : ServerBuilder.DEFAULT_WORKER_COUNT;
        return this;
    }

    public ServerBuilder setGrpcCallExecutor(Executor customExecutor) {
        Objects.requireNonNull(customExecutor, "Custom executor cannot be null!");
        // Replaces the default pool, which has at most 10 threads and is created only when no
        // executor is set.
        server.grpcCallExecutor = customExecutor;
        return this;
    }

    public ServerBuilder enableServiceValidation(String confPath) {
        server.confPath = confPath;
        server.isServiceValidationEnabled = true;
        return this;
    }

    public ServerBuilder enableGrpcAccessLog() {
        server.isGrpcAccessLogEnabled = true;
        return this;
    }

    public ServerBuilder enableAuthorization() {
        server.isAuthEnabled = true;
        return this;
    }

    public ServerBuilder enableClientAddressVerification() {
        server.enableClientAddressVerification = true;
        return this;
    }

    public ServerBuilder addTrustedService(String trustedService) {
        // Names go into a set, so duplicates collapse. The authentication interceptor expects the
        // client certificate's OU to be the name followed by " Service".
        server.trustedServices.add(trustedService);
        return this;
    }

    public ServerBuilder enableTrustKeyAuth() {
        // The trusted key service is added to the server only when start runs.
        server.isTrustKeyServiceNeeded = true;
        return this;
    }

    public Server build() {
        return this.server;
    }
}
