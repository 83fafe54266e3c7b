/*
 * Configures one ChannelManager instance chosen by the static factory: plain, TLS, or mutual TLS
 * with a client certificate, each optionally with its own trust source. Setter calls write
 * straight into that instance's fields and return the builder for chaining. build() then creates
 * the Netty worker group and, unless one was given, a default call executor before handing back
 * the same instance. Settings changed after build() still reach the manager, but they only affect
 * channels created later.
 */
package com.zoho.grpc;

import com.zoho.grpc.authorization.AuthorizationClientInterceptor;

import io.grpc.ClientInterceptor;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;

/**
 * ChannelManagerBuilder is a builder class to create ChannelManager instances with customizable configurations.
 * It provides methods to set various options such as worker count, call executor, keep-alive, interceptors, etc.
 */
public class ChannelManagerBuilder {

    /**
     * Floor for the worker count: setWorkerCount never lets the Netty event loop group drop below
     * two threads.
     */
    private static final int DEFAULT_WORKER_COUNT = 2;
    /**
     * Core size 0 with a SynchronousQueue means the default executor keeps no idle threads past
     * the keep-alive time. It hands each task straight to a thread, creating one as needed up to
     * the maximum of ten.
     */
    private static final int DEFAULT_EXECUTOR_CORE_POOL_SIZE = 0;
    private static final int DEFAULT_EXECUTOR_MAX_POOL_SIZE = 10;
    private static final long DEFAULT_EXECUTOR_POOL_KEEPALIVE_SECONDS = 60;
    private static final String EXECUTOR_THREAD_NAME = "grpc-client-call-executor";
    private static final String WORKER_THREAD_NAME = "grpc-client-worker";
    private final ChannelManager channelManager;

    private ChannelManagerBuilder(ChannelManager channelManager) {
        this.channelManager = channelManager;
    }

    public static ChannelManagerBuilder newSimpleChannelManagerBuilder() {
        return new ChannelManagerBuilder(new SimpleChannelManager());
    }

    /**
     * With no trust source, credentials stay unset and channels use NettyChannelBuilder's
     * defaults.
     */
    public static ChannelManagerBuilder newSecureChannelManagerBuilder() throws Exception {
        SecureChannelManager channelManager = new SecureChannelManager();
        return new ChannelManagerBuilder(channelManager);
    }
    public static ChannelManagerBuilder newSecureChannelManagerBuilder(File customCA) throws Exception {
        SecureChannelManager channelManager = new SecureChannelManager(customCA);
        return new ChannelManagerBuilder(channelManager);
    }

    public static ChannelManagerBuilder newSecureChannelManagerBuilder(TrustManager[] trustManagers) throws Exception {
        SecureChannelManager channelManager = new SecureChannelManager(trustManagers);
        return new ChannelManagerBuilder(channelManager);
    }

    public static ChannelManagerBuilder newMutualSecureChannelManagerBuilder(File certificate,
                                                                    File privateKey) throws IOException {
        MutualSecureChannelManager channelManager = new MutualSecureChannelManager(certificate, privateKey);
        return new ChannelManagerBuilder(channelManager);
    }

    public static ChannelManagerBuilder newMutualSecureChannelManagerBuilder(File certificate, File privateKey,
                                                                    File customCA) throws IOException {
        MutualSecureChannelManager channelManager = new MutualSecureChannelManager(certificate, privateKey, customCA);
        return new ChannelManagerBuilder(channelManager);
    }

    public static ChannelManagerBuilder newMutualSecureChannelManagerBuilder(File certificate, File privateKey,
                                                                    TrustManager[] trustManagers) throws IOException {
        MutualSecureChannelManager channelManager = new MutualSecureChannelManager(certificate, privateKey, trustManagers);
        return new ChannelManagerBuilder(channelManager);
    }

    public ChannelManagerBuilder setKeepAliveConfig(KeepAliveConfig keepAliveConfig) {
        Objects.requireNonNull(keepAliveConfig, "KeepAliveConfig cannot be null!");
        channelManager.keepAliveConfig = keepAliveConfig;
        return this;
    }

    public ChannelManagerBuilder setInterceptors(List<ClientInterceptor> interceptors) {
        Objects.requireNonNull(interceptors, "Interceptor list cannot be null!");
        // Reverses the given list in place, because gRPC runs interceptors added later first; for
        // [A, B] the builder receives [B, A], so A still runs first on each call.
        Collections.reverse(interceptors);
        channelManager.interceptors = interceptors;
        return this;
    }

    public ChannelManagerBuilder setWorkerCount(int workerCount) {
        // Values at or below the default are raised to it: 1 gives 2, while 4 stays 4.
        channelManager.workerCount = (workerCount > DEFAULT_WORKER_COUNT) ? workerCount : DEFAULT_WORKER_COUNT;
        return this;
    }

    public ChannelManagerBuilder setGrpcCallExecutor(Executor customExecutor) {
        Objects.requireNonNull(customExecutor, "Custom executor cannot be null!");
        channelManager.grpcCallExecutor = customExecutor;
        return this;
    }

    /**
     * Creates a single interceptor that ChannelManager attaches to every channel it builds
     * afterwards.
     */
    public ChannelManagerBuilder enableAuthorization() {
        channelManager.isAuthEnabled = true;
        channelManager.authorizationInterceptor = new AuthorizationClientInterceptor();
        return this;
    }

    public ChannelManager build() {
        // Each build() call creates a new worker group with daemon threads, so these threads do
        // not keep the JVM alive on their own.
        channelManager.workerEventLoopGroup = new NioEventLoopGroup(channelManager.workerCount, new DefaultThreadFactory(WORKER_THREAD_NAME, true));

        if (channelManager.grpcCallExecutor == null) {
            channelManager.grpcCallExecutor = getDefaultGrpcCallExecutor();
        }
        return channelManager;
    }

    private Executor getDefaultGrpcCallExecutor() {
        ThreadFactory grpcCallExecutorFactory = new DefaultThreadFactory(EXECUTOR_THREAD_NAME, true);
        // With ten tasks already running, an eleventh cannot be queued in the SynchronousQueue and
        // goes to RejectionHandler, which runs it on its own single thread.
        return new ThreadPoolExecutor(DEFAULT_EXECUTOR_CORE_POOL_SIZE, DEFAULT_EXECUTOR_MAX_POOL_SIZE,
                DEFAULT_EXECUTOR_POOL_KEEPALIVE_SECONDS,
                TimeUnit.SECONDS, new SynchronousQueue<>(), grpcCallExecutorFactory,
                new RejectionHandler());
    }
}
