package com.zoho.grpc;

import com.zoho.grpc.authentication.AuthenticationServerInterceptor;
import com.zoho.grpc.authentication.TrustedKeyProvider;
import com.zoho.grpc.authorization.AuthorizationServerInterceptor;
import com.zoho.grpc.authorization.SecurityInterceptor;
import com.zoho.grpc.authorization.authToken.AuthTokenImpl;
import com.zoho.grpc.log.AccessLog;

import io.grpc.BindableService;
import io.grpc.ServerInterceptor;
import io.grpc.ServerTransportFilter;
import io.grpc.netty.NettyServerBuilder;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for all server flavours. Subclasses supply a NettyServerBuilder bound to the port, and
 * start layers services, interceptors, filters, keep-alive and threads onto it in a fixed order.
 * start and stop are synchronized, so isRunning is never read and changed by two threads at once.
 */
public abstract class Server {

    private static final Logger LOGGER = Logger.getLogger(Server.class.getName());

    // Time given to outstanding calls to finish before the server is forcefully stopped.
    private static final long DEFAULT_TERMINATION_TIMEOUT_MS = 30000;

    /**
     * The boss group only accepts connections on the single listening port.
     */
    private static final int DEFAULT_BOSS_THREAD_COUNT = 1;

    // Zero size queue for fast execution without any pending tasks. New threads will be created to handle the load up to a max of 10.
    // The extra threads will be discarded after 60 seconds. If all the threads are servicing or equal to the max size, then the new tasks
    // will be rejected.
    private static final int DEFAULT_EXECUTOR_CORE_POOL_SIZE = 0;
    private static final int DEFAULT_EXECUTOR_MAX_POOL_SIZE = 10;
    private static final long DEFAULT_EXECUTOR_POOL_KEEPALIVE_SECONDS = 60;

    /**
     * Each of these prefixes gets the port appended, so threads of several servers in one JVM can
     * be told apart.
     */
    private static final String WORKER_THREAD_NAME = "grpc-server-worker-";
    private static final String BOSS_THREAD_NAME = "grpc-listener-";
    private static final String EXECUTOR_THREAD_NAME = "grpc-server-call-executor-";

    protected static final String TLS_RELOADER_THREAD_NAME = "grpc-tls-reloader";

    /**
     * Netty I/O threads. ServerBuilder raises any value below 2 to 2.
     */
    int workerCount = 2;

    // Custom executor if any. A default pool is created when this is null.
    Executor grpcCallExecutor;
    protected final int port;
    /**
     * Set only after server.start() returns, so a start that throws leaves the server marked as
     * not running.
     */
    private boolean isRunning;
    private io.grpc.Server server;
    private NettyServerBuilder serverBuilder;
    /**
     * Made on each start; gRPC does not shut down groups that it is given, so they are shut down
     * when the server stops or fails to start.
     */
    private NioEventLoopGroup bossEventLoopGroup;
    private NioEventLoopGroup workerEventLoopGroup;

    /* Optional configurations on grpc */
    BindableServiceProvider bindableServiceProvider = new DefaultBindableServiceProvider();
    List<ServerInterceptor> interceptors = new ArrayList<>();
    List<ServerTransportFilter> transportFilters = new ArrayList<>();
    KeepAliveConfig keepAliveConfig = new KeepAliveConfig();

    /** Enables service validation */
    boolean isServiceValidationEnabled = false;

    /** Enables Access Log */
    boolean isGrpcAccessLogEnabled = false;

    /** Enables client IPAddress verification */
    boolean enableClientAddressVerification = false;

    /** Configuration path used for service validation */
    String confPath;

    boolean isAuthEnabled = false;

    Set<String> trustedServices = new HashSet<>();

    boolean isTrustKeyServiceNeeded = false;

    /**
     * Instances are created through the ServerBuilder factory methods.
     */
    Server(int port) {
        this.port = port;
    }

    /**
     * Throws IOException while already running. Each call asks the subclass for a new
     * NettyServerBuilder.
     */
    public synchronized void start() throws Exception {
        if (this.isRunning) {
            throw new IOException("gRPC server is already listening on the port " + port);
        }

        this.serverBuilder = this.getServerBuilder();

        /* Load grpc services */
        loadServices();

        /* Register interceptors */
        configureInterceptors();

        /* Register transport filters */
        configureTransportFilters();

        /* Configure Keep alive */
        configureKeepAlive();

        /* Configure executor and its pools. */
        configureExecutor();

        this.server = this.serverBuilder.build();
        try {
            this.server.start();
        } catch (IOException e) {
            shutdownEventLoopGroups();
            throw e;
        }
        this.isRunning = true;
    }

