/*
 * Caches one gRPC client channel per "host:port" authority and builds it on first request through
 * the subclass's getBuilder, which picks plain or TLS transport. ChannelManagerBuilder fills in
 * the package-private fields. Its build() must run before getChannel, because every new channel is
 * bound to the worker event loop group and the call executor that build() sets. Keep-alive
 * settings, the caller's interceptors and, when enabled, the authorization interceptor are applied
 * only when a channel is created, so later changes leave open channels untouched.
 */
package com.zoho.grpc;

import com.zoho.grpc.authorization.AuthorizationClientInterceptor;

import io.grpc.Channel;
import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.netty.NettyChannelBuilder;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ChannelManager {

    private static final Logger LOGGER = Logger.getLogger(ChannelManager.class.getName());
    /**
     * A concurrent map lets parallel getChannel calls for the same authority build at most one
     * channel; entries leave it only through close.
     */
    private final Map<String, ManagedChannel> channels;
    int workerCount = 2;
    NioEventLoopGroup workerEventLoopGroup;
    Executor grpcCallExecutor;
    KeepAliveConfig keepAliveConfig = new KeepAliveConfig();
    List<ClientInterceptor> interceptors = new ArrayList<>();
    boolean isAuthEnabled = false;
    /**
     * Set with isAuthEnabled; keeps its tokens per destination domain, so every channel shares it.
     */
    AuthorizationClientInterceptor authorizationInterceptor;

    ChannelManager() {
        channels = new ConcurrentHashMap<>();
    }

    abstract NettyChannelBuilder getBuilder(String authority);

    public Channel getChannel(String host, int port) throws Exception {

        // For host "localhost" and port 9090, both the key and the builder target are
        // "localhost:9090", so the same pair always maps to the same cached channel.
        String authority = host + ":" + port;
        // computeIfAbsent runs the builder lambda only when no channel exists for the key.
        // Returning null from the catch stores nothing, so a later call for the same authority
        // tries again instead of caching the failure.
        Channel channel = channels.computeIfAbsent(authority, key -> {
            try {
                NettyChannelBuilder nettyChannelBuilder = getBuilder(authority);
                if (keepAliveConfig.isKeepAliveEnabled()) {
                    nettyChannelBuilder.keepAliveTime(keepAliveConfig.getRequestIntervalMs(), TimeUnit.MILLISECONDS);
                    nettyChannelBuilder.keepAliveTimeout(keepAliveConfig.getRequestTimeoutMs(), TimeUnit.MILLISECONDS);
                    nettyChannelBuilder.keepAliveWithoutCalls(keepAliveConfig.isNoCallKeepAliveEnabled());
                }
                nettyChannelBuilder.intercept(interceptors);
                // Added last, so it runs first on each call; the caller's list is left as it is.
                if (isAuthEnabled) {
                    nettyChannelBuilder.intercept(authorizationInterceptor);
                }
                configureExecutor(nettyChannelBuilder);
                return nettyChannelBuilder.build();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Failed to create managed channel", e);
                return null;
            }
        });

        if (channel == null) {
            throw new Exception("Failed to create channel for " + authority);
        }

        return channel;
    }

    /**
     * Every channel gets the same worker group and executor from the manager, so these threads are
     * shared rather than created per channel.
     */
    private void configureExecutor(NettyChannelBuilder nettyChannelBuilder){
        // Set the event loop group for thread multiplexing. This event loop groups are worker pool that contains thread to handle I/O events in a non-blocking manner.
        nettyChannelBuilder.eventLoopGroup(workerEventLoopGroup);
        // Set the channel type for the GRPC Client
        nettyChannelBuilder.channelType(NioSocketChannel.class);
        // Set the executor for the GRPC Client
        nettyChannelBuilder.executor(grpcCallExecutor);
        // Set the offload executor
        nettyChannelBuilder.offloadExecutor(grpcCallExecutor);
    }

    public void close() {
        for (Map.Entry<String, ManagedChannel> entry : channels.entrySet()) {
            String authority = entry.getKey();
            ManagedChannel channel = entry.getValue();
            LOGGER.log(Level.FINE, "Shutting down {0}", authority);
            // shutdownNow cancels calls still in flight and does not wait for the channel to
            // terminate.
            channel.shutdownNow();
            channels.remove(authority);
        }
    }

    public void close(String host, int port) {
        String authority = host + ":" + port;
        // An empty host, port 0 or an authority with no cached channel only logs and returns, so
        // closing an unknown channel does nothing.
        if (host.isEmpty() || port == 0 || channels.get(authority) == null) {
            LOGGER.log(Level.INFO, "Cannot close channel, Check Host {0} and Port number {1}.", new Object[]{host, port});
            return;
        }
        ManagedChannel channel = channels.get(authority);
        LOGGER.log(Level.FINE, "Shutting down {0}", channel.authority());
        channel.shutdownNow();
        channels.remove(authority);
    }
}