    /**
     * Waits up to 30 seconds for outstanding calls.
     */
    public synchronized void stop() throws Exception {
        stop(DEFAULT_TERMINATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * A graceful shutdown comes first. If calls outlast the given time, shutdownNow cancels them,
     * and the second awaitTermination waits with no limit. When the server is not running, this
     * only logs.
     */
    public synchronized void stop(long time, TimeUnit timeUnit) throws Exception {
        if (!this.isRunning) {
            LOGGER.log(Level.INFO, "gRPC server is not running!");
            return;
        }
        this.server.shutdown(); // shutdown lets outstanding calls complete (and doesn't kill them)
        if (!this.server.awaitTermination(time, timeUnit)) {
            this.server.shutdownNow();
            this.server.awaitTermination();
        }
        shutdownEventLoopGroups();
        this.isRunning = false;
    }

    /**
     * Services from the provider are registered first. TrustedKeyProvider is added only after
     * enableTrustKeyAuth.
     */
    private void loadServices() {
        List<BindableService> services = bindableServiceProvider.getServices();
        LOGGER.log(Level.INFO, "Registering gRPC services: {0} to port {1}", new Object[]{services.toString(), port});
        services.forEach(service -> this.serverBuilder.addService(service));

        /* Trusted key service. */
        if (this.isTrustKeyServiceNeeded) {
            this.serverBuilder.addService(new TrustedKeyProvider());
        }
    }

    /**
     * gRPC runs the interceptor registered last first on each incoming call. Here that order is
     * the access log if enabled, then authentication, then service validation, then authorization,
     * and finally the user interceptors, which sit closest to the service.
     */
    private void configureInterceptors() {
        this.interceptors.forEach(interceptor -> this.serverBuilder.intercept(interceptor));
        /* AuthToken. */
        if (this.isAuthEnabled) {
            this.serverBuilder.addService(new AuthTokenImpl());
            this.serverBuilder.intercept(new AuthorizationServerInterceptor());
        }

        if (this.isServiceValidationEnabled) {
            this.serverBuilder.intercept(new SecurityInterceptor(this.confPath));
        }

        /* Client authentication. */
        AuthenticationServerInterceptor authInterceptor = new AuthenticationServerInterceptor(trustedServices, enableClientAddressVerification);
        this.serverBuilder.intercept(authInterceptor);

        // Enable access logging only if it is configured.
        if (this.isGrpcAccessLogEnabled) {
            this.serverBuilder.intercept(new AccessLog());
        }
    }

    private void configureTransportFilters() {
        this.transportFilters.forEach(transportFilter -> this.serverBuilder.addTransportFilter(transportFilter));
    }

    private void configureKeepAlive() {
        if (keepAliveConfig.isKeepAliveEnabled()) {
            this.serverBuilder.keepAliveTime(keepAliveConfig.getRequestIntervalMs(), TimeUnit.MILLISECONDS);
            this.serverBuilder.keepAliveTimeout(keepAliveConfig.getRequestTimeoutMs(), TimeUnit.MILLISECONDS);
            this.serverBuilder.permitKeepAliveTime(keepAliveConfig.getKeepAliveMinIntervalMs(), TimeUnit.MILLISECONDS);
        }
        // Applied even when keep-alive is disabled, so whether pings without active calls are
        // permitted always comes from the config.
        this.serverBuilder.permitKeepAliveWithoutCalls(keepAliveConfig.isNoCallKeepAliveEnabled());
    }

    private void configureExecutor() {
        // The second argument makes these daemon threads, so these pools do not keep the JVM
        // alive.
        ThreadFactory bossFactory = new DefaultThreadFactory(BOSS_THREAD_NAME + this.port, true);
        ThreadFactory workerFactory = new DefaultThreadFactory(WORKER_THREAD_NAME + this.port, true);

        this.bossEventLoopGroup = new NioEventLoopGroup(DEFAULT_BOSS_THREAD_COUNT, bossFactory);
        this.workerEventLoopGroup = new NioEventLoopGroup(workerCount, workerFactory);
        this.serverBuilder.bossEventLoopGroup(this.bossEventLoopGroup);
        this.serverBuilder.workerEventLoopGroup(this.workerEventLoopGroup);
        this.serverBuilder.channelType(NioServerSocketChannel.class);

        // The chosen pool is stored back, so a later start reuses it rather than creating another.
        this.grpcCallExecutor = this.grpcCallExecutor != null ? this.grpcCallExecutor : getDefaultGrpcCallExecutor();
        this.serverBuilder.executor(grpcCallExecutor);
    }

    /**
     * The server's transports have ended by now, so no quiet period is needed.
     */
    private void shutdownEventLoopGroups() {
        this.bossEventLoopGroup.shutdownGracefully(0, 0, TimeUnit.SECONDS);
        this.workerEventLoopGroup.shutdownGracefully(0, 0, TimeUnit.SECONDS);
    }

    private Executor getDefaultGrpcCallExecutor() {
        ThreadFactory grpcCallExecutorFactory = new DefaultThreadFactory(EXECUTOR_THREAD_NAME + this.port, true);
        return new ThreadPoolExecutor(Server.DEFAULT_EXECUTOR_CORE_POOL_SIZE,
                Server.DEFAULT_EXECUTOR_MAX_POOL_SIZE,
                Server.DEFAULT_EXECUTOR_POOL_KEEPALIVE_SECONDS, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                grpcCallExecutorFactory, new RejectionHandler());
    }

    /**
     * Called once per start. The builder must already target the port and carry any transport
     * security.
     */
    protected abstract NettyServerBuilder getServerBuilder();
}
